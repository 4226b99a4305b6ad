package com.rennelin.remixlampung;

/**
 * Shows dialog 2 with only the item's title and path; every other field is empty.
 */
final class Audioplayer_1613114270_f695d74c8a$18 implements Runnable
{
    Audioplayer_1613114270_f695d74c8a$18(Audioplayer_1613114270_f695d74c8a activity, AudioItem item)
    {
    	this.activity = activity;
    	this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1613114270_f695d74c8a.resetTrackInfo(activity);
        // Here cover art is refreshed before the fields are filled, not after as in the info
        // listener.
        Audioplayer_1613114270_f695d74c8a.refreshCoverArt(activity);
        activity.title = item.title;
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.lyrics = "";
        activity.path = item.path;
        Audioplayer_1613114270_f695d74c8a.updateTrackFields(activity);
        activity.infoLoaded = true;
        activity.showDialog(2);
    }


    final Audioplayer_1613114270_f695d74c8a activity;
    final AudioItem item;
}
