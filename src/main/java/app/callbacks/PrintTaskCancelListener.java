/*
 * Answers a dialog tied to a PrintTask whose context is an AndroidPrintHandler. Mode 0 starts a
 * new PrintTask with mode 2 on that handler. Any other mode deletes the handler's temporary file,
 * stops the printer for device type 0, and finishes the handler.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.selneno.escposprintservice.AndroidPrintHandler;

import app.printui.PrintTask;

import java.io.File;

public final class PrintTaskCancelListener implements DialogInterface.OnClickListener {

    public final int mode;
    /**
     * Only its context is read, and it must be an AndroidPrintHandler or the cast fails.
     */
    public final PrintTask task;

    public PrintTaskCancelListener(final PrintTask task, final int mode) {
        this.mode = mode;
        this.task = task;
    }

    @Override public void onClick(final DialogInterface dialogInterface, final int i) {
        switch(mode) {
            case 0:
                new PrintTask((AndroidPrintHandler) task.context, 2).execute(null);
                break;
            default: {
                AndroidPrintHandler handler = (AndroidPrintHandler) task.context;
                File file = new File(handler.tempFilePath);
                // The file at tempFilePath is removed before closing, and a missing file is skipped.
                if (file.exists()) {
                    file.delete();
                }
                // The printer is closed only for device type 0.
                if (handler.deviceType == 0) {
                    handler.printer.stopConnections();
                }
                handler.finish();
            }
        }
    }
}
