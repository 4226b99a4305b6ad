package com.rennelin.remixlampung;

/**
 * Receives track info for one audio item and moves the owning player from dialog 3 to dialog 2: it
 * stops the owner's executor, fills the details fields (empty strings when the info is null) and
 * marks them ready.
 */
final class TrackInfoCallback implements TrackInfoListener {

	final AudioItem item;
	final Audioplayer_1613106978_c35ca27021 owner;
	
	TrackInfoCallback(Audioplayer_1613106978_c35ca27021 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.shutdownExecutor();
		owner.detailsTitle = item.title; 
		if (trackInfo != null) {
			owner.detailsArtist = trackInfo.artist;
			owner.detailsAlbum = trackInfo.album;
			owner.detailsGenre = trackInfo.genre;
		}
		else {
			owner.detailsArtist = "";
			owner.detailsAlbum = "";
			owner.detailsGenre = "";
		}
		owner.detailsDescription = "";
		owner.detailsImageUrl = item.imageUrl;
		owner.preloadImage();
		// Unlike TrackInfoResetTask, the fields are filled and detailsReady is set before
		// prepareDetailsView runs.
		owner.detailsReady = true;
		owner.prepareDetailsView();
		owner.showDialog(2);
	}
}
