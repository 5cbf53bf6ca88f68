package app.callbacks;

import android.view.MotionEvent;
import android.view.View;

import com.selneno.escposprintservice.IntentTextHandler;

/**
 * Mode 0 lets the text box's parent intercept touches again and any other mode keeps them in the
 * text box. Both return false, so the view still handles the event.
 */
public final class TouchHandler implements View.OnTouchListener {
    public final int mode;
    public final Object target;

    public TouchHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (mode) {
            case 0:
                ((IntentTextHandler) target).textInput.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            default:
                ((IntentTextHandler) target).textInput.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
        }
    }

}
