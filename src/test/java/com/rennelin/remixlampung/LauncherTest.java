/*
 * Checks the launcher's grid: one entry per screen plus settings, each starting the class at the
 * same index of LauncherActivity.SCREENS. It also checks the column count with the
 * adaptive-columns preference off and on for a wide screen, and that the count survives the grid
 * being reattached. The settings tests check that the first row's title wraps and that a click on
 * it turns on the preference GridSettings reads.
 */
package com.rennelin.remixlampung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherListsTheScreensAndStartsEach() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Idling lets the grid lay out its children before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = launcher.findViewById(R.id.screen_grid);
        String[] titles = {"Player 1", "Player 2", "Player 3", "Player 4", "Settings"};
        // getChildCount counts only the rows laid out, so this expects all five to fit on screen.
        assertEquals(titles.length, grid.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView entry = (TextView) grid.getChildAt(i);
            assertEquals(titles[i], entry.getText().toString());
            entry.performClick();
            // getNextStartedActivity takes the intent off the queue, so each click is checked
            // against its own start.
            assertEquals(LauncherActivity.SCREENS[i].getName(),
                    shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private static int columns(boolean adaptive) {
        // Written before the launcher is built, so it starts with this setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(GridSettings.KEY_ADAPTIVE_COLUMNS, adaptive).commit();
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = launcher.get().findViewById(R.id.screen_grid);
        int columns = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
        // Attached again, as after leaving and coming back, the grid keeps its count.
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(columns, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Destroyed so the next call builds a fresh launcher under the other setting.
        launcher.destroy();
        return columns;
    }

    /**
     * A 1024dp width gives the adaptive layout room for more than LauncherActivity.COLUMNS, while
     * the fixed count must not change.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void wideScreenHasMoreColumnsOnlyWhileAdaptive() {
        assertEquals(LauncherActivity.COLUMNS, columns(false));
        assertTrue(columns(true) > LauncherActivity.COLUMNS);
    }

    private static View settingsRow() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Row 0 is taken as the adaptive-columns checkbox, which both settings tests use.
        return fragment.getListView().getChildAt(0);
    }

    @Test
    public void settingsCheckboxTitleWraps() {
        TextView title = settingsRow().findViewById(android.R.id.title);
        assertTrue(title.getText().toString().startsWith("Adapt the number of columns"));
        // A maxLines of Integer.MAX_VALUE means no line limit, so a long title wraps instead of
        // being cut off.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void tickingTheCheckboxTurnsAdaptiveColumnsOn() {
        // Robolectric starts each test with empty preferences, so the setting begins off.
        assertFalse(GridSettings.isAdaptiveColumns(RuntimeEnvironment.getApplication()));
        settingsRow().performClick();
        assertTrue(GridSettings.isAdaptiveColumns(RuntimeEnvironment.getApplication()));
    }
}
