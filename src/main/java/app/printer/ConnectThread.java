/*
 * Opens an outgoing insecure RFCOMM connection to one device and hands the connected socket to the
 * printer. The constructor creates the socket and leaves it null if creation fails. run() stops
 * discovery and blocks in connect(). On success it clears the printer's connectThread reference
 * under the BluetoothPrinter.INSTANCE lock, then calls onSocketConnected. On failure it sets
 * connection state 80, closes the socket and restarts listening. cancel() closes the socket from
 * another thread, which makes a blocked connect() throw and take the failure path.
 */
package app.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * Opens an outgoing insecure RFCOMM connection to one device under SERVICE_UUID. The socket is null
 * when it cannot be created.
 */
public final class ConnectThread extends Thread {
    public final BluetoothDevice bluetoothDevice;
    public final BluetoothSocket socket;
    public final BluetoothPrinter manager;

    public ConnectThread(BluetoothPrinter connectingPrinter, BluetoothDevice device) {
        this.manager = connectingPrinter;
        this.bluetoothDevice = device;
        BluetoothSocket socket;
        try {
            socket = this.bluetoothDevice.createInsecureRfcommSocketToServiceRecord(BluetoothPrinter.SERVICE_UUID);
        } catch (IOException e) {
            PrinterLog.error("create() failed", e);
            socket = null;
        }
        this.socket = socket;
    }

    public void cancel() {
        PrinterLog.trace();
        try {
            if (this.socket != null) this.socket.close();
        } catch (IOException e) {
            PrinterLog.error("close() of connect socket failed", e);
        }
    }

    public void run() {
        setName("ConnectThread");
        // Discovery is stopped before connecting because a running discovery slows a connection
        // attempt down.
        this.manager.bluetoothAdapter.cancelDiscovery();

        try {
            // A socket that could not be created fails as a failed connection does.
            if (this.socket == null) throw new IOException("no socket");
            if (this.socket.isConnected()) {
                PrinterLog.debug("Connect Thread - already connected");
            } else {
                PrinterLog.debug("Connect Thread - not connected");
            }
            // connect() blocks until the link is up or throws, so every failure, including
            // cancel(), ends in the catch below.
            this.socket.connect();
        } catch (IOException connectException) {
            PrinterLog.debug("Bluetooth connection failed");
            this.manager.setConnectionState(80);
            // Unable to connect; close the socket and get out
            try {
                if (this.socket != null) this.socket.close();
            } catch (IOException closeException) {
                PrinterLog.error("unable to close() socket during connection failure", closeException);
            }
            // Listening is restarted so that incoming connections can still be accepted after an
            // outgoing attempt fails.
            BluetoothPrinter.INSTANCE.startListening();
            return;
        }

        BluetoothPrinter manager;
        // The reference is cleared under the same lock that AcceptThread holds while it hands over
        // sockets, so both paths see a consistent printer state.
        synchronized (BluetoothPrinter.INSTANCE) {
            manager = this.manager;
            manager.connectThread = null;
        }

        BluetoothPrinter.onSocketConnected(manager, socket, this.bluetoothDevice);
    }
}
