package app.print.tasks;

import android.app.AlertDialog;
import android.app.job.JobParameters;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.StrictMode;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.util.Log;

import androidx.activity.B_2;
import androidx.profileinstaller.ProfileInstallerInitializer;

import app.analytics.AnalyticsBridge;
import app.callbacks.AndroidPrintHandlerDialogListener;
import app.callbacks.DirectPdfPrintDialogListener;
import app.callbacks.FileWatcher;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.selneno.escposprintservice.AndroidPrintHandler;
import com.selneno.escposprintservice.DirectPdfPrintHandler;
import com.selneno.escposprintservice.IntentLinkHandler;
import com.selneno.escposprintservice.IntentPrintHandler;
import com.selneno.escposprintservice.R;
import components.DeferredProvider;
import components.ProviderSet;
import concurrent.TaskResult;
import concurrent.ThreadSettings;
import debug.DebugLog;
import delivery.Priority;
import handlers.AsyncHandlers;
import inject.Provider;
import inject.ProviderHandler;
import logging.LogTags;
import printing.LayoutWriteCallback;
import reports.ReportQueue;
import runtime.DefaultTransport;
import runtime.TransportContext;
import runtime.TransportRuntime;
import shape.PrintOwner;
import work.ContextTask;
import work.SerialQueue;

import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Runs one of several unrelated actions chosen by kind; target and payload are cast per kind, so a
 * mismatched pair throws ClassCastException.
 */
public final class PrintTask implements Runnable {
    public final Object target;
    public final Object payload;
    public final int kind;

    public PrintTask(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TypefaceCallback fontCallback = (TypefaceCallback) this.target;
                Typeface typeface = (Typeface) this.payload;
                fontCallback.onLoaded(typeface);
                break;
            case 1:
                final AndroidPrintHandler androidPrintHandler = (AndroidPrintHandler) this.target;
                final String message = (String) this.payload;
                int androidInitialMode = AndroidPrintHandler.initialMode;
                // getClass() is kept for its effect: a null target throws NullPointerException
                // here.
                androidPrintHandler.getClass();
                DebugLog.trace();
                AlertDialog.Builder builder = new AlertDialog.Builder(androidPrintHandler);
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.drawable.brand_icon);
                // The dialog can't be cancelled, so the OK button is the only way to close it.
                builder.setCancelable(false);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new AndroidPrintHandlerDialogListener(androidPrintHandler, 5));
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            case 2:
                DirectPdfPrintHandler directPdfPrintHandler = (DirectPdfPrintHandler) this.target;
                final String directMessage = (String) this.payload;
                int directInitialState = DirectPdfPrintHandler.INITIAL_STATE;
                directPdfPrintHandler.getClass();
                DebugLog.trace();
                AlertDialog.Builder builder2 = new AlertDialog.Builder(directPdfPrintHandler);
                builder2.setTitle(R.string.app_name);
                builder2.setIcon(R.drawable.brand_icon);
                builder2.setCancelable(false);
                builder2.setMessage(directMessage);
                builder2.setPositiveButton(android.R.string.ok, new DirectPdfPrintDialogListener(directPdfPrintHandler, 4));
                final AlertDialog dialog2 = builder2.create();
                dialog2.show();
                break;
            case 3:
                IntentLinkHandler intentLinkHandler = (IntentLinkHandler) this.target;
                PrintAttributes printAttrs = (PrintAttributes) this.payload;
                int linkInitialMode = IntentLinkHandler.initialMode;
                intentLinkHandler.getClass();
                DebugLog.trace();
                String linkJobName = intentLinkHandler.getString(R.string.app_name) + " Document";
                PrintOwner printOwner = new PrintOwner(printAttrs);
                // A fresh temp PDF name built from the current time in milliseconds, stored on the
                // handler before layout starts.
                intentLinkHandler.tempPrintFileName = "tpf_" + System.currentTimeMillis() + ".pdf";
                DebugLog.log("tpf : " + intentLinkHandler.tempPrintFileName);
                PrintDocumentAdapter printDocumentAdapter = intentLinkHandler.webView.createPrintDocumentAdapter(linkJobName);
                // Layout runs with null old attributes, as a first layout; the callback gets the
                // adapter, files directory and temp name.
                printDocumentAdapter.onLayout((PrintAttributes) null, printAttrs, null, new LayoutWriteCallback(printOwner, printDocumentAdapter, intentLinkHandler.getFilesDir(), intentLinkHandler.tempPrintFileName), null);
                // The watcher covers the whole files directory and is started only after layout
                // has been requested.
                intentLinkHandler.printJob = new FileWatcher(intentLinkHandler, intentLinkHandler.getFilesDir().getAbsolutePath(), 0);
                intentLinkHandler.printJob.startWatching();
                break;
            case 4:
                IntentPrintHandler intentPrintHandler = (IntentPrintHandler) this.target;
                PrintAttributes printAttrs2 = (PrintAttributes) this.payload;
                int intentInitialMode = IntentPrintHandler.initialMode;
                intentPrintHandler.getClass();
                DebugLog.trace();
                String intentJobName = intentPrintHandler.getString(R.string.app_name) + " Document";
                PrintOwner printOwner2 = new PrintOwner(printAttrs2);
                intentPrintHandler.tempPrintFileName = "tpf_" + System.currentTimeMillis() + ".pdf";
                DebugLog.log("tpf : " + intentPrintHandler.tempPrintFileName);
                PrintDocumentAdapter printDocumentAdapter2 = intentPrintHandler.printView.createPrintDocumentAdapter(intentJobName);
                printDocumentAdapter2.onLayout((PrintAttributes) null, printAttrs2, null, new LayoutWriteCallback(printOwner2, printDocumentAdapter2, intentPrintHandler.getFilesDir(), intentPrintHandler.tempPrintFileName), null);
                // Same flow as kind 3, with mode 1 instead of 0 passed to FileWatcher.
                intentPrintHandler.fileWatcher = new FileWatcher(intentPrintHandler, intentPrintHandler.getFilesDir().getAbsolutePath(), 1);
                intentPrintHandler.fileWatcher.startWatching();
                break;
            case 5:
                int schedulerState = JobInfoSchedulerService.o;
                ((JobInfoSchedulerService) this.target).jobFinished((JobParameters) this.payload, false);
                break;
            case 6:
                DeferredProvider deferredProvider = (DeferredProvider) this.target;
                Provider delegate = (Provider) this.payload;
                // A delegate other than EMPTY means a provider was already set; a second call
                // throws before the handler is touched.
                if (deferredProvider.delegate != DeferredProvider.EMPTY) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                ProviderHandler providerHandler;
                // The handler is taken and cleared under the lock together with storing the
                // delegate, so it is notified at most once.
                synchronized (deferredProvider) {
                    providerHandler = deferredProvider.handler;
                    deferredProvider.handler = null;
                    deferredProvider.delegate = delegate;
                }
                // Called after leaving the synchronized block, so the handler's callback never
                // runs while the provider's lock is held.
                providerHandler.onProvided(delegate);
                break;
            case 7:
                ProviderSet providerSet = (ProviderSet) this.target;
                Provider setProvider = (Provider) this.payload;
                // The null check and the add share one lock, so a provider lands either in the
                // pending list or in values, never neither.
                synchronized (providerSet) {
                    // Providers stay pending until the values have been created
                    if (providerSet.values == null) {
                        providerSet.pendingProviders.add(setProvider);
                    } else {
                        providerSet.values.add(setProvider.get());
                    }
                }
                break;
            case 8:
                ThreadSettings threadSettings = (ThreadSettings) this.target;
                int priority = threadSettings.priority;
                StrictMode.ThreadPolicy threadPolicy = threadSettings.threadPolicy;
                Runnable runnable = (Runnable) this.payload;
                // Priority and policy are applied to the current thread before the runnable
                // starts; a null policy leaves the thread's existing policy in place.
                Process.setThreadPriority(priority);
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runnable.run();
                break;
            case 9:
                Callable callable = (Callable) this.target;
                AnalyticsBridge analyticsBridge = (AnalyticsBridge) this.payload;
                // Any Exception from call() is stored in the result instead of thrown; an Error is
                // not caught and propagates.
                try {
                    Object value = callable.call();
                    ((TaskResult) analyticsBridge.payload).setResult(value);
                } catch (Exception e) {
                    ((TaskResult) analyticsBridge.payload).setException(e);
                }
                break;
            case 10:
                androidx.activity.o_2 activity = (androidx.activity.o_2) this.target;
                B_2 dispatcher = (B_2) this.payload;
                int activityState = androidx.activity.o_2.G_2;
                androidx.activity.h_2 observer = new androidx.activity.h_2(dispatcher, activity);
                activity.o.a(observer);
                break;
            case 11:
                ReportQueue reportQueue = (ReportQueue) this.target;
                CountDownLatch countDownLatch = (CountDownLatch) this.payload;
                reportQueue.getClass();
                try {
                    DefaultTransport transport = reportQueue.transport;
                    Priority highestPriority = Priority.HIGHEST;
                    if (transport instanceof DefaultTransport) {
                        TransportContext transportContext = transport.transportContext.withPriority(highestPriority);
                        TransportRuntime.getInstance().uploader.upload(transportContext, 1);
                    } else {
                        String tag = LogTags.tagFor("ForcedSender");
                        // Level 5 is Log.WARN; the message is only logged when that level is
                        // enabled for the tag.
                        if(Log.isLoggable(tag, 5)) {
                            Log.w(tag, "Expected instance of `TransportImpl`, got `" + transport + "`.");
                        }
                    }
                } catch (Exception ignored) {
                    /* ignore */
                }
                // Reached after an upload, a warning or a swallowed Exception, so a thread waiting
                // on the latch is released in all those cases.
                countDownLatch.countDown();
                break;
            case 12:
                SerialQueue serialQueue = (SerialQueue) this.target;
                Runnable queuedTask = (Runnable) this.payload;
                serialQueue.getClass();
                // The finally block calls scheduleNext even when the queued task throws, so the
                // queue keeps advancing while the exception still propagates.
                try {
                    queuedTask.run();
                    break;
                } finally {
                    serialQueue.scheduleNext();
                }
            default:
                ProfileInstallerInitializer profileInstallerInitializer = (ProfileInstallerInitializer) this.target;
                final Context context = (Context) this.payload;
                profileInstallerInitializer.getClass();
                // From API 28 the handler comes from AsyncHandlers.create; older versions get a
                // plain Handler on the main looper.
                final Handler handler = Build.VERSION.SDK_INT >= 28 ? AsyncHandlers.create(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                final ContextTask contextTask = new ContextTask(context, 1);
                // Math.max(1000, 1) is always 1000, so nextInt yields 0 to 999 and the delay falls
                // between 5000 and 5999 ms.
                handler.postDelayed(contextTask, (long) (5000 + new Random().nextInt(Math.max(1000, 1))));
                break;
        }
    }
}
