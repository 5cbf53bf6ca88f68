/*
 * All methods except scaleToPrinterWidth copy pixels into an ARGB int array with pixelsOf, change
 * them, and rebuild an ARGB_8888 bitmap with fromPixels. scaleToPrinterWidth uses the shared
 * static width, while fit takes its own width parameter, which hides that field inside it.
 */
package app.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

/**
 * Prepares bitmaps for the printer: scaling to the paper width, flattening transparency onto
 * white, turning to black and white, and fitting to an exact width. Each call returns a new
 * bitmap and leaves its input untouched.
 */
public class BitmapUtils {
    // Paper width in dots, set from the paper width setting
    public static int width = 384;

    /**
     * The field is static, so the change applies to every later scaleToPrinterWidth call in the
     * process.
     */
    public static void setWidth(int w) {
        width = w;
    }

    /** Scales to the paper width, keeping the aspect ratio. A null bitmap gives null. */
    public static Bitmap scaleToPrinterWidth(Bitmap src) {
        if (src == null) return null;
        // Example: a 1000x500 source at width 384 gives height 192. Math.max keeps very wide
        // images at least one row tall.
        int height = Math.max(1, Math.round((float) src.getHeight() * width / src.getWidth()));
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    /** Composites the bitmap onto white, so transparent pixels print as paper. */
    public static Bitmap flatten(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = pixelsOf(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int a = Color.alpha(p);
            // Blends each channel over white. For example, red 200 at alpha 128 gives (200*128 +
            // 255*127)/255 = 227 after integer division. Color.rgb makes every output pixel
            // opaque.
            pixels[i] = Color.rgb(
                (Color.red(p) * a + 255 * (255 - a)) / 255,
                (Color.green(p) * a + 255 * (255 - a)) / 255,
                (Color.blue(p) * a + 255 * (255 - a)) / 255
            );
        }
        return fromPixels(pixels, w, h);
    }

    /**
     * Black and white: pixels darker than mid grey become pure black, the others white. Alpha is
     * kept, so a transparent pixel stays transparent.
     */
    public static Bitmap grayscale(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = pixelsOf(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Luminance weights 0.299, 0.587 and 0.114 are scaled by 1000 to keep integer maths.
            // Pure red gives 299*255/1000 = 76, below 128, so it prints black.
            int lum = (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000;
            pixels[i] = (p & 0xFF000000) | (lum < 128 ? 0 : 0xFFFFFF);
        }
        return fromPixels(pixels, w, h);
    }

    /**
     * Returns a bitmap exactly width dots wide. A wider bitmap is scaled down to it; a narrower one
     * is placed on white at the left (align 0), centre (1) or right (2).
     */
    public static Bitmap fit(Bitmap src, int width, int align) {
        if (src.getWidth() > width) {
            int height = Math.max(1, Math.round((float) src.getHeight() * width / src.getWidth()));
            src = Bitmap.createScaledBitmap(src, width, height, true);
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = pixelsOf(src);
        // Example: a 300-wide image centred in 384 gets left = 42. Any align other than 0 or 1 is
        // treated as right.
        int left = align == 0 ? 0 : align == 1 ? (width - w) / 2 : width - w;
        int[] out = new int[width * h];
        Arrays.fill(out, Color.WHITE);
        for (int y = 0; y < h; y++) {
            // Rows are copied one at a time because the source and output strides differ, w
            // against width.
            System.arraycopy(pixels, y * w, out, y * width + left, w);
        }
        return fromPixels(out, width, h);
    }

    private static int[] pixelsOf(Bitmap src) {
        int[] pixels = new int[src.getWidth() * src.getHeight()];
        src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        return pixels;
    }

    private static Bitmap fromPixels(int[] pixels, int w, int h) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }
}
