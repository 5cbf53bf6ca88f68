/*
 * Turns printer status updates into screen and service reactions. Each update reaches onChanged as
 * a Bundle whose integer RECEIPT_PRINTER_STATUS selects the action, and the type fixed at
 * construction selects how payload is cast and which of its members are touched. The four screen
 * types write to statusText and may show messages or dialogs, while the default type drives
 * EscPosAndroidPrintService through reportErrorCode instead. In every type only status 3 starts a
 * print task, so printing follows a reported connection. Payload must already match type before
 * the first update arrives, because nothing checks it.
 */
package app.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;
import debug.DebugLog;
import app.callbacks.IntentPrintTask;
import app.printui.PrintTask;
import util.LogUtil;

import android.os.Bundle;

import androidx.lifecycle.Observer;

import com.selneno.escposprintservice.AndroidPrintHandler;
import com.selneno.escposprintservice.App;
import com.selneno.escposprintservice.DirectPdfPrintHandler;
import com.selneno.escposprintservice.IntentLinkHandler;
import com.selneno.escposprintservice.IntentPrintHandler;
import com.selneno.printservice.EscPosAndroidPrintService;
import com.selneno.escposprintservice.R;

/**
 * The app's printer-status observer on BluetoothPrinter.STATUS_EVENTS; type picks the screen or
 * service held in payload.
 */
public class AnalyticsBridge implements Observer
{
  /**
   * Cast without a check in onChanged, so its runtime class must fit type: AndroidPrintHandler for
   * 5, DirectPdfPrintHandler for 6, IntentLinkHandler for 7, IntentPrintHandler for 8 and
   * EscPosAndroidPrintService otherwise. A mismatch throws ClassCastException on the first
   * non-null update. It is not final, so it can be replaced later.
   */
  public Object payload;
  /**
   * Set once in the constructor; onChanged uses it to decide how to read payload.
   */
  public final int type;

  /**
   * Stores both values as given; the class of payload is only tested, by cast, when an update
   * arrives.
   */
  public AnalyticsBridge(int type, Object payload) {
    this.type = type;
    this.payload = payload;
  }

  /**
   * Every branch casts the update to Bundle, so any other class throws ClassCastException, and a
   * null update does nothing. Bundle.getInt yields 0 when RECEIPT_PRINTER_STATUS is absent, and
   * only type 8 maps 0 to a visible state.
   */
  @Override
  public void onChanged(Object statusUpdate) {
    Bundle statusExtras;
    switch (type) {
    // AndroidPrintHandler: 1 shows listen, 2 connecting, 3 connected and prints, 80 failed, and 94
    // to 99 go through the inner switch; any other code, including 0, is ignored.
    case 5: {
      statusExtras = (Bundle) statusUpdate;

      if (statusExtras != null)
      {

        DebugLog.log("Bundle : " + statusExtras);

        DebugLog.log("Bundle Status Code: " + statusExtras.getInt("RECEIPT_PRINTER_STATUS"));

        // The nested ifs test 1, 2, 3 and 80 before the switch, so the switch never sees those
        // values.
        int i = statusExtras.getInt("RECEIPT_PRINTER_STATUS");
        AndroidPrintHandler printScreen = (AndroidPrintHandler)payload;
        if (i != 1) {
          if (i != 2) {
            if (i != 3) 
            {
              if (i != 80) {
                switch (i) {
                  case 94: {
                    DebugLog.log("Printer Uninitialized - " + printScreen.app.getDeviceType() + " - " + printScreen.app.getPrinterType());

                    // A fresh Bundle carries the same device and printer type text as the log
                    // line, sent as a Firebase select_content event under content_type.
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("content_type", "Printer Uninitialized - " + printScreen.app.getDeviceType() + " - " + printScreen.app.getPrinterType());
                    printScreen.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle2);
                    break;
                  }
                  case 95: {
                    // The empty-string default keeps a missing message from reaching setText and
                    // showToast as null.
                    String message = statusExtras.getString("RECEIPT_PRINTER_MSG", "");
                    LogUtil.log("PRINTER ERR MSG : ", message);
                    printScreen.statusText.setText(message);
                    printScreen.showToast(message);
                    break;
                  }
                  case 96:
                    printScreen.statusText.setText(R.string.printer_state_selected);
                    break;
                  case 97:
                    // Code 97 changes no text; it only hands RECEIPT_PRINTER_NAME to
                    // setPrinterMac, which receives null if the key is absent.
                    printScreen.app.setPrinterMac(statusExtras.getString("RECEIPT_PRINTER_NAME"));
                    break;
                  case 98: {
                    String message = statusExtras.getString("RECEIPT_PRINTER_MSG", "");
                    LogUtil.log("PRINTER NOTI MSG : ", message);
                    printScreen.statusText.setText(message);
                    break;
                  }
                  case 99:
                    printScreen.statusText.setText(R.string.printer_state_none);
                    break;
                  default:
                    break;
                }
              } else {
                // Failure (80) reaches the user three ways at once, through App.showMessage, the
                // status line and a toast, after the same string is logged.
                DebugLog.log(printScreen.getResources().getString(R.string.printer_state_failed));
                App.showMessage(printScreen, printScreen.getResources().getString(R.string.printer_state_failed));
                printScreen.statusText.setText(R.string.printer_state_failed);
                printScreen.showToast(printScreen.getString(R.string.printer_state_failed));
              }
            }
            else
            {
                printScreen.statusText.setText(R.string.printer_state_connected);
                // Printing starts only here, after status 3 has set the connected text; a repeated
                // status 3 would start another PrintTask.
                new PrintTask(printScreen, 2).execute(null);
            }
          }
          else 
          {
              printScreen.statusText.setText(R.string.printer_state_connecting);
          }
        }
        else 
        {
          printScreen.statusText.setText(R.string.printer_state_listen);
        }
      }

      break;
    }
    // DirectPdfPrintHandler: same code map as type 5, except that 94 is only logged with no
    // analytics event, 99 has no case and leaves the text unchanged, and 3 shows
    // printing_in_progress and starts PrintTask with 3 rather than 2.
    case 6: {
      statusExtras = (Bundle)statusUpdate;

      if (statusExtras != null)
      {

        DebugLog.log("Bundle : " + statusExtras);

        DebugLog.log("Bundle Status Code: " + statusExtras.getInt("RECEIPT_PRINTER_STATUS"));

        int i = statusExtras.getInt("RECEIPT_PRINTER_STATUS");
        DirectPdfPrintHandler pdfScreen = (DirectPdfPrintHandler)payload;

        if (i != 1) {
          if (i != 2) {
            if (i != 3) {
              if (i != 80) {
                switch (i) {
                  case 94:
                    DebugLog.log("Printer Uninitialized - " + pdfScreen.app.getDeviceType() + " - " + pdfScreen.app.getPrinterType());
                    break;
                  case 95: {
                    String message = statusExtras.getString("RECEIPT_PRINTER_MSG", "");
                    LogUtil.log("PRINTER ERR MSG : ", message);
                    pdfScreen.statusText.setText(message);
                    // Errors on this screen go through its showMessage instead of a toast.
                    pdfScreen.showMessage(message);
                    break;
                  }
                  case 96:
                    pdfScreen.statusText.setText(R.string.printer_state_selected);
                    break;
                  case 97:
                    pdfScreen.app.setPrinterMac(statusExtras.getString("RECEIPT_PRINTER_NAME"));
                    break;
                  case 98: {
                    String message = statusExtras.getString("RECEIPT_PRINTER_MSG", "");
                    LogUtil.log("PRINTER NOTI MSG : ", message);
                    pdfScreen.statusText.setText(message);
                    break;
                  }
                  default:
                    break;
                }
              } else {
                DebugLog.log(pdfScreen.getResources().getString(R.string.printer_state_failed));
                pdfScreen.statusText.setText(R.string.printer_state_failed);
                pdfScreen.showMessage(pdfScreen.getResources().getString(R.string.printer_state_failed));
              }
            } else {
              pdfScreen.statusText.setText(R.string.printing_in_progress);
              new PrintTask(pdfScreen, 3).execute(null);
            }

          } else {
            pdfScreen.statusText.setText(R.string.printer_state_connecting);

          }

        } else {
          pdfScreen.statusText.setText(R.string.printer_state_listen);
        }

      }
      break;
    }
    // IntentLinkHandler: 95 shows an error dialog but leaves statusText as it was, 99 sets
    // printer_state_none and also opens a dialog, and 94 and 97 pass every test with no effect.
    case 7: {
      statusExtras = (Bundle) statusUpdate;
      if (statusExtras != null)
      {

        DebugLog.log("Bundle : " + statusExtras.toString());

        DebugLog.log("Bundle Status Code: " + statusExtras.getInt("RECEIPT_PRINTER_STATUS"));

        int bundleStatus = statusExtras.getInt("RECEIPT_PRINTER_STATUS");
        IntentLinkHandler linkScreen = (IntentLinkHandler)payload;


        if (bundleStatus != 1) {
          if (bundleStatus != 2) {
            if (bundleStatus != 3) {
              if (bundleStatus != 80) {
                if (bundleStatus != 95) {
                  if (bundleStatus != 96) {
                    if (bundleStatus != 98) {
                      if (bundleStatus == 99) {
                        linkScreen.statusText.setText(linkScreen.getString(R.string.printer_state_none));
                        linkScreen.showErrorDialog(linkScreen.getString(R.string.printer_state_none));
                      }
                    } else {
                      DebugLog.log("NOTI : " + statusExtras.getString("RECEIPT_PRINTER_MSG"));
                      linkScreen.statusText.setText(statusExtras.getString("RECEIPT_PRINTER_MSG"));
                    }
                  } else {
                    linkScreen.statusText.setText(R.string.printer_state_selected);
                  }

                } else {
                  // getString has no default here, so an absent message passes null to
                  // showErrorDialog.
                  String bundleToastMsg = statusExtras.getString("RECEIPT_PRINTER_MSG");

                  linkScreen.showErrorDialog(bundleToastMsg);

                }

              } else {
                linkScreen.statusText.setText(linkScreen.getResources().getString(R.string.printer_state_failed));
                linkScreen.showErrorDialog(linkScreen.getString(R.string.printer_state_failed));
              }

            } else {
              linkScreen.statusText.setText(R.string.printer_state_connected);
              // Uses app.callbacks.PrintTask, a different class from the imported
              // app.printui.PrintTask used by the other branches.
              new app.callbacks.PrintTask(linkScreen, 2).execute(null);

            }

          } else {
            linkScreen.statusText.setText(R.string.printer_state_connecting);

          }

        } else {
          linkScreen.statusText.setText(R.string.printer_state_listen);

        }

      }
      break;
    }
    // IntentPrintHandler is the only type that tests 0: a Bundle holding only RECEIPT_PRINTER_MSG
    // gives bundleStatus 0 and ends at printer_state_none. 95 shows the message and sets it as
    // status, 98 only sets it, and 94 and 97 are ignored.
    case 8: {
      statusExtras = (Bundle) statusUpdate;
      if (statusExtras != null)
      {

        DebugLog.log("Bundle : " + statusExtras.toString());

        DebugLog.log("Bundle Status Code: " + statusExtras.getInt("RECEIPT_PRINTER_STATUS"));

        int bundleStatus = statusExtras.getInt("RECEIPT_PRINTER_STATUS");
        IntentPrintHandler intentScreen = (IntentPrintHandler)payload;



        if (bundleStatus != 0) {
          if (bundleStatus != 1) {
            if (bundleStatus != 2) {
              if (bundleStatus != 3) {
                if (bundleStatus != 80) {
                  if (bundleStatus != 95) {
                    if (bundleStatus != 96) {
                      if (bundleStatus != 98) {
                        if (bundleStatus == 99) {
                          intentScreen.statusText.setText(intentScreen.getResources().getString(R.string.printer_state_none));


                        }

                      } else {
                        String bundleToastMsg = statusExtras.getString("RECEIPT_PRINTER_MSG");
                        intentScreen.statusText.setText(bundleToastMsg);


                      }

                    } else {
                      intentScreen.statusText.setText(R.string.printer_state_selected);

                    }

                  } else {
                    String bundleToastMsg = statusExtras.getString("RECEIPT_PRINTER_MSG");
                    intentScreen.statusText.setText(bundleToastMsg);
                    intentScreen.showMessage(bundleToastMsg);

                  }

                } else {
                  intentScreen.statusText.setText(intentScreen.getResources().getString(R.string.printer_state_failed));

                }

              } else {
                intentScreen.statusText.setText(R.string.printer_state_connected);
                // IntentPrintTask with 2 is the print job for this screen, started once the
                // connected text is shown.
                new IntentPrintTask(intentScreen, 2).execute(null);

              }

            } else {
              intentScreen.statusText.setText(R.string.printer_state_connecting);

            }

          } else {

            intentScreen.statusText.setText(R.string.printer_state_listen);

          }

        } else {

          intentScreen.statusText.setText(R.string.printer_state_none);

        }

      }
      break;
    }

    // Any other type treats payload as EscPosAndroidPrintService and updates no UI: 3 starts
    // PrintTask with 5, 80 passes 9 to reportErrorCode, 95 and 99 pass 7, 94 sends the analytics
    // event and 98 only logs. 1, 2, 96 and 97 are ignored.
    default: {
      statusExtras = (Bundle)statusUpdate;
      if (statusExtras != null)
      {
        DebugLog.log("Bundle : " + statusExtras);

        DebugLog.log("Bundle Status Code: " + statusExtras.getInt("RECEIPT_PRINTER_STATUS"));
        
        int i = statusExtras.getInt("RECEIPT_PRINTER_STATUS");
        EscPosAndroidPrintService printService = (EscPosAndroidPrintService)payload;
        
        if (i != 3) {
          if (i != 80) {
            if (i != 94) {
              if (i != 95) {
                if (i != 98) {
                  if (i == 99) {
                    printService.reportErrorCode(7);
                  }
                } else {
                  LogUtil.log("PRINTER NOTI MSG : ", statusExtras.getString("RECEIPT_PRINTER_MSG", ""));
                }
              } else {
                LogUtil.log("PRINTER ERR MSG : ", statusExtras.getString("RECEIPT_PRINTER_MSG", ""));
                printService.reportErrorCode(7);
              } 
            } else {
              DebugLog.log("Printer Uninitialized - " + printService.app.getDeviceType() + " - " + printService.app.getPrinterType());

              Bundle bundle2 = new Bundle();
              bundle2.putString("content_type", "Printer Uninitialized - " + printService
                  .app.getDeviceType() + " - " + printService.app
                  .getPrinterType());
              printService.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle2);
            } 
          } else {
            DebugLog.log(printService.getResources().getString(R.string.printer_state_failed));
            printService.reportErrorCode(9);
          }
        } else {
          new PrintTask(printService, 5).execute(null);
        } 
      }
    }
    }
  }
}

