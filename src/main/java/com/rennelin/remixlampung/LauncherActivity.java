/*
 * Shows a grid of launch tiles laid out by ColumnGridLayoutManager with COLUMNS columns. The
 * adapter reads two parallel arrays: TITLES gives each tile's label, and SCREENS gives the
 * activity class that a tap on that tile starts.
 */
package com.rennelin.remixlampung;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's start: a grid of the player screens and the settings screen; choosing one starts it.
 */
public class LauncherActivity extends Activity {
    /** The grid's column count on a screen of the preferred width. */
    static final int COLUMNS = 2;

    /**
     * SCREENS and TITLES are parallel arrays, so index i's title labels class i. getItemCount uses
     * SCREENS.length, so both arrays must be the same length and in the same order.
     */
    static final Class<?>[] SCREENS = {
            Audioplayer_1613106148_532d72fb68.class,
            Audioplayer_1613106978_c35ca27021.class,
            Audioplayer_1613107335_1fae045a3b.class,
            Audioplayer_1613114270_f695d74c8a.class,
            SettingsActivity.class,
    };

    static final int[] TITLES = {
            R.string.audioplayer_1613106148_532d72fb68,
            R.string.audioplayer_1613106978_c35ca27021,
            R.string.audioplayer_1613107335_1fae045a3b,
            R.string.audioplayer_1613114270_f695d74c8a,
            R.string.settings,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        RecyclerView grid = findViewById(R.id.screen_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Uses an empty anonymous subclass, because RecyclerView.ViewHolder is abstract
                // and the holder needs no fields of its own.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.launcher_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(TITLES[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read from the holder when the tile is tapped, not taken
                        // from onBindViewHolder's position argument.
                        startActivity(new Intent(LauncherActivity.this, SCREENS[holder.getAdapterPosition()]));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return SCREENS.length;
            }
        });
    }
}
