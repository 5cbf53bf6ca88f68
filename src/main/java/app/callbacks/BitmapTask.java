package app.callbacks;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.selneno.escposprintservice.IntentImageHandler;

import java.util.Arrays;
import java.util.concurrent.Callable;

import debug.DebugLog;
import util.LogUtil;

/**
 * Confirm-dialog action chosen by kind. Kind 0 auto-crops and trims processedBitmap, kind 1
 * reverts to the original preview.
 */
public final class BitmapTask
        implements Callable {
    public final int kind;
    public final Object target;

    public BitmapTask(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object call() {

        switch (this.kind) {
            case 0:
                int e;
                IntentImageHandler handler = (IntentImageHandler) this.target;
                // Each of the three passes runs only while processedBitmap is non-null. A pass
                // that rejects its bounds stores null, which skips every later pass and the final
                // preview update.
                if (handler.processedBitmap != null) {
                    DebugLog.log("0 page image W : " + handler.processedBitmap.getWidth() + " ; h : " + handler.processedBitmap.getHeight());
                    Bitmap trimmedBitmap = handler.processedBitmap;

                    // Define the background color (fully transparent)
                    int backgroundColor = 0;

                    int top;
                    int bottom;
                    int left;
                    int right;
                    int newWidth;
                    int newHeight;
                    Bitmap finalBitmap = null;

                    int h = trimmedBitmap.getHeight();
                    int w = trimmedBitmap.getWidth();

                    // bottomPixels is never written in this pass, so it stays all zeros and is the
                    // reference row. A row counts as background only if every pixel is 0, which is
                    // fully transparent.
                    int[] topPixels = new int[w];
                    int[] bottomPixels = new int[w];
                    Arrays.fill(topPixels, backgroundColor);

                    // Find top boundary of content (skip background rows at the top)
                    top = 0;
                    // If every row matches the reference, top stays 0.
                    for (e = 0; e < h; e++) {
                        trimmedBitmap.getPixels(topPixels, 0, w, 0, e, w, 1);
                        if (!Arrays.equals(topPixels, bottomPixels)) {
                            top = e;
                            break;
                        }
                    }

                    // Find the bottom boundary of content (skip background rows at the bottom)
                    bottom = h;
                    // Scans upward down to top. When no row differs, bottom keeps h, one past the
                    // last row.
                    for (e = h - 1; e >= top; e--) {
                        trimmedBitmap.getPixels(topPixels, 0, w, 0, e, w, 1);
                        if (!Arrays.equals(topPixels, bottomPixels)) {
                            bottom = e;
                            break;
                        }
                    }


                    int[] leftPixels = new int[h];
                    int[] rightPixels = new int[h];
                    Arrays.fill(leftPixels, backgroundColor);

                    // Find left boundary of content (skip background columns at the left)
                    left = 0;
                    for (e = 0; e < w; e++) {
                        // Stride 1 packs all h pixels of column e into leftPixels. rightPixels
                        // stays all zeros and is the reference column.
                        trimmedBitmap.getPixels(leftPixels, 0, 1, e, 0, 1, h);
                        if (!Arrays.equals(leftPixels, rightPixels)) {
                            left = e;
                            break;
                        }
                    }

                    // Find right boundary of content (skip background columns at the right)
                    right = w;
                    for (e = w - 1; e >= left; e--) {
                        trimmedBitmap.getPixels(leftPixels, 0, 1, e, 0, 1, h);
                        if (!Arrays.equals(leftPixels, rightPixels)) {
                            right = e;
                            break;
                        }
                    }


                    // Bounds are inclusive, hence the +1. A fully transparent 100x80 image gives
                    // top 0, bottom 100 and newHeight 101 > 100, so the pass stores null.
                    newHeight = bottom - top + 1;
                    newWidth = right - left + 1;
                    if (newWidth <= 0 || newWidth > w || newHeight > h || newHeight <= 0) {
                        DebugLog.log("returning null h : " + newHeight + ", height : " + h);
                        DebugLog.log("returning null w : " + newWidth + ", width : " + w);
                    } else {
                        LogUtil.appendAndLog(right, new StringBuilder("w : ").append(w).append(", new w : ").append(newWidth).append(", h : ").append(h).append(", left : ").append(left).append(", right : "));
                        // Create a cropped bitmap
                        Bitmap croppedBitmap = Bitmap.createBitmap(trimmedBitmap, left, top, newWidth, newHeight);
                        // Create a bitmap with a white background for drawing the cropped content
                        finalBitmap = Bitmap.createBitmap(Math.min(newWidth, w - left), Math.min(newHeight, h - top), Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(finalBitmap);
                        // This must run before drawBitmap, or it would wipe the drawn content.
                        finalBitmap.eraseColor(0xFFFFFFFF);  // Fill the bitmap with white
                        // The offset puts pixel (left, top) at the origin. Transparent areas end
                        // up white, the background that the next two passes compare against.
                        canvas.drawBitmap(trimmedBitmap, -left, -top, null);
                    }
                    handler.processedBitmap = finalBitmap;
                }
                //find vertical now
                if (handler.processedBitmap != null) {
                    DebugLog.log("1 page image W : " + handler.processedBitmap.getWidth() + " ; h : " + handler.processedBitmap.getHeight());
                    Bitmap source = handler.processedBitmap;
                    DebugLog.trace();

                    // Define the background color (RGB value for white)
                    int backgroundColor = -1;

                    int top;
                    int h = source.getHeight();
                    int w = source.getWidth();
                    int newHeight;
                    Bitmap finalBitmap = null;

                    int[] topPixels = new int[w];
                    int[] bottomPixels = new int[w];
                    // Here topPixels is the reference, all -1 (opaque white), and each row is read
                    // into bottomPixels. top holds the first non-white row.
                    Arrays.fill(topPixels, backgroundColor);

                    // Find top boundary of content (skip background rows at the top)
                    top = 0;
                    for (e = 0; e < h; e++) {
                        source.getPixels(bottomPixels, 0, w, 0, e, w, 1);
                        if (!Arrays.equals(topPixels, bottomPixels)) {
                            DebugLog.log("Breaking Top : " + e);
                            top = e;
                            break;
                        }
                    }

                    //Find the bottom boundary of content (skip background rows at the bottom)
                    int bottom = h;
                    for (e = h - 1; e >= top; e--) {
                        source.getPixels(bottomPixels, 0, w, 0, e, w, 1);
                        if (!Arrays.equals(topPixels, bottomPixels)) {
                            DebugLog.log("Breaking Bottom : " + e);
                            bottom = e;
                            break;
                        }
                    }

                    // An all-white image leaves top 0 and bottom h, so newHeight is h + 1 and the
                    // pass stores null.
                    newHeight = bottom - top + 1;
                    LogUtil.appendAndLog(bottom, new StringBuilder("w : ").append(w).append(", h : ").append(h).append(", new height : ").append(newHeight).append(" top : ").append(top).append(", bottom : "));
                    if (newHeight > h || newHeight <= 0) {
                        DebugLog.log("returning null h : " + newHeight + ", height : " + h);
                    } else {
                        //now create bitmap
                        // Create a cropped bitmap
                        finalBitmap = Bitmap.createBitmap(source, 0, top, w, newHeight);
                    }
                    handler.processedBitmap = finalBitmap;
                }

                //find horizontal now
                if (handler.processedBitmap != null) {
                    DebugLog.log("2 page image W : " + handler.processedBitmap.getWidth() + " ; h : " + handler.processedBitmap.getHeight());
                    Bitmap base = handler.processedBitmap;
                    DebugLog.trace();

                    // Define the background color (RGB value for white)
                    int backgroundColor = -1;

                    int newWidth;
                    int h = base.getHeight();
                    int w = base.getWidth();
                    int left;
                    int right;
                    Bitmap finalBitmap = null;

                    int[] leftPixels = new int[h];
                    int[] rightPixels = new int[h];
                    // leftPixels is the white reference column, and each column is read into
                    // rightPixels.
                    Arrays.fill(leftPixels, backgroundColor);

                    // Find left boundary of content (skip background columns at the left)
                    left = 0;
                    for (e = 0; e < w; e++) {
                        base.getPixels(rightPixels, 0, 1, e, 0, 1, h);
                        if (!Arrays.equals(leftPixels, rightPixels)) {
                            left = e;
                            break;
                        }
                    }

                    // Find right boundary of content (skip background columns at the right)
                    right = w;
                    for (e = w - 1; e >= left; e--) {
                        base.getPixels(rightPixels, 0, 1, e, 0, 1, h);
                        if (!Arrays.equals(leftPixels, rightPixels)) {
                            right = e;
                            break;
                        }
                    }

                    newWidth = right - left + 1;
                    LogUtil.appendAndLog(right, new StringBuilder("w : ").append(w).append(", new w : ").append(newWidth).append(", h : ").append(h).append(", left : ").append(left).append(", right : "));
                    // All-white columns leave right = w and newWidth = w + 1, which fails this
                    // check.
                    if (newWidth > 0 && newWidth <= w) {
                        // Create a cropped bitmap
                        finalBitmap = Bitmap.createBitmap(base, left, 0, newWidth, h);
                    } else {
                        DebugLog.log("returning null w : " + newWidth + ", width : " + w);
                    }
                    handler.processedBitmap = finalBitmap;
                }
                if (handler.processedBitmap != null) {
                    // This copy of the trimmed result lets turning AFPW off restore it.
                    // isProcessing marks that the processed image, not the original, is shown.
                    handler.thumbnailBitmap = Bitmap.createBitmap(handler.processedBitmap);
                    handler.refreshProcessedPreview();
                    handler.isProcessing = true;
                }
                return null;
            case 1:
                IntentImageHandler imageHandler = (IntentImageHandler) this.target;
                // Once this is cleared, AFPW toggles refresh the original preview instead of the
                // processed one.
                imageHandler.isProcessing = false;
                imageHandler.refreshOriginalPreview();
                return null;
        }
        return null;
    }

}
