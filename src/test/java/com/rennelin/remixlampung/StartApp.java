/*
 * Resolves the launcher activity from the package manager, runs it through its lifecycle, drains
 * the main looper, then reads the text of each shown grid child and the grid's span count.
 */
package com.rennelin.remixlampung;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, the Android host here: launches the manifest's launcher activity
 * and prints the titles it shows and the grid's column count. README: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Returns null when the manifest declares no launcher activity, and the next line then
        // fails with a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs tasks posted to the main looper, so queued layout or adapter work finishes before
        // the grid is read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView grid = activity.findViewById(R.id.screen_grid);
        // Child count covers only attached item views, not every adapter item, and each one must
        // be a TextView or the cast fails.
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println(((TextView) grid.getChildAt(i)).getText());
        }
        // Assumes the grid's layout manager is a GridLayoutManager; any other manager makes this
        // cast throw.
        System.out.println("columns: " + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
