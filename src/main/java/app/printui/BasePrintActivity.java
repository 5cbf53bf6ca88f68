/*
 * Base screen for printing to a receipt printer over one of two connection types. It has two
 * behaviours, fixed by the constructor's mode: 0, or any other value. setupActivity must run
 * before onStart, because onStart calls initPrinter, which reads app and analytics. initPrinter
 * loads saved settings from App, warns about missing choices, and prepares either the shared
 * Bluetooth controller or the status helper. startPrint, reached from the menu's sample item,
 * checks premium and then either connects the saved Bluetooth device or runs a PrintTask.
 * Lifecycle callbacks forward pause, resume, permission results and release to the Bluetooth
 * controller, and onDestroy can reopen PrintManager and end the process.
 */
package app.printui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selneno.escposprintservice.App;
import com.selneno.escposprintservice.PrintManager;
import com.selneno.escposprintservice.R;

import java.util.Objects;

import sunmi.BluetoothHelper;
import debug.DebugLog;
import app.printer.BluetoothPrinter;

public abstract class BasePrintActivity extends androidx.appcompat.app.AppCompatActivity {

    public FirebaseAnalytics analytics;
    public static int connectionCount = 1;
    public ProgressDialog progressDialog;

    public TextView messageView;
    public Button actionButton;

    /**
     * Set in setupActivity and again in mode 0 of startPrint. It is the context for the
     * print-count dialog and for the PrintManager intent in onDestroy.
     */
    public androidx.appcompat.app.AppCompatActivity activity;

    /**
     * Copies of saved settings. In initPrinter, connectionType 0 takes the Bluetooth controller
     * path and 1 the status helper path.
     */
    public int printerType;
    public int paperCut;
    public int drawerMode;
    public int connectionType;
    /**
     * Replaced by app.getDelay() in bindViews and initPrinter, so 5000 only holds until one of
     * those runs.
     */
    public int printDelay = 5000;

    /**
     * printerController and statusHelper are read from static fields at construction, so every
     * instance of this class drives the same controller and helper objects.
     */
    public final BluetoothPrinter printerController = BluetoothPrinter.INSTANCE;
    /**
     * Set true by the close button through ViewClickListener mode 0, after which onDestroy opens
     * PrintManager and ends the process. setupActivity resets it to false.
     */
    public boolean finishOnExit = false;
    public final BluetoothHelper statusHelper = BluetoothHelper.instance;


    public App app;
    /**
     * Guards initPrinter so its dialogs and device setup run once. It is set only after setup
     * succeeds, and onStop clears it in non-zero modes.
     */
    public boolean initialized = false;

    /**
     * Chooses the branch in every lifecycle and print method: 0 takes one path and any other value
     * takes the default path. Being final, it cannot change for an instance.
     */
    public final int mode;

    /**
     * Fixed at construction. Mode 1 gets DocumentPrinterStatusObserver and every other mode gets
     * PrinterStatusObserver. Sub-mode 0 handles printer status and sub-mode 1 handles billing.
     */
    public final Observer statusListener;
    public final Observer billingListener;

    /**
     * The listener classes chosen here must match the casts in initPrinter. Mode 0 casts to
     * PrinterStatusObserver, and the default branch casts to DocumentPrinterStatusObserver, which
     * mode 1 supplies.
     */
    public BasePrintActivity(int mode) {
        this.mode = mode;
        switch (mode) {
            case 1:
                statusListener = new DocumentPrinterStatusObserver(this, 0);
                billingListener = new DocumentPrinterStatusObserver(this, 1);
                break;
            default:
                statusListener = new PrinterStatusObserver(this, 0);
                billingListener = new PrinterStatusObserver(this, 1);
                break;
        }
    }

    /**
     * Posts to the UI thread so it can be called from any thread. ShowMessageRunnable mode 1
     * builds a non-cancelable alert rather than using the progress dialog.
     */
    public void showMessage(String message) {
        runOnUiThread(new ShowMessageRunnable(this, message,1));
    }

    /**
     * Must run before onStart, since initPrinter, startPrint and onDestroy read app, analytics,
     * activity and progressDialog, which are all set here.
     */
    public void setupActivity() {

        // Turns DebugLog off first, so the trace() call below runs with logging disabled.
        DebugLog.enabled = false;
        DebugLog.trace();

        activity = this;

        getWindow().getDecorView();

        // Locks the screen to the orientation it is currently shown in, on every API level except
        // exactly 26 (O), where no lock is requested.
        if (Build.VERSION_CODES.O != Build.VERSION.SDK_INT) {
            int displayRotation;

            // From API 30 the rotation comes from the activity's own display, and requireNonNull
            // throws if getDisplay returns null. Earlier levels use the WindowManager default
            // display.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                displayRotation = Objects.requireNonNull(this.getDisplay()).getRotation();
            } else {
                displayRotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            }
            int orientation;
            // Combines the configuration orientation with the display rotation to tell normal from
            // reversed. For example, portrait at ROTATION_180 gives REVERSE_PORTRAIT, landscape at
            // ROTATION_270 gives REVERSE_LANDSCAPE, and an undefined orientation leaves rotation
            // to the user.
            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    orientation = (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_270) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    orientation = (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_90) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                    break;
            }
            setRequestedOrientation(orientation);
        }
        finishOnExit = false;
        // Created here and reused by ShowMessageRunnable mode 0 and by onDestroy, which dismisses
        // it if it is showing.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);


        analytics = FirebaseAnalytics.getInstance(this);
        app = ((App) this.getApplication());



        // The observation is tied to this activity as lifecycle owner. billingListener is the
        // sub-mode 1 observer built in the constructor.
        app.billingManager.events.observe(this, billingListener);

    }


    /**
     * Needs setupActivity first because it reads app. It loads saved settings into fields, and
     * initPrinter later reloads all of them except printerType.
     */
    public void bindViews() {
        messageView = findViewById(R.id.messageText);

        connectionType = app.getDeviceType();
        printDelay = app.getDelay();
        int deviceWidth = app.getPrinterWidth();
        printerType = app.getPrinterType();
        paperCut = app.getPaperCut();
        drawerMode = app.getOpenDrawer();
        String deviceTitle;
        // The label depends on the saved width: 512 or 576 gives the 58 label, 728 or 832 gives
        // the 80 label, and any other width, such as 336, gives the USB label.
        if (deviceWidth == 512 || deviceWidth == 576) {
            deviceTitle = this.getString(R.string.Bluetooth_58);
        } else if (deviceWidth == 728 || deviceWidth == 832) {
            deviceTitle = this.getString(R.string.Bluetooth_80);
        } else {
            deviceTitle = this.getString(R.string.USB);
        }

        // Close (sub-mode 0) sets finishOnExit and finishes the activity, while upgrade (sub-mode
        // 1) opens the website.
        findViewById(R.id.action_close).setOnClickListener(new ViewClickListener(this, 0));
        findViewById(R.id.action_upgrade).setOnClickListener(new ViewClickListener(this, 1));

    }

    public abstract void setupPrinter();

    /**
     * Does nothing once initialized is true. Each branch warns about missing settings, reloads
     * settings, then prepares the printer for the saved connection type, and any exception
     * finishes the activity.
     */
    public final void initPrinter() {

        switch(mode) {
            case(0):
                if (!initialized) {
                    // A saved MAC shorter than 4 characters counts as no printer chosen. The
                    // dialog does not stop the method, so setup continues and both warnings can
                    // appear together.
                    if (app.getPrinterMac().length() < 4) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setTitle(R.string.app_name);
                        alertDialog.setIcon(R.drawable.ic_launcher_background);
                        alertDialog.setMessage(R.string.You_havent_chosen_any_printer)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogClickListener(this, 0)
                                );
                        final AlertDialog alert = alertDialog.create();
                        alert.show();
                    }


                    // Warns only when printer type and device type are both 0, that is, on the
                    // Bluetooth connection path.
                    if (app.getPrinterType() == 0 && app.getDeviceType() == 0) {
                        AlertDialog.Builder printerTypeDialog = new AlertDialog.Builder(this);
                        printerTypeDialog.setTitle(R.string.app_name);
                        printerTypeDialog.setIcon(R.drawable.ic_launcher_background);
                        printerTypeDialog.setMessage(R.string.printer_type_unselected)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, new DialogClickListener(this, 1));
                        final AlertDialog alert = printerTypeDialog.create();
                        alert.show();
                    }


                    // Reread here because these fields drive the switch below and later
                    // startPrint, onPause, onResume and onDestroy.
                    connectionType = app.getDeviceType();
                    printDelay = app.getDelay();
                    paperCut = app.getPaperCut();
                    drawerMode = app.getOpenDrawer();
                    String deviceTitle;

                    try {
                        switch (connectionType) {
                            case 0:
                                // With no Bluetooth adapter the dialog is posted, but setup still
                                // goes on to observe and init the controller.
                                if (BluetoothAdapter.getDefaultAdapter() == null) {
                                    deviceTitle = getString(R.string.Bluetooth_Not_Available);
                                    runOnUiThread(new DialogShowRunnable(this, deviceTitle, 0));
                                }

                                // The observer is attached with this activity as owner. In mode 0,
                                // statusListener holds a PrinterStatusObserver, so this cast
                                // succeeds.
                                printerController.STATUS_EVENTS.observe
                                        (this, (PrinterStatusObserver) statusListener);
                                printerController.init(this);
                                printerController.setSpeedMode(app.getPrinterSize());

                                // Maps the saved width to the controller's paper-width code: 336
                                // gives 4, 512 gives 5, 576 gives 2, 728 gives 6, 832 gives 3, and
                                // anything else gives 1. For example, a width of 576 calls
                                // setPaperWidth(2).
                                int deviceWidth = app.getPrinterWidth();
                                switch (deviceWidth) {
                                    case 336:

                                        printerController.setPaperWidth(4);
                                        break;
                                    case 512:

                                        printerController.setPaperWidth(5);
                                        break;
                                    case 576:

                                        printerController.setPaperWidth(2);
                                        break;
                                    case 728:

                                        printerController.setPaperWidth(6);
                                        break;
                                    case 832:

                                        printerController.setPaperWidth(3);
                                        break;
                                    default:

                                        printerController.setPaperWidth(1);
                                        break;
                                }
                                break;
                            case 1:

                                // Connection type 1 skips the Bluetooth controller and only hides
                                // the search layout and initializes the status helper. Any other
                                // type configures nothing, yet still marks initialized.
                                findViewById(R.id.search_layout).setVisibility(View.GONE);
                                statusHelper.init();

                        }

                        // Set only when no exception was thrown, so a failed attempt leaves
                        // initialized false.
                        initialized = true;
                    } catch (Exception e) {
                        // Any failure is printed, logged as an analytics SELECT_CONTENT event with
                        // content type PRINTER_INIT_ERROR, shown as a toast, and then ends the
                        // activity.
                        e.printStackTrace();
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PRINTER_INIT_ERROR");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        Toast.makeText(this, R.string.Could_not_initialize_printer, Toast.LENGTH_SHORT).show();
                        finish();
                    }


                }
                break;
            default:
                // Same steps as mode 0, with two differences. The OK buttons use
                // DocumentDialogClickListener, which opens PrintManager and finishes. The no-adapter
                // message goes through showMessage, whose OK ends the process.
                if (!initialized) {

                    if (app.getPrinterMac().length() < 4) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setTitle(R.string.app_name);
                        alertDialog.setIcon(R.drawable.ic_launcher_background);
                        alertDialog.setMessage(R.string.You_havent_chosen_any_printer)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, new DocumentDialogClickListener(this, 1));
                        final AlertDialog alert = alertDialog.create();
                        alert.show();
                    }


                    if (app.getPrinterType() == 0 && app.getDeviceType() == 0) {
                        AlertDialog.Builder printerTypeDialog = new AlertDialog.Builder(this);
                        printerTypeDialog.setTitle(R.string.app_name);
                        printerTypeDialog.setIcon(R.drawable.ic_launcher_background);
                        printerTypeDialog.setMessage(R.string.printer_type_unselected)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, new DocumentDialogClickListener(this, 2));
                        final AlertDialog alert = printerTypeDialog.create();
                        alert.show();
                    }


                    connectionType = app.getDeviceType();
                    printDelay = app.getDelay();
                    paperCut = app.getPaperCut();
                    drawerMode = app.getOpenDrawer();
                    String deviceTitle;


                    try {
                        switch (connectionType) {
                            case 0:
                                if (BluetoothAdapter.getDefaultAdapter() == null) {
                                    deviceTitle = getString(R.string.Bluetooth_Not_Available);
                                    showMessage(deviceTitle);
                                }

                                // Here statusListener must hold a DocumentPrinterStatusObserver
                                // for the cast to succeed, as the constructor provides for mode 1.
                                printerController.STATUS_EVENTS.observe
                                        (this, (DocumentPrinterStatusObserver) statusListener);
                                printerController.init(this);
                                printerController.setSpeedMode(app.getPrinterSize());

                                // Same width-to-code table as in mode 0.
                                int deviceWidth = app.getPrinterWidth();
                                switch (deviceWidth) {
                                    case 336:

                                        printerController.setPaperWidth(4);
                                        break;
                                    case 512:

                                        printerController.setPaperWidth(5);
                                        break;
                                    case 576:

                                        printerController.setPaperWidth(2);
                                        break;
                                    case 728:

                                        printerController.setPaperWidth(6);
                                        break;
                                    case 832:

                                        printerController.setPaperWidth(3);
                                        break;
                                    default:

                                        printerController.setPaperWidth(1);
                                        break;
                                }
                                break;
                            case 1:

                                findViewById(R.id.search_layout).setVisibility(View.GONE);
                                statusHelper.init();

                        }

                        initialized = true;
                    } catch (Exception e) {
                        // Same failure handling as mode 0, except that the stack trace is not
                        // printed.
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PRINTER_INIT_ERROR");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        Toast.makeText(this, R.string.Could_not_initialize_printer, Toast.LENGTH_SHORT).show();
                        finish();
                    }


                }

        }
    }

    /**
     * Reached from the menu's sample-print item. Premium users get the success message at once and
     * the print starts according to connection type, while others see the print-count dialog
     * instead.
     */
    public final void startPrint() {
        switch(mode) {
            case(0):
                DebugLog.trace();
                if (app.hasPremium()) {

                    // Mode 0 re-points activity at this instance, whereas the default branch
                    // relies on the value set in setupActivity.
                    activity = this;
                    String message = this.getString(R.string.Was_a_success);
                    activity.runOnUiThread(new DialogShowRunnable(this, message, 1));

                    switch (connectionType) {
                        case 0:

                            // With Bluetooth the print starts once the status observer sees the
                            // printer connected. For PrinterStatusObserver that is status 3.
                            printerController.connectSavedDevice();
                            break;
                        case 1:

                            // Connection type 1 prints through PrintTask with sub-mode 0, and any
                            // other type only shows the message.
                            new PrintTask(this, 0).execute(null);
                            break;
                    }
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle(R.string.app_name);
                    alertDialog.setIcon(R.drawable.ic_launcher_background);
                    // The string resource's format placeholder is filled with app.getPrintCount().
                    alertDialog.setMessage(String.format(this.getString(R.string.You_have_got_this_many_prints_to_start_with),app.getPrintCount()))
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogClickListener(this, 2)
                            )
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogDismissListener(0));
                    final AlertDialog alert = alertDialog.create();
                    alert.show();
                }

                break;
            default:
                // Same premium check as mode 0, but the message goes through ShowMessageRunnable
                // rather than DialogShowRunnable.
                if (app.hasPremium()) {

                    String message = this.getString(R.string.Was_a_success);
                    // Sub-mode 0 shows the non-cancelable progress dialog made in setupActivity,
                    // rather than an alert.
                    activity.runOnUiThread(new ShowMessageRunnable(this, message,0));

                    switch (connectionType) {
                        case 0:

                            printerController.connectSavedDevice();
                            break;
                        case 1:

                            // PrintTask sub-mode 1 serves the default branch, matching sub-mode 0
                            // in mode 0.
                            new PrintTask(this, 1).execute(null);
                            break;
                    }
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle(R.string.app_name);
                    alertDialog.setIcon(R.drawable.ic_launcher_background);
                    alertDialog.setMessage(String.format(this.getString(R.string.You_have_got_this_many_prints_to_start_with),app.getPrintCount()))
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok,
                                    new DocumentDialogClickListener(this, 3)
                            )
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogDismissListener(1));
                    final AlertDialog alert = alertDialog.create();
                    alert.show();
                }
        }
    }

    /**
     * Mode 0 only logs. Other modes also clear initialized and finish, so leaving the screen ends
     * this instance, and a new one runs initPrinter again.
     */
    @Override
    public final void onStop() {
        switch(mode) {
            case(0):
                DebugLog.log("Image Print Activity");
                super.onStop();
                break;
            default:
                DebugLog.log("Print Activity");
                super.onStop();
                initialized = false;
                this.finish();
        }

    }

    @Override
    public final void onRestart() {
        switch(mode) {
            case(0):
                super.onRestart();
                break;
            default:
                super.onRestart();
        }
    }

    /**
     * Releases the Bluetooth controller only for connection type 0. When finishOnExit is set, it
     * then opens PrintManager with no transition and ends the process through Runtime.exit, so
     * super.onDestroy is never reached on that path.
     */
    @Override
    public final void onDestroy() {
        switch(mode) {
            case(0):
                DebugLog.log("Print Activity");
                if (connectionType == 0) {
                    printerController.release();
                }
                if (finishOnExit) {
                    this.startActivity(new Intent(activity, PrintManager.class));
                    this.overridePendingTransition(0, 0);
                    Runtime.getRuntime().exit(0);
                }
                super.onDestroy();
                break;
            default:
                DebugLog.log("Print Activity");

                // The default branch first dismisses a showing progress dialog, so it is not left
                // attached to the destroyed window.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                if (connectionType == 0) {
                    printerController.release();
                }
                if (finishOnExit) {
                    this.startActivity(new Intent(activity, PrintManager.class));
                    this.overridePendingTransition(0, 0);
                    Runtime.getRuntime().exit(0);
                }
                super.onDestroy();
                break;
        }

    }

    /**
     * Pause and resume reach the Bluetooth controller only when connectionType is 0, and both
     * branches act the same.
     */
    @Override
    public final void onPause() {
        switch(mode) {
            case(0):
                DebugLog.log("Print Activity");
                if (connectionType == 0) {
                    printerController.onPause();

                }
                super.onPause();
                break;
            default:
                DebugLog.log("Print Activity");
                if (connectionType == 0) {
                    printerController.onPause();
                }
                super.onPause();
        }

    }

    @Override
    public final void onResume() {
        switch(mode) {
            case(0):
                DebugLog.log("Print Activity");
                if (connectionType == 0) {
                    printerController.onResume();

                }
                super.onResume();
                break;
            default:
                DebugLog.log("Print Activity");
                if (connectionType == 0) {
                    printerController.onResume();
                }
                super.onResume();
        }

    }

    @Override
    public final void onStart() {
        switch(mode) {
            case(0):
                DebugLog.log("Print Activity");
                super.onStart();
                initPrinter();
                break;
            default:
                DebugLog.log("Print Activity");
                super.onStart();
                initPrinter();
        }

    }

    /**
     * Forwards the result to the controller after the framework has handled it. The controller's
     * argument order is grantResults first, then requestCode.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(mode) {
            case(0):
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                printerController.onRequestPermissionsResult(grantResults, requestCode);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                printerController.onRequestPermissionsResult(grantResults, requestCode);
        }

    }

    /**
     * Both modes inflate the same menu, and returning true lets it be shown.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        switch(mode) {
            case(0):
                MenuInflater inflaterP = getMenuInflater();
                inflaterP.inflate(R.menu.prints_menu, menu);
                break;
            default:
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.prints_menu, menu);
        }
        return true;
    }

    /**
     * The print-sample item runs startPrint, and about, website and privacy go to App. Any other
     * id is left to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch(mode) {
            case(0):

                int itemId = item.getItemId();

                if (itemId == R.id.action_print_sample) {
                    startPrint();
                } else if (itemId == R.id.action_about) {
                    app.showAbout(this);
                } else if (itemId == R.id.action_website) {
                    app.openWebsite(this);
                } else if (itemId == R.id.action_privacy) {
                    app.openPrivacyPolicy(this);

                } else {
                    return super.onOptionsItemSelected(item);
                }
                return true;
            default:

                // itemId is the variable declared in the mode 0 case. All cases of a switch share
                // one scope, so here it is only assigned.
                itemId = item.getItemId();

                if (itemId == R.id.action_print_sample) {
                    startPrint();
                } else if (itemId == R.id.action_about) {
                    app.showAbout(this);
                } else if (itemId == R.id.action_website) {
                    app.openWebsite(this);
                } else if (itemId == R.id.action_privacy) {
                    app.openPrivacyPolicy(this);

                } else {
                    return super.onOptionsItemSelected(item);
                }
                return true;
        }


    }


}
