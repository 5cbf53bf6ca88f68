/*
 * Watches a directory for a file being closed after writing. When the closed file's name matches
 * the owner's tempPrintFileName, it stops the owner's watcher, stores the file's full path under
 * getFilesDir and clears the owner's webView, then starts printing. The owner and branch are fixed
 * at construction. Mode 0 casts to IntentLinkHandler and acts on its deviceType, and every other
 * mode casts to IntentPrintHandler and connects its saved device.
 */
package app.callbacks;

import android.os.FileObserver;

import com.selneno.escposprintservice.IntentLinkHandler;
import com.selneno.escposprintservice.IntentPrintHandler;

import debug.DebugLog;

/**
 * Watches a path for the temporary print file. Once it is written and closed, it is handed to the owning
 * IntentLinkHandler (mode 0) or IntentPrintHandler (any other mode) for printing.
 */
public final class FileWatcher
        extends FileObserver {
    public final int mode;
    public final androidx.appcompat.app.AppCompatActivity watched;

    public FileWatcher(androidx.appcompat.app.AppCompatActivity activity, String str, int i) {
        // Only CLOSE_WRITE is observed, so onEvent fires when a writer closes a file it had open
        // for writing, not on each write.
        super(str, FileObserver.CLOSE_WRITE);
        this.mode = i;
        this.watched = activity;
    }

    @Override
    public final void onEvent(int event, String path) {
        DebugLog.trace();
        // path can be null for some events, and those events are ignored.
        if (path != null) {
            switch (this.mode) {
                case 0:
                    IntentLinkHandler intentLinkHandler = (IntentLinkHandler) watched;
                    // Closing the written file triggers printing. The name is compared
                    // case-insensitively.
                    if (path.equalsIgnoreCase(intentLinkHandler.tempPrintFileName)) {
                        DebugLog.log("File created [" + path + "]");
                        // Stopping the owner's watcher before printing keeps later close events
                        // from that watcher from starting another print.
                        intentLinkHandler.pdfWatcher.stopWatching();
                        intentLinkHandler.pdfPath = intentLinkHandler.getFilesDir().getAbsolutePath() + "/" + intentLinkHandler.tempPrintFileName;
                        DebugLog.log("Full File " + intentLinkHandler.pdfPath);
                        intentLinkHandler.webView = null;
                        // deviceType 0 connects to the saved device, and 1 starts a PrintTask with
                        // mode 2 on the link handler. Any other value only records the path and
                        // clears webView.
                        switch (intentLinkHandler.deviceType) {
                            case 0:
                                intentLinkHandler.printerManager.connectSavedDevice();
                                break;
                            case 1:
                                new PrintTask(intentLinkHandler, 2).execute(null);
                                break;
                        }
                    }
                    break;
                default:
                    IntentPrintHandler intentPrintHandler = (IntentPrintHandler) watched;
                    if (path.equalsIgnoreCase(intentPrintHandler.tempPrintFileName)) {
                        DebugLog.log("File created [" + path + "]");
                        intentPrintHandler.fileWatcher.stopWatching();
                        intentPrintHandler.filePath = intentPrintHandler.getFilesDir().getAbsolutePath() + "/" + intentPrintHandler.tempPrintFileName;
                        DebugLog.log("Full File " + intentPrintHandler.filePath);
                        intentPrintHandler.webView = null;
                        intentPrintHandler.printerController.connectSavedDevice();
                    }
            }
        }
    }

}
