/*
 * Runnable that shows UI for a BasePrintActivity using the text it carries, with mode picking what
 * is shown. Mode 0 builds an alert that cannot be cancelled, with the app name, an alert icon and
 * the string as its message. Its OK button uses DialogClickListener mode 3, so pressing it
 * finishes the activity and exits the process. Any other mode reuses the host's progressDialog as
 * an indeterminate spinner that shows the string.
 */
package app.printui;

import android.app.AlertDialog;

import com.selneno.escposprintservice.R;

import debug.DebugLog;

public final class DialogShowRunnable implements Runnable {
    public final BasePrintActivity host;
    public final String string;
    public final int mode;

    public DialogShowRunnable(BasePrintActivity host, String string, int mode) {
        this.mode = mode;
        this.host = host;
        this.string = string;
    }

    @Override
    public final void run() {
        BasePrintActivity baseprintactivity;
        switch (this.mode)
        {
            case 0:
                baseprintactivity = host;
                DebugLog.trace();
                final AlertDialog.Builder builder = new AlertDialog.Builder(baseprintactivity);
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.drawable.ic_notification_alert);
                // Because the alert is not cancelable, back presses and taps outside it cannot
                // dismiss it, which leaves OK as the only way out.
                builder.setCancelable(false);
                builder.setMessage(string);
                builder.setPositiveButton(android.R.string.ok, new DialogClickListener(baseprintactivity, 3));
                builder.create().show();
                return;
            default:
                baseprintactivity = host;
                baseprintactivity.progressDialog.setIndeterminate(true);
                baseprintactivity.progressDialog.setMessage(string);
                // setCancelable(false) keeps the progress dialog on screen until code dismisses
                // it.
                baseprintactivity.progressDialog.setCancelable(false);
                baseprintactivity.progressDialog.show();
                return;

        }
    }
}
