/*
 * Runs playlist work on a background queue: it loads a playlist from a named file, expands the
 * current playlist with tracks taken from string-array resources, and saves a playlist, reporting
 * each outcome by local broadcast. Each step records a PlaylistStatus twice, in a volatile field
 * and in private SharedPreferences, so other components can poll it through the static helpers
 * without binding. The loaded or expanded playlist lives in a static field shared across the
 * process; expanding needs a prior load and can chain into a save. A cancel request is handled on
 * the main thread in onStartCommand, which sets flags and marks the in-flight file or builder so
 * the worker thread can notice afterwards.
 */
package com.rennelin.remixlampung;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1613104749_e3093cfc28_PlaylistManager extends IntentService {
    
    /**
     * Holds only the status name under KEY_STATUS; instances write it and the static helpers read
     * it back by the same file name.
     */
    private static final String PREFERENCES_FILE = "com.exampledev.remixlampung.Audioplayer_1613104749_e3093cfc28.PlaylistManager";
    
    private static final String KEY_STATUS = "STATUS";
    
    /**
     * Load, expand and save run one at a time on the worker thread; cancel is acted on in
     * onStartCommand before it ever reaches the queue.
     */
    private static final String ACTION_LOAD = "com.exampledev.remixlampung.Audioplayer_1613104749_e3093cfc28.PlaylistManager.action.LOAD";
    
    private static final String ACTION_EXPAND = "com.exampledev.remixlampung.Audioplayer_1613104749_e3093cfc28.PlaylistManager.action.EXPAND";
    
    private static final String ACTION_SAVE = "com.exampledev.remixlampung.Audioplayer_1613104749_e3093cfc28.PlaylistManager.action.SAVE";
    
    private static final String ACTION_CANCEL = "com.exampledev.remixlampung.Audioplayer_1613104749_e3093cfc28.PlaylistManager.action.CANCEL";
    
    /**
     * These go through LocalBroadcastManager, so only receivers registered in this process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.exampledev.remixlampung.Audioplayer_1613104749_e3093cfc28.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    private static final String BROADCAST_ERROR = "com.exampledev.remixlampung.Audioplayer_1613104749_e3093cfc28.PlaylistManager.broadcast.ERROR";
    
    private static final String BROADCAST_PLAYLIST_LOADED = "com.exampledev.remixlampung.Audioplayer_1613104749_e3093cfc28.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.exampledev.remixlampung.Audioplayer_1613104749_e3093cfc28.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.exampledev.remixlampung.Audioplayer_1613104749_e3093cfc28.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Extra keys use a shorter prefix than getPrefix returns, so they cannot be built from it.
     */
    private static final String EXTRA_FILENAME = "com.exampledev.remixlampung.PlaylistManager.extra.FILENAME";
    
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.remixlampung.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_STATUS = "com.exampledev.remixlampung.PlaylistManager.extra.STATUS";
    
    private static final String EXTRA_PLAYLIST_ID = "com.exampledev.remixlampung.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_FILES_RES_ID = "com.exampledev.remixlampung.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = "com.exampledev.remixlampung.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.remixlampung.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.remixlampung.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.remixlampung.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * 24 * 60 * 60 * 1000 = 86400000, one day; it applies only when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    /**
     * Static so it outlives a destroyed service instance; it is written on the worker thread here
     * and by setCurrentPlaylist from callers.
     */
    private static Playlist currentPlaylist;
    
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because onStartCommand and onDestroy read and write these fields on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile Playlist.PlaylistFile playlistFile;
    
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    
    /**
     * Set only by a cancel request and not cleared anywhere here, so later load or expand intents
     * handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    
    public Audioplayer_1613104749_e3093cfc28_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audioplayer_1613104749_e3093cfc28_PlaylistManager");
    }
    
    /**
     * The intent names this service explicitly; starting a service with it queues one load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613104749_e3093cfc28_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Falls back to UNKNOWN when no status was ever stored; valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * Every action and broadcast name above starts with this string, for example BROADCAST_ERROR
     * is this prefix plus "broadcast.ERROR".
     */
    public static String getPrefix() {
        return "com.exampledev.remixlampung.Audioplayer_1613104749_e3093cfc28.PlaylistManager.";
    }
    
    /**
     * The next expand or save intent works on whatever playlist is set here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * An empty or null target name fails at once with ERROR_SAVING; an IOException from the write
     * is logged and reported the same way, while success moves the status to SAVED.
     */
    private void savePlaylist(Playlist playlistToSave, String saveAs) {
        
        if (playlistToSave == null || saveAs == null || "".equals(saveAs)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveAs, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // Kept in the field so onDestroy and a cancel request can see the file while it is being
        // written.
        playlistFile = new Playlist.PlaylistFile(playlistToSave);
        if (playlistFile == null) {
            return;
        }
        
        boolean saved = false;
        try {
            playlistFile.save(this, saveAs);
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(saveAs);
            return;
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveAs, null);
            return;
        }
    }
    
    /**
     * The field is set before the preferences, and broadcastError reads the field, so a status
     * must be set before the matching error broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }
    
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * commit writes synchronously, so once it returns a reader on another thread sees the new
     * status.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (sp != null) {
            editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * EXTRA_STATUS carries the status just set, such as ERROR_LOADING or CANCELLED_LOADING, so one
     * receiver can tell failures apart; filename and id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every broadcast below has a manager to
        // use.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        
        // If we are still saving a playlist, don't kill the saving thread.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        
        // The builder is cancelled even when a save is under way, unlike the file above.
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isExpanding())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                
                // LOADING is stored before the filename is checked, so a bad request passes
                // through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation wins over whatever status loadPlaylist stored; the check also
                // covers a builder left from an earlier expand.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only when a playlist was actually
                            // produced.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status sent here is the one loadPlaylist stored, usually STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Must have basic playlist loaded.
                Playlist basicPlaylist = currentPlaylist;
                String currentPlaylistId = null;
                if (basicPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                // The id is kept apart so error broadcasts below can name the playlist even when
                // expansion fails.
                currentPlaylistId = basicPlaylist.id;
                
                // Each id must name a string-array resource; the default 0 makes getStringArray
                // throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename still passes this test, because "".equals(null) is false; the
                // later save then rejects it with ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                
                Playlist expandedPlaylist = null;
                // The cancel flag is checked only here, before building; a cancel during the build
                // is seen through the builder below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basicPlaylist.id);
                    return;
                } else if (basicPlaylist != null) {
                    
                    Resources res = getResources();
                    if (res != null) {
                        
                        playlistBuilder = new Playlist.PlaylistBuilder(basicPlaylist.id, basicPlaylist.name);
                        
                        if (playlistBuilder != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Metadata is carried over from the basic playlist; only the tracks
                            // come from the resource arrays.
                            playlistBuilder.artworkUrl = basicPlaylist.artworkUrl;
                            playlistBuilder.author = basicPlaylist.author;
                            playlistBuilder.description = basicPlaylist.description;
                            playlistBuilder.genre = basicPlaylist.genre;
                            expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        
                    }
                    
                }
                
                // The builder may have been cancelled from onStartCommand or onDestroy while
                // addTracks or build ran.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else {
                    if (expandedPlaylist != null) {
                        // When a save follows, the status moves on to SAVING and then SAVED or
                        // ERROR_SAVING, so pollers may never read EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        if (saveAfterExpanding) {
                            // The expanded playlist is saved directly, and by now it is also the
                            // shared current playlist.
                            savePlaylist(expandedPlaylist, filename);
                        }
                        
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null current playlist at
                // this moment ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so cancellation takes effect at once,
            // without waiting behind the intent being handled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stopping leads to onDestroy, which also cancels a pending or expanding builder.
                stopSelf();
            }
        }
        // The super call still queues every intent, cancel included; onHandleIntent does nothing
        // with a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns null when the load is cancelled, errors, is stale or the file is missing. On errors,
     * stale and missing files the matching status is set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // A fresh file object replaces the field, so a cancel request marks this load and not an
        // older one.
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistFile == null) {
            return null;
        }
        try {
            // Time is read before loading, so a slow read does not add to the measured age.
            long currentTimeMillisecs = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                // With maxAge 86400000 and a file written 25 hours earlier, age is 90000000, which
                // exceeds maxAge, so the load ends as STALE; a maxAge of 0 skips the check.
                long age = currentTimeMillisecs - playlistFile.timestamp;
                // A negative age means the timestamp lies in the future, and that is also treated
                // as stale.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistFile.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before onHandleIntent stores it as current and
                // sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            // On cancellation this returns null with the status still LOADING, and onHandleIntent
            // then sets CANCELLED_LOADING.
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
}
