/*
 * Sends one print job to a printer for one of several callers, with the mode field picking the
 * caller: 0 for an IntentImageHandler screen, 1 for a BasePrintActivity screen, 2 for
 * AndroidPrintHandler, 3 for DirectPdfPrintHandler, 4 for a PrintManager test page, and any other
 * value for EscPosAndroidPrintService. prepare updates the caller's controls, load sends the data
 * and onResult re-enables controls, finishes the caller, starts the next copy or reports a result.
 * Most load paths keep one order: an optional drawer command or startJob, the content, line feeds,
 * an optional cut command or endJob, incrementPrintCount, a sleep of the caller's delay and, for
 * connection type 0, resetConnection. Connection or device type 0 writes through a
 * BluetoothPrinter and type 1 through a BluetoothHelper. Copy counters, temp file paths, renderers
 * and page bitmaps live on the caller and are read and changed here.
 */
package app.printui;

import com.google.firebase.analytics.FirebaseAnalytics;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import app.background.AsyncLoader;
import app.background.PdfPageRenderer;
import sunmi.BluetoothHelper;
import app.callbacks.DirectPdfMessageRunnable;
import app.callbacks.ImageMessageRunnable;
import app.connection.BluetoothConnection;
import app.connection.PrinterConnection;
import debug.DebugLog;
import app.printer.BitmapUtils;
import app.printer.BluetoothPrinter;
import app.runnables.ActivityRunnable;
import util.LogUtil;

import com.selneno.escposprintservice.AndroidPrintHandler;
import com.selneno.escposprintservice.DirectPdfPrintHandler;
import com.selneno.escposprintservice.IntentImageHandler;
import com.selneno.escposprintservice.PrintManager;
import com.selneno.escposprintservice.R;
import com.selneno.printservice.EscPosAndroidPrintService;

import java.io.File;
import java.util.Arrays;

/**
 * Each method switches on mode and casts context to the type that mode expects, so a mode paired
 * with the wrong context throws ClassCastException on the first cast.
 */
public final class PrintTask extends AsyncLoader {
	/**
	 * Fixed at construction; modes 0 to 4 have their own branches and every other value goes to
	 * the print service branch.
	 */
	public final int mode;
	public final ContextWrapper context;

	public PrintTask(ContextWrapper context, int mode) {
		this.mode = mode;
		this.context = context;
	}

	/**
	 * Modes 3 and the default do nothing here; only modes 0, 1, 2 and 4 touch the caller's
	 * controls before load runs.
	 */
	@Override
	public void prepare() {
		switch (mode) {
			// Disables the action button so it cannot start a second job, and shows the printing
			// dialog through the activity's UI thread.
			case 0: {
				BasePrintActivity imageActivity = (BasePrintActivity) context;

				imageActivity.actionButton.setEnabled(false);

				String message = imageActivity.getString(R.string.printing_info);
				Runnable runnable = new DialogShowRunnable(imageActivity, message, 1);

				((BasePrintActivity) imageActivity.activity).runOnUiThread(runnable);

				DebugLog.log("");
				break;
			}

			// Same as mode 0 but shows the message through ShowMessageRunnable with a different
			// string.
			case 1: {
				BasePrintActivity textActivity = (BasePrintActivity) context;

				textActivity.actionButton.setEnabled(false);

				String printingMessage = textActivity.getString(R.string.app_base_msg_printing);
				Runnable showPrinting = new ShowMessageRunnable(textActivity, printingMessage, 0);

				((BasePrintActivity) textActivity.activity).runOnUiThread(showPrinting);
				break;
			}

			case 2: {
				AndroidPrintHandler printHandler = (AndroidPrintHandler) context;
				printHandler.statusText.setText(R.string.app_base_msg_printing);
				break;
			}

			// The print button may be null, so it is checked; progressDialog is used without a
			// null check and must exist for mode 4.
			case 4: {
				PrintManager printManager = (PrintManager) context;
				if (printManager.printButton != null) {
					printManager.printButton.setEnabled(false);
				}
				printManager.progressDialog.setIndeterminate(true);
				printManager.progressDialog.setMessage(
						printManager.getString(R.string.app_base_msg_printing));
				printManager.progressDialog.setCancelable(false);
				printManager.progressDialog.show();
				break;
			}
		}
	}

	private void noOp() {

	}

	/**
	 * The argument s is passed on only for mode 4. Every branch returns null, so onResult receives
	 * no result and works only from the state left on the caller.
	 */
	@Override
	public Object load(String s) {
		ContextWrapper callbackContext = context;

		switch (mode) {
			// Prints a prepared image. printActivity and imageHandler are the same object seen as
			// two types, so the context must be an IntentImageHandler.
			case 0: {
				DebugLog.trace();

				DebugLog.trace();
				StringBuilder drawerLog = new StringBuilder();
				BasePrintActivity printActivity = (BasePrintActivity) callbackContext;
				LogUtil.appendAndLog(printActivity.drawerMode, drawerLog);

				BluetoothHelper bluetoothHelper = printActivity.statusHelper;
				BluetoothPrinter printerController = printActivity.printerController;

				// drawerMode 1 and 2 select two command sequences that differ only in their third
				// byte; any other value sends nothing. On connection type 1 any non-zero
				// drawerMode starts a job instead.
				switch (printActivity.connectionType) {
					case 0:
						switch (printActivity.drawerMode) {
							case 1:
								printerController.writeChunked(new byte[]{27, 112, 0, 25, (byte) 250});
								break;
							case 2:
								printerController.writeChunked(new byte[]{27, 112, 1, 25, (byte) 250});
								break;
						}
						break;
					case 1:
						if (printActivity.drawerMode != 0) {
							bluetoothHelper.startJob();
						}
						break;
				}

				IntentImageHandler imageHandler = (IntentImageHandler) printActivity;
				String processingMessage = imageHandler.getString(R.string.app_base_msg_printing);
				Runnable processingMessageRunnable = new DialogShowRunnable(imageHandler,
						processingMessage, 1);

				((BasePrintActivity) imageHandler.activity).runOnUiThread(processingMessageRunnable);

				Bitmap processedImage = imageHandler.processedBitmap;
				// With no processed bitmap a message is shown and no image or analytics event is
				// sent, but the cut step, print count, sleep and reset below still run.
				if (processedImage == null) {
					imageHandler.runOnUiThread(new ImageMessageRunnable(imageHandler, 0));
				} else {
					switch (imageHandler.connectionType) {
						case 0:
							BluetoothPrinter printer = imageHandler.printerController;
							// printerType 0 only shows a message, yet the feedLines call after
							// this switch still runs for it.
							switch (imageHandler.printerType) {
								case 0:
									imageHandler.runOnUiThread(new ImageMessageRunnable(imageHandler, 1));
									break;
								// The two app flags pick one of three senders: both set gives
								// printBitmapLines, only isOpaEnabled gives printRaster, neither
								// gives printImage.
								case 1:
									printer.sendInit();
									if (imageHandler.app.isOpaEnabled()) {
										if (imageHandler.app.isOlpEnabled()) {
											printer.printBitmapLines(imageHandler.processedBitmap,
													imageHandler.imageAlignment);
										} else {
											printer.printRaster(imageHandler.processedBitmap,
													imageHandler.imageAlignment);
										}
									} else {
										printer.printImage(imageHandler.processedBitmap,
												imageHandler.imageAlignment);
									}
									break;
								case 2:
									printer.printBitmapLegacy(processedImage, imageHandler.imageAlignment);
									break;
								case 3:
									printer.printBitmapColumns(processedImage, imageHandler.imageAlignment);
									break;
								case 4:
									printer.printBitmapEsc(processedImage, imageHandler.imageAlignment);
									break;
							}
							printer.feedLines(imageHandler.app.getLinesFeedBeforeCut());
							break;
						// The built-in route converts to grayscale and fits to the configured
						// printer width before printing, while the type 0 route passes the bitmap
						// unchanged.
						case 1:
							Bitmap fittedBitmap = BitmapUtils.fit(BitmapUtils.grayscale(processedImage),
									imageHandler.app.getPrinterWidth(), imageHandler.imageAlignment);
							BluetoothHelper imageBluetoothHelper = imageHandler.statusHelper;
							imageBluetoothHelper.printBitmap(fittedBitmap);
							imageBluetoothHelper.feedLines(imageHandler.app.getLinesFeedBeforeCut());
							break;
					}

					Bundle bundle = new Bundle();
					bundle.putString("content_type", "IMAGE_SHARE");

					imageHandler.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				}

				DebugLog.trace();
				StringBuilder endJobLog = new StringBuilder();
				LogUtil.appendAndLog(printActivity.paperCut, endJobLog);

				// Cut step mirrors the drawer step: paperCut 1 or 2 sends one of two three-byte
				// sequences on type 0, and any non-zero value ends the job on type 1.
				switch (printActivity.connectionType) {
					case 0:
						switch (printActivity.paperCut) {
							case 1:
								printerController.writeChunked(new byte[]{29, 86, 0});
								break;
							case 2:
								printerController.writeChunked(new byte[]{29, 86, 1});
								break;
						}
						break;
					case 1:
						if (printActivity.paperCut != 0) {
							bluetoothHelper.endJob();
						}
						break;
				}

				printActivity.app.incrementPrintCount();

				// An interrupt only cuts the delay short; the job carries on to the reset.
				try {
					Thread.sleep(printActivity.printDelay);
				} catch (InterruptedException ignore) {
				}

				// resetConnection comes after the sleep, so the connection stays open for the
				// whole delay.
				if (printActivity.connectionType == 0) {
					printerController.resetConnection();
				}

				return null;
			}
			// Same frame as mode 0, but setupPrinter supplies the content and no separate line
			// feed is sent.
			case 1: {
				DebugLog.trace();
				StringBuilder startPrintLog = new StringBuilder();
				BasePrintActivity printActivity = (BasePrintActivity) callbackContext;
				LogUtil.appendAndLog(printActivity.drawerMode, startPrintLog);

				BluetoothHelper bluetoothHelper = printActivity.statusHelper;
				BluetoothPrinter printerController = printActivity.printerController;

				switch (printActivity.connectionType) {
					case 0:
						switch (printActivity.drawerMode) {
							case 1:
								printerController.writeChunked(new byte[]{27, 112, 0, 25, (byte) 250});
								break;
							case 2:
								printerController.writeChunked(new byte[]{27, 112, 1, 25, (byte) 250});
								break;
						}
						break;
					case 1:
						if (printActivity.drawerMode != 0) {
							bluetoothHelper.startJob();
						}
						break;
				}

				printActivity.setupPrinter();

				DebugLog.trace();
				StringBuilder endPrintLog = new StringBuilder();
				LogUtil.appendAndLog(printActivity.paperCut, endPrintLog);

				switch (printActivity.connectionType) {
					case 0:
						switch (printActivity.paperCut) {
							case 1:
								printerController.writeChunked(new byte[]{29, 86, 0});
								break;
							case 2:
								printerController.writeChunked(new byte[]{29, 86, 1});
								break;
						}
						break;
					case 1:
						if (printActivity.paperCut != 0) {
							bluetoothHelper.endJob();
						}
						break;
				}

				printActivity.app.incrementPrintCount();

				try {
					Thread.sleep(printActivity.printDelay);
				} catch (InterruptedException ignore) {
				}
				if (printActivity.connectionType == 0) {
					printerController.resetConnection();
				}
				return null;
			}
			// Prints one copy of the PDF at tempFilePath per run. status counts finished copies,
			// and onResult starts the next run until copies is reached.
			case 2: {
				AndroidPrintHandler androidHandler = (AndroidPrintHandler) callbackContext;
				BluetoothHelper bluetoothHelper = androidHandler.bluetoothHelper;
				BluetoothPrinter printer = androidHandler.printer;
				// The drawer step runs only for the first copy, when status is still 0.
				if (androidHandler.status == 0) {
					DebugLog.trace();
					StringBuilder drawerKickLog = new StringBuilder();
					LogUtil.appendAndLog(androidHandler.openDrawer, drawerKickLog);

					switch (androidHandler.deviceType) {
						case 0:
							switch (androidHandler.openDrawer) {
								case 1:
									printer.writeChunked(new byte[]{27, 112, 0, 25, (byte) 250});
									break;
								case 2:
									printer.writeChunked(new byte[]{27, 112, 1, 25, (byte) 250});
									break;
							}
							break;
						case 1:
							if (androidHandler.openDrawer != 0) {
								bluetoothHelper.startJob();
							}
							break;
					}
				}

				Bitmap renderedPage;
				String filename = androidHandler.tempFilePath;
				PdfPageRenderer renderer = new PdfPageRenderer(filename);
				int pageCount = renderer.pageCount;

				// Pages for which renderCropped returns null are skipped without a message.
				for (int k = 0; k < pageCount; k++) {
					renderedPage = renderer.renderCropped(k);
					if (renderedPage != null) {
						switch (androidHandler.deviceType) {
							case 0:
								switch (androidHandler.printerType) {
									// printerType 0 posts a message for each page instead of
									// printing it.
									case 0:
										androidHandler.runOnUiThread(
												new ActivityRunnable(4, androidHandler));
										break;
									case 1:
										printer.sendInit();
										if (androidHandler.app.isOpaEnabled()) {
											if (androidHandler.app.isOlpEnabled()) {
												printer.printBitmapLines(renderedPage, 1);
											} else {
												printer.printRaster(renderedPage, 1);
											}
										} else {
											printer.printImage(renderedPage, 1);
										}
										break;
									case 2:
										printer.printBitmapLegacy(renderedPage, 1);
										break;
									case 3:
										printer.printBitmapColumns(renderedPage, 1);
										break;
									case 4:
										printer.printBitmapEsc(renderedPage, 1);
										break;
									default:
										break;
								}
								break;
							case 1:
								// The built-in route flattens and grayscales each page before
								// printing; the type 0 route always uses alignment 1.
								bluetoothHelper.printBitmap(BitmapUtils.grayscale(BitmapUtils.flatten(renderedPage)));
								break;
						}
					}
				}

				// A string of n NUL chars turned into newlines gives n line feeds, e.g.
				// getLinesFeedBeforeCut() = 3 sends "\n\n\n".
				switch (androidHandler.deviceType) {
					case 0:
						printer.printText(
								new String(new char[androidHandler.app.getLinesFeedBeforeCut()]).replace("\0", "\n"));
						break;
					case 1:
						bluetoothHelper.feedLines(androidHandler.app.getLinesFeedBeforeCut());
						break;
				}

				Bundle bundle = new Bundle();
				bundle.putString("content_type", "PRINT_SERVICE");

				androidHandler.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

				DebugLog.trace();
				StringBuilder paperCutModeLog = new StringBuilder();
				LogUtil.appendAndLog(androidHandler.paperCutMode, paperCutModeLog);

				switch (androidHandler.deviceType) {
					case 0:
						switch (androidHandler.paperCutMode) {
							case 1:
								printer.writeChunked(new byte[]{29, 86, 0});
								break;
							case 2:
								printer.writeChunked(new byte[]{29, 86, 1});
								break;
						}
						break;
					case 1:
						if (androidHandler.paperCutMode != 0) {
							bluetoothHelper.endJob();
						}
						break;
				}

				// Counted before the check below, so when copies is 2 the first run leaves status
				// at 1 and keeps the file, and the second run deletes it.
				androidHandler.status += 1;

				androidHandler.app.incrementPrintCount();

				try {
					Thread.sleep(androidHandler.delayMillis);
				} catch (InterruptedException ignore) {
				}

				// The temp file and the connection stay open between copies and are released only
				// after the last one.
				if (androidHandler.copies <= androidHandler.status) {
					File file = new File(androidHandler.tempFilePath);
					if (file.exists()) {
						file.delete();
					}
					if (androidHandler.deviceType == 0) {
						printer.resetConnection();
					}
				}

				return null;
			}
			// Prints pdfHandler.pageCount pages, wrapping over the document's pages: with
			// pageCount 5 and a 2-page document it renders pages 0, 1, 0, 1, 0.
			case 3: {
				DebugLog.trace();
				StringBuilder pdfDrawerLog = new StringBuilder();
				DirectPdfPrintHandler pdfHandler = (DirectPdfPrintHandler) callbackContext;
				LogUtil.appendAndLog(pdfHandler.drawerMode, pdfDrawerLog);

				BluetoothHelper bluetoothHelper = pdfHandler.bluetoothHelper;
				BluetoothPrinter printerService = pdfHandler.printerService;

				switch (pdfHandler.printerMode) {
					case 0:
						switch (pdfHandler.drawerMode) {
							case 1:
								printerService.writeChunked(new byte[]{27, 112, 0, 25, (byte) 250});
								break;
							case 2:
								printerService.writeChunked(new byte[]{27, 112, 1, 25, (byte) 250});
								break;
						}
						break;
					case 1:
						if (pdfHandler.drawerMode != 0) {
							bluetoothHelper.startJob();
						}
						break;
				}

				int f;
				for (f = 0; f < pdfHandler.pageCount; f++) {
					// Each rendered bitmap is recycled after use, so it must not be kept past this
					// iteration.
					Bitmap processedBitmap = pdfHandler.pdfDocument.renderCropped(f % pdfHandler.pdfDocument.pageCount);
					if (processedBitmap != null) {

						// Bitmaps with a zero dimension are skipped without printing but still
						// recycled.
						if (processedBitmap.getHeight() > 0 && processedBitmap.getWidth() > 0) {
							// Message 0 is posted for every printable page before the printMethod
							// switch; printMethod 0 then posts message 1 instead of printing.
							pdfHandler.runOnUiThread(new DirectPdfMessageRunnable(pdfHandler, 0));
							switch (pdfHandler.printerMode) {
								case 0:
									switch (pdfHandler.printMethod) {
										case 0:
											pdfHandler.runOnUiThread(new DirectPdfMessageRunnable(pdfHandler, 1));
											break;
										case 1:
											if (pdfHandler.app.isOpaEnabled()) {
												if (pdfHandler.app.isOlpEnabled()) {
													printerService.printBitmapLines(processedBitmap, 1);
												} else {
													printerService.printRaster(processedBitmap, 1);
												}
											} else {
												printerService.printImage(processedBitmap, 1);
											}
											break;
										case 2:
											printerService.printBitmapLegacy(processedBitmap, 1);
											break;
										case 3:
											printerService.printBitmapColumns(processedBitmap, 1);
											break;
										case 4:
											printerService.printBitmapEsc(processedBitmap, 1);
											break;
									}
									break;
								case 1:
									bluetoothHelper.printBitmap(BitmapUtils.flatten(processedBitmap));
									break;
								default:

									break;
							}

						}
						processedBitmap.recycle();

					}
					else {
						// A null render shows an error message and moves on to the next page
						// rather than stopping the job.
						pdfHandler.showMessage(pdfHandler.getResources().getString(R.string.msg_error_while_printing));
					}
				}
				// f equals pageCount after the loop, so feed lines are sent only when at least one
				// page was attempted.
				if (f > 0) {
					switch (pdfHandler.printerMode) {
						case 0:
							printerService.feedLines(pdfHandler.app.getLinesFeedBeforeCut());
							break;
						case 1:
							bluetoothHelper.feedLines(pdfHandler.app.getLinesFeedBeforeCut());
							break;
					}
				}
				DebugLog.trace();
				StringBuilder printerMode = new StringBuilder();
				LogUtil.appendAndLog(pdfHandler.paperCutMode, printerMode);

				switch (pdfHandler.printerMode) {
					case 0:
						switch (pdfHandler.paperCutMode) {
							case 1:
								printerService.writeChunked(new byte[]{29, 86, 0});
								break;
							case 2:
								printerService.writeChunked(new byte[]{29, 86, 1});
								break;
						}
						break;
					case 1:
						if (pdfHandler.paperCutMode != 0) {
							bluetoothHelper.endJob();
						}
						break;
				}
				pdfHandler.app.incrementPrintCount();
				// Unlike the other modes, the delay is skipped entirely on the built-in route, not
				// only the reset.
				if (pdfHandler.printerMode == 0) {
					try {
						Thread.sleep(pdfHandler.printDelay);
					} catch (InterruptedException ignore) {
					}
					printerService.resetConnection();
				}
				return null;
			}
			// The test page logic lives in printTestPage, which needs a PrintManager context.
			case 4:
				return printTestPage(s);
			// Print service path: opens the PDF at tempFilePath, prints every page copyCount times
			// with trimming, rotation and alignment applied, then closes the renderer and deletes
			// the file.
			default: {
				DebugLog.trace();
				StringBuilder serviceDrawerLog = new StringBuilder();
				EscPosAndroidPrintService service = (EscPosAndroidPrintService) callbackContext;
				LogUtil.appendAndLog(service.drawerMode, serviceDrawerLog);

				BluetoothHelper builtinPrinter = service.builtinPrinter;
				BluetoothPrinter printerController = service.printerController;

				switch (service.connectionType) {
					case 0:
						switch (service.drawerMode) {
							case 1:
								printerController.writeChunked(new byte[]{27, 112, 0, 25, (byte) 250});
								break;
							case 2:
								printerController.writeChunked(new byte[]{27, 112, 1, 25, (byte) 250});
								break;
						}
						break;
					case 1:
						if (service.drawerMode != 0) {
							builtinPrinter.startJob();
						}
						break;
				}

				Bitmap renderedPageBitmap;

				// If opening fails, error code 4 is reported and, when pdfRenderer is null,
				// nothing is printed while the cleanup below still runs.
				File file = new File(service.tempFilePath);
				try {
					service.documentDescriptor = ParcelFileDescriptor.open(file,
							ParcelFileDescriptor.MODE_READ_ONLY);
					if (service.documentDescriptor != null) {
						service.pdfRenderer = new PdfRenderer(service.documentDescriptor);
					}
				} catch (Exception e) {
					service.reportErrorCode(4);
				}

				if (service.pdfRenderer != null) {
					// pageCounter counts finished copies here, not pages; it rises once per pass
					// over all pages.
					service.pageCounter = 0;
					while (service.copyCount > service.pageCounter) {
						int count = service.pdfRenderer.getPageCount();
						for (int i = 0; i < count; i++) {
							DebugLog.trace();
							PdfRenderer renderer = service.pdfRenderer;
							// The page count is re-checked against the live renderer before each
							// page is opened.
							if (renderer != null && renderer.getPageCount() > i) {

								// PdfRenderer allows only one open page at a time, so the page
								// from the previous iteration must be closed before openPage.
								PdfRenderer.Page previousPage = service.currentPage;
								if (previousPage != null) {
									try {
										previousPage.close();
									} catch (Exception ignore) {
									}
								}

								service.currentPage = service.pdfRenderer.openPage(i);

								DebugLog.log("Page Width in pt: " + service.currentPage.getWidth());
								DebugLog.log("Page Height pt : " + service.currentPage.getHeight());
								// Sizes in points are multiplied by this factor, e.g. a 210 pt
								// wide page gives (int)(210 * 2.823529412) = 592 px; factor 1
								// keeps points as pixels.
								double factor = 2.823529412;

								// From Android O on, only getPrinterSizeUnset() below 1 keeps
								// factor 1; older versions also keep it for pages 295 pt or wider.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									if (service.app.getPrinterSizeUnset() < 1) {
										factor = 1.0;
									}
								}
								else {
									if ((service.currentPage.getWidth() >= 295) || (service.app.getPrinterSizeUnset() < 1)) {
										factor = 1.0;
									}
								}

								int w = (int) (service.currentPage.getWidth() * factor);
								int h = (int) (service.currentPage.getHeight() * factor);

								DebugLog.log("Page Width in px: " + w);
								DebugLog.log("Page Height px : " + h);

								// A new ARGB_8888 bitmap starts fully transparent (all zero), so
								// areas the page render leaves empty stay 0, which the first trim
								// pass tests for.
								renderedPageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
								service.pageBitmap = renderedPageBitmap;

								service.currentPage.render(
										renderedPageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

								DebugLog.log("0 page image W : "
										+ service.pageBitmap.getWidth() + ""
										+ service.pageBitmap.getHeight());
								if (service.pageBitmap != null) {
									DebugLog.log("0 page image W : "
											+ service.pageBitmap.getWidth() + ""
											+ service.pageBitmap.getHeight());
									Bitmap bitmapZero = service.pageBitmap;
									// trimContent pads the cropped page onto a fixed-width canvas
									// instead of cropping to the content width.
									boolean trimContent = service.app.getPrinterSizeUnset() == 1
											&& service.app.getPrinterType() == 4;

									int height_ = bitmapZero.getHeight();
									int width_ = bitmapZero.getWidth();

									////Height Trimming

									int[] blankRow = new int[width_];
									// First trim pass compares rows and columns with all-zero
									// pixels, i.e. untouched transparent areas.
									int[] rowPixels = new int[width_];
									Arrays.fill(blankRow, 0);
									int top;
									for (top = 0; top < height_; top += 1) {
										bitmapZero.getPixels(rowPixels, 0, width_, 0, top, width_, 1);
										if (!Arrays.equals(blankRow, rowPixels)) {
											break;
										}
									}
									// A page with no content row leaves top at height_, so it is
									// reset to 0.
									if (top >= height_) {
										top = 0;
									}

									int bottom;
									for (bottom = height_ - 1; bottom >= top; bottom -= 1) {
										bitmapZero.getPixels(rowPixels, 0, width_, 0, bottom, width_, 1);
										if (!Arrays.equals(blankRow, rowPixels)) {
											break;
										}
									}
									// When every row is blank, bottom ends below top and is set to
									// height_; then new_h is height_ + 1, fails the check below,
									// and pageBitmap becomes null so the page is not printed.
									if (bottom < top) {
										bottom = height_;
									}

									///Width Trimming
									int[] blankColumn = new int[height_];
									int[] columnPixels = new int[height_];
									Arrays.fill(blankColumn, 0);
									int left;
									for (left = 0; left < width_; left += 1) {
										bitmapZero.getPixels(columnPixels, 0, 1, left, 0, 1, height_);
										if (!Arrays.equals(blankColumn, columnPixels)) {
											break;
										}
									}
									if (left >= width_) {
										left = 0;
									}

									int right;
									for (right = width_ - 1; right >= left; right -= 1) {
										bitmapZero.getPixels(columnPixels, 0, 1, right, 0, 1, height_);
										if (!Arrays.equals(blankColumn, columnPixels)) {
											break;
										}
									}
									if (right < left) {
										right = width_;
									}

									// Bounds are inclusive, e.g. top 10 and bottom 109 give new_h
									// 100.
									int new_h = (bottom - top) + 1;
									int new_w = (right - left) + 1;

									Bitmap new_bitmap = null;

									// Rejects the all-blank cases above, where new_h or new_w
									// comes out one larger than the bitmap.
									if ((new_w > 0) && (new_w <= width_) && (new_h <= height_) && (new_h > 0)) {
										LogUtil.appendAndLog(right, new StringBuilder().append(width_)
												.append(", new w : ").append(new_w).append("")
												.append(height_).append(", left : ").append(left).append(", right : "));
										Bitmap croppedPage = Bitmap.createBitmap(bitmapZero, left, top, new_w, new_h);

										if (trimContent) {
											// Canvas width is picked from the trimmed width: above
											// 800 gives 832, above 700 gives 728, above 550 gives
											// 576, above 500 gives 512, above 350 gives 384,
											// otherwise 336; e.g. new_w 600 gives 576, and the 24
											// columns past 576 fall outside the canvas.
											int size = 336;
											if (new_w > 800) {
												size = 832;
											}
											else if (new_w > 700) {
												size = 728;
											}
											else if (new_w > 550) {
												size = 576;
											}
											else if (new_w > 500) {
												size = 512;
											}
											else if (new_w > 350) {
												size = 384;
											}
											LogUtil.appendAndLog(right, new StringBuilder().append(width_)
													.append(", new w : ").append(size).append("")
													.append(height_).append(", left : ").append(left).append(", right : "));
											Bitmap bitmapTemp = Bitmap.createBitmap(size, new_h,
													Bitmap.Config.RGB_565);
											Canvas canvas = new Canvas(bitmapTemp);
											// RGB_565 has no alpha, so the canvas is filled white
											// first and transparent areas of the drawn page come
											// out white.
											bitmapTemp.eraseColor(Color.WHITE);
											canvas.drawBitmap(croppedPage, 0, 0, null);
											new_bitmap = bitmapTemp;
										}
										else {
											Bitmap bitmapTemp = Bitmap.createBitmap(Math.min(new_w, width_ - left),
													Math.min(new_h, height_ - top), Bitmap.Config.RGB_565);

											Canvas canvas = new Canvas(bitmapTemp);
											bitmapTemp.eraseColor(Color.WHITE);
											// Drawing at -left, -top places the crop origin at 0,
											// 0, so only the trimmed region lands on the white
											// canvas.
											canvas.drawBitmap(bitmapZero, -left, -top, null);
											new_bitmap = bitmapTemp;
										}
									}
									else {
										DebugLog.log("returning null h : " + new_h + ", height : " + height_);
										DebugLog.log("returning null w : " + new_w + ", width : " + width_);
									}

									// On rejection this stores null, which makes the remaining
									// steps for this page skip printing.
									service.pageBitmap = new_bitmap;
								}

								boolean running = service.running;
								// When running is false, the page is rotated 90 degrees and the
								// column trim below is forced on.
								if (!running) {
									if (service.pageBitmap != null) {
										Matrix matrix = new Matrix();
										matrix.postRotate(90);
										Bitmap bitmapZero = service.pageBitmap;
										bitmapZero = Bitmap.createBitmap(bitmapZero, 0, 0,
												bitmapZero.getWidth(), bitmapZero.getHeight(), matrix, true);
										service.pageBitmap = bitmapZero;
									}
								}

								if (service.pageBitmap != null) {
									DebugLog.log("1 page image W : "
											+ service.pageBitmap.getWidth() + ""
											+ service.pageBitmap.getHeight());
									Bitmap bitmapZero = service.pageBitmap;

									DebugLog.trace();
									int height_ = bitmapZero.getHeight();
									int width_ = bitmapZero.getWidth();

									// Trim white rows at the top and bottom
									int[] blankRow = new int[width_];
									// Second pass compares with opaque white, since the trimmed
									// page now has a white background rather than transparency.
									int[] rowPixels = new int[width_];
									Arrays.fill(blankRow, 0xffffffff);
									int top;
									for (top = 0; top < height_; top += 1) {
										bitmapZero.getPixels(rowPixels, 0, width_, 0, top, width_, 1);
										if (!Arrays.equals(blankRow, rowPixels)) {
											DebugLog.log("Breaking Top : " + top);
											break;
										}
									}
									if (top >= height_) {
										top = 0;
									}

									int bottom;
									for (bottom = height_ - 1; bottom >= top; bottom -= 1) {
										bitmapZero.getPixels(rowPixels, 0, width_, 0, bottom, width_, 1);
										if (!Arrays.equals(blankRow, rowPixels)) {
											DebugLog.log("Breaking Bottom : " + bottom);
											break;
										}
									}
									// As in the first pass, a row range with no content gives
									// new_h = height_ + 1 and a null bitmap.
									if (bottom < top) {
										bottom = height_;
									}
									int new_h = (bottom - top) + 1;

									LogUtil.appendAndLog(bottom, new StringBuilder().append(width_)
											.append("").append(height_).append(", new height : ").append(new_h)
											.append(" top : ").append(top).append(", bottom : "));

									Bitmap new_bitmap = null;

									if ((new_h <= height_) && (new_h > 0)) {
										new_bitmap = Bitmap.createBitmap(bitmapZero, 0, top, width_, new_h);
									}
									else {
										DebugLog.log("returning null h : " + new_h + ", height : " + height_);
									}

									service.pageBitmap = new_bitmap;
								}

								// Column trimming runs only for a non-zero printAlignment or a
								// rotated page; otherwise the full width is kept.
								if ((service.printAlignment != 0) || (!running)) {

									if (service.pageBitmap != null) {
										DebugLog.log("2 page image W : "
												+ service.pageBitmap.getWidth() + ""
												+ service.pageBitmap.getHeight());
										Bitmap bitmapZero = service.pageBitmap;

										DebugLog.trace();
										int height_ = bitmapZero.getHeight();
										int width_ = bitmapZero.getWidth();

										// Trim white columns on the left and right
										int[] blankColumn = new int[height_];
										int[] columnPixels = new int[height_];
										Arrays.fill(blankColumn, 0xffffffff);
										int left;
										for (left = 0; left < width_; left += 1) {
											bitmapZero.getPixels(columnPixels, 0, 1, left, 0, 1, height_);
											if (!Arrays.equals(blankColumn, columnPixels)) {
												break;
											}
										}
										if (left >= width_) {
											left = 0;
										}

										int right;
										for (right = width_ - 1; right >= left; right -= 1) {
											bitmapZero.getPixels(columnPixels, 0, 1, right, 0, 1, height_);
											if (!Arrays.equals(blankColumn, columnPixels)) {
												break;
											}
										}
										if (right < left) {
											right = width_;
										}
										int new_w = (right - left) + 1;

										Bitmap new_bitmap = null;

										LogUtil.appendAndLog(right, new StringBuilder().append(width_)
												.append(", new w : ").append(new_w).append("")
												.append(height_).append(", left : ").append(left).append(", right : "));
										// With no content column, right is set to width_ and new_w
										// becomes width_ + 1, so the page is dropped.
										if ((new_w > 0) && (new_w <= width_)) {

											new_bitmap = Bitmap.createBitmap(bitmapZero, left, 0, new_w,
													height_);
										}
										else {
											DebugLog.log("returning null w : " + new_w + ", width : " + width_);
										}
										service.pageBitmap = new_bitmap;
									}
								}
							}

							if ((service.pageBitmap != null)
									&& (service.pageBitmap.getWidth() > 0)
									&& (service.pageBitmap.getHeight() > 0)) {
								switch (service.connectionType) {
									case 0:
										// printMethod 0 and any value above 6 print nothing; 5 and
										// 6 call printHalfImage with false and true.
										switch (service.printMethod) {
											case 1:
												printerController.sendInit();
												if (service.app.isOpaEnabled()) {
													if (service.app.isOlpEnabled()) {
														printerController.printBitmapLines(
																service.pageBitmap, service.printAlignment);
													} else {
														printerController.printRaster(
																service.pageBitmap, service.printAlignment);
													}
												} else {
													printerController.printImage(
															service.pageBitmap, service.printAlignment);
												}
												break;
											case 2:
												printerController.printBitmapLegacy(
														service.pageBitmap, service.printAlignment);
												break;
											case 3:
												printerController.printBitmapColumns(
														service.pageBitmap, service.printAlignment);
												break;
											case 4:
												printerController.printBitmapEsc(
														service.pageBitmap, service.printAlignment);
												break;
											case 5:
												printerController.printHalfImage(service.pageBitmap, false);
												break;
											case 6:
												printerController.printHalfImage(service.pageBitmap, true);
												break;
											default:
												break;
										}
										break;
									case 1:
										Bitmap bitmap;
										// The built-in route always fits to 384 and checks the
										// fitted result again before printing.
										bitmap = BitmapUtils.fit(service.pageBitmap, 384,
												service.printAlignment);

										if ((bitmap != null) && (bitmap.getWidth() > 0) && (bitmap.getHeight() > 0)) {
											builtinPrinter.printBitmap(bitmap);
										}
										break;
								}
							}
							// The page bitmap is recycled and cleared after each page, so the next
							// page starts from null.
							if (service.pageBitmap != null) {
								service.pageBitmap.recycle();
								service.pageBitmap = null;
							}
						}

						// Feeds, cut, count and delay run once per copy, after all pages of that
						// copy.
						switch (service.connectionType) {
							case 0:
								printerController.printText(
										new String(new char[service.app.getLinesFeedBeforeCut()]).replace(
												"\0", "\n"));
								break;
							case 1:
								builtinPrinter.feedLines(service.app.getLinesFeedBeforeCut());
								break;
						}

						DebugLog.trace();
						StringBuilder serviceCutLog = new StringBuilder();
						LogUtil.appendAndLog(service.paperCut, serviceCutLog);

						switch (service.connectionType) {
							case 0:
								switch (service.paperCut) {
									case 1:
										printerController.writeChunked(new byte[]{29, 86, 0});
										break;
									case 2:
										printerController.writeChunked(new byte[]{29, 86, 1});
										break;
								}
								break;
							case 1:
								if (service.paperCut != 0) {
									builtinPrinter.endJob();
								}
								break;
						}

						service.app.incrementPrintCount();

						try {
							Thread.sleep(service.printDelay);
						} catch (InterruptedException ignore) {
						}
						service.pageCounter += 1;
					}

					// Analytics is logged once for the whole job, and only when the renderer
					// opened.
					Bundle bundle = new Bundle();
					bundle.putString("content_type", "PRINT_SERVICE");

					service.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

				}

				// Closes page, renderer and descriptor in that order, since the page belongs to
				// the renderer and the renderer reads from the descriptor.
				try {
					if (service.currentPage != null) {
						service.currentPage.close();
					}
					if (service.pdfRenderer != null) {
						service.pdfRenderer.close();
					}
					if (service.documentDescriptor != null) {
						service.documentDescriptor.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The temp file is deleted whether or not printing succeeded.
				File file_ = new File(service.tempFilePath);
				if (file_.exists()) {
					file_.delete();
				}

				if (service.connectionType == 0) {
					printerController.resetConnection();
				}

				return null;
			}
		}
	}

	/**
	 * Runs after load; since load returns null, result is never read and each branch acts on the
	 * caller's fields.
	 */
	@Override
	public void onResult(Object result) {
		switch (mode) {
			case 0: {
				BasePrintActivity imageScreen = (BasePrintActivity) context;
				((BasePrintActivity) imageScreen.activity).runOnUiThread(
						new ActivityRunnable(1, imageScreen));
				imageScreen.actionButton.setEnabled(true);
				// When the "AC" preference is true the screen closes after printing; it defaults
				// to false.
				if (imageScreen.app.prefs.getBoolean("AC", false)) {
					imageScreen.finish();
				}
				return;
			}

			case 1: {
				DebugLog.log("in pre execute");
				BasePrintActivity documentScreen = (BasePrintActivity) context;
				DebugLog.log("Bf Hide Progress");
				((BasePrintActivity) documentScreen.activity).runOnUiThread(
						new ActivityRunnable(2, documentScreen));
				documentScreen.actionButton.setEnabled(true);
				DebugLog.log("Bf Finish");
				if (documentScreen.app.prefs.getBoolean("AC", false)) {
					documentScreen.finish();
				}
				return;
			}

			// If more copies remain, "APC" starts the next run straight away; otherwise
			// ActivityRunnable 5 is posted after 200 ms, and only while the handler is not
			// finishing. Once status reaches copies the handler finishes.
			case 2: {
				AndroidPrintHandler cbAndroidHandler = (AndroidPrintHandler) context;

				if (cbAndroidHandler.copies > cbAndroidHandler.status) {
					if (cbAndroidHandler.app.prefs.getBoolean("APC", false)) {
						new PrintTask(cbAndroidHandler, 2).execute(null);
					}
					else {
						if (!cbAndroidHandler.isFinishing()) {
							new Handler().postDelayed(new ActivityRunnable(5, this), 200L);
						}
					}
				}
				else {
					cbAndroidHandler.finish();
				}

				return;
			}

			// Direct PDF printing always closes its handler when done, with no check of the
			// outcome.
			case 3:
				((DirectPdfPrintHandler) context).finish();
				return;

			case 4:
				if (((PrintManager) context).printButton != null) {
					((PrintManager) context).printButton.setEnabled(true);
				}

				// The dialog is cancelled only while the manager is not finishing and the dialog
				// exists.
				if (!((PrintManager) context).isFinishing()) {
					if (((PrintManager) context).progressDialog != null) {
						((PrintManager) context).progressDialog.cancel();
					}
				}
				return;

			// The print service branch always reports code 0 on completion; failures to open the
			// file were reported earlier with code 4.
			default:
				((EscPosAndroidPrintService) context).reportErrorCode(0);
				break;
		}
	}

	/**
	 * Prints the app logo as a test page using the manager's drawer, method, cut and delay
	 * settings, following the same order as the other load paths.
	 */
	private Object printTestPage(String s) {
		PrintManager printManager = (PrintManager) context;
		DebugLog.trace();
		StringBuilder drawerLog = new StringBuilder();
		LogUtil.appendAndLog(printManager.drawerMode, drawerLog);

		BluetoothHelper builtinPrinter = printManager.builtinPrinter;
		BluetoothPrinter printerController = printManager.printer;

		switch (printManager.deviceType) {
			case 0:
				switch (printManager.drawerMode) {
					case 1:
						printerController.writeChunked(new byte[]{27, 112, 0, 25, (byte) 250});
						break;
					case 2:
						printerController.writeChunked(new byte[]{27, 112, 1, 25, (byte) 250});
						break;
				}
				break;
			case 1:
				if (printManager.drawerMode != 0) {
					builtinPrinter.startJob();
				}
				break;
		}

		// The logo is decoded on every call and is not recycled here.
		Bitmap rsb = BitmapFactory.decodeResource(printManager.getResources(), R.drawable.logo);
		Bitmap fittedBitmap;
		switch (printManager.deviceType) {
			case 0:
				printerController.writeChunked(new byte[]{});
				printerController.writeChunked("".getBytes());

				// printMethod 0 or values above 4 send no image, but the feed below still runs.
				switch (printManager.printMethod) {
					case 1:

						if (printManager.app.isOpaEnabled()) {
							if (printManager.app.isOlpEnabled()) {
								printerController.printBitmapLines(rsb, 1);
							} else {
								printerController.printRaster(rsb, 1);
							}
						} else {
							printerController.printImage(rsb, 1);
						}
						break;
					case 2:

						printerController.printBitmapLegacy(rsb, 1);
						break;
					case 3:

						printerController.printBitmapColumns(rsb, 1);
						break;
					case 4:

						printerController.printBitmapEsc(rsb, 1);
						break;
				}
				printerController.feedLines(printManager.app.getLinesFeedBeforeCut());
				break;
			case 1:
				// An existing connection is disconnected before printing on the built-in route; a
				// RemoteException is only logged.
				PrinterConnection connection = builtinPrinter.connection;
				if (connection != null) {
					try {
						((BluetoothConnection) connection).disconnect();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				// The logo is grayscaled and fitted to the manager's dotWidth with alignment 1
				// before printing.
				fittedBitmap = BitmapUtils.fit(BitmapUtils.grayscale(rsb), printManager.dotWidth, 1);
				builtinPrinter.printBitmap(fittedBitmap);
				builtinPrinter.feedLines(printManager.app.getLinesFeedBeforeCut());
				break;
		}

		DebugLog.trace();
		StringBuilder cutPaperLog = new StringBuilder();
		LogUtil.appendAndLog(printManager.paperCut, cutPaperLog);

		switch (printManager.deviceType) {
			case 0:
				switch (printManager.paperCut) {
					case 1:
						printerController.writeChunked(new byte[]{29, 86, 0});
						break;
					case 2:
						printerController.writeChunked(new byte[]{29, 86, 1});
						break;
				}
				break;
			case 1:
				if (printManager.paperCut != 0) {
					builtinPrinter.endJob();
				}
				break;
		}

		printManager.app.incrementPrintCount();

		try {
			Thread.sleep(printManager.delay);
		} catch (InterruptedException ignore) {
		}

		// As in the other paths, only connection type 0 is reset, after the delay.
		if (printManager.deviceType == 0) {
			printerController.resetConnection();
		}

		return null;
	}
}
