package com.rennelin.remixlampung;

/**
 * Forwards track data for one item to the outer activity.
 */
final class Audioplayer_1613106148_532d72fb68$16 implements TrackDataLoader.TrackCallback {
    
    final Audioplayer_1613106148_532d72fb68 outer;
    
    final AudioItem item;
    
    Audioplayer_1613106148_532d72fb68$16(final Audioplayer_1613106148_532d72fb68 outer, final AudioItem item) {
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
