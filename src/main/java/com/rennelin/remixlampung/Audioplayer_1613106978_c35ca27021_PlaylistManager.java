/*
 * Runs playlist work as a queued background service. A load reads a playlist file and checks its
 * age, an expand rebuilds the current playlist with tracks taken from string-array resources, and
 * a save writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so static helpers such as getStatus can report
 * progress without a service instance. Results go out as local broadcasts, and the last loaded or
 * expanded playlist is kept in a static field that later expand and save requests read. Cancel
 * requests are acted on in onStartCommand, ahead of the queue, by flagging the file and builder
 * that the worker thread is using.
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

public class Audioplayer_1613106978_c35ca27021_PlaylistManager extends IntentService {
    /**
     * Names the preferences file and, through PREFIX, the action and broadcast strings; extras use
     * the separate EXTRA_PREFIX, so receivers must match each kind of string with its own prefix.
     */
    private static final String PREFS_NAME = "com.examplestudio.remixlampung.Audioplayer_1613106978_c35ca27021.PlaylistManager";
    private static final String PREFIX = (PREFS_NAME + ".");
    private static final String EXTRA_PREFIX = "com.examplestudio.remixlampung.PlaylistManager.";

    private static final String ACTION_LOAD = (PREFIX + "action.LOAD");
    private static final String ACTION_CANCEL = (PREFIX + "action.CANCEL");
    private static final String ACTION_EXPAND = (PREFIX + "action.EXPAND");
    private static final String ACTION_SAVE = (PREFIX + "action.SAVE");
    static final String EXTRA_FILENAME = (EXTRA_PREFIX + "extra.FILENAME");
    private static final String EXTRA_MAX_AGE_MILLISECS = (EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS");
    private static final String EXTRA_STATUS = (EXTRA_PREFIX + "extra.STATUS");
    private static final String EXTRA_PLAYLIST_ID = (EXTRA_PREFIX + "extra.PLAYLIST_ID");
    static final String EXTRA_FILES_RES_ID = (EXTRA_PREFIX + "extra.FILES_RES_ID");
    static final String EXTRA_TITLES_RES_ID = (EXTRA_PREFIX + "extra.TITLES_RES_ID");
    static final String EXTRA_DESCRIPTIONS_RES_ID = (EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID");
    static final String EXTRA_TRACK_TYPES_RES_ID = (EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID");
    static final String EXTRA_SAVE_AFTER_EXPANDING = (EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING");
    private static final String BROADCAST_PLAYLIST_LOADED = (PREFIX + "broadcast.PLAYLIST_LOADED");
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = (PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    private static final String BROADCAST_PLAYLIST_EXPANDED = (PREFIX + "broadcast.PLAYLIST_EXPANDED");
    private static final String BROADCAST_PLAYLIST_SAVED = (PREFIX + "broadcast.PLAYLIST_SAVED");
    private static final String BROADCAST_ERROR = (PREFIX + "broadcast.ERROR");
    /**
     * Static, so it outlives any one service instance and is what EXPAND and SAVE work on; it is
     * replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    public Audioplayer_1613106978_c35ca27021_PlaylistManager() {
        // The name given to the superclass labels its worker thread.
        super("Audioplayer_1613106978_c35ca27021_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613106978_c35ca27021_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so files requested through
        // this intent load whatever their age; the one-day default in onHandleIntent applies only
        // when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and also when the header read
     * was cancelled or failed. A failed read sets ERROR_LOADING; a cancelled one leaves LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            PlaylistStatus playlistStatus;
            try {
                // The clock is read before the load, so the age is measured from when loading
                // began rather than after a slow read.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, fileName);
                if (this.playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // age is 90000000, which is above the limit, so STALE is set and null
                    // returned.
                    long age = currentTimeMillis - this.playlistFile.timestamp;
                    // A positive max age rejects files that are too old or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // FRESH is recorded before AudioService hears of the playlist, so a status
                    // read during that callback already shows the load as done.
                    playlist = this.playlistFile.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e2) {
                e2.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlistStatus);
        }
        return playlist;
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every failure uses this one action, so the status name is what tells receivers which
        // step failed; the file name and id are added only when known.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it, and a receiver calling getStatus sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field read in onDestroy and the stored copy
     * read by the static helpers stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
        // broadcast carrying whatever name was given.
        if (!(playlist == null || fileName == null || "".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    return;
                } catch (IOException e) {
                    // An IOException from save falls through to the same error path as bad input.
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns UNKNOWN when nothing has been stored yet; a stored string that names no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Lets other code replace the playlist that EXPAND and SAVE use without going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the file is left untouched; otherwise a file that is still
        // loading or saving is marked CANCELLED.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistFile == null)) {
            if (this.playlistFile.isLoading() || this.playlistFile.isSaving()) {
                this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // The builder is cancelled only while it is pending or expanding; a finished builder is
        // left alone.
        if (!(this.playlistBuilder == null || (!this.playlistBuilder.isPending() && !this.playlistBuilder.isExpanding()))) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!(intent == null)) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true for the whole request,
                // including the empty-name error path.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked before the result because a cancel from
                    // onStartCommand can set any of these three while the load runs; a cancelled
                    // load reports CANCELLED_LOADING even if a playlist came back.
                    if (this.cancelled
                            || (this.playlistFile != null && this.playlistFile.isCancelled())
                            || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, for example STALE for an
                        // old file or NOT_FOUND for a missing one.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding always starts from the playlist held in currentPlaylist; when there is
                // none, it fails at once with ERROR_EXPANDING and an error broadcast carrying
                // neither a name nor an id.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    boolean saveAfterExpanding = false;
                    // Each resource id defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so callers must
                    // supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name is not equal to the empty string, so a null name with the flag
                    // set still asks for a save, which savePlaylist then reports as ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist;
                    // A cancel that arrived before this point stops the work before any resources
                    // are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the settings of the loaded one
                                this.playlistBuilder.description = sourcePlaylist.description;
                                this.playlistBuilder.artworkUrl = sourcePlaylist.artworkUrl;
                                this.playlistBuilder.genre = sourcePlaylist.genre;
                                this.playlistBuilder.author = sourcePlaylist.author;
                                playlist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked again after building because a cancel can reach the builder from
                    // onStartCommand while addTracks runs; the built result is then dropped
                    // unused.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // EXPANDED is stored and AudioService is told before the broadcast, and
                        // currentPlaylist is swapped in, so a follow-up save or expand uses the
                        // expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the expanded broadcast, so receivers first see
                        // EXPANDED and then, in a separate broadcast, SAVED or an error; the
                        // stored status ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before the input is checked, so even a request that fails at
                // once passes through SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread, ahead of intents still queued for the worker, so
                // flagging the shared file and builder here reaches work already in progress. The
                // flag is never cleared on this instance, so any later LOAD or EXPAND it handles
                // ends as cancelled.
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels whatever file or builder
                // work is still running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
