package app.callbacks;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

import com.selneno.escposprintservice.AndroidPrintHandler;
import com.selneno.escposprintservice.DirectPdfPrintHandler;
import com.selneno.escposprintservice.IntentLinkHandler;
import com.selneno.escposprintservice.IntentPrintHandler;

import textfield.ClickableItem;
import textfield.EditTextHolder;
import textfield.PasswordToggleField;

/**
 * mode fixes the expected type of target. A wrong pairing fails with a ClassCastException only
 * when the view is clicked.
 */
public final class ClickActionListener implements View.OnClickListener {

    // ------------------------------ FIELDS ------------------------------

    public final int mode;
    public final Object target;

    // --------------------------- CONSTRUCTORS ---------------------------

    public ClickActionListener(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    // ------------------------ INTERFACE METHODS ------------------------


    // --------------------- Interface OnClickListener ---------------------

    @Override
    public void onClick(View v) {
        switch (mode) {
            // The printer connection is closed before the screen finishes, so closing the screen
            // never leaves it open.
            case 0:
                ((AndroidPrintHandler) target).printer.close();
                ((AndroidPrintHandler) target).finish();
                ((AndroidPrintHandler) target).overridePendingTransition(0, 0);
                return;
            case 1:
                ((DirectPdfPrintHandler) target).printerService.close();
                ((DirectPdfPrintHandler) target).finish();
                ((DirectPdfPrintHandler) target).overridePendingTransition(0, 0);
                return;
            case 2:
                ((IntentLinkHandler) target).printerManager.close();
                ((IntentLinkHandler) target).finish();
                return;
            case 3:
                ((IntentPrintHandler) target).printerManager.close();
                ((IntentPrintHandler) target).finish();
                return;
            case 4:
                // Clears the text and refreshes even when the Editable is null. Nothing happens
                // when there is no editText.
                EditTextHolder holder = (EditTextHolder) target;
                if (holder.editText != null) {
                    Editable text = holder.editText.getText();
                    if (text != null) {
                        text.clear();
                    }
                    holder.refresh();
                    return;
                }
                return;
            case 5:
                ((ClickableItem) target).handleClick();
                return;
            case 6:
                PasswordToggleField field = (PasswordToggleField) target;
                if (field.editText != null) {
                    // The cursor position is captured first so it can be put back after the
                    // transformation switch. A negative value means no selection and is not
                    // restored.
                    int selEnd = field.editText.getSelectionEnd();
                    // Toggles between masked and plain text based on the current transformation.
                    if (field.editText != null && (field.editText.getTransformationMethod() instanceof PasswordTransformationMethod)) {
                        field.editText.setTransformationMethod(null);
                    } else {
                        field.editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selEnd >= 0) {
                        field.editText.setSelection(selEnd);
                    }
                    // Refresh runs after the toggle so the holder sees the new state.
                    field.refresh();
                    return;
                }
                return;
            default:
                ((com.google.android.material.datepicker.l_2) target).L();
                throw null;
        }
    }
}
