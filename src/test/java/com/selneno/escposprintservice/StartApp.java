/*
 * Launches the app's launcher activity under Robolectric and prints its visible view tree. start
 * asks the package manager which activity the manifest marks as the launcher, loads that class by
 * name and runs it through setup. print then walks the decor view depth first, writing ids, text,
 * check states and spinner selections, indented two spaces per level.
 */
package com.selneno.escposprintservice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app's start, with Robolectric as its Android host: resolves the launcher intent from the
 * manifest, launches that activity with the real App and prints what the screen shows.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // Takes the first match; with no launcher activity get(0) throws and the test fails.
        String name = found.get(0).activityInfo.name;
        launcher.setClassName(RuntimeEnvironment.getApplication(), name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(name);
        // setup drives the activity through create, start and resume, so the printed screen is the
        // first one a user would see.
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        System.out.println("== " + name + " (" + activity.getApplication().getClass().getName() + ")");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Returning here also skips every child of a hidden or gone view.
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        try {
            if (view.getId() != View.NO_ID) id = view.getResources().getResourceEntryName(view.getId()) + ": ";
        } catch (RuntimeException unnamed) {
            // an id made at run time has no name
        }
        // CompoundButton extends TextView, so it is tested first to print its check state.
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            System.out.println(indent + id + (button.isChecked() ? "[x] " : "[ ] ") + button.getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + id + ((TextView) view).getText());
        } else if (view instanceof Spinner) {
            System.out.println(indent + id + "<" + ((Spinner) view).getSelectedItem() + ">");
        }
        // A Spinner's children are its item views; only its selection is printed.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
