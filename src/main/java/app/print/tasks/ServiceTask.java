/*
 * Reports a print service status code to the user and then ends the current print attempt. A
 * numeric code picks a message and whether it goes out through showNotification or notifyStatus.
 * Every run then unregisters the service's printer listener from Bluetooth status events and
 * completes the print job if it has started. The constructor takes (target, code, kind), in that
 * order.
 */
package app.print.tasks;

import app.printer.BluetoothPrinter;
import com.selneno.escposprintservice.R;
import com.selneno.printservice.EscPosAndroidPrintService;

public final class ServiceTask implements Runnable {
    public final Object target;
    public final int kind;
    public final int code;

    public ServiceTask(Object target, int code, int kind) {
        this.kind = kind;
        this.target = target;
        this.code = code;
    }

    @Override
    public final void run() {
        // The switch has only a default label, so every kind takes the same path.
        switch (this.kind) {
            default:
                EscPosAndroidPrintService service = (EscPosAndroidPrintService) this.target;
                int status = this.code;
                // Codes 1, 2, 3, 6 and 10 use showNotification, and codes 4, 5, 7, 8 and 9 use
                // notifyStatus. Any other code shows nothing, but the cleanup below still runs.
                switch(status) {
                    case 1:
                        // Only code 1 formats a value into its message: the app's current print
                        // count.
                        service.showNotification(service.getString(R.string.msg_print_queue_status, service.app.getPrintCount()));
                        break;
                    case 2:
                        service.showNotification(service.getString(R.string.msg_print_bound_bt));
                        break;
                    case 3:
                        service.showNotification(service.getString(R.string.msg_print_failed));
                        break;
                    case 4:
                        service.notifyStatus(service.getString(R.string.msg_print_failed));
                        break;
                    case 5:
                    case 7:
                        service.notifyStatus(service.getString(R.string.msg_print_no_connection));
                        break;
                    case 6:
                        service.showNotification(service.getString(R.string.msg_print_no_bt_adapter));
                        break;
                    case 8:
                        service.notifyStatus(service.getString(R.string.msg_print_bound_bt));
                        break;
                    case 9:
                        service.notifyStatus(service.getString(R.string.msg_print_no_bt_connection));
                        break;
                    case 10:
                        service.showNotification(service.getString(R.string.msg_print_no_bt_adapter));
                        break;
                }
                service.printerController.getClass();
                // Runs for every code, so the listener receives no further printer status events
                // after any reported status.
                BluetoothPrinter.STATUS_EVENTS.removeObserver(service.printerListener);
                // Guarding on isStarted() means complete() is called only on a job that has
                // started.
                if (service.printJob.isStarted()) {
                    service.printJob.complete();
                }
        }
    }
}
