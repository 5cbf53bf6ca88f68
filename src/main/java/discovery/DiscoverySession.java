/*
 * Both discovery start and state tracking call addPrinter, which turns width and sizeUnset into a
 * page size and reports one printer under a fixed id. Adding again with the same id updates that
 * printer instead of listing a second one. The other callbacks do nothing. width, sizeUnset and
 * service are not set in this class, and addPrinter reads service, so all three must be set before
 * discovery starts.
 */
package discovery;

import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;

import com.selneno.escposprintservice.R;
import com.selneno.printservice.EscPosAndroidPrintService;

import debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers the one saved receipt printer: paper size from the stored dot width and paper mode, 203
 * dpi, monochrome, no margins.
 */
public final class DiscoverySession extends PrinterDiscoverySession {
    public int width;
    public int sizeUnset;
    public EscPosAndroidPrintService service;

    @Override
    public final void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        DebugLog.trace();
        addPrinter();
    }

    @Override
    public final void onStopPrinterDiscovery() {
    }

    @Override
    public final void onValidatePrinters(List<PrinterId> printerIds) {
    }

    @Override
    public final void onStartPrinterStateTracking(PrinterId printerId) {
        DebugLog.trace();
        addPrinter();
    }

    @Override
    public final void onStopPrinterStateTracking(PrinterId printerId) {
    }

    @Override
    public final void onDestroy() {
    }

    public final void addPrinter() {
        // Page size in mils for the printer's dot width and paper mode, as the WebView print jobs
        // use it.
        int widthMils;
        int heightMils;
        // Only 576, 832 and the default case consult sizeUnset; for example, 576 with sizeUnset 1
        // gives 3606 by 11693 mils, and any value other than 0 or 1 falls to 2660 wide.
        switch (width) {
            case 336:
                widthMils = 2734;
                heightMils = 11693;
                break;
            case 512:
                widthMils = 3711;
                heightMils = 11693;
                break;
            case 576:
                switch (sizeUnset) {
                    case 0:
                        widthMils = 8793;
                        heightMils = 12488;
                        break;
                    case 1:
                        widthMils = 3606;
                        heightMils = 11693;
                        break;
                    default:
                        widthMils = 2660;
                        heightMils = 11693;
                }
                break;
            case 728:
                widthMils = 4911;
                heightMils = 11693;
                break;
            case 832:
                switch (sizeUnset) {
                    case 0:
                        widthMils = 12348;
                        heightMils = 12488;
                        break;
                    case 1:
                        widthMils = 4867;
                        heightMils = 11693;
                        break;
                    default:
                        widthMils = 2660;
                        heightMils = 11693;
                }
                break;
            // Any width not listed, an unset 0 included, lands here, where every non-zero
            // sizeUnset is treated alike.
            default:
                switch (sizeUnset) {
                    case 0:
                        widthMils = 6126;
                        heightMils = 12488;
                        break;
                    default:
                        widthMils = 2660;
                        heightMils = 11693;
                }
        }

        // The same local id gives the same PrinterId on every call.
        PrinterId printerId = service.generatePrinterId("escpos_printer");
        PrinterCapabilitiesInfo capabilities = new PrinterCapabilitiesInfo.Builder(printerId)
                .addMediaSize(new PrintAttributes.MediaSize("Default", "Thermal Paper", widthMils, heightMils), true)
                .addResolution(new PrintAttributes.Resolution("Default", "Default", 203, 203), true)
                .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        List<PrinterInfo> printers = new ArrayList<>();
        // Listed under the app name and always reported idle, because no connection is tried here.
        printers.add(new PrinterInfo.Builder(printerId, service.getString(R.string.app_name), PrinterInfo.STATUS_IDLE)
                .setCapabilities(capabilities)
                .build());
        addPrinters(printers);
    }
}
