/*
 * Dialog button handler for a BasePrintActivity. Modes 0, 1 and 2 behave the same way: they cancel
 * the dialog, start PrintManager and then finish the host. Any other mode finishes the host with
 * no transition animation and then ends the whole process. DialogShowRunnable uses mode 3 for its
 * OK button.
 */
package app.printui;

import android.content.DialogInterface;
import android.content.Intent;

import com.selneno.escposprintservice.PrintManager;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final BasePrintActivity host;
    public final int mode;

    public DialogClickListener(BasePrintActivity host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        BasePrintActivity baseprintactivity;
        switch (this.mode)
        {
            case 0:
                baseprintactivity = host;
                dialogInterface.cancel();
                // startActivity runs before finish(), so PrintManager is launched while the host
                // is still alive.
                baseprintactivity.startActivity(new Intent(baseprintactivity, PrintManager.class));
                baseprintactivity.finish();
                return;
            case 1:
                baseprintactivity = host;
                dialogInterface.cancel();
                baseprintactivity.startActivity(new Intent(baseprintactivity, PrintManager.class));
                baseprintactivity.finish();
                return;
            case 2:
                baseprintactivity = host;
                dialogInterface.cancel();
                baseprintactivity.startActivity(new Intent(baseprintactivity, PrintManager.class));
                baseprintactivity.finish();
                return;
            default:
                baseprintactivity = host;
                baseprintactivity.finish();
                // Calling overridePendingTransition(0, 0) right after finish() suppresses the exit
                // animation.
                baseprintactivity.overridePendingTransition(0, 0);
                // Runtime.exit(0) terminates the process, so the return below is never reached and
                // no later app code runs.
                Runtime.getRuntime().exit(0);
                return;

        }
    }
}
