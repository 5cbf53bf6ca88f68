/*
 * Applies a paper mode chosen in a spinner to the PrintManager, then snaps the current dot width
 * to the matching width for that mode. The mode goes to PrintManager.paperMode and to the app's
 * printer size setting. The resulting width is saved under PRINTER_SIZE. Its option index, kept in
 * the first slot of the shared sizeOptions array, is passed to the printer's setPaperWidth. A
 * message through showMessage then reports the resolution label.
 */
package app.callbacks;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.selneno.escposprintservice.PrintManager;
import com.selneno.escposprintservice.R;

import debug.DebugLog;
import util.LogUtil;

public final class PrinterSizeSpinnerListener implements AdapterView.OnItemSelectedListener {

    public final PrintManager printManager;
    public final Spinner spinner;
    /**
     * One-slot holder shared with the caller: slot 0 is rewritten here and then sent to
     * setPaperWidth, so the caller sees the new index as well.
     */
    public final int[] sizeOptions;

    public PrinterSizeSpinnerListener(PrintManager printManager, Spinner spinner, int[] sizeOptions) {
        this.printManager = printManager;
        this.spinner = spinner;
        this.sizeOptions = sizeOptions;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // A tag of "a" makes the listener skip exactly one selection event and clear the tag. The
        // tag must already be set, since equals is called on it.
        if (spinner.getTag().equals("a")) {
            spinner.setTag("");
            return;
        }

        printManager.paperMode = position;
        printManager.app.setPrinterSizeSetting(position);

        // Modes 0 and 1 use the 203 dpi widths, mode 2 the 180 dpi widths
        int size = printManager.dotWidth;
        if (printManager.paperMode == 0 || printManager.paperMode == 1) {
            // Each pair holds one paper width at both resolutions, so either value maps to the
            // same option. For example, width 512 in mode 0 becomes 576 with index 2, and in mode
            // 2 it becomes 512 with index 5. A width that is not one of the six values leaves
            // dotWidth and sizeOptions[0] unchanged.
            if (size == 336 || size == 384) {
                printManager.dotWidth = 384;
                sizeOptions[0] = 1;
            } else if (size == 512 || size == 576) {
                printManager.dotWidth = 576;
                sizeOptions[0] = 2;
            } else if (size == 728 || size == 832) {
                printManager.dotWidth = 832;
                sizeOptions[0] = 3;
            }
        } else if (printManager.paperMode == 2) {
            if (size == 336 || size == 384) {
                printManager.dotWidth = 336;
                sizeOptions[0] = 4;
            } else if (size == 512 || size == 576) {
                printManager.dotWidth = 512;
                sizeOptions[0] = 5;
            } else if (size == 728 || size == 832) {
                printManager.dotWidth = 728;
                sizeOptions[0] = 6;
            }
        }

        LogUtil.putInt(printManager.app.prefs, "PRINTER_SIZE", printManager.dotWidth);
        // setPaperWidth receives the option index, not the dot count. If no width matched, the
        // previous index is sent again.
        printManager.printer.setPaperWidth(sizeOptions[0]);

        String dpiText = "";
        if (printManager.paperMode == 0) {
            dpiText = printManager.getString(R.string.dpi_default);
        } else if (printManager.paperMode == 1) {
            dpiText = "203";
        } else if (printManager.paperMode == 2) {
            dpiText = "180";
        }

        printManager.app.showMessage(printManager, printManager.getString(R.string.msg_dpi_set, dpiText));

        DebugLog.log("DDPI Printer Size : " + printManager.dotWidth);
        LogUtil.appendAndLog(printManager.paperMode, new StringBuilder("DDPI Printer DPI : "));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // With nothing selected, mode 0 is assumed. Only the mode and the setting change; dotWidth
        // and the printer's paper width are left as they are.
        printManager.paperMode = 0;
        printManager.app.setPrinterSizeSetting(0);
        printManager.app.showMessage(printManager, String.format(printManager.getString(R.string.msg_dpi_set), printManager.getString(R.string.dpi_default)));
    }
}
