/*
 * Runs one of four print-related actions, chosen by the kind given at construction, against a
 * target object whose expected type depends on that kind. Kinds 1 and 2 show a dialog with the
 * app's title and icon. The dialog cannot be cancelled, and its message comes from the payload.
 * Its OK button gets a listener built from the handler and a fixed code. Kinds 3 and 4 lay out the
 * handler's WebView through a print document adapter, aiming at a timestamped PDF name in the
 * app's files directory. They then start a FileWatcher on that directory.
 */
package app.print.tasks;

import android.app.AlertDialog;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import app.callbacks.AndroidPrintHandlerDialogListener;
import app.callbacks.DirectPdfPrintDialogListener;
import app.callbacks.FileWatcher;
import com.selneno.escposprintservice.AndroidPrintHandler;
import com.selneno.escposprintservice.DirectPdfPrintHandler;
import com.selneno.escposprintservice.IntentLinkHandler;
import com.selneno.escposprintservice.IntentPrintHandler;
import com.selneno.escposprintservice.R;
import debug.DebugLog;
import printing.LayoutWriteCallback;
import shape.PrintOwner;

public final class PrintTask implements Runnable {
    /**
     * Cast by kind: AndroidPrintHandler for 1, DirectPdfPrintHandler for 2, IntentLinkHandler for
     * 3, IntentPrintHandler for 4; a mismatched type throws ClassCastException in run().
     */
    public final Object target;
    /**
     * A String message for kinds 1 and 2, and the PrintAttributes used for layout for kinds 3 and
     * 4.
     */
    public final Object payload;
    public final int kind;

    public PrintTask(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Any kind other than 1 to 4 matches no case, so run() does nothing.
        switch (this.kind) {
            case 1:
                final AndroidPrintHandler androidPrintHandler = (AndroidPrintHandler) this.target;
                final String message = (String) this.payload;
                int androidInitialMode = AndroidPrintHandler.initialMode;
                // getClass() throws NullPointerException here if the target is null, before any
                // dialog is built.
                androidPrintHandler.getClass();
                DebugLog.trace();
                AlertDialog.Builder builder = new AlertDialog.Builder(androidPrintHandler);
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.drawable.brand_icon);
                // With cancel disabled, back or outside taps do not dismiss the dialog, so the OK
                // listener is the way out.
                builder.setCancelable(false);
                builder.setMessage(message);
                // This listener is built with code 5, while the kind 2 dialog passes 4 to its own
                // listener type.
                builder.setPositiveButton(android.R.string.ok, new AndroidPrintHandlerDialogListener(androidPrintHandler, 5));
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            case 2:
                DirectPdfPrintHandler directPdfPrintHandler = (DirectPdfPrintHandler) this.target;
                final String directMessage = (String) this.payload;
                directPdfPrintHandler.getClass();
                DebugLog.trace();
                AlertDialog.Builder messageBuilder = new AlertDialog.Builder(directPdfPrintHandler);
                messageBuilder.setTitle(R.string.app_name);
                messageBuilder.setIcon(R.drawable.brand_icon);
                messageBuilder.setCancelable(false);
                messageBuilder.setMessage(directMessage);
                messageBuilder.setPositiveButton(android.R.string.ok, new DirectPdfPrintDialogListener(directPdfPrintHandler, 4));
                final AlertDialog messageDialog = messageBuilder.create();
                messageDialog.show();
                break;
            case 3:
                IntentLinkHandler intentLinkHandler = (IntentLinkHandler) this.target;
                PrintAttributes printAttrs = (PrintAttributes) this.payload;
                intentLinkHandler.getClass();
                DebugLog.trace();
                // Builds the job name from the app name resource plus " Document".
                String linkJobName = intentLinkHandler.getString(R.string.app_name) + " Document";
                PrintOwner printOwner = new PrintOwner(printAttrs);
                // The name embeds the current time in milliseconds, e.g. 123 gives "tpf_123.pdf".
                // It is stored on the handler so later steps share it, and two runs in the same
                // millisecond produce the same name.
                intentLinkHandler.tempPrintFileName = "tpf_" + System.currentTimeMillis() + ".pdf";
                DebugLog.log("tpf : " + intentLinkHandler.tempPrintFileName);
                PrintDocumentAdapter printDocumentAdapter = intentLinkHandler.webView.createPrintDocumentAdapter(linkJobName);
                // oldAttributes is null, so this counts as a first layout; the cancellation signal
                // and extras are null too. The callback receives the adapter, the files directory
                // and the temp name.
                printDocumentAdapter.onLayout((PrintAttributes) null, printAttrs, null, new LayoutWriteCallback(printOwner, printDocumentAdapter, intentLinkHandler.getFilesDir(), intentLinkHandler.tempPrintFileName), null);
                // Watches the same files directory the PDF name points into, with flag 0. The new
                // watcher replaces the handler's previous pdfWatcher reference.
                intentLinkHandler.pdfWatcher = new FileWatcher(intentLinkHandler, intentLinkHandler.getFilesDir().getAbsolutePath(), 0);
                intentLinkHandler.pdfWatcher.startWatching();
                break;
            case 4:
                IntentPrintHandler intentPrintHandler = (IntentPrintHandler) this.target;
                PrintAttributes pageAttributes = (PrintAttributes) this.payload;
                intentPrintHandler.getClass();
                DebugLog.trace();
                String intentJobName = intentPrintHandler.getString(R.string.app_name) + " Document";
                PrintOwner layoutOwner = new PrintOwner(pageAttributes);
                intentPrintHandler.tempPrintFileName = "tpf_" + System.currentTimeMillis() + ".pdf";
                DebugLog.log("tpf : " + intentPrintHandler.tempPrintFileName);
                PrintDocumentAdapter webPrintAdapter = intentPrintHandler.webView.createPrintDocumentAdapter(intentJobName);
                webPrintAdapter.onLayout((PrintAttributes) null, pageAttributes, null, new LayoutWriteCallback(layoutOwner, webPrintAdapter, intentPrintHandler.getFilesDir(), intentPrintHandler.tempPrintFileName), null);
                // Same steps as kind 3, but the watcher gets flag 1 and is kept in the handler's
                // fileWatcher field.
                intentPrintHandler.fileWatcher = new FileWatcher(intentPrintHandler, intentPrintHandler.getFilesDir().getAbsolutePath(), 1);
                intentPrintHandler.fileWatcher.startWatching();
                break;
        }
    }
}
