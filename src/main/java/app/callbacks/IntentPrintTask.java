/*
 * Carries out an intent print for IntentPrintHandler, and all job state is read from and written
 * to that handler. load does the work for its kind and onResult reacts to the returned value. A
 * fetch kind must finish before the print kind runs, because printing reads the imageBitmap or
 * filePath that the fetch stored. Printing also reads copies, drawer, cut and feed settings from
 * the app preferences.
 */
package app.callbacks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.selneno.escposprintservice.IntentPrintHandler;
import com.selneno.escposprintservice.R;

import app.background.AsyncLoader;
import app.background.PdfPageRenderer;
import app.printer.BitmapUtils;
import app.printer.BluetoothPrinter;
import debug.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentPrintHandler's background task. Kind 0 downloads an image, kind 1 downloads a PDF (both
 * then connect the printer); kind 2 prints the job by jobType (4 image, 5 PDF, 6 HTML written to
 * a PDF) with the stored copies, then the activity closes.
 */
public final class IntentPrintTask extends AsyncLoader {
   public final int kind;
   public final IntentPrintHandler handler;

   public IntentPrintTask(IntentPrintHandler handler, int kind) {
      super();
      this.kind = kind;
      this.handler = handler;
   }

   @Override
   public Object load(String link) {
      IntentPrintHandler host = this.handler;

      switch(this.kind) {
      case 0:
         try {
            // decodeStream gives null for data it cannot decode. scaleToPrinterWidth then returns
            // null, and the check below reports false.
            host.imageBitmap = BitmapUtils.scaleToPrinterWidth(BitmapFactory.decodeStream(new URL(link).openStream()));
         } catch (Exception e) {
            DebugLog.error(e);
            return Boolean.FALSE;
         }
         // The result is autoboxed to a Boolean, which onResult compares with Boolean.TRUE.
         return host.imageBitmap != null;
      case 1:
         try {
            // The millisecond time in the name, as in tpf_<millis>.pdf, makes clashes between
            // successive downloads unlikely.
            host.tempPrintFileName = "tpf_" + System.currentTimeMillis() + ".pdf";
            host.filePath = host.getFilesDir().getAbsolutePath() + "/" + host.tempPrintFileName;
            DebugLog.log("Full File " + host.filePath);
            InputStream input = new URL(link).openStream();
            OutputStream output = new FileOutputStream(host.filePath);
            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1024-byte chunks until read returns -1 at end of stream; each write sends
            // only the bytes actually read.
            while((read = input.read(buffer)) != -1) {
               output.write(buffer, 0, read);
            }
            output.close();
            input.close();
         } catch (Exception e) {
            DebugLog.error(e);
            return Boolean.FALSE;
         }
         return Boolean.TRUE;
      // Any kind other than 0 or 1 prints. The loop runs once per copy in the DPC preference,
      // which defaults to 1. A stored 0 or a negative count prints nothing, but the file is still
      // deleted and the connection reset.
      default:
         DebugLog.log("Printing job type : " + host.jobType);
         BluetoothPrinter printer = host.printerController;
         int copies = host.app.prefs.getInt("DPC", 1);
         for(int copy = 0; copy < copies; copy++) {
            // drawerMode 1 and 2 each send a fixed five-byte sequence before the content,
            // differing only in the third byte; other values send nothing.
            switch(host.drawerMode) {
            case 1:
               printer.writeChunked(new byte[]{27, 112, 0, 25, (byte) 250});
               break;
            case 2:
               printer.writeChunked(new byte[]{27, 112, 1, 25, (byte) 250});
               break;
            default:
            }

            // jobType 4 prints the downloaded bitmap. Every other type renders the PDF at filePath
            // page by page and skips pages for which renderCropped returns null.
            if(host.jobType == 4) {
               this.printBitmap(host.imageBitmap);
            } else {
               PdfPageRenderer renderer = new PdfPageRenderer(host.filePath);
               for(int page = 0; page < renderer.pageCount; page++) {
                  Bitmap pageBitmap = renderer.renderCropped(page);
                  if(pageBitmap != null) {
                     this.printBitmap(pageBitmap);
                  }
               }
            }

            // This feed follows each copy, in addition to the feed that printBitmap already sends
            // after every image.
            printer.feedLines(host.app.getLinesFeedBeforeCut());
            switch(host.paperCut) {
            case 1:
               printer.writeChunked(new byte[]{29, 86, 0});
               break;
            case 2:
               printer.writeChunked(new byte[]{29, 86, 1});
               break;
            default:
            }
            host.app.incrementPrintCount();
         }

         // Only the PDF-based types leave a temporary file; the image job keeps its bitmap in
         // memory.
         if(host.jobType != 4) {
            new File(host.filePath).delete();
         }
         try {
            // Waits printTimeout milliseconds before the reset. An interrupt ends the wait early
            // and is ignored.
            Thread.sleep(host.printTimeout);
         } catch (InterruptedException e) {
            ;
         }
         printer.resetConnection();
         // null is not Boolean.TRUE, but for this kind onResult takes the default branch and only
         // finishes.
         return null;
      }
   }

   /** Prints one bitmap by the print method (printMethod), then the line feeds before the cut. */
   public void printBitmap(Bitmap bitmap) {
      IntentPrintHandler host = this.handler;
      BluetoothPrinter printer = host.printerController;
      // printMethod 1 first sends init, then chooses among three routines by isOpaEnabled and
      // isOlpEnabled. Methods 2 to 4 call one routine each. Any other value prints no image but
      // still feeds lines.
      switch(host.printMethod) {
      case 1:
         printer.sendInit();
         if(host.app.isOpaEnabled()) {
            if(host.app.isOlpEnabled()) {
               printer.printBitmapLines(bitmap, 1);
            } else {
               printer.printRaster(bitmap, 1);
            }
         } else {
            printer.printImage(bitmap, 1);
         }
         break;
      case 2:
         printer.printBitmapLegacy(bitmap, 1);
         break;
      case 3:
         printer.printBitmapColumns(bitmap, 1);
         break;
      case 4:
         printer.printBitmapEsc(bitmap, 1);
         break;
      default:
      }
      // new char[n] holds n NUL characters, each replaced by a newline; e.g. 3 gives three line
      // breaks and 0 an empty string.
      printer.printText(new String(new char[host.app.getLinesFeedBeforeCut()]).replace("\0", "\n"));
   }

   @Override
   public void onResult(Object result) {
      IntentPrintHandler host = this.handler;
      switch(this.kind) {
      case 0:
      case 1:
         if(Boolean.TRUE.equals(result)) {
            host.printerController.connectSavedDevice();
         } else {
            Toast.makeText(host, this.kind == 0 ? R.string.intent_image_not_decoded : R.string.intent_not_a_pdf, Toast.LENGTH_SHORT).show();
            host.finish();
         }
         break;
      default:
         host.finish();
      }
   }
}
