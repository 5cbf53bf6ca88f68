package app.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;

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

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The test page from the launcher's print button, for each cutting mode and with cut, drawer and
 * line feed settings: the bytes the printer's socket received, decoded.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintBytesTest {
    static final String MAC = "00:11:22:33:44:55";
    final Context app = RuntimeEnvironment.getApplication();
    BluetoothDevice device;
    Bitmap logo;
    int rows;
    ActivityController<PrintManager> screen;

    @Before
    public void printer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("TM-P20");
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("RECEIPT-PRINTER-NAME", MAC).commit();
        logo = BitmapFactory.decodeResource(app.getResources(), R.drawable.logo);
    }

    @After
    public void release() {
        if (screen != null) screen.pause().stop().destroy();
        BluetoothPrinter.INSTANCE.release();
    }

    @Test
    public void rasterInOnePiece() throws Exception {
        assertEquals("ESCp0 ESC@ GSv48x80 LF LF LF GSV0 ", testPage(1, true, false, 1, 1, 2));
        assertEquals(1, app.getSharedPreferences("MBP", 0).getInt("PO", 0));
    }

    @Test
    public void rasterIn25RowBlocks() throws Exception {
        assertEquals("ESCp1 GSv48x25 GSv48x25 GSv48x25 GSv48x5 LF LF LF LF GSV1 ",
            testPage(1, true, true, 2, 2, 3));
    }

    @Test
    public void rasterRowByRow() throws Exception {
        assertEquals("ESC@ GSv48x1*80 LF LF LF ", testPage(1, false, false, 0, 0, 2));
    }

    @Test
    public void legacyImage() throws Exception {
        assertEquals("ESCX4:48x80 ESCX2:80 LF LF LF GSV0 ", testPage(2, true, false, 1, 0, 2));
    }

    @Test
    public void storedGraphicIsPrinted() throws Exception {
        assertEquals("ESC@ GS(L:384x80 GS(L-print LF LF ", testPage(3, true, false, 0, 0, 2));
    }

    @Test
    public void escXImage() throws Exception {
        assertEquals("ESCp0 ESC@ ESCX4:48x80 ESCX2:80 LF LF ", testPage(4, true, false, 0, 1, 2));
    }

    @Test
    public void legacyTallImageInBlocksLeavesTheCallersBitmap() throws Exception {
        BluetoothSocket socket = device.createInsecureRfcommSocketToServiceRecord(BluetoothPrinter.SERVICE_UUID);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                sent.write(b, off, len);
            }
        });
        BluetoothPrinter.onSocketConnected(BluetoothPrinter.INSTANCE, socket, device);
        logo = Bitmap.createScaledBitmap(logo, 200, 300, false);
        BluetoothPrinter.INSTANCE.printBitmapLegacy(logo, 1);
        assertEquals("ESCX4:48x255 ESCX2:255 ESCX4:48x45 ESCX2:45 LF ", decode(sent.toByteArray()));
        assertFalse(logo.isRecycled());
    }

    /** Sets the printing settings, presses print on the launcher and decodes what was sent. */
    String testPage(int type, boolean opa, boolean olp, int cut, int drawer, int feeds) throws Exception {
        app.getSharedPreferences("MBP", 0).edit().putInt("PRINTER_TYPE", type).putBoolean("OPA", opa)
            .putBoolean("OLP", olp).putInt("PAPER_CUT", cut).putInt("OPEN_DRAWER", drawer)
            .putInt("LFBC", feeds).putInt("PRINTER_SIZE", 384).putInt("PS", 0).commit();
        screen = Robolectric.buildActivity(PrintManager.class).setup();
        screen.get().delay = 0;
        screen.get().printButton.performClick();
        BluetoothPrinter printer = BluetoothPrinter.INSTANCE;
        for (int i = 0; printer.getConnectionState() != 3; i++) {
            assertFalse("not connected", i > 500);
            Thread.sleep(10);
        }
        PipedInputStream sink = shadowOf(printer.connectedThread.socket).getOutputStreamSink();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Connected: the screen starts the test page; it disconnects when done
        while (printer.getConnectionState() == 3 || sink.available() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
            int n = sink.available();
            if (n > 0) sent.write(buffer, 0, sink.read(buffer, 0, Math.min(n, buffer.length)));
            else Thread.sleep(5);
            synchronized (sink) {
                sink.notifyAll(); // the pipe's writer waits for room
            }
        }
        return decode(sent.toByteArray());
    }

    /** ESC/POS commands as words; each image's rows are checked against the logo, centred. */
    String decode(byte[] b) {
        List<String> words = new ArrayList<>();
        rows = 0;
        int i = 0;
        while (i < b.length) {
            int c = b[i] & 255;
            String word;
            if (c == 0x0A) {
                word = "LF";
                i++;
            } else if (c >= 0x20 && c < 0x7F) {
                int end = i;
                while (end < b.length && b[end] >= 0x20 && b[end] < 0x7F) end++;
                word = "'" + new String(b, i, end - i) + "'";
                i = end;
            } else if (starts(b, i, 0x1B, 0x40)) {
                word = "ESC@";
                i += 2;
            } else if (starts(b, i, 0x1B, 0x70)) {
                assertEquals(25, b[i + 3]);
                assertEquals((byte) 250, b[i + 4]);
                word = "ESCp" + b[i + 2];
                i += 5;
            } else if (starts(b, i, 0x1D, 0x56)) {
                word = "GSV" + b[i + 2];
                i += 3;
            } else if (starts(b, i, 0x1D, 0x76, 0x30, 0x00)) {
                int w = u16(b, i + 4), h = u16(b, i + 6);
                image(b, i + 8, w, h);
                word = "GSv" + w + "x" + h;
                i += 8 + w * h;
            } else if (starts(b, i, 0x1D, 0x28, 0x4C, 0x02, 0x00, 0x30, 0x32)) {
                word = "GS(L-print";
                i += 7;
            } else if (starts(b, i, 0x1D, 0x28, 0x4C) && starts(b, i + 5, 0x30, 0x70, 0x30, 1, 1, 0x31)) {
                int w = u16(b, i + 11), h = u16(b, i + 13);
                assertEquals(w / 8 * h + 10, u16(b, i + 3));
                image(b, i + 15, w / 8, h);
                word = "GS(L:" + w + "x" + h;
                i += 15 + w / 8 * h;
            } else if (starts(b, i, 0x1B, 0x58, 0x34)) {
                int w = b[i + 3] & 255, h = b[i + 4] & 255;
                image(b, i + 5, w, h);
                word = "ESCX4:" + w + "x" + h;
                i += 5 + w * h;
            } else if (starts(b, i, 0x1B, 0x58, 0x32)) {
                word = "ESCX2:" + (b[i + 3] & 255);
                i += 4;
            } else {
                throw new AssertionError("unknown byte " + c + " at " + i + " after " + words);
            }
            words.add(word);
        }
        assertEquals(logo.getHeight(), rows);
        // A run of more than 4 of one word is written once with its count
        StringBuilder out = new StringBuilder();
        for (int k = 0, n; k < words.size(); k += n) {
            for (n = 1; k + n < words.size() && words.get(k + n).equals(words.get(k)); n++) ;
            out.append(n > 4 ? words.get(k) + "*" + n + " " : String.join("", Collections.nCopies(n, words.get(k) + " ")));
        }
        return out.toString();
    }

    /** Rows of w bytes from offset, checked against the logo placed in the middle of the paper. */
    void image(byte[] b, int offset, int w, int h) {
        int left = (w * 8 - logo.getWidth()) / 2;
        for (int y = 0; y < h; y++, rows++) {
            for (int x = 0; x < w * 8; x++) {
                boolean dot = (b[offset + y * w + x / 8] & (0x80 >> (x % 8))) != 0;
                int lx = x - left;
                boolean shape = lx >= 0 && lx < logo.getWidth() && (logo.getPixel(lx, rows) >>> 24) > 0;
                assertEquals("dot " + x + "," + rows, shape, dot);
            }
        }
    }

    static boolean starts(byte[] b, int i, int... prefix) {
        for (int k = 0; k < prefix.length; k++) {
            if (i + k >= b.length || (b[i + k] & 255) != prefix[k]) return false;
        }
        return true;
    }

    static int u16(byte[] b, int i) {
        return (b[i] & 255) + 256 * (b[i + 1] & 255);
    }
}
