/*
 * One listener class serves several buttons of IntentTextHandler, with the mode fixed per button
 * at construction. The print modes set sharedText before calling startPrint, which prints it. The
 * alignment modes update alignmentIndex and the Layout alignment together and save the index under
 * "AL", so the three stay in step.
 */
package app.callbacks;

import android.text.Layout;
import android.view.View;

import com.selneno.escposprintservice.IntentTextHandler;
import com.selneno.escposprintservice.R;

import util.LogUtil;

/**
 * Buttons of IntentTextHandler. Mode 0 prints the text in the box, mode 1 prints the sample text,
 * and modes 2, 3 and 4 align left, centre and right, stored as "AL" 0, 1 and 2.
 */
public final class TextClickListener implements View.OnClickListener {
    public final IntentTextHandler handler;
    public final int mode;

    public TextClickListener(IntentTextHandler handler, int mode) {
        this.handler = handler;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                handler.sharedText = handler.textInput.getText().toString();
                handler.startPrint();
                return;
            case 1:
                handler.sharedText = handler.getString(R.string.print_demo_text);
                handler.startPrint();
                return;
            case 2:
                handler.alignmentIndex = 0;
                handler.alignment = Layout.Alignment.ALIGN_NORMAL;
                LogUtil.putInt(handler.app.prefs, "AL", 0);
                return;
            case 3:
                handler.alignmentIndex = 1;
                handler.alignment = Layout.Alignment.ALIGN_CENTER;
                LogUtil.putInt(handler.app.prefs, "AL", 1);
                return;
            // Any mode other than 0 to 3, not only 4, lands here and aligns right.
            default:
                handler.alignmentIndex = 2;
                handler.alignment = Layout.Alignment.ALIGN_OPPOSITE;
                LogUtil.putInt(handler.app.prefs, "AL", 2);
                return;
        }
    }
}
