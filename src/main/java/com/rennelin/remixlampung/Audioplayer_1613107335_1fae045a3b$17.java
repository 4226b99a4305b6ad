package com.rennelin.remixlampung;

    final class Audioplayer_1613107335_1fae045a3b$17 implements TrackInfoListener {
        final AudioItem audioItem;
        final Audioplayer_1613107335_1fae045a3b this$0;

        Audioplayer_1613107335_1fae045a3b$17(Audioplayer_1613107335_1fae045a3b player, AudioItem item) {
            this.this$0 = player;
            this.audioItem = item;
        }

        /**
         * The title and location always come from the item, never from the lookup. A null
         * trackInfo blanks artist, album and year before dialog 2 is shown.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.this$0.removeDialog(3);
            Audioplayer_1613107335_1fae045a3b.resetTrackInfo(this.this$0);
            this.this$0.infoTitle = this.audioItem.title;
            if (trackInfo != null) {
                this.this$0.infoArtist = trackInfo.artist;
                this.this$0.infoAlbum = trackInfo.album;
                this.this$0.infoYear = trackInfo.year;
            } else {
                Audioplayer_1613107335_1fae045a3b player = this.this$0;
                String str = "";
                player.infoAlbum = str;
                this.this$0.infoArtist = str;
                this.this$0.infoYear = str;
            }
            this.this$0.infoComment = "";
            this.this$0.infoLocation = this.audioItem.path;
            Audioplayer_1613107335_1fae045a3b.updateTrackViews(this.this$0);
            this.this$0.showingTrackInfo = true;
            Audioplayer_1613107335_1fae045a3b.refreshDisplay(this.this$0);
            this.this$0.showDialog(2);
        }
    }
