/*
 * Handles a button press on a dialog owned by a DirectPdfPrintHandler activity, with the outcome
 * fixed by the construction-time mode and the pressed button index ignored. Modes 0 and 2 cancel
 * the dialog, start PrintManager and close the handler. Modes 1 and 3 only cancel and close. Any
 * other mode closes the handler and then exits the process.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;

import com.selneno.escposprintservice.DirectPdfPrintHandler;
import com.selneno.escposprintservice.PrintManager;

public final class DirectPdfPrintDialogListener implements DialogInterface.OnClickListener {

    // ------------------------------ FIELDS ------------------------------

    public final int mode;
    /**
     * Owning activity: it is the Context of the PrintManager intent and is finished in every
     * branch.
     */
    public final DirectPdfPrintHandler handler;

    // --------------------------- CONSTRUCTORS ---------------------------

    public DirectPdfPrintDialogListener(DirectPdfPrintHandler handler, int i) {
        this.mode = i;
        this.handler = handler;
    }

    // ------------------------ INTERFACE METHODS ------------------------


    // --------------------- Interface OnClickListener ---------------------

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                dialog.cancel();
                Intent managerIntent = new Intent(handler, PrintManager.class);
                handler.startActivity(managerIntent);
                handler.finish();
                // Passing 0 for both animations removes the transition between the two screens.
                handler.overridePendingTransition(0, 0);
                return;
            }
            case 1:
                dialog.cancel();
                handler.finish();
                handler.overridePendingTransition(0, 0);
                return;
            case 2: {
                dialog.cancel();
                Intent managerIntent = new Intent(handler, PrintManager.class);
                handler.startActivity(managerIntent);
                handler.finish();
                handler.overridePendingTransition(0, 0);
                return;
            }
            case 3:
                dialog.cancel();
                handler.finish();
                handler.overridePendingTransition(0, 0);
                return;
            // No cancel() is made here; Runtime.exit(0) ends the process right after finish(), so
            // nothing after it runs.
            default:
                handler.finish();
                handler.overridePendingTransition(0, 0);
                Runtime run = Runtime.getRuntime();
                run.exit(0);
                return;
        }
    }
}
