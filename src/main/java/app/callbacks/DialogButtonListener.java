/*
 * Dialog click handler for IntentLinkHandler, with the action fixed by mode. Modes 0, 2 and 3
 * cancel the dialog, open PrintManager and close the link activity. Mode 1 cancels and closes
 * only. Any other mode closes the activity and then ends the whole process.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;

import com.selneno.escposprintservice.IntentLinkHandler;
import com.selneno.escposprintservice.PrintManager;

public final class DialogButtonListener
        implements DialogInterface.OnClickListener {
    public final int mode;
    public final IntentLinkHandler handler;

    public DialogButtonListener(IntentLinkHandler intentLinkHandler, int i) {
        this.mode = i;
        this.handler = intentLinkHandler;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Intent intent;
        IntentLinkHandler intentLinkHandler = this.handler;
        switch (this.mode) {
            case 0:
                // getClass() only dereferences the handler, so a null handler fails with a
                // NullPointerException before the dialog is touched.
                intentLinkHandler.getClass();
                dialogInterface.cancel();
                intent = new Intent(intentLinkHandler, PrintManager.class);
                // PrintManager is started before this activity finishes, so it is the screen shown
                // once the link handler is gone.
                intentLinkHandler.startActivity(intent);
                intentLinkHandler.finish();
                return;
            case 1:
                intentLinkHandler.getClass();
                dialogInterface.cancel();
                intentLinkHandler.finish();
                return;
            case 2:
                intentLinkHandler.getClass();
                dialogInterface.cancel();
                intent = new Intent(intentLinkHandler, PrintManager.class);
                intentLinkHandler.startActivity(intent);
                intentLinkHandler.finish();
                return;
            case 3:
                intentLinkHandler.getClass();
                dialogInterface.cancel();
                intent = new Intent(intentLinkHandler, PrintManager.class);
                intentLinkHandler.startActivity(intent);
                intentLinkHandler.finish();
                return;
            default:
                intentLinkHandler.finish();
                // exit(0) terminates the whole app process with status 0, not just this activity,
                // so any other activity or pending work in the app ends too.
                Runtime.getRuntime().exit(0);

        }
    }

}
