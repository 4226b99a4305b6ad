/*
 * Connects the shared AudioplayerActivity screen to one playlist manager class, and fills in a
 * track-info view for the chosen track. The activity's hooks hand their work to static members of
 * Audioplayer_1613114270_f695d74c8a_PlaylistManager, so the current playlist is held by that class
 * rather than by the activity. A lookup reports back through LoadListener, which passes the
 * TrackData to showTrackInfo along with an InfoCallback. InfoCallback and ItemOnlyTask each set
 * the six text fields, format them into trackInfoText, mark infoLoaded, refresh the cover and swap
 * dialog 3 for dialog 2. ErrorTask only removes dialog 3 and shows a toast.
 */
package com.rennelin.remixlampung;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen whose playlist comes from Audioplayer_1613114270_f695d74c8a_PlaylistManager.
 */
public class Audioplayer_1613114270_f695d74c8a extends AudioplayerActivity {
    /**
     * These six strings are passed, in this order, as the format arguments of
     * track_info_f695d74c8a in updateTrackFields, so every callback sets all six before it calls
     * that method.
     */
    String title;
    String artist;
    String album;
    String genre;
    String lyrics;
    String path;
    /**
     * Written only by LoadListener.onError, and only for codes -3 and -1, so any other error code
     * leaves the earlier message in place.
     */
    String errorMessage;
    /**
     * Set true only after InfoCallback or ItemOnlyTask has filled and formatted the fields;
     * ErrorTask never sets it.
     */
    boolean infoLoaded;

    @Override
    String managerPrefix() {
        return Audioplayer_1613114270_f695d74c8a_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1613114270_f695d74c8a_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Intent createExpandIntent(String filename) {
        // The expand request carries the resource ids of four parallel string arrays (files,
        // titles, descriptions, track types), the filename to load, and the SAVE_AFTER_EXPANDING
        // extra set to true.
        return new Intent(Audioplayer_1613114270_f695d74c8a_PlaylistManager.EXPAND_PLAYLIST, null, this,
                Audioplayer_1613114270_f695d74c8a_PlaylistManager.class)
                .putExtra(Audioplayer_1613114270_f695d74c8a_PlaylistManager.FILES_RES_ID_EXTRA, R.array.files_f695d74c8a)
                .putExtra(Audioplayer_1613114270_f695d74c8a_PlaylistManager.TITLES_RES_ID_EXTRA, R.array.titles_f695d74c8a)
                .putExtra(Audioplayer_1613114270_f695d74c8a_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, R.array.descriptions_f695d74c8a)
                .putExtra(Audioplayer_1613114270_f695d74c8a_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.track_types_f695d74c8a)
                .putExtra(Audioplayer_1613114270_f695d74c8a_PlaylistManager.LOAD_FILENAME_EXTRA, filename)
                .putExtra(Audioplayer_1613114270_f695d74c8a_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, true);
    }

    @Override
    void setBasicPlaylist(Playlist playlist) {
        // The playlist is stored through the manager class and not in this activity, so
        // getPlaylist reads back whatever was last set there.
        Audioplayer_1613114270_f695d74c8a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1613114270_f695d74c8a_PlaylistManager.getCurrentPlaylist();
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
     * Wraps the item in an InfoCallback, so the item's title and path can be joined with the
     * artist, album and genre that showTrackInfo reports later.
     */
    static void showTrackData(Audioplayer_1613114270_f695d74c8a activity, AudioItem item, TrackData trackData) {
        activity.showTrackInfo(new InfoCallback(activity, item), trackData);
    }

    static void resetTrackInfo(Audioplayer_1613114270_f695d74c8a activity) {
        activity.endTrackInfoLookup();
    }

    static void updateTrackFields(Audioplayer_1613114270_f695d74c8a activity) {
        activity.trackInfoText.setText(activity.getString(R.string.track_info_f695d74c8a, activity.title,
                activity.artist, activity.album, activity.genre, activity.lyrics, activity.path));
    }

    /** Shows the playlist's artwork as the cover art. */
    static void refreshCoverArt(Audioplayer_1613114270_f695d74c8a activity) {
        Playlist playlist = activity.getPlaylist();
        // With no current playlist, null is passed to showImage.
        activity.showImage(playlist != null ? playlist.artworkUrl : null);
    }

    static final class LoadListener implements TrackDataLoader.TrackCallback
    {
        LoadListener(Audioplayer_1613114270_f695d74c8a activity, AudioItem item)
        {
        	this.activity = activity;
        	this.item = item;
        }


        @Override
        public final void onTrackData(TrackData trackData)
        {
            Audioplayer_1613114270_f695d74c8a.showTrackData(activity, item, trackData);
        }


        @Override
        public final void onError(String message, int code)
        {
            // Other error codes are ignored, and no error task is posted from here.
            if ((code == -3) || (code == -1)) {
            	activity.errorMessage = message;
            }
        }


        final Audioplayer_1613114270_f695d74c8a activity;
        final AudioItem item;
    }

    static final class InfoCallback implements TrackInfoListener
    {
        InfoCallback(Audioplayer_1613114270_f695d74c8a activity, AudioItem item)
        {
        	this.activity = activity;
        	this.item = item;
        }


        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed before the fields change, and dialog 2 is shown only at the end,
            // once the text and the cover art are in place.
            activity.removeDialog(3);
            Audioplayer_1613114270_f695d74c8a.resetTrackInfo(activity);
            activity.title = this.item.title;
            // When no TrackInfo comes back, artist, album and genre are set to empty strings, so
            // values from the previous track are not shown again.
            if (trackInfo != null)
            {
            	activity.artist = trackInfo.artist;
            	activity.album = trackInfo.album;
            	activity.genre = trackInfo.genre;
            }
            else
            {
            	activity.artist = "";
            	activity.album = "";
            	activity.genre = "";
            }
            // Lyrics are cleared on this path even when a TrackInfo is present.
            activity.lyrics = "";
            activity.path = this.item.path;
            Audioplayer_1613114270_f695d74c8a.updateTrackFields(this.activity);
            activity.infoLoaded = true;
            Audioplayer_1613114270_f695d74c8a.refreshCoverArt(this.activity);
            this.activity.showDialog(2);
        }


        final Audioplayer_1613114270_f695d74c8a activity;
        final AudioItem item;
    }

    static final class ItemOnlyTask implements Runnable
    {
        ItemOnlyTask(Audioplayer_1613114270_f695d74c8a activity, AudioItem item)
        {
        	this.activity = activity;
        	this.item = item;
        }

        @Override
        public final void run()
        {
            // This follows InfoCallback, but uses only the item: artist, album and genre stay
            // blank, and the cover art is refreshed before the fields are set rather than after.
            activity.removeDialog(3);
            Audioplayer_1613114270_f695d74c8a.resetTrackInfo(activity);
            Audioplayer_1613114270_f695d74c8a.refreshCoverArt(activity);
            activity.title = item.title;
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
            activity.lyrics = "";
            activity.path = item.path;
            Audioplayer_1613114270_f695d74c8a.updateTrackFields(activity);
            activity.infoLoaded = true;
            activity.showDialog(2);
        }


        final Audioplayer_1613114270_f695d74c8a activity;
        final AudioItem item;
    }

    static final class ErrorTask implements Runnable
    {
        ErrorTask(Audioplayer_1613114270_f695d74c8a activity)
        {
        	this.activity = activity;
        }


        @Override
        public final void run()
        {
            // Removes only the dialog and reports the failure; the fields and infoLoaded keep
            // their earlier values.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }


        final Audioplayer_1613114270_f695d74c8a activity;
    }
}
