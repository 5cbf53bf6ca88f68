/*
 * Item click listener for the two device lists. Type 0 reads the paired-list address at the
 * clicked row; any other type reads the discovered-list address and also sets
 * BluetoothPrinter.INSTANCE.suspended. Both branches stop discovery, save the address as
 * savedDeviceAddress and under the RECEIPT-PRINTER-NAME preference, set connection state 96 and
 * broadcast the address. A row with no matching address skips the selection, but the dialog is
 * still dismissed.
 */
package app.printer;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

public final class OnItemClickDispatcher implements AdapterView.OnItemClickListener {
    public final int type;
    public final PrinterManager printerManager;

    public OnItemClickDispatcher(PrinterManager printerManager, int type) {
        this.type = type;
        this.printerManager = printerManager;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long rowId) {
        switch (this.type) {
            case 0: {
                PrinterLog.trace();
                this.printerManager.bluetoothAdapter.cancelDiscovery();

                try {
                    // The row index maps to an address only because each address list is filled in
                    // the same order as its adapter's rows.
                    String selectedAddress = this.printerManager.pairedDeviceAddresses.get(index);
                    BluetoothPrinter bluetoothPrinter = BluetoothPrinter.INSTANCE;
                    bluetoothPrinter.savedDeviceAddress = selectedAddress;
                    SharedPreferences.Editor editor = bluetoothPrinter.preferences.edit();
                    editor.putString("RECEIPT-PRINTER-NAME", bluetoothPrinter.savedDeviceAddress);
                    // apply() writes the preference asynchronously, so the in-memory
                    // savedDeviceAddress is the value to read right away.
                    editor.apply();
                    bluetoothPrinter.setConnectionState(96);
                    BluetoothPrinter.broadcastPrinterName(selectedAddress);
                } catch (IndexOutOfBoundsException e) {
                    // stale list position, nothing to select
                }

                this.printerManager.dialog.dismiss();
                return;
            }
            default: {
                PrinterLog.trace();
                this.printerManager.bluetoothAdapter.cancelDiscovery();

                try {
                    String selectedAddress = this.printerManager.foundDeviceAddresses.get(index);
                    BluetoothPrinter bluetoothPrinter = BluetoothPrinter.INSTANCE;
                    // The flag stays set until PrinterReceiver sees any device reach the BONDED
                    // state and clears it.
                    bluetoothPrinter.suspended = true;
                    bluetoothPrinter.savedDeviceAddress = selectedAddress;
                    SharedPreferences.Editor editor = bluetoothPrinter.preferences.edit();
                    editor.putString("RECEIPT-PRINTER-NAME", bluetoothPrinter.savedDeviceAddress);
                    editor.apply();
                    bluetoothPrinter.setConnectionState(96);
                    BluetoothPrinter.broadcastPrinterName(selectedAddress);
                } catch (IndexOutOfBoundsException e) {
                    // A click on the "No devices found" placeholder row lands here, because that
                    // row has no address; the exception is logged with the class and method of a
                    // frame from the current stack.
                    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                    Log.d(stackTrace[3].getClassName(), stackTrace[3].getMethodName() + " --- " + e.toString());
                    Log.e((stackTrace[3].getMethodName() + " --- "), e.toString(), e);
                }

                // The dialog closes whether or not an address was selected.
                this.printerManager.dialog.dismiss();
                return;
            }
        }
    }
}
