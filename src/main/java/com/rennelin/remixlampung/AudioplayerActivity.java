/*
 * Subclasses supply the PlaylistManager wiring and the track-info callbacks; this class owns the
 * list, the broadcast receiver and the lookup executor. On create it registers for the manager's
 * three playlist broadcasts and asks the manager to load. On PLAYLIST_NOT_LOADED it sets a basic
 * playlist and requests an expand, while LOADED and EXPANDED only redraw from the manager's
 * current playlist. Tapping a track either shows item-only info at once or starts a tag read,
 * whose callback reaches the UI thread through showTrackInfo.
 */
package com.rennelin.remixlampung;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the four player screens share. A screen lists its playlist's tracks by title. The playlist
 * comes from the screen's own PlaylistManager: loaded from the screen's playlist file or, while
 * there is none, expanded from the screen's string arrays and saved. Choosing a track reads its
 * tags on a single-thread executor while dialog 3 shows; dialog 2 shows the track's info.
 */
abstract class AudioplayerActivity extends Activity {
    ListView trackList;
    TextView trackInfoText;
    ImageView trackInfoImage;
    /**
     * Replaced on every lookup; the previous executor is shut down first.
     */
    ExecutorService trackInfoLookup;
    private View trackInfoView;
    /**
     * Kept in step with trackTitles, so a list position picks the matching item.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private ArrayAdapter<String> trackTitles;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A playlist named after the screen class, with the screen's title, is set before the
            // expand request, so the manager has a current playlist while the expand runs.
            if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                setBasicPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
                startService(createExpandIntent(playlistFile()));
            } else {
                // The playlist is read back from the manager, not from the broadcast.
                showPlaylist(getPlaylist());
            }
        }
    };

    /** The prefix of the PlaylistManager's actions and broadcasts. */
    abstract String managerPrefix();

    abstract Intent createLoadIntent(String filename);

    /** EXPAND with the screen's four string arrays, saved after expanding to filename. */
    abstract Intent createExpandIntent(String filename);

    abstract void setBasicPlaylist(Playlist playlist);

    abstract Playlist getPlaylist();

    abstract TrackDataLoader.TrackCallback trackCallback(AudioItem item);

    /** Shows the info of a track that has no file, from the item alone. */
    abstract Runnable itemOnlyTask(AudioItem item);

    /** Reports a track whose tags could not be read. */
    abstract Runnable errorTask();

    /**
     * For a screen class named X, this is X.playlist.
     */
    String playlistFile() {
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackTitles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        trackList = findViewById(R.id.track_list);
        trackList.setAdapter(trackTitles);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                lookUpTrackInfo(tracks.get(position));
            }
        });
        trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        trackInfoText = trackInfoView.findViewById(R.id.track_info_text);
        trackInfoImage = trackInfoView.findViewById(R.id.track_info_image);
        // The receiver is registered before the load service starts, so an early result is not
        // missed.
        IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistFile()));
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps broadcasts from reaching a destroyed screen; ending the lookup shuts
        // down its executor.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        endTrackInfoLookup();
        super.onDestroy();
    }

    private void showPlaylist(Playlist playlist) {
        // Both lists are cleared and refilled together so their positions stay aligned; a null
        // playlist leaves the list empty.
        tracks.clear();
        trackTitles.clear();
        if (playlist != null) {
            for (AudioItem item : playlist.tracks) {
                tracks.add(item);
                trackTitles.add(item.title);
            }
        }
    }

    void lookUpTrackInfo(final AudioItem item) {
        // A track with no path cannot be read, so item-only info shows at once, without dialog 3
        // or a thread.
        if (item.path == null || item.path.length() == 0) {
            itemOnlyTask(item).run();
            return;
        }
        showDialog(3);
        // shutdown lets a task that is already running finish, so a callback from an earlier
        // lookup can still arrive.
        endTrackInfoLookup();
        final TrackDataLoader.TrackCallback callback = trackCallback(item);
        trackInfoLookup = Executors.newSingleThreadExecutor();
        trackInfoLookup.execute(new Runnable() {
            @Override
            public void run() {
                // A false result from load runs errorTask, posted to the UI thread because this
                // code runs on the executor's thread.
                if (!TrackDataLoader.load(item.path, callback)) runOnUiThread(errorTask());
            }
        });
    }

    /** Hands the read info to the listener on the UI thread. */
    void showTrackInfo(final TrackInfoListener listener, final TrackData trackData) {
        // The listener removes and shows dialogs and sets views, which Android allows only on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onTrackInfo(trackData.info);
            }
        });
    }

    /** Ends the lookup's executor and clears it. */
    void endTrackInfoLookup() {
        if (trackInfoLookup != null) trackInfoLookup.shutdown();
        trackInfoLookup = null;
    }

    void showImage(String url) {
        // A null url clears the image.
        trackInfoImage.setImageURI(url != null ? Uri.parse(url) : null);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 reuses the single inflated trackInfoView, so it shows whatever text and image
        // the subclass set last.
        if (id == 2) {
            return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        // Callbacks close dialog 3 with removeDialog(3), which throws the built dialog away, so it
        // is created again here on the next lookup.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }
}
