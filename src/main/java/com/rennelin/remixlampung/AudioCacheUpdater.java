/*
 * Handles only the SET_DOWNLOADED action on IntentService's worker thread; any other action
 * returns without a broadcast. It prefers the map AudioCacheService has registered, so an
 * in-memory map is updated in place. Otherwise it loads the map from its file, and if there is no
 * file it starts an empty map of default size. The map is then marked and written back.
 */
package com.rennelin.remixlampung;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file that is not the current one: marks KEY
 * downloaded and saved in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in its
 * file) and writes that file. Broadcasts SAVED, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.rennelin.remixlampung.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * volatile because onDestroy sets it on the main thread while onHandleIntent reads it.
     */
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must show that it runs.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String fileName = intent.getStringExtra("com.rennelin.remixlampung.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.rennelin.remixlampung.extra.KEY");
        // Stays ERROR when loading or saving throws IOException.
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error; the key becomes the first entry of the new
                    // map.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Checked after the map is obtained, so a stop leaves both the map in memory and its
            // file untouched.
            if (stopped) {
                result = "CANCELLED";
            } else {
                // saved is set before status, so a status listener on a registered map already
                // sees the entry as saved.
                map.setSaved(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(this, fileName);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.rennelin.remixlampung.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, KEY and AUDIO_CACHE_FILENAME among them, so
        // receivers can match the result to their request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
