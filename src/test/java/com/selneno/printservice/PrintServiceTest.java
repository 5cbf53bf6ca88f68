/*
 * Runs EscPosAndroidPrintService under Robolectric against a paired, bonded Bluetooth printer.
 * Before each test the printer and preferences are set, a two-page 100 x 60 pt PDF is written and
 * the service is created. queue hands the service a job through a proxy spooler that records state
 * changes. printed waits for the connection and decodes everything written to the socket until it
 * drops. The PdfRenderer shadows and ShadowPrintDocument make that PDF the job's data. After each
 * test the handler screen is destroyed and the shared BluetoothPrinter.INSTANCE is released.
 */
package com.selneno.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterInfo;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;
import android.printservice.PrinterDiscoverySession;

import androidx.lifecycle.Observer;

import app.printer.BluetoothPrinter;

import com.selneno.escposprintservice.AndroidPrintHandler;
import com.selneno.escposprintservice.ShadowPdfRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PipedInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The print service as Android runs it: a discovery session, then a two-page PDF job from the
 * system print dialog, printed on a paired Bluetooth printer whose socket records the bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, PrintServiceTest.ShadowPrintDocument.class})
public class PrintServiceTest {
    static final String MAC = "00:11:22:33:44:55";
    // Static because the static ShadowPrintDocument reads it; the @Before method writes it for
    // each test.
    static File document;
    final Application app = RuntimeEnvironment.getApplication();
    // Every state passed to the spooler's setPrintJobState, in call order.
    final List<Integer> jobStates = new ArrayList<>();
    EscPosAndroidPrintService service;
    ActivityController<AndroidPrintHandler> screen;

    /** The spooler hands the job's data over a pipe; here it is the test's PDF file. */
    @Implements(PrintDocument.class)
    public static class ShadowPrintDocument {
        @Implementation
        protected ParcelFileDescriptor getData() throws FileNotFoundException {
            // Opens the file anew on each call, so every read starts at its first byte.
            return ParcelFileDescriptor.open(document, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Before
    public void printer() throws Exception {
        pairPrinter(app);
        document = ShadowPdfRenderer.writePdf(new File(app.getCacheDir(), "job.pdf"), 2, 100, 60);
        // Created only after the printer is paired and the PDF written.
        service = Robolectric.setupService(EscPosAndroidPrintService.class);
    }

    /** A paired Bluetooth printer chosen in the app, printing rasters with a cut and no delay. */
    public static void pairPrinter(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.POST_NOTIFICATIONS);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("TM-P20");
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The default store holds the address, while the MBP store holds the device name under
        // PrinterMac along with the printer type, OPA, cut and delay.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("RECEIPT-PRINTER-NAME", MAC).commit();
        app.getSharedPreferences("MBP", 0).edit().putString("PrinterMac", "TM-P20").putInt("PRINTER_TYPE", 1)
                .putBoolean("OPA", true).putInt("PAPER_CUT", 1).putInt("DD", 0).commit();
        // Screens other tests left open still observe the printer; they would answer this test's
        // connection too
        List<Observer<? super Bundle>> left = new ArrayList<>();
        // Observers are gathered into a list first and removed afterwards, so the map is not
        // changed while it is being walked.
        for (Map.Entry<Observer<? super Bundle>, ?> entry : ReflectionHelpers.<Iterable<Map.Entry<Observer<? super Bundle>, ?>>>getField(
                BluetoothPrinter.STATUS_EVENTS, "mObservers")) left.add(entry.getKey());
        left.forEach(BluetoothPrinter.STATUS_EVENTS::removeObserver);
        // Clearing the value keeps a new observer from receiving a status left by an earlier test.
        BluetoothPrinter.INSTANCE.release();
        BluetoothPrinter.STATUS_EVENTS.setValue(null);
    }

    @After
    public void release() {
        // A screen exists only in handler tests; release resets the shared printer so the next
        // test starts from it unconnected.
        if (screen != null) screen.destroy();
        BluetoothPrinter.INSTANCE.release();
    }

    @Test
    public void discoveryOffersOneMonochromePrinterOfTheStoredPaper() {
        // Paper settings are stored before the session is created, so the capabilities checked
        // below come from them.
        app.getSharedPreferences("MBP", 0).edit().putInt("PRINTER_SIZE", 576).putInt("PS", 1).commit();
        PrinterDiscoverySession session = service.onCreatePrinterDiscoverySession();
        session.onStartPrinterDiscovery(Collections.emptyList());
        assertEquals(1, session.getPrinters().size());
        PrinterInfo printer = session.getPrinters().get(0);
        assertEquals(PrinterInfo.STATUS_IDLE, printer.getStatus());
        PrinterCapabilitiesInfo caps = printer.getCapabilities();
        assertEquals(3606, caps.getMediaSizes().get(0).getWidthMils());
        assertEquals(203, caps.getResolutions().get(0).getHorizontalDpi());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, caps.getColorModes());
        assertEquals(PrintAttributes.Margins.NO_MARGINS, caps.getMinMargins());
    }

    @Test
    public void withOverlayPermissionTheHandlerScreenPrintsTheJob() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // With overlay permission the service hands the job to AndroidPrintHandler, and the job is
        // already recorded as started and completed before that screen exists.
        queue();
        assertEquals(List.of(PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_COMPLETED), jobStates);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AndroidPrintHandler.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(AndroidPrintHandler.class, next).setup();
        // Each page as one raster image (at 2.8 px per pt, trimmed to its black box), then feed and cut
        assertEquals("ESC@ ESC@ GSv48x84 LF ESC@ ESC@ GSv48x84 LF LF LF GSV0 ", printed());
        assertTrue(until(screen.get()::isFinishing));
        // The service's temporary copy of the document is gone once the screen has finished.
        assertFalse(new File(service.getFilesDir(), "temp_print_file.pdf").exists());
    }

    @Test
    public void turningBluetoothOnFromTheHandlerScreenRetriesAndPrints() throws Exception {
        // With Bluetooth off, the screen asks to enable it instead of printing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ShadowSettings.setCanDrawOverlays(true);
        queue();
        screen = Robolectric.buildActivity(AndroidPrintHandler.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowActivity.IntentForResult ask = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // Enabled before the result is delivered, so the retry finds the adapter on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The user turns Bluetooth on: the answer comes back under the request's own code
        screen.get().onActivityResult(ask.requestCode, Activity.RESULT_OK, null);
        assertEquals("ESC@ ESC@ GSv48x84 LF ESC@ ESC@ GSv48x84 LF LF LF GSV0 ", printed());
    }

    @Test
    public void theHandlerScreenAsksForBothBluetoothPermissionsOnce() {
        // With both denied, the screen requests them together, and the test expects request code
        // 2.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        ShadowSettings.setCanDrawOverlays(true);
        queue();
        screen = Robolectric.buildActivity(AndroidPrintHandler.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(2, shadowOf(screen.get()).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aDeniedScanPermissionIsNotAskedForAgain() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        ShadowSettings.setCanDrawOverlays(true);
        queue();
        screen = Robolectric.buildActivity(AndroidPrintHandler.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowActivity.PermissionsRequest ask = shadowOf(screen.get()).getLastRequestedPermission();
        // Grants the first requested permission (0) and denies the second (-1); the same request
        // object afterwards shows that no second prompt was made.
        screen.get().onRequestPermissionsResult(2, ask.requestedPermissions, new int[]{0, -1});
        assertSame(ask, shadowOf(screen.get()).getLastRequestedPermission());
    }

    @Test
    public void withoutOverlayPermissionTheServicePrintsTheJobItself() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        PrintJob job = queue();
        // Rendered at 1 px per pt, as the stored paper mode asks
        assertEquals("ESC@ ESC@ GSv48x30 LF ESC@ ESC@ GSv48x30 LF LF LF GSV0 ", printed());
        // The job completes on the main thread after the bytes, and by then the service's observer
        // is gone from STATUS_EVENTS.
        assertTrue(until(job::isCompleted));
        assertFalse(BluetoothPrinter.STATUS_EVENTS.hasObservers());
    }

    @Test
    public void aJobCancelledWhileConnectingLeavesTheNextJobOneCopy() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        PrintJob cancelled = queue();
        // Cancelled while the connection is still being made; the idle lets the cancel run on the
        // main thread.
        service.onRequestCancelPrintJob(cancelled);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isCancelled());
        PrintJob job = queue();
        // printed reads until the connection drops, so bytes from the cancelled job would appear
        // here as extra rasters.
        assertEquals("ESC@ ESC@ GSv48x30 LF ESC@ ESC@ GSv48x30 LF LF LF GSV0 ", printed());
        assertTrue(until(job::isCompleted));
    }

    @Test
    public void noPrinterChosenIsNotifiedAndEndsTheJob() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        // Without a stored printer the service posts a notification with msg_print_bound_bt and
        // still ends the job as completed.
        app.getSharedPreferences("MBP", 0).edit().remove("PrinterMac").commit();
        PrintJob job = queue();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(com.selneno.escposprintservice.R.string.msg_print_bound_bt),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        assertTrue(job.isCompleted());
    }

    /** A queued job as the print spooler hands it to the service. */
    PrintJob queue() {
        // One copy of an ISO A7 job labelled receipt, in the queued state the spooler hands over.
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(1);
        info.setLabel("receipt");
        info.setAttributes(new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A7).build());
        // setPrintJobState calls log their state argument, boolean methods answer true and all
        // other methods return null.
        IPrintServiceClient spooler = (IPrintServiceClient) Proxy.newProxyInstance(IPrintServiceClient.class.getClassLoader(),
                new Class<?>[]{IPrintServiceClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setPrintJobState")) jobStates.add((Integer) args[1]);
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        // PrintJob's constructor is not public, so it is called by reflection with the service as
        // its context.
        PrintJob job = ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(Context.class, service),
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(IPrintServiceClient.class, spooler));
        service.onPrintJobQueued(job);
        return job;
    }

    /** Waits for the connection, then records what the printer receives until it disconnects. */
    /** Runs the main looper until done holds: the job ends on the main thread after the bytes. */
    public static boolean until(java.util.function.BooleanSupplier done) throws Exception {
        // At most 500 rounds of idling the main looper and sleeping 10 ms; the final check decides
        // the result.
        for (int i = 0; !done.getAsBoolean() && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    public static String printed() throws Exception {
        BluetoothPrinter printer = BluetoothPrinter.INSTANCE;
        // Polls until the connection state is 3, which the assertion treats as connected, and
        // fails after 500 rounds.
        for (int i = 0; printer.getConnectionState() != 3; i++) {
            assertFalse("not connected", i > 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        PipedInputStream sink = shadowOf(printer.connectedThread.socket).getOutputStreamSink();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Keeps reading while connected, and after the drop until the pipe is empty, at most 4096
        // bytes a round. Each round idles the looper so main-thread work can move the job on.
        while (printer.getConnectionState() == 3 || sink.available() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
            int n = sink.available();
            if (n > 0) sent.write(buffer, 0, sink.read(buffer, 0, Math.min(n, buffer.length)));
            else Thread.sleep(5);
        }
        // A last idle lets work posted at disconnect run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return decode(sent.toByteArray());
    }

    /** ESC/POS commands as words; a raster image as its size in bytes x rows. */
    static String decode(byte[] b) {
        // Unlisted bytes are written as two hex digits, so unexpected commands still show in
        // order.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < b.length; ) {
            if (b[i] == 0x0A) {
                out.append("LF ");
                i++;
            } else if (b[i] == 0x1B && b[i + 1] == 0x40) {
                out.append("ESC@ ");
                i += 2;
            } else if (b[i] == 0x1D && b[i + 1] == 0x56) {
                // The cut's third byte is appended as its signed value.
                out.append("GSV").append(b[i + 2]).append(' ');
                i += 3;
            } else if (b[i] == 0x1D && b[i + 1] == 0x76 && b[i + 2] == 0x30) {
                // Width in bytes and height in rows, each low byte first; the image after the
                // 8-byte header is skipped, so GSv48x84 consumes 8 + 4032 bytes.
                int w = (b[i + 4] & 255) + 256 * (b[i + 5] & 255), h = (b[i + 6] & 255) + 256 * (b[i + 7] & 255);
                out.append("GSv").append(w).append('x').append(h).append(' ');
                i += 8 + w * h;
            } else {
                out.append(String.format("%02x ", b[i]));
                i++;
            }
        }
        return out.toString();
    }
}
