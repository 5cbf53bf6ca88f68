/*
 * Tracks a font-size seek bar for IntentTextHandler. Each progress change sets fontSize to
 * progress plus 16, so progress 0 gives 16 and progress 8 gives 24. Only when the user releases
 * the bar is the size shown in a toast, written to the label as "N pt" and saved under "FS" in the
 * app preferences.
 */
package app.callbacks;

import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selneno.escposprintservice.IntentTextHandler;

import java.util.Locale;

import debug.DebugLog;
import util.LogUtil;

public final class FontSizeListener implements SeekBar.OnSeekBarChangeListener {

    public final IntentTextHandler handler;
    public final TextView sizeLabel;

    public FontSizeListener(IntentTextHandler handler, TextView sizeLabel) {
        this.handler = handler;
        this.sizeLabel = sizeLabel;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        handler.fontSize = progress + 16;
        DebugLog.log("FontSize Changed : " + handler.fontSize + " - " + progress);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Toast.makeText(handler, "Font Size : " + handler.fontSize, Toast.LENGTH_SHORT).show();
        String sizeText = String.format(Locale.getDefault(), "%d pt", handler.fontSize);
        sizeLabel.setText(sizeText);
        LogUtil.putInt(handler.app.prefs, "FS", handler.fontSize);
    }
}
