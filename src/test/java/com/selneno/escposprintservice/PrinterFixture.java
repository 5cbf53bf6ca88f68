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
import android.graphics.pdf.PdfRenderer;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.printer.BluetoothPrinter;
import app.printer.ConnectedThread;

/**
 * A saved, bonded Bluetooth printer whose socket output is recorded, a loopback HTTP server, test
 * documents, and a stand-in for the PDF engine (pdfium does not run under Robolectric).
 */
final class PrinterFixture {
    static final String MAC = "00:11:22:33:44:55";
    static final byte[] RASTER = {29, 118, 48, 0}, CUT = {29, 86, 0}, DRAWER = {27, 112, 0, 25, (byte) 250};

    /** Settings: raster printing on 384 dots, drawer pulse and full cut, no delay; printer bonded. */
    static App setUp() {
        // Activities get a real activity context, which getDisplay() needs on API 30 and later
        System.setProperty("robolectric.createActivityContexts", "true");
        received = new ByteArrayOutputStream();
        sink = null;
        App app = (App) RuntimeEnvironment.getApplication();
        app.prefs.edit().putString("PrinterMac", MAC).putInt("DD", 0).putInt("OPEN_DRAWER", 1)
                .putInt("PAPER_CUT", 1).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("RECEIPT-PRINTER-NAME", MAC).commit();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(printer).setName("Receipt printer");
        shadowOf(printer).setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        return app;
    }

    private static ByteArrayOutputStream received;
    private static InputStream sink;

    static byte[] run(Activity activity) throws Exception {
        return run(activity, () -> false);
    }

    /**
     * Runs the main looper (its clock moving with the wall clock) until the activity finishes or
     * pause holds; returns every byte the printer has received since setUp.
     */
    static byte[] run(Activity activity, BooleanSupplier pause) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!activity.isFinishing() && !pause.getAsBoolean() && System.currentTimeMillis() < end) {
            ConnectedThread link = BluetoothPrinter.INSTANCE.connectedThread;
            if (sink == null && link != null) {
                InputStream in = sink = shadowOf(link.socket).getOutputStreamSink();
                ByteArrayOutputStream out = received;
                Thread drain = new Thread(() -> {
                    byte[] buf = new byte[4096];
                    try {
                        for (int n; (n = in.read(buf)) > 0; ) synchronized (out) { out.write(buf, 0, n); }
                    } catch (Exception closed) {
                        // the pipe ends with the test
                    }
                });
                drain.setDaemon(true);
                drain.start();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        while (sink != null && sink.available() > 0) Thread.sleep(10);
        Thread.sleep(50);
        synchronized (received) { return received.toByteArray(); }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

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
        int i = 0;
        while (data[i] != 29 || data[i + 1] != 118 || data[i + 2] != 48) i++;
        int rowBytes = (data[i + 4] & 255) + 256 * (data[i + 5] & 255);
        return (data[i + 8 + y * rowBytes + x / 8] & (128 >> (x % 8))) != 0;
    }

    /** A 40 x 20 picture, left half black, right half white. */
    static byte[] picture(Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        new Canvas(bitmap).drawRect(0, 0, 20, 20, new Paint());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 95, out);
        return out.toByteArray();
    }

    /** A PDF of the given number of 100 x 50 pt pages. */
    static byte[] pdf(int pages) {
        StringBuilder kids = new StringBuilder(), body = new StringBuilder();
        for (int p = 0; p < pages; p++) {
            kids.append(3 + p).append(" 0 R ");
            body.append(3 + p).append(" 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 100 50]>>endobj\n");
        }
        return ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[" + kids
                + "]/Count " + pages + ">>endobj\n" + body + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes();
    }

    /** Serves each path's bytes on 127.0.0.1; returns the base URL. */
    static String serve(Map<String, byte[]> files) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.forEach((path, body) -> server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html"
                    : path.endsWith(".pdf") ? "application/pdf" : "image/" + path.substring(path.lastIndexOf('.') + 1));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** PDF engine stand-in: the page count is read from /Count; each page renders its left half black. */
    @Implements(PdfRenderer.class)
    public static class PdfStandIn {
        @RealObject PdfRenderer real;
        int pages;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws Exception {
            byte[] all = new FileInputStream(input.getFileDescriptor()).readAllBytes();
            Matcher count = Pattern.compile("/Count (\\d+)").matcher(new String(all));
            if (!count.find()) throw new java.io.IOException("not a PDF");
            pages = Integer.parseInt(count.group(1));
        }

        @Implementation
        protected int getPageCount() {
            return pages;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class PageStandIn {
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return 100;
        }

        @Implementation
        protected int getHeight() {
            return 50;
        }

        @Implementation
        protected void render(Bitmap bitmap, android.graphics.Rect clip, android.graphics.Matrix transform, int mode) {
            bitmap.eraseColor(Color.WHITE);
            new Canvas(bitmap).drawRect(0, 0, bitmap.getWidth() / 2f, bitmap.getHeight(), new Paint());
        }

        @Implementation
        protected void close() {
        }
    }
}
