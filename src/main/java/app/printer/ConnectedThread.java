/*
 * Keeps the streams of a connected socket and polls the input until cancel() sets the volatile
 * flag. Bytes are read into the printer's shared buffer, then copied one at a time into the
 * SpoolBuffer ring, under the ring's lock. Any IOException ends the thread the same way, including
 * streams that could not be obtained: it sets state 99, broadcasts a lost-connection message and
 * calls stopConnections(). copyRange() cuts outgoing data into slices of at most the printer's
 * chunkSize.
 */
package app.printer;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import app.print.tasks.SpoolBuffer;

public final class ConnectedThread extends Thread {
    public static final int DEFAULT_ID;
    public final BluetoothSocket socket;
    public final BluetoothPrinter printer;
    public final InputStream inputStream;
    public final OutputStream outputStream;
    public volatile boolean cancelled = false;

    public ConnectedThread(BluetoothPrinter printer, BluetoothSocket socket) {
        this.printer = printer;
        this.socket = socket;
        InputStream tempInput = null;
        OutputStream tempOutput = null;

        // If either stream cannot be obtained, the fields that follow remain null, and run() ends
        // as on a lost connection.
        try {
            tempInput = socket.getInputStream();
            tempOutput = socket.getOutputStream();
        } catch (IOException e) {
            PrinterLog.error("temp sockets not created", e);
        }

        this.inputStream = tempInput;
        this.outputStream = tempOutput;
    }

    static {
        DEFAULT_ID = 0;
    }

    /**
     * The flag is set before the socket is closed so that the run loop stops at its next check;
     * errors from close() are ignored.
     */
    public void cancel() {
        this.cancelled = true;
        try {
            this.socket.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns up to chunkSize bytes starting at startIdx, or null when startIdx is at or past the
     * end. Example with a 100-byte array and a chunkSize of 32: startIdx 40 gives bytes 40 to 71,
     * startIdx 96 gives the last 4 bytes, and startIdx 100 gives null.
     */
    public byte[] copyRange(int startIdx, byte[] data) {
        byte[] ret = null;
        int bufLen = data.length - startIdx;
        if (bufLen > 0 && startIdx < data.length) {
            if (bufLen > this.printer.chunkSize) {
                bufLen = this.printer.chunkSize;
            }
            PrinterLog.debug("--- 2 --- : startIdx : " + startIdx + " ; BufLen : " + bufLen);
        } else {
            bufLen = 0;
        }

        if (bufLen > 0) {
            ret = Arrays.copyOfRange(data, startIdx, startIdx + bufLen);
        }

        return ret;
    }

    public void run() {
        int readLen = 0;

        // When available() reports zero, the inner loop is skipped and the flag is checked again
        // at once.
        while (!this.cancelled) {
            try {
                if (this.inputStream == null) throw new IOException("no stream");
                int bytesAvailable = this.inputStream.available();
                while (bytesAvailable > 0) {
                    // Only readLen bytes are copied out of the shared buffer, so older data beyond
                    // that point is ignored; a return of -1 copies nothing.
                    readLen = this.inputStream.read(this.printer.buffer);
                    PrinterLog.debug("Read Len : " + readLen + "; data : " + PrinterLog.hexDump(this.printer.buffer));
                    for (int i = 0; i < readLen; i++) {
                        SpoolBuffer spool = BluetoothPrinter.SPOOL_BUFFER;
                        byte value = this.printer.buffer[i];
                        // ring buffer of 4096 bytes, wraps back to the start
                        synchronized (spool.lock) {
                            // The byte is stored at the old count, and the count wraps to 0 once
                            // it passes 4095. Example: count 4095 stores at index 4095, becomes
                            // 4096 and is reset to 0, so the next byte goes to index 0.
                            int position = spool.count;
                            spool.count = position + 1;
                            ((byte[]) spool.data)[position] = value;
                            if (spool.count > 4095) {
                                spool.count = 0;
                            }
                        }
                    }
                    bytesAvailable = this.inputStream.available();
                }
            } catch (IOException e) {
                PrinterLog.error("disconnected", e);
                PrinterLog.debug("Bluetooth connection lost");
                this.printer.setConnectionState(99);
                BluetoothPrinter.broadcastMessage("Printer connection lost");
                this.printer.stopConnections();
                return;
            }
        }
    }
}
