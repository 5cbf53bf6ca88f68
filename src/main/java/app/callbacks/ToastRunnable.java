/*
 * Posted to the UI thread to ask the user to pick a printer. Both branches show the same
 * error_select_printer text through App.showMessage, with the PDF handler as context, so kind
 * changes nothing that is shown.
 */
package app.callbacks;

import androidx.annotation.NonNull;

import com.selneno.escposprintservice.App;
import com.selneno.escposprintservice.IntentPdfHandler;
import com.selneno.escposprintservice.R;

/**
 * Shows the "select a printer" message from the PDF handler.
 */
public final class ToastRunnable implements Runnable {
	public final int kind;
	public final IntentPdfHandler handler;

	public ToastRunnable(@NonNull IntentPdfHandler handler, int kind) {
		this.kind = kind;
		this.handler = handler;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0 -> App.showMessage(handler, handler.getString(R.string.error_select_printer));
			default -> App.showMessage(handler, handler.getString(R.string.error_select_printer));
		}
	}

}
