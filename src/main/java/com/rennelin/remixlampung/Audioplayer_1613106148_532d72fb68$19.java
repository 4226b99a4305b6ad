package com.rennelin.remixlampung;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a toast. trackInfoAvailable is left unchanged.
 */
final class Audioplayer_1613106148_532d72fb68$19 implements Runnable {
    
    final Audioplayer_1613106148_532d72fb68 outer;
    
    Audioplayer_1613106148_532d72fb68$19(final Audioplayer_1613106148_532d72fb68 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        final Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
    
}
