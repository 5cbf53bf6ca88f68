/*
 * Dialog dismiss listener. For type 0 it stops any running discovery and unregisters
 * PrinterManager's discovery receiver, and a receiver that was never registered, or was already
 * removed, does no harm. Unlike the cancel listener, it posts no status event.
 */
package app.printer;

import android.content.DialogInterface;

public final class OnDismissDispatcher implements DialogInterface.OnDismissListener {
    public final int type;
    public final Object target;

    public OnDismissDispatcher(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (this.type) {
            case 0: {
                PrinterManager printerManager = (PrinterManager) this.target;
                PrinterLog.trace();
                // The adapter and context can still be null if the dialog was shown before they
                // were assigned.
                if (printerManager.bluetoothAdapter != null) {
                    printerManager.bluetoothAdapter.cancelDiscovery();
                }

                if (printerManager.context != null) {
                    try {
                        printerManager.context.unregisterReceiver(printerManager.receiver);
                    } catch (IllegalArgumentException e) {
                        // receiver was not registered
                    }
                }
                return;
            }
        }
    }
}
