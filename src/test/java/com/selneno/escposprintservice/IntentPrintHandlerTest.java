/*
 * Drives IntentPrintHandler, the screen other apps start with extras, against PrinterFixture's
 * paired printer, and checks the bytes that reach the printer. start builds an explicit intent,
 * attaches a Bundle made by data or link, and keeps the ActivityController in a field so that
 * tearDown, or a test about to start another screen, can destroy it. run and count from
 * PrinterFixture read back the printer output and count command patterns in it. Refused jobs are
 * checked by their dialog or toast text, and in both dialog cases jobType is expected to stay 1.
 */
package com.selneno.escposprintservice;

import static com.selneno.escposprintservice.PrinterFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.FileObserver;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import app.callbacks.FileWatcher;

/** Another app asks IntentPrintHandler to print bytes or a link on the saved Bluetooth printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class IntentPrintHandlerTest {
    private App app;
    // Set by start; each test destroys it before starting another screen, because a new start
    // replaces the field and would leave the earlier activity alive.
    private ActivityController<IntentPrintHandler> controller;

    @Before
    public void setUp() {
        app = PrinterFixture.setUp();
    }

    @After
    public void tearDown() {
        // Destroying the screen and draining the looper after each test keeps posted work from one
        // test out of the next.
        if (controller != null) controller.pause().stop().destroy();
        idle();
    }

    private IntentPrintHandler start(Bundle extras) {
        Intent intent = new Intent().setComponent(new ComponentName(app.getPackageName(), IntentPrintHandler.class.getName()));
        if (extras != null) intent.putExtras(extras);
        // Other apps can reach the screen only if it is exported, so the test fails early when the
        // manifest entry is not.
        assertTrue(app.getPackageManager().resolveActivity(intent, 0).activityInfo.exported);
        controller = Robolectric.buildActivity(IntentPrintHandler.class, intent).setup();
        return controller.get();
    }

    // The payload goes in PRINT_DATA and its kind in DATA_TYPE; a null array leaves PRINT_DATA
    // out, which link relies on.
    private static Bundle data(String type, byte[] bytes) {
        Bundle extras = new Bundle();
        extras.putString("DATA_TYPE", type);
        if (bytes != null) extras.putByteArray("PRINT_DATA", bytes);
        return extras;
    }

    // A job that names a URL: DATA_TYPE plus the address in EXTRA_TEXT, with no PRINT_DATA.
    private static Bundle link(String type, String url) {
        Bundle extras = data(type, null);
        extras.putString(Intent.EXTRA_TEXT, url);
        return extras;
    }

    /** One copy of one picture: drawer pulse, a 384-dot raster with the black half on the left, cut. */
    private static void assertPicture(byte[] out) {
        assertEquals(1, count(out, DRAWER));
        assertEquals(1, count(out, RASTER));
        assertEquals(1, count(out, CUT));
        // Dots 10 and 370 on row 5 lie near the two ends of the 384-dot line, so one dark and one
        // light shows the black half printed on the left.
        assertTrue(black(out, 10, 5) && !black(out, 370, 5));
    }

    @Test
    public void printsAPngSentInline() throws Exception {
        IntentPrintHandler screen = start(data("IMAGE_PNG", picture(Bitmap.CompressFormat.PNG)));
        assertPicture(run(screen));
        assertEquals(1, app.getPrintCount());
    }

    @Test
    public void printsEachPageOfAnInlinePdfForEachStoredCopy() throws Exception {
        // With DPC at 2 and a two-page PDF, the output must hold 2 × 2 = 4 raster blocks and one
        // cut per copy, 2 in all.
        app.prefs.edit().putInt("DPC", 2).commit();
        IntentPrintHandler screen = start(data("PDF", pdf(2)));
        byte[] out = run(screen);
        assertEquals(4, count(out, RASTER));
        assertEquals(2, count(out, CUT));
        // Here dot 192, the middle of the line, is dark while dot 10 is light, the reverse of the
        // picture's left edge.
        assertTrue(black(out, 192, 5) && !black(out, 10, 5));
        // The inline PDF is written to filePath for rendering and must be deleted once printing
        // ends.
        assertFalse(new File(screen.filePath).exists());
    }

    @Test
    public void downloadsAndPrintsAJpegAndAPdf() throws Exception {
        // serve gives one base URL for both files, so each job downloads from the same local
        // server.
        String base = serve(Map.of("/p.jpg", picture(Bitmap.CompressFormat.JPEG), "/d.pdf", pdf(1)));
        assertPicture(run(start(link("JPG_URL", base + "/p.jpg"))));
        controller.pause().stop().destroy();
        byte[] both = run(start(link("PDF_URL", base + "/d.pdf")));
        assertEquals(2, count(both, RASTER));
        assertEquals(2, count(both, CUT));
    }

    /**
     * Robolectric's WebView renders nothing and gives no print adapter, so the HTML job is followed
     * to the WebView-to-PDF task, and the adapter's part (create, write, close the file) is done here.
     */
    @Test
    public void htmlIsLoadedAndItsWrittenPdfIsPrinted() throws Exception {
        IntentPrintHandler screen = start(data("HTML", "<p>Hello</p>".getBytes()));
        // The HTML is handed to the WebView as data rather than loaded from a URL, and must arrive
        // unchanged.
        assertEquals("<p>Hello</p>", shadowOf(screen.webView).getLastLoadDataWithBaseURL().data);
        assertThrows(NullPointerException.class,
                () -> shadowOf(screen.webView).getWebViewClient().onPageFinished(screen.webView, null));
        // The name of the PDF the WebView-to-PDF step will write is chosen up front and carries
        // the tpf_ prefix.
        assertTrue(screen.tempPrintFileName.startsWith("tpf_"));

        // This watcher on the files directory takes the place of the screen's own and reports its
        // events back to screen.
        screen.fileWatcher = new FileWatcher(screen, screen.getFilesDir().getAbsolutePath(), 1);
        screen.fileWatcher.startWatching();
        File written = new File(screen.getFilesDir(), screen.tempPrintFileName);
        assertTrue(written.createNewFile());
        // Creating the file alone must leave filePath unset; the pause gives any creation event
        // time to arrive before the check.
        Thread.sleep(300);
        assertEquals("", screen.filePath);
        try (FileOutputStream file = new FileOutputStream(written)) {
            file.write(pdf(1));
        }
        // Robolectric's FileObserver reports no CLOSE_WRITE: the event is handed over here
        screen.fileWatcher.onEvent(FileObserver.CLOSE_WRITE, written.getName());
        // Once a close event names tempPrintFileName, the watcher stores its full path, and the
        // written one-page PDF then prints as one raster.
        assertEquals(written.getAbsolutePath(), screen.filePath);
        assertEquals(1, count(run(screen), RASTER));

        controller.pause().stop().destroy();
        // An HTML_URL job loads the address itself into the WebView instead of downloading the
        // page bytes.
        String base = serve(Map.of("/page.html", "<p>Hi</p>".getBytes()));
        WebView page = start(link("HTML_URL", base + "/page.html")).webView;
        assertEquals(base + "/page.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aPrinterThatCannotStartLeavesTheDataUnprinted() {
        // Without Bluetooth support the printer cannot start, so the screen shows its dialog and
        // the job is not printed.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        IntentPrintHandler screen = start(data("IMAGE_PNG", picture(Bitmap.CompressFormat.PNG)));
        assertEquals(screen.getString(2131886364), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, screen.jobType);
    }

    @Test
    public void harmlessMistakesShowTheirMessage() throws Exception {
        // Each ask is paired by index with the message it must raise: no extras, an empty PDF, an
        // unknown type, a non-HTTP link and an image link of an unhandled kind; the unknown type
        // and the GIF link share one message.
        Bundle[] asks = {null, data("PDF", new byte[0]), data("XML", new byte[]{1}),
                link("PNG_URL", "ftp://127.0.0.1/p.png"), link("GIF_URL", "http://127.0.0.1/p.gif")};
        int[] messages = {2131886325, 2131886319, 2131886211, 2131886213, 2131886211};
        for (int i = 0; i < asks.length; i++) {
            IntentPrintHandler screen = start(asks[i]);
            assertEquals(screen.getString(messages[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Destroying each screen before the next start makes the latest dialog belong to the
            // next ask.
            controller.pause().stop().destroy();
        }
        // Bytes that do not decode as a PDF or a PNG close the screen at once with a toast instead
        // of a dialog.
        assertTrue(start(data("PDF", "not a pdf".getBytes())).isFinishing());
        assertEquals(app.getString(2131886210), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        assertTrue(start(data("IMAGE_PNG", "not a png".getBytes())).isFinishing());
        assertEquals(app.getString(2131886208), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        // This address was not made by serve, so the download fails and shows the same toast as
        // the unreadable PDF.
        run(start(link("PDF_URL", "http://127.0.0.1:9/gone.pdf")));
        assertEquals(app.getString(2131886210), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        // With PO at 26 the screen refuses the job with a message formatted with that count, and
        // jobType again stays 1.
        app.prefs.edit().putInt("PO", 26).commit();
        IntentPrintHandler screen = start(data("IMAGE_PNG", picture(Bitmap.CompressFormat.PNG)));
        assertEquals(String.format(screen.getString(2131886177), 26),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, screen.jobType);
    }
}
