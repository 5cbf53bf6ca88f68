/*
 * Opens the PDF, text and image screens the way another app's share or view intent would, prints
 * from them to PrinterFixture's paired printer and decodes what the printer socket received. open
 * builds a screen and keeps its controller so that close, run after every test and by tests
 * between screens, can destroy it. print runs a click and polls until a job is counted in PO and
 * the screen's action button is enabled again, collecting the socket bytes meanwhile. rasters
 * splits those bytes into GS v 0 blocks of dots and shape reduces a block to its dark runs and
 * edges, which the tests compare with what was drawn. The nested shadows stand in for PdfRenderer,
 * reading the small PDFs threePagePdf builds and rendering each page as black rectangles.
 */
package com.selneno.escposprintservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.canhub.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.printer.BluetoothPrinter;
import app.printer.ConnectedThread;
import app.printui.BasePrintActivity;

/**
 * The PDF, text and image screens, opened by a shared intent, printing to a paired Bluetooth
 * printer whose socket output is recorded and decoded (GS v 0 raster blocks).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintScreensTest.ShadowPdfRenderer.class, PrintScreensTest.ShadowPdfPage.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintScreensTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("MBP", 0);
    // Wildcard type so any BasePrintActivity opened by open can be held here and destroyed by
    // close.
    ActivityController<? extends BasePrintActivity> controller;

    @Before
    public void pairedPrinter() {
        PrinterFixture.setUp();
    }

    @After
    public void close() {
        // Nulling the field lets a later close, including the @After one, skip a screen already
        // destroyed.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    private <T extends BasePrintActivity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        controller = c;
        idle();
        return c.get();
    }

    private static void idle() {
        PrinterFixture.idle();
    }

    /** Runs the click, lets the screen connect and print, and returns what the printer received. */
    private static byte[] print(BasePrintActivity screen, Runnable click) throws Exception {
        // PO serves as the job counter: its value before the click is the baseline, and a higher
        // value marks a finished job.
        SharedPreferences prefs = screen.app.prefs;
        int count = prefs.getInt("PO", 0);
        click.run();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream sink = null;
        // Polls for up to 30 seconds, every 5 ms, running the main looper on each pass so the
        // screen's posted steps keep going.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            ConnectedThread link = BluetoothPrinter.INSTANCE.connectedThread;
            // The socket's sink is taken once the printer's connectedThread exists; before that
            // nothing can have been sent.
            if (sink == null && link != null) sink = shadowOf(link.socket).getOutputStreamSink();
            while (sink != null && sink.available() > 0) out.write(sink.read());
            idle();
            // Returning needs both the counted job and the re-enabled action button, so the screen
            // has ended the job before its bytes are returned.
            if (prefs.getInt("PO", 0) > count && screen.actionButton.isEnabled()) return out.toByteArray();
        }
        throw new AssertionError("nothing printed");
    }

    /** The GS v 0 raster blocks in the bytes, each as rows of dots. */
    static List<boolean[][]> rasters(byte[] b) {
        List<boolean[][]> blocks = new ArrayList<>();
        // A block starts 1D 76 30, then a mode byte that is skipped, then its width in bytes and
        // height in rows, low byte first; i + 8 ≤ length keeps that header in range.
        for (int i = 0; i + 8 <= b.length; i++) {
            if (b[i] != 0x1D || b[i + 1] != 'v' || b[i + 2] != '0') continue;
            // Example: width bytes 0x30 0x00 give w = 48, so each row holds 48 × 8 = 384 dots, the
            // width the tests expect.
            int w = (b[i + 4] & 255) + 256 * (b[i + 5] & 255), h = (b[i + 6] & 255) + 256 * (b[i + 7] & 255);
            boolean[][] dots = new boolean[h][w * 8];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w * 8; x++) dots[y][x] = (b[i + 8 + y * w + x / 8] & (0x80 >> (x % 8))) != 0;
            blocks.add(dots);
            // Together with the loop's own i++, this moves i to i + 8 + w·h, the first byte after
            // the block, so raster data is not scanned as a header.
            i += 7 + w * h;
        }
        return blocks;
    }

    /** Dark runs along the middle row, and the first and last dark column over all rows. */
    static int[] shape(boolean[][] dots) {
        // An all-light block leaves first at Integer.MAX_VALUE and last at -1.
        int runs = 0, first = Integer.MAX_VALUE, last = -1;
        boolean[] mid = dots[dots.length / 2];
        // A run is counted at each dark dot whose left neighbour is light or absent; a middle row
        // light, dark, dark, light, dark gives 2.
        for (int x = 0; x < mid.length; x++) if (mid[x] && (x == 0 || !mid[x - 1])) runs++;
        for (boolean[] row : dots)
            for (int x = 0; x < row.length; x++) if (row[x]) { first = Math.min(first, x); last = Math.max(last, x); }
        return new int[]{runs, first, last};
    }

    private static Intent share(String type, File file) {
        // The file travels as EXTRA_STREAM on ACTION_SEND, as a sharing app sends it, and the
        // screen reads the content from that URI.
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    private File file(String name, byte[] data) throws IOException {
        // Files go in the external cache directory, apart from the app's own files directory that
        // the text test uses for a refused file.
        File f = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        return f;
    }

    /** A three-page PDF; page n holds n black bars. */
    static byte[] threePagePdf() {
        // Objects 1 and 2 are the catalog and page tree; page p uses object 3 + 2p for the page
        // and 4 + 2p for its content, giving 3, 5, 7 and 4, 6, 8.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        pdf.append("2 0 obj << /Type /Pages /Kids [3 0 R 5 0 R 7 0 R] /Count 3 >> endobj\n");
        for (int p = 0; p < 3; p++) {
            StringBuilder bars = new StringBuilder("0 0 0 rg\n");
            // Bars are 20 wide and 60 high at x = 20, 60, 100 on a 200 × 100 page, so page 1 holds
            // one bar and page 3 three, with 20-unit gaps between.
            for (int bar = 0; bar <= p; bar++) bars.append(20 + 40 * bar).append(" 20 20 60 re f\n");
            // /Length is the content's character count, which equals its byte count once encoded
            // as ISO-8859-1.
            pdf.append(3 + 2 * p).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents ")
                    .append(4 + 2 * p).append(" 0 R >> endobj\n").append(4 + 2 * p).append(" 0 obj << /Length ")
                    .append(bars.length()).append(" >>\nstream\n").append(bars).append("endstream\nendobj\n");
        }
        // ISO-8859-1 keeps one byte per character, matching how the shadow decodes the file.
        return pdf.append("trailer << /Root 1 0 R >>\n%%EOF\n").toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void pdfSharedPagesAreShownAndPrintedOneOrAll() throws Exception {
        IntentPdfHandler pdf = open(IntentPdfHandler.class, share("application/pdf", file("three.pdf", threePagePdf())));
        TextView page = pdf.findViewById(R.id.tvPage);
        assertEquals("1 / 3", page.getText().toString());
        // Next, Last, Prev, First and Next from page 1 must show pages 2, 3, 2, 1 and 2 in turn,
        // ending on page 2 with both directions enabled.
        int[] buttons = {R.id.btnNext, R.id.btnLast, R.id.btnPrev, R.id.btnFirst, R.id.btnNext};
        String[] shown = {"2 / 3", "3 / 3", "2 / 3", "1 / 3", "2 / 3"};
        for (int i = 0; i < buttons.length; i++) {
            pdf.findViewById(buttons[i]).performClick();
            assertEquals(shown[i], page.getText().toString());
        }
        assertTrue(pdf.btnNext.isEnabled() && pdf.btnFirst.isEnabled());

        // btSavePrint prints only the shown page 2: one 384-dot block with two runs along its
        // middle row.
        List<boolean[][]> one = rasters(print(pdf, () -> pdf.findViewById(R.id.btSavePrint).performClick()));
        assertEquals(1, one.size());
        assertEquals(384, one.get(0)[0].length);
        assertEquals(2, shape(one.get(0))[0]);

        Toolbar toolbar = pdf.findViewById(R.id.toolbar);
        // Print-all sends the three pages in order, so block p must show p + 1 bars.
        List<boolean[][]> all = rasters(print(pdf, () -> toolbar.getMenu().performIdentifierAction(R.id.mnu_print_all, 0)));
        assertEquals(3, all.size());
        for (int p = 0; p < 3; p++) assertEquals(p + 1, shape(all.get(p))[0]);
    }

    @Test
    public void filesThatCannotBeReadShowTheirMessage() throws Exception {
        // "hello" lacks the %PDF- header the shadow checks, so opening throws and the screen shows
        // errorFileOpenError; a share with no stream gets the same message.
        IntentPdfHandler notPdf = open(IntentPdfHandler.class, share("application/pdf", file("note.pdf", "hello".getBytes())));
        assertEquals(notPdf.getString(R.string.errorFileOpenError), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        close();
        IntentPdfHandler none = open(IntentPdfHandler.class, new Intent(Intent.ACTION_SEND).setType("application/pdf"));
        assertEquals(none.getString(R.string.errorFileOpenError), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        close();
        // An unreadable image leaves processedBitmap null and is reported by toast instead of a
        // dialog.
        IntentImageHandler image = open(IntentImageHandler.class, share("image/png", file("x.png", "not an image".getBytes())));
        assertNull(image.processedBitmap);
        assertEquals("Image is not readable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedTextIsLaidOutAndPrinted() throws Exception {
        // Pound signs check that non-ASCII text survives the share and the rendering.
        String text = "Tea £1.50\nCake £2.25\nTotal £3.75";
        IntentTextHandler screen = open(IntentTextHandler.class, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
        EditText box = screen.findViewById(R.id.text_input);
        assertEquals(text, box.getText().toString());

        boolean[][] centred = rasters(print(screen, () -> screen.findViewById(R.id.print_button).performClick())).get(0);
        assertEquals(384, centred[0].length);
        int[] middle = shape(centred);
        // Margins of over 20 dots on both sides show the text centred rather than starting at an
        // edge.
        assertTrue(middle[1] > 20 && 383 - middle[2] > 20);

        SeekBar size = screen.findViewById(R.id.seekBar);
        size.setProgress(20);
        // The listener's onStopTrackingTouch is called by hand after setProgress, since no real
        // drag ends here.
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        screen.findViewById(R.id.font_right).performClick();
        ((Spinner) screen.findViewById(R.id.fontType)).setSelection(2);
        idle();
        box.setText("£");
        boolean[][] right = rasters(print(screen, () -> screen.findViewById(R.id.print_button).performClick())).get(0);
        // After right alignment the single "£" starts past dot 300 and ends past dot 370, near the
        // right edge of the 384-dot line.
        assertTrue(shape(right)[1] > 300 && shape(right)[2] > 370);
        // Seek bar progress 20 is stored in FS as 36, and the alignment and font choices as AL 2
        // and TFF 2.
        assertEquals(36, prefs.getInt("FS", 0));
        assertEquals(2, prefs.getInt("AL", 0));
        assertEquals(2, prefs.getInt("TFF", 0));
    }

    @Test
    public void textFileIsReadAndUnreadableFilesAreRefused() throws Exception {
        File notes = file("notes.txt", "first line\nsecond £ line\n".getBytes(StandardCharsets.UTF_8));
        // ACTION_VIEW with a file URI; the UTF-8 file must load unchanged, pound sign included.
        IntentTextHandler screen = open(IntentTextHandler.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(notes), "text/plain"));
        assertEquals("first line\nsecond £ line\n", ((EditText) screen.findViewById(R.id.text_input)).getText().toString());
        List<boolean[][]> printed = rasters(print(screen, () -> screen.findViewById(R.id.print_button).performClick()));
        // Two lines of text must give a block over 40 rows tall.
        assertTrue(printed.get(0).length > 40);
        close();

        String refused = app.getString(R.string.text_unreadable_file);
        // A missing file and one inside the app's private files directory both leave the refusal
        // text in the box instead of content.
        File[] files = {new File(notes.getParentFile(), "missing.txt"), new File(app.getFilesDir(), "private.txt")};
        for (File f : files) {
            IntentTextHandler other = open(IntentTextHandler.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "text/plain"));
            assertEquals(refused, ((EditText) other.findViewById(R.id.text_input)).getText().toString());
            close();
        }
    }

    @Test
    public void aSharedTextFileIsPrintedAtOnceWithAutoPrint() throws Exception {
        // With AP set, a shared text file prints as soon as the screen opens, so print gets an
        // empty click.
        prefs.edit().putBoolean("AP", true).commit();
        File notes = file("auto.txt", "a shared file of receipt notes\n".getBytes(StandardCharsets.UTF_8));
        IntentTextHandler screen = open(IntentTextHandler.class, share("text/plain", notes));
        int[] printed = shape(rasters(print(screen, () -> { })).get(0));
        // The printed ink spans more than 200 dots, so the line of text was printed rather than a
        // blank job.
        assertTrue(printed[2] - printed[1] > 200);
    }

    @Test
    public void sharedImageIsTrimmedAlignedRightAndPrinted() throws Exception {
        Bitmap png = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // A default Paint fills opaque black, giving a 60 × 40 rectangle from (70, 30) to (130,
        // 70) on a transparent 200 × 100 image.
        new Canvas(png).drawRect(70, 30, 130, 70, new Paint());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        IntentImageHandler screen = open(IntentImageHandler.class, share("image/png", file("logo.png", bytes.toByteArray())));
        assertEquals(200, screen.processedBitmap.getWidth());

        screen.findViewById(R.id.btAutoCrop).performClick();
        // Auto-crop asks first; the positive button confirms it and idle lets the trim finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Trimming to the dark content leaves exactly the rectangle, 60 × 40.
        assertEquals(60, screen.processedBitmap.getWidth());
        assertEquals(40, screen.processedBitmap.getHeight());
        screen.findViewById(R.id.btAlignRight).performClick();
        assertEquals(2, prefs.getInt("IAL", 0));

        boolean[][] dots = rasters(print(screen, () -> screen.findViewById(R.id.btPrintImage).performClick())).get(0);
        int[] s = shape(dots);
        // Aligned right, the 60-dot-wide image fills dots 384 − 60 = 324 through 383 on all 40
        // rows.
        assertEquals(40, dots.length);
        assertEquals(324, s[1]);
        assertEquals(383, s[2]);

        // Revert, also confirmed through its dialog, brings back the 200-pixel-wide original.
        screen.findViewById(R.id.btRevert).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(200, screen.processedBitmap.getWidth());
    }

    @Test
    public void contentInOneRowAndColumnAwayFromTheEdgesIsTrimmedToIt() throws Exception {
        // A dot on a transparent image, then on an opaque white one
        for (int background : new int[]{Color.TRANSPARENT, Color.WHITE}) {
            Bitmap png = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
            png.eraseColor(background);
            // The single dark pixel sits at x 150 on the bottom row, y 99, so the trim must find
            // it in both directions for either background.
            png.setPixel(150, 99, Color.BLACK);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            IntentImageHandler screen = open(IntentImageHandler.class, share("image/png", file("dot.png", bytes.toByteArray())));
            screen.findViewById(R.id.btAutoCrop).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // Whether the background is transparent or opaque white, the trim reduces the image to
            // that one pixel.
            assertEquals(1, screen.processedBitmap.getWidth());
            assertEquals(1, screen.processedBitmap.getHeight());
            close();
        }
    }

    @Test
    public void croppedImageBecomesTheImage() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        IntentImageHandler screen = open(IntentImageHandler.class, share("image/png", file("crop.png", bytes.toByteArray())));
        screen.findViewById(R.id.btCrop).performClick();
        // The crop screen is started for a result; its intent is captured and the screen built
        // here by hand.
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;

        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, started).setup().get();
        // Image points (0, 50) and (70, 50) are mapped through the view's image matrix to screen
        // coordinates, so the drag moves the crop window's left edge 70 pixels in.
        float[] from = {0, 50}, to = {70, 50};
        cropper.cropImageView.getImageMatrix().mapPoints(from);
        cropper.cropImageView.getImageMatrix().mapPoints(to);
        cropper.cropImageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        cropper.cropImageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        ((ViewGroup) cropper.cropImageView.getParent()).getChildAt(0).performClick();
        shadowOf(screen).receiveResult(started, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // Dragging 70 pixels in from the left of a 200 × 100 image leaves 130 × 100.
        assertEquals(130, screen.processedBitmap.getWidth());
        assertEquals(100, screen.processedBitmap.getHeight());
    }

    /** PdfRenderer for the tests: reads each page's MediaBox and filled rectangles ("x y w h re f"). */
    @Implements(PdfRenderer.class)
    public static class ShadowPdfRenderer {
        /**
         * The real PdfRenderer, passed to each Page it opens so that the page shadow can reach
         * this shadow.
         */
        @RealObject PdfRenderer real;
        /**
         * Per page, in file order: sizes holds the MediaBox width and height, contents the text
         * between stream and endstream.
         */
        final List<int[]> sizes = new ArrayList<>();
        final List<String> contents = new ArrayList<>();

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            byte[] all;
            try (InputStream in = new FileInputStream(input.getFileDescriptor())) { all = in.readAllBytes(); }
            String text = new String(all, StandardCharsets.ISO_8859_1);
            // Anything without the %PDF- header fails with IOException, which the unreadable-file
            // test relies on for its message.
            if (!text.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
            // Only boxes starting at 0 0 match, and pages are indexed by the order their boxes and
            // streams appear, so both must come in page order.
            Matcher page = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)\\]").matcher(text);
            while (page.find()) sizes.add(new int[]{Integer.parseInt(page.group(1)), Integer.parseInt(page.group(2))});
            Matcher stream = Pattern.compile("stream\n(.*?)endstream", Pattern.DOTALL).matcher(text);
            while (stream.find()) contents.add(stream.group(1));
        }

        @Implementation
        protected int getPageCount() {
            return sizes.size();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Calls the Page constructor through reflection, so ShadowPdfPage's constructor runs
            // with this renderer and index.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPdfPage {
        ShadowPdfRenderer document;
        int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // Shadow.extract gives the page the renderer's shadow, which holds sizes and contents.
            this.document = org.robolectric.shadow.api.Shadow.extract(renderer);
            this.index = index;
        }

        @Implementation
        protected int getWidth() {
            return document.sizes.get(index)[0];
        }

        @Implementation
        protected int getHeight() {
            return document.sizes.get(index)[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
            // PDF space has its origin at bottom left with y up; scaling y by a negative factor
            // and then moving down by the bitmap height turns it into bitmap space. Example: a 200
            // × 100 page into a 400 × 200 bitmap puts the bar 20 20 20 60 at x 40 to 80 and y 40
            // to 160.
            Matrix m = new Matrix();
            m.setScale(destination.getWidth() / (float) getWidth(), -destination.getHeight() / (float) getHeight());
            m.postTranslate(0, destination.getHeight());
            // The caller's transform is applied after the page-to-bitmap mapping; clip and mode
            // are not used.
            if (transform != null) m.postConcat(transform);
            Matcher rect = Pattern.compile("(\\d+) (\\d+) (\\d+) (\\d+) re f").matcher(document.contents.get(index));
            Paint black = new Paint();
            black.setColor(Color.BLACK);
            // Only filled rectangles are drawn, all in black, over whatever the bitmap already
            // holds.
            while (rect.find()) {
                int x = Integer.parseInt(rect.group(1)), y = Integer.parseInt(rect.group(2));
                RectF r = new RectF(x, y, x + Integer.parseInt(rect.group(3)), y + Integer.parseInt(rect.group(4)));
                m.mapRect(r);
                new Canvas(destination).drawRect(r, black);
            }
        }

        @Implementation
        protected void close() {
        }
    }
}
