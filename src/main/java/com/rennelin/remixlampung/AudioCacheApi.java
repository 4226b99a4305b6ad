/*
 * Declares the calls a bound client can make on the cache: load or switch the cache file, update
 * an entry's progress, status and saved flag, start, queue, cancel or delete a download, and look
 * up an entry, its directory, path and cached file name.
 */
package com.rennelin.remixlampung;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService can call, through ServiceBinder.
 */
public interface AudioCacheApi {
    void loadCache(String fileName);

    void switchTo(String fileName);

    void setProgress(String filePath, int progress);

    void setProgress(String filePath, int progress, CacheItem.CacheStatus status);

    void setStatus(String filePath, CacheItem.CacheStatus status);

    void setSaved(String filePath, boolean saved);

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent playIntent);

    boolean queueDownload(String fileName);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    String getCacheDirectory();

    CacheItem getItem(String fileName);

    boolean isTracked(String fileName);

    boolean hasFile(String fileName);

    String getFilePath(String fileName);

    String getCachedFileName(String fileName);
}
