/*
 * Runnable that acts on one of three outcomes chosen by mode. Modes 0 and 1 show a short toast on
 * the task's activity and close it. Any other mode starts a new PrintTask with mode 2 on that same
 * activity.
 */
package app.callbacks;

import android.app.Activity;
import android.widget.Toast;

import com.selneno.escposprintservice.R;

public final class ActivityFinishTask
        implements Runnable {
    public final int mode;
    public final PrintTask task;

    public ActivityFinishTask(PrintTask printTask, int i) {
        this.mode = i;
        this.task = printTask;

    }

    @Override
    public final void run() {
        Activity activity;
        switch (this.mode) {
            case 0:
                activity = task.handler;
                Toast.makeText(activity, R.string.device_not_connected, Toast.LENGTH_SHORT).show();
                activity.finish();
                // overridePendingTransition(0, 0) right after finish turns off the closing
                // animation, so the activity disappears at once.
                activity.overridePendingTransition(0, 0);
                return;
            case 1:
                activity = task.handler;
                Toast.makeText(activity, R.string.intent_no_print_data, Toast.LENGTH_SHORT).show();
                activity.finish();
                activity.overridePendingTransition(0, 0);
                return;
            default:
                new PrintTask(task.handler, 2).execute(null);
        }

    }
 
}
