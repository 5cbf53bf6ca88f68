/*
 * Sets up printing tests under Robolectric and records what the printer receives. setUp stores the
 * printer settings in two preference stores, grants the Bluetooth permissions and makes the shadow
 * adapter report one enabled, bonded device. It also resets the static record of received bytes.
 * run then drives the main looper and attaches a drain thread to each new printer connection, so
 * bytes from every socket collect in one buffer that callers check with count and black. picture,
 * pdf and serve build the documents to print, and serve puts them behind a local HTTP server.
 * setUp must run before run, because run locks and writes the buffer that setUp creates.
 */
package com.selneno.escposprintservice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.printer.BluetoothPrinter;
import app.printer.ConnectedThread;

/**
 * A saved, bonded Bluetooth printer whose socket output is recorded, a loopback HTTP server, test
 * documents and their checks.
 */
final class PrinterFixture {
    static final String MAC = "00:11:22:33:44:55";
    /**
     * Byte patterns that tests pass to count to see how often each command appears in the received
     * bytes.
     */
    static final byte[] RASTER = {29, 118, 48, 0}, CUT = {29, 86, 0}, DRAWER = {27, 112, 0, 25, (byte) 250};

    /** Settings: raster printing on 384 dots, drawer pulse and full cut, no delay; printer bonded. */
    static App setUp() {
        // A fresh record for each test: these fields are static and would otherwise carry bytes
        // and the last drained connection over from the previous test.
        received = new ByteArrayOutputStream();
        sink = null;
        drained = null;
        App app = (App) RuntimeEnvironment.getApplication();
        // The same address goes into the app's own store and, under RECEIPT-PRINTER-NAME, into the
        // default store.
        app.prefs.edit().putString("PrinterMac", MAC).putInt("DD", 0).putInt("OPEN_DRAWER", 1)
                .putInt("PAPER_CUT", 1).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("RECEIPT-PRINTER-NAME", MAC).commit();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(printer).setName("Receipt printer");
        shadowOf(printer).setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        // The bonded set holds only this device, so a lookup of paired devices finds exactly one
        // printer.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        return app;
    }

    /**
     * Shared by every drain thread; each write and the final copy lock on it, so the copy never
     * sees a half-written chunk.
     */
    private static ByteArrayOutputStream received;
    /**
     * Output sink of the latest connection; run waits for it to empty before returning.
     */
    private static InputStream sink;
    /**
     * The connection that already has a drain thread, compared by identity so each new
     * ConnectedThread gets exactly one.
     */
    private static ConnectedThread drained;

    static byte[] run(Activity activity) throws Exception {
        // No pause condition: runs until the activity finishes or 30 seconds pass.
        return run(activity, () -> false);
    }

    /**
     * Runs the main looper (its clock moving with the wall clock) until the activity finishes or
     * pause holds; returns every byte the printer has received since setUp, over every connection.
     */
    static byte[] run(Activity activity, BooleanSupplier pause) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!activity.isFinishing() && !pause.getAsBoolean() && System.currentTimeMillis() < end) {
            // A reconnect replaces connectedThread; each new one gets its own drain, and every
            // drain appends to the same record.
            ConnectedThread link = BluetoothPrinter.INSTANCE.connectedThread;
            if (link != null && link != drained) {
                drained = link;
                InputStream in = sink = shadowOf(link.socket).getOutputStreamSink();
                ByteArrayOutputStream out = received;
                Thread drain = new Thread(() -> {
                    byte[] buf = new byte[4096];
                    try {
                        // read returns -1 at end of stream, which ends the loop; a pipe closed
                        // under it throws instead and is caught below.
                        for (int n; (n = in.read(buf)) > 0; ) synchronized (out) { out.write(buf, 0, n); }
                    } catch (Exception closed) {
                        // the pipe ends with the test
                    }
                });
                // Daemon, so a drain blocked in read never keeps the test JVM alive.
                drain.setDaemon(true);
                drain.start();
            }
            // Moves the looper clock 10 ms and sleeps 10 ms of real time, keeping posted delays
            // and background threads roughly in step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        while (sink != null && sink.available() > 0) Thread.sleep(10);
        // The loop above waits for the latest sink to empty; the extra 50 ms lets its drain thread
        // write the last chunk it read.
        Thread.sleep(50);
        synchronized (received) { return received.toByteArray(); }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts every start position, overlaps included: in {0, 0, 0} the pattern {0, 0} is found
     * twice; a pattern longer than data finds nothing.
     */
    static int count(byte[] data, byte[] pattern) {
        int found = 0;
        for (int i = 0; i + pattern.length <= data.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) j++;
            if (j == pattern.length) found++;
        }
        return found;
    }

    /** Whether dot (x, y) of the first raster image is black. */
    static boolean black(byte[] data, int x, int y) {
        // The data must hold a raster header or this scan runs off the end and throws. Bytes 4 and
        // 5 after it give the row width in bytes, low byte first, and the dots start 8 bytes in,
        // one bit each, leftmost in the top bit. Example: with 48 bytes per row, dot (10, 2) is
        // byte 8 + 96 + 1 under mask 128 >> 2 = 32.
        int i = 0;
        while (data[i] != 29 || data[i + 1] != 118 || data[i + 2] != 48) i++;
        int rowBytes = (data[i + 4] & 255) + 256 * (data[i + 5] & 255);
        return (data[i + 8 + y * rowBytes + x / 8] & (128 >> (x % 8))) != 0;
    }

    /** A 40 x 20 picture, left half black, right half white. */
    static byte[] picture(Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // A default Paint fills solid black, so columns 0 to 19 are black over the white
        // background.
        new Canvas(bitmap).drawRect(0, 0, 20, 20, new Paint());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 95 is the quality for lossy formats; PNG ignores it.
        bitmap.compress(format, 95, out);
        return out.toByteArray();
    }

    /** A PDF of the given number of 100 x 50 pt pages (ShadowPdfRenderer renders them). */
    static byte[] pdf(int pages) throws Exception {
        File file = File.createTempFile("doc", ".pdf");
        return Files.readAllBytes(ShadowPdfRenderer.writePdf(file, pages, 100, 50).toPath());
    }

    /** Serves each path's bytes on 127.0.0.1; returns the base URL. */
    static String serve(Map<String, byte[]> files) throws Exception {
        // Port 0 lets the system pick a free port; the returned URL carries the one actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.forEach((path, body) -> server.createContext(path, exchange -> {
            // The content type comes from the suffix: /logo.png is served as image/png, and a path
            // with no dot gets image/ plus the whole path.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html"
                    : path.endsWith(".pdf") ? "application/pdf" : "image/" + path.substring(path.lastIndexOf('.') + 1));
            // An empty body passes 0, which HttpServer takes as a chunked response; closing the
            // exchange ends it either way.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
