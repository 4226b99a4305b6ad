/*
 * Receives a track's tags once they have been read.
 */
package com.rennelin.remixlampung;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
