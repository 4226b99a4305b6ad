package com.rennelin.remixlampung;

import android.content.Intent;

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
    String trackErrorMessage;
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
        Audioplayer_1613107335_1fae045a3b_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1613107335_1fae045a3b_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    TrackDataLoader.TrackCallback trackCallback(AudioItem item) {
        return new Audioplayer_1613107335_1fae045a3b$16(this, item);
    }

    @Override
    Runnable itemOnlyTask(AudioItem item) {
        return new Audioplayer_1613107335_1fae045a3b$18(this, item);
    }

    @Override
    Runnable errorTask() {
        return new Audioplayer_1613107335_1fae045a3b$19(this);
    }

    static void applyTrackData(Audioplayer_1613107335_1fae045a3b player, AudioItem item, TrackData trackData) {
        player.showTrackInfo(new Audioplayer_1613107335_1fae045a3b$17(player, item), trackData);
    }

    static void resetTrackInfo(Audioplayer_1613107335_1fae045a3b player) {
        player.endTrackInfoLookup();
    }

    static void updateTrackViews(Audioplayer_1613107335_1fae045a3b player) {
        player.trackInfoText.setText(player.getString(R.string.track_info_1fae045a3b, player.infoTitle,
                player.infoArtist, player.infoAlbum, player.infoYear, player.infoComment, player.infoLocation));
    }

    static void refreshDisplay(Audioplayer_1613107335_1fae045a3b player) {
        player.trackList.invalidateViews();
    }
}
