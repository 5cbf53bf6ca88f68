/*
 * Activity flow in which onCreate builds a small status window and, only on a fresh start, calls
 * checkAndPrint. checkAndPrint either shows one dialog or stores the page total and calls
 * initPrinter. initPrinter copies the printer settings into fields and takes the built-in or the
 * Bluetooth path. The Bluetooth path may detour through a permission request or the
 * enable-Bluetooth screen, whose result callbacks call initPrinter again. Progress then arrives
 * through the listener observing BluetoothPrinter.STATUS_EVENTS.
 */
package com.selneno.escposprintservice;

import compat.PermissionHelper;

import app.analytics.AnalyticsBridge;
import app.background.PdfPageRenderer;
import app.callbacks.ClickActionListener;
import app.callbacks.DirectPdfPrintDialogListener;
import app.print.tasks.PrintTask;
import app.printer.BluetoothPrinter;

import debug.DebugLog;

import sunmi.BluetoothHelper;

import util.FileUtils;

import androidx.appcompat.app.AppCompatActivity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Prints a PDF handed to the app (ACTION_VIEW data or ACTION_SEND stream) without a preview. It
 * runs AndroidPrintHandler's checks (premium, printer chosen, print method set, file readable),
 * connects, and prints every page in DPC copies through app.printui.PrintTask mode 3.
 */
public class DirectPdfPrintHandler extends AppCompatActivity {
    public static final int INITIAL_STATE = 0;
    public App app;
    public TextView statusText;
    /**
     * Filled in initPrinter; onDestroy reads it, so it stays 0 and Bluetooth release runs even
     * when checkAndPrint stopped at a dialog.
     */
    public int printerMode;
    public int drawerMode;
    public int printMethod;
    public int paperCutMode;
    public int printDelay;
    /**
     * Pages to send in all, for example 3 PDF pages with "DPC" set to 2 gives 6.
     */
    public int pageCount;
    public PdfPageRenderer pdfDocument;
    public final BluetoothPrinter printerService = BluetoothPrinter.INSTANCE;
    public final BluetoothHelper bluetoothHelper = BluetoothHelper.instance;
    /**
     * Built with mode 6 and this activity; it is the observer added to
     * BluetoothPrinter.STATUS_EVENTS in initPrinter.
     */
    public final AnalyticsBridge listener = new AnalyticsBridge(6, this);

    /**
     * Can be called from background threads, because the message is posted to the UI thread.
     */
    public final void showMessage(final String message) {
        this.runOnUiThread(new PrintTask(this, 2, message));
    }

    /**
     * Reads the printer settings and connects: device type 0 through BluetoothPrinter (status 3
     * starts the print), type 1 through the built-in printer.
     */
    public final void initPrinter() {
        DebugLog.trace();
        // Settings are read again on every call, so a retry after a permission grant or Bluetooth
        // enable uses current values.
        this.printerMode = this.app.getDeviceType();
        this.paperCutMode = this.app.getPaperCut();
        this.drawerMode = this.app.getOpenDrawer();
        this.printMethod = this.app.getPrinterType();
        this.printDelay = this.app.getDelay();
        this.statusText.setText(R.string.initializing_printer);

        // Device type 1 skips Bluetooth permissions and connection entirely and runs print task
        // mode 3 at once.
        if (this.printerMode == 1) {
            this.bluetoothHelper.init();
            new app.printui.PrintTask(this, 3).execute(null);
            return;
        }
        // On API 31 and up both permissions must be granted; if either is missing both are
        // requested with code 2, and onRequestPermissionsResult calls initPrinter again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (PermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED || PermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED)) {
            PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 2);
            return;
        }
        try {
            // The observer is bound to this activity's lifecycle, so it stops receiving once the
            // activity is destroyed.
            BluetoothPrinter.STATUS_EVENTS.observe(this, this.listener);
            this.printerService.init(this);
            // Maps the stored dot width to BluetoothPrinter's width code; any width not listed
            // falls back to code 1.
            switch (this.app.getPrinterWidth()) {
                case 336:
                    this.printerService.setPaperWidth(4);
                    break;
                case 512:
                    this.printerService.setPaperWidth(5);
                    break;
                case 576:
                    this.printerService.setPaperWidth(2);
                    break;
                case 728:
                    this.printerService.setPaperWidth(6);
                    break;
                case 832:
                    this.printerService.setPaperWidth(3);
                    break;
                default:
                    this.printerService.setPaperWidth(1);
                    break;
            }
        } catch (Exception ex) {
            this.showMessage(this.getString(R.string.printer_init_error));
            return;
        }
        // Printing is not started here; it follows the status events the listener receives.
        this.printerService.connectSavedDevice();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2901 is BluetoothPrinter's "turn Bluetooth on"; RESULT_OK retries.
        if (requestCode == 2901 && resultCode == RESULT_OK) {
            this.initPrinter();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] res) {
        super.onRequestPermissionsResult(requestCode, permissions, res);
        // Only the first result is checked, and that is BLUETOOTH_CONNECT because it is requested
        // first.
        if (requestCode == 2 && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
            this.initPrinter();
        } else if (requestCode == 2) {
            this.showMessage(this.getString(R.string.bt_permission_denied));
        }
    }

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.setContentView(R.layout.printer_status);
        DebugLog.trace();
        // Touching outside cannot close the window, and it spans the full width but only as tall
        // as its content.
        this.setFinishOnTouchOutside(false);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        this.app = (App) this.getApplication();
        this.statusText = this.findViewById(R.id.status_text);
        Button cancelButton = this.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new ClickActionListener(1, this));

        // Only the first onCreate reads the file and runs the checks.
        if (savedState == null) {
            this.checkAndPrint();
        }
    }

    /**
     * The first failing check shows its dialog and stops; printing starts only when all pass.
     */
    public final void checkAndPrint() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title);
        builder.setIcon(R.mipmap.ic_launcher).setCancelable(true);
        // Without premium the message includes App's print count, and OK and Cancel go to listener
        // modes 0 and 1.
        if (!this.app.hasPremium()) {
            builder.setMessage(this.getString(R.string.free_prints_used, this.app.getPrintCount()))
                    .setPositiveButton(android.R.string.ok, new DirectPdfPrintDialogListener(this, 0))
                    .setNegativeButton(android.R.string.cancel, new DirectPdfPrintDialogListener(this, 1));
        } else if (this.app.getPrinterMac().length() < 4) {
            builder.setMessage(R.string.no_printer_chosen).setPositiveButton(android.R.string.ok, new DirectPdfPrintDialogListener(this, 2));
        } else if (this.app.getPrinterType() == 0 && this.app.getDeviceType() == 0) {
            builder.setMessage(R.string.printer_type_not_set).setPositiveButton(android.R.string.ok, new DirectPdfPrintDialogListener(this, 2));
        } else {
            // ACTION_SEND carries the file in EXTRA_STREAM, ACTION_VIEW in the intent data.
            Uri uri = this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null) {
                uri = this.getIntent().getData();
            }
            if (uri != null) {
                this.pdfDocument = new PdfPageRenderer(FileUtils.getPath(this, uri));
                // Scale and crop modes are set from the printer settings before any page is
                // rendered.
                this.pdfDocument.scaleMode = this.app.getPrinterSizeUnset();
                this.pdfDocument.cropMode = this.app.getPrinterType();
            }
            // A missing URI, a non-zero renderer status and zero pages all give the same
            // file-missing dialog.
            if (this.pdfDocument == null || this.pdfDocument.status != 0 || this.pdfDocument.pageCount <= 0) {
                builder.setMessage(R.string.print_file_missing).setPositiveButton(android.R.string.ok, new DirectPdfPrintDialogListener(this, 3));
            } else {
                // Every page, repeated for the stored default copy count.
                this.pageCount = this.pdfDocument.pageCount * this.app.prefs.getInt("DPC", 1);
                this.initPrinter();
                return;
            }
        }
        // Reached only after a failed check, because the success path returned above.
        builder.create().show();
    }

    @Override
    public final void onDestroy() {
        DebugLog.trace();
        if (this.printerMode == 0) {
            this.printerService.release();
        }
        super.onDestroy();
    }
}
