/*
 * Dialog cancel listener. For type 0 it posts a status bundle with code 95 and a cancellation
 * message to BluetoothPrinter.STATUS_EVENTS, stops any running discovery, and unregisters
 * PrinterManager's discovery receiver. Any other type does nothing.
 */
package app.printer;

import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Type 0 expects a PrinterManager target.
 */
public final class OnCancelDispatcher implements DialogInterface.OnCancelListener {
    public final int type;
    public final Object target;

    public OnCancelDispatcher(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        switch (this.type) {
            case 0: {
                PrinterManager printerManager = (PrinterManager) this.target;
                PrinterLog.trace();

                Bundle data = new Bundle();
                data.putInt("RECEIPT_PRINTER_STATUS", 95);
                data.putString("RECEIPT_PRINTER_MSG", "Set Favorite Printer cancelled");
                BluetoothPrinter.STATUS_EVENTS.postValue(data);

                PrinterLog.trace();
                // The adapter and context are checked first because they stay null until the
                // dialog's owner sets them.
                if (printerManager.bluetoothAdapter != null) {
                    printerManager.bluetoothAdapter.cancelDiscovery();
                }

                if (printerManager.context != null) {
                    try {
                        // unregisterReceiver throws IllegalArgumentException for a receiver that
                        // is not registered, so a cancel before any scan, or after a dismiss has
                        // already unregistered it, does no harm.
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
