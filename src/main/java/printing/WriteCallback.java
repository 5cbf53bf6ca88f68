package printing;

import android.print.PrintDocumentAdapter;

/**
 * Passed to onWrite; it overrides nothing, so write completion and failure are ignored.
 */
public final class WriteCallback extends PrintDocumentAdapter.WriteResultCallback {

}
