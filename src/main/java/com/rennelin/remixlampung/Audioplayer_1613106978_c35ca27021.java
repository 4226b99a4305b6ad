/*
 * Connects the shared player screen to its own PlaylistManager and string arrays, and formats five
 * detail fields into dialog 2. The image URL is kept separately and reaches the dialog's image
 * view through preloadImage.
 */
package com.rennelin.remixlampung;

import android.app.Dialog;
import android.content.Intent;

/**
 * Player screen whose playlist comes from Audioplayer_1613106978_c35ca27021_PlaylistManager.
 */
public class Audioplayer_1613106978_c35ca27021 extends AudioplayerActivity {
    /**
     * prepareDetailsView formats these in order: title, artist, album, genre, description.
     */
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsGenre;
    String detailsDescription;
    /**
     * preloadImage passes this to showImage; null clears the image.
     */
    String detailsImageUrl;
    String failedFilename;
    boolean detailsReady;

    @Override
    String managerPrefix() {
        return Audioplayer_1613106978_c35ca27021_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1613106978_c35ca27021_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Intent createExpandIntent(String filename) {
        // The action string is built from managerPrefix plus action.EXPAND.
        return new Intent(managerPrefix() + "action.EXPAND", null, this, Audioplayer_1613106978_c35ca27021_PlaylistManager.class)
                .putExtra(Audioplayer_1613106978_c35ca27021_PlaylistManager.EXTRA_FILES_RES_ID, R.array.files_c35ca27021)
                .putExtra(Audioplayer_1613106978_c35ca27021_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.titles_c35ca27021)
                .putExtra(Audioplayer_1613106978_c35ca27021_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.descriptions_c35ca27021)
                .putExtra(Audioplayer_1613106978_c35ca27021_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types_c35ca27021)
                .putExtra(Audioplayer_1613106978_c35ca27021_PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(Audioplayer_1613106978_c35ca27021_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Override
    void setBasicPlaylist(Playlist playlist) {
        Audioplayer_1613106978_c35ca27021_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1613106978_c35ca27021_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    TrackDataLoader.TrackCallback trackCallback(AudioItem item) {
        return new AudioplayerLoadListener(this, item);
    }

    @Override
    Runnable itemOnlyTask(AudioItem item) {
        return new TrackInfoResetTask(this, item);
    }

    @Override
    Runnable errorTask() {
        return new TrackInfoErrorTask(this);
    }

    /**
     * showTrackInfo runs TrackInfoCallback on the UI thread with the read's info.
     */
    void onTrackDataLoaded(AudioItem item, TrackData trackData) {
        showTrackInfo(new TrackInfoCallback(this, item), trackData);
    }

    /**
     * Shuts down the executor and clears the field in a single step, through endTrackInfoLookup.
     */
    void shutdownExecutor() {
        endTrackInfoLookup();
    }

    void preloadImage() {
        showImage(detailsImageUrl);
    }

    void prepareDetailsView() {
        trackInfoText.setText(getString(R.string.track_info_c35ca27021,
                detailsTitle, detailsArtist, detailsAlbum, detailsGenre, detailsDescription));
    }

    /**
     * The details are put into the view again as dialog 2 shows, so it has the fields as they are
     * then.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Only dialog 2 is refreshed; dialog 3 is left as it was built.
        if (id == 2) prepareDetailsView();
    }
}
