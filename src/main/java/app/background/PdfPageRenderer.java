/*
 * Opens a PDF file read-only through PdfRenderer and renders single pages to bitmaps. The
 * constructor records an outcome code in status and, on success, fills pageCount. Both render
 * methods dereference renderer, which is assigned only on the success path, so callers should
 * check status first. Each render call closes the page left open by the previous call and keeps
 * the new page open in currentPage. renderCropped scales the page and trims it in three passes,
 * returning null when a pass leaves nothing or fails; renderUncropped returns the page at one
 * pixel per point.
 */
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

public final class PdfPageRenderer {
  public PdfRenderer renderer;
  public PdfRenderer.Page currentPage;
  /**
   * Outcome of the constructor: 0 opened, 1 null path, 2 empty path, 3 file does not exist, 4
   * opening the descriptor or the renderer threw.
   */
  public int status = 0;
  public ParcelFileDescriptor fileDescriptor;
  public int pageCount = 0;
  /**
   * A value below 1 turns off the upscale in renderCropped; exactly 1, together with cropMode 4,
   * turns on the padded canvas.
   */
  public int scaleMode = 1;
  /**
   * Only the value 4 is tested, and only together with scaleMode 1; with the defaults no padding
   * happens.
   */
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
        // The descriptor is opened first so the catch block can close it if PdfRenderer rejects
        // the file; on that path renderer stays null and status becomes 4.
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
      pageCount = renderer.getPageCount();
    }
  }

  /**
   * Returns the page with its blank margins trimmed. It returns null when pageIndex is at or
   * beyond the page count, when opening or rendering throws, when the page is wholly transparent,
   * when every row is opaque white, or when a bitmap allocation fails.
   */
  public Bitmap renderCropped(int pageIndex) {
    Bitmap pageBitmap, edgeTrimmed = null, whiteTrimmed = null;
    int w, h;

    if (this.renderer.getPageCount() <= pageIndex) {
      return null;
    }

    // Close the current page before opening another one.
    if (this.currentPage != null) {
      // PdfRenderer allows only one open page at a time, so the page kept from the previous call
      // must be closed before openPage.
      this.currentPage.close();
    }

    try {
      // Use `openPage` to open a specific page in PDF.
      this.currentPage = this.renderer.openPage(pageIndex);

      DebugLog.log("Page Width in pt: " + currentPage.getWidth());
      DebugLog.log("Page Height pt : " + currentPage.getHeight());

      w = currentPage.getWidth();

      double scale = 1;

      // Android 8.0 (API 26) and newer
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Fixed upscale factor applied to the point dimensions. On API 26 and newer it is used
        // unless scaleMode is below 1; on older versions it is used only for pages narrower than
        // 295 pt while scaleMode is at least 1.
        scale = 2.823529412;
        if (this.scaleMode < 1) {
          scale = 1;
        }
      } else {
        if (w < 295 && this.scaleMode >= 1) {
          scale = 2.823529412;
        }
      }
      // Casting truncates. Example: a 200 x 300 pt page with the factor gives 564.7 and 847.06, so
      // the bitmap is 564 x 847 pixels.
      w = (int) (currentPage.getWidth() * scale);
      h = (int) (currentPage.getHeight() * scale);

      DebugLog.log("Page Width in px: " + w);
      DebugLog.log("Page Height px : " + h);

      // Create a new `Bitmap` to render a page.
      pageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

      // Render the page into the bitmap.
      this.currentPage.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
    } catch (Exception exp) {
      // Any exception while opening, measuring or rendering the page ends the call with null,
      // before any trimming runs.
      DebugLog.error(exp);
      return null;
    }

    // trim image base on top, right, bottom, left
    if (pageBitmap != null) {
      DebugLog.log(
          "0 page image W : " + pageBitmap.getWidth() + " ; h : " + pageBitmap.getHeight());
      int top = 0;
      int bottom = pageBitmap.getHeight();
      int left = 0;
      int right = pageBitmap.getWidth();
      h = pageBitmap.getHeight();
      w = pageBitmap.getWidth();

      // adjust image for center
      boolean adjustCenter = false;
      // With center adjustment on, the trimmed image is placed on a canvas whose width comes from
      // a fixed set of widths.
      if (this.scaleMode == 1
          && this.cropMode == 4) {
        adjustCenter = true;
      }

      // find top
      int[] rowPixels = new int[w];
      // A zero pixel is fully transparent black in ARGB_8888. This first pass finds the first and
      // last rows and columns that hold any other value.
      int[] blankRow = new int[w];

      // fill default color values
      Arrays.fill(blankRow, 0);

      for (int i = 0; i < h; ++i) {
        // Reads row i into rowPixels with stride w, overwriting the previous row.
        pageBitmap.getPixels(rowPixels, 0, w, 0, i, w, 1);
        if (!Arrays.equals(blankRow, rowPixels)) {
          top = i;
          break;
        }
      }

      // find bottom
      for (int i = h - 1; i >= top; --i) {
        // The scan stops at top, so bottom can never end up above top when a non-blank row exists.
        pageBitmap.getPixels(rowPixels, 0, w, 0, i, w, 1);
        if (!Arrays.equals(blankRow, rowPixels)) {
          bottom = i;
          break;
        }
      }

      // find left
      int[] columnPixels = new int[h];
      int[] blankColumn = new int[h];

      // fill default color values
      Arrays.fill(blankColumn, 0);

      for (int i = 0; i < w; ++i) {
        // Width 1 with stride 1 packs column i's h pixels into columnPixels.
        pageBitmap.getPixels(columnPixels, 0, 1, i, 0, 1, h);
        if (!Arrays.equals(blankColumn, columnPixels)) {
          left = i;
          break;
        }
      }

      // find right
      for (int i = w - 1; i >= left; --i) {
        pageBitmap.getPixels(columnPixels, 0, 1, i, 0, 1, h);
        if (!Arrays.equals(blankColumn, columnPixels)) {
          right = i;
          break;
        }
      }

      // The bounds are inclusive, hence the +1. If every row is blank, top stays 0 and bottom
      // stays h, so the height comes out as h + 1 and the check below rejects it. A blank width
      // likewise gives w + 1.
      h = bottom - top + 1;
      final int new_w = right - left + 1;
      if (new_w <= 0
          || new_w > w
          || h > pageBitmap.getHeight()
          || h <= 0) // image is whole transparent
      {
        DebugLog.log("returning null h : " + h + ", height : " + pageBitmap.getHeight());
        DebugLog.log("returning null w : " + new_w + ", width : " + w);
        edgeTrimmed = null;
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
        // Cuts new_w by h pixels starting at (left, top). An OutOfMemoryError is caught here too,
        // so a failed allocation yields null instead of crashing.
        try {
          // trim image on all sides
          edgeTrimmed = Bitmap.createBitmap(pageBitmap, left, top, new_w, h);

          // create new bitmap for center alignment
          if (adjustCenter) {
            // calculate new width
            int canvasWidth = 0;
            // Maps the trimmed width to a stepped canvas width: 600 gives 576 and 300 gives 336.
            // The image is drawn at x 0, so with 600 into 576 its last 24 columns fall outside the
            // canvas, and with 300 into 336 the right 36 columns stay white.
            if (new_w > 800) canvasWidth = 832;
            else if (new_w > 700) canvasWidth = 728;
            else if (new_w > 550) canvasWidth = 576;
            else if (new_w > 500) canvasWidth = 512;
            else if (new_w > 350)
              canvasWidth = 384;
            else canvasWidth = 336;

            DebugLog.log(
                "w : " + w + ", new w : " + canvasWidth + ", h : " + pageBitmap.getHeight() + ", left : " + left + ", right : " + right);

            // new bitmap for adjust image in center
            Bitmap paddedBitmap = Bitmap.createBitmap(canvasWidth, h, Bitmap.Config.RGB_565);
            // RGB_565 has no alpha channel, so the padded result is opaque, and the canvas is
            // filled white before the image is drawn.
            Canvas canvas = new Canvas(paddedBitmap);
            paddedBitmap.eraseColor(Color.WHITE);
            canvas.drawBitmap(edgeTrimmed, 0, 0, null);
            edgeTrimmed = paddedBitmap;
          }
        } catch (final Exception | OutOfMemoryError exp) {
          exp.printStackTrace();
          edgeTrimmed = null;
        }
      }
    }

    // The second pass runs on the edge-trimmed image. A row counts as blank only if every pixel
    // equals -1, which is opaque white 0xFFFFFFFF, so near-white rows are kept.
    if (edgeTrimmed != null) {
      // trim white rows at top and bottom
      DebugLog.log(
          "1 page image W : "
              + edgeTrimmed.getWidth()
              + " ; h : "
              + edgeTrimmed.getHeight());

      DebugLog.trace();

      h = edgeTrimmed.getHeight();
      w = edgeTrimmed.getWidth();

      // find top
      int[] rowPixels = new int[w];
      int[] blankRow = new int[w];

      // fill default color values
      Arrays.fill(blankRow, -1);
      int top = 0;
      int bottom = h;

      for (int i = 0; i < h; ++i) {
        edgeTrimmed.getPixels(rowPixels, 0, w, 0, i, w, 1);
        if (!Arrays.equals(blankRow, rowPixels)) {
          top = i;
          DebugLog.log("Breaking Top : " + top);
          break;
        }
      }

      // find bottom
      for (int i = h - 1; i >= top; --i) {
        edgeTrimmed.getPixels(rowPixels, 0, w, 0, i, w, 1);
        if (!Arrays.equals(blankRow, rowPixels)) {
          bottom = i;
          DebugLog.log("Breaking Bottom : " + bottom);
          break;
        }
      }

      // As in the first pass, if every row is white, top stays 0 and bottom stays h, so the height
      // becomes one more than the image and the check below returns null.
      h = bottom - top + 1;

      LogUtil.appendAndLog(
          bottom,
          new StringBuilder()
              .append("w : ")
              .append(w)
              .append(", h : ")
              .append(edgeTrimmed.getHeight())
              .append(", new height : ")
              .append(h)
              .append(" top : ")
              .append(top)
              .append(", bottom : "));

      if (h > edgeTrimmed.getHeight()
          || h <= 0) // image is whole transparent
      {
        DebugLog.log("returning null h : " + h + ", height : " + edgeTrimmed.getHeight());
        whiteTrimmed = null;
      } else {
        // Keeps the full width and crops only the rows from top to bottom.
        try {
          // trim image top and bottom
          whiteTrimmed = Bitmap.createBitmap(edgeTrimmed, 0, top, w, h);
        } catch (Exception | OutOfMemoryError exp) {
          exp.printStackTrace();
          whiteTrimmed = null;
        }
      }
    }

    // The third pass drops columns that are entirely opaque white, scanning inward from both sides
    // of the row-trimmed image.
    if (whiteTrimmed != null) {
      DebugLog.log("2 page image W : " + whiteTrimmed.getWidth() + " ; h : " + whiteTrimmed.getHeight());
      DebugLog.trace();

      h = whiteTrimmed.getHeight();
      w = whiteTrimmed.getWidth();

      // find left
      int[] columnPixels = new int[h];
      int[] blankColumn = new int[h];

      // fill default color values
      Arrays.fill(blankColumn, -1);
      int left = 0;
      int right = w;

      for (int i = 0; i < w; ++i) {
        whiteTrimmed.getPixels(columnPixels, 0, 1, i, 0, 1, h);
        if (!Arrays.equals(blankColumn, columnPixels)) {
          left = i;
          break;
        }
      }

      // find right
      for (int i = w - 1; i >= left; --i) {
        whiteTrimmed.getPixels(columnPixels, 0, 1, i, 0, 1, h);
        if (!Arrays.equals(blankColumn, columnPixels)) {
          right = i;
          break;
        }
      }

      // Inclusive width: for example, left 4 and right 99 give 96.
      w = right - left + 1;
      LogUtil.appendAndLog(
          right,
          new StringBuilder("w : ")
              .append(whiteTrimmed.getWidth())
              .append(", new w : ")
              .append(w)
              .append(", h : ")
              .append(whiteTrimmed.getHeight())
              .append(", left : ")
              .append(left)
              .append(", right : "));

      if (w <= 0
          || w > whiteTrimmed.getWidth()) // image is whole transparent
      {

        DebugLog.log("returning null w : " + w + ", width : " + whiteTrimmed.getWidth());
        whiteTrimmed = null;
      } else {
        try {
          // trim image left and right
          whiteTrimmed = Bitmap.createBitmap(whiteTrimmed, left, 0, w, whiteTrimmed.getHeight());
        } catch (final Exception | OutOfMemoryError exp) {
          exp.printStackTrace();
          whiteTrimmed = null;
        }
      }
    }

    // Null from any earlier pass carries through here, since each pass runs only on a non-null
    // result.
    return whiteTrimmed;
  }

  /**
   * Renders at one pixel per point in display mode, with no scaling and no trimming. It shares
   * currentPage with renderCropped, so each call closes the page the other left open.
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
