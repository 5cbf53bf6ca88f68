/*
 * Dialog button handler that holds no activity. Modes 0 and 1 and any value other than 2 cancel
 * the dialog. Mode 2 reads App.skuList into a local and returns without cancelling.
 */
package app.printui;

import android.content.DialogInterface;

import com.selneno.escposprintservice.App;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public final int mode;

    public DialogDismissListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode)
        {
            case 0:
                dialogInterface.cancel();
                return;
            case 1:
                dialogInterface.cancel();
                return;
            case 2:
                String[] skus = App.skuList;
                return;
            default:
                dialogInterface.cancel();
                return;

        }
    }
}
