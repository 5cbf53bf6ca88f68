/*
 * Runnable that shows one message on the image screen, chosen by mode. Mode 0 shows a short toast
 * saying the image is not readable. Any other mode passes the no_read_permission string to
 * App.showMessage.
 */
package app.callbacks;

import android.widget.Toast;

import com.selneno.escposprintservice.App;
import com.selneno.escposprintservice.IntentImageHandler;
import com.selneno.escposprintservice.R;

public final class ImageMessageRunnable
        implements Runnable {
    public final int mode;
    public final IntentImageHandler handler;

    public ImageMessageRunnable(IntentImageHandler intentImageHandler, int i) {
        this.mode = i;
        this.handler = intentImageHandler;
    }

    @Override
    public final void run() {
        IntentImageHandler intentImageHandler = this.handler;
        switch (this.mode) {
            case 0:
                // getClass() only forces a null check on the handler before it is used as the
                // toast's context.
                intentImageHandler.getClass();
                Toast.makeText(intentImageHandler, "Image is not readable", Toast.LENGTH_SHORT).show();
                return;
            default:
                App app = intentImageHandler.app;
                String string = intentImageHandler.getString(R.string.no_read_permission);
                app.getClass();
                App.showMessage(intentImageHandler, string);
                return;
        }
    }
    
}
