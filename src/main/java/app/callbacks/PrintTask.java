/*
 * Background loader that drives link printing for IntentLinkHandler, with the mode set by kind: 0
 * downloads an image into host.linkBitmap, 1 saves a PDF under the files directory and records its
 * path, and other kinds print one copy of the content that fileType selects. load does the network
 * and printer work and hands UI steps to runOnUiThread. After a successful download, deviceType 0
 * connects its saved device, while deviceType 1 moves straight to printing. For kind 2, prepare
 * shows the starting status and onResult repeats the task until copiesPrinted reaches copies,
 * either directly or through the next-copy prompt.
 */
package app.callbacks;

import com.google.firebase.analytics.FirebaseAnalytics;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.selneno.escposprintservice.IntentLinkHandler;
import com.selneno.escposprintservice.R;

import app.background.AsyncLoader;
import app.background.PdfPageRenderer;
import app.printer.BitmapUtils;
import app.printer.BluetoothPrinter;
import debug.DebugLog;
import util.LogUtil;
import util.PaperWidthMapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class PrintTask extends AsyncLoader {
   /**
    * Selects the branch in load, prepare and onResult; only kind 2 has prepare and onResult
    * behaviour.
    */
   public final int kind;
   public final IntentLinkHandler handler;

   public PrintTask(IntentLinkHandler handler, int kind) {
      super();
      this.kind = kind;
      this.handler = handler;
   }


   @Override
   public Object load(String link) {
      IntentLinkHandler host = this.handler;

      switch(this.kind) {
      case 0:
         // Download an image link
         Bitmap bitmap;
         try {
            // The bitmap is stored on the host as well as kept locally, because the later printing
            // task reads host.linkBitmap. A bad URL or network failure lands in the catch, while
            // undecodable data yields null and is handled below.
            bitmap = host.linkBitmap = BitmapFactory.decodeStream(new URL(link).openStream());
         } catch (Exception e) {
            DebugLog.error(e);
            host.runOnUiThread(new ActivityFinishTask(this, 0));
            return Boolean.FALSE;
         }

         Boolean loaded;
         if (bitmap == null) {
            host.runOnUiThread(new ActivityFinishTask(this, 1));
            loaded = Boolean.FALSE;
         } else {
            // Only deviceType 0 and 1 queue a next step; any other type still reports TRUE without
            // queuing anything.
            switch(host.deviceType) {
            case 0:
               host.runOnUiThread(host.printerManager::connectSavedDevice);
               break;
            case 1:
               host.runOnUiThread(new ActivityFinishTask(this, 2));
               break;
            default:
            }

            loaded = Boolean.TRUE;
         }

         return loaded;
      case 1:
         // Download a PDF link into the app's files directory
         InputStream input = null;
         OutputStream output = null;
         try {
            URL url = new URL(link);
            // The connection is opened before any host field changes, so a failure here leaves
            // fileType and pdfPath as they were.
            url.openConnection().connect();
            host.fileType = 3;
            // The name comes from the clock, for example 12345.pdf, giving a path like
            // <filesDir>/12345.pdf that the print branch later opens and may delete.
            host.tempPrintFileName = "" + System.currentTimeMillis() + ".pdf";
            host.pdfPath = host.getFilesDir().getAbsolutePath() + "/" + host.tempPrintFileName;
            DebugLog.log("Full File " + host.pdfPath);
            input = new BufferedInputStream(url.openStream(), 8192);
            // Files.newOutputStream needs API 26; both branches create the file or truncate an
            // existing one.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               output = Files.newOutputStream(Paths.get(host.pdfPath));
            } else {
               output = new FileOutputStream(host.pdfPath);
            }

            byte[] buffer = new byte[1024];

            int read;
            // Only the read count is written, so a short final read does not copy stale bytes left
            // from earlier chunks; -1 marks the end of the stream.
            while((read = input.read(buffer)) != -1) {
               output.write(buffer, 0, read);
            }

            output.flush();
            output.close();
            input.close();
         } catch (Exception e) {
            DebugLog.error(e);
            host.runOnUiThread(new ErrorRunnable(this, 0));
            return Boolean.FALSE;
         } finally {
            // Closes the streams that a failed download left open; closing again is harmless.
            try {
               if (output != null) output.close();
               if (input != null) input.close();
            } catch (Exception e) {
               DebugLog.error(e);
            }
         }

         // deviceType 1 goes through ErrorRunnable kind 1, which starts a kind 2 PrintTask to
         // print the saved PDF.
         switch(host.deviceType) {
         case 0:
            host.runOnUiThread(host.printerManager::connectSavedDevice);
            break;
         case 1:
            host.runOnUiThread(new ErrorRunnable(this, 1));
            break;
         default:
         }

         return Boolean.TRUE;
      default:

         StringBuilder deviceLog = new StringBuilder("Device Type : ");
         LogUtil.appendAndLog(host.deviceType, deviceLog);
         String fileTypeName;
         // The name is used only for the log line; fileType 3 is the value the PDF download sets.
         switch(host.fileType) {
         case 1:
            fileTypeName = "NONE";
            break;
         case 2:
            fileTypeName = "IMAGE";
            break;
         case 3:
            fileTypeName = "PDF";
            break;
         default:
            fileTypeName = "null";
         }
         DebugLog.log("Printing : " + fileTypeName);
         DebugLog.newLine();

         StringBuilder headerLog = new StringBuilder("");
         LogUtil.appendAndLog(host.drawerMode, headerLog);
         BluetoothPrinter printer = host.printerManager;
         // Opening step before printing. For deviceType 0, drawerMode 1 and 2 send fixed five-byte
         // sequences that differ only in the third byte, and other values send nothing. For
         // deviceType 1, any non-zero drawerMode starts a job on sunmiPrinter.
         switch(host.deviceType) {
         case 0:
            switch(host.drawerMode) {
            case 1:
               printer.writeChunked(new byte[]{27, 112, 0, 25, (byte) 250});
               break;
            case 2:
               printer.writeChunked(new byte[]{27, 112, 1, 25, (byte) 250});
               break;
            default:
            }
            break;
         case 1:
            switch(host.drawerMode) {
            case 0:
               break;
            default:
               host.sunmiPrinter.startJob();
            }

            break;
         default:
         }

         Bundle event = new Bundle();
         // The mapped fileType picks the content: 1 prints host.linkBitmap and 2 prints every page
         // of the saved PDF. Other values print nothing but still run the feed, cut and copy
         // counting below.
         switch(PaperWidthMapper.toIndex(host.fileType)) {
         case 1:
            DebugLog.log("Intent Print - Printing Image");
            event.putString("content_type", "IMAGE_LINK");
            switch(host.deviceType) {
            case 0:
               // printerType picks the raster routine. Type 1 sends init first and then checks two
               // app flags: both on gives printBitmapLines, only isOpaEnabled gives printRaster,
               // and neither gives printImage. Types outside 1 to 4 print no image but still get
               // the feed.
               switch(host.printerType) {
               case 1:
                  printer.sendInit();
                  if(host.app.isOpaEnabled()) {
                     if(host.app.isOlpEnabled()) {
                        printer.printBitmapLines(host.linkBitmap, 1);
                     } else {
                        printer.printRaster(host.linkBitmap, 1);
                     }
                  } else {
                     printer.printImage(host.linkBitmap, 1);
                  }
                  break;
               case 2:
                  printer.printBitmapLegacy(host.linkBitmap, 1);
                  break;
               case 3:
                  printer.printBitmapColumns(host.linkBitmap, 1);
                  break;
               case 4:
                  printer.printBitmapEsc(host.linkBitmap, 1);
                  break;
               default:
               }

               // Builds N newlines by creating N NUL chars and replacing each one, so 3 yields
               // three line breaks and 0 yields an empty string; a negative count throws
               // NegativeArraySizeException.
               printer.printText(new String(new char[host.app.getLinesFeedBeforeCut()]).replace("\0", "\n"));
               break;
            case 1:
               // The gray copy replaces host.linkBitmap, so any later copy starts from the bitmap
               // that is already converted.
               Bitmap monochrome = BitmapUtils.grayscale(host.linkBitmap);
               host.linkBitmap = monochrome;
               host.sunmiPrinter.printBitmap(monochrome);
               host.sunmiPrinter.feedLines(host.app.getLinesFeedBeforeCut());
               break;
            default:
            }
            break;
         case 2:
            event.putString("content_type", "PDF_LINK");
            DebugLog.log("Intent Print - Printing PDF");
            // An empty path returns at once and skips the feed, cut, print count and copiesPrinted
            // update below.
            if(host.pdfPath.isEmpty()) {
               return null;
            }

            PdfPageRenderer renderer = new PdfPageRenderer(host.pdfPath);
            int pageCount = renderer.pageCount;
            for(int page = 0; page < pageCount; page++) {
               // Pages that render to null are skipped, with no feed for them.
               Bitmap pageBitmap = renderer.renderCropped(page);
               if(pageBitmap != null) {
                  switch(host.deviceType) {
                  case 0:
                     switch(host.printerType) {
                     case 0:
                        // With no printer type chosen, each page only raises a toast; the line
                        // feed after this switch is still sent for each page.
                        host.runOnUiThread(() -> Toast.makeText(host, host.getString(R.string.error_select_printer), Toast.LENGTH_LONG).show());
                        break;
                     case 1:
                        printer.sendInit();
                        if(host.app.isOpaEnabled()) {
                           if(host.app.isOlpEnabled()) {
                              printer.printBitmapLines(pageBitmap, 1);
                           } else {
                              printer.printRaster(pageBitmap, 1);
                           }
                        } else {
                           printer.printImage(pageBitmap, 1);
                        }
                        break;
                     case 2:
                        printer.printBitmapLegacy(pageBitmap, 1);
                        break;
                     case 3:
                        printer.printBitmapColumns(pageBitmap, 1);
                        break;
                     case 4:
                        printer.printBitmapEsc(pageBitmap, 1);
                        break;
                     default:
                     }

                     printer.printText(new String(new char[host.app.getLinesFeedBeforeCut()]).replace("\0", "\n"));
                     break;
                  case 1:
                     // Pages for deviceType 1 are flattened and then made gray before printing,
                     // and each is followed by its own feed.
                     Bitmap pageMonochrome = BitmapUtils.grayscale(BitmapUtils.flatten(pageBitmap));
                     host.sunmiPrinter.printBitmap(pageMonochrome);
                     host.sunmiPrinter.feedLines(host.app.getLinesFeedBeforeCut());
                     break;
                  default:
                  }
               }
            }

            // copiesPrinted here still excludes the current copy, which is only counted near the
            // end of load; the file is kept while copies exceeds that count.
            if(host.copies <= host.copiesPrinted) {
               File pdfFile = new File(host.pdfPath);
               if(pdfFile.exists()) {
                  pdfFile.delete();
               }
            }
            break;
         default:
            break;
         }

         // The event carries content_type only in the image and PDF cases; otherwise an empty
         // bundle is logged.
         host.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, event);
         printer.feedLines(host.app.getLinesFeedBeforeCut());
         DebugLog.newLine();

         StringBuilder footerLog = new StringBuilder("");
         LogUtil.appendAndLog(host.paperCut, footerLog);
         // The closing step mirrors the opening one. paperCut 1 and 2 send fixed three-byte
         // sequences to a deviceType 0 printer that differ only in the last byte. For deviceType
         // 1, any non-zero paperCut ends the sunmiPrinter job.
         switch(host.deviceType) {
         case 0:
            switch(host.paperCut) {
            case 1:
               printer.writeChunked(new byte[]{29, 86, 0});
               break;
            case 2:
               printer.writeChunked(new byte[]{29, 86, 1});
               break;
            default:
            }
            break;
         case 1:
            switch(host.paperCut) {
            case 0:
               break;
            default:
               host.sunmiPrinter.endJob();
            }
            break;
         default:
         }

         host.app.incrementPrintCount();

         try {
            // Pauses this worker thread for printDelay milliseconds before the copy is counted; an
            // interrupt just ends the pause early and the code carries on.
            Thread.sleep(host.printDelay);
         } catch (InterruptedException e) {
            ;
         }

         // Counting the copy here drives both the reset below and onResult. For example, with
         // copies 2 the second run raises copiesPrinted to 2, 2 <= 2 holds, and the Bluetooth
         // connection is reset.
         ++host.copiesPrinted;
         if(host.copies <= host.copiesPrinted && host.deviceType == 0) {
            printer.resetConnection();
         }

         return null;
      }
   }


   @Override
   public void onResult(Object result) {
      switch(this.kind) {
      case 2:
         IntentLinkHandler host = this.handler;
         // The no-argument Handler binds to the calling thread's Looper, so this branch must run
         // on a Looper thread such as the UI thread.
         if(host.copies > host.copiesPrinted) {
            if(host.app.prefs.getBoolean("APC", false)) {
               new PrintTask(host, 2).execute(null);
            } else {
               (new Handler()).postDelayed(new DialogRunnable(this, 1), 200L);
            }
         } else {
            host.finish();
         }
         break;
      default:
      }
   }

   @Override
   public void prepare() {
      // Kind 2 posts the starting status text to the UI thread; other kinds do nothing.
      switch(this.kind) {
      case 2:
         this.handler.runOnUiThread(new DialogRunnable(this, 0));
         break;
      default:
      }
   }

}
