/*
 * Loads, expands and saves a playlist in the background, one request at a time on the
 * IntentService worker thread. Each step records a status in SharedPreferences and reports its
 * result to the app through LocalBroadcastManager. A load reads a file through
 * Playlist.PlaylistFile, rejects it if too old, and hands it to AudioService. An expand rebuilds
 * the currently loaded playlist with tracks from string-array resources and can then save it. A
 * save writes the static loadedPlaylist to a file. A cancel intent is caught in onStartCommand on
 * the main thread, which marks the running loader or builder cancelled while the worker thread is
 * still busy.
 */
package com.rennelin.remixlampung;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1613107335_1fae045a3b_PlaylistManager extends IntentService
{
    public Audioplayer_1613107335_1fae045a3b_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1613107335_1fae045a3b_PlaylistManager");
    }


    /**
     * Passes a max age of 0, which turns off the age check in loadPlaylist because that check
     * needs maxAgeMillisecs > 0, so a file of any age is accepted. An intent without this extra
     * gets the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613107335_1fae045a3b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }


    /**
     * Returns the playlist only when it was read, otherwise null. STALE, NOT_FOUND or
     * ERROR_LOADING is left in status for those cases, ERROR_LOADING also when the loader has
     * failed. Status is left unchanged when the loader is cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // The loader is kept in a field so onStartCommand and onDestroy, running on the main
        // thread, can mark it cancelled during load().
        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            try
            {
                // Get time right before loading the file to perform a basic check of the age
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // Example: currentTime 100000 and timestamp 40000 give an age of 60000,
                    // accepted under the 86400000 default. A timestamp later than currentTime
                    // gives a negative age, which is also rejected.
                    long playlistAge = currentTime - loader.timestamp;
                    if ((maxAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs)))
                    {
                        // The playlist is too old, don't use it
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation and broadcasts.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnf)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Reads the persisted status rather than the instance field, so callers without a service
     * instance can poll progress with any ContextWrapper. It gives UNKNOWN when nothing has been
     * stored yet. valueOf throws IllegalArgumentException if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PACKAGED_CLASS_NAME, Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains(STATUS))
        {
            localStatus = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return localStatus;
    }


    public static String getActionPrefix() { return ACTION_PREFIX; }


    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests read.
     */
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }


    /**
     * Empty or null input gives ERROR_SAVING and an error broadcast without touching any file.
     * Otherwise status moves SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING
     * with an error broadcast if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) { return; }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * The field is set before persisting so that broadcastError, which reads the field, always
     * sends the newest value. Persisting lets the static getStatus see it.
     */
    private void setStatus(PlaylistStatus localStatus)
    {
        status = localStatus;
        persistStatus(STATUS, status);
    }


    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Stores the enum name, which getStatus turns back with valueOf. commit() writes
     * synchronously, so the worker thread waits until the value is saved.
     */
    private void persistStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sp = getSharedPreferences(PACKAGED_CLASS_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null)
            {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }


    /**
     * EXTRA_STATUS carries the current status so a receiver can tell the kind of failure, such as
     * ERROR_LOADING or CANCELLED_EXPANDING. Load errors pass a filename and expand errors a
     * playlist id, and each extra is added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcaster.sendBroadcast(intent);
    }


    static Playlist getLoadedPlaylist() { return loadedPlaylist; }


    static boolean isExpanding(ContextWrapper contextWrapper) { return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING); }


    /**
     * Like the other is-methods, this reads the persisted status, so it also works when no service
     * instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus localStatus = getStatus(contextWrapper);
        return ((localStatus == PlaylistStatus.LOADING) || (localStatus == PlaylistStatus.EXPANDING));
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus localStatus = getStatus(contextWrapper);
        return ((localStatus == PlaylistStatus.SAVING) || (localStatus == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate() {
        super.onCreate();
        
        // Created here so it exists before any onHandleIntent call, since every branch there
        // broadcasts through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Cancel a running load unless a save is in progress, and cancel any running expansion
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isLoading() || loader.isPending())) {
            	// Sets the loader state directly. onHandleIntent then reports CANCELLED_LOADING if
            	// the loader reports isCancelled after load returns.
            	loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is MAX_PLAYLIST_AGE_MILLISECS, 24 hours.
                // createLoadIntent passes 0 to accept any age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
                Playlist playlist = null;
                
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Load the playlist
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Report a cancellation instead of the result if the service or a running task was cancelled
                    if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                        // Status becomes CANCELLED_LOADING even if loadPlaylist had already set
                        // FRESH, and the loaded playlist is not broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The static playlist is published before the broadcast, so a receiver
                            // calling getLoadedPlaylist sees the new one.
                            Audioplayer_1613107335_1fae045a3b_PlaylistManager.loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Here status still holds what loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING. If the loader was cancelled it is left at LOADING. It is
                        // sent so receivers know why nothing was loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static playlist is read once, so the whole expansion works from one snapshot
                // even if setLoadedPlaylist runs meanwhile.
                final Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = currentPlaylist.id;
                    // Each id should name a string-array resource. A missing extra reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off whatever the flag says. A null filename
                    // with the flag set reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // Expand the playlist

                    if (cancelled) {
                        // The cancelled flag was set by an earlier cancel intent, so the build is
                        // skipped and nothing is published.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before building so a cancel
                            // arriving on the main thread can reach it.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander keeps the current playlist's metadata; the tracks
                                // come from the resource arrays.
                                expander.description = currentPlaylist.description;
                                expander.artworkUrl = currentPlaylist.artworkUrl;
                                expander.author = currentPlaylist.author;
                                expander.genre = currentPlaylist.genre;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Report a cancellation instead of the result if expanding has been cancelled
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // AudioService is told before the broadcast and before the optional save.
                        // The save then overwrites EXPANDED with SAVING, then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            Audioplayer_1613107335_1fae045a3b_PlaylistManager.loadedPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        
                        // Save the expanded playlist
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist is at this moment. If it is null,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlistToSave = Audioplayer_1613107335_1fae045a3b_PlaylistManager.loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
        }
    }


    /**
     * This runs on the main thread while onHandleIntent may still be working on the worker thread,
     * which is why loader, expander and cancelled are volatile. The cancel intent is still passed
     * to super and queued, but no branch of onHandleIntent matches it. Nothing resets cancelled,
     * so it stays true for the rest of this service instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request is handled at once instead of waiting in the queue for onHandleIntent
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
            	loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
            	expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Names the SharedPreferences file that holds the status, and begins every action string.
     */
    private static final String PACKAGED_CLASS_NAME = "com.rennelin.remixlampung.Audioplayer_1613107335_1fae045a3b.PlaylistManager";
    private static final String ACTION_PREFIX = PACKAGED_CLASS_NAME + ".";
    private static final String STATUS = "STATUS";
    /**
     * 86400000 ms is 24 hours, the default maximum playlist age.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The package-visible extras are those that other classes put into the intents they send.
     */
    static final String EXTRA_FILENAME = "com.rennelin.remixlampung.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.rennelin.remixlampung.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.rennelin.remixlampung.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.rennelin.remixlampung.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rennelin.remixlampung.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.rennelin.remixlampung.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennelin.remixlampung.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.rennelin.remixlampung.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.rennelin.remixlampung.PlaylistManager.extra.STATUS";


    /**
     * Static, so it is shared across service instances and with callers of setLoadedPlaylist and
     * getLoadedPlaylist, and it outlives the service for as long as the process lives.
     */
    private static Playlist loadedPlaylist;
    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread, so volatile makes the writes visible across threads.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
}
