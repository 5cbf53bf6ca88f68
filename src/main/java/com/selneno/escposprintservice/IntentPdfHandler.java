/*
 * Opens a PDF sent to or viewed in the app, shows its pages one at a time in a zoomable preview
 * with first, previous, next and last buttons, and prints either the shown page or every page.
 * onCreate resolves the intent's URI to a file path, opens it with PdfPageRenderer and renders
 * page 0. renderPage and updatePageButtons keep bmCurPage, currentPageIndex and the button states
 * in step. Preview pages use the uncropped render scaled to the screen, while setupPrinter prints
 * cropped renders through printerController or statusHelper, depending on connectionType and
 * printerType, then feeds lines and logs an analytics event.
 */
package com.selneno.escposprintservice;

import app.printui.BasePrintActivity;
import app.printui.ShowMessageRunnable;

import app.callbacks.MenuItemClickListener;
import app.callbacks.PdfNavListener;
import app.callbacks.PdfRenderThread;
import app.callbacks.ToastRunnable;

import app.background.PdfPageRenderer;

import debug.DebugLog;

import util.FileUtils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selneno.widgets.TouchImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.printer.BitmapUtils;

public class IntentPdfHandler extends BasePrintActivity {

  public MaterialToolbar toolbar;
  /**
   * Stays -1 when no file could be opened; otherwise it holds pdfFile.pageCount.
   */
  public int numberOfPages = -1;
  /**
   * Zero-based index of the page in the preview and of the page printed when isAllPages is false.
   */
  public int currentPageIndex = -1;
  public boolean isAllPages = false;

  /**
   * The preview bitmap, already scaled to the screen by renderPage.
   */
  public Bitmap bmCurPage;
  public TouchImageView viewer;
  public PdfPageRenderer pdfFile;
  public Button btnFirst;
  public Button btnNext;
  public Button btnPrev;
  public Button btnLast;
  public TextView tvPage;

  /**
   * Passes 1 to BasePrintActivity.
   */
  public IntentPdfHandler() {
    super(1);
  }

  /**
   * Needs numberOfPages of at least 1 and a valid currentPageIndex; with 3 pages and index 1 every
   * button is enabled and the label reads "2 / 3", and with a single page all four buttons are
   * disabled.
   */
  public final void updatePageButtons() {
    if (currentPageIndex == 0) {
      btnNext.setEnabled(numberOfPages > 1);
      btnPrev.setEnabled(false);
    } else if (currentPageIndex == (numberOfPages - 1)) {
      btnNext.setEnabled(false);
      btnPrev.setEnabled(true);
    } else {
      btnNext.setEnabled(true);
      btnPrev.setEnabled(true);
    }
    btnFirst.setEnabled(currentPageIndex != 0);
    btnLast.setEnabled(currentPageIndex != (numberOfPages - 1));

    tvPage.setText(String.format(Locale.getDefault(), "%d / %d", currentPageIndex + 1, numberOfPages));
  }

  /**
   * Scales the page so that its longer side equals the display's longer side, keeping the aspect
   * ratio, which can enlarge small pages.
   */
  public final Bitmap scaleToScreen(Bitmap bitmap) {

    DebugLog.trace();
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    int dWidth = displayMetrics.widthPixels;
    int dHeight = displayMetrics.heightPixels;
    int maxSize = Math.max(dWidth, dHeight);
    int imgWidth = bitmap.getWidth();
    int imgHeight = bitmap.getHeight();

    DebugLog.log("dWidth : " + dWidth);
    DebugLog.log("dHeight : " + dHeight);
    DebugLog.log("maxSize : " + maxSize);
    DebugLog.log("imgWidth : " + imgWidth);
    DebugLog.log("imgHeight : " + imgHeight);

    int adaptWidth;
    int adaptHeight;

    // On a 1080×2340 display, maxSize is 2340, so a 600×800 page (ratio 0.75) becomes 1755×2340
    // and an 800×600 page becomes 2340×1755; a square page takes the else branch.
    float ratio = (float) imgWidth / imgHeight;
    if (ratio > 1) {
      adaptWidth = maxSize;
      adaptHeight = (int) (adaptWidth / ratio);
    } else {
      adaptHeight = maxSize;
      adaptWidth = (int) (adaptHeight * ratio);
    }
    return Bitmap.createScaledBitmap(bitmap, adaptWidth, adaptHeight, true);
  }

  public static final int defaultFlag = 0;

  /**
   * Sends the shown page or all pages to the printer configured in the base class, shows a
   * starting message first and logs a PDF_VIEW_PRINT analytics event at the end, even if rendering
   * failed.
   */
  @Override
  public final void setupPrinter() {

    String message = getString(R.string.moduleStartingPrinting);
    // The message is posted with runOnUiThread through the base-class activity field.
    activity.runOnUiThread(new ShowMessageRunnable(this, message, 0));

    // Each page is rendered, printed and recycled in turn, so at most one page bitmap from this
    // loop is held at a time.
    if (isAllPages) {

      Bitmap pageImage;
      int pageNo;
      for (pageNo = 0; pageNo < numberOfPages; pageNo++) {

        pageImage = pdfFile.renderCropped(pageNo);
        if (pageImage != null) {
          // Pages that render to null or to an empty bitmap are skipped without a message.
          if (pageImage.getWidth() > 0 && pageImage.getHeight() > 0) {

            // connectionType 0 uses printerController and picks the output method by printerType;
            // connectionType 1 sends a bitmap scaled to the printer width through statusHelper.
            switch (connectionType) {
              case 0:
                switch (printerType) {
                  case 3:
                    printerController.printBitmapColumns(pageImage, 1);
                    break;
                  case 2:
                    printerController.printBitmapLegacy(pageImage, 1);
                    printerController.printBitmapColumns(pageImage, 1);
                    break;
                  case 4:
                    printerController.printBitmapEsc(pageImage, 1);
                    break;
                  case 1:
                    // Save the page as PNG in the application's private storage
                    String imagePath = getFilesDir().getAbsolutePath() + "/img_" + new SimpleDateFormat("yyyyMMddhhmmssSSS").format(new Date()) + ".png";

                    FileOutputStream outputStream = null;
                    try {
                      outputStream = new FileOutputStream(imagePath);
                      pageImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    } catch (Exception e) {
                      e.printStackTrace();
                    } finally {
                      if (outputStream != null) {
                        try {
                          outputStream.close();
                        } catch (IOException e) {
                          e.printStackTrace();
                        }
                      }
                    }

                    // For printerType 1 the opa and olp settings decide the output: both on gives
                    // printBitmapLines, opa alone gives printRaster, and opa off gives printImage.
                    if (app.isOpaEnabled()) {
                      if (app.isOlpEnabled()) {
                        printerController.printBitmapLines(pageImage, 1);
                      } else {
                        printerController.printRaster(pageImage, 1);
                      }
                    } else {
                      printerController.printImage(pageImage, 1);
                    }
                    break;
                  // printerType 0 prints nothing for the page and only shows a toast, with code 1
                  // here and code 0 in the single-page path.
                  case 0:
                    this.runOnUiThread(new ToastRunnable(this, 1));
                    break;
                }
                break;
              case 1:
                statusHelper.printBitmap(BitmapUtils.scaleToPrinterWidth(pageImage));
                break;
            }
            // Recycled right after printing, so later code must not touch pageImage.
            pageImage.recycle();
          }
        }
      }
      // After the loop pageNo equals numberOfPages, so the feed runs whenever the PDF has pages,
      // even if every page was skipped.
      if (pageNo > 0) {
        switch (connectionType) {
          case 0:
            printerController.feedLines(app.getLinesFeedBeforeCut());
            break;
          case 1:
            statusHelper.feedLines(app.getLinesFeedBeforeCut());
            break;
        }
      }
    } else {
      // Printing uses the cropped render of the current page, while the preview shows the
      // uncropped one.
      Bitmap bm = pdfFile.renderCropped(currentPageIndex);
      if (bm != null) {

        switch (connectionType) {
          case 0:
            switch (printerType) {
              case 3:
                printerController.printBitmapColumns(bm, 1);
                break;
              case 2:
                printerController.printBitmapLegacy(bm, 1);
                printerController.printBitmapColumns(bm, 1);
                break;
              case 4:
                printerController.printBitmapEsc(bm, 1);
                break;
              case 1:
                if (app.isOpaEnabled()) {
                  if (app.isOlpEnabled()) {
                    printerController.printBitmapLines(bm, 1);
                  } else {
                    printerController.printRaster(bm, 1);
                  }
                } else {
                  printerController.printImage(bm, 1);
                }
                break;
              case 0:
                this.runOnUiThread(new ToastRunnable(this, 0));
                break;
            }
            // On connectionType 0 the lines are fed even when printerType 0 printed nothing.
            printerController.feedLines(app.getLinesFeedBeforeCut());
            break;
          case 1:
            statusHelper.printBitmap(BitmapUtils.scaleToPrinterWidth(bm));
            statusHelper.feedLines(app.getLinesFeedBeforeCut());
            break;
        }

        bm.recycle();
      } else {
        // A page that fails to render prints nothing and sends no feed, but the analytics event
        // below is still logged.
        showMessage(this.getResources().getString(R.string.errorPageRender));
      }
    }

    Bundle param = new Bundle();
    param.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PDF_VIEW_PRINT");
    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, param);
  }

  /**
   * Replaces bmCurPage with the scaled render, then starts a PdfRenderThread with code 0 and this
   * activity; a null render or any exception shows an error message instead.
   */
  public final void renderPage(int pageNo) {
    try {
      bmCurPage = pdfFile.renderUncropped(pageNo);
      if (bmCurPage != null) {
        bmCurPage = scaleToScreen(bmCurPage);
        new PdfRenderThread(0, this).start();
      } else {
        showMessage(this.getString(R.string.errorFileOpenError));
      }
    } catch (Exception ex) {
      showMessage("Error rendering PDF file : " + ex.getLocalizedMessage());
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {

    // The layout is set before setupActivity and bindViews run, and before any findViewById call
    // below.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.print_preview);
    DebugLog.enabled = false;
    DebugLog.trace();

    setupActivity();
    bindViews();

    toolbar = findViewById(R.id.toolbar);
    DebugLog.trace();
    toolbar.inflateMenu(R.menu.menu_pdf_view);
    toolbar.setOnMenuItemClickListener(new MenuItemClickListener(1, this));

    actionButton = findViewById(R.id.btSavePrint);
    // PdfNavListener codes: 0 to 3 for the first, previous, next and last buttons set below, and 4
    // for the save/print button.
    actionButton.setOnClickListener(new PdfNavListener(this, 4));
    viewer = findViewById(R.id.pdfViewer);

    btnFirst = findViewById(R.id.btnFirst);
    btnNext = findViewById(R.id.btnNext);
    btnPrev = findViewById(R.id.btnPrev);
    btnLast = findViewById(R.id.btnLast);
    tvPage = findViewById(R.id.tvPage);

    btnFirst.setOnClickListener(new PdfNavListener(this, 0));
    btnPrev.setOnClickListener(new PdfNavListener(this, 1));
    btnNext.setOnClickListener(new PdfNavListener(this, 2));
    btnLast.setOnClickListener(new PdfNavListener(this, 3));


    // Start Main Flow
    DebugLog.trace();
    String fileAddress = null;
    Intent intent = getIntent();
    String action = intent.getAction();
    String type = intent.getType();
    DebugLog.log("Action : " + action);
    DebugLog.log("Type   : " + type);

    if (action != null) {
      // Only ACTION_SEND and ACTION_VIEW are read; any other action, or a null one, leaves
      // fileAddress null and shows the open error.
      if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_VIEW)) {
        // ACTION_SEND carries the file in EXTRA_STREAM, while ACTION_VIEW usually carries it as
        // the intent data, so the data is the fallback.
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) {
          uri = intent.getData();
        }
        if (uri != null) {
          DebugLog.log("URI : " + uri.toString());
          // Resolves the content or file URI to a file path for PdfPageRenderer; a null result
          // goes to the open error below.
          fileAddress = FileUtils.getPath(this, uri);
          DebugLog.log("get Shared File : " + fileAddress);
        } else {
          DebugLog.log("URI : NULL !!!");
        }
      }
    }

    if (fileAddress != null) {

      // Open file for rendering
      pdfFile = new PdfPageRenderer(fileAddress);
      // The scale and crop modes are set right after the renderer is created and before any page
      // is rendered.
      pdfFile.scaleMode = app.getPrinterSizeUnset();
      pdfFile.cropMode = app.getPrinterType();
      DebugLog.log("PDF Status : " + pdfFile.status);

      // Get PDF details and start render
      numberOfPages = pdfFile.pageCount;
      DebugLog.log("Number of Pages : " + numberOfPages);

      // Zero or negative page counts show the open error, leave currentPageIndex at -1 and render
      // no preview.
      if (numberOfPages <= 0) {
        // Log PDF reading error
        DebugLog.log("PDF Reading Error - Zero Pages");
        showMessage(getString(R.string.errorFileOpenError));
      } else {
        // Sets the index before rendering and before updatePageButtons, which reads it to set the
        // button states and the page label.
        int firstPage = 0;
        currentPageIndex = firstPage;
        renderPage(firstPage);
        updatePageButtons();
      }
    } else {
      // Log PDF reading error
      DebugLog.log("PDF null file");
      showMessage(getString(R.string.errorFileOpenError));
    }
  }
}
