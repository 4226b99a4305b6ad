package com.rennelin.remixlampung;

import android.widget.Toast;

    final class Audioplayer_1613107335_1fae045a3b$19 implements Runnable {
        final Audioplayer_1613107335_1fae045a3b this$0;

        Audioplayer_1613107335_1fae045a3b$19(Audioplayer_1613107335_1fae045a3b player) {
            this.this$0 = player;
        }

        @Override
        public final void run() {
            this.this$0.removeDialog(3);
            // Closes dialog 3 before the message appears. The duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
        }
    }
