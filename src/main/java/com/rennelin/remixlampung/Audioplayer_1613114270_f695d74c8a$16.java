package com.rennelin.remixlampung;

/**
 * Passes track data to the activity and keeps only some error messages.
 */
final class Audioplayer_1613114270_f695d74c8a$16 implements TrackDataLoader.TrackCallback
{
    Audioplayer_1613114270_f695d74c8a$16(Audioplayer_1613114270_f695d74c8a activity, AudioItem item)
    {
    	this.activity = activity;
    	this.item = item;
    }


    @Override
    public final void onTrackData(TrackData trackData)
    {
        Audioplayer_1613114270_f695d74c8a.showTrackData(activity, item, trackData);
    }


    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message on the activity; other codes are dropped.
        if ((code == -3) || (code == -1)) {
        	activity.errorMessage = message;
        }
    }


    final Audioplayer_1613114270_f695d74c8a activity;
    final AudioItem item;
}
