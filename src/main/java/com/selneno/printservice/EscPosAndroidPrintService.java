/*
 * Receives Android print jobs, copies each job's PDF to a fixed file in app storage, and then
 * either hands that file to the AndroidPrintHandler activity or drives printing itself. Outside
 * the activity path it sets up a notification channel, checks App settings in a fixed order and
 * reports any failure as a numbered code posted to the main thread. It then prepares either the
 * Bluetooth printer or the built-in printer and starts the connection or a print task. The values
 * set in onPrintJobQueued, such as channelId, printJob and the copied settings, are kept on the
 * instance, where the notification methods and the objects handed this service can reach them.
 */
package com.selneno.printservice;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import compat.PermissionHelper;

import app.analytics.AnalyticsBridge;
import app.callbacks.CompatHelper;
import app.print.tasks.ServiceTask;
import app.printer.BluetoothPrinter;
import app.printui.PrintTask;

import discovery.DiscoverySession;

import debug.DebugLog;

import sunmi.BluetoothHelper;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selneno.escposprintservice.AndroidPrintHandler;
import com.selneno.escposprintservice.App;
import com.selneno.escposprintservice.PrintManager;
import com.selneno.escposprintservice.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;

public class EscPosAndroidPrintService extends PrintService {

    public final boolean running = true;
    /**
     * Both fields hold shared singletons, so every job and every instance of this service works on
     * the same printer objects.
     */
    public final BluetoothPrinter printerController = BluetoothPrinter.INSTANCE;
    public final BluetoothHelper builtinPrinter = BluetoothHelper.instance;

    public App app;
    /**
     * Rebuilt for each job with the same name under getFilesDir(), so each job's copy overwrites
     * the previous one.
     */
    public String tempFilePath = "";
    public ParcelFileDescriptor documentDescriptor;
    public Bitmap pageBitmap;;
    public PdfRenderer pdfRenderer;
    public PdfRenderer.Page currentPage;

    public FirebaseAnalytics analytics;

    /**
     * Copies of App settings, refreshed in onPrintJobQueued just before the printer is set up;
     * until then they keep the values of the previous job.
     */
    public int paperCut;
    public int connectionType;
    public int printDelay;
    public int printAlignment = 0;
    public int printMethod;
    public int drawerMode;
    
    
    /**
     * The job being handled now; each queued job replaces it, so only the latest job is reachable
     * through this field.
     */
    public PrintJob printJob;

    /**
     * Set to the package name in onPrintJobQueued; showNotification and notifyStatus build their
     * notifications on this channel.
     */
    public String channelId;

    /**
     * copyCount starts at 1 and is set again for each job; pageCounter starts at 0.
     */
    public int copyCount = 1, pageCounter = 0;

    public File tempPrintFile;

    public EscPosAndroidPrintService() {
        // Sets the shared static DebugLog.enabled flag to false each time the service is
        // constructed.
        DebugLog.enabled = false;
    }

    @Override
    public final void onConnected() {
        DebugLog.trace();
        super.onConnected();
        // On connecting, every active print job is cancelled, so jobs left from an earlier
        // connection are not resumed.
        List<PrintJob> jobs = getActivePrintJobs();
        for (int i = 0; i < jobs.size(); i++)
            jobs.get(i).cancel();
    }

    @Override
    public final PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        DebugLog.trace();
        app = (App) getApplication();
        // The defaults of width 384 and sizeUnset 0 stay only when getApplication() gives null;
        // otherwise both come from App settings. session.service gives the session a way back to
        // this service.
        DiscoverySession session = new DiscoverySession();
        session.width = 384;
        session.sizeUnset = 0;
        DebugLog.trace();
        session.service = this;
        if (app != null) {
            session.width = app.getPrinterWidth();
            session.sizeUnset = app.getPrinterSizeUnset();
            WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            int rotation = windowManager.getDefaultDisplay().getRotation();
        } else {
            DebugLog.log("app is null");
        }
        return session;
    }

    @Override
    public final void onDisconnected() {
        super.onDisconnected();
    }


    @Override
    public final void onPrintJobQueued(PrintJob job) {

        DebugLog.trace();
        app = (App) getApplication();

        // Only a queued job is moved to started; a job that is already started is left as it is.
        if (job.isQueued())
            job.start();

        printJob = job;

        DebugLog.log("starting print job ...");

        PrintJobInfo printJobInfo = printJob.getInfo();

        DebugLog.log(printJobInfo.toString());
        DebugLog.log("Job Label : " + printJobInfo.getLabel());
        DebugLog.log("Copies : " + printJobInfo.getCopies());

        if (app != null) {
            // The copy count is the larger of the stored "DPC" preference (1 when unset) and the
            // copies the job asks for; with a preference of 2 and a job asking for 1, copyCount
            // becomes 2.
            copyCount = Math.max(app.prefs.getInt("DPC", 1), printJobInfo.getCopies());
        } else {
            copyCount = printJobInfo.getCopies();
        }

        PrintAttributes.MediaSize mediaSize = printJobInfo.getAttributes().getMediaSize();

        DebugLog.log("isPortrait : " + mediaSize.isPortrait());
        DebugLog.log("Width : " + mediaSize.getWidthMils());
        DebugLog.log("Height : " + mediaSize.getHeightMils());
        DebugLog.log("Resolution : " + printJobInfo.getAttributes().getResolution());
        DebugLog.log("Copies : " + copyCount);

        tempFilePath = getFilesDir().getAbsolutePath() + "/temp_print_file.pdf";
        DebugLog.log("File Name : " + tempFilePath);

        tempPrintFile = new File(tempFilePath);

        // The job's document is streamed through an 8 KB buffer into the temp file until read
        // returns -1 at end of stream; requireNonNull throws NullPointerException when getData()
        // gives null.
        try (InputStream in = new BufferedInputStream(
                new FileInputStream(Objects.requireNonNull(printJob.getDocument().getData()).getFileDescriptor()));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(tempPrintFile))) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) >= 0) {
                out.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            // A failed copy fails the job, so no partial file is printed.
            printJob.fail(e.getMessage());
            return;
        }

        // On API 26 or lower, or when overlay drawing is allowed, the file path and job info go to
        // the AndroidPrintHandler activity, and the job is marked complete as soon as that
        // activity is started. NEW_TASK is needed because the activity is started from a service
        // context.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O || App.canDrawOverlays(this)) {

            Intent handlerIntent = new Intent(Intent.ACTION_VIEW);
            handlerIntent.putExtra("temp_file", tempPrintFile.getAbsolutePath());
            handlerIntent.putExtra("job_info", printJob.getInfo());
            handlerIntent.setClass(getApplicationContext(), AndroidPrintHandler.class);
            handlerIntent.setDataAndType(Uri.fromFile(tempPrintFile), "application/pdf");
            handlerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(handlerIntent, null);

            if (printJob.isStarted())
                printJob.complete();

            DebugLog.log("completing print job ...");

            return;
        }

        DebugLog.trace();

        // channelId is set on every version, since both notification methods build with it; the
        // channel itself is created only from API 26, where notifications need one.
        channelId = getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            DebugLog.trace();
            String name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            NotificationManager notificationManager;

            CompatHelper.noOp();
            NotificationChannel notificationChannel = CompatHelper.createChannel(channelId, name);
            notificationChannel.setDescription(description);
            notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        DebugLog.trace();

        // The checks run in this order and each posts its own code, 1 to 4. The first failure
        // stops the job; reportErrorCode completes it after the notification.
        if (!app.hasPremium()) {
            reportErrorCode(1);
            return;
        }
        // A saved printer address shorter than four characters, such as an empty one, fails with
        // code 2.
        if (app.getPrinterMac().length() < 4) {
            reportErrorCode(2);
            return;
        }
        // Code 3 is reported only when the printer type and the device type are both 0.
        if (app.getPrinterType() == 0 && app.getDeviceType() == 0) {
            reportErrorCode(3);
            return;
        }
        // Confirms the copied file still exists at tempFilePath before any printer is set up.
        if (tempFilePath == null || tempFilePath.isEmpty() || !new File(tempFilePath).exists()) {
            reportErrorCode(4);
            return;
        }

        DebugLog.trace();

        // analytics is assigned before the try block so its catch block can log to it.
        analytics = FirebaseAnalytics.getInstance(this);

        printAlignment = app.prefs.getInt("WPAL", 0);
        
        // connectionType chooses the path in both switches below: 0 sets up and connects the
        // Bluetooth printer, 1 initialises the built-in printer and starts a PrintTask, and any
        // other value sets up and starts nothing.
        connectionType = app.getDeviceType();
        paperCut = app.getPaperCut();

        drawerMode = app.getOpenDrawer();
        printMethod = app.getPrinterType();
        printDelay = app.getDelay();

        try {

            switch (connectionType) {

                case 0:

                    final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    // A device with no Bluetooth adapter fails with code 6, and one with Bluetooth
                    // switched off with code 10, before the listener is registered.
                    if (btAdapter == null) {
                        reportErrorCode(6);
                        return;
                    }

                    if (!btAdapter.isEnabled()) {
                        reportErrorCode(10);
                        return;
                    }

                    // Registered on the static STATUS_EVENTS with observeForever, so it stays
                    // registered until removeObserver is called, as in onRequestCancelPrintJob.
                    BluetoothPrinter.STATUS_EVENTS.observeForever(printerListener);

                    printerController.init(this);

                    // The configured printer width is turned into a paper width code: 336 gives 4,
                    // 512 gives 5, 576 gives 2, 728 gives 6, 832 gives 3, and any other width,
                    // such as the 384 default, gives 1.
                    switch (app.getPrinterWidth()) {

                        case 336:
                            printerController.setPaperWidth(4);
                            break;
                        case 512:
                            printerController.setPaperWidth(5);
                            break;
                        case 576:
                            printerController.setPaperWidth(2);
                            break;
                        case 728:
                            printerController.setPaperWidth(6);
                            break;
                        case 832:
                            printerController.setPaperWidth(3);
                            break;
                        default:
                            printerController.setPaperWidth(1);
                            break;
                    }

                    break;

                case 1:
                    builtinPrinter.init();
                    break;
            }
        } catch (Exception e) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PRINTER_INIT_ERROR");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            reportErrorCode(5);
            return;
        }

        DebugLog.trace();

        switch (connectionType) {

            case 0:
                // The connection to the saved device starts only after init and the paper width
                // above have succeeded.
                printerController.connectSavedDevice();
                break;

            case 1:
                new PrintTask(this, 5).execute(null);
                break;

            default:
                break;

        }
    }

    @Override
    public final void onRequestCancelPrintJob(PrintJob printJob) {
        DebugLog.trace();
        // The listener is removed and the connection ended, as at a job's end, before the job is
        // cancelled.
        BluetoothPrinter.STATUS_EVENTS.removeObserver(printerListener);
        // resetConnection runs only for Bluetooth jobs; the job cancelled is the one passed in,
        // which shadows the printJob field.
        if (connectionType == 0) {
            printerController.resetConnection();
        }
        printJob.cancel();
    }

    public static final int STATE_IDLE = 0;

    /**
     * Bound to the main looper, so reportErrorCode can be called from any thread and its
     * ServiceTask still runs on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The ServiceTask is posted, not run, so it runs after the current main-thread work; when
     * called from onPrintJobQueued, which the framework calls on the main thread, it runs after
     * that method returns.
     */
    public final void reportErrorCode(int errorCode) {

        mainHandler.post(new ServiceTask(this, errorCode, 2));

    }

    public final void showNotification(String info) {
        DebugLog.trace();
        // Tapping the notification opens PrintManager in a new task and clears any existing one;
        // FLAG_IMMUTABLE marks the PendingIntent as unchangeable, which newer Android versions
        // require to be stated.
        Intent openIntent = new Intent(this, PrintManager.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE);
        
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.icon_printer_accent);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(info);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // notificationId is a unique int for each notification that you must define
        if (PermissionHelper.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // Posted only when POST_NOTIFICATIONS is granted, otherwise nothing is shown and no
            // error is raised; the fixed id 1 makes each call replace the previous notification.
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    /**
     * Like showNotification but with no tap action and id 2, so a status message and a
     * showNotification message can be shown together, each replacing only its own earlier one.
     */
    public final void notifyStatus(String info) {
        DebugLog.trace();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.icon_printer_accent);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(info);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notificationBuilder.setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // notificationId is a unique int for each notification that you must define
        if (PermissionHelper.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(2, notificationBuilder.build());
        }
    }
    
    /**
     * As an instance field it exists from construction, before onPrintJobQueued registers it on
     * STATUS_EVENTS.
     */
    public final AnalyticsBridge printerListener = new AnalyticsBridge(9, this);

}
