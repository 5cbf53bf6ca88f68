/*
 * Watches WebView page loads for two hosts. Kinds 0 and 1 belong to IntentPrintHandler and hand a
 * finished page to its onPageLoaded. Any other kind belongs to IntentLinkHandler: it turns the
 * configured printer width into thermal page attributes and then runs app.print.tasks.PrintTask
 * kind 3 on the UI thread. The host is stored as AppCompatActivity and cast per kind, so a host of
 * the wrong class throws ClassCastException. Errors are only logged for kinds 0 and 2, and kind 1
 * keeps every link navigation inside the WebView.
 */
package app.callbacks;

import android.print.PrintAttributes;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selneno.escposprintservice.IntentLinkHandler;
import com.selneno.escposprintservice.IntentPrintHandler;

import app.print.tasks.PrintTask;
import debug.DebugLog;
import util.LogUtil;

public final class PrintWebViewClient extends WebViewClient {
   public final int kind;
   public final androidx.appcompat.app.AppCompatActivity host;

   public PrintWebViewClient(androidx.appcompat.app.AppCompatActivity host, int kind) {
      super();
      this.kind = kind;
      this.host = host;
   }


   @Override
   public void onPageFinished(WebView view, String url) {
      switch(this.kind) {
      case 0:
         LogUtil.log("page finished loading ", url);
         IntentPrintHandler.onPageLoaded((IntentPrintHandler)this.host);
         break;
      case 1:
         LogUtil.log("page finished loading ", url);
         IntentPrintHandler.onPageLoaded((IntentPrintHandler)this.host);
         break;
      default:
         LogUtil.log("page finished loading ", url);
         IntentLinkHandler linkHandler = (IntentLinkHandler)this.host;
         int printerWidth = linkHandler.app.getPrinterWidth();
         int printerSize = linkHandler.app.getPrinterSizeUnset();
         DebugLog.log("Printer Size : " + printerWidth);
         // Page size in mils for the printer's dot width and paper mode
         int widthMils;
         int heightMils;
         // Width and height are in mils, thousandths of an inch, as MediaSize expects. Widths 576
         // and 832, and any width not matched, also branch on printerSize. For example, 576 with
         // size 0 gives 8793 by 12488, and 576 with size 1 gives 3606 by 11693. An unmatched width
         // with a size other than 0 falls back to 2660 by 11693.
         switch(printerWidth) {
         case 336:
            widthMils = 2734;
            heightMils = 11693;
            break;
         case 512:
            widthMils = 3711;
            heightMils = 11693;
            break;
         case 576:
            switch(printerSize) {
            case 0:
               widthMils = 8793;
               heightMils = 12488;
               break;
            case 1:
               widthMils = 3606;
               heightMils = 11693;
               break;
            default:
               widthMils = 2660;
               heightMils = 11693;
            }
            break;
         case 728:
            widthMils = 4911;
            heightMils = 11693;
            break;
         case 832:
            switch(printerSize) {
            case 0:
               widthMils = 12348;
               heightMils = 12488;
               break;
            case 1:
               widthMils = 4867;
               heightMils = 11693;
               break;
            default:
               widthMils = 2660;
               heightMils = 11693;
            }
            break;
         default:
            switch(printerSize) {
            case 0:
               heightMils = 12488;
               widthMils = 6126;
               break;
            default:
               widthMils = 2660;
               heightMils = 11693;
            }
         }

         DebugLog.log("iWidthMils : " + widthMils);
         DebugLog.log("iHeightMils : " + heightMils);
         PrintAttributes.MediaSize mediaSize = new PrintAttributes.MediaSize("Default", "Thermal Paper", widthMils, heightMils);
         // A fixed 203 by 203 dpi resolution goes with monochrome color and no margins; the two
         // Default strings are the id and the label.
         PrintAttributes.Resolution resolution = new PrintAttributes.Resolution("Default", "Default", 203, 203);
         PrintAttributes attributes = (new PrintAttributes.Builder()).setMediaSize(mediaSize).setResolution(resolution).setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
         // This PrintTask is the app.print.tasks one, not the loader in this package, and it runs
         // as a Runnable on the UI thread.
         linkHandler.runOnUiThread(new PrintTask(linkHandler, 3, attributes));
      }
   }

   @Override
   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      switch(this.kind) {
      case 0:
         LogUtil.log("Error : ", description);
         break;
      case 2:
         LogUtil.log("Error : ", description);
         break;
      default:
         super.onReceivedError(view, errorCode, description, failingUrl);
      }
   }

   @Override
   public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      switch(this.kind) {
      case 0:
         // Forwards to the older overload, so kinds 0 and 2 log the same way for both callbacks.
         this.onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
         break;
      case 2:
         this.onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
         break;
      default:
         super.onReceivedError(view, request, error);
      }
   }

   @Override
   public boolean shouldOverrideUrlLoading(WebView view, String url) {
      boolean handled;
      switch(this.kind) {
      case 1:
         handled = false;
         break;
      default:
         handled = super.shouldOverrideUrlLoading(view, url);
      }

      return handled;
   }
}
