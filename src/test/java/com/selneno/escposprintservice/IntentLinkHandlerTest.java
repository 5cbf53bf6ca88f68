package com.selneno.escposprintservice;

import static com.selneno.escposprintservice.PrinterFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.FileObserver;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import app.callbacks.FileWatcher;

/** Print links opened from a browser or another app, printed on the saved Bluetooth printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class IntentLinkHandlerTest {
    private static final String LINK = "https://printlink.example/escpos/bt/print?srcTp=uri&srcObj=";
    private App app;
    private ActivityController<IntentLinkHandler> controller;

    @Before
    public void setUp() {
        app = PrinterFixture.setUp();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        idle();
    }

    /** Opens the link as the system would: through the screen's VIEW filter. */
    private IntentLinkHandler open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        view.setClassName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return start(view);
    }

    private IntentLinkHandler start(Intent intent) {
        controller = Robolectric.buildActivity(IntentLinkHandler.class, intent).setup();
        return controller.get();
    }

    private static String link(String kind, String src, int copies) {
        return LINK + kind + "&src=" + Uri.encode(src) + "&numCopies=" + copies;
    }

    @Test
    public void imageLinkPrintsTwoCopiesAskingBeforeTheSecond() throws Exception {
        String base = serve(Map.of("/p.png", picture(Bitmap.CompressFormat.PNG)));
        IntentLinkHandler screen = open(link("png", base + "/p.png", 2));
        assertEquals(1, count(run(screen, () -> ShadowAlertDialog.getLatestAlertDialog() != null), RASTER));

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.print_next_copy_message), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        byte[] out = run(screen);
        assertEquals(2, count(out, DRAWER));
        assertEquals(2, count(out, RASTER));
        assertEquals(2, count(out, CUT));
        // the 40-dot picture is centred on the 384-dot line: its black half starts at dot 172
        assertTrue(black(out, 180, 5) && !black(out, 200, 5) && !black(out, 10, 5));
        assertEquals(2, app.getPrintCount());
    }

    @Test
    public void pdfLinkPrintsEveryPageOfEachCopyWithoutAskingWhenSetToGoOn() throws Exception {
        app.prefs.edit().putBoolean("APC", true).commit();
        String base = serve(Map.of("/d.pdf", pdf(2)));
        byte[] out = run(open(link("pdf", base + "/d.pdf", 2)));
        assertEquals(4, count(out, RASTER));
        assertEquals(2, count(out, CUT));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Robolectric's WebView loads and renders nothing: the page's end is signalled here, the
     * WebView-to-PDF task stops at the missing print adapter, and the written PDF is handed over.
     */
    @Test
    public void htmlLinkIsLoadedAndItsWrittenPdfIsPrinted() throws Exception {
        IntentLinkHandler screen = open(link("html", "http://127.0.0.1:9/page.html", 1));
        assertEquals("http://127.0.0.1:9/page.html", shadowOf(screen.webView).getLastLoadedUrl());
        assertThrows(NullPointerException.class,
                () -> shadowOf(screen.webView).getWebViewClient().onPageFinished(screen.webView, null));
        File written = new File(screen.getFilesDir(), screen.tempPrintFileName);
        try (FileOutputStream file = new FileOutputStream(written)) {
            file.write(pdf(1));
        }
        screen.pdfWatcher = new FileWatcher(screen, screen.getFilesDir().getAbsolutePath(), 0);
        screen.pdfWatcher.onEvent(FileObserver.CLOSE_WRITE, written.getName());
        assertEquals(1, count(run(screen), RASTER));
    }

    @Test
    public void harmlessMistakesShowTheirMessage() {
        String src = "&src=http%3A%2F%2F127.0.0.1%2Fp.png";
        String[] links = {null, "https://other.example/escpos/bt/print?srcObj=png" + src,
                "https://printlink.example/escpos/print?srcObj=png" + src, LINK + "png",
                LINK + "gif" + src, "https://printlink.example/escpos/bt/print?srcTp=file&srcObj=png" + src,
                LINK + "png" + src + "&numCopies=11", LINK + "png&src=p.png"};
        int[] messages = {R.string.err_link_no_src_uri, R.string.err_link_no_src_uri, R.string.err_link_no_src_uri,
                R.string.err_link_no_src_uri, R.string.err_link_invalid_src_object, R.string.err_link_invalid_src_type,
                R.string.err_link_invalid_copies, R.string.err_link_invalid_uri};
        for (int i = 0; i < links.length; i++) {
            Intent intent = new Intent(Intent.ACTION_VIEW, links[i] == null ? null : Uri.parse(links[i]));
            assertTrue(links[i], start(intent.setClass(app, IntentLinkHandler.class)).isFinishing());
            assertEquals(links[i], app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            controller.pause().stop().destroy();
        }

        app.prefs.edit().putInt("PO", 26).commit();
        open(LINK + "png" + src);
        assertEquals(app.getString(R.string.err_link_print_count, 26),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
