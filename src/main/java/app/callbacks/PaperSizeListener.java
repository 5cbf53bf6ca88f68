package app.callbacks;

import android.widget.RadioGroup;

import com.selneno.escposprintservice.App;
import com.selneno.escposprintservice.PrintManager;
import com.selneno.escposprintservice.R;

import util.LogUtil;

/**
 * Maps the chosen paper-width button to a value in dotWidth and a width code in sizeCodes[0].
 * paperMode 2 selects the smaller set of values. For example, 80 mm gives 576 and code 2, or 512
 * and code 5 with paperMode 2.
 */
public final class PaperSizeListener implements RadioGroup.OnCheckedChangeListener {

    public final PrintManager manager;
    /**
     * A one-element array. The code written at index 0 is what setPaperWidth receives.
     */
    public final int[] sizeCodes;

    public PaperSizeListener(PrintManager manager, int[] sizeCodes) {
        this.manager = manager;
        this.sizeCodes = sizeCodes;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // If no known button id matches, the label stays empty, and the previous dotWidth and
        // code are stored and applied again.
        String sizeLabel = "";
        if (checkedId == R.id.size_small) {
            if (manager.paperMode == 2) {
                manager.dotWidth = 336;
                sizeCodes[0] = 4;
            } else {
                manager.dotWidth = 384;
                sizeCodes[0] = 1;
            }
            sizeLabel = manager.getString(R.string.size_58);
        } else if (checkedId == R.id.size_big) {
            if (manager.paperMode == 2) {
                manager.dotWidth = 512;
                sizeCodes[0] = 5;
            } else {
                manager.dotWidth = 576;
                sizeCodes[0] = 2;
            }
            sizeLabel = manager.getString(R.string.size_80);
        } else if (checkedId == R.id.size_large) {
            if (manager.paperMode == 2) {
                manager.dotWidth = 728;
                sizeCodes[0] = 6;
            } else {
                manager.dotWidth = 832;
                sizeCodes[0] = 3;
            }
            sizeLabel = manager.getString(R.string.size_112);
        }

        String message = manager.getString(R.string.label_pwset) + sizeLabel;
        App.showMessage(manager, message);
        LogUtil.putInt(manager.app.prefs, "PRINTER_SIZE", manager.dotWidth);
        manager.printer.setPaperWidth(sizeCodes[0]);
    }
}
