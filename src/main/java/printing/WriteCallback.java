package printing;

import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.util.Log;

import java.io.IOException;

/**
 * Passed to onWrite; when the write finishes or fails it closes the file, which tells the
 * FileWatcher that the PDF is complete.
 */
public final class WriteCallback extends PrintDocumentAdapter.WriteResultCallback {
    public final ParcelFileDescriptor descriptor;

    public WriteCallback(ParcelFileDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public void onWriteFinished(PageRange[] pages) {
        close();
    }

    @Override
    public void onWriteFailed(CharSequence error) {
        close();
    }

    private void close() {
        try {
            descriptor.close();
        } catch (IOException e) {
            Log.e("e", "Failed to close ParcelFileDescriptor", e);
        }
    }
}
