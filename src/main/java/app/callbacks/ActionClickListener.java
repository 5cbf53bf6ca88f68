/*
 * Handles clicks for several buttons on the PrintManager screen. The action code fixed at
 * construction chooses the work: 0 starts the purchase flow for the "premium.print" product, 1
 * connects or prints, 2 forgets the saved printer, 3 opens the Bluetooth device picker after a
 * permission check, and any other code opens the website. Every branch acts on the shared
 * PrintManager, its printer and its billing manager, not on the clicked view.
 */
package app.callbacks;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.selneno.escposprintservice.App;
import com.selneno.escposprintservice.PrintManager;
import com.selneno.iab.BillingManager;

import debug.DebugLog;
import billing.BillingResult;
import compat.PermissionHelper;
import app.printer.BluetoothPrinter;
import app.printer.PrinterLog;
import app.printui.PrintTask;

public final class ActionClickListener implements View.OnClickListener {

    public final int action;
    public final PrintManager manager;

    public ActionClickListener(PrintManager manager, int action) {
        this.action = action;
        this.manager = manager;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: {
                PrintManager manage = manager;
                int num = PrintManager.DEFAULT_FLAG;
                manage.getClass();
                DebugLog.log("Purchase button clicked.");

                BillingManager billingMgr = manage.billingManager;
                billingMgr.getClass();
                DebugLog.log("BillingMgr");
                // Looks up the cached details for the "premium.print" product; when the stored
                // value is null, the purchase is skipped and only a log line is written.
                SkuDetails details = billingMgr.skuDetailsMap.get("premium.print").getValue();
                if (details!=null) {
                    BillingClient billingClient = billingMgr.billingClient;
                    BillingResult result = billingClient.launchBillingFlow(manage, BillingFlowParams.newBuilder().setSkuDetails(details).build());
                    // A response code of 0 counts as success, and purchaseState is set to TRUE
                    // right after the flow is launched.
                    if (result.responseCode == 0) {
                        billingMgr.purchaseState.postValue(Boolean.TRUE);
                    } else {
                        DebugLog.log("Billing failed: + " + result.debugMessage);
                    }
                } else {
                    DebugLog.log("SkuDetails not found for: premium.print");
                }
                break;
            }
            case 1:
                // A deviceType of 0 reconnects the saved Bluetooth device, 1 runs a PrintTask with
                // mode 4, and any other value does nothing.
                switch (manager.deviceType) {
                    case 0:
                        manager.printer.connectSavedDevice();
                        break;
                    case 1:
                        new PrintTask(manager, 4).execute(null);
                        break;
                }
                break;
            case 2:
                manager.printer.resetConnection();
                PrinterLog.clear();
                manager.printer.savedDeviceAddress = "";
                SharedPreferences.Editor editor = manager.printer.preferences.edit();
                // The empty address is also written under "RECEIPT-PRINTER-NAME", so the stored
                // favourite is cleared along with the in-memory one.
                editor.putString("RECEIPT-PRINTER-NAME", manager.printer.savedDeviceAddress);
                editor.apply();
                BluetoothPrinter.broadcastStatusMessage("Cleared Favorite Printer");
                manager.printer.resetConnection();
                manager.setPrinterName(" - ");
                break;
            case 3:
                int sdk = Build.VERSION.SDK_INT;
                // From Android 12 (API S) on, scanning needs the BLUETOOTH_SCAN runtime
                // permission; if it is denied, it is requested with request code 3 and no dialog
                // is shown on this click.
                if (sdk >= Build.VERSION_CODES.S && PermissionHelper.checkPermission(manager, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_DENIED) {
                    String[] strArr = new String[]{"android.permission.BLUETOOTH_SCAN"};
                    PermissionHelper.requestPermissions(manager, strArr, 3);
                } else {
                    BluetoothPrinter bluetoothPrinter = manager.printer;
                    bluetoothPrinter.resetConnection();

                    // The permission is checked again after the reset, so the device dialog opens
                    // only when the permission is held or the device runs below Android 12.
                    if (sdk >= Build.VERSION_CODES.S && (PermissionHelper.checkPermission(manager, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_DENIED)) {
                        String[] strArr = new String[]{"android.permission.BLUETOOTH_SCAN"};
                        PermissionHelper.requestPermissions(manager, strArr, 3);
                    } else {
                        bluetoothPrinter.showDeviceDialog(manager);
                    }
                }
                break;
            // Any action code outside 0 to 3 falls through to opening the website.
            default:
                manager.app.getClass();
                App.openWebsite(manager);
                break;
        }
    }
}
