/*
 * Connects the shared player screen to its PlaylistManager's loaded playlist, and shows title,
 * artist, album, year, comment and the track's path in dialog 2. The helpers are static methods
 * that take the player, and the nested LoadListener, InfoCallback, ItemOnlyTask and ErrorTask call
 * them instead of instance methods. Once the fields are filled, the track list's visible rows are
 * also redrawn.
 */
package com.rennelin.remixlampung;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen whose playlist comes from Audioplayer_1613107335_1fae045a3b_PlaylistManager.
 */
public class Audioplayer_1613107335_1fae045a3b extends AudioplayerActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    /**
     * Holds the message of the last -3 or -1 error that LoadListener received.
     */
    String trackErrorMessage;
    /**
     * Set to true just before dialog 2 opens; nothing in this class sets it back to false.
     */
    boolean showingTrackInfo;

    @Override
    String managerPrefix() {
        return Audioplayer_1613107335_1fae045a3b_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1613107335_1fae045a3b_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Intent createExpandIntent(String filename) {
        // The action string is built from managerPrefix plus action.EXPAND; saving is requested so
        // that the next load finds the file.
        return new Intent(managerPrefix() + "action.EXPAND", null, this, Audioplayer_1613107335_1fae045a3b_PlaylistManager.class)
                .putExtra(Audioplayer_1613107335_1fae045a3b_PlaylistManager.EXTRA_FILES_RES_ID, R.array.files_1fae045a3b)
                .putExtra(Audioplayer_1613107335_1fae045a3b_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.titles_1fae045a3b)
                .putExtra(Audioplayer_1613107335_1fae045a3b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.descriptions_1fae045a3b)
                .putExtra(Audioplayer_1613107335_1fae045a3b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types_1fae045a3b)
                .putExtra(Audioplayer_1613107335_1fae045a3b_PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(Audioplayer_1613107335_1fae045a3b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Override
    void setBasicPlaylist(Playlist playlist) {
        // This manager's loaded playlist is the one getPlaylist reads back.
        Audioplayer_1613107335_1fae045a3b_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1613107335_1fae045a3b_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    TrackDataLoader.TrackCallback trackCallback(AudioItem item) {
        return new LoadListener(this, item);
    }

    @Override
    Runnable itemOnlyTask(AudioItem item) {
        return new ItemOnlyTask(this, item);
    }

    @Override
    Runnable errorTask() {
        return new ErrorTask(this);
    }

    /**
     * Runs from the read's callback; the info reaches InfoCallback on the UI thread.
     */
    static void applyTrackData(Audioplayer_1613107335_1fae045a3b player, AudioItem item, TrackData trackData) {
        player.showTrackInfo(new InfoCallback(player, item), trackData);
    }

    /**
     * Shuts down the executor and clears the field in one call, where the 532d72fb68 screen splits
     * these two steps.
     */
    static void resetTrackInfo(Audioplayer_1613107335_1fae045a3b player) {
        player.endTrackInfoLookup();
    }

    /**
     * Format arguments in order: title, artist, album, year, comment, location.
     */
    static void updateTrackViews(Audioplayer_1613107335_1fae045a3b player) {
        player.trackInfoText.setText(player.getString(R.string.track_info_1fae045a3b, player.infoTitle,
                player.infoArtist, player.infoAlbum, player.infoYear, player.infoComment, player.infoLocation));
    }

    static void refreshDisplay(Audioplayer_1613107335_1fae045a3b player) {
        // invalidateViews redraws the visible rows without changing the adapter's data.
        player.trackList.invalidateViews();
    }

    static final class LoadListener implements TrackDataLoader.TrackCallback {
        final AudioItem audioItem;
        final Audioplayer_1613107335_1fae045a3b player;

        LoadListener(Audioplayer_1613107335_1fae045a3b player, AudioItem item) {
            this.player = player;
            this.audioItem = item;
        }

        @Override
        public final void onTrackData(TrackData trackData) {
            // Passes the item held since lookup time, so the result is shown for the tapped track.
            Audioplayer_1613107335_1fae045a3b.applyTrackData(this.player, this.audioItem, trackData);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 store the message on the player. Every other code is dropped.
            switch (code) {
                case -3:
                case -1:
                    this.player.trackErrorMessage = message;
                    return;
                default:
                    return;
            }
        }
    }

    static final class InfoCallback implements TrackInfoListener {
        final AudioItem audioItem;
        final Audioplayer_1613107335_1fae045a3b player;

        InfoCallback(Audioplayer_1613107335_1fae045a3b player, AudioItem item) {
            this.player = player;
            this.audioItem = item;
        }

        /**
         * The title and location always come from the item, never from the lookup. A null
         * trackInfo blanks artist, album and year before dialog 2 is shown.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The spinner is removed first, then the lookup is shut down and cleared before any
            // field changes.
            this.player.removeDialog(3);
            Audioplayer_1613107335_1fae045a3b.resetTrackInfo(this.player);
            this.player.infoTitle = this.audioItem.title;
            if (trackInfo != null) {
                this.player.infoArtist = trackInfo.artist;
                this.player.infoAlbum = trackInfo.album;
                this.player.infoYear = trackInfo.year;
            } else {
                this.player.infoAlbum = "";
                this.player.infoArtist = "";
                this.player.infoYear = "";
            }
            // The comment is blank whatever the lookup found.
            this.player.infoComment = "";
            this.player.infoLocation = this.audioItem.path;
            Audioplayer_1613107335_1fae045a3b.updateTrackViews(this.player);
            // Set before the list refresh and before dialog 2 opens.
            this.player.showingTrackInfo = true;
            Audioplayer_1613107335_1fae045a3b.refreshDisplay(this.player);
            this.player.showDialog(2);
        }
    }

    static final class ItemOnlyTask implements Runnable {
        final AudioItem audioItem;
        final Audioplayer_1613107335_1fae045a3b player;

        ItemOnlyTask(Audioplayer_1613107335_1fae045a3b player, AudioItem item) {
            this.player = player;
            this.audioItem = item;
        }

        /**
         * Fallback that shows only the item's title and location and clears every other field.
         * Unlike the listener path, refreshDisplay runs before the fields are filled.
         */
        @Override
        public final void run() {
            // Runs straight from the tap, and it also shuts down and clears any lookup left from
            // an earlier tap.
            this.player.removeDialog(3);
            Audioplayer_1613107335_1fae045a3b.resetTrackInfo(this.player);
            Audioplayer_1613107335_1fae045a3b.refreshDisplay(this.player);
            this.player.infoTitle = this.audioItem.title;
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";
            this.player.infoComment = "";
            this.player.infoLocation = this.audioItem.path;
            Audioplayer_1613107335_1fae045a3b.updateTrackViews(this.player);
            this.player.showingTrackInfo = true;
            this.player.showDialog(2);
        }
    }

    static final class ErrorTask implements Runnable {
        final Audioplayer_1613107335_1fae045a3b player;

        ErrorTask(Audioplayer_1613107335_1fae045a3b player) {
            this.player = player;
        }

        @Override
        public final void run() {
            this.player.removeDialog(3);
            // Closes dialog 3 before the message appears.
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
