/*
 * Receives a print request through intent extras and turns it into a print job for the shared
 * BluetoothPrinter. onCreate sets up the dialog-like window, locks the orientation, and binds app,
 * analytics and the cancel button. onStart checks premium status, printer type, the saved MAC,
 * device support and Bluetooth, then configures the printer from app settings. It then prepares
 * one job path: raw PDF bytes are written to a file, and image bytes are decoded and scaled, each
 * followed by connectSavedDevice. Inline HTML and HTML URLs load into a WebView with
 * PrintWebViewClient, and image and PDF URLs go to IntentPrintTask. The prepared job is kept in
 * public fields such as jobType, printData, imageBitmap, filePath and webView.
 */
package com.selneno.escposprintservice;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics.AnalyticsBridge;

import app.callbacks.ClickActionListener;
import app.callbacks.FileWatcher;
import app.callbacks.PrintDialogListener;
import app.callbacks.PrintWebViewClient;
import app.callbacks.IntentPrintTask;

import app.print.tasks.PrintTask;

import app.printer.BitmapUtils;
import app.printer.BluetoothPrinter;

import debug.DebugLog;

import util.FileUtils;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class IntentPrintHandler extends AppCompatActivity {
    /**
     * One shared controller instance; onPause and onResume forward to it, and onDestroy releases
     * it.
     */
    public final BluetoothPrinter printerController = BluetoothPrinter.INSTANCE;
    public App app;

    // intent data
    public int jobType = 1;
    /**
     * Raw bytes from the PRINT_DATA extra; null when the request carries a URL in EXTRA_TEXT
     * instead.
     */
    public byte[] printData;
    /**
     * Set only for IMAGE_JPG and IMAGE_PNG data, after decoding and scaling to the printer width.
     */
    public Bitmap imageBitmap = null;
    /**
     * The PRINT_DATA bytes decoded as UTF-8, set only for HTML jobs.
     */
    public String htmlContent = "";
    /**
     * Created in onStart for HTML and HTML_URL jobs; it is never added to the layout.
     */
    public WebView webView;

    public TextView statusText;

    // preferences
    public int printTimeout = 5000;
    /**
     * printTimeout, paperCut and drawerMode are overwritten from app settings in onStart, before
     * the printer is initialised, so these defaults only apply until then.
     */
    public int paperCut = 0;
    public int drawerMode = 0;
    /**
     * Absolute path of the saved PDF under getFilesDir(); stays empty unless PDF bytes were
     * written.
     */
    public String filePath = "";
    public FirebaseAnalytics analytics;

    /**
     * Printer type read from settings in onStart; the value 0 triggers the "printer type not set"
     * dialog.
     */
    public int printMethod;
    /**
     * Copy of app.getDeviceType(); any nonzero value is logged as an analytics event and reported
     * to the user.
     */
    public int unsupportedCode = 0;

    /**
     * Replaced for each PDF job with "tpf_" plus System.currentTimeMillis() plus ".pdf", which
     * gives each job its own file name.
     */
    public String tempPrintFileName = "temp_print_file.pdf";

    public FileWatcher fileWatcher = null;

    public static final int DEFAULT_FLAG = 0;

    /**
     * Built with mode 8 and this activity; onStart registers it on BluetoothPrinter.STATUS_EVENTS
     * with the activity as lifecycle owner.
     */
    public final AnalyticsBridge printerStatusObserver = new AnalyticsBridge(8, this);

    /**
     * Builds page attributes from the printer width and size settings, then posts a mode 4
     * PrintTask with them. The sizes are in thousandths of an inch, as PrintAttributes.MediaSize
     * expects.
     */
    public static void onPageLoaded(IntentPrintHandler instance){
        int printerWidth = instance.app.getPrinterWidth();
        int printerSize = instance.app.getPrinterSizeUnset();

        DebugLog.log("Printer Size : " + printerWidth);

        int width;
        // Default page height; only the printerSize 0 branches for 576, 832 and unlisted widths
        // replace it with 12488.
        int height = 11693;

        // Traced examples: width 336 gives 2734 x 11693, and 512 gives 3711 x 11693. Width 576
        // gives 8793 x 12488 with size 0, 3606 x 11693 with size 1, and 2660 x 11693 with any
        // other size.
        if (printerWidth != 336) {
            if (printerWidth != 512) {
                width = 2660;
                if (printerWidth != 576) {
                    // Width 728 gives 4911 x 11693 whatever the size setting.
                    if (printerWidth == 728) {
                        width = 4911;
                    } else if (printerWidth != 832) {
                        // Any width not listed, such as 384, gives 6126 x 12488 with size 0 and
                        // otherwise keeps 2660 x 11693.
                        if (printerSize == 0) {
                            width = 6126;
                            height = 12488;
                        }
                    } else if (printerSize != 0) {
                        // Width 832 gives 12348 x 12488 with size 0, 4867 with size 1, and
                        // otherwise the 2660 default.
                        if (printerSize == 1) {
                            width = 4867;
                        }
                    } else {
                        width = 12348;
                        height = 12488;
                    }
                } else if (printerSize != 0) {
                    if (printerSize == 1) {
                        width = 3606;
                    }
                } else {
                    width = 8793;
                    height = 12488;
                }
            } else {
                width = 3711;
            }
        } else {
            width = 2734;
        }

        DebugLog.log("iWidthMils : " + width);
        DebugLog.log("iHeightMils : " + height);

        // 203 x 203 dpi, monochrome and zero margins are fixed for every printer width.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(new PrintAttributes.MediaSize("Default","Thermal Paper", width, height))
                .setResolution(new PrintAttributes.Resolution("Default", "Default", 203, 203))
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        // runOnUiThread makes the task run on the UI thread whichever thread called onPageLoaded.
        instance.runOnUiThread(new PrintTask(instance, 4, attributes));
    }

    /**
     * Shows a modal, non-cancelable message whose only button, OK, goes to PrintDialogListener
     * mode 4.
     */
    public final void showMessage(String sMessage) {
        DebugLog.newLine();

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setCancelable(false);
        builder.setMessage(sMessage);

        builder.setPositiveButton(android.R.string.ok, new PrintDialogListener(this, 4));

        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DebugLog.enabled is a static field, so this turns logging off for every DebugLog caller,
        // not just this activity.
        DebugLog.enabled = false;
        DebugLog.newLine();
        this.setContentView(R.layout.printer_status);

        // Touches outside the window don't finish the activity; the window spans the full width,
        // wraps its content's height and has a transparent background.
        setFinishOnTouchOutside(false);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // These flags let the status window appear over the lock screen, wake the screen and keep
        // it on while printing.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);


        // The orientation lock is skipped only on API 26; every other SDK level locks the
        // orientation.
        if (Build.VERSION_CODES.O != Build.VERSION.SDK_INT) {
            // API 30 and later read rotation from the activity's own display; older levels use the
            // window manager's default display.
            int displayRotation = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getDisplay() : getWindowManager().getDefaultDisplay()).getRotation();
            int lockedOrientation = 0;

            switch (getResources().getConfiguration().orientation){
                case Configuration.ORIENTATION_PORTRAIT:
                    // In portrait, rotation 0 or 270 maps to PORTRAIT and 90 or 180 maps to
                    // REVERSE_PORTRAIT.
                    if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_270) {
                        lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    } else {
                        lockedOrientation =  ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    // In landscape, rotation 0 or 90 maps to LANDSCAPE and 180 or 270 maps to
                    // REVERSE_LANDSCAPE.
                    if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_90) {
                        lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else {
                        lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                    break;
                default:
                    lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
            }

            // Locking the current orientation stops the window from rotating while it is shown.
            setRequestedOrientation(lockedOrientation);
        }


        // The cast needs the application class to be App; every later step reads settings through
        // this reference.
        this.app = (App) this.getApplication();
        this.analytics = FirebaseAnalytics.getInstance(this);

        statusText = findViewById(R.id.status_text);

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new ClickActionListener(3, this));
    }

    @Override
    public final void onDestroy() {
        this.printerController.release();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        this.printerController.onPause();
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The static BluetoothPrinter handler receives the arguments in the order grantResults,
        // then requestCode.
        BluetoothPrinter.onRequestPermissionsResult(grantResults, requestCode);
    }

    @Override
    public final void onRestart() {
        super.onRestart();
    }

    @Override
    public final void onResume() {
        this.printerController.onResume();
        super.onResume();
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Without premium, only the free-prints dialog is shown, with the count from
        // getPrintCount(). onStart returns before any printer setup or intent handling.
        if (!this.app.hasPremium()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage(String.format(getString(R.string.free_prints_used), this.app.getPrintCount())).setCancelable(true);

            builder.setPositiveButton(android.R.string.ok, new PrintDialogListener(this, 0));
            builder.setNegativeButton(android.R.string.cancel, new PrintDialogListener(this, 1));

            final AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        this.printMethod = this.app.getPrinterType();

        // Unlike the premium check, this dialog does not return, so the remaining checks and setup
        // still run.
        if (this.printMethod == 0) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage(R.string.printer_type_not_set).setCancelable(true);

            builder.setPositiveButton(android.R.string.ok, new PrintDialogListener(this, 2));

            final AlertDialog alert = builder.create();
            alert.show();
        }

        String macAddress = this.app.getPrinterMac();

        // A MAC string shorter than four characters, including an empty one, counts as no printer
        // selected.
        if (macAddress.length() < 4) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Please select a printer to print").setCancelable(true);
            builder.setPositiveButton(android.R.string.ok, new PrintDialogListener(this, 3));

            final AlertDialog alert = builder.create();
            alert.show();
        }

        int deviceType = this.app.getDeviceType();
        unsupportedCode = deviceType;

        if (deviceType != 0) {
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_BRAND, "UNSUPPORTED DEVICE - " + unsupportedCode);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);

            showMessage(getString(R.string.intent_unsupported_device));
        }

        // Init Printer
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter() returns null on devices without Bluetooth.
        if (btAdapter == null) showMessage(getString(R.string.bt_not_available));

        printTimeout = this.app.getDelay();
        paperCut = this.app.getPaperCut();
        drawerMode = this.app.getOpenDrawer();

        // Any exception during registration or init is logged as PRINTER_INIT_ERROR and shown to
        // the user, and the intent below is not processed.
        try {
            // Order inside the try: the status observer is registered, then init, then speed mode,
            // then bitmap and paper width. A failure at any step logs PRINTER_INIT_ERROR.
            BluetoothPrinter.STATUS_EVENTS.observe(this, this.printerStatusObserver);

            printerController.init(this);

            printerController.setSpeedMode(this.app.getPrinterSize());

            int printerWidth = this.app.getPrinterWidth();

            // Maps the pixel width to the controller's paper-width code; for example 576 becomes 2
            // and any unlisted width becomes 1.
            switch (printerWidth) {
                case 336: printerWidth = 4;break;
                case 512: printerWidth = 5;break;
                case 576: printerWidth = 2;break;
                case 728: printerWidth = 6;break;
                case 832: printerWidth = 3;break;
                default: printerWidth = 1;
            }

            // BitmapUtils receives the raw pixel width, while the controller receives the mapped
            // code.
            BitmapUtils.setWidth(this.app.getPrinterWidth());
            printerController.setPaperWidth(printerWidth);
        }catch (Exception ex) {
            ex.printStackTrace();

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PRINTER_INIT_ERROR");
            this.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);

            showMessage(getString(R.string.printer_init_error));
            return;
        }

        DebugLog.newLine();

        // If the extras carry PRINT_DATA bytes, the data path runs; otherwise the request is
        // treated as a URL in EXTRA_TEXT.
        Bundle bundle = getIntent().getExtras();

        if (bundle == null){
            showMessage(getString(R.string.intent_no_extras));
        } else {
            this.printData = bundle.getByteArray("PRINT_DATA");
            final String dataType;

            if (this.printData != null) {
                // An empty byte array is reported as missing print data.
                if (this.printData.length <= 0) {
                    showMessage(getString(R.string.intent_no_print_data));
                } else {
                    dataType = bundle.getString("DATA_TYPE", "");

                    switch (dataType) {
                            case "PDF":
                                // The bytes are checked with FileUtils.isPdf before anything is
                                // written, so a DATA_TYPE of PDF alone is not enough.
                                if (FileUtils.isPdf(printData)) {
                                    this.jobType = 5;

                                    // Save pdf data to file
                                    this.tempPrintFileName = "tpf_" + System.currentTimeMillis() + ".pdf";
                                    // The file sits in the app's private files directory; filePath
                                    // holds its absolute path for the print job.
                                    this.filePath = this.getFilesDir().getAbsolutePath() + "/" + tempPrintFileName;

                                    DebugLog.log("Full File " + filePath);

                                    try (FileOutputStream outputStream = new FileOutputStream(filePath)) {
                                        outputStream.write(this.printData);
                                    } catch (IOException e){
                                        // A write failure shows a message and the printer is not
                                        // connected.
                                        DebugLog.error(e);
                                        showMessage(getString(R.string.msg_print_failed));
                                        break;
                                    }

                                    // The connection starts only after the whole file is written
                                    // and the stream is closed.
                                    printerController.connectSavedDevice();
                                } else {
                                    // Bytes labelled PDF that fail the check end the activity with
                                    // a toast instead of a dialog.
                                    Toast.makeText(this, R.string.intent_not_a_pdf, Toast.LENGTH_SHORT).show();
                                    finish();
                                }

                                break;
                            case "HTML":
                                this.jobType = 6;

                                // The HTML loads with a null base URL and MIME type text/HTML;
                                // PrintWebViewClient mode 1 handles inline HTML, and mode 0
                                // handles HTML_URL.
                                this.htmlContent = new String(this.printData, StandardCharsets.UTF_8);
                                this.webView = new WebView(this);
                                this.webView.setWebViewClient(new PrintWebViewClient(this, 1));
                                this.webView.loadDataWithBaseURL(null, this.htmlContent, "text/HTML", "UTF-8", null);
                                break;
                            case "IMAGE_JPG":
                            case "IMAGE_PNG":
                                this.jobType = 4;

                                // decodeByteArray returns null for data it cannot decode; the null
                                // check comes after scaling, then the activity finishes with a
                                // toast.
                                this.imageBitmap = BitmapFactory.decodeByteArray(this.printData, 0, this.printData.length);
                                this.imageBitmap = BitmapUtils.scaleToPrinterWidth(this.imageBitmap);
                                if (this.imageBitmap == null) {
                                    Toast.makeText(this, R.string.intent_image_not_decoded, Toast.LENGTH_SHORT).show();
                                    finish();
                                    return;
                                }
                                printerController.connectSavedDevice();
                                break;
                            default:
                                // An unknown DATA_TYPE sets jobType 2 and shows a message; no
                                // connection is started.
                                this.jobType = 2;
                                showMessage(getString(R.string.intent_unknown_data_type));
                                break;
                    }
                }
            } else {
                // Handle direct URL
                dataType = bundle.getString("DATA_TYPE", "");

                String url = bundle.getString(Intent.EXTRA_TEXT, "");

                // URLUtil.isNetworkUrl accepts only http and https URLs, so other schemes get the
                // invalid-URL message.
                if(!URLUtil.isNetworkUrl(url)) {
                    showMessage(getString(R.string.intent_invalid_url));
                } else {
                    switch (dataType) {
                        case "PNG_URL":
                        case "JPG_URL":
                            this.jobType = 4;

                            // IntentPrintTask mode 0 handles images; mode 1 handles PDFs.
                            new IntentPrintTask(this, 0).execute(url);
                            break;
                        case "PDF_URL":
                            this.jobType = 5;

                            new IntentPrintTask(this, 1).execute(url);
                            break;
                        case "HTML_URL":
                            this.jobType = 6;

                            this.webView = new WebView(this);
                            this.webView.setWebViewClient(new PrintWebViewClient(this, 0));
                            this.webView.loadUrl(url);
                            break;
                        default:
                            // An unknown URL type shows a message and leaves jobType at its
                            // default.
                            showMessage(getString(R.string.intent_unknown_data_type));
                    }
                }
            }
        }
    }
}
