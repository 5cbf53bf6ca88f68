/*
 * Runs a print job inside an activity styled as a dialog. onStart checks four things in order: the
 * free print allowance, a chosen printer address, the printer type and the job's temporary file.
 * It shows a dialog and stops at the first failure; otherwise it calls initPrinter, which reloads
 * settings and sets up BluetoothPrinter (device type 0) or BluetoothHelper (device type 1) before
 * scanForPrinters connects. Denied runtime permissions are requested with codes 2 and 3, and
 * onRequestPermissionsResult re-enters initPrinter or scanForPrinters once they are granted.
 * Pause, resume and destroy are forwarded to BluetoothPrinter only for device type 0.
 */
package com.selneno.escposprintservice;

import compat.PermissionHelper;

import app.print.tasks.PrintTask;

import app.printer.BluetoothPrinter;

import app.analytics.AnalyticsBridge;

import app.callbacks.AndroidPrintHandlerDialogListener;

import app.callbacks.ClickActionListener;

import debug.DebugLog;

import sunmi.BluetoothHelper;

import androidx.appcompat.app.AppCompatActivity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintJobInfo;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Objects;

public class AndroidPrintHandler extends AppCompatActivity {
    /**
     * Set once to 0 by the static initializer at the end of the class.
     */
    public static final int initialMode;
    /**
     * The Application, cast in onCreate. Settings and print counters are read through it, so it
     * must be set before onStart, which the activity lifecycle ensures.
     */
    public App app;
    public FirebaseAnalytics analytics;
    public TextView statusText;
    /**
     * printerType, paperCutMode, delayMillis and openDrawer are snapshots of App settings taken at
     * each initPrinter call. Later preference changes are not seen until it runs again.
     */
    public int printerType;
    public int paperCutMode;
    public int delayMillis;
    public int openDrawer;
    /**
     * Selects the backend: 0 for BluetoothPrinter, 1 for BluetoothHelper. Any other value makes
     * initPrinter and scanForPrinters do nothing beyond setting the status text. It stays 0 until
     * initPrinter loads it, so onPause, onResume and onDestroy treat a handler that has not been
     * set up as type 0.
     */
    public int deviceType;
    /**
     * Stays 1 unless onStart finds job info. Then it becomes the larger of the job's copies and
     * the DPC preference.
     */
    public int copies = 1;
    /**
     * Replaced in onStart by the temp_file intent extra.
     */
    public String tempFilePath = "";
    public int status = 0;
    /**
     * Both backends are shared singleton instances, not created by this activity.
     */
    public final BluetoothPrinter printer = BluetoothPrinter.INSTANCE;
    public final BluetoothHelper bluetoothHelper = BluetoothHelper.instance;
    /**
     * Registered in initPrinter as the observer of BluetoothPrinter.STATUS_EVENTS, with this
     * activity passed as owner.
     */
    public final AnalyticsBridge listener = new AnalyticsBridge(5, this);

    public AndroidPrintHandler() {
    }

    public final void showToast(final String message) {
        // Posts a PrintTask carrying the message to the UI thread, so callers on background
        // threads can use it too.
        this.runOnUiThread(new PrintTask(this, 1, message));
    }

    /**
     * Reloads printer settings from preferences and connects. Device type 0 uses BluetoothPrinter
     * and type 1 uses BluetoothHelper. It ends in scanForPrinters, even after an init error, unless
     * it has asked for the Bluetooth permissions.
     */
    public final void initPrinter() {
        DebugLog.trace();

        Bundle bundle;
        this.app.prefs.getInt("WPAL", 0);
        this.deviceType = this.app.getDeviceType();
        this.paperCutMode = this.app.getPaperCut();
        this.openDrawer = this.app.getOpenDrawer();
        this.printerType = this.app.getPrinterType();
        this.delayMillis = this.app.getDelay();

        // Reset before every attempt, including the retry after a permission grant.
        this.status = 0;
        this.statusText.setText(R.string.initializing_printer);

        try {
            if (this.deviceType == 0) {
                // On Android 12 and later both runtime permissions are needed. Request code 2
                // routes the answer to onRequestPermissionsResult, which calls initPrinter again
                // only if both are granted. Until then, the early return skips scanForPrinters.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (PermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED || PermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED)) {
                    PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 2);
                    return;
                } else {
                    // A missing adapter only produces a message; initialization still continues.
                    if (BluetoothAdapter.getDefaultAdapter() == null) {
                        this.showToast(this.getString(R.string.bt_not_available));
                    }

                    BluetoothPrinter.STATUS_EVENTS.observe(this, this.listener);
                    this.printer.init(this);

                    int paperWidth = this.app.getPrinterWidth();
                    byte widthCode;

                    // Maps the configured width to the code passed to setPaperWidth. For example,
                    // 576 gives 2, and the default width 384, like any unlisted value, gives 1.
                    if (paperWidth == 336) {
                        widthCode = 4;
                    } else if (paperWidth == 512) {
                        widthCode = 5;
                    } else if (paperWidth == 576) {
                        widthCode = 2;
                    } else if (paperWidth == 728) {
                        widthCode = 6;
                    } else if (paperWidth == 832) {
                        widthCode = 3;
                    } else {
                        widthCode = 1;
                    }
                    this.printer.setPaperWidth(widthCode);
                }
            } else if (this.deviceType == 1) {
                // Device type 1 only initializes BluetoothHelper here; connecting happens in
                // scanForPrinters.
                this.bluetoothHelper.initialize(this);
            }
        } catch (Exception ex) {
            // Any exception from either backend is logged as a select_content analytics event with
            // content type PRINTER_INIT_ERROR before the user is told.
            bundle = new Bundle();
            bundle.putString("content_type", "PRINTER_INIT_ERROR");
            this.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            this.showToast(this.getString(R.string.printer_init_error));
        }

        this.scanForPrinters();
    }

    /**
     * Connects for the current deviceType. Type 0 on Android 12 and later needs BLUETOOTH_SCAN; if
     * it is denied, it is requested with code 3, and a grant calls this method again. Type 0 then
     * has BluetoothPrinter connect its saved device, while type 1 starts an app.printui.PrintTask
     * constructed with 2 and executed with a null argument.
     */
    public final void scanForPrinters() {
        DebugLog.trace();

        if (this.deviceType == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && PermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 3);
                return;
            }

            this.printer.connectSavedDevice();
        } else if (this.deviceType == 1) {
            new app.printui.PrintTask(this, 2).execute(null);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.trace();

        // Only code 2901 is handled here: RESULT_OK retries the whole initPrinter, and any other
        // result shows the bt_not_enabled message. The superclass is called afterward for every
        // code.
        if (requestCode == 2901) {
            if (resultCode == RESULT_OK) {
                this.initPrinter();
            } else {
                this.showToast(this.getString(R.string.bt_not_enabled));
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.setContentView(R.layout.printer_status);
        DebugLog.enabled = false;
        DebugLog.trace();
        // Touches outside the window do not finish the activity.
        this.setFinishOnTouchOutside(false);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Lets the window appear over the lock screen, turns the display on and keeps it on while
        // this window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Locks the current orientation on every API level except exactly 26. Without the lock, a
        // rotation would recreate the activity, and the new onStart would begin printer setup
        // again.
        if (Build.VERSION_CODES.O != Build.VERSION.SDK_INT) {
            Display display;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                display = Objects.requireNonNull(this.getDisplay());
            } else {
                WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
                display = windowManager.getDefaultDisplay();
            }

            // Combines configuration orientation with display rotation to pick normal or reverse.
            // Portrait at ROTATION_180 becomes REVERSE_PORTRAIT, and landscape at ROTATION_270
            // becomes REVERSE_LANDSCAPE. An undefined orientation falls back to
            // SCREEN_ORIENTATION_USER.
            int displayRotate = display.getRotation();
            Configuration config = this.getResources().getConfiguration();

            int orientation;
            switch (config.orientation) {
                case Configuration.ORIENTATION_PORTRAIT -> {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    if (displayRotate != Surface.ROTATION_0 && displayRotate != Surface.ROTATION_270) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }
                }
                case Configuration.ORIENTATION_LANDSCAPE -> {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    if (displayRotate != Surface.ROTATION_0 && displayRotate != Surface.ROTATION_90) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                }
                default -> {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                }
            }

            this.setRequestedOrientation(orientation);
        }

        // app, analytics and statusText are set here because onStart and initPrinter, which run
        // later in the lifecycle, depend on them.
        this.app = (App) this.getApplication();

        this.analytics = FirebaseAnalytics.getInstance(this);
        this.statusText = this.findViewById(R.id.status_text);

        Button cancelButton = this.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new ClickActionListener(0, this));
    }

    @Override
    public final void onDestroy() {
        DebugLog.trace();

        // Type 1 gets no release call here; BluetoothHelper receives no lifecycle calls from this
        // activity.
        if (this.deviceType == 0) {
            this.printer.release();
        }

        super.onDestroy();
    }

    @Override
    public final void onPause() {
        DebugLog.trace();

        if (this.deviceType == 0) {
            this.printer.onPause();
        }

        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] res) {
        super.onRequestPermissionsResult(requestCode, permissions, res);
        boolean granted;
        if (requestCode == 2) {
            // Both permissions of the request must be granted; 0 means granted.
            granted = res.length == 2 && res[0] == PackageManager.PERMISSION_GRANTED && res[1] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                this.initPrinter();
            } else {
                this.showToast(this.getString(R.string.bt_permission_denied));
            }
        } else if (requestCode == 3) {
            // Code 3 asks only for BLUETOOTH_SCAN, so the first result decides. An empty result
            // array, as after an interrupted request, counts as denied.
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
                this.scanForPrinters();
            } else {
                App.showMessage(this, this.getString(R.string.bt_scan_permission_denied));
            }
        } else {
            // Any other request code goes to BluetoothPrinter's static handler, with the results
            // first and the code second.
            BluetoothPrinter.onRequestPermissionsResult(res, requestCode);
        }

    }

    @Override
    public final void onResume() {
        DebugLog.trace();

        if (this.deviceType == 0) {
            this.printer.onResume();
        }

        super.onResume();
    }

    @Override
    public final void onStart() {
        DebugLog.trace();
        super.onStart();
        DebugLog.trace();
        String message;
        // The first check that fails shows its dialog and stops, so printer setup starts only when
        // all pass. hasPremium is false only after more than 25 prints with no premium flag
        // stored.
        if (!this.app.hasPremium()) {
            message = this.getString(R.string.free_prints_used, this.app.getPrintCount());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title);
            builder.setIcon(R.mipmap.ic_launcher).setMessage(message).setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new AndroidPrintHandlerDialogListener(this, 0))
                    .setNegativeButton(android.R.string.cancel, new AndroidPrintHandlerDialogListener(this, 1));
            builder.create().show();
        } else if (this.app.getPrinterMac().length() < 4) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title);
            builder.setIcon(R.mipmap.ic_launcher).setMessage(R.string.no_printer_chosen).setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new AndroidPrintHandlerDialogListener(this, 2));
            builder.create().show();
        } else if (this.app.getPrinterType() == 0 && this.app.getDeviceType() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            message = this.getString(R.string.printer_type_not_set);
            builder.setTitle(R.string.dialog_title);
            builder.setIcon(R.mipmap.ic_launcher).setMessage(message).setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new AndroidPrintHandlerDialogListener(this, 3));
            builder.create().show();
        } else {
            // The launching intent must carry temp_file: without it the path is null, and new
            // File(null) throws NullPointerException.
            this.tempFilePath = this.getIntent().getStringExtra("temp_file");
            PrintJobInfo jobInfo = this.getIntent().getParcelableExtra("job_info");
            if (jobInfo != null) {
                // Example: a DPC preference of 2 and a job asking for 1 copy give copies = 2.
                this.copies = Math.max(this.app.prefs.getInt("DPC", 1), jobInfo.getCopies());
                jobInfo.getAttributes().getMediaSize().isPortrait();
                this.copies = Math.max(jobInfo.getCopies(), this.app.prefs.getInt("DPC", 1));
            }

            File f = new File(this.tempFilePath);
            // A missing file ends in a dialog instead of a print attempt.
            if (!f.exists()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.dialog_title);
                builder.setIcon(R.mipmap.ic_launcher).setMessage(R.string.print_file_missing).setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new AndroidPrintHandlerDialogListener(this, 4));
                builder.create().show();
            } else {
                this.initPrinter();
            }
        }
    }

    @Override
    public final void onStop() {
        DebugLog.trace();
        super.onStop();
    }

    static {
        initialMode = 0;
    }
}
