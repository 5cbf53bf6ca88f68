/*
 * Click handler for the two views wired in bindViews. Mode 0 sets finishOnExit and finishes, so
 * onDestroy reopens PrintManager and ends the process, while other modes open the website.
 */
package app.printui;

import android.view.View;

public final class ViewClickListener implements View.OnClickListener {
    public final int mode;
    public final BasePrintActivity owner;

    public ViewClickListener(BasePrintActivity owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(final View v) {
        switch(mode) {
            case(0):
                owner.finishOnExit = true;
                owner.finish();
                break;
            default:
                owner.app.openWebsite(owner);
        }

    }
}
