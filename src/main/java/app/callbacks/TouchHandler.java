package app.callbacks;

import android.view.MotionEvent;
import android.view.View;

import com.selneno.escposprintservice.IntentTextHandler;

import helpers.ClickableItem;

/**
 * The mode fixes both the behaviour and the type that target must have: 0 and 1 need an
 * IntentTextHandler, any other value a ClickableItem. Every branch returns false, so the view
 * still handles the event.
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
                ((IntentTextHandler) target).anchorView.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            case 1:
                ((IntentTextHandler) target).anchorView.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            default:
                ClickableItem item = (ClickableItem) target;
                if (event.getAction()==MotionEvent.ACTION_UP) {
                    // Only releases within 300 ms of the previous one keep the item armed
                    long elapsed = System.currentTimeMillis() - item.lastUpTime;
                    // A negative gap, as when the wall clock moves back, counts as outside the
                    // window.
                    boolean within = (elapsed >= 0 && elapsed <= 300);
                    if (!within) {
                        item.armed = false;
                    }
                    item.onClick();
                    // The item is armed only after onClick, so onClick sees false for a release
                    // more than 300 ms after the last one.
                    item.armed = true;
                    item.lastUpTime = System.currentTimeMillis();
                }
                return false;
        }
    }

}
