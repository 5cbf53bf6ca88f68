/*
 * Turns each bundle sent to this androidx Observer into effects on a BasePrintActivity: text in
 * owner.messageView, a new PrintTask, a dismissed progress dialog, a pop-up message, an analytics
 * event or a change to the app's premium flag. The activity builds one instance per source with a
 * fixed mode, and onChanged branches first on mode and then on an int code read from the bundle.
 * Every effect goes through a field of owner, so its messageView, app, analytics and activity must
 * be set before the first non-null bundle arrives. Codes with no case are ignored.
 */
package app.printui;

import android.os.Bundle;

import androidx.lifecycle.Observer;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selneno.escposprintservice.R;

import app.runnables.ActivityRunnable;
import debug.DebugLog;
import util.LogUtil;

/**
 * Sub-mode 0 handles printer status bundles keyed RECEIPT_PRINTER_STATUS. Any other sub-mode
 * handles billing bundles keyed BMS. A null value is ignored in both. Status handling writes to
 * owner.messageView, so bindViews must have run.
 */
public final class DocumentPrinterStatusObserver implements Observer {
    /**
     * Fixed at construction. 0 selects status handling, and every other value, negative ones
     * included, selects billing handling.
     */
    public final int mode;
    /**
     * The source of every effect: the text view, the app object, the analytics logger, resources
     * and the activity used for the UI thread.
     */
    public final BasePrintActivity owner;

    /**
     * Stores both arguments without checks. A null owner only fails when the first non-null bundle
     * is handled.
     */
    public DocumentPrinterStatusObserver(BasePrintActivity owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onChanged(Object t) {
        switch (mode) {
            case(0):
                // Casting null is allowed, but any non-null value that is not a Bundle throws
                // ClassCastException here, and the same holds in the billing branch.
                Bundle bundle = (Bundle) t;
                if(bundle != null){
                    DebugLog.log("Bundle : "+bundle);
                    DebugLog.log("Bundle Status Code: "+bundle.getInt("RECEIPT_PRINTER_STATUS"));
                    // Bundle.getInt returns 0 for a missing key, so a bundle without a status
                    // shows connection lost.
                    switch (bundle.getInt("RECEIPT_PRINTER_STATUS")) {
                        case 0: {
                            owner.messageView.setText (R.string.Printer_connection_lost);

                            break;
                        }
                        case 2: {
                            owner.messageView.setText(R.string.Connecting_to_the_printer);
                            break;
                        }
                        // Each connected event starts a new PrintTask. A repeated status 3 prints
                        // again.
                        case 3: {
                            owner.messageView.setText(R.string.Connected_to_printer);

                            // The text is set first. Then a PrintTask built with owner and kind 1
                            // is started with a null argument.
                            new PrintTask(owner, 1).execute(null);
                            break;
                        }
                        case 96: {
                            owner.messageView.setText(R.string.Failed_to_connect_to_printer);

                            break;
                        }
                        case 97:
                        {
                            // The name from RECEIPT_PRINTER_NAME is the format argument of
                            // Printer_not_paired_properly. A name such as "Kitchen1" (8
                            // characters) appears inside that message.
                            String deviceName = bundle.getString("RECEIPT_PRINTER_NAME");

                            // A null name leaves the text unchanged. A name of 4 characters or
                            // fewer shows the not-chosen message instead of the name.
                            if (deviceName != null) {

                                if(deviceName.length() > 4) {
                                    owner.messageView.setText (owner.getResources().getString(R.string.Printer_not_paired_properly,deviceName));

                                }else {
                                    owner.messageView.setText (R.string.You_havent_chosen_any_printer_Check_to_ensure_the_printer_is_connected);

                                }
                            }
                            break;
                        }
                        case 98: {
                            // Statuses 98 and 95 differ only in the log label. A missing
                            // RECEIPT_PRINTER_MSG gives null, which a TextView shows as empty
                            // text.
                            String printerMessage = bundle.getString("RECEIPT_PRINTER_MSG");
                            LogUtil.log("PRINTER NOTI MSG : ",printerMessage);
                            owner.messageView.setText(printerMessage);
                            break;
                        }
                        case 95: {
                            String printerMessage = bundle.getString("RECEIPT_PRINTER_MSG");
                            LogUtil.log("PRINTER MSG : ",printerMessage);
                            owner.messageView.setText(printerMessage);
                            break;
                        }
                        // Statuses 80 and 99 run ActivityRunnable 2 on the activity's UI thread,
                        // show the message through app, and also put it in messageView.
                        case 80: {
                            // Only status 80 writes the error text to the debug log. Status 99
                            // goes straight to the UI steps.
                            DebugLog.log(owner.getResources().getString(R.string.Printer_error_Check_status));
                            ((BasePrintActivity)owner.activity).runOnUiThread(new ActivityRunnable(2, owner));
                            owner.app.showMessage((BasePrintActivity)owner.activity,owner.getResources().getString(R.string.Printer_error_Check_status));
                            owner.messageView.setText(R.string.Printer_error_Check_status);
                            break;
                        }
                        case 1: {
                            owner.messageView.setText(R.string.Your_printer_is_ready);
                            break;
                        }
                        case 99: {
                            ((BasePrintActivity)owner.activity).runOnUiThread(new ActivityRunnable(2, owner));
                            owner.app.showMessage((BasePrintActivity)owner.activity,owner.getResources().getString(R.string.Printer_connection_lost));
                            owner.messageView.setText(R.string.Printer_connection_lost);
                            break;
                        }
                        // Status 94 only logs and reports to analytics, and the text stays as it
                        // was.
                        case 94: {
                            DebugLog.log("Printer Uninitialized - " + owner.app.getDeviceType() + " - "+ owner.app.getPrinterType());
                            // A fresh Bundle carries the analytics parameters. It holds the same
                            // text as the debug line under CONTENT_TYPE and is sent as a
                            // SELECT_CONTENT event.
                            Bundle bundle2 = new Bundle();
                            bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Printer Uninitialized - " + owner.app.getDeviceType() + " - "+ owner.app.getPrinterType());
                            owner.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle2);
                            break;
                        }

                    }

                }

                break;
            default:
                // getInt returns 0 when the bundle has no BMS key, and 0 has no case, so such a
                // bundle changes nothing.
                Bundle bundle2 = (Bundle) t;
                if (bundle2 != null) {
                    DebugLog.log("BILLING_MANAGER Bundle : " + bundle2);
                    // BMS 4 or 5 clears premium and 6 or 7 sets it. Any other value leaves premium
                    // unchanged.
                    switch (bundle2.getInt("BMS")) {
                        case 4:
                        case 5:
                        {
                            owner.app.setPremium(false);
                            break;
                        }
                        case 6:
                        case 7:
                        {
                            owner.app.setPremium(true);
                            break;
                        }
                    }
                }

        }

    }
}
