/*
 * Posted by PrintTask to the UI thread: kind 0 shows the starting status text, and every other
 * kind opens the next-copy prompt whose buttons feed DialogClickListener.
 */
package app.callbacks;

import android.app.AlertDialog;

import androidx.annotation.NonNull;

import com.selneno.escposprintservice.R;

/**
 * UI-thread work for the background print task: the status text and the prompt before the next copy.
 */
public final class DialogRunnable implements Runnable {
	public final int kind;
	public final PrintTask parent;

	public DialogRunnable(@NonNull PrintTask parent, int kind) {
		this.kind = kind;
		this.parent = parent;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0 -> parent.handler.statusText.setText(R.string.print_status_starting);
			default -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(parent.handler);
				builder.setTitle(R.string.print_next_copy_title);
				builder.setIcon(R.mipmap.ic_launcher);
				// The dialog cannot be cancelled, so back presses and outside taps do not dismiss
				// it; the user must pick OK (listener kind 0, print the next copy) or Cancel (kind
				// 1, finish).
				builder.setMessage(R.string.print_next_copy_message).setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogClickListener(parent, 0))
						.setNegativeButton(android.R.string.cancel, new DialogClickListener(parent, 1));
				builder.create().show();
			}
		}
	}

}
