/*
 * Routes toolbar menu clicks for two activities. In mode 1 the activity must be an
 * IntentPdfHandler, and its print and close items are checked first. Any item not handled there
 * falls through to the items both modes share. An unknown id returns false so the toolbar can pass
 * the click on.
 */
package app.callbacks;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selneno.escposprintservice.App;
import com.selneno.escposprintservice.IntentPdfHandler;
import com.selneno.escposprintservice.R;
import com.selneno.escposprintservice.ServiceHelp;

/**
 * Toolbar menu listener. Mode 1 serves the PDF preview (menu_pdf_view): print the current page,
 * print every page, or close. Mode 2 serves the settings screen (menu_main). Both modes share
 * About, Website, Privacy policy and Help.
 */
public final class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    public final int mode;
    public final AppCompatActivity activity;

    public MenuItemClickListener(int mode, AppCompatActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        switch (mode) {
            case 1:
                IntentPdfHandler handler = (IntentPdfHandler) activity;
                if (itemId == R.id.mnu_print || itemId == R.id.mnu_print_all) {
                    // Set before startPrint so the print started by this click sees whether this
                    // item or the single-page one was chosen.
                    handler.isAllPages = (itemId == R.id.mnu_print_all);
                    handler.startPrint();
                    return true;
                } else if (itemId == R.id.mnu_close) {
                    handler.finish();
                    return true;
                }
                // Mode 2, and mode 1 items other than these three, reach the shared checks below.
                break;
        }

        // The cast needs the app's Application to be App; any other class throws
        // ClassCastException.
        App app = (App) activity.getApplication();
        if (itemId == R.id.mnu_about) {
            app.showAbout(activity);
        } else if (itemId == R.id.mnu_website) {
            App.openWebsite(activity);
        } else if (itemId == R.id.mnu_privacy) {
            App.openPrivacyPolicy(activity);
        } else if (itemId == R.id.mnu_help) {
            activity.startActivity(new Intent(activity, ServiceHelp.class));
        } else {
            return false;
        }
        return true;
    }
}
