/*
 * Connects the shared player screen to its own PlaylistManager and string arrays, and turns lookup
 * results into six text fields shown in dialog 2. LoadListener passes the read's data through
 * showTrackInfo to InfoCallback. InfoCallback, ItemOnlyTask and ErrorTask each close dialog 3. The
 * info fields are shared state: these callbacks write them and updateTrackInfoFields formats them.
 */
package com.rennelin.remixlampung;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen whose playlist comes from Audioplayer_1613106148_532d72fb68_PlaylistManager.
 */
public class Audioplayer_1613106148_532d72fb68 extends AudioplayerActivity {
    /**
     * InfoCallback or ItemOnlyTask fills these fields right before updateTrackInfoFields formats
     * them.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    String trackDataError;
    /**
     * Set to true by InfoCallback and ItemOnlyTask; nothing in this class sets it back to false.
     */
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
        // Uses the manager's ACTION_EXPAND constant with this screen's four array resources.
        // Saving is requested so that the next load finds the file.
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
        // Writes the manager's static current playlist, which getPlaylist reads back.
        Audioplayer_1613106148_532d72fb68_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1613106148_532d72fb68_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    TrackDataLoader.TrackCallback trackCallback(AudioItem item) {
        // A new listener for each lookup holds the tapped item, so the result is shown for that
        // track.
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

    void onTrackDataReceived(AudioItem item, TrackData trackData) {
        // Called from the read's callback; showTrackInfo moves the rest onto the UI thread.
        showTrackInfo(new InfoCallback(this, item), trackData);
    }

    /**
     * Unlike endTrackInfoLookup, this only shuts down and leaves the field alone;
     * resetTrackInfoLookup clears it later.
     */
    void stopTrackInfoLookup() {
        if (trackInfoLookup != null) trackInfoLookup.shutdown();
    }

    void resetTrackInfoLookup() {
        trackInfoLookup = null;
    }

    /**
     * Format arguments in order: title, artist, album, genre, comment, description.
     */
    void updateTrackInfoFields() {
        trackInfoText.setText(getString(R.string.track_info_532d72fb68,
                infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription));
    }

    /**
     * Forwards track data for one item to the outer activity.
     */
    static final class LoadListener implements TrackDataLoader.TrackCallback {
    
        final Audioplayer_1613106148_532d72fb68 outer;
    
        final AudioItem item;
    
        LoadListener(final Audioplayer_1613106148_532d72fb68 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
    
        @Override
        public final void onTrackData(final TrackData track) {
            outer.onTrackDataReceived(item, track);
        }
    
        @Override
        public final void onError(final String errorMessage, final int errorCode) {
            // Only codes -3 and -1 record the message. Other error codes are ignored.
            if (errorCode == -3 || errorCode == -1) {
                outer.trackDataError = errorMessage;
            }
        }
    
    }

    static final class InfoCallback implements TrackInfoListener {
    
        final Audioplayer_1613106148_532d72fb68 outer;
    
        final AudioItem item;
    
        InfoCallback(final Audioplayer_1613106148_532d72fb68 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
    
        /**
         * A null info leaves artist, album and genre empty, not null. Fields are updated before dialog
         * 2 is shown so it displays the new values.
         */
        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // The spinner is removed first, then the executor that ran this lookup is shut down.
            outer.removeDialog(3);
            outer.stopTrackInfoLookup();
            outer.infoTitle = item.title;
            if (info != null) {
                outer.infoArtist = info.artist;
                outer.infoAlbum = info.album;
                outer.infoGenre = info.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            // The comment is always blank here, whatever the lookup found.
            outer.infoComment = "";
            outer.infoDescription = item.description;
            outer.updateTrackInfoFields();
            // Set before showDialog(2).
            outer.trackInfoAvailable = true;
            // The field is cleared only after the fields are formatted, just before the dialog
            // opens.
            outer.resetTrackInfoLookup();
            outer.showDialog(2);
        }
    
    }

    /**
     * Fills the fields for an item from the item alone. The result matches a null TrackInfo, but here
     * the lookup is reset before the fields are set.
     */
    static final class ItemOnlyTask implements Runnable {
    
        final Audioplayer_1613106148_532d72fb68 outer;
    
        final AudioItem item;
    
        ItemOnlyTask(final Audioplayer_1613106148_532d72fb68 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
    
        @Override
        public final void run() {
            // Runs straight from the tap without a lookup, so it stops and clears any lookup still
            // held from an earlier tap.
            outer.removeDialog(3);
            outer.stopTrackInfoLookup();
            outer.resetTrackInfoLookup();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            outer.updateTrackInfoFields();
            outer.trackInfoAvailable = true;
            outer.showDialog(2);
        }
    
    }

    /**
     * Closes dialog 3 and reports the failure with a toast. trackInfoAvailable is left unchanged.
     */
    static final class ErrorTask implements Runnable {
    
        final Audioplayer_1613106148_532d72fb68 outer;
    
        ErrorTask(final Audioplayer_1613106148_532d72fb68 outer) {
            this.outer = outer;
        }
    
        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    
    }
}
