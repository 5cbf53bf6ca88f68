/*
 * Runs when a print link opens this activity: checks that printing is allowed and a printer is
 * configured, sets up the chosen printer, then checks the link's query parameters and starts the
 * print job. All checks and setup happen in onStart, in a fixed order: premium check, printer
 * type, printer MAC, Bluetooth adapter, printer init, then link parsing. Any failed check ends in
 * an error dialog or a toast followed by finish(). PDF, PNG and JPG sources go to a PrintTask,
 * while HTML sources are loaded into an off-screen WebView with a PrintWebViewClient. deviceType,
 * set during setup, decides whether the lifecycle callbacks forward to printerManager.
 */
package com.selneno.escposprintservice;

import app.printer.BluetoothPrinter;

import app.callbacks.ClickActionListener;
import app.callbacks.DialogButtonListener;
import app.callbacks.FileWatcher;
import app.callbacks.PrintTask;
import app.callbacks.PrintWebViewClient;

import app.analytics.AnalyticsBridge;

import debug.DebugLog;

import sunmi.BluetoothHelper;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import app.printer.BitmapUtils;

/**
 * A small status window with a cancel button; all of its work starts from onStart rather than
 * onCreate.
 */
public class IntentLinkHandler extends AppCompatActivity {

  /**
   * 0 selects printerManager, 1 selects the BluetoothHelper instance, and any other value
   * initialises neither; it stays 0 if onStart returns before reading it from App.
   */
  public int deviceType = 0;
  public App app;
  public int printerType;
  public int paperCut;
  public int drawerMode;
  public FirebaseAnalytics analytics;
  public int copies = 1;
  /**
   * Overwritten with app.getDelay() when the premium check passes, so 5000 only survives on the
   * non-premium path.
   */
  public int printDelay = 5000;
  public Bitmap linkBitmap = null;
  public int copiesPrinted;
  /**
   * Observer of BluetoothPrinter.STATUS_EVENTS, tied to this activity's lifecycle in onStart on
   * the deviceType 0 path.
   */
  public final AnalyticsBridge printerCallback = new AnalyticsBridge(7, this);
  public String pdfPath = "";
  public TextView statusText;
  public WebView webView;

  /**
   * Set from the link's srcObj: 3 for PDF and HTML, 2 for PNG and JPG.
   */
  public int fileType = 1;
  public FileWatcher pdfWatcher = null;
  public String tempPrintFileName = "temp_print_file.pdf";
  /**
   * A shared singleton, so init, onPause, onResume and release on it affect a single object for
   * the whole process.
   */
  public final BluetoothPrinter printerManager = BluetoothPrinter.INSTANCE;
  public BluetoothHelper sunmiPrinter = null;


  //Error dialog box
  public final void showErrorDialog(String message) {

    // The dialog can't be cancelled, so only its OK button, handled by DialogButtonListener with
    // code 4, closes it.
    DebugLog.trace();
    AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);

    errorDialog.setTitle(R.string.dlgTitleError);
    errorDialog.setIcon(R.drawable.baseline_warning_black_36);
    errorDialog.setCancelable(false);
    errorDialog.setMessage(message);
    errorDialog.setPositiveButton(android.R.string.ok, new DialogButtonListener(this, 4));
    AlertDialog errorAlert = errorDialog.create();
    errorAlert.show();
  }


  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DebugLog.enabled = false;
    DebugLog.trace();
    setContentView(R.layout.printer_status);
    // Touches outside the window don't finish the activity, so a print in progress isn't cut off
    // by a stray tap.
    setFinishOnTouchOutside(false);
    getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    // These flags let the window appear over the lock screen and keep the screen on while a link
    // is handled.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    // Lock the screen to its current orientation
    if (Build.VERSION_CODES.O != Build.VERSION.SDK_INT) {
      // The orientation lock is skipped only on API level 26; on every other level it is requested
      // from the current rotation, and USER stays the value if the configuration is neither
      // landscape nor portrait.
      int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
      Display display;
      // From API 30 the activity's own display is used and must be non-null; older levels fall
      // back to the window manager's default display.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        display = getDisplay();
        Objects.requireNonNull(display);
      } else {
        //noinspection deprecation
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      }
      int rotation = display.getRotation();
      int naturalOrientation = getResources().getConfiguration().orientation;
      // Picks the fixed orientation that matches the current one; for example a landscape
      // configuration with ROTATION_270 maps to REVERSE_LANDSCAPE, and a portrait one with
      // ROTATION_90 maps to REVERSE_PORTRAIT.
      switch (naturalOrientation) {
        case Configuration.ORIENTATION_LANDSCAPE:
          if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
          } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
          }
          break;
        case Configuration.ORIENTATION_PORTRAIT:
          if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
          } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
          }
          break;
      }
      setRequestedOrientation(requestedOrientation);
    }

    // Must succeed before onStart, which reads every printer setting through app.
    app = (App) getApplication();
    analytics = FirebaseAnalytics.getInstance(this);
    statusText = findViewById(R.id.status_text);
    Button cancelButton = findViewById(R.id.btnCancel);
    // ClickActionListener gets code 2 and this activity to handle the cancel button.
    cancelButton.setOnClickListener(new ClickActionListener(2, this));
  }

  @Override
  public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The request code and results are passed on in the order printerManager expects: grant
    // results first, then the request code.
    printerManager.onRequestPermissionsResult(grantResults, requestCode);
  }

  @Override
  public final void onStart() {

    super.onStart();

    // Print Count or KeyCode Verification
    if (app.hasPremium()) {
      // Reached only when app.hasPremium() is true; otherwise the print-count dialog further down
      // is shown instead.
      printDelay = app.getDelay();
      printerType = app.getPrinterType();
      DebugLog.log("Printer Type : " + printerType);
      // Printer type 0 can't be used from a link, so the user is told to use the system printer
      // and nothing else runs.
      if (printerType == 0) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.dlgTitleError);
        dialogBuilder.setIcon(R.drawable.baseline_warning_black_36);
        dialogBuilder.setMessage(R.string.err_system_printer);
        dialogBuilder.setCancelable(true).setPositiveButton(android.R.string.ok, new DialogButtonListener(this, 2));
        dialogBuilder.create().show();
      } else {

        paperCut = app.getPaperCut();
        drawerMode = app.getOpenDrawer();
        deviceType = app.getDeviceType();
        DebugLog.log("Device Type : " + deviceType);
        String mac = app.getPrinterMac();
        // A stored MAC shorter than 4 characters, including an empty one, counts as not
        // configured.
        if (mac.length() < 4) {
          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
          dialogBuilder.setTitle(R.string.dlgTitleError);
          dialogBuilder.setIcon(R.drawable.baseline_warning_black_36);
          dialogBuilder.setMessage(R.string.error_mac_address);
          dialogBuilder.setCancelable(true).setPositiveButton(android.R.string.ok, new DialogButtonListener(this, 3));
          dialogBuilder.create().show();
        } else {

          // Checked before any printer init, so devices without Bluetooth get an error dialog and
          // stop here.
          BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
          if (defaultAdapter == null) {
            showErrorDialog(getString(R.string.error_bluetooth_not_present));
            return;
          }

          // Initialise the selected printer
          try {
            // Device type 1 only initialises the BluetoothHelper instance; the speed, width and
            // copies settings below are applied only for device type 0.
            if (deviceType != 0) {
              if (deviceType == 1) {
                DebugLog.log("Into Init Printer");
                sunmiPrinter = BluetoothHelper.instance;
                DebugLog.log("Init Sunmi Printer");
                sunmiPrinter.init();
              }
            } else {
              // The status observer is attached before printerManager.init(this) runs.
              BluetoothPrinter.STATUS_EVENTS.observe(this, printerCallback);
              printerManager.init(this);
              int printerSpeed = app.getPrinterSize();
              printerManager.setSpeedMode(printerSpeed);
              int printerWidth = app.getPrinterWidth();
              // Converts the stored dot width into the code that setPaperWidth takes: 336→4,
              // 512→5, 576→2, 728→6, 832→3, and any other width →1.
              switch (printerWidth) {
                case 336:
                  printerWidth = 4;
                  break;
                case 512:
                  printerWidth = 5;
                  break;
                case 576:
                  printerWidth = 2;
                  break;
                case 728:
                  printerWidth = 6;
                  break;
                case 832:
                  printerWidth = 3;
                  break;
                default:
                  printerWidth = 1;
                  break;
              }
              // The raw dot width, for example 576, goes to BitmapUtils, while setPaperWidth gets
              // its code, 2 in that case.
              int dotWidth = app.getPrinterWidth();
              BitmapUtils.setWidth(dotWidth);
              printerManager.setPaperWidth(printerWidth);
              // The "DPC" preference gives the default copy count, 1 if unset; a valid numCopies
              // in the link replaces it below.
              copies = app.prefs.getInt("DPC", 1);
              DebugLog.log("iNumCopies 111111 : " + copies);
            }
          } catch (Exception ee) {
            // Any exception during printer setup logs a PRINTER_INIT_ERROR analytics event, shows
            // a connection error and stops before the link is read.
            Bundle param = new Bundle();
            param.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PRINTER_INIT_ERROR");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, param);
            showErrorDialog(getString(R.string.error_cannot_connect_printer));
            return;
          }


          // Start Main Flow
          DebugLog.trace();
          // Can be null; the host check below treats a null URI like a mismatched link.
          Uri uri = this.getIntent().getData();
          if (DebugLog.enabled) {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            Log.d(stackTraceElements[3].getClassName(), stackTraceElements[3].getMethodName() + " --- URI String : " + uri.toString());
            Log.d(stackTraceElements[3].getClassName(), stackTraceElements[3].getMethodName() + " --- URI Scheme : " + uri.getScheme());
            Log.d(stackTraceElements[3].getClassName(), stackTraceElements[3].getMethodName() + " --- URI Authority : " + uri.getAuthority());
            Log.d(stackTraceElements[3].getClassName(), stackTraceElements[3].getMethodName() + " --- URI Host : " + uri.getHost());
            Log.d(stackTraceElements[3].getClassName(), stackTraceElements[3].getMethodName() + " --- URI Path : " + uri.getPath());
            Log.d(stackTraceElements[3].getClassName(), stackTraceElements[3].getMethodName() + " --- URI Query : " + uri.getQuery());
          }
          String paramValue;
          // Only links whose host matches case-insensitively and whose path is /escpos/bt/print
          // reach the parameter checks; requireNonNull throws if the path is null.
          if (uri != null && "printlink.example".equalsIgnoreCase(uri.getHost())) {
            Objects.requireNonNull(uri.getPath());
            if (uri.getPath().equalsIgnoreCase("/escpos/bt/print")) {
              String strSrcObj = uri.getQueryParameter("srcObj");
              String strSrcTp = uri.getQueryParameter("srcTp");
              String strSrc = uri.getQueryParameter("src");
              String str = uri.getQueryParameter("numCopies");
              DebugLog.log("Param srcObj : " + strSrcObj);
              DebugLog.log("Param srcTp : " + strSrcTp);
              DebugLog.log("Param src : " + strSrc);
              DebugLog.log("Num Copies : " + str);
              // numCopies is optional; when present it must be 1 to 10, so "0" or "11" finishes
              // with a toast while "3" sets copies to 3.
              if (str != null) {
                if (str.isEmpty()) {
                  Toast.makeText(this, R.string.err_link_invalid_copies, Toast.LENGTH_LONG).show();
                  this.finish();
                  return;
                }
                // A value that isn't a number, such as "abc", throws NumberFormatException, which
                // is caught, so copies keeps its earlier value and the link still prints.
                try {
                  int numCopies = Integer.parseInt(str);
                  if (numCopies > 0 && numCopies <= 10) {
                    copies = numCopies;
                    DebugLog.log("iNumCopies 2222222 : " + copies);
                  } else {
                    Toast.makeText(this, R.string.err_link_invalid_copies, Toast.LENGTH_LONG).show();
                    this.finish();
                    return;
                  }
                } catch (Exception ignored) {
                }
              }

              if (strSrcObj != null) {
                // srcObj is required and must be jpg, html, pdf or png in any letter case; a
                // missing or different value finishes with a toast.
                paramValue = strSrcObj.toLowerCase();
                switch (paramValue) {
                  case "jpg":
                  case "html":
                  case "pdf":
                  case "png":
                    DebugLog.log("srcObj Valid");
                    break;
                  default:
                    Toast.makeText(this, R.string.err_link_invalid_src_object, Toast.LENGTH_LONG).show();
                    this.finish();
                    return;
                }
              } else {
                Toast.makeText(this, R.string.err_link_invalid_src_object, Toast.LENGTH_LONG).show();
                this.finish();
                return;
              }

              // srcTp is optional, but when given it must equal "uri" ignoring case.
              if (strSrcTp != null) {
                if (!"uri".equalsIgnoreCase(strSrcTp)) {
                  Toast.makeText(this, R.string.err_link_invalid_src_type, Toast.LENGTH_LONG).show();
                  this.finish();
                  return;
                } else {
                  DebugLog.log("srcTp Valid");
                }
              }

              if (strSrc != null) {
                // Strips runs of leading and trailing single or double quotes, so a src of "'abc'"
                // becomes abc; quotes inside the value stay.
                paramValue = strSrc.replaceAll("^[\"']+|[\"']+$", "");
                DebugLog.log("src sanitized : " + paramValue);

                // A source without a scheme parses as relative and is rejected, so only absolute
                // URIs reach the print step.
                Uri sourceUri = Uri.parse(paramValue);
                if (sourceUri.isRelative()) {
                  Toast.makeText(this, R.string.err_link_invalid_uri, Toast.LENGTH_LONG).show();
                  this.finish();
                  return;
                }
              } else {
                Toast.makeText(this, R.string.err_link_no_src_uri, Toast.LENGTH_LONG).show();
                this.finish();
                return;
              }
              // Maps the already checked srcObj to a source kind; only html, jpg, png and pdf can
              // arrive here.
              int nType = -1;
              switch (strSrcObj.toLowerCase()) {
                case "html" -> nType = 0;
                case "jpg" -> nType = 1;
                case "png" -> nType = 2;
                case "pdf" -> nType = 3;
                case "text" -> nType = 4;
              }
              // Arrow cases don't fall through: PDF goes to PrintTask mode 1, PNG and JPG go to
              // mode 0, and HTML is loaded in a WebView.
              switch (nType) {
                case 3 -> {
                  fileType = 3;
                new PrintTask(this, 1).execute(paramValue);
                }
                case 2 -> {
                  fileType = 2;
                new PrintTask(this, 0).execute(paramValue);
                }
                case 0 -> {
                  // HTML sources need an http or https scheme, so an absolute URI with another
                  // scheme is rejected here even though it passed the relative check.
                  String htmlScheme = Uri.parse(paramValue).getScheme();
                  if (!"http".equalsIgnoreCase(htmlScheme) && !"https".equalsIgnoreCase(htmlScheme)) {
                    Toast.makeText(this, R.string.err_link_invalid_uri, Toast.LENGTH_LONG).show();
                    this.finish();
                    return;
                  }
                  DebugLog.log("Downloading HTML.....");
                  fileType = 3;
                  DebugLog.log(paramValue);
                  // The WebView is kept in a field so it stays referenced while
                  // PrintWebViewClient, with code 2, handles the page load.
                  webView = new WebView(this);
                  webView.setWebViewClient(new PrintWebViewClient(this, 2));
                  webView.loadUrl(paramValue);
                }
                case 1 -> {
                fileType = 2;
                new PrintTask(this, 0).execute(paramValue);
                }
              }
              DebugLog.log("exiting handleLinkIntent");
              // Returning here keeps the no-source toast and finish below from running once a job
              // has started.
              return;
            }
          }
          // Reached when there is no link or its host or path does not match.
          Toast.makeText(this, R.string.err_link_no_src_uri, Toast.LENGTH_LONG).show();
          this.finish();
        }
      }
    } else {
      // The message includes app.getPrintCount(); its OK and Cancel buttons use
      // DialogButtonListener codes 0 and 1.
      String strErrInApp = getString(R.string.err_link_print_count, app.getPrintCount());
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      dialogBuilder.setTitle(R.string.dlgTitleError);
      dialogBuilder.setIcon(R.drawable.baseline_warning_black_36).setMessage(strErrInApp).setCancelable(true)
              .setPositiveButton(android.R.string.ok, new DialogButtonListener(this, 0))
              .setNegativeButton(android.R.string.cancel, new DialogButtonListener(this, 1));
      dialogBuilder.create().show();
    }
  }

  @Override
  public final void onPause() {
    DebugLog.trace();
    // Forwarded only when deviceType is 0, the case in which onStart uses printerManager.
    if (deviceType == 0) {
      printerManager.onPause();
    }
    super.onPause();
  }

  @Override
  public final void onResume() {
    DebugLog.trace();
    if (deviceType == 0) {
      printerManager.onResume();
    }
    super.onResume();
  }

  @Override
  public final void onDestroy() {
    DebugLog.trace();
    // Releases the shared printerManager under the same deviceType 0 condition used for pause and
    // resume.
    if (deviceType == 0) {
      printerManager.release();
    }
    super.onDestroy();
  }

  //Public variables
  public static final int defaultFlag = 0;

}
