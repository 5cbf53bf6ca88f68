/*
 * LiveData observer for a BasePrintActivity, where mode picks which Bundle key it reads. Mode 0
 * maps the RECEIPT_PRINTER_STATUS code to text on the host's messageView. It starts a PrintTask
 * when code 3 reports a connection, shows failure or cancel messages for codes 80 and 99, and logs
 * an analytics event for code 94. Any other mode reads BMS and sets the app's premium flag. Null
 * bundles and unlisted codes change nothing.
 */
package app.printui;

import com.google.firebase.analytics.FirebaseAnalytics;
import android.os.Bundle;

import androidx.lifecycle.Observer;

import com.selneno.escposprintservice.App;
import com.selneno.escposprintservice.R;

import debug.DebugLog;
import app.runnables.ActivityRunnable;
import util.LogUtil;

public final class PrinterStatusObserver implements Observer {
    public final BasePrintActivity host;
    public final int mode;

    public PrinterStatusObserver(BasePrintActivity host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void onChanged(Object object) {
        switch (this.mode)
        {
            case 0:
                String receiptPrinterName;
                Bundle bundle = (Bundle)object;
                // LiveData may deliver null, and in that case nothing is logged or shown.
                if (bundle != null) {
                    DebugLog.log("Bundle : " + bundle);
                    DebugLog.log("Bundle Status Code: " + bundle.getInt("RECEIPT_PRINTER_STATUS"));
                    // getInt returns 0 for a missing key, so a bundle without a status code is
                    // handled like code 0 and shows print canceled.
                    switch (bundle.getInt("RECEIPT_PRINTER_STATUS"))
                    {
                        case 0:
                            host.messageView.setText(R.string.show_print_canceled);
                            return;
                        case 1:
                            host.messageView.setText(R.string.note_connection_creation_failed);
                            return;
                        case 2:
                            host.messageView.setText(R.string.requesting_permission);
                            return;
                        case 3:
                            // The shared count is passed before it is incremented, so the first
                            // connection passes 0 and the next one passes 1.
                            StringBuilder s = new StringBuilder("Connected to Printer");
                            // connectionCount is static, so this counter is shared across all
                            // activity instances and counts every connection.
                            LogUtil.appendAndLog(BasePrintActivity.connectionCount, s);
                            BasePrintActivity.connectionCount += 1;
                            host.messageView.setText(R.string.note_connected_to_printer);
                            // A successful connection is what starts printing: PrintTask mode 0 is
                            // executed for the host with a null argument.
                            new PrintTask(host, 0).execute(null);
                            return;

                        case 80:
                            DebugLog.log(host.getResources().getString(R.string.show_print_failed));
                            ((BasePrintActivity)host.activity).runOnUiThread(new ActivityRunnable(1, host));
                            BasePrintActivity hostActivity = (BasePrintActivity)host.activity;
                            String failedText = host.getResources().getString(R.string.show_print_failed);
                            // The failure text is shown twice, once through App.showMessage and
                            // once on messageView.
                            App.showMessage(hostActivity, failedText);
                            host.messageView.setText(R.string.show_print_failed);
                            return;

                        case 94:
                            // Code 94 leaves messageView unchanged. It only records the device and
                            // printer types to the debug log and sends them as the content_type of
                            // a Firebase SELECT_CONTENT event.
                            DebugLog.log("Printer Uninitialized - " + host.app.getDeviceType() + " - " + host.app.getPrinterType());
                            Bundle analyticsParams = new Bundle();
                            analyticsParams.putString("content_type", "Printer Uninitialized - " + host.app.getDeviceType() + " - " + host.app.getPrinterType());
                            host.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsParams);
                            return;
                        case 95:
                            // Codes 95 and 98 show the printer-supplied RECEIPT_PRINTER_MSG text
                            // as it is; a missing key yields null, which the TextView displays as
                            // empty text.
                            String bundle2 = bundle.getString("RECEIPT_PRINTER_MSG");
                            LogUtil.log("PRINTER MSG : ", bundle2);
                            host.messageView.setText(bundle2);
                            return;
                        case 96:
                            host.messageView.setText(R.string.ask_printer_register);
                            return;
                        case 97:
                            receiptPrinterName = bundle.getString("RECEIPT_PRINTER_NAME");
                            if (receiptPrinterName == null) {
                                return;
                            }
                            // A name of five or more characters is formatted into the prompt,
                            // while a name of four characters or fewer falls back to the generic
                            // prompt; a null name returns earlier and leaves messageView
                            // unchanged.
                            if (receiptPrinterName.length() > 4) {
                                host.messageView.setText(host.getResources().getString(R.string.show_ask_printer_connect, new Object[]{receiptPrinterName}));
                                return;
                            } else {
                                host.messageView.setText(R.string.ask_printer_connect);
                                return;
                            }
                        case 98:
                            String printerNotice = bundle.getString("RECEIPT_PRINTER_MSG");
                            LogUtil.log("PRINTER NOTI MSG : ", printerNotice);
                            host.messageView.setText(printerNotice);
                            return;
                        case 99:
                            ((BasePrintActivity)host.activity).runOnUiThread(new ActivityRunnable(1, host));
                            BasePrintActivity activity = (BasePrintActivity)host.activity;
                            String text = host.getResources().getString(R.string.show_print_canceled);
                            App.showMessage(activity, text);

                            host.messageView.setText(R.string.show_print_canceled);
                            return;

                    }
                } 
                return;
            default:
                Bundle bundle4 = (Bundle)object;
                if (bundle4 != null) {
                    DebugLog.log("BILLING_MANAGER Bundle : " + bundle4);
                    // BMS codes 4 and 5 clear premium and codes 6 and 7 set it. Any other value,
                    // including 0 from a missing key, changes nothing.
                    switch (bundle4.getInt("BMS"))
                    {
                        case 4:
                            host.app.setPremium(false);
                            return;
                        case 5:
                            host.app.setPremium(false);
                            return;
                        case 6:
                            host.app.setPremium(true);
                            return;
                        case 7:
                            host.app.setPremium(true);
                            return;
                    }

                } 

        }
    }
}
