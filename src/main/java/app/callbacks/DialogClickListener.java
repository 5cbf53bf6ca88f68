/*
 * Answers the next-copy prompt built by DialogRunnable: kind 0 (OK) starts a fresh kind 2
 * PrintTask for the next copy, while any other kind (Cancel) resets the printer connection when
 * deviceType is 0 and then closes the handler activity.
 */
package app.callbacks;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import debug.DebugLog;

/**
 * Handles the answer to the prompt shown before printing the next copy.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final PrintTask parent;

	public DialogClickListener(@NonNull PrintTask parent, int kind) {
		this.kind = kind;
		this.parent = parent;
	}

	@Override
	public void onClick(@NonNull DialogInterface dialog, int which) {
		switch (kind) {
			case 0 -> new PrintTask(parent.handler, 2).execute(null);
			default -> {
				DebugLog.newLine();
				if (parent.handler.deviceType == 0) {
					parent.handler.printerManager.resetConnection();
				}
				parent.handler.finish();
			}
		}
	}

}
