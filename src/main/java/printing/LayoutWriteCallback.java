/*
 * After a print layout finishes, creates the target directory and file and asks the adapter to
 * write every page into it. The opened descriptor passes to a WriteCallback, which closes it when
 * writing finishes or fails.
 */
package printing;

import shape.PrintOwner;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;

import java.io.File;

public final class LayoutWriteCallback extends PrintDocumentAdapter.LayoutResultCallback {
    public final String fileName;
    public final File directory;
    public final PrintDocumentAdapter adapter;
    public final PrintOwner owner;

    public LayoutWriteCallback(PrintOwner owner, PrintDocumentAdapter printAdapter, File destinationDir, String out) {
        this.owner = owner;
        this.adapter = printAdapter;
        this.directory = destinationDir;
        this.fileName = out;
    }

    @Override
    public final void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
        // The layout info and the changed flag are ignored; all pages are always requested.
        PageRange[] range = {PageRange.ALL_PAGES};

        // If the directory cannot be made, opening the file below throws and the method returns
        // without writing.
        if (!directory.exists()) directory.mkdirs();

        File destFile = new File(directory, this.fileName);
        // Stays null if creating or opening the file throws; then nothing is written.
        ParcelFileDescriptor descriptor = null;
        try {
            // An existing file is truncated, so no bytes of an earlier document remain.
            destFile.createNewFile();
            descriptor = ParcelFileDescriptor.open(destFile, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (Exception e) {
            Log.e("e", "Failed to open ParcelFileDescriptor", e);
            return;
        }

        // Nothing here cancels this signal, so only the adapter can end the write early.
        CancellationSignal cancellationSignal = new CancellationSignal();
        WriteCallback callback = new WriteCallback(descriptor);

        adapter.onWrite(range, descriptor, cancellationSignal, callback);
    }
}
