package com.rennelin.remixlampung;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. The track fields and infoLoaded are left as they were.
 */
final class Audioplayer_1613114270_f695d74c8a$19 implements Runnable
{
    Audioplayer_1613114270_f695d74c8a$19(Audioplayer_1613114270_f695d74c8a activity)
    {
    	this.activity = activity;
    }


    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }


    final Audioplayer_1613114270_f695d74c8a activity;
}
