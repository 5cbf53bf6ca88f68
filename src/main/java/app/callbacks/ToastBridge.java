/*
 * Exposes showToast to JavaScript in a WebView through @JavascriptInterface, and shows the given
 * text as a short Toast.
 */
package app.callbacks;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public final class ToastBridge {

    // ------------------------------ FIELDS ------------------------------

    public Context context;

    // ------------------------------ PUBLIC METHODS ------------------------------

    @JavascriptInterface
    public void showToast(final String message) {
        // context has no default value and must be assigned before JavaScript calls showToast.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
