/*
 * A thread whose only job is to post the current page bitmap to IntentPdfHandler's UI thread; it
 * does no rendering itself.
 */
package app.callbacks;

import androidx.annotation.NonNull;

import com.selneno.escposprintservice.IntentPdfHandler;

/**
 * Shows the page that IntentPdfHandler.renderPage left in bmCurPage. The view is set on the UI
 * thread.
 */
public final class PdfRenderThread extends Thread {
	public final int kind;
	public final IntentPdfHandler handler;

	public PdfRenderThread(int kind, @NonNull IntentPdfHandler handler) {
		this.kind = kind;
		this.handler = handler;
	}

	@Override
	public void run() {
		// bmCurPage is read when the posted lambda runs, not when run starts, so a newer page may
		// already have replaced it.
		handler.runOnUiThread(() -> handler.viewer.setImageBitmap(handler.bmCurPage));
	}

}
