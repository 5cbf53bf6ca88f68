/*
 * View click handler bound to a BasePrintActivity, where mode picks the action: 0 sets the host's
 * finishOnExit flag and finishes it, and any other value opens the website through
 * App.openWebsite.
 */
package app.printui;

import android.view.View;

import com.selneno.escposprintservice.App;

public final class ClickListener implements View.OnClickListener {
    public final BasePrintActivity host;
    public final int mode;

    public ClickListener(BasePrintActivity host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        BasePrintActivity baseprintactivity;
        switch (this.mode)
        {
            case 0:
                baseprintactivity = host;
                baseprintactivity.finishOnExit = true;
                baseprintactivity.finish();
                return;
            default:
                baseprintactivity = host;
                App.openWebsite(baseprintactivity);
                return;

        }
    }
}
