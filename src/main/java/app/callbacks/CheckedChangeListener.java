package app.callbacks;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.selneno.escposprintservice.IntentImageHandler;
import com.selneno.escposprintservice.IntentTextHandler;

import app.printer.BitmapUtils;

/**
 * Modes 0 and 1 save a switch to prefs for IntentImageHandler or IntentTextHandler.
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final KeyEvent.Callback target;

    public CheckedChangeListener(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (this.mode) {
            case 0:
                IntentImageHandler intentImageHandler = (IntentImageHandler) target;
                intentImageHandler.app.prefs.edit().putBoolean("AFPW", checked).apply();
                if (intentImageHandler.isProcessing) {
                    // This is read back right after the apply, so it equals checked.
                    if (intentImageHandler.app.prefs.getBoolean("AFPW", false)) {
                        // When on, scaleToPrinterWidth runs on the current processed bitmap. When off, a
                        // fresh copy of thumbnailBitmap is restored, leaving the saved copy intact
                        // for the next toggle.
                        intentImageHandler.processedBitmap = BitmapUtils.scaleToPrinterWidth(intentImageHandler.processedBitmap);
                    } else {
                        intentImageHandler.processedBitmap = Bitmap.createBitmap(intentImageHandler.thumbnailBitmap);
                    }
                    intentImageHandler.refreshProcessedPreview();
                } else {
                    // Without an active processed image, only the original preview is refreshed.
                    intentImageHandler.refreshOriginalPreview();
                }
                return;
            case 1:
                IntentTextHandler intentTextHandler = (IntentTextHandler) target;
                intentTextHandler.app.prefs.edit().putBoolean("AP", checked).apply();
                return;
        }
    }
}
