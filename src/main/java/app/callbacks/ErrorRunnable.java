package app.callbacks;

import android.app.Activity;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.selneno.escposprintservice.R;

/**
 * Runs on the UI thread after a PDF download: reports a failed download or starts printing.
 */
public final class ErrorRunnable implements Runnable {
	public final int kind;
	public final PrintTask parent;

	public ErrorRunnable(@NonNull PrintTask parent, int kind) {
		this.kind = kind;
		this.parent = parent;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0 -> {
				Activity host = parent.handler;
				Toast.makeText(host, R.string.error_invalid_file, Toast.LENGTH_SHORT).show();
				host.finish();
				host.overridePendingTransition(0, 0);
			}
			default ->
					new PrintTask(parent.handler, 2).execute(null);
		}
	}

}
