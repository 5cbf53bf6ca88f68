/*
 * Locks an activity to the orientation it currently shows. It combines the configuration's
 * portrait or landscape value with the display rotation to choose the normal or reverse variant,
 * then passes that choice to setRequestedOrientation. On API 26 it returns without changing
 * anything.
 */
package app.printui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Objects;

import androidx.appcompat.app.AppCompatActivity;

public abstract class OrientationLock extends AppCompatActivity
{
    public static void lockCurrentOrientation(Activity activity)
    {
        // skip Android 8.0 (API 26)
        if (Build.VERSION_CODES.O == Build.VERSION.SDK_INT)
            return;

        final Display display;
        // From API 30 the display comes from the activity itself, and requireNonNull throws if the
        // activity has none. Earlier releases use the WindowManager's default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = activity.getDisplay();
            Objects.requireNonNull(display);
        }
        else
            display = ((WindowManager)activity.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        final int rotation = display.getRotation();
        final int orientation = activity.getResources().getConfiguration().orientation;

        final int requestedOrientation;
        switch (orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                // For example, landscape with ROTATION_90 gives LANDSCAPE, while landscape with
                // ROTATION_180 or ROTATION_270 gives REVERSE_LANDSCAPE.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                else
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                // Portrait with ROTATION_0 or ROTATION_270 gives PORTRAIT, and with ROTATION_90 or
                // ROTATION_180 gives REVERSE_PORTRAIT. These rotation pairs differ from the
                // landscape case above.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                else
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            default:
                // An undefined orientation falls back to SCREEN_ORIENTATION_USER, which applies
                // the user's rotation preference instead of locking to the current orientation.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                break;
        }
        activity.setRequestedOrientation(requestedOrientation);
    }
}
