/*
 * Saves each toggle's checked state as a boolean in the app preferences, with the kind given at
 * construction picking the key: 0 writes "APC", 1 writes "AP" and any other kind writes "AC".
 * Writes use apply, so the listener does not wait for the disk write.
 */
package app.callbacks;

import android.widget.CompoundButton;

import com.selneno.escposprintservice.PrintManager;

public final class PreferenceToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final PrintManager manager;

    public PreferenceToggleListener(PrintManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0:
                manager.app.prefs.edit()
                        .putBoolean("APC", isChecked)
                        .apply();
                break;
            case 1:
                manager.app.prefs.edit()
                        .putBoolean("AP", isChecked)
                        .apply();
                break;
            default:
                manager.app.prefs.edit()
                        .putBoolean("AC", isChecked)
                        .apply();
                break;
        }
    }
}
