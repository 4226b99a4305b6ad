package com.rennelin.remixlampung;

import android.widget.Toast;

/**
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
final class TrackInfoErrorTask implements Runnable {

	final Audioplayer_1613106978_c35ca27021 owner;
	
	TrackInfoErrorTask(Audioplayer_1613106978_c35ca27021 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
