package com.rennelin.remixlampung;

/**
 * One cached URI: where its download stands, how far it got, whether its file is saved, and the
 * temp file it is downloaded to.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    CacheStatus status = CacheStatus.READY;
    int progress;
    boolean saved;
    String tempPath = "";

    /**
     * The item of a URI that the cache does not track.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
