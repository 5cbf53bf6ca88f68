/*
 * Checks the settings screen PrintManager as the launcher opens it: each control writes its value
 * to the "MBP" SharedPreferences, and a fresh launch must show the stored value again. launch
 * destroys the previous screen, grants the Bluetooth permissions when asked, and drains the main
 * looper after setup so that spinner callbacks and dialogs have run before any assertion. select
 * and shown drive and read spinners, and lastMessage reads the newest alert dialog, which is how
 * each change is confirmed. The remaining tests cover the menu and help screen, the buy button,
 * forgetting the printer, and a refused permission or missing adapter.
 */
package com.selneno.escposprintservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import app.printer.BluetoothPrinter;

/** The settings screen, launched from the launcher intent with the real App. */
@RunWith(RobolectricTestRunner.class)
public class PrintManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app reads, so values written here reach the screens and values
     * they store can be read back.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MBP", 0);
    private ActivityController<PrintManager> controller;

    /**
     * Relaunching from scratch is how the tests prove a value was stored rather than only kept in
     * the live views.
     */
    private PrintManager launch(boolean grant) {
        if (controller != null) controller.pause().stop().destroy();
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The launcher intent from the package manager must target PrintManager, proving this is
        // the screen users open first.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PrintManager.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(PrintManager.class, launcher).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Spinner listeners run from the looper, so idle lets them store the value and show their
     * dialog before the test checks either.
     */
    private static void select(PrintManager pm, int id, int position) {
        ((Spinner) pm.findViewById(id)).setSelection(position);
        idle();
    }

    private static int shown(PrintManager pm, int id) {
        return ((Spinner) pm.findViewById(id)).getSelectedItemPosition();
    }

    @Test
    public void everyControlStoresItsValueAndShowsItAgain() {
        PrintManager pm = launch(true);
        // The stored default delay of 5 s has no entry; it is rewritten to 4 s, which the screen uses.
        assertEquals(4000, pm.delay);
        // On a first launch the small paper size is the one checked.
        assertTrue(((RadioButton) pm.findViewById(R.id.size_small)).isChecked());

        // Each selection shows a dialog naming the new value; what is stored can differ from the
        // position, e.g. line-feed position 3 stores 5 in LFBC and merge-delay position 5 stores
        // 15000 ms in DD.
        select(pm, R.id.printer_size, 2);
        assertEquals("Printer DPI set to 180", lastMessage());
        select(pm, R.id.spinner_num_cuts, 2);
        select(pm, R.id.spinner_density, 1);
        select(pm, R.id.spinner_line_feeds_before_cut, 3);
        assertEquals("Line feeds before cut set to 5", lastMessage());
        select(pm, R.id.spinner_open_cash_box, 2);
        select(pm, R.id.spinner_cutting_modes, 4);
        select(pm, R.id.spinner_delay_merge, 5);
        assertEquals("Merge delay set to 15 seconds", lastMessage());
        pm.findViewById(R.id.auto_print_preference).performClick();
        pm.findViewById(R.id.auto_preview_preference).performClick();
        pm.findViewById(R.id.auto_close_preference).performClick();

        // Before the large size is picked PRINTER_SIZE holds 336; picking size_large rewrites it
        // to 728 and also sets paperWidth on the shared BluetoothPrinter.
        assertEquals(336, prefs.getInt("PRINTER_SIZE", 0));
        // Relaunching reads the stored width back, and size_small is still the one checked.
        pm = launch(true);
        assertTrue(((RadioButton) pm.findViewById(R.id.size_small)).isChecked());
        pm.findViewById(R.id.size_large).performClick();
        assertEquals("Paper width set to 112 mm", lastMessage());
        assertEquals(728, prefs.getInt("PRINTER_SIZE", 0));
        assertEquals(728, BluetoothPrinter.INSTANCE.paperWidth);

        // A third launch must restore every choice: the stored numbers and each spinner back at
        // the position picked earlier.
        pm = launch(true);
        assertTrue(((RadioButton) pm.findViewById(R.id.size_large)).isChecked());
        assertEquals(2, prefs.getInt("PS", -1));
        assertEquals(3, prefs.getInt("DPC", 0));
        assertEquals(1, prefs.getInt("PAPER_CUT", 0));
        assertEquals(5, prefs.getInt("LFBC", 0));
        assertEquals(2, prefs.getInt("OPEN_DRAWER", 0));
        assertEquals(4, prefs.getInt("PRINTER_TYPE", 0));
        assertEquals(15000, prefs.getInt("DD", 0));
        int[] spinners = {R.id.printer_size, R.id.spinner_num_cuts, R.id.spinner_density,
                R.id.spinner_line_feeds_before_cut, R.id.spinner_open_cash_box, R.id.spinner_cutting_modes,
                R.id.spinner_delay_merge};
        int[] positions = {2, 2, 1, 3, 2, 4, 5};
        for (int i = 0; i < spinners.length; i++) assertEquals(positions[i], shown(pm, spinners[i]));
        // The three checkboxes clicked once must come back checked, with their APC, AP and AC
        // flags true.
        for (int id : new int[]{R.id.auto_print_preference, R.id.auto_preview_preference, R.id.auto_close_preference}) {
            assertTrue(((CheckBox) pm.findViewById(id)).isChecked());
        }
        assertTrue(prefs.getBoolean("APC", false) && prefs.getBoolean("AP", false) && prefs.getBoolean("AC", false));
    }

    @Test
    public void menuShowsAboutLinksAndHelp() {
        PrintManager pm = launch(true);
        Toolbar toolbar = pm.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        // The print and close items are hidden on this screen.
        assertFalse(menu.findItem(R.id.mnu_print).isVisible());
        assertFalse(menu.findItem(R.id.mnu_close).isVisible());

        // About, website and privacy each open an alert dialog; the about text ends with the print
        // count, 0 in a fresh app.
        menu.performIdentifierAction(R.id.mnu_about, 0);
        assertTrue(lastMessage().endsWith("No. of prints served : 0"));
        menu.performIdentifierAction(R.id.mnu_website, 0);
        assertTrue(lastMessage().contains("https://vendor.example/esc-pos-bluetooth-print-service/"));
        menu.performIdentifierAction(R.id.mnu_privacy, 0);
        assertTrue(lastMessage().contains("https://vendor.example/apps/privacy"));

        // Help starts ServiceHelp; the test builds that screen from the started intent itself,
        // since Robolectric does not launch it.
        menu.performIdentifierAction(R.id.mnu_help, 0);
        Intent help = shadowOf(pm).getNextStartedActivity();
        assertEquals(ServiceHelp.class.getName(), help.getComponent().getClassName());
        ServiceHelp screen = Robolectric.buildActivity(ServiceHelp.class, help).setup().get();
        WebView web = screen.findViewById(R.id.help);
        // The help page runs JavaScript and has an "Android" interface, a ToastBridge whose
        // showToast shows the given text as a toast.
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("ESC/POS"));
        ((app.callbacks.ToastBridge) shadowOf(web).getJavascriptInterface("Android")).showToast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyKeepsTheAppFreeOnceTheFreePrintsAreUsed() {
        // PO at 26 makes the screen show the free layout and hide the premium one.
        prefs.edit().putInt("PO", 26).commit();
        PrintManager pm = launch(true);
        assertEquals(View.VISIBLE, pm.findViewById(R.id.layout_free).getVisibility());
        assertEquals(View.GONE, pm.findViewById(R.id.layout_premium).getVisibility());

        // After the buy click and a looper drain, the premium flag and hasPremium stay false and
        // the free layout is still shown.
        pm.findViewById(R.id.button_buy).performClick();
        idle();
        assertFalse(prefs.getBoolean("premium", false));
        assertFalse(((App) app).hasPremium());
        assertEquals(View.VISIBLE, pm.findViewById(R.id.layout_free).getVisibility());
    }

    @Test
    public void forgetPrinterClearsTheStoredPrinter() {
        // A stored MAC is shown as the Bluetooth status; clicking printer_bluetooth replaces it
        // with " - " both in the preferences and on screen.
        prefs.edit().putString("PrinterMac", "00:11:22:33:44:55").commit();
        PrintManager pm = launch(true);
        assertEquals("00:11:22:33:44:55", ((TextView) pm.findViewById(R.id.text_bt_status)).getText().toString());
        pm.findViewById(R.id.printer_bluetooth).performClick();
        assertEquals(" - ", prefs.getString("PrinterMac", null));
        assertEquals(" - ", ((TextView) pm.findViewById(R.id.text_bt_status)).getText().toString());
    }

    @Test
    public void refusedPermissionAndMissingAdapterShowTheirMessages() {
        PrintManager pm = launch(false);
        // The denied BLUETOOTH_CONNECT result with request code 2 is fed to the screen directly,
        // and it must answer with the denial message.
        pm.onRequestPermissionsResult(2, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(pm.getString(R.string.permission_bluetooth_denied), lastMessage());

        // Without adapter support, even a launch with permissions granted ends on the
        // missing-Bluetooth message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        pm = launch(true);
        assertEquals(pm.getString(R.string.error_missing_bt), lastMessage());
    }
}
