package com.selneno.escposprintservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import app.printer.BluetoothPrinter;

import com.selneno.printservice.PrintServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** A PDF handed to the app with ACTION_VIEW, printed without a preview. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class DirectPdfPrintHandlerTest {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<DirectPdfPrintHandler> screen;

    @Before
    public void printer() {
        PrintServiceTest.pairPrinter(app);
    }

    @After
    public void release() {
        if (screen != null) screen.destroy();
        BluetoothPrinter.INSTANCE.release();
    }

    /** Opens the file the way another app does, through the manifest's filter. */
    DirectPdfPrintHandler view(File file) {
        return view(Uri.fromFile(file));
    }

    DirectPdfPrintHandler view(Uri uri) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
                .setPackage(app.getPackageName());
        List<String> found = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(view, 0)) found.add(info.activityInfo.name);
        assertTrue(found.toString(), found.contains(DirectPdfPrintHandler.class.getName()));
        screen = Robolectric.buildActivity(DirectPdfPrintHandler.class, view).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    @Test
    public void everyPageIsPrintedInTheStoredCopies() throws Exception {
        app.getSharedPreferences("MBP", 0).edit().putInt("DPC", 2).commit();
        DirectPdfPrintHandler handler = view(ShadowPdfRenderer.writePdf(new File(app.getFilesDir(), "bill.pdf"), 2, 100, 60));
        // Two copies of both pages (1 px per pt: the paper mode is not set), then feed and cut
        assertEquals("ESC@ GSv48x30 LF ESC@ GSv48x30 LF ESC@ GSv48x30 LF ESC@ GSv48x30 LF LF LF GSV0 ",
                PrintServiceTest.printed());
        assertTrue(PrintServiceTest.until(handler::isFinishing));
    }

    @Test
    public void theLegacyPrinterTypeSendsEachPageOnlyItsWay() throws Exception {
        app.getSharedPreferences("MBP", 0).edit().putInt("PRINTER_TYPE", 2).commit();
        view(ShadowPdfRenderer.writePdf(new File(app.getFilesDir(), "bill.pdf"), 1, 100, 60));
        String printed = PrintServiceTest.printed();
        assertTrue(printed, printed.startsWith("1b 58 34 ") && printed.endsWith(" 1b 58 32 1e LF LF LF GSV0 "));
        assertFalse(printed, printed.contains("GSv"));
    }

    /** Another app's provider that serves its files but no "_data" path, as FileProvider does. */
    public static class SharedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Test
    public void aPdfFromAProviderWithoutAPathIsPrinted() throws Exception {
        ShadowPdfRenderer.writePdf(new File(app.getFilesDir(), "bill.pdf"), 2, 100, 60);
        Robolectric.setupContentProvider(SharedFiles.class, "other.app.files");
        DirectPdfPrintHandler handler = view(Uri.parse("content://other.app.files/bill.pdf"));
        assertEquals("ESC@ GSv48x30 LF ESC@ GSv48x30 LF LF LF GSV0 ", PrintServiceTest.printed());
        assertTrue(PrintServiceTest.until(handler::isFinishing));
    }

    @Test
    public void noPrinterChosenSendsTheUserToTheSettings() throws Exception {
        app.getSharedPreferences("MBP", 0).edit().remove("PrinterMac").commit();
        DirectPdfPrintHandler handler = view(ShadowPdfRenderer.writePdf(new File(app.getFilesDir(), "bill.pdf"), 2, 100, 60));
        assertEquals(app.getString(R.string.no_printer_chosen), pressOk());
        assertEquals(PrintManager.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(handler.isFinishing());
    }

    @Test
    public void anUnreadableFileIsReportedAndTheScreenCloses() throws Exception {
        File file = new File(app.getFilesDir(), "bill.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a pdf".getBytes());
        }
        DirectPdfPrintHandler handler = view(file);
        assertEquals(app.getString(R.string.print_file_missing), pressOk());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertTrue(handler.isFinishing());
    }

    /** The shown dialog's message, after pressing its OK button. */
    static String pressOk() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }
}
