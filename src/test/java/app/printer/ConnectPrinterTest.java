package app.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.selneno.escposprintservice.PrintManager;
import com.selneno.escposprintservice.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Choosing a Bluetooth printer from the launcher and connecting to it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectPrinterTest {
    static final ParcelUuid SPP = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB");
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final List<Integer> statuses = new ArrayList<>();
    final Observer<Bundle> recorder = bundle -> statuses.add(bundle.getInt("RECEIPT_PRINTER_STATUS"));
    ActivityController<PrintManager> screen;

    @Before
    public void devices() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
            device("00:11:22:33:44:55", "TM-P20", SPP),
            device("00:11:22:33:44:66", "Headset", ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB")))));
        BluetoothPrinter.STATUS_EVENTS.observeForever(recorder);
        statuses.clear(); // the last status of an earlier test
    }

    @After
    public void release() {
        BluetoothPrinter.STATUS_EVENTS.removeObserver(recorder);
        screen.pause().stop().destroy();
    }

    BluetoothDevice device(String mac, String name, ParcelUuid uuid) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(new ParcelUuid[]{uuid});
        return device;
    }

    PrintManager launch() {
        screen = Robolectric.buildActivity(PrintManager.class).setup();
        return screen.get();
    }

    @Test
    public void choosePairedPrinterThenConnect() throws Exception {
        PrintManager screen = launch();
        screen.printButton.performClick();
        // No printer saved: the dialog lists the paired printers offering the serial port
        PrinterManager dialog = PrinterManager.INSTANCE;
        assertTrue(dialog.dialog.isShowing());
        assertEquals(1, dialog.pairedAdapter.getCount());
        assertEquals("TM-P20", dialog.pairedAdapter.getItem(0));
        dialog.pairedListView.performItemClick(null, 0, 0);
        idle();
        assertFalse(dialog.dialog.isShowing());
        assertEquals("00:11:22:33:44:55",
            PreferenceManager.getDefaultSharedPreferences(app).getString("RECEIPT-PRINTER-NAME", ""));
        assertEquals("00:11:22:33:44:55", ((TextView) screen.findViewById(R.id.text_bt_status)).getText());

        screen.printButton.performClick();
        for (int i = 0; BluetoothPrinter.INSTANCE.getConnectionState() != 3; i++) {
            assertFalse("not connected", i > 500);
            Thread.sleep(10);
        }
        idle();
        // initialized, listening, chosen, its name, connecting, the name, connected
        assertEquals(Arrays.asList(98, 1, 96, 97, 2, 97, 3), statuses.subList(0, 7));
        assertEquals("TM-P20", ((TextView) screen.findViewById(R.id.text_bt_status)).getText());
    }

    @Test
    public void aSocketThatCannotBeCreatedFailsTheConnectionAndListensAgain() {
        launch();
        shadowOf(adapter).setEnabled(false); // the framework then refuses to create a socket
        BluetoothPrinter printer = BluetoothPrinter.INSTANCE;
        printer.connectThread = new ConnectThread(printer, adapter.getRemoteDevice("00:11:22:33:44:55"));
        printer.connectThread.run();
        idle();
        assertEquals(Arrays.asList(80, 1), statuses.subList(statuses.size() - 2, statuses.size()));
    }

    @Test
    public void scanFindsAnUnpairedPrinter() {
        launch().printButton.performClick();
        PrinterManager dialog = PrinterManager.INSTANCE;
        dialog.scanButton.performClick();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(found).setName("RPP02N");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle();
        assertEquals("RPP02N", dialog.foundAdapter.getItem(0));
        dialog.discoveredListView.performItemClick(null, 0, 0);
        idle();
        assertEquals("00:11:22:33:44:77", BluetoothPrinter.INSTANCE.savedDeviceAddress);
        assertTrue(BluetoothPrinter.INSTANCE.suspended);
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        shadowOf(adapter).setEnabled(false);
        ShadowActivity.IntentForResult request = shadowOf(launch()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The code AndroidPrintHandler waits for to retry
        assertEquals(2901, request.requestCode);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
