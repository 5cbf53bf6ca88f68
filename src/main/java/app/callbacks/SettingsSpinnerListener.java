/*
 * Saves a settings spinner choice and reports it with a message. The setting depends on mode: 0
 * default copies, 1 paper cut, 2 line feeds, 3 drawer open mode, 4 print method, 5 merge delay,
 * and any other mode the text font. Modes 0 to 5 need a PrintManager target and the rest an
 * IntentTextHandler, since each handler casts target. Each handler first checks the spinner tag,
 * and "a" skips one event and clears the tag. Values go to the app's prefs through LogUtil.putInt,
 * except the delay, which goes through setDelay.
 */
package app.callbacks;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.selneno.escposprintservice.App;
import com.selneno.escposprintservice.IntentTextHandler;
import com.selneno.escposprintservice.PrintManager;
import com.selneno.escposprintservice.R;

import androidx.appcompat.app.AppCompatActivity;
import debug.DebugLog;
import util.LogUtil;

public final class SettingsSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final AppCompatActivity target;
    /**
     * Spinner whose tag gates each event and whose items supply the text of the confirmation
     * message.
     */
    public final Spinner spinner;

    public SettingsSpinnerListener(AppCompatActivity target, Spinner spinner, int i) {
        this.mode = i;
        this.target = target;
        this.spinner = spinner;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        switch (this.mode) {
            case 0:
                handleDefaultCopies(adapterView, view, position, id);
                return;
            case 1:
                handlePaperCut(adapterView, view, position, id);
                return;
            case 2:
                handleLineFeeds(adapterView, view, position, id);
                return;
            case 3:
                handleDrawerOpenMode(adapterView, view, position, id);
                return;
            case 4:
                handlePrintMethod(adapterView, view, position, id);
                return;
            case 5:
                handleMergeDelay(adapterView, view, position, id);
                return;
            default:
                handleTtfFont(adapterView, view, position, id);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Modes 0 to 4 keep their current value when nothing is selected. Mode 5 resets the delay
        // to 2000 ms and announces it. Other modes reset the font index to 0 without saving it to
        // prefs.
        switch (this.mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return;
            case 5:
                PrintManager pm = (PrintManager) this.target;
                pm.delay = 2000;
                pm.app.setDelay(2000);
                App app = pm.app;
                String string = pm.getString(R.string.msg_merge_delay_set);
                int i = pm.delay;
                Object[] objArr = new Object[1];
                // The delay is shown in seconds, so 2000 / 1000 gives 2.
                objArr[0] = Integer.valueOf(i / 1000);
                app.showMessage(pm, String.format(string, objArr));
                return;
            default:
                ((IntentTextHandler) this.target).typefaceIndex = 0;
        }
    }

    private void handleDefaultCopies(AdapterView<?> adapterView, View view, int position, long id) {
        // getTag() must be non-null here, since equals is called on it.
        if (spinner.getTag().equals("a")) {
            spinner.setTag("");
            return;
        }
        PrintManager printManager = (PrintManager) target;
        // Positions are zero-based, so the stored count is one more: position 0 saves DPC = 1.
        LogUtil.putInt(printManager.app.prefs, "DPC", position + 1);
        printManager.app.showMessage(printManager, "Default No of Print Copies set to " + (position + 1));
    }

    private void handlePaperCut(AdapterView<?> adapterView, View view, int position, long id) {
        if (spinner.getTag().equals("a")) {
            spinner.setTag("");
            return;
        }
        PrintManager printManager = (PrintManager) target;
        // Unlike copies and line feeds, the position is stored unchanged and is also kept on the
        // PrintManager.
        printManager.paperCut = position;
        LogUtil.putInt(printManager.app.prefs, "PAPER_CUT", position);
        printManager.app.showMessage(printManager, printManager.getString(R.string.msg_paper_cut_set) + spinner.getItemAtPosition(position).toString());
    }

    private void handleLineFeeds(AdapterView<?> adapterView, View view, int position, long id) {
        if (spinner.getTag().equals("a")) {
            spinner.setTag("");
            return;
        }
        PrintManager printManager = (PrintManager) target;
        // The offset is 2: position 0 saves LFBC = 2 and position 3 saves 5. Only prefs are
        // updated, not the PrintManager.
        LogUtil.putInt(printManager.app.prefs, "LFBC", position + 2);
        printManager.app.showMessage(printManager, printManager.getString(R.string.msg_line_feeds_set) + spinner.getItemAtPosition(position).toString());
    }

    private void handleDrawerOpenMode(AdapterView<?> adapterView, View view, int position, long id) {
        if (spinner.getTag().equals("a")) {
            DebugLog.log("reseting the selctor tag");
            spinner.setTag("");
            return;
        }
        PrintManager printManager = (PrintManager) target;
        printManager.drawerMode = position;
        LogUtil.putInt(printManager.app.prefs, "OPEN_DRAWER", position);
        printManager.app.showMessage(printManager, printManager.getString(R.string.msg_open_drawer_set) + " : " + spinner.getItemAtPosition(position).toString());
    }

    private void handlePrintMethod(AdapterView<?> adapterView, View view, int position, long id) {
        if (spinner.getTag().equals("a")) {
            spinner.setTag("");
            return;
        }
        PrintManager printManager = (PrintManager) target;
        printManager.printMethod = position;
        // The chosen print method is saved under the PRINTER_TYPE key.
        LogUtil.putInt(printManager.app.prefs, "PRINTER_TYPE", position);
        printManager.app.showMessage(printManager, printManager.getString(R.string.msg_print_method_set) + spinner.getItemAtPosition(position).toString());
    }

    private void handleMergeDelay(AdapterView<?> adapterView, View view, int position, long id) {
        if (spinner.getTag().equals("a")) {
            spinner.setTag("");
            return;
        }
        PrintManager printManager = (PrintManager) target;
        // Maps position to milliseconds. Positions 0 to 4 step by 2000 (2000 to 10000), positions
        // 5 to 7 step by 5000 (15000 to 25000), and 8 or any higher position gives 30000. For
        // example, position 5 gives 15000, which is shown as 15.
        switch (position) {
            case 0: printManager.delay = 2000; break;
            case 1: printManager.delay = 4000; break;
            case 2: printManager.delay = 6000; break;
            case 3: printManager.delay = 8000; break;
            case 4: printManager.delay = 10000; break;
            case 5: printManager.delay = 15000; break;
            case 6: printManager.delay = 20000; break;
            case 7: printManager.delay = 25000; break;
            default: printManager.delay = 30000;
        }
        printManager.app.setDelay(printManager.delay);
        // Integer division would drop any fraction, but every value in the table is a whole number
        // of seconds.
        printManager.app.showMessage(printManager, String.format(printManager.getString(R.string.msg_merge_delay_set), printManager.delay / 1000));
    }

    private void handleTtfFont(AdapterView<?> adapterView, View view, int position, long id) {
        // The tag is compared by reference here
        if (spinner.getTag() == "a") {
            spinner.setTag("");
            return;
        }
        IntentTextHandler textHandler = (IntentTextHandler) target;
        textHandler.typefaceIndex = position;
        // Positions past 2 leave the name empty, so the message shows only its prefix, while the
        // index is still saved.
        String name = "";
        if (position == 0) name = textHandler.getString(R.string.font_monospace);
        else if (position == 1) name = textHandler.getString(R.string.font_sans_serif);
        else if (position == 2) name = textHandler.getString(R.string.font_serif);
        // typefaceIndex is set on the handler first and then saved under TFF.
        LogUtil.putInt(textHandler.app.prefs, "TFF", textHandler.typefaceIndex);
        textHandler.app.showMessage(textHandler, textHandler.getString(R.string.msg_font_set) + name);
    }
}
