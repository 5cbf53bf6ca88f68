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
  public Object payload;
  /**
   * Set once in the constructor; onChanged uses it to decide how to read payload.
   */
  public final int type;

  public AnalyticsBridge(int i, Object obj) {
    this.type = i;
    this.payload = obj;
  }

  /**
   * type picks the receiver in payload: 5 AndroidPrintHandler, 6 DirectPdfPrintHandler, 7
   * IntentLinkHandler, 8 IntentPrintHandler, any other EscPosAndroidPrintService. A null bundle is
   * ignored. A missing RECEIPT_PRINTER_STATUS reads as 0, which only type 8 handles; unknown codes
   * do nothing.
   */
  @Override
  public void onChanged(Object obj) {
    Bundle bundel;
    switch (type) {
    case 5: {
      bundel = (Bundle) obj;

      if (bundel != null)
      {

        DebugLog.log("Bundle : " + bundel);

        DebugLog.log("Bundle Status Code: " + bundel.getInt("RECEIPT_PRINTER_STATUS"));

        // Status 3 starts a new print task, and 94 also records an analytics event.
        int i = bundel.getInt("RECEIPT_PRINTER_STATUS");
        AndroidPrintHandler _this = (AndroidPrintHandler)payload;
        if (i != 1) {
          if (i != 2) {
            if (i != 3) 
            {
              if (i != 80) {
                switch (i) {
                  case 94: {
                    DebugLog.log("Printer Uninitialized - " + _this.app.getDeviceType() + " - " + _this.app.getPrinterType());

                    Bundle bundle2 = new Bundle();
                    bundle2.putString("content_type", "Printer Uninitialized - " + _this.app.getDeviceType() + " - " + _this.app.getPrinterType());
                    _this.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle2);
                    break;
                  }
                  case 95: {
                    // The "" default keeps message non-null for the text view and toast.
                    String message = bundel.getString("RECEIPT_PRINTER_MSG", "");
                    LogUtil.log("PRINTER ERR MSG : ", message);
                    _this.statusText.setText(message);
                    _this.showToast(message);
                    break;
                  }
                  case 96:
                    _this.statusText.setText(R.string.printer_state_selected);
                    break;
                  case 97:
                    // The RECEIPT_PRINTER_NAME value is stored through setPrinterMac.
                    _this.app.setPrinterMac(bundel.getString("RECEIPT_PRINTER_NAME"));
                    break;
                  case 98: {
                    String message = bundel.getString("RECEIPT_PRINTER_MSG", "");
                    LogUtil.log("PRINTER NOTI MSG : ", message);
                    _this.statusText.setText(message);
                    break;
                  }
                  case 99:
                    _this.statusText.setText(R.string.printer_state_none);
                    break;
                  default:
                    break;
                }
              } else {
                DebugLog.log(_this.getResources().getString(R.string.printer_state_failed));
                App.showMessage(_this, _this.getResources().getString(R.string.printer_state_failed));
                _this.statusText.setText(R.string.printer_state_failed);
                _this.showToast(_this.getString(R.string.printer_state_failed));
              }
            }
            else
            {
                _this.statusText.setText(R.string.printer_state_connected);
                new PrintTask(_this, 2).post2(null);
            }
          }
          else 
          {
              _this.statusText.setText(R.string.printer_state_connecting);
          }
        }
        else 
        {
          _this.statusText.setText(R.string.printer_state_listen);
        }
      }

      break;
    }
    case 6: {
      bundel = (Bundle)obj;

      if (bundel != null)
      {

        DebugLog.log("Bundle : " + bundel);

        DebugLog.log("Bundle Status Code: " + bundel.getInt("RECEIPT_PRINTER_STATUS"));

        // Same codes as type 5, but 3 starts task mode 3, 94 is only logged and 99 has no branch.
        int i = bundel.getInt("RECEIPT_PRINTER_STATUS");
        DirectPdfPrintHandler _that = (DirectPdfPrintHandler)payload;

        if (i != 1) {
          if (i != 2) {
            if (i != 3) {
              if (i != 80) {
                switch (i) {
                  case 94:
                    DebugLog.log("Printer Uninitialized - " + _that.app.getDeviceType() + " - " + _that.app.getPrinterType());
                    break;
                  case 95: {
                    String message = bundel.getString("RECEIPT_PRINTER_MSG", "");
                    LogUtil.log("PRINTER ERR MSG : ", message);
                    _that.statusText.setText(message);
                    _that.showMessage(message);
                    break;
                  }
                  case 96:
                    _that.statusText.setText(R.string.printer_state_selected);
                    break;
                  case 97:
                    _that.app.setPrinterMac(bundel.getString("RECEIPT_PRINTER_NAME"));
                    break;
                  case 98: {
                    String message = bundel.getString("RECEIPT_PRINTER_MSG", "");
                    LogUtil.log("PRINTER NOTI MSG : ", message);
                    _that.statusText.setText(message);
                    break;
                  }
                  default:
                    break;
                }
              } else {
                DebugLog.log(_that.getResources().getString(R.string.printer_state_failed));
                _that.statusText.setText(R.string.printer_state_failed);
                _that.showMessage(_that.getResources().getString(R.string.printer_state_failed));
              }
            } else {
              _that.statusText.setText(R.string.printing_in_progress);
              new PrintTask(_that, 3).post2(null);
            }

          } else {
            _that.statusText.setText(R.string.printer_state_connecting);

          }

        } else {
          _that.statusText.setText(R.string.printer_state_listen);
        }

      }
      break;
    }
    case 7: {
      bundel = (Bundle) obj;
      if (bundel != null)
      {

        DebugLog.log("Bundle : " + bundel.toString());

        DebugLog.log("Bundle Status Code: " + bundel.getInt("RECEIPT_PRINTER_STATUS"));

        // Unlike the other types, 95 and 98 read RECEIPT_PRINTER_MSG without a default, so they
        // may pass null on.
        int bundleStatus = bundel.getInt("RECEIPT_PRINTER_STATUS");
        IntentLinkHandler _that = (IntentLinkHandler)payload;


        if (bundleStatus != 1) {
          if (bundleStatus != 2) {
            if (bundleStatus != 3) {
              if (bundleStatus != 80) {
                if (bundleStatus != 95) {
                  if (bundleStatus != 96) {
                    if (bundleStatus != 98) {
                      if (bundleStatus == 99) {
                        _that.statusText.setText(_that.getString(R.string.printer_state_none));
                        _that.showErrorDialog(_that.getString(R.string.printer_state_none));
                      }
                    } else {
                      DebugLog.log("NOTI : " + bundel.getString("RECEIPT_PRINTER_MSG"));
                      _that.statusText.setText(bundel.getString("RECEIPT_PRINTER_MSG"));
                    }
                  } else {
                    _that.statusText.setText(R.string.printer_state_selected);
                  }

                } else {
                  // 95 shows the message in a dialog only; the status text keeps its previous
                  // value.
                  String bundleToastMsg = bundel.getString("RECEIPT_PRINTER_MSG");
                  int bundleStatus2 = IntentLinkHandler.defaultFlag;

                  _that.showErrorDialog(bundleToastMsg);

                }

              } else {
                _that.statusText.setText(_that.getResources().getString(R.string.printer_state_failed));
                _that.showErrorDialog(_that.getString(R.string.printer_state_failed));
              }

            } else {
              _that.statusText.setText(R.string.printer_state_connected);
              new app.callbacks.PrintTask(_that, 2).post2(null);

            }

          } else {
            _that.statusText.setText(R.string.printer_state_connecting);

          }

        } else {
          _that.statusText.setText(R.string.printer_state_listen);

        }

      }
      break;
    }
    case 8: {
      bundel = (Bundle) obj;
      if (bundel != null)
      {

        DebugLog.log("Bundle : " + bundel.toString());

        DebugLog.log("Bundle Status Code: " + bundel.getInt("RECEIPT_PRINTER_STATUS"));

        int bundleStatus = bundel.getInt("RECEIPT_PRINTER_STATUS");
        IntentPrintHandler _that = (IntentPrintHandler)payload;



        // Status 0, which a missing key also yields, shows the same text as 99 here.
        if (bundleStatus != 0) {
          if (bundleStatus != 1) {
            if (bundleStatus != 2) {
              if (bundleStatus != 3) {
                if (bundleStatus != 80) {
                  if (bundleStatus != 95) {
                    if (bundleStatus != 96) {
                      if (bundleStatus != 98) {
                        if (bundleStatus == 99) {
                          _that.statusText.setText(_that.getResources().getString(R.string.printer_state_none));


                        }

                      } else {
                        String bundleToastMsg = bundel.getString("RECEIPT_PRINTER_MSG");
                        _that.statusText.setText(bundleToastMsg);


                      }

                    } else {
                      _that.statusText.setText(R.string.printer_state_selected);

                    }

                  } else {
                    String bundleToastMsg = bundel.getString("RECEIPT_PRINTER_MSG");
                    _that.statusText.setText(bundleToastMsg);
                    _that.showMessage(bundleToastMsg);

                  }

                } else {
                  _that.statusText.setText(_that.getResources().getString(R.string.printer_state_failed));

                }

              } else {
                _that.statusText.setText(R.string.printer_state_connected);
                new IntentPrintTask(_that, 2).post2(null);

              }

            } else {
              _that.statusText.setText(R.string.printer_state_connecting);

            }

          } else {

            _that.statusText.setText(R.string.printer_state_listen);

          }

        } else {

          _that.statusText.setText(R.string.printer_state_none);

        }

      }
      break;
    }

    default: {
      bundel = (Bundle)obj;
      if (bundel != null)
      {
        DebugLog.log("Bundle : " + bundel);

        DebugLog.log("Bundle Status Code: " + bundel.getInt("RECEIPT_PRINTER_STATUS"));
        
        // Here 3 starts task mode 5, 80 reports error code 9, and 95 and 99 report 7; statuses 1
        // and 2 are ignored.
        int i = bundel.getInt("RECEIPT_PRINTER_STATUS");
        EscPosAndroidPrintService _another = (EscPosAndroidPrintService)payload;
        
        if (i != 3) {
          if (i != 80) {
            if (i != 94) {
              if (i != 95) {
                if (i != 98) {
                  if (i == 99) {
                    _another.reportErrorCode(7);
                  }
                } else {
                  LogUtil.log("PRINTER NOTI MSG : ", bundel.getString("RECEIPT_PRINTER_MSG", ""));
                }
              } else {
                LogUtil.log("PRINTER ERR MSG : ", bundel.getString("RECEIPT_PRINTER_MSG", ""));
                _another.reportErrorCode(7);
              } 
            } else {
              DebugLog.log("Printer Uninitialized - " + _another.app.getDeviceType() + " - " + _another.app.getPrinterType());

              Bundle bundle2 = new Bundle();
              bundle2.putString("content_type", "Printer Uninitialized - " + _another
                  .app.getDeviceType() + " - " + _another.app
                  .getPrinterType());
              _another.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle2);
            } 
          } else {
            DebugLog.log(_another.getResources().getString(R.string.printer_state_failed));
            _another.reportErrorCode(9);
          }
        } else {
          new PrintTask(_another, 5).post2(null);
        } 
      }
    }
    }
  }
}

