/*
 * Carries a UI update for a DirectPdfPrintHandler as a Runnable. Mode 0 sets the
 * printing-in-progress status text, and any other mode shows the printer-type-not-set message
 * through the app's showMessage.
 */
package app.callbacks;

import com.selneno.escposprintservice.DirectPdfPrintHandler;
import com.selneno.escposprintservice.R;

public final class DirectPdfMessageRunnable implements Runnable {

    public final int mode;
    public final DirectPdfPrintHandler handler;

    public DirectPdfMessageRunnable(DirectPdfPrintHandler handler, int i) {
        this.mode = i;
        this.handler = handler;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // This changes a view, so the runnable has to be run on the UI thread.
                handler.statusText.setText(R.string.printing_in_progress);
                return;
            default: {
                handler.app.showMessage(handler, handler.getString(R.string.printer_type_not_set));
            }
        }
    }
}
