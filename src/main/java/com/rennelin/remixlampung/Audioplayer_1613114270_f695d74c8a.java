package com.rennelin.remixlampung;

import android.content.Intent;

/**
 * Player screen whose playlist comes from Audioplayer_1613114270_f695d74c8a_PlaylistManager.
 */
public class Audioplayer_1613114270_f695d74c8a extends AudioplayerActivity {
    String title;
    String artist;
    String album;
    String genre;
    String lyrics;
    String path;
    String errorMessage;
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
        Audioplayer_1613114270_f695d74c8a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1613114270_f695d74c8a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    TrackDataLoader.TrackCallback trackCallback(AudioItem item) {
        return new Audioplayer_1613114270_f695d74c8a$16(this, item);
    }

    @Override
    Runnable itemOnlyTask(AudioItem item) {
        return new Audioplayer_1613114270_f695d74c8a$18(this, item);
    }

    @Override
    Runnable errorTask() {
        return new Audioplayer_1613114270_f695d74c8a$19(this);
    }

    static void showTrackData(Audioplayer_1613114270_f695d74c8a activity, AudioItem item, TrackData trackData) {
        activity.showTrackInfo(new Audioplayer_1613114270_f695d74c8a$17(activity, item), trackData);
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
        activity.showImage(playlist != null ? playlist.artworkUrl : null);
    }
}
