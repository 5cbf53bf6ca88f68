/*
 * Handles the buttons of the print handler's dialogs. Kinds 0, 2 and 3 all close the dialog, open
 * PrintManager and finish, and kind 1 closes the dialog and finishes. Any other kind finishes
 * without a transition and ends the process.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.selneno.escposprintservice.IntentPrintHandler;
import com.selneno.escposprintservice.PrintManager;

/**
 * Dialog buttons of the print handler: open the print manager, close, or exit the process.
 */
public final class PrintDialogListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final IntentPrintHandler handler;

	public PrintDialogListener(@NonNull IntentPrintHandler handler, int kind) {
		this.kind = kind;
		this.handler = handler;
	}

	@Override
	public void onClick(@NonNull DialogInterface dialog, int id) {
		switch (kind) {
			case 0 -> {
				dialog.cancel();
				handler.startActivity(new Intent(handler, PrintManager.class));
				handler.finish();
			}
			case 1 -> {
				dialog.cancel();
				handler.finish();
			}
			case 2 -> {
				dialog.cancel();
				handler.startActivity(new Intent(handler, PrintManager.class));
				handler.finish();
			}
			case 3 -> {
				dialog.cancel();
				handler.startActivity(new Intent(handler, PrintManager.class));
				handler.finish();
			}
			default -> {
				handler.finish();
				handler.overridePendingTransition(0, 0);
				// Exits the whole process with status 0, so every other component of the app
				// running in it stops too; it runs after finish, so the activity is already
				// leaving.
				Runtime.getRuntime().exit(0);
			}
		}
	}

}
