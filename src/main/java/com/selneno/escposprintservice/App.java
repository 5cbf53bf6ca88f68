/*
 * Application object that owns the app-wide SharedPreferences file MBP and the billing manager,
 * and initializes BluetoothHelper when the process starts. Typed getters and setters map printer
 * and licence settings to preference keys, each with its own default. Static helpers open web
 * pages or show simple OK and OK/Cancel dialogs. prefs stays null until onCreate, so no getter or
 * setter may run before the application is created.
 */
package com.selneno.escposprintservice;

import app.printui.DialogDismissListener;

import app.callbacks.PayloadDialogListener;

import debug.DebugLog;

import sunmi.BluetoothHelper;

import util.LogUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.provider.Settings;
import android.util.Log;

import com.selneno.iab.BillingManager;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

public class App extends Application {
    /**
     * Product ids passed to BillingManager when onCreate creates it.
     */
    public static final String[] skuList = new String[]{"premium.print"};
    public SharedPreferences prefs;
    public BillingManager billingManager;

    public App() {
        DebugLog.enabled = false;
    }

    /**
     * Opens the privacy page in a browser when some activity can handle the view intent; otherwise
     * it shows the address as text in a dialog.
     */
    public static void openPrivacyPolicy(Context context) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://vendor.example/apps/privacy"));
        if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(browserIntent);
        } else {
            showMessage(context, "For more information please visit \n\nhttps://vendor.example/apps/privacy");
        }

    }

    /**
     * Returns without showing anything for a finishing Activity, so no dialog window is added to
     * an activity that is closing. The dialog ignores back and outside taps; only OK closes it.
     */
    public static void showMessage(Context context, String message) {
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing())
                return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title);
        builder.setIcon(R.mipmap.ic_launcher).setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogDismissListener(2));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Settings.canDrawOverlays exists from API 23. On older platforms the call throws
     * NoSuchMethodError, and the reflection check is used instead. Each branch runs its check
     * twice, once for the log line.
     */
    public static boolean canDrawOverlays(Context context) {
        DebugLog.trace();

        try {

            DebugLog.log("ok settings found : " + Settings.canDrawOverlays(context));
            return Settings.canDrawOverlays(context);

        } catch (NoSuchMethodError e) {

            DebugLog.log("Using Reflection : " + checkOverlayPermissionReflection(context));
            return checkOverlayPermissionReflection(context);
        }

    }

    /**
     * Calls AppOpsManager.checkOp by reflection for op code 24, the calling uid and this package;
     * only MODE_ALLOWED yields true. Any failure, including a missing method or a result that is
     * not an Integer, is logged and gives false.
     */
    public static boolean checkOverlayPermissionReflection(Context context) {
        DebugLog.trace();
        boolean status = false;

        try {

            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class<?> klass = AppOpsManager.class;
            Method checkOpMethod = klass.getMethod("checkOp", int.class, int.class, String.class);

            Object result = checkOpMethod.invoke(manager, 24, Binder.getCallingUid(), context.getApplicationContext().getPackageName());
            status = (Integer) result == AppOpsManager.MODE_ALLOWED;

        } catch (Exception ex) {
            StackTraceElement callerFrame = Thread.currentThread().getStackTrace()[3];
            Log.d(callerFrame.getClassName(), callerFrame.getMethodName() + " --- " + ex.toString());
            Log.e(callerFrame.getMethodName() + " --- ", "Reflection Failed", ex);
        }

        return status;
    }

    /**
     * Uses the same finishing guard and non-cancelable dialog as showMessage. OK hands the
     * callback to a PayloadDialogListener; Cancel only dismisses.
     */
    public static void showConfirmDialog(Context context, String message, Callable callback) {
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing())
                return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title);
        builder.setIcon(R.mipmap.ic_launcher).setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok, new PayloadDialogListener(0, callback)).setNegativeButton(android.R.string.cancel, new DialogDismissListener(2));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void openWebsite(Context context) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://vendor.example/esc-pos-bluetooth-print-service/"));
        if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(browserIntent);
        } else {
            showMessage(context, "For more information please visit \n\nhttps://vendor.example/esc-pos-bluetooth-print-service/");
        }

    }

    public final void showAbout(Context context) {
        int printCount = getPrintCount();

        // The count shown is the PO counter that incrementPrintCount raises.
        showMessage(context, "App Version : 3.2.6\nDeveloped By : Example Vendor Pvt. Ltd.\nhttps://vendor.example\n\nNo. of prints served : " + printCount);
    }

    public final int getDeviceType() {
        return prefs.getInt("DEVICE_TYPE", 0);
    }

    public final int getDelay() {
        return prefs.getInt("DD", 5000);
    }

    public final int getLinesFeedBeforeCut() {
        return prefs.getInt("LFBC", 2);
    }

    public final int getOpenDrawer() {
        return prefs.getInt("OPEN_DRAWER", 0);
    }

    public final boolean isOlpEnabled() {
        return prefs.getBoolean("OLP", false);
    }

    public final boolean isOpaEnabled() {
        return prefs.getBoolean("OPA", true);
    }

    public final int getPaperCut() {
        return prefs.getInt("PAPER_CUT", 0);
    }

    public final int getPrintCount() {
        return prefs.getInt("PO", 0);
    }

    /**
     * Reads the same PS key as getPrinterSize but defaults to -1, so callers can tell a size that
     * was never saved from a stored 0.
     */
    public final int getPrinterSizeUnset() {
        return prefs.getInt("PS", -1);
    }

    public final int getPrinterSize() {
        return prefs.getInt("PS", 0);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Must run before any setting is read; mode 0 is MODE_PRIVATE.
        prefs = this.getSharedPreferences("MBP", 0);
        String[] skus = App.skuList;
        DebugLog.log("BillingMgr");
        // Double-checked locking on the BillingManager class means this path creates at most one
        // instance, even if two threads race.
        if (BillingManager.instance == null) {
            synchronized (BillingManager.class) {
                if (BillingManager.instance == null) {
                    BillingManager.instance = new BillingManager(this, skus);
                }
            }
        }
        billingManager = BillingManager.instance;
        BluetoothHelper.instance.initialize(this);

    }

    public final String getPrinterMac() {
        // The default " - " has three characters, which AndroidPrintHandler.onStart treats as no
        // printer chosen.
        return prefs.getString("PrinterMac", " - ");
    }

    /**
     * Stored under PRINTER_SIZE with a default of 384, a separate key from the PS key written by
     * setPrinterSizeSetting.
     */
    public final int getPrinterWidth() {
        return prefs.getInt("PRINTER_SIZE", 384);
    }

    public final int getPrinterType() {
        return prefs.getInt("PRINTER_TYPE", 1);
    }

    /**
     * A count up to 25 returns true. Example: PO 25 gives true, while PO 26 gives the stored
     * premium flag, which is false if it was never set.
     */
    public final boolean hasPremium() {
        if (this.getPrintCount() > 25) {
            boolean premium = prefs.getBoolean("premium", false);

            return premium;
        } else {
            return true;
        }
    }

    public final void incrementPrintCount() {
        // A read followed by a write of PO. apply updates the in-memory value at once and writes
        // to disk in the background.
        int printCount = prefs.getInt("PO", 0);
        prefs.edit().putInt("PO", printCount + 1).apply();
    }

    public final void setPrinterMac(String mac) {
        prefs.edit().putString("PrinterMac", mac).apply();
    }

    public final void setDeviceType(int deviceType) {
        LogUtil.putInt(prefs, "DEVICE_TYPE", deviceType);
    }

    public final void setDelay(int delay) {
        LogUtil.putInt(prefs, "DD", delay);
    }

    public final void setPremium(boolean value) {
        prefs.edit().putBoolean("premium", value).apply();
    }

    public final void setPrinterSizeSetting(int width) {
        LogUtil.putInt(prefs, "PS", width);
    }
}
