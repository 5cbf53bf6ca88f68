/*
 * Starts the PrintManager activity under Robolectric with Build.MANUFACTURER forced, clicks the
 * print button, and reads what reached the shared BluetoothConnection.device stub. launch sets the
 * maker, preferences and permissions before the activity exists; printTestPage then runs posted
 * work until "cut" arrives. SUNMI must hide the Bluetooth panel and print drawer, bitmap, feed,
 * cut; another maker must show the panel and send nothing.
 */
package sunmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import app.connection.BluetoothConnection;
import com.selneno.escposprintservice.PrintManager;
import com.selneno.escposprintservice.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen and its test page on a SUNMI device (built-in printer) and elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class BuiltinPrinterTest {
    /**
     * The stub device is a single static object, so this list outlives each test and launch has to
     * clear it before every run.
     */
    private final List<Object> received = BluetoothConnection.device.received;

    private PrintManager launch(String manufacturer) {
        // Set first, because the activity is created with this value in place and the stub's bind
        // only answers when it contains "SUNMI".
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        received.clear();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MBP", 0).edit().putInt("OPEN_DRAWER", 1).putInt("PAPER_CUT", 2)
                .putInt("LFBC", 3).putInt("DD", 2000).commit();
        // Granted before setup so that a check for these two permissions succeeds without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(PrintManager.class, launcher).setup().get();
    }

    private void printTestPage(PrintManager pm) throws InterruptedException {
        pm.printButton.performClick();
        // Up to 100 rounds of 50 ms, about 5 seconds; it stops early once "cut" is received and
        // returns quietly on timeout, so the Google test always waits the full time.
        for (int i = 0; i < 100 && !received.contains("cut"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void sunmiPrintsTestPageOnBuiltinPrinter() throws Exception {
        PrintManager pm = launch("SUNMI");
        assertEquals(View.GONE, pm.findViewById(R.id.bluetooth_panel).getVisibility());
        assertEquals("Builtin Printer", pm.app.getPrinterMac());
        printTestPage(pm);
        // The list is the failure message; the expected order is drawer, a page bitmap 384 pixels
        // wide, "feed 3", then "cut".
        assertEquals(received.toString(), 4, received.size());
        assertEquals("drawer", received.get(0));
        assertEquals(384, ((Bitmap) received.get(1)).getWidth());
        assertEquals(List.of("feed 3", "cut"), received.subList(2, 4));
    }

    @Test
    public void otherManufacturerSendsNothingToBuiltinPrinter() throws Exception {
        PrintManager pm = launch("Google");
        assertEquals(View.VISIBLE, pm.findViewById(R.id.bluetooth_panel).getVisibility());
        printTestPage(pm);
        assertTrue(received.isEmpty());
    }
}
