/*
 * Runs a dialog button action, chosen by mode, on an untyped payload. Mode 0 calls the payload,
 * drops its result, and sends any thrown exception to DebugLog so it does not escape the click
 * handler. Mode 2 finishes the PrintManager and then exits the process. Other modes, 1 included,
 * do nothing.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.selneno.escposprintservice.PrintManager;

import debug.DebugLog;

import java.util.concurrent.Callable;

/**
 * The payload type depends on mode: 0 expects a Callable and 2 a PrintManager.
 */
public final class PayloadDialogListener implements DialogInterface.OnClickListener {

    // ------------------------------ FIELDS ------------------------------

    public final int mode;
    public final Object payload;

    // --------------------------- CONSTRUCTORS ---------------------------

    public PayloadDialogListener(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Object obj = payload;
        switch (mode) {
            case 0:
                // A payload of the wrong type throws ClassCastException here, before the try block
                // is reached.
                Callable callable = (Callable) obj;
                try {
                    callable.call();
                    return;
                } catch (Exception e) {
                    DebugLog.error(e);
                    return;
                }
            case 2:
                PrintManager print = (PrintManager) obj;
                print.finish();
                Runtime.getRuntime().exit(0);
                return;
        }
    }
}
