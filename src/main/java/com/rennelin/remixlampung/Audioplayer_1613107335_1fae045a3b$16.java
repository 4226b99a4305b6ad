package com.rennelin.remixlampung;

    final class Audioplayer_1613107335_1fae045a3b$16 implements TrackDataLoader.TrackCallback {
        final AudioItem audioItem;
        final Audioplayer_1613107335_1fae045a3b this$0;

        Audioplayer_1613107335_1fae045a3b$16(Audioplayer_1613107335_1fae045a3b player, AudioItem item) {
            this.this$0 = player;
            this.audioItem = item;
        }

        @Override
        public final void onTrackData(TrackData trackData) {
            Audioplayer_1613107335_1fae045a3b.applyTrackData(this.this$0, this.audioItem, trackData);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 store the message on the player. Every other code is dropped.
            switch (code) {
                case -3:
                case -1:
                    this.this$0.trackErrorMessage = message;
                    return;
                default:
                    return;
            }
        }
    }
