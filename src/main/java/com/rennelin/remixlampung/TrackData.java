/*
 * Carries a track's tags from TrackDataLoader to its callback.
 */
package com.rennelin.remixlampung;

/**
 * What TrackDataLoader read from a track.
 */
final class TrackData {
    final TrackInfo info;

    TrackData(TrackInfo info) {
        this.info = info;
    }
}
