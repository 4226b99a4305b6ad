package com.rennelin.remixlampung;

/**
 * Opens the details dialog for one item without track info: it removes dialog 3, stops the owner's
 * executor, blanks artist, album, genre and description, and keeps the item's title and image URL.
 */
final class TrackInfoResetTask implements Runnable {

	final AudioItem item;
	final Audioplayer_1613106978_c35ca27021 owner;
	
	TrackInfoResetTask(Audioplayer_1613106978_c35ca27021 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.shutdownExecutor();
		// Here prepareDetailsView runs before the fields are set and detailsReady becomes true.
		owner.prepareDetailsView();
		owner.detailsTitle = item.title; 
		owner.detailsArtist = "";
		owner.detailsAlbum = "";
		owner.detailsGenre = "";
		owner.detailsDescription = "";
		owner.detailsImageUrl = item.imageUrl;
		owner.preloadImage();
		owner.detailsReady = true;
		owner.showDialog(2);
	}
}
