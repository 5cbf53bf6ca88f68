/*
 * Broadcast receiver that feeds Bluetooth discovery events into PrinterManager when its type is 0.
 * Each found device that is not already bonded adds its name to foundAdapter, or its address if it
 * has no name, and adds its address to foundDeviceAddresses at the same position. The end of
 * discovery hides the progress bar, and a UUID event is only logged. A bond change to BONDED
 * clears BluetoothPrinter.INSTANCE.suspended, which the discovered-list click handler sets.
 */
package app.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Type 0 handles discovery events for PrinterManager.
 */
public final class PrinterReceiver extends BroadcastReceiver {
    public final int type;
    public final Object target;

    public PrinterReceiver(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (this.type) {
            case 0: {
                String action = intent.getAction();
                PrinterLog.debug("Discovery : " + action);
                PrinterManager printerManager = (PrinterManager) target;

                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice foundDevice = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Devices that are already bonded are left out, so the discovered list holds
                    // only unbonded devices.
                    if (foundDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                        String deviceName = foundDevice.getName();
                        if (deviceName == null) {
                            deviceName = foundDevice.getAddress();
                        }
                        // The name and the address are appended in the same step, which keeps the
                        // row index equal to the address index that OnItemClickDispatcher relies
                        // on.
                        printerManager.foundAdapter.add(deviceName);
                        printerManager.foundDeviceAddresses.add(foundDevice.getAddress());
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // When discovery ends with nothing found, a placeholder row is added. The
                    // placeholder has no matching address, so clicking it lands in the found-list
                    // handler's out-of-range branch. The progress bar is hidden either way.
                    if (printerManager.foundAdapter.getCount() == 0) {
                        printerManager.foundAdapter.add("No devices found");
                    }
                    printerManager.progressBar.setVisibility(View.GONE);
                } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                    PrinterLog.debug("ACTION_UUID");
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Any device reaching BONDED clears the flag, not only the one that was
                    // selected.
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        BluetoothPrinter.INSTANCE.suspended = false;
                    }
                }
                return;
            }
        }
    }
}
