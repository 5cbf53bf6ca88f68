package app.printer;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * Accepts incoming RFCOMM connections under SERVICE_UUID and hands them over while the printer is
 * listening or connecting.
 */
public final class AcceptThread extends Thread {
    public final BluetoothPrinter manager;
    public final BluetoothServerSocket serverSocket;

    public AcceptThread(BluetoothPrinter listeningPrinter) {

        this.manager = listeningPrinter;
        BluetoothServerSocket listenSocket = null;
        PrinterLog.trace();

        try {
            // serverSocket stays null if listening fails or the adapter is missing; run then
            // returns immediately.
            listenSocket = listeningPrinter.bluetoothAdapter.listenUsingRfcommWithServiceRecord("BT-RECEIPT-PRINTER", BluetoothPrinter.SERVICE_UUID);
        } catch (IOException e) {
            PrinterLog.error("listen() failed", e);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        this.serverSocket = listenSocket;
    }

    public void run() {
        BluetoothSocket socket;
        setName("ServerSocketThread");

        // state 3: connected
        while (this.manager.state != 3) {
            // Get a BluetoothSocket to connect with the given
            // BluetoothDevice.
            if (this.serverSocket == null) {
                return;
            }
            try {
                // accept() blocks until a connection arrives; any IOException ends the thread.
                socket = this.serverSocket.accept();
            } catch (IOException e) {
                return;
            }

            // If a connection was accepted
            if (socket != null) {
                // State is read and the socket handed over under the BluetoothPrinter lock, the
                // same lock ConnectThread takes.
                synchronized (BluetoothPrinter.INSTANCE) {
                    switch (this.manager.state) {
                        case 1:
                        case 2:
                            // Listening or connecting: hand over the accepted socket.
                            BluetoothPrinter.onSocketConnected(this.manager,
                                    socket, socket.getRemoteDevice());
                            // The loop condition is re-checked after a hand-off; accepting stops
                            // once state is 3.
                            continue;

                        case 0:
                        case 3:
                            // Either not ready or already
                            // connected. Terminate new socket.
                            try {
                                socket.close();
                            } catch (IOException e) {
                                PrinterLog.error("Could not close unwanted socket", e);
                            }
                            break;
                    }
                }
            }
        }
    }
}
