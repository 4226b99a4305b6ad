package com.rennelin.remixlampung;

final class Audioplayer_1613106148_532d72fb68$17 implements TrackInfoListener {
    
    final Audioplayer_1613106148_532d72fb68 outer;
    
    final AudioItem item;
    
    Audioplayer_1613106148_532d72fb68$17(final Audioplayer_1613106148_532d72fb68 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * A null info leaves artist, album and genre empty, not null. Fields are updated before dialog
     * 2 is shown so it displays the new values.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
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
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoFields();
        // Set before showDialog(2).
        outer.trackInfoAvailable = true;
        outer.resetTrackInfoLookup();
        outer.showDialog(2);
    }
    
}
