/*
 * Receives Bundle values as an androidx lifecycle Observer and turns them into PrintManager UI
 * changes. Mode 0 reads each Bundle as a printer status report keyed by RECEIPT_PRINTER_STATUS.
 * Any other mode reads it as a billing state report keyed by BMS and updates the premium flag. A
 * null value is ignored in both paths. A missing key reads as 0, which the printer path maps to
 * the none state and the billing path to an init log line.
 */
package app.callbacks;

import com.google.firebase.analytics.FirebaseAnalytics;
import android.os.Bundle;
import android.widget.TextView;

import com.selneno.escposprintservice.PrintManager;
import com.selneno.escposprintservice.R;

import app.printui.PrintTask;
import debug.DebugLog;
import util.LogUtil;

public final class PrinterStatusObserver implements androidx.lifecycle.Observer {

    public final int mode;
    /**
     * Activity whose status text, printer name, analytics and premium views are changed by both
     * paths.
     */
    public final PrintManager printManager;

    public PrinterStatusObserver(PrintManager printManager, int mode) {
        this.mode = mode;
        this.printManager = printManager;
    }

    @Override
    public void onChanged(Object obj) {
        // The raw Observer passes Object, so each path casts it to Bundle; a value that is not a
        // Bundle throws ClassCastException.
        switch(mode) {
            case 0:
                printerStatus(obj);
                break;
            default:
                billingManager(obj);
                break;
        }
    }

    /**
     * Maps status codes 0 to 3 to connection states. Codes 80 and 94 to 99 map to failure,
     * analytics, free-text message, selection and printer name events. Unknown codes are ignored.
     */
    private void printerStatus(Object obj) {
        Bundle stateBundle = (Bundle) obj;
        if (stateBundle != null) {
            DebugLog.log("Bundle : " + stateBundle);
            DebugLog.log("Bundle Status Code: " + stateBundle.getInt("RECEIPT_PRINTER_STATUS"));
            switch (stateBundle.getInt("RECEIPT_PRINTER_STATUS")) {
                case 0:
                    printManager.setStatusText(R.string.printer_state_none);
                    return;
                case 1:
                    printManager.setStatusText(R.string.printer_state_listen);
                    return;
                case 2:
                    printManager.setStatusText(R.string.printer_state_connecting);
                    return;
                case 3:
                    printManager.setStatusText(R.string.printer_state_connected);
                    // Each report of state 3 starts a new PrintTask with mode 4 on the
                    // PrintManager, so repeated connected reports launch repeated tasks.
                    new PrintTask(printManager, 4).execute(null);
                    return;
                case 80:
                    // A failure is logged, shown as a message, and also set as the status text.
                    DebugLog.log(printManager.getResources().getString(R.string.printer_state_failed));
                    printManager.app.showMessage(printManager, printManager.getResources().getString(R.string.printer_state_failed));
                    printManager.setStatusText(R.string.printer_state_failed);
                    return;
                case 94:
                    // Code 94 changes no UI. It logs, then sends an analytics SELECT_CONTENT event
                    // whose content_type is built from the app's device type and printer type.
                    DebugLog.log("Printer Uninitialized - " + printManager.app.getDeviceType() + " - " + printManager.app.getPrinterType());
                    Bundle bUninit = new Bundle();
                    StringBuilder sbUninit = new StringBuilder();
                    sbUninit.append("Printer Uninitialized - ");
                    sbUninit.append(printManager.app.getDeviceType());
                    sbUninit.append(" - ");
                    sbUninit.append(printManager.app.getPrinterType());
                    bUninit.putString("content_type", sbUninit.toString());
                    printManager.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bUninit);
                    return;
                case 95: {
                    // Codes 95 and 98 show free text from RECEIPT_PRINTER_MSG. The text view stays
                    // unchanged if it is not yet set or if the message is absent.
                    String printerMsg = stateBundle.getString("RECEIPT_PRINTER_MSG");
                    LogUtil.log("PRINTER MSG : ", printerMsg);
                    TextView statusText = printManager.statusText;
                    if (statusText != null && printerMsg != null) {
                        statusText.setText(printerMsg);
                    }
                    return;
                }
                case 96:
                    printManager.setStatusText(R.string.printer_state_selected);
                    return;
                case 97:
                    // The name is null when RECEIPT_PRINTER_NAME is absent, and it is passed on as
                    // it is.
                    printManager.setPrinterName(stateBundle.getString("RECEIPT_PRINTER_NAME"));
                    return;
                case 98: {
                    String printerMsg = stateBundle.getString("RECEIPT_PRINTER_MSG");
                    LogUtil.log("PRINTER NOTI MSG : ", printerMsg);
                    TextView statusText = printManager.statusText;
                    if (statusText != null && printerMsg != null) {
                        statusText.setText(printerMsg);
                    }
                    return;
                }
                case 99:
                    // Code 99 shows the same none state as code 0.
                    printManager.setStatusText(R.string.printer_state_none);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Maps billing codes to log lines and, for 2 and 4 to 7, to premium changes. Codes 4 and 5
     * clear premium, 6 and 7 set it, and 2 only refreshes the views. Codes 0, 1, 97 and 98 only
     * log. Code 3 and any other code go to default and are ignored.
     */
    private void billingManager(Object obj) {
        Bundle stateBundle = (Bundle) obj;
        if (stateBundle != null) {
            DebugLog.log("BILLING_MANAGER Bundle : " + stateBundle);
            switch (stateBundle.getInt("BMS")) {
                case 0:
                    DebugLog.log("BILLING_MANAGER STATUS : BMS_INIT : " + stateBundle.getInt("BMS"));
                    return;
                case 1:
                    DebugLog.log("BILLING_MANAGER STATUS : BMS_SETUP_OK : " + stateBundle.getInt("BMS"));
                    return;
                case 97:
                    DebugLog.log("BILLING_MANAGER STATUS : BMS_SETUP_RECON : " + stateBundle.getInt("BMS"));
                    return;
                case 98:
                    DebugLog.log("BILLING_MANAGER STATUS : BMS_SETUP_DISC : " + stateBundle.getInt("BMS"));
                    return;
                case 2:
                    DebugLog.log("BILLING_MANAGER STATUS : BMS_REFRESH_OK : " + stateBundle.getInt("BMS"));
                    PrintManager.updatePremiumViews(printManager);
                    return;
                case 4:
                    DebugLog.log("BILLING_MANAGER STATUS : BMS_UNPURCHASED : " + stateBundle.getInt("BMS"));
                    // The flag is written before updatePremiumViews, so the refresh runs after the
                    // change.
                    printManager.app.setPremium(false);
                    PrintManager.updatePremiumViews(printManager);
                    return;
                case 5:
                    DebugLog.log("BILLING_MANAGER STATUS : BMS_PENDING : " + stateBundle.getInt("BMS"));
                    // A pending purchase is treated like no purchase until a purchased code
                    // arrives.
                    printManager.app.setPremium(false);
                    PrintManager.updatePremiumViews(printManager);
                    return;
                case 6:
                    DebugLog.log("BILLING_MANAGER STATUS : BMS_PURCHASED : " + stateBundle.getInt("BMS"));
                    printManager.app.setPremium(true);
                    PrintManager.updatePremiumViews(printManager);
                    return;
                case 7:
                    DebugLog.log("BILLING_MANAGER STATUS : BMS_PURCHASED_AND_ACKNOWLEDGED : " + stateBundle.getInt("BMS"));
                    printManager.app.setPremium(true);
                    PrintManager.updatePremiumViews(printManager);
                    return;
                default:
                    return;
            }
        }
    }
}
