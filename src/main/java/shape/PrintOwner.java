package shape;

import android.print.PrintAttributes;

/**
 * Holds the attributes a WebView print layout was asked for.
 */
public final class PrintOwner {
    public final PrintAttributes attributes;

    public PrintOwner(PrintAttributes attributes) {
        this.attributes = attributes;
    }
}
