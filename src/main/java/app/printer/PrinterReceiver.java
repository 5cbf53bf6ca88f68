package app.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.internal.measurement.c4;

import app.background.BroadcastHelper;

import measurement.AnalyticsLogger;
import measurement.AppMeasurementReceiver;
import measurement.MeasurementFlags;
import measurement.TaskRunner;

import task.PrinterTask;

/**
 * Type 0 handles discovery events for PrinterManager, type 1 measurement triggers for
 * AppMeasurementReceiver. Any other type forwards to BroadcastHelper.
 */
public final class PrinterReceiver extends BroadcastReceiver {
    public final int type;
    public final Object target;

    public PrinterReceiver(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    public PrinterReceiver(AppMeasurementReceiver appMeasurementReceiver){
        this.type = 1;
        this.target = appMeasurementReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Object target = this.target;
        switch (this.type) {
            case 0: {
                String action = intent.getAction();
                PrinterLog.debug("Discovery : " + action);
                PrinterManager printerManager = (PrinterManager) target;

                // Only devices not yet bonded are listed, under their address when they have no
                // name. The name and the address are appended together, so one list position
                // indexes both lists.
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice mDevice = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                        String deviceName = mDevice.getName();
                        if (deviceName == null) {
                            deviceName = mDevice.getAddress();
                        }
                        printerManager.foundAdapter.add(deviceName);
                        printerManager.deviceAddresses.add(mDevice.getAddress());
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // When discovery ends with nothing found, a placeholder row is added and the
                    // progress bar hidden. The placeholder has no matching address, so clicking it
                    // lands in the found-list handler's out-of-range branch.
                    if (printerManager.foundAdapter.getCount() == 0) {
                        printerManager.foundAdapter.add("No devices found");
                        printerManager.progressBar.setVisibility(View.GONE);
                    }
                } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                    PrinterLog.debug("ACTION_UUID");
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Completed bonding lifts the suspension set when a found device was chosen.
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        BluetoothPrinter.INSTANCE.suspended = false;
                    }
                }
                return;
            }
            case 1: {
                AppMeasurementReceiver appReceiver = (AppMeasurementReceiver) target;
                // A null intent, a null action or any action other than the triggers broadcast
                // only logs a warning. The logger is initialized before each use.
                if (intent == null) {
                    AnalyticsLogger logger = appReceiver.logger;
                    AppMeasurementReceiver.ensureInitialized(logger);
                    logger.warning.log("App receiver called with null intent");
                } else {
                    String action = intent.getAction();
                    if (action == null) {
                        AnalyticsLogger logger = appReceiver.logger;
                        AppMeasurementReceiver.ensureInitialized(logger);
                        logger.warning.log("App receiver called with null action");
                    } else if (!action.equals("com.google.android.gms.measurement.TRIGGERS_AVAILABLE")) {
                        AnalyticsLogger logger = appReceiver.logger;
                        AppMeasurementReceiver.ensureInitialized(logger);
                        logger.warning.log("App receiver called with unknown action");
                    } else {
                        c4.a();
                        // The trigger task, type 15, is posted only when the triggers flag is
                        // enabled in the config.
                        if (appReceiver.config.isEnabled(null, MeasurementFlags.TRIGGERS)) {
                            AnalyticsLogger logger = appReceiver.logger;
                            AppMeasurementReceiver.ensureInitialized(logger);
                            logger.verbose.log("App receiver notified triggers are available");
                            TaskRunner scheduler = appReceiver.scheduler;
                            AppMeasurementReceiver.ensureInitialized(scheduler);
                            PrinterTask printerTask = new PrinterTask(15);
                            printerTask.owner = appReceiver;
                            scheduler.post(printerTask);
                        }
                    }
                }
                return;
            }
            default:
                ((BroadcastHelper) target).onBroadcast();
                return;
        }
    }
}
