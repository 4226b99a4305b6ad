/*
 * Runs on IntentService's worker thread, one intent at a time. It reads a cache map from disk,
 * hands it to AudioCacheService, and reports the outcome as a local broadcast whose action ends
 * with the result word. The stopped flag is set by onDestroy on the main thread. It lets a load
 * that is already reading finish, but the map is then not registered.
 */
package com.rennelin.remixlampung;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService and broadcasts
 * LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED once the service is stopped. FILENAME and
 * MERGE_AND_DELETE are echoed.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.rennelin.remixlampung.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // Checked only after the read, so a stop during reading throws away the map instead of
            // registering it.
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.rennelin.remixlampung.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.rennelin.remixlampung.extra.FILENAME", fileName);
        // Passed back so the receiver can act on the request's merge flag; an absent extra is sent
        // as false.
        broadcast.putExtra("com.rennelin.remixlampung.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.rennelin.remixlampung.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
