/*
 * Runs one UI action picked by kind, casting target to the type that kind needs. A target of the
 * wrong type throws ClassCastException only when run() executes, not at construction.
 */
package app.runnables;

import android.app.AlertDialog;

import androidx.annotation.NonNull;

import com.selneno.escposprintservice.AndroidPrintHandler;
import com.selneno.escposprintservice.App;
import com.selneno.escposprintservice.R;

import app.callbacks.PrintTaskCancelListener;
import app.printui.BasePrintActivity;
import app.printui.PrintTask;

/**
 * UI-thread work for the print screens. Kinds 1 and 2 hide the BasePrintActivity's progress
 * dialog, kind 4 tells an AndroidPrintHandler to select a printer, and kind 5 asks before the next
 * copy of a PrintTask.
 */
public final class ActivityRunnable implements Runnable {
	public final int kind;
	public final Object target;

	public ActivityRunnable(int kind, @NonNull Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void run() {
		switch (kind) {
			case 4 -> {
				AndroidPrintHandler handler = (AndroidPrintHandler) target;
				App.showMessage(handler, handler.getString(R.string.error_select_printer));
			}
			case 5 -> {
				PrintTask task = (PrintTask) target;
				AlertDialog.Builder builder = new AlertDialog.Builder(task.context);
				builder.setTitle(R.string.print_next_copy_title);
				builder.setIcon(R.mipmap.ic_launcher);
				// The dialog cannot be dismissed with back or an outside tap, so the user must
				// press a button. OK gives the task a PrintTaskCancelListener with code 0, and
				// Cancel gives one with code 1.
				builder.setMessage(R.string.print_next_copy_message).setCancelable(false)
						.setPositiveButton(android.R.string.ok, new PrintTaskCancelListener(task, 0))
						.setNegativeButton(android.R.string.cancel, new PrintTaskCancelListener(task, 1));
				builder.create().show();
			}
			// Every kind other than 4 and 5 lands here, not only 1 and 2, so any other number also
			// hides the dialog. A dialog that is already hidden is left alone.
			default -> {
				BasePrintActivity activity = (BasePrintActivity) target;
				if (activity.progressDialog.isShowing()) {
					activity.progressDialog.dismiss();
				}
			}
		}
	}

}
