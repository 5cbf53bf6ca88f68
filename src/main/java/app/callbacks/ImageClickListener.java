/*
 * Click handler for the image screen, with the action fixed by mode at construction. Mode 0 defers
 * to handlePrimaryClick. Modes 1 and 3 pass a BitmapTask to App.showConfirmDialog with a message,
 * for auto-crop and trim or for revert. Mode 2 writes the processed bitmap to a PNG and opens the
 * cropper on it. Modes 4, 5 and any other value set the image alignment to 0, 1 or 2 and save it.
 */
package app.callbacks;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;

import com.selneno.escposprintservice.App;
import com.selneno.escposprintservice.IntentImageHandler;
import com.selneno.escposprintservice.R;

import java.io.File;
import java.io.FileOutputStream;

import debug.DebugLog;
import util.LogUtil;

public final class ImageClickListener
        implements View.OnClickListener {
    public final int mode;
    public final IntentImageHandler handler;

    public ImageClickListener(IntentImageHandler intentImageHandler, int i) {
        this.mode = i;
        this.handler = intentImageHandler;
    }

    @Override
    public final void onClick(View view) {

        IntentImageHandler intentImageHandler = this.handler;
        App app;
        String string;
        BitmapTask bitmapTask;
        String path;
        Uri uri;
        CropImageOptions cropOptions;
        CropImageContractOptions cropContractOptions;
        switch (this.mode) {
            case 0:
                intentImageHandler.handlePrimaryClick();
                return;
            case 1:
                // Kind 0 makes the BitmapTask crop and trim handler.processedBitmap as it stands
                // when call() runs, then store the result back on the handler.
                bitmapTask = new BitmapTask(0, intentImageHandler);
                app = intentImageHandler.app;
                string = intentImageHandler.getString(R.string.auto_crop_and_trim_msg);
                app.getClass();
                App.showConfirmDialog(intentImageHandler, string, bitmapTask);
                return;
            case 2:
                cropOptions = new CropImageOptions();
                // If processedBitmap is null, bitmap.compress throws inside the try. The catch
                // logs the exception and returns, so the cropper is not opened.
                Bitmap bitmap = intentImageHandler.processedBitmap;
                // The bitmap is saved to a fixed ti.png under getFilesDir, which replaces any
                // earlier copy, because the cropper is given a file Uri rather than a Bitmap.
                path = intentImageHandler.getFilesDir().getAbsolutePath() + "/ti.png";
                try (FileOutputStream fos = new FileOutputStream(path)) {
                    // PNG is lossless, so the quality argument 100 has no effect. A failed write
                    // leaves the cropper unopened.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) return;
                } catch (Exception e) {
                    DebugLog.error(e);
                    return;
                }
                // Uri.fromFile gives a file Uri for the saved PNG, which the cropper receives
                // together with default CropImageOptions.
                uri = Uri.fromFile(new File(path));
                cropContractOptions = new CropImageContractOptions(uri, cropOptions);
                intentImageHandler.cropLauncher.launch(cropContractOptions);
                return;
            case 3:
                bitmapTask = new BitmapTask(1, intentImageHandler);
                app = intentImageHandler.app;
                string = intentImageHandler.getString(R.string.revert_process_msg);
                app.getClass();
                App.showConfirmDialog(intentImageHandler, string, bitmapTask);
                return;
            case 4:
                // The alignment and its IAL pref are written only when the value changes, so
                // clicking the alignment already selected skips the prefs write.
                if (intentImageHandler.imageAlignment != 0) {
                    intentImageHandler.imageAlignment = 0;
                    LogUtil.putInt(intentImageHandler.app.prefs, "IAL", 0);
                }
                return;
            case 5:
                if (intentImageHandler.imageAlignment != 1) {
                    intentImageHandler.imageAlignment = 1;
                    LogUtil.putInt(intentImageHandler.app.prefs, "IAL", 1);
                }
                return;
            default:
                if (intentImageHandler.imageAlignment != 2) {
                    intentImageHandler.imageAlignment = 2;
                    LogUtil.putInt(intentImageHandler.app.prefs, "IAL", 2);
                }
                return;
        }
    }

}
