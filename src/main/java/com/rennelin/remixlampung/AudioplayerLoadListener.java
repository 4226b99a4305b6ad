/*
 * Passes the outcome of a track data load for one audio item back to its owning player: loaded
 * data goes to the owner's onTrackDataLoaded with the item, and some errors record the failing
 * filename on the owner.
 */
package com.rennelin.remixlampung;

final class AudioplayerLoadListener implements TrackDataLoader.TrackCallback {

	final AudioItem item;
	final Audioplayer_1613106978_c35ca27021 owner;
	
	AudioplayerLoadListener(Audioplayer_1613106978_c35ca27021 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackData(TrackData trackData) {
		owner.onTrackDataLoaded(item, trackData);
	}

	@Override
	public final void onError(String filename, int error) {
		// only error codes -3 and -1 remember the filename
		if (error == -3 || error == -1) {
			owner.failedFilename = filename;
		}
	}
}
