/*
 * Singleton holding the state of the printer-selection dialog: the adapter, context and activity,
 * its views, and parallel lists of display names and addresses for paired and discovered devices.
 * Its two item-click listeners and its discovery receiver are created once, with this instance as
 * their target. startScan() switches the dialog into scanning mode and restarts discovery. The
 * reference fields start null and must be assigned before startScan() or the listeners use them.
 */
package app.printer;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public enum PrinterManager {
    INSTANCE;

    public BluetoothAdapter bluetoothAdapter;
    public Context context;
    public Button scanButton;
    public ListView pairedListView;
    public ListView discoveredListView;
    public TextView pairedTitle;
    public TextView discoveredTitle;
    public ProgressBar progressBar;
    public AlertDialog dialog;
    public Activity activity;
    /**
     * Entry i holds the address for row i of foundAdapter; PrinterReceiver appends to both
     * together to keep them aligned.
     */
    public ArrayList<String> foundDeviceAddresses;
    public ArrayList<String> pairedDeviceAddresses;
    public ArrayAdapter<String> pairedAdapter;
    public ArrayAdapter<String> foundAdapter;
    public final OnItemClickDispatcher pairedClickListener = new OnItemClickDispatcher(this, 0);
    public final OnItemClickDispatcher discoveredClickListener = new OnItemClickDispatcher(this, 1);

    public final PrinterReceiver receiver = new PrinterReceiver(0, this);

    public static void startScan(PrinterManager printerManager, View view) {
        PrinterLog.trace();
        view.setVisibility(View.GONE);
        printerManager.progressBar.setVisibility(View.VISIBLE);
        printerManager.activity.setProgressBarIndeterminateVisibility(true);
        printerManager.discoveredTitle.setVisibility(View.VISIBLE);
        // A running discovery is cancelled first, so the scan always starts over.
        if (printerManager.bluetoothAdapter.isDiscovering()) {
            printerManager.bluetoothAdapter.cancelDiscovery();
        }

        // startDiscovery() returns at once; results arrive later as ACTION_FOUND and
        // ACTION_DISCOVERY_FINISHED broadcasts to the receiver.
        printerManager.bluetoothAdapter.startDiscovery();
    }
}
