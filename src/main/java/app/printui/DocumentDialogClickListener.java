/*
 * Handles the buttons of a dialog owned by BasePrintActivity, with the mode fixed per button. Mode
 * 0 finishes the activity and then ends the whole process, so nothing after exit runs. The other
 * mode sends the user to PrintManager before closing the owner.
 */
package app.printui;

import android.content.DialogInterface;
import android.content.Intent;

import com.selneno.escposprintservice.PrintManager;

/**
 * Mode 0 finishes the owner without animation and ends the process. Any other mode cancels the
 * dialog, opens PrintManager and finishes the owner.
 */
public final class DocumentDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final BasePrintActivity owner;

    public DocumentDialogClickListener(BasePrintActivity owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }
    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        switch(mode) {
            case(0):

                owner.finish();
                // Placed right after finish so the closing activity shows no transition before the
                // process exits.
                owner.overridePendingTransition(0, 0);
                Runtime.getRuntime().exit(0);
                break;
            default:

                // The dialog is cancelled first; then PrintManager starts and the owner finishes,
                // in that order.
                dialog.cancel();
                Intent intent = new Intent (owner, PrintManager.class);
                owner.startActivity(intent);
                owner.finish();
        }

    }
}
