package com.rennelin.remixlampung;

/**
 * Fills the activity's track fields from the loaded info and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1613114270_f695d74c8a$17 implements TrackInfoListener
{
    Audioplayer_1613114270_f695d74c8a$17(Audioplayer_1613114270_f695d74c8a activity, AudioItem item)
    {
    	this.activity = activity;
    	this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audioplayer_1613114270_f695d74c8a.resetTrackInfo(activity);
        activity.title = this.item.title;
        // Without info, artist, album and genre become empty strings. Title and path always come
        // from the item.
        if (trackInfo != null)
        {
        	activity.artist = trackInfo.artist;
        	activity.album = trackInfo.album;
        	activity.genre = trackInfo.genre;
        }
        else
        {
        	activity.artist = "";
        	activity.album = "";
        	activity.genre = "";
        }
        activity.lyrics = "";
        activity.path = this.item.path;
        Audioplayer_1613114270_f695d74c8a.updateTrackFields(this.activity);
        // Set after the fields are updated and before dialog 2 is shown.
        activity.infoLoaded = true;
        Audioplayer_1613114270_f695d74c8a.refreshCoverArt(this.activity);
        this.activity.showDialog(2);
    }


    final Audioplayer_1613114270_f695d74c8a activity;
    final AudioItem item;
}
