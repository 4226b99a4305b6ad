package com.rennelin.remixlampung;

import android.content.Intent;

/**
 * Player screen whose playlist comes from Audioplayer_1613106148_532d72fb68_PlaylistManager.
 */
public class Audioplayer_1613106148_532d72fb68 extends AudioplayerActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    String trackDataError;
    boolean trackInfoAvailable;

    @Override
    String managerPrefix() {
        return Audioplayer_1613106148_532d72fb68_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1613106148_532d72fb68_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Intent createExpandIntent(String filename) {
        return new Intent(Audioplayer_1613106148_532d72fb68_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1613106148_532d72fb68_PlaylistManager.class)
                .putExtra(Audioplayer_1613106148_532d72fb68_PlaylistManager.EXTRA_FILES_RES_ID, R.array.files_532d72fb68)
                .putExtra(Audioplayer_1613106148_532d72fb68_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.titles_532d72fb68)
                .putExtra(Audioplayer_1613106148_532d72fb68_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.descriptions_532d72fb68)
                .putExtra(Audioplayer_1613106148_532d72fb68_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types_532d72fb68)
                .putExtra(Audioplayer_1613106148_532d72fb68_PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(Audioplayer_1613106148_532d72fb68_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Override
    void setBasicPlaylist(Playlist playlist) {
        Audioplayer_1613106148_532d72fb68_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1613106148_532d72fb68_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    TrackDataLoader.TrackCallback trackCallback(AudioItem item) {
        return new Audioplayer_1613106148_532d72fb68$16(this, item);
    }

    @Override
    Runnable itemOnlyTask(AudioItem item) {
        return new Audioplayer_1613106148_532d72fb68$18(this, item);
    }

    @Override
    Runnable errorTask() {
        return new Audioplayer_1613106148_532d72fb68$19(this);
    }

    void onTrackDataReceived(AudioItem item, TrackData trackData) {
        showTrackInfo(new Audioplayer_1613106148_532d72fb68$17(this, item), trackData);
    }

    void stopTrackInfoLookup() {
        if (trackInfoLookup != null) trackInfoLookup.shutdown();
    }

    void resetTrackInfoLookup() {
        trackInfoLookup = null;
    }

    void updateTrackInfoFields() {
        trackInfoText.setText(getString(R.string.track_info_532d72fb68,
                infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription));
    }
}
