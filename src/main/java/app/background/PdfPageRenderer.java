package app.background;

import debug.DebugLog;

import util.LogUtil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.Arrays;

/**
 * Opens a PDF read-only and renders single pages to bitmaps. status is 0 when opened, 1 for a null
 * path, 2 for an empty path, 3 for a missing file and 4 when opening failed. Render only when
 * status is 0, because renderer is null otherwise.
 */
public final class PdfPageRenderer {
  public PdfRenderer renderer;
  public PdfRenderer.Page currentPage;
  public int status = 0;
  public ParcelFileDescriptor fileDescriptor;
  public int pageCount = 0;
  public int scaleMode = 1;
  public int cropMode = 1;

  public PdfPageRenderer(final String path) {
    DebugLog.trace();
    if (path == null) {
      status = 1;
      return;
    } else if (path.isEmpty()) {
      status = 2;
      return;
    }
    final File doc = new File(path);
    DebugLog.log("PDF File : " + path);
    if (!doc.exists()) {
      DebugLog.log("PDF File not exits: " + path);
      status = 3;
      return;
    }
    DebugLog.trace();
    if (status == 0) {
      DebugLog.log(path);
      File file = new File(path);
      try {
        fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        if (fileDescriptor != null) {
          renderer = new PdfRenderer(fileDescriptor);
        }
      } catch (final Exception exp) {
        exp.printStackTrace();
        DebugLog.log("openRenderer fails");
        try {
          if (fileDescriptor != null) fileDescriptor.close();
        } catch (final Exception closeExp) {
        }
        status = 4;
        return;
      }
      DebugLog.log("openRenderer ok");
      // pageCount stays 0 whenever opening fails.
      pageCount = renderer.getPageCount();
    }
  }

  /**
   * Renders at print scale, then trims in three passes: transparent edges on all sides, white
   * rows, then white columns. Returns null for a page index past the end, a render failure, or a
   * pass that finds nothing to keep. The page stays open in currentPage until the next call.
   */
  public Bitmap renderCropped(int pageIndex) {
    Bitmap pageBitmap, pageBitmap_trimmed = null, new_bm = null;
    int w, h;

    if (this.renderer.getPageCount() <= pageIndex) {
      return null;
    }

    // Close the current page before opening another one.
    if (this.currentPage != null) {
      // PdfRenderer allows only one open page at a time, and openPage throws IllegalStateException
      // otherwise.
      this.currentPage.close();
    }

    try {
      // Use `openPage` to open a specific page in PDF.
      this.currentPage = this.renderer.openPage(pageIndex);

      DebugLog.log("Page Width in pt: " + currentPage.getWidth());
      DebugLog.log("Page Height pt : " + currentPage.getHeight());

      w = currentPage.getWidth();

      // On API 26 and newer the scale applies unless scaleMode is below 1. Below 26 it applies
      // only to pages narrower than 295 pt. For example, a 210 x 297 pt page becomes 592 x 838 px,
      // since the cast truncates.
      double scale = 1;

      // Android 8.0 (API 26) and newer
      if (Build.VERSION.SDK_INT >= 26) {
        scale = 2.823529412;
        if (this.scaleMode < 1) {
          scale = 1;
        }
      } else {
        if (w < 295 && this.scaleMode >= 1) {
          scale = 2.823529412;
        }
      }
      w = (int) (currentPage.getWidth() * scale);
      h = (int) (currentPage.getHeight() * scale);

      DebugLog.log("Page Width in px: " + w);
      DebugLog.log("Page Height px : " + h);

      // Create a new `Bitmap` to render a page.
      pageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

      // Render the page into the bitmap.
      this.currentPage.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
    } catch (Exception exp) {
      DebugLog.error(exp);
      return null;
    }

    // trim image base on top, right, bottom, left
    if (pageBitmap != null) {
      DebugLog.log(
          "0 page image W : " + pageBitmap.getWidth() + " ; h : " + pageBitmap.getHeight());
      // Pass 1 compares rows and columns with 0, a fully transparent ARGB_8888 pixel, which the
      // new bitmap starts filled with.
      int top = 0;
      int bottom = pageBitmap.getHeight();
      int left = 0;
      int right = pageBitmap.getWidth();
      h = pageBitmap.getHeight();
      w = pageBitmap.getWidth();

      // adjust image for center
      boolean adjustCenter = false;
      // Padding onto a fixed-width canvas happens only when scaleMode is 1 and cropMode is 4.
      if (this.scaleMode == 1
          && this.cropMode == 4) {
        adjustCenter = true;
      }

      // find top
      int[] imgPixel = new int[w];
      int[] defaultPixel = new int[w];

      // fill default color values
      Arrays.fill(defaultPixel, 0);

      // If no row has content, top stays 0 and bottom stays at the full height, so the size check
      // below gives null.
      for (int i = 0; i < h; ++i) {
        pageBitmap.getPixels(imgPixel, 0, w, 0, i, w, 1);
        if (!Arrays.equals(defaultPixel, imgPixel)) {
          top = i;
          break;
        }
      }

      // find bottom
      for (int i = h - 1; i >= top; --i) {
        pageBitmap.getPixels(imgPixel, 0, w, 0, i, w, 1);
        if (!Arrays.equals(defaultPixel, imgPixel)) {
          bottom = i;
          break;
        }
      }

      // find left
      int[] imgPixelCol = new int[h];
      int[] defaultPixelCol = new int[h];

      // fill default color values
      Arrays.fill(defaultPixelCol, 0);

      for (int i = 0; i < w; ++i) {
        pageBitmap.getPixels(imgPixelCol, 0, 1, i, 0, 1, h);
        if (!Arrays.equals(defaultPixelCol, imgPixelCol)) {
          left = i;
          break;
        }
      }

      // find right
      for (int i = w - 1; i >= left; --i) {
        pageBitmap.getPixels(imgPixelCol, 0, 1, i, 0, 1, h);
        if (!Arrays.equals(defaultPixelCol, imgPixelCol)) {
          right = i;
          break;
        }
      }

      h = bottom - top + 1;
      final int new_w = right - left + 1;
      // These bounds trip only when a scan found nothing. For example, a fully transparent 600-row
      // bitmap gives h = 600 - 0 + 1 = 601, which exceeds the height.
      if (new_w <= 0
          || new_w > w
          || h > pageBitmap.getHeight()
          || h <= 0) // image is whole transparent
      {
        DebugLog.log("returning null h : " + h + ", height : " + pageBitmap.getHeight());
        DebugLog.log("returning null w : " + new_w + ", width : " + w);
        pageBitmap_trimmed = null;
      } else {
        LogUtil.appendAndLog(
            right,
            new StringBuilder("w : ")
                .append(w)
                .append(", new w : ")
                .append(new_w)
                .append(", h : ")
                .append(pageBitmap.getHeight())
                .append(", left : ")
                .append(left)
                .append(", right : "));
        // OutOfMemoryError is caught as well, so a very large page gives null.
        try {
          // trim image on all sides
          pageBitmap_trimmed = Bitmap.createBitmap(pageBitmap, left, top, new_w, h);

          // create new bitmap for center alignment
          if (adjustCenter) {
            // calculate new width
            int new_w2 = 0;
            // The trimmed width maps to a fixed canvas width, for example 360 becomes 384 and 520
            // becomes 512. The image is drawn at the origin, and columns past the canvas width are
            // dropped.
            if (new_w > 800) new_w2 = 832;
            else if (new_w > 700) new_w2 = 728;
            else if (new_w > 550) new_w2 = 576;
            else if (new_w > 500) new_w2 = 512;
            else if (new_w > 350)
              new_w2 = 384;
            else new_w2 = 336;

            DebugLog.log(
                "w : " + w + ", new w : " + new_w2 + ", h : " + pageBitmap.getHeight() + ", left : " + left + ", right : " + right);

            // new bitmap for adjust image in center
            Bitmap new_bmp = Bitmap.createBitmap(new_w2, h, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(new_bmp);
            // Filling with white turns transparent areas white, and RGB_565 keeps no alpha, so
            // passes 2 and 3 can trim them.
            new_bmp.eraseColor(Color.WHITE);
            canvas.drawBitmap(pageBitmap_trimmed, 0, 0, null);
            pageBitmap_trimmed = new_bmp;
          }
        } catch (final Exception | OutOfMemoryError exp) {
          exp.printStackTrace();
          pageBitmap_trimmed = null;
        }
      }
    }

    if (pageBitmap_trimmed != null) {
      // trim white rows at top and bottom
      DebugLog.log(
          "1 page image W : "
              + pageBitmap_trimmed.getWidth()
              + " ; h : "
              + pageBitmap_trimmed.getHeight());

      DebugLog.trace();

      h = pageBitmap_trimmed.getHeight();
      w = pageBitmap_trimmed.getWidth();

      // find top
      int[] imgPixel = new int[w];
      int[] defaultPixel = new int[w];

      // fill default color values
      Arrays.fill(defaultPixel, -1);
      int top = 0;
      // If every row is white, bottom stays h and the height becomes h + 1, which yields null
      // below.
      int bottom = h;

      for (int i = 0; i < h; ++i) {
        pageBitmap_trimmed.getPixels(imgPixel, 0, w, 0, i, w, 1);
        if (!Arrays.equals(defaultPixel, imgPixel)) {
          top = i;
          DebugLog.log("Breaking Top : " + top);
          break;
        }
      }

      // find bottom
      for (int i = h - 1; i >= top; --i) {
        pageBitmap_trimmed.getPixels(imgPixel, 0, w, 0, i, w, 1);
        if (!Arrays.equals(defaultPixel, imgPixel)) {
          bottom = i;
          DebugLog.log("Breaking Bottom : " + bottom);
          break;
        }
      }

      h = bottom - top + 1;

      LogUtil.appendAndLog(
          bottom,
          new StringBuilder()
              .append("w : ")
              .append(w)
              .append(", h : ")
              .append(pageBitmap_trimmed.getHeight())
              .append(", new height : ")
              .append(h)
              .append(" top : ")
              .append(top)
              .append(", bottom : "));

      if (h > pageBitmap_trimmed.getHeight()
          || h <= 0) // image is whole transparent
      {
        DebugLog.log("returning null h : " + h + ", height : " + pageBitmap_trimmed.getHeight());
        new_bm = null;
      } else {
        try {
          // trim image top and bottom
          new_bm = Bitmap.createBitmap(pageBitmap_trimmed, 0, top, w, h);
        } catch (Exception | OutOfMemoryError exp) {
          exp.printStackTrace();
          new_bm = null;
        }
      }
    }

    if (new_bm != null) {
      DebugLog.log("2 page image W : " + new_bm.getWidth() + " ; h : " + new_bm.getHeight());
      DebugLog.trace();

      h = new_bm.getHeight();
      w = new_bm.getWidth();

      // find left
      int[] imgPixelCol = new int[h];
      int[] defaultPixelCol = new int[h];

      // fill default color values
      Arrays.fill(defaultPixelCol, -1);
      int left = 0;
      // If every column is white, right stays w and the width becomes w + 1, which yields null
      // below.
      int right = w;

      for (int i = 0; i < w; ++i) {
        new_bm.getPixels(imgPixelCol, 0, 1, i, 0, 1, h);
        if (!Arrays.equals(defaultPixelCol, imgPixelCol)) {
          left = i;
          break;
        }
      }

      // find right
      for (int i = w - 1; i >= left; --i) {
        new_bm.getPixels(imgPixelCol, 0, 1, i, 0, 1, h);
        if (!Arrays.equals(defaultPixelCol, imgPixelCol)) {
          right = i;
          break;
        }
      }

      w = right - left + 1;
      LogUtil.appendAndLog(
          right,
          new StringBuilder("w : ")
              .append(new_bm.getWidth())
              .append(", new w : ")
              .append(w)
              .append(", h : ")
              .append(new_bm.getHeight())
              .append(", left : ")
              .append(left)
              .append(", right : "));

      if (w <= 0
          || w > new_bm.getWidth()) // image is whole transparent
      {

        DebugLog.log("returning null w : " + w + ", width : " + new_bm.getWidth());
        new_bm = null;
      } else {
        try {
          // trim image left and right
          new_bm = Bitmap.createBitmap(new_bm, left, 0, w, new_bm.getHeight());
        } catch (final Exception | OutOfMemoryError exp) {
          exp.printStackTrace();
          new_bm = null;
        }
      }
    }

    return new_bm;
  }

  /**
   * Renders at one pixel per point in display mode, with no trimming. It has the same null cases
   * as renderCropped and leaves the page open in currentPage.
   */
  public Bitmap renderUncropped(int pageIndex) {
    DebugLog.trace();
    Bitmap pageBitmap = null;
    int w, h;

    if (this.renderer.getPageCount() <= pageIndex) {
      return null;
    }

    // Close the current page before opening another one.
    if (this.currentPage != null) {
      this.currentPage.close();
    }

    try {
      // Use `openPage` to open a specific page in PDF.
      this.currentPage = this.renderer.openPage(pageIndex);

      DebugLog.log("Page Width in pt: " + currentPage.getWidth());
      DebugLog.log("Page Height pt : " + currentPage.getHeight());
      // Create a new `Bitmap` to render a page.
      pageBitmap =
          Bitmap.createBitmap(
              currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);

      // Render the page into the bitmap.
      this.currentPage.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
    } catch (Exception exp) {
      DebugLog.error(exp);
      return null;
    }

    if (pageBitmap != null) {
      DebugLog.log("0 page image W : " + pageBitmap.getWidth() + " ; h : " + pageBitmap.getHeight());
    }

    return pageBitmap;
  }
}
