/*
 * Callback for a cached file's status change, keyed by file name.
 */
package com.rennelin.remixlampung;

public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}
