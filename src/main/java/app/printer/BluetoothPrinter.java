/*
 * Drives a single Bluetooth receipt printer as an enum singleton. init reads a saved device
 * address from the default shared preferences, then either asks for Bluetooth to be turned on or
 * starts an AcceptThread. connectSavedDevice starts a ConnectThread or opens a device-picker
 * dialog, and onSocketConnected hands the connected socket to a ConnectedThread. The connection
 * state is an int guarded by the instance monitor; each setConnectionState call and each status
 * message is posted as a Bundle on STATUS_EVENTS. The print methods turn a bitmap into one byte
 * per pixel, pack eight pixels into each byte for several printer command layouts, and send the
 * result through writeRaw or writeChunked, which write only while the state is 3.
 */
package app.printer;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import app.print.tasks.SpoolBuffer;
import util.PaperWidthMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

/**
 * The single INSTANCE holds all connection threads, the adapter and the print settings, so every
 * caller shares one printer session.
 */
public enum BluetoothPrinter {
    INSTANCE;

    // Service UUID a paired printer has to advertise
    public static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Magic Numbers for byte operations / commands
    public final static byte[] ESC_INIT = new byte[]{27, 64};
    public final static byte[] EMPTY_BYTES = new byte[]{};
    /**
     * The single byte sent after each image and by feedLines.
     */
    public final static byte[] LINE_FEED = new byte[]{10};
    /**
     * The bit tables are indexed by a pixel value of 0 or 1 from bitmapToMonoBytes, and each gives
     * that pixel's bit within a packed byte; the eighth pixel is added as bit 0 directly. For
     * example, pixels 1,0,0,0,0,0,0,1 pack to 0x80 + 1 = 0x81. Any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public final static int[] BIT7_TABLE = new int[]{0, 0x80};
    public final static int[] BIT6_TABLE = new int[]{0, 0x40};
    public final static int[] BIT5_TABLE = new int[]{0, 0x20};
    public final static int[] BIT4_TABLE = new int[]{0, 0x10};
    public final static int[] BIT3_TABLE = new int[]{0, 0x08};
    public final static int[] BIT2_TABLE = new int[]{0, 0x04};
    public final static int[] BIT1_TABLE = new int[]{0, 0x02};

    /**
     * Shares the PrinterManager singleton; showDeviceDialog stores the dialog's views and lists in
     * its fields so its listeners and receiver can reach them.
     */
    public final PrinterManager deviceListUi = PrinterManager.INSTANCE;
    public final byte[] buffer = new byte[4096];
    /**
     * Assigned once in the static block below.
     */
    public final static SpoolBuffer SPOOL_BUFFER;
    // Each status is handed to the main thread on its own; plain postValue keeps only the last one
    // posted before the main thread runs
    public final static MutableLiveData<Bundle> STATUS_EVENTS = new MutableLiveData<Bundle>() {
        @Override
        public void postValue(Bundle value) {
            // Each postValue schedules its own setValue on the main looper, so observers receive
            // every Bundle in posting order, and setValue runs on the thread it requires.
            new Handler(Looper.getMainLooper()).post(() -> setValue(value));
        }
    };
    /**
     * Milliseconds writeChunked sleeps after each chunk; setSpeedMode sets it to 200 in mode 1 and
     * to 60 otherwise.
     */
    public int sendDelay = 60;
    /**
     * Set together with sendDelay by setSpeedMode: 100 in mode 1, 512 otherwise.
     */
    public int chunkSize = 512;
    /**
     * Target width in dots passed to BitmapUtils.fit by the print methods; setPaperWidth changes
     * it and resetFields restores 384.
     */
    public int paperWidth = 384;
    public BluetoothAdapter bluetoothAdapter = null;
    public SharedPreferences preferences;
    public AcceptThread acceptThread;
    public ConnectThread connectThread;
    public ConnectedThread connectedThread;
    /**
     * The shown code stores 0 from stopConnections, 1 from startListening, 2 from
     * connectSavedDevice and 3 from onSocketConnected; the writes accept data only at 3. Read it
     * through the synchronized getConnectionState.
     */
    public int state;
    public Context context;
    /**
     * Loaded in init from a preference; an empty value makes connectSavedDevice open the picker
     * dialog instead of connecting.
     */
    public String savedDeviceAddress = "";
    /**
     * Stays 0 until init finds Bluetooth already enabled and sets it to 1; connectSavedDevice and
     * resetConnection act only at 1, and release stops connections only when it is at least 1.
     */
    public int printerStatus = 0;
    /**
     * Only reset to false in the shown code; onPause and onResume skip their work while it is
     * true.
     */
    public boolean suspended = false;
    /**
     * Set when init launches the enable request, so the pause and resume caused by that request do
     * not tear down or restart connections.
     */
    public boolean pendingEnable = false;

    static {
        SpoolBuffer spoolBuffer = new SpoolBuffer();
        spoolBuffer.lock = new Object();
        spoolBuffer.count = 0;
        spoolBuffer.data = new byte[4096];
        SPOOL_BUFFER = spoolBuffer;
    }

    BluetoothPrinter() {
        new ArrayList<>();
        // Field initializers run before this body, so deviceListUi is already set when resetFields
        // clears its context.
        resetFields();
    }

    /**
     * Called with the socket from a successful connect or accept. The whole swap runs under the
     * printer's monitor, so no write can read a half-replaced connectedThread. It cancels the
     * finished connect thread and any old session, then closes the listening server socket so that
     * no second device is accepted. Only then does it start the new ConnectedThread, broadcast the
     * device name and move to state 3.
     */
    public static void onSocketConnected(
        BluetoothPrinter printer, BluetoothSocket socket, BluetoothDevice device
    ) {
        synchronized (printer) {
            PrinterLog.debug("bluetooth connection established to : " + device.getAddress());
            // Cancel the thread that completed the connection
            if (printer.connectThread != null) {
                printer.connectThread.cancel();
                printer.connectThread = null;
            }
            // Cancel any thread currently running a connection
            if (printer.connectedThread != null) {
                printer.connectedThread.cancel();
                printer.connectedThread = null;
            }
            // Cancel the accept thread because we only want to connect to one device
            if (printer.acceptThread != null) {
                // The accept thread is stopped by closing its server socket directly, and its
                // reference is cleared even if the close throws.
                BluetoothServerSocket serverSocket = printer.acceptThread.serverSocket;
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (IOException e) {
                        PrinterLog.warn("close() of server failed", e);
                    }
                }
                printer.acceptThread = null;
            }

            // Start the thread to manage the connection and perform transmissions
            printer.connectedThread = new ConnectedThread(printer, socket);
            printer.connectedThread.start();
            BluetoothPrinter.broadcastPrinterName(device.getName());
            printer.setConnectionState(3);
        }
    }

    // Converts the bitmap to a one dimensional byte array
    // Pixels with a red value of 0 become 1, all other pixels become 0
    public static byte[] bitmapToMonoBytes(Bitmap bm) {
        int[] pixels = new int[bm.getWidth() * bm.getHeight()];
        int i = 0;
        byte[] result = new byte[bm.getWidth() * bm.getHeight()];
        bm.getPixels(pixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        int width = bm.getWidth();
        for (int height = bm.getHeight(), y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                if (Color.red(pixels[i]) == 0) {
                    result[i] = 1;
                } else {
                    result[i] = 0;
                }

                ++i;
            }
        }

        return result;
    }

    /**
     * The second putInt replaces the first under the same key, so the posted Bundle carries status
     * 97 along with the name.
     */
    public static void broadcastPrinterName(String printerName) {
        PrinterLog.trace();

        Bundle statusBundle = new Bundle();
        statusBundle.putInt("RECEIPT_PRINTER_STATUS", 98);
        statusBundle.putInt("RECEIPT_PRINTER_STATUS", 97);
        statusBundle.putString("RECEIPT_PRINTER_NAME", printerName);
        BluetoothPrinter.STATUS_EVENTS.postValue(statusBundle);
    }

    /**
     * Posts status 98 together with the text, for observers that show printer messages.
     */
    public static void broadcastStatusMessage(String message) {
        PrinterLog.trace();

        Bundle statusBundle = new Bundle();
        statusBundle.putInt("RECEIPT_PRINTER_STATUS", 98);
        statusBundle.putString("RECEIPT_PRINTER_MSG", message);
        BluetoothPrinter.STATUS_EVENTS.postValue(statusBundle);
    }

    public static void broadcastMessage(String message) {
        broadcastStatusMessage(message);
    }

    // Starts a device scan once the permission request 1000 has been granted
    public static void onRequestPermissionsResult(int[] grantResults, int requestCode) {
        if (requestCode == 1000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PrinterManager manager = PrinterManager.INSTANCE;
                PrinterManager.startScan(manager, manager.scanButton);
            }
        }
    }

    /**
     * Packs the whole image into one GS v 0 raster command. lineWidth is in dots and is sent as
     * lineWidth / 8 bytes, and the row count is data.length / lineWidth. For example, 384 dots and
     * 10 rows give 3840 pixels, a 3840 / 8 + 8 = 488 byte array, width bytes 48,0 and height bytes
     * 10,0. Rows stay aligned only when lineWidth is a multiple of 8, and trailing pixels that do
     * not fill a byte are dropped.
     */
    public static byte[] toRasterBytes(int lineWidth, byte[] data) {
        int fullHeight = data.length / lineWidth;
        PrinterLog.debug("" + lineWidth);
        PrinterLog.debug("" + fullHeight);
        PrinterLog.debug("" + data.length);
        PrinterLog.debug("" + data.length / lineWidth);
        byte[] commandBytes = new byte[data.length / 8 + 8];
        commandBytes[0] = 29;
        commandBytes[1] = 118;
        commandBytes[2] = 48;
        commandBytes[3] = 0;
        commandBytes[4] = (byte) (lineWidth / 8 % 256);
        commandBytes[5] = (byte) (lineWidth / 8 / 256);
        commandBytes[6] = (byte) (fullHeight % 256);
        commandBytes[7] = (byte) (fullHeight / 256);
        int nextLine = 0;
        // Each output byte takes the next 8 consecutive pixels, with the first pixel in the high
        // bit.
        for (int i = 8; i < commandBytes.length; ++i) {
            commandBytes[i] = (byte) (
                BluetoothPrinter.BIT7_TABLE[data[nextLine]] +
                    BluetoothPrinter.BIT6_TABLE[data[nextLine + 1]] +
                    BluetoothPrinter.BIT5_TABLE[data[nextLine + 2]] +
                    BluetoothPrinter.BIT4_TABLE[data[nextLine + 3]] +
                    BluetoothPrinter.BIT3_TABLE[data[nextLine + 4]] +
                    BluetoothPrinter.BIT2_TABLE[data[nextLine + 5]] +
                    BluetoothPrinter.BIT1_TABLE[data[nextLine + 6]] +
                    data[nextLine + 7]
            );
            nextLine += 8;
        }

        return commandBytes;
    }

    /**
     * Builds the device picker in code and stores every view and list in the shared
     * PrinterManager, where its click listeners and broadcast receiver read them. The receiver
     * listens for found devices, bond changes and the end of discovery. Bonded devices are listed
     * only if they advertise SERVICE_UUID, and their addresses go into pairedDeviceAddresses in
     * the same order as the adapter rows.
     */
    public final void showDeviceDialog(Activity activity) {
        PrinterLog.trace();
        PrinterManager manager = this.deviceListUi;
        PrinterLog.trace();
        // New lists on each opening, so entries from an earlier dialog are not carried over.
        manager.foundDeviceAddresses = new ArrayList<>();
        manager.pairedDeviceAddresses = new ArrayList<>();
        manager.context = activity;
        manager.activity = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("List of devices");
        LinearLayout layout = new LinearLayout(manager.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layout.setLayoutParams(params);

        manager.scanButton = new Button(manager.context);
        manager.scanButton.setLayoutParams(params);
        manager.scanButton.setText("Scan Receipt Printers");
        manager.scanButton.setOnClickListener(new OnClickDispatcher(0, manager));

        manager.pairedAdapter = new ArrayAdapter<>(manager.context, android.R.layout.simple_list_item_1);
        manager.foundAdapter = new ArrayAdapter<>(manager.context, android.R.layout.simple_list_item_1);

        manager.pairedListView = new ListView(manager.context);
        manager.pairedListView.setLayoutParams(params);
        manager.pairedListView.setAdapter(manager.pairedAdapter);
        manager.pairedListView.setOnItemClickListener(manager.pairedClickListener);
        manager.pairedListView.setPadding(10, 3, 10, 0);

        manager.discoveredListView = new ListView(manager.context);
        manager.discoveredListView.setLayoutParams(params);
        manager.discoveredListView.setAdapter(manager.foundAdapter);
        manager.discoveredListView.setOnItemClickListener(manager.discoveredClickListener);
        manager.discoveredListView.setPadding(10, 3, 10, 0);

        int textColor = ContextCompat.getColor(manager.context, android.R.color.background_dark);
        manager.pairedTitle = new TextView(manager.context);
        manager.pairedTitle.setTextColor(textColor);
        manager.pairedTitle.setText("Paired Devices");
        manager.pairedTitle.setPadding(10, 10, 10, 0);

        manager.discoveredTitle = new TextView(manager.context);
        manager.discoveredTitle.setTextColor(textColor);
        manager.discoveredTitle.setText("Other Available Devices");
        // The discovered-devices title starts hidden and the progress bar starts invisible.
        manager.discoveredTitle.setVisibility(View.GONE);
        manager.discoveredTitle.setPadding(10, 10, 10, 0);

        manager.progressBar = new ProgressBar(manager.context);
        manager.progressBar.setIndeterminate(true);
        manager.progressBar.setVisibility(View.INVISIBLE);
        manager.progressBar.setLayoutParams(params);

        // The explicit indices fix the top-to-bottom order: the paired section, then the
        // discovered section, the progress bar and the scan button.
        layout.addView(manager.pairedTitle, 0);
        layout.addView(manager.pairedListView, 1);
        layout.addView(manager.discoveredTitle, 2);
        layout.addView(manager.discoveredListView, 3);
        layout.addView(manager.progressBar, 4);
        layout.addView(manager.scanButton, 5);
        builder.setView(layout);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        manager.activity.registerReceiver(manager.receiver, filter);

        manager.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice[] devices = manager.bluetoothAdapter.getBondedDevices()
            .toArray(new BluetoothDevice[0]);
        PrinterLog.debug("Paired Count : " + devices.length);
        if (devices.length > 0) {
            for (BluetoothDevice device : devices) {
                PrinterLog.debug("address : " + device.getAddress());
                // getUuids returns null when the device has no cached service UUIDs; such a device
                // is only logged and is never listed.
                ParcelUuid[] uuids = device.getUuids();
                if (uuids == null) {
                    PrinterLog.debug("" + device.getName());
                } else {
                    for (int i = 0; i < uuids.length; i++) {
                        PrinterLog.debug(i + " : " + device.getUuids()[i].getUuid().toString() + "\n");
                    }
                }
                // Only list devices that offer the printer service
                if (uuids != null) {
                    for (ParcelUuid uuid : uuids) {
                        if (uuid.getUuid().equals(SERVICE_UUID)) {
                            // With logging on, each row also shows the address; init turns logging
                            // off.
                            if (PrinterLog.enabled) {
                                manager.pairedAdapter.add(device.getName() + "\n" + device.getAddress());
                            } else {
                                manager.pairedAdapter.add(device.getName());
                            }
                            manager.pairedDeviceAddresses.add(device.getAddress());
                            // Stops at the first match, so a device that advertises the UUID more
                            // than once is added only once.
                            break;
                        }
                    }
                }
            }
        } else {
            // The placeholder row appears only when nothing is bonded; if bonded devices exist but
            // none match, the list stays empty.
            manager.pairedAdapter.add("No paired devices found");
        }
        builder.setOnCancelListener(new OnCancelDispatcher(0, manager));
        builder.setOnDismissListener(new OnDismissDispatcher(0, manager));
        manager.dialog = builder.create();
        manager.dialog.show();
    }

    /**
     * Mode 1 uses slower, smaller chunks; any other value restores the defaults of 60 ms and 512
     * bytes.
     */
    public final void setSpeedMode(int mode) {
        if (mode == 1) {
            this.sendDelay = 200;
            this.chunkSize = 100;
        } else {
            this.sendDelay = 60;
            this.chunkSize = 512;
        }
    }

    /**
     * Maps the setting through PaperWidthMapper.toIndex to a dot width, and keeps BitmapUtils'
     * width in step. An index outside 0–5 leaves both unchanged.
     */
    public final void setPaperWidth(int widthSetting) {
        PrinterLog.trace();
        switch (PaperWidthMapper.toIndex(widthSetting)) {
            case 0:
                this.paperWidth = 384;
                BitmapUtils.setWidth(this.paperWidth);
                break;
            case 1:
                this.paperWidth = 576;
                BitmapUtils.setWidth(this.paperWidth);
                break;
            case 2:
                this.paperWidth = 832;
                BitmapUtils.setWidth(this.paperWidth);
                break;
            case 3:
                this.paperWidth = 336;
                BitmapUtils.setWidth(this.paperWidth);
                break;
            case 4:
                this.paperWidth = 512;
                BitmapUtils.setWidth(this.paperWidth);
                break;
            case 5:
                this.paperWidth = 728;
                BitmapUtils.setWidth(this.paperWidth);
        }
    }

    /**
     * Drops any outgoing attempt and any active session but keeps an accept thread that is already
     * running, creating one only when none exists, then reports state 1.
     */
    public final synchronized void startListening() {
        PrinterLog.trace();
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        if (this.acceptThread == null) {
            this.acceptThread = new AcceptThread(this);
            this.acceptThread.start();
        }

        this.setConnectionState(1);
    }

    /**
     * Tears down all three threads and reports state 0; only the shown server-socket close stops
     * the accept thread.
     */
    public final synchronized void stopConnections() {
        PrinterLog.debug("stop");
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        if (this.acceptThread != null) {
            BluetoothServerSocket serverSocket = this.acceptThread.serverSocket;
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    PrinterLog.warn("close() of server failed", e);
                }
            }

            this.acceptThread = null;
        }

        this.setConnectionState(0);
    }

    // Writes the data in chunks of chunkSize bytes with sendDelay ms between them
    public final void writeChunked(byte[] data) {
        ConnectedThread thread;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            PrinterLog.debug("write data : " + PrinterLog.hexDump(data));
            if (this.state != 3) {
                setConnectionState(99);
                return;
            }
            thread = this.connectedThread;
        }
        BluetoothPrinter printer = thread.printer;
        PrinterLog.trace();

        try {
            int start = 0;
            byte[] chunk = thread.copyRange(0, data);
            while (chunk != null) {
                thread.outputStream.write(chunk);
                start += chunk.length;
                chunk = thread.copyRange(start, data);
                Thread.sleep(printer.sendDelay);
            }
        } catch (IOException e) {
            printer.resetConnection();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A single write with no chunking and no delay; it uses the same state check and the same
     * reset on IOException as writeChunked.
     */
    public final void writeRaw(byte[] out) {
        ConnectedThread thread;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            PrinterLog.debug("write data : " + PrinterLog.hexDump(out));
            if (this.state != 3) {
                setConnectionState(99);
                return;
            }
            thread = this.connectedThread;
        }
        PrinterLog.trace();

        try {
            thread.outputStream.write(out);
        } catch (IOException e) {
            thread.printer.resetConnection();
        }
    }

    /**
     * The Bundle always carries the requested value, but 99 is stored as 0, so observers see 99
     * while getConnectionState returns 0. Other values, such as 94 and 95, are stored as given, so
     * writes are refused until the state returns to 3.
     */
    public final synchronized void setConnectionState(int state) {
        PrinterLog.debug("conn state" + this.state + " -> " + state);
        this.state = state != 99 ? state : 0;
        Bundle statusBundle = new Bundle();
        statusBundle.putInt("RECEIPT_PRINTER_STATUS", state);
        STATUS_EVENTS.postValue(statusBundle);
    }

    /**
     * No adapter reports 94; a disabled adapter launches the enable request with code 2901, which
     * needs the context to be an Activity. When printerStatus is not 1, it only logs.
     */
    public final void connectSavedDevice() {
        if (this.bluetoothAdapter == null) {
            this.setConnectionState(94);
        } else if (!this.bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) this.context).startActivityForResult(enableIntent, 2901);
        } else if (this.printerStatus != 1) {
            PrinterLog.debug("mPrinterStatus");
        } else {
            if (this.savedDeviceAddress.length() > 0) {
                PrinterLog.debug("Saved Bluetooth Device : " + this.savedDeviceAddress);
                BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(this.savedDeviceAddress);
                // A new ConnectThread replaces any current session, and the state moves to 2; a
                // running accept thread is left in place until onSocketConnected closes it.
                synchronized (this) {
                    if (this.state == 2 && this.connectThread != null) {
                        this.connectThread.cancel();
                        this.connectThread = null;
                    }

                    if (this.connectedThread != null) {
                        this.connectedThread.cancel();
                        this.connectedThread = null;
                    }

                    this.connectThread = new ConnectThread(this, device);
                    this.connectThread.start();
                    this.setConnectionState(2);
                }
            } else {
                PrinterLog.debug("No Saved Bluetooth Device");
                // A service cannot show the dialog; it hears the choice was cancelled
                if (this.context instanceof Activity) this.showDeviceDialog((Activity) this.context);
                else this.setConnectionState(95);
            }
        }
    }

    // Stops all connections if the printer is connected or connecting
    public final void resetConnection() {
        if (this.printerStatus == 1) {
            if (this.getConnectionState() == 3 ||
                this.getConnectionState() == 2) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.stopConnections();
            }
        }
    }

    public final synchronized int getConnectionState() {
        return this.state;
    }

    /**
     * Returns the session to its uninitialized values. sendDelay, chunkSize, preferences and
     * pendingEnable keep their current values.
     */
    public final void resetFields() {
        PrinterLog.debug("initClassMembers");
        this.paperWidth = 384;
        this.bluetoothAdapter = null;
        this.acceptThread = null;
        this.connectThread = null;
        this.connectedThread = null;
        this.state = 0;
        this.context = null;
        this.savedDeviceAddress = "";
        this.printerStatus = 0;
        this.suspended = false;
        this.deviceListUi.context = null;
    }

    /**
     * Turns logging off first. A second call while printerStatus is nonzero only broadcasts a
     * message. A null context throws IllegalArgumentException, and a missing adapter throws
     * PrinterException(0). If Bluetooth is off, it launches the enable request, which casts the
     * context to Activity, and leaves printerStatus at 0, so listening does not start here.
     */
    public final void init(Context context) throws PrinterException {
        PrinterLog.enabled = false;
        PrinterLog.trace();
        if (this.printerStatus != 0) {
            broadcastMessage("Bluetooth Printer is already initialized - " + this.printerStatus);
        } else if (context == null) {
            throw new IllegalArgumentException("Context cannot be Null");
        } else {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (this.bluetoothAdapter == null) {
                throw new PrinterException(0);
            } else {
                this.context = context;
                this.printerStatus = 0;
                this.preferences = PreferenceManager.getDefaultSharedPreferences(
                    this.context.getApplicationContext()
                );
                // The value stored under this key is used as the device address.
                this.savedDeviceAddress = this.preferences.getString("RECEIPT-PRINTER-NAME", "");
                PrinterLog.debug(this.savedDeviceAddress);
                // Set directly, so this reset posts no status event.
                this.state = 0;
                this.deviceListUi.context = this.context;
                broadcastMessage("Bluetooth Printer is initialized OK");
                if (!this.bluetoothAdapter.isEnabled()) {
                    this.pendingEnable = true;
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    ((Activity) context).startActivityForResult(enableIntent, 2901);
                } else {
                    this.printerStatus = 1;
                    this.startListening();
                }
            }
        }
    }

    /**
     * Stops connections only if init had succeeded, then clears the fields, leaving printerStatus
     * at 0 so init can run again.
     */
    public final void release() {
        PrinterLog.trace();
        PrinterLog.trace();
        if (this.printerStatus >= 1) {
            this.stopConnections();
        }
        this.resetFields();
    }

    /**
     * Skipped while the enable request is pending, since showing that system dialog pauses the
     * activity.
     */
    public final void onPause() {
        PrinterLog.trace();
        if (!this.suspended && !this.pendingEnable) {
            this.resetConnection();
        }
    }

    /**
     * Restarts listening only for an initialized, idle session. pendingEnable is cleared after the
     * check, so the resume that follows the enable dialog is skipped once.
     */
    public final void onResume() {
        PrinterLog.debug("mPrinterStatus : " + this.printerStatus + "; state : " + this.getConnectionState());
        if (!this.suspended && !this.pendingEnable) {
            if (this.printerStatus >= 1 && this.getConnectionState() == 0) {
                this.startListening();
            }
        }
        if (this.pendingEnable) {
            this.pendingEnable = false;
        }
    }

    /**
     * Sends each row as its own GS v 0 command with height 1. For example, a width of 384 gives 48
     * data bytes and 56 bytes per row, so 100 rows make 5600 bytes. A null result from conversion
     * returns before anything is sent, and the connection is checked only after conversion.
     */
    public final void printImage(Bitmap src, int startX) {
        Bitmap raw = BitmapUtils.grayscale(BitmapUtils.flatten(src));
        if (raw == null) return;
        Bitmap bm = BitmapUtils.fit(raw, this.paperWidth, startX);
        int width = bm.getWidth();
        int height = bm.getHeight();
        byte[] monoPixels = bitmapToMonoBytes(bm);
        if (this.getConnectionState() != 3) {
            broadcastStatusMessage("Not connected to any bluetooth printer");
        } else {
            // Every line gets its own 8 byte prefix

            int lineCount = monoPixels.length / width;
            // Rows stay aligned only when width is a multiple of 8, since nextLine advances 8
            // pixels per packed byte across all rows.
            int lineWidth = width / 8;
            PrinterLog.debug("Length : " + monoPixels.length);
            PrinterLog.debug("Height : " + lineCount);
            PrinterLog.debug("Width  : " + width);
            PrinterLog.debug("Bytes per line  : " + lineWidth);

            int lineSize = lineWidth + 8;
            int triggerSize = lineCount * lineSize;
            byte[] commandBytes = new byte[triggerSize];
            PrinterLog.debug("Size : " + triggerSize);
            PrinterLog.debug(PrinterLog.hexDump(commandBytes));
            int nextLine = 0;
            // Build each line
            for (int aLine = 0; aLine < lineCount; aLine++) {
                // GS v 0 m xL xH yL yH d1...dk
                int linePos = aLine * lineSize;
                // Build Prefix
                commandBytes[linePos] = 29;
                commandBytes[linePos + 1] = 118;
                commandBytes[linePos + 2] = 48;
                commandBytes[linePos + 3] = 0;
                commandBytes[linePos + 4] = (byte) (lineWidth % 256);
                commandBytes[linePos + 5] = (byte) (lineWidth / 256);
                commandBytes[linePos + 6] = 1;
                commandBytes[linePos + 7] = 0;
                // Build One line
                for (int j = 0; j < lineWidth; j++) {
                    commandBytes[linePos + 8 + j] = (byte) (
                        BluetoothPrinter.BIT7_TABLE[monoPixels[nextLine]] +
                            BluetoothPrinter.BIT6_TABLE[monoPixels[nextLine + 1]] +
                            BluetoothPrinter.BIT5_TABLE[monoPixels[nextLine + 2]] +
                            BluetoothPrinter.BIT4_TABLE[monoPixels[nextLine + 3]] +
                            BluetoothPrinter.BIT3_TABLE[monoPixels[nextLine + 4]] +
                            BluetoothPrinter.BIT2_TABLE[monoPixels[nextLine + 5]] +
                            BluetoothPrinter.BIT1_TABLE[monoPixels[nextLine + 6]] +
                            monoPixels[nextLine + 7]
                    );
                    nextLine += 8;
                }

            }

            // The init command goes through writeChunked, so it is followed by a sendDelay pause
            // before the image bytes.
            this.sendInit();
            this.writeRaw(commandBytes);
            this.writeRaw(LINE_FEED);

            broadcastMessage("Print Completed");

        }
    }

    /**
     * Same pipeline as printImage, but the whole image becomes one raster command from
     * toRasterBytes.
     */
    public final void printRaster(Bitmap src, int startX) {
        Bitmap temp = BitmapUtils.flatten(src);
        Bitmap raw = BitmapUtils.grayscale(temp);
        Bitmap bm = BitmapUtils.fit(raw, this.paperWidth, startX);

        int width = bm.getWidth();
        int height = bm.getHeight();
        byte[] monoPixels = bitmapToMonoBytes(bm);
        if (this.getConnectionState() != 3) {
            broadcastStatusMessage("Not connected to any bluetooth printer");
        } else {
            byte[] commandBytes = toRasterBytes(width, monoPixels);
            this.sendInit();
            this.writeRaw(commandBytes);
            this.writeRaw(LINE_FEED);
            broadcastMessage("Print Completed");

        }
    }

    /**
     * Halves the width and divides the height by 3 when v is true, or by 2 otherwise, then
     * recycles the flattened source and fits the result to half the paper width. Each ESC *
     * command carries one band of 8 rows, with one byte per column holding 8 vertical pixels, top
     * pixel in the high bit. Only height / 8 full bands are sent: 20 rows give 2 bands and the
     * last 4 rows are dropped. There is no state check here, so writeRaw does the refusing.
     */
    public final void printHalfImage(Bitmap src, boolean v) {
        src = BitmapUtils.flatten(src);
        PrinterLog.debug("" + src.getWidth() + "" + src.getHeight());
        Bitmap bmOriginal = Bitmap.createScaledBitmap(
            src,
            src.getWidth() / 2,
            v ? src.getHeight() / 3 : src.getHeight() / 2,
            false
        );
        src.recycle();
        PrinterLog.debug("" + bmOriginal.getWidth() + "" + bmOriginal.getHeight());
        Bitmap bm = BitmapUtils.grayscale(bmOriginal);
        PrinterLog.debug("" + bm.getWidth() + "" + bm.getHeight());
        Bitmap scaled = BitmapUtils.fit(bm, this.paperWidth / 2, 1);
        int width = scaled.getWidth();
        int height = scaled.getHeight();
        byte[] monoPixels = bitmapToMonoBytes(scaled);
        PrinterLog.debug("" + width + "" + height + "" + monoPixels);
        int i = height / 8;
        if (i > 0) {
            this.writeRaw(new byte[]{});
            int totalLength = monoPixels.length / width;
            int nextLine = 0;
            PrinterLog.debug("Length : " + monoPixels.length);
            PrinterLog.debug("Height : " + totalLength);
            PrinterLog.debug("Width  : " + width);
            PrinterLog.debug("Bytes per line  : " + width);
            byte[] commandBytes = new byte[width + 6];
            PrinterLog.debug("Src S: " + monoPixels.length);
            PrinterLog.debug("Size : " + commandBytes.length);
            PrinterLog.debug("i loop : " + i);
            // ESC * in 8 dot columns, one band of 8 rows per command
            for (int k = 0; k < i; ++k) {
                commandBytes[0] = 27;
                commandBytes[1] = 42;
                commandBytes[2] = 0;
                commandBytes[3] = (byte) (width % 256);
                commandBytes[4] = (byte) (width / 256);
                // Within a band, the column's 8 pixels lie width apart in the row-major array.
                for (int j = 0; j < width; ++j) {
                    commandBytes[j + 5] = (byte) (
                        BluetoothPrinter.BIT7_TABLE[monoPixels[nextLine]] +
                            BluetoothPrinter.BIT6_TABLE[monoPixels[nextLine + width]] +
                            BluetoothPrinter.BIT5_TABLE[monoPixels[nextLine + 2 * width]] +
                            BluetoothPrinter.BIT4_TABLE[monoPixels[nextLine + 3 * width]] +
                            BluetoothPrinter.BIT3_TABLE[monoPixels[nextLine + 4 * width]] +
                            BluetoothPrinter.BIT2_TABLE[monoPixels[nextLine + 5 * width]] +
                            BluetoothPrinter.BIT1_TABLE[monoPixels[nextLine + 6 * width]] +
                            monoPixels[nextLine + 7 * width]
                    );
                    ++nextLine;
                }

                // After a band, nextLine points just past the band's first row, so skipping 7 more
                // rows reaches the next band. For example, with width 192: 192 + 7 × 192 = 1536 =
                // 8 × 192.
                nextLine += 7 * width;
                // The trailing line feed advances the paper by one band before the next command.
                commandBytes[width + 5] = 10;
                this.writeRaw(commandBytes);
            }

            this.writeRaw(new byte[]{});
            broadcastMessage("Print Completed");
        }
    }

    /**
     * Each band is stored with GS ( L function 112 and printed with function 50. The width here is
     * in dots, and 15 header bytes come before the packed data. For example, width 384 with 128
     * rows gives 49152 pixels, 6144 data bytes, a 6159-byte command and a parameter count of 6154.
     */
    public final void printBitmapColumns(Bitmap src, int startX) {
        Bitmap temp = BitmapUtils.flatten(src);
        Bitmap raw = BitmapUtils.grayscale(temp);
        Bitmap bm = BitmapUtils.fit(raw, this.paperWidth, startX);
        int width = bm.getWidth();
        int height = bm.getHeight();
        byte[] monoPixels = bitmapToMonoBytes(bm);

        if (this.getConnectionState() != 3) {
            broadcastStatusMessage("Not connected to any bluetooth printer");
        } else {
            this.writeRaw(ESC_INIT);

            int currSplitPos = 0;
            int currPrintHeight = monoPixels.length;
            int splitRemaining = monoPixels.length;

            // Send the image in blocks of at most 128 rows
            while (currPrintHeight > 0) {

                // splitRemaining shrinks by each block, so the last block takes what is left and
                // the next pass gets 0, which ends the loop. For example, 300 rows go out as 128,
                // 128 and 44.
                currPrintHeight = Math.min((128 * width), splitRemaining);
                splitRemaining -= currPrintHeight;

                if (currPrintHeight > 0) {
                    int bandRows = currPrintHeight / width;

                    byte[] bi = Arrays.copyOfRange(
                        monoPixels,
                        currSplitPos,
                        currSplitPos + currPrintHeight
                    );
                    byte[] bandCommand = new byte[bi.length / 8 + 15];

                    int p = 0;
                    bandCommand[p++] = 0x1D;
                    bandCommand[p++] = 0x28;
                    bandCommand[p++] = 0x4C;

                    int paramCount = (bi.length / 8) + 10;

                    bandCommand[p++] = (byte) (paramCount % 256);
                    bandCommand[p++] = (byte) (paramCount / 256);

                    // GS ( L <Function 112>
                    bandCommand[p++] = 0x30;
                    bandCommand[p++] = 0x70;
                    bandCommand[p++] = 0x30;

                    // Scale factors bx, by
                    bandCommand[p++] = 0x01;
                    bandCommand[p++] = 0x01;

                    // Colour c
                    bandCommand[p++] = 0x31;

                    bandCommand[p++] = (byte) (width % 256);
                    bandCommand[p++] = (byte) (width / 256);

                    bandCommand[p++] = (byte) (bandRows % 256);
                    bandCommand[p++] = (byte) (bandRows / 256);

                    int nextLine = 0;
                    // p++ here only moves past the header; data starts at index 15.
                    for (int i = p++; i < bandCommand.length; ++i) {
                        bandCommand[i] = (byte) (
                            BluetoothPrinter.BIT7_TABLE[bi[nextLine]] +
                                BluetoothPrinter.BIT6_TABLE[bi[nextLine + 1]] +
                                BluetoothPrinter.BIT5_TABLE[bi[nextLine + 2]] +
                                BluetoothPrinter.BIT4_TABLE[bi[nextLine + 3]] +
                                BluetoothPrinter.BIT3_TABLE[bi[nextLine + 4]] +
                                BluetoothPrinter.BIT2_TABLE[bi[nextLine + 5]] +
                                BluetoothPrinter.BIT1_TABLE[bi[nextLine + 6]] +
                                bi[nextLine + 7]
                        );
                        nextLine += 8;
                    }

                    this.writeRaw(bandCommand);
                    // GS ( L fn 50: print the stored graphic
                    this.writeRaw(new byte[]{0x1D, 0x28, 0x4C, 0x02, 0x00, 0x30, 0x32});

                    currSplitPos += currPrintHeight;
                }
            }

            broadcastMessage("Print Completed");

        }
    }

    /**
     * Sends the image as separate raster commands of up to 25 rows each. Unlike the other band
     * loops, splitRemaining holds the total pixel count and is never reduced.
     */
    public final void printBitmapLines(Bitmap src, int startX) {
        Bitmap temp = BitmapUtils.flatten(src);
        Bitmap raw = BitmapUtils.grayscale(temp);
        Bitmap bm = BitmapUtils.fit(raw, this.paperWidth, startX);
        int width = bm.getWidth();
        int height = bm.getHeight();
        byte[] monoPixels = bitmapToMonoBytes(bm);

        if (this.getConnectionState() != 3) {
            broadcastStatusMessage("Not connected to any bluetooth printer");
        } else {
            int currSplitPos = 0;
            int currPrintHeight = 25;
            int splitRemaining = height * width;
            currPrintHeight = Math.min((currPrintHeight * width), splitRemaining);
            PrinterLog.debug("curr Print Height 0: " + currPrintHeight);
            PrinterLog.debug("" + splitRemaining);
            PrinterLog.debug("image: " + monoPixels.length);
            currPrintHeight = currPrintHeight > splitRemaining ? splitRemaining : currPrintHeight;
            PrinterLog.debug("curr Print Height 1: " + currPrintHeight);
            while (currPrintHeight > 0) {
                PrinterLog.debug("currPrintHeight : " + currPrintHeight);
                PrinterLog.debug("currSplitPos : " + currSplitPos);
                int splitEnd = currSplitPos + currPrintHeight;
                PrinterLog.debug("From : " + currSplitPos + "" + splitEnd);
                byte[] bi = Arrays.copyOfRange(
                    monoPixels,
                    currSplitPos,
                    splitEnd
                );
                PrinterLog.debug("bi len : " + bi.length);
                byte[] bitmapBytes = toRasterBytes(width, bi);

                // Shrink the last block to what is left
                if (splitEnd + currPrintHeight > splitRemaining) {
                    currPrintHeight = splitRemaining - splitEnd;
                    PrinterLog.debug("curr Print Height 2: " + currPrintHeight);
                }

                this.writeRaw(bitmapBytes);

                currSplitPos = splitEnd;
            }
            this.writeRaw(LINE_FEED);
            broadcastMessage("Print Completed");

        }
    }

    /**
     * Uses bands of up to 255 rows so the row count fits in one byte. Each command has a 5-byte
     * header with width / 8 and the row count, then the packed data, then a 4-byte trailer that
     * repeats the row count. For example, width 384 with 300 rows gives bands of 255 and 45, and
     * the first command holds 12240 data bytes out of 12249.
     */
    public final void printBitmapEsc(Bitmap src, int startX) {
        Bitmap temp = BitmapUtils.flatten(src);
        Bitmap raw = BitmapUtils.grayscale(temp);
        Bitmap bm = BitmapUtils.fit(raw, this.paperWidth, startX);
        int width = bm.getWidth();
        int height = bm.getHeight();
        byte[] monoPixels = bitmapToMonoBytes(bm);
        PrinterLog.debug("" + width + "" + height + "" + monoPixels);

        if (this.getConnectionState() != 3) {
            broadcastStatusMessage("Not connected to any bluetooth printer");
        } else {
            this.writeRaw(ESC_INIT);

            int currSplitPos = 0;
            int currPrintHeight = monoPixels.length;
            int splitRemaining = monoPixels.length;

            // Send the image in blocks of at most 255 rows
            while (currPrintHeight > 0) {

                currPrintHeight = Math.min((255 * width), splitRemaining);
                splitRemaining -= currPrintHeight;

                if (currPrintHeight > 0) {
                    byte[] bi = Arrays.copyOfRange(
                        monoPixels,
                        currSplitPos,
                        currSplitPos + currPrintHeight
                    );
                    int bandRows = currPrintHeight / width;
                    byte[] bandCommand = new byte[bi.length / 8 + 9];

                    int p = 0;
                    PrinterLog.debug("src L  : " + bi.length + " ;;; " + bi.length / 8);
                    PrinterLog.debug("Data   : " + bandCommand.length);
                    PrinterLog.debug("width  : " + width);
                    PrinterLog.debug("width/8  : " + (width / 8));
                    PrinterLog.debug("width/8  : " + (int) (byte) (width / 8));
                    PrinterLog.debug("Height : " + bandRows);

                    bandCommand[p++] = 0x1b;
                    bandCommand[p++] = 0x58;
                    bandCommand[p++] = 0x34;
                    bandCommand[p++] = (byte) (width / 8);
                    bandCommand[p++] = (byte) bandRows;

                    int nextLine = 0;
                    // Fills exactly bi.length / 8 data bytes after the 5-byte header, leaving the
                    // last 4 slots for the trailer.
                    while (p < bi.length / 8 + 5) {
                        bandCommand[p] = (byte) (
                            BluetoothPrinter.BIT7_TABLE[bi[nextLine]] +
                                BluetoothPrinter.BIT6_TABLE[bi[nextLine + 1]] +
                                BluetoothPrinter.BIT5_TABLE[bi[nextLine + 2]] +
                                BluetoothPrinter.BIT4_TABLE[bi[nextLine + 3]] +
                                BluetoothPrinter.BIT3_TABLE[bi[nextLine + 4]] +
                                BluetoothPrinter.BIT2_TABLE[bi[nextLine + 5]] +
                                BluetoothPrinter.BIT1_TABLE[bi[nextLine + 6]] +
                                bi[nextLine + 7]
                        );
                        nextLine += 8;
                        p++;
                    }

                    bandCommand[p] = 0x1b;
                    p++;
                    bandCommand[p] = 0x58;
                    p++;
                    bandCommand[p] = 0x32;
                    p++;
                    bandCommand[p] = (byte) bandRows;

                    this.writeRaw(bandCommand);

                    currSplitPos += currPrintHeight;
                }
            }

            broadcastMessage("Print Completed");
        }
    }

    /**
     * Each feed is a separate writeChunked, so each one waits sendDelay; a count of zero or less
     * sends nothing.
     */
    public final void feedLines(int feedCount) {
        PrinterLog.trace();

        // Byte Array to send to Printer for a line feed
        byte[] lineFeed = LINE_FEED;
        PrinterLog.debug(PrinterLog.hexDump(lineFeed));
        for (int i = 0; i < feedCount; i++) {
            writeChunked(lineFeed);
        }
    }

    // Print text to Bluetooth Printer
    public final void printText(String text) {

        if (text.length() <= 0) {
            return;
        }

        // Lets print pound sign -> 163 -> 9C
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == (byte) 163) {
                bytes[i] = (byte) 156;
            }
        }

        writeChunked(bytes);
    }

    /**
     * Unlike the other print paths, this one skips flatten and packs pixels itself with a
     * brightness threshold. Each row is padded to whole bytes, and all blocks are built into one
     * buffer and sent in a single writeRaw. The fitted bitmap is recycled after sending.
     */
    public final void printBitmapLegacy(Bitmap src, int startX) {

        PrinterLog.trace();
        if (this.getConnectionState() != 3) {
            broadcastStatusMessage("Not connected to any bluetooth printer");
        } else {
            Bitmap bm = BitmapUtils.grayscale(src);
            bm = BitmapUtils.fit(bm, this.paperWidth, startX);
            writeRaw(new byte[]{});

            int iWidth = bm.getWidth();
            int iHeight = bm.getHeight();
            if (iWidth <= 0) iWidth = bm.getWidth();
            if (iHeight <= 0) iHeight = bm.getHeight();
            int height = 255;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            byte[] b = new byte[]{};
            baos.write(b, 0, b.length);
            iWidth = bm.getWidth();
            iHeight = bm.getHeight();
            int[] p = new int[iWidth * iHeight];
            bm.getPixels(p, 0, iWidth, 0, 0, iWidth, iHeight);
            int bitInByte = 0;
            int bit = 0;
            // Rounds the row up to whole bytes: 380 dots give 47 + 1 = 48 bytes, and the unused
            // low bits of the last byte stay 0.
            int bytesize = (iWidth / 8) + (iWidth % 8 == 0 ? 0 : 1);
            byte[] imagedata = new byte[bytesize * iHeight];
            Arrays.fill(imagedata, (byte) 0);
            Random rand = new Random();
            // Pack dark pixels into one bit per pixel
            for (int row = 0; row < iHeight; ++row) {
                for (int col = 0; col < iWidth; ++col) {
                    bit = col / 8;
                    bitInByte = col % 8;
                    int pixelColor = p[row * iWidth + col];
                    int x = (bit) + (row * bytesize);
                    // A pixel is dark when R + G + B is below 702: (233,234,234) sums to 701 and
                    // prints, while (234,234,234) sums to 702 and does not. A pixel value of
                    // exactly 0 is skipped.
                    if ((Color.red(pixelColor) + Color.green(pixelColor) + Color.blue(pixelColor)) < 702 && pixelColor != 0) {
                        byte j = (byte) (1 << (7 - bitInByte));
                        imagedata[x] = (byte) (imagedata[x] | j);
                    }
                }
            }
            iWidth = bm.getWidth();
            iHeight = bm.getHeight();
            bytesize = (iWidth / 8) + (iWidth % 8 == 0 ? 0 : 1);
            int offset = 0;
            // Full blocks of 255 rows
            for (int i = 0; i < iHeight / height; ++i) {
                b = new byte[]{0x1b, 0x58, 0x34, (byte) bytesize, (byte) height};
                baos.write(b, 0, 5);
                baos.write(imagedata, offset, bytesize * height);
                b = new byte[]{0x1b, 0x58, 0x32, (byte) height};
                baos.write(b, 0, b.length);
                offset += bytesize * height;
            }
            if ((iHeight % height) != 0) {
                b = new byte[]{0x1b, 0x58, 0x34, (byte) bytesize, (byte) (iHeight % height)};
                baos.write(b, 0, b.length);
                baos.write(imagedata, offset, bytesize * (iHeight % height));
                baos.write(new byte[]{0x1b, 0x58, 0x32, (byte) (iHeight % height)}, 0, 4);
            }
            writeRaw(baos.toByteArray());
            writeRaw(new byte[]{});
            writeRaw(LINE_FEED);
            broadcastMessage("Print Completed");

            bm.recycle();
        }
    }

    // Send Initialization command to the printer
    public final void sendInit() {
        this.writeChunked(ESC_INIT);
    }

}
