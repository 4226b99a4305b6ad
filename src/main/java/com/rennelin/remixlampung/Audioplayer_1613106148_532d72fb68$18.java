package com.rennelin.remixlampung;

/**
 * Fills the fields for an item from the item alone. The result matches a null TrackInfo, but here
 * the lookup is reset before the fields are set.
 */
final class Audioplayer_1613106148_532d72fb68$18 implements Runnable {
    
    final Audioplayer_1613106148_532d72fb68 outer;
    
    final AudioItem item;
    
    Audioplayer_1613106148_532d72fb68$18(final Audioplayer_1613106148_532d72fb68 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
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
