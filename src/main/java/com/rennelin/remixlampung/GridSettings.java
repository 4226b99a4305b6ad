package com.rennelin.remixlampung;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The launcher grid's settings.
 */
final class GridSettings {
    static final String KEY_ADAPTIVE_COLUMNS = "adaptive_columns";

    private GridSettings() {
    }

    /**
     * Whether the grid adapts its column count to the screen's width, as the settings screen sets.
     */
    static boolean isAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ADAPTIVE_COLUMNS, false);
    }

    /**
     * The width, in pixels, that the grid's starting column count is designed for.
     */
    static int getPreferredWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_preferred_width);
    }
}
