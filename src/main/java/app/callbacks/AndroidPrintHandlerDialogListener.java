/*
 * Handles a button press on a dialog owned by an AndroidPrintHandler activity, with the outcome
 * fixed by the mode given at construction. Modes 0, 2 and 3 cancel the dialog, open PrintManager
 * and close the handler. Modes 1 and 4 only cancel the dialog and close the handler. Any other
 * mode closes the handler and then ends the whole process. The button index passed to onClick is
 * ignored, so one instance acts the same for every button it is set on.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;

import com.selneno.escposprintservice.AndroidPrintHandler;
import com.selneno.escposprintservice.PrintManager;

public final class AndroidPrintHandlerDialogListener implements DialogInterface.OnClickListener {

    // ------------------------------ FIELDS ------------------------------

    public final int mode;
    /**
     * Owning activity: it is the Context for the PrintManager intent and the activity that is
     * finished in every branch.
     */
    public final AndroidPrintHandler handler;

    // --------------------------- CONSTRUCTORS ---------------------------

    public AndroidPrintHandlerDialogListener(AndroidPrintHandler handler, int i) {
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
                // The intent is launched from the handler before it finishes, so PrintManager is
                // left on screen once the handler closes.
                Intent managerIntent = new Intent(handler, PrintManager.class);
                handler.startActivity(managerIntent);
                handler.finish();
                // Passing 0 for both the enter and exit animation makes the switch happen with no
                // transition.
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
            case 3: {
                dialog.cancel();
                Intent managerIntent = new Intent(handler, PrintManager.class);
                handler.startActivity(managerIntent);
                handler.finish();
                handler.overridePendingTransition(0, 0);
                return;
            }
            case 4:
                dialog.cancel();
                handler.finish();
                handler.overridePendingTransition(0, 0);
                return;
            // No cancel() is made here, because Runtime.exit(0) ends the process right after
            // finish(), so nothing after it runs.
            default:
                handler.finish();
                handler.overridePendingTransition(0, 0);
                Runtime run = Runtime.getRuntime();
                run.exit(0);
                return;
        }
    }
}
