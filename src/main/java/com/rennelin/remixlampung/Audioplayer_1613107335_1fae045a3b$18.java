package com.rennelin.remixlampung;

    final class Audioplayer_1613107335_1fae045a3b$18 implements Runnable {
        final AudioItem audioItem;
        final Audioplayer_1613107335_1fae045a3b this$0;

        Audioplayer_1613107335_1fae045a3b$18(Audioplayer_1613107335_1fae045a3b player, AudioItem item) {
            this.this$0 = player;
            this.audioItem = item;
        }

        /**
         * Fallback that shows only the item's title and location and clears every other field.
         * Unlike the listener path, refreshDisplay runs before the fields are filled.
         */
        @Override
        public final void run() {
            String str = "";
            this.this$0.removeDialog(3);
            Audioplayer_1613107335_1fae045a3b.resetTrackInfo(this.this$0);
            Audioplayer_1613107335_1fae045a3b.refreshDisplay(this.this$0);
            this.this$0.infoTitle = this.audioItem.title;
            this.this$0.infoArtist = str;
            this.this$0.infoAlbum = str;
            this.this$0.infoYear = str;
            this.this$0.infoComment = str;
            this.this$0.infoLocation = this.audioItem.path;
            Audioplayer_1613107335_1fae045a3b.updateTrackViews(this.this$0);
            this.this$0.showingTrackInfo = true;
            this.this$0.showDialog(2);
        }
    }
