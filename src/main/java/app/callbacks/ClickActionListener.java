/*
 * Closes one of four print-handling activities when a view is clicked, first stopping that
 * activity's printer connections. The mode chosen at construction tells which activity type the
 * untyped target holds: 0 AndroidPrintHandler, 1 DirectPdfPrintHandler, 2 IntentLinkHandler, 3
 * IntentPrintHandler. A mode that does not match the target's real type throws ClassCastException
 * on click. Any mode outside 0 to 3 makes the click do nothing.
 */
package app.callbacks;

import android.view.View;

import com.selneno.escposprintservice.AndroidPrintHandler;
import com.selneno.escposprintservice.DirectPdfPrintHandler;
import com.selneno.escposprintservice.IntentLinkHandler;
import com.selneno.escposprintservice.IntentPrintHandler;

public final class ClickActionListener implements View.OnClickListener {

    // ------------------------------ FIELDS ------------------------------

    public final int mode;
    /**
     * Stored as Object so one listener class can serve several activity types; onClick casts it
     * back by mode.
     */
    public final Object target;

    // --------------------------- CONSTRUCTORS ---------------------------

    public ClickActionListener(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    // ------------------------ INTERFACE METHODS ------------------------


    // --------------------- Interface OnClickListener ---------------------

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                ((AndroidPrintHandler) target).printer.stopConnections();
                ((AndroidPrintHandler) target).finish();
                ((AndroidPrintHandler) target).overridePendingTransition(0, 0);
                return;
            case 1:
                ((DirectPdfPrintHandler) target).printerService.stopConnections();
                ((DirectPdfPrintHandler) target).finish();
                ((DirectPdfPrintHandler) target).overridePendingTransition(0, 0);
                return;
            // Modes 2 and 3 finish without overridePendingTransition, so the default close
            // animation plays.
            case 2:
                ((IntentLinkHandler) target).printerManager.stopConnections();
                ((IntentLinkHandler) target).finish();
                return;
            case 3:
                ((IntentPrintHandler) target).printerController.stopConnections();
                ((IntentPrintHandler) target).finish();
                return;
        }
    }
}
