/*
 * Drives the printer settings screen: it restores saved settings from the App object into the
 * widgets, wires each widget to a listener that receives this activity, and then prepares either
 * the built-in printer or a Bluetooth printer. onCreate must assign app before anything reads
 * prefs. initPrinter runs only once the required permissions are held, either straight from
 * onCreate or later from onRequestPermissionsResult. The public fields act as shared state that
 * the listeners and observers work on, and the one-element paperWidthCode array is shared by the
 * two paper-size listeners.
 */
package com.selneno.escposprintservice;

import compat.PermissionHelper;

import app.printui.OrientationLock;

import app.printer.BluetoothPrinter;

import app.callbacks.ActionClickListener;
import app.callbacks.PaperSizeListener;
import app.callbacks.PreferenceToggleListener;
import app.callbacks.SettingsSpinnerListener;
import app.callbacks.PrinterSizeSpinnerListener;
import app.callbacks.PrinterStatusObserver;
import app.callbacks.PayloadDialogListener;
import app.callbacks.MenuItemClickListener;

import debug.DebugLog;

import sunmi.BluetoothHelper;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selneno.iab.BillingManager;

/**
 * Extends OrientationLock, whose static lockCurrentOrientation is called in onCreate to pin the
 * screen orientation.
 */
public class PrintManager extends OrientationLock {

    public static final int DEFAULT_FLAG = 0;

    // 0 = Bluetooth printer, 1 = built-in printer (SUNMI devices)
    public int deviceType = 0;

    /**
     * Position in the printer_size spinner. onCreate replaces a negative stored value with 0 when
     * prints already exist and with 1 otherwise.
     */
    public int paperMode = 0;
    /**
     * Printer width in dots. It maps to a paper width code as 336→4, 512→5, 576→2, 728→6, 832→3,
     * and any other value→1.
     */
    public int dotWidth;

    /**
     * Only initialised in initPrinter's branch for deviceType 1.
     */
    public final BluetoothHelper builtinPrinter = BluetoothHelper.instance;
    
    /**
     * Assigned in onCreate from getApplication(). Every method that reads prefs or settings
     * depends on this assignment having run.
     */
    public App app;

    /**
     * Registered on billingManager.events in onCreate, with this activity as lifecycle owner.
     */
    public final PrinterStatusObserver billingObserver = new PrinterStatusObserver(this, 1);
    /**
     * Registered on BluetoothPrinter.STATUS_EVENTS only in initPrinter's Bluetooth branch, just
     * before printer.init.
     */
    public final PrinterStatusObserver bluetoothObserver = new PrinterStatusObserver(this, 0);

    public ProgressDialog progressDialog;
    /**
     * Both views are looked up in onCreate. setStatusText guards statusText against null, but
     * setPrinterName writes printerNameText without a check.
     */
    public TextView statusText, printerNameText;
    /**
     * Reassigned by updatePremiumViews to whichever print button belongs to the visible layout.
     */
    public Button printButton;

    /**
     * Delay in milliseconds. onCreate overwrites the 5000 default with the normalised value from
     * app.getDelay().
     */
    public int delay = 5000;

    /**
     * Used as the selection for spinner_density. drawerMode feeds spinner_open_cash_box and
     * printMethod feeds spinner_cutting_modes.
     */
    public int paperCut = 0;
    public int drawerMode = 0;
    public int printMethod;

    // Billing
    public BillingManager billingManager;
    public final BluetoothPrinter printer = BluetoothPrinter.INSTANCE;
    public FirebaseAnalytics analytics;
    public MaterialToolbar toolbar;

    /**
     * Needs the content view set and manager.app assigned. It reads the "premium" preference,
     * which defaults to false, and shows exactly one of the two layouts. Only the free branch
     * wires button_buy. Either way, the chosen print button gets ActionClickListener code 1.
     */
    public static void updatePremiumViews(PrintManager manager) {
        DebugLog.trace();
        if (manager.app.prefs.getBoolean("premium", false)) {
            DebugLog.log("App is premium !");
            manager.findViewById(R.id.layout_free).setVisibility(View.GONE);
            manager.findViewById(R.id.layout_premium).setVisibility(View.VISIBLE);
            manager.printButton = manager.findViewById(R.id.button_print_premium);
        } else {
            DebugLog.log("App is not premium");
            manager.findViewById(R.id.layout_free).setVisibility(View.VISIBLE);
            manager.findViewById(R.id.layout_premium).setVisibility(View.GONE);
            manager.printButton = manager.findViewById(R.id.button_print_free);
            manager.findViewById(R.id.button_buy).setOnClickListener(new ActionClickListener(manager, 0));
        }
        manager.printButton.setOnClickListener(new ActionClickListener(manager, 1));
    }

    /**
     * The dialog is not cancelable, so it closes only through the OK button, which is handled by
     * PayloadDialogListener with code 2.
     */
    public void showErrorDialog(String message) {
        DebugLog.trace();
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
        errorDialog.setTitle(R.string.oops);
        errorDialog.setIcon(R.mipmap.ic_launcher);
        errorDialog.setCancelable(false);
        errorDialog.setMessage(message);
        errorDialog.setPositiveButton(android.R.string.ok, new PayloadDialogListener(2, this));
        errorDialog.create().show();
    }

    /**
     * Recomputes and stores the device type, then sets up the matching printer. On the built-in
     * path it stores the fixed label "Builtin Printer", size setting 1 and PRINTER_TYPE 1. On the
     * Bluetooth path it needs a default adapter. Any exception is logged to analytics as
     * PRINTER_INIT_ERROR and shown through showErrorDialog.
     */
    public void initPrinter() {

        // String.contains is case-sensitive, so only a manufacturer string holding this exact
        // uppercase text selects type 1.
        if (Build.MANUFACTURER.contains("SUNMI")) {
            app.setDeviceType(1);
        } else {
            app.setDeviceType(0);
        }
        deviceType = app.getDeviceType();

        if (deviceType == 1) {
            try {
                app.setPrinterMac("Builtin Printer");
                app.setPrinterSizeSetting(1);
                app.prefs.edit().putInt("PRINTER_TYPE", 1).apply();
                // The Bluetooth panel is hidden before builtinPrinter.init(), so it stays hidden
                // even if init throws.
                findViewById(R.id.bluetooth_panel).setVisibility(View.GONE); // no bluetooth ui
                builtinPrinter.init();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PRINTER_INIT_ERROR");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                showErrorDialog(getString(R.string.error_init));
                return;
            }
        } else if (deviceType == 0) {
            try {
                // A null default adapter means the device has no Bluetooth. The method returns
                // before registering the observer or touching the printer.
                if (BluetoothAdapter.getDefaultAdapter() == null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PRINTER_INIT_ERROR");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    showErrorDialog(getString(R.string.error_missing_bt));
                    return;
                } else {
                    BluetoothPrinter.STATUS_EVENTS.observe(this, bluetoothObserver);
                    printer.init(this);
                }

                // The speed mode is given the printer size setting from App.
                printer.setSpeedMode(app.getPrinterSize());

                // Set printer paper width
                dotWidth = app.getPrinterWidth();
                switch (dotWidth) {
                    case 336: {
                        printer.setPaperWidth(4);
                        break;
                    }
                    case 512: {
                        printer.setPaperWidth(5);
                        break;
                    }
                    case 576: {
                        printer.setPaperWidth(2);
                        break;
                    }
                    case 728: {
                        printer.setPaperWidth(6);
                        break;
                    }
                    case 832: {
                        printer.setPaperWidth(3);
                        break;
                    }
                    default: {
                        printer.setPaperWidth(1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PRINTER_INIT_ERROR");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                showErrorDialog(getString(R.string.error_init));
            }
        }
    }

    /**
     * A null name is ignored. Any other name, including an empty one, is displayed and stored as
     * the printer MAC. An empty name shows the disconnected status; a non-empty one fills
     * status_connected with the name.
     */
    public void setPrinterName(String printerName) {
        if (printerName == null) {
            return; // Early return if the printerName is null
        }

        // Save and show the printer name
        printerNameText.setText(printerName);
        app.setPrinterMac(printerName);

        if (printerName.length() > 0) {
            String statusText = getResources().getString(R.string.status_connected, printerName);

            // Check if statusText is not null before calling setText
            if (this.statusText != null && statusText != null) {
                this.statusText.setText(statusText);
            }
        } else {
            setStatusText(R.string.status_disconnected); // Handle the case when the length is not greater than 0
        }
    }

    /**
     * Resource id 0 is never a valid Android resource, so it is skipped along with a missing
     * status view.
     */
    public void setStatusText(int id) {
        if (statusText != null && id != 0) {
            statusText.setText(id);
        }
    }

    /**
     * For request code 5469, the overlay warning is hidden and a toast shown only when overlay
     * drawing is allowed and the device runs Android Q or later. super is called for every request
     * code.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (requestCode == 5469) {
            if (App.canDrawOverlays(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                findViewById(R.id.overlay_warn).setVisibility(View.GONE);
                Toast.makeText(this, R.string.canAutoClose, Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Disabled before the first trace call, so every DebugLog call in this activity runs with
        // the flag off.
        DebugLog.enabled = false;

        DebugLog.trace();

        OrientationLock.lockCurrentOrientation(this);

        // Must come before updatePremiumViews, which reads manager.app.prefs.
        app = (App) getApplication();

        billingManager = app.billingManager;
        billingManager.events.observe(this, billingObserver);
        updatePremiumViews(this);

        analytics = FirebaseAnalytics.getInstance(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        statusText = findViewById(R.id.text_connection_status);
        printerNameText = findViewById(R.id.text_bt_status);

        toolbar = findViewById(R.id.toolbar);
        DebugLog.trace();
        toolbar.inflateMenu(R.menu.menu_main);
        Menu menu = toolbar.getMenu();
        // Walks every toolbar item and hides those with the mnu_print or mnu_close ids. The
        // remaining items stay visible.
        for (int i = 0; i < menu.size(); i++) {
            int it = menu.getItem(i).getItemId();
            if (it == R.id.mnu_print || it == R.id.mnu_close) {
                DebugLog.log("Hiding Print");
                menu.getItem(i).setVisible(false);
            }
        }
        toolbar.setOnMenuItemClickListener(new MenuItemClickListener(2, this));

        // The device type is set here too, so the deviceType checks in onPause, onResume and
        // onDestroy are correct even when permissions are refused and initPrinter never runs.
        if (Build.MANUFACTURER.contains("SUNMI")) {
            app.setDeviceType(1);
        } else {
            app.setDeviceType(0);
        }
        deviceType = app.getDeviceType();

        paperCut = app.getPaperCut();
        drawerMode = app.getOpenDrawer();
        printMethod = app.getPrinterType();
        dotWidth = app.getPrinterWidth();
        printerNameText.setText(app.getPrinterMac());

        findViewById(R.id.printer_bluetooth).setOnClickListener(new ActionClickListener(this, 2));
        findViewById(R.id.button_print).setOnClickListener(new ActionClickListener(this, 4));

        // Get printer width
        final int[] paperWidthCode = new int[1]; // This is like a C pointer
        // 336 and any width not listed check size_small, 512 and 576 check size_big, and 728 and
        // 832 check size_large.
        switch (dotWidth) {
            // 336 and unknown widths check size_small, 512 and 576 check size_big, and 728 and 832
            // check size_large. Each case also picks the code that initPrinter uses for the same
            // width.
            case 336: {
                ((RadioButton) findViewById(R.id.size_small)).setChecked(true);
                paperWidthCode[0] = 4;
                break;
            }
            case 512: {
                ((RadioButton) findViewById(R.id.size_big)).setChecked(true);
                paperWidthCode[0] = 5;
                break;
            }
            case 576: {
                ((RadioButton) findViewById(R.id.size_big)).setChecked(true);
                paperWidthCode[0] = 2;
                break;
            }
            case 728: {
                ((RadioButton) findViewById(R.id.size_large)).setChecked(true);
                paperWidthCode[0] = 6;
                break;
            }
            case 832: {
                ((RadioButton) findViewById(R.id.size_large)).setChecked(true);
                paperWidthCode[0] = 3;
                break;
            }
            default: {
                ((RadioButton) findViewById(R.id.size_small)).setChecked(true);
                paperWidthCode[0] = 1;
            }
        }
        // Applied before permissions are checked, so the printer receives the width even if
        // initPrinter is never reached.
        printer.setPaperWidth(paperWidthCode[0]);

        // on selection changed
        final RadioGroup rg = findViewById(R.id.radiogroup);
        // Gets the same array instance, so a code the listener writes is visible to
        // PrinterSizeSpinnerListener as well.
        rg.setOnCheckedChangeListener(new PaperSizeListener(this, paperWidthCode));

        // Auto print
        final CheckBox autoPrint = findViewById(R.id.auto_print_preference);
        autoPrint.setChecked(app.prefs.getBoolean("APC", false));
        autoPrint.setOnCheckedChangeListener(new PreferenceToggleListener(this, 0));

        Spinner spinner = findViewById(R.id.spinner_num_cuts);
        spinner.setTag("a");
        // DPC is stored 1-based with a default of 1, so the default maps to spinner position 0.
        spinner.setSelection(app.prefs.getInt("DPC", 1) - 1);
        spinner.setOnItemSelectedListener(new SettingsSpinnerListener(this, spinner, 0));

        spinner = findViewById(R.id.spinner_density);
        spinner.setTag("a");
        spinner.setSelection(paperCut);
        spinner.setOnItemSelectedListener(new SettingsSpinnerListener(this, spinner, 1));

        // line feeds before paper cut
        spinner = findViewById(R.id.spinner_line_feeds_before_cut);
        spinner.setTag("a");
        // The stored count starts at 2. A stored value of 5, for example, selects position 3.
        spinner.setSelection(app.getLinesFeedBeforeCut() - 2);
        spinner.setOnItemSelectedListener(new SettingsSpinnerListener(this, spinner, 2));

        spinner = findViewById(R.id.spinner_open_cash_box);
        spinner.setTag("a");
        spinner.setSelection(drawerMode);
        spinner.setOnItemSelectedListener(new SettingsSpinnerListener(this, spinner, 3));

        spinner = findViewById(R.id.spinner_cutting_modes);
        spinner.setTag("a");
        spinner.setSelection(printMethod);
        spinner.setOnItemSelectedListener(new SettingsSpinnerListener(this, spinner, 4));

        spinner = findViewById(R.id.spinner_delay_merge);
        int selected = app.getDelay();
        // Delays above 30 s are reset to 4 s
        if (selected > 30 * 1000) {
            selected = 4000;
            app.setDelay(selected);
        }
        // Map the stored delay to its spinner position
        switch (selected) {
            case (2 * 1000):
                selected = 0;
                break;
            case (4 * 1000):
                selected = 1;
                break;
            // 5000 has no spinner entry of its own. It shares position 1 with 4000 and is
            // rewritten to 4000 in storage, which is why the field's default of 5000 never
            // survives onCreate.
            case (5 * 1000):
                selected = 1;
                app.setDelay(4 * 1000);
                break;
            case (6 * 1000):
                selected = 2;
                break;
            case (8 * 1000):
                selected = 3;
                break;
            case (10 * 1000):
                selected = 4;
                break;
            case (15 * 1000):
                selected = 5;
                break;
            case (20 * 1000):
                selected = 6;
                break;
            case (25 * 1000):
                selected = 7;
                break;
            // Any unlisted value, such as 30000 or 3000, selects position 8 and stays stored
            // unchanged.
            default:
                selected = 8;
                break;
        }
        // Read after the rewrites above, so delay holds the normalised value.
        delay = app.getDelay();
        spinner.setTag("a");
        spinner.setSelection(selected);
        spinner.setOnItemSelectedListener(new SettingsSpinnerListener(this, spinner, 5));

        // Auto preview
        final CheckBox autoPreview = findViewById(R.id.auto_preview_preference);
        autoPreview.setChecked(app.prefs.getBoolean("AP", false));
        autoPreview.setOnCheckedChangeListener(new PreferenceToggleListener(this, 1));

        // Auto close
        final CheckBox autoClose = findViewById(R.id.auto_close_preference);
        autoClose.setChecked(app.prefs.getBoolean("AC", false));
        autoClose.setOnCheckedChangeListener(new PreferenceToggleListener(this, 2));

        // Printer size mode
        spinner = findViewById(R.id.printer_size);
        // A negative result means no size has been saved yet. For example, with a print count of 3
        // the mode becomes 0; with a count of 0 it becomes 1. The result is saved so this runs
        // only once.
        paperMode = app.getPrinterSizeUnset();
        if (paperMode < 0) {
            paperMode = (app.getPrintCount() > 0) ? 0 : 1;
            app.setPrinterSizeSetting(paperMode);
        }
        spinner.setTag("a");
        spinner.setSelection(paperMode);

        spinner.setOnItemSelectedListener(new PrinterSizeSpinnerListener(this, spinner, paperWidthCode));

        // Select Another printer
        findViewById(R.id.printer_select).setOnClickListener(new ActionClickListener(this, 3));

        // On Android S and later, the Bluetooth connect and scan permissions are required; older
        // versions need both location permissions. If either is denied, both are requested with
        // code 2, and initPrinter then runs from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            if ((PermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) ||
                    (PermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED)) {
                PermissionHelper.requestPermissions(
                        this,
                        new String[]{  Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN },
                        2
                );

            } else {

                initPrinter();
            }
        } else {
            if ((PermissionHelper.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) ||
                    (PermissionHelper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)) {

                PermissionHelper.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        2
                );

            } else {

                initPrinter();
            }
        }

    }

    @Override
    public void onDestroy() {
        DebugLog.trace();
        // Only the Bluetooth printer is released. The built-in printer has no teardown here.
        if (deviceType == 0) printer.release();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        DebugLog.trace();
        if (deviceType == 0) printer.onPause();
        super.onPause();
    }

    /**
     * Codes 2, 4 and 3 are handled here and return early, so only other codes reach
     * BluetoothPrinter.onRequestPermissionsResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initPrinter();
                } else {
                    showErrorDialog(getString(R.string.permission_bluetooth_denied));
                }
                return;
            }
            case (4): {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.initPrinter();
                } else {
                    App.showMessage(this, getString(R.string.permission_coarse_location_denied));
                }
                return;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The connection is reset before the device picker is shown.
                    printer.resetConnection();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                        // A denied scan permission is requested again under code 3, so the answer
                        // comes back into this same case before the device dialog appears.
                        if ((PermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED)) {
                            PermissionHelper.requestPermissions(
                                    this,
                                    new String[]{ Manifest.permission.BLUETOOTH_SCAN },
                                    3
                            );
                        }
                        else {
                            printer.showDeviceDialog(this);
                        }
                    }
                    else {
                        printer.showDeviceDialog(this);
                    }

                } else {
                    App.showMessage(this, getString(R.string.permission_coarse_location_denied));
                }
                return;
            }
        }
        // Other request codes are handled by the printer
        BluetoothPrinter.onRequestPermissionsResult(grantResults, requestCode);
    }

    @Override
    public void onResume() {
        DebugLog.trace();
        if (deviceType == 0) printer.onResume();
        super.onResume();
    }

    @Override
    public void onStart() {
        DebugLog.trace();
        super.onStart();
    }

    @Override
    public void onStop() {
        DebugLog.trace();
        super.onStop();
        // finish() after every stop ends the activity whenever it leaves the screen, so onDestroy
        // releases the Bluetooth printer and the next launch repeats all of onCreate.
        finish();
    }
}
