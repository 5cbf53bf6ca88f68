/*
 * Moves the PDF preview by writing the handler's currentPageIndex, rendering that page and
 * refreshing the buttons. Kind 0 goes to the first page, 1 goes back, 2 goes forward and 4 starts
 * printing. Any other kind, 3 included, jumps to the last page.
 */
package app.callbacks;

import android.view.View;

import androidx.annotation.NonNull;

import com.selneno.escposprintservice.IntentPdfHandler;

import debug.DebugLog;

/**
 * Page navigation buttons of the PDF preview: first, previous, next and last page.
 */
public final class PdfNavListener implements View.OnClickListener {
	public final int kind;
	public final IntentPdfHandler handler;

	public PdfNavListener(@NonNull IntentPdfHandler handler, int kind) {
		this.kind = kind;
		this.handler = handler;
	}

	@Override
	public void onClick(@NonNull View v) {
		switch (kind) {
			case 0 -> {
				DebugLog.log("Go First");
				handler.currentPageIndex = 0;
				handler.renderPage(handler.currentPageIndex);
				handler.updatePageButtons();
			}
			case 1 -> {
				DebugLog.log("Go Prev");
				// The bounds checks keep the index within 0 to numberOfPages - 1 and skip
				// rendering at an edge, yet updatePageButtons still runs so the buttons match the
				// unchanged index.
				if (handler.currentPageIndex > 0) {
					handler.currentPageIndex--;
					handler.renderPage(handler.currentPageIndex);
				}
				handler.updatePageButtons();
			}
			case 2 -> {
				DebugLog.log("Go Next");
				if (handler.currentPageIndex < handler.numberOfPages - 1) {
					handler.currentPageIndex++;
					handler.renderPage(handler.currentPageIndex);
				}
				handler.updatePageButtons();
			}
			case 4 -> handler.startPrint();
			default -> {
				DebugLog.log("Go Last");
				handler.currentPageIndex = handler.numberOfPages - 1;
				handler.renderPage(handler.currentPageIndex);
				handler.updatePageButtons();
			}
		}
	}

}
