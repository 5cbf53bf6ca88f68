/*
 * Shows a message on a BasePrintActivity and has to run on the UI thread, which is why showMessage
 * and startPrint post it with runOnUiThread. Mode 0 reuses the owner's progressDialog, so
 * setupActivity must already have created it. Any other mode builds a non-cancelable alert whose
 * OK button goes to DocumentDialogClickListener sub-mode 0.
 */
package app.printui;

import android.app.AlertDialog;

import com.selneno.escposprintservice.R;

import debug.DebugLog;

public final class ShowMessageRunnable implements Runnable {
    public final int mode;
    public final BasePrintActivity owner;
    public final String message;

    public ShowMessageRunnable(BasePrintActivity owner, String message, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.message = message;
    }

    @Override
    public final void run() {
        switch(mode) {
            case(0):
                // Indeterminate and non-cancelable, so the spinner stays until code dismisses it,
                // as onDestroy does in non-zero modes.
                owner.progressDialog.setIndeterminate(true);
                owner.progressDialog.setMessage(message);
                owner.progressDialog.setCancelable(false);
                owner.progressDialog.show();
                break;
            default:
                DebugLog.trace();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(owner);
                alertDialog.setTitle(R.string.app_name);
                alertDialog.setIcon(R.drawable.ic_launcher_background);
                alertDialog.setCancelable(false);
                alertDialog.setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DocumentDialogClickListener(owner,0)
                        );

                alertDialog.create().show();
        }

    }
}
