/*
 * Runs playlist work on the IntentService worker thread, choosing by intent action: loading a
 * playlist file, expanding the current playlist from four parallel string-array resources, or
 * saving it to a file. Every step records a PlaylistStatus both in a volatile field and under the
 * key STATUS in private SharedPreferences, so other components can poll it through readStatus and
 * its helpers. Results go out as local broadcasts, and a loaded or expanded playlist becomes the
 * process-wide current playlist that later EXPAND and SAVE intents read. A CANCEL intent is acted
 * on in onStartCommand, which flags the running file or builder as cancelled and stops the
 * service.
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

public class Audioplayer_1613114270_f695d74c8a_PlaylistManager extends IntentService {
    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers registered in the
     * same process get them; each is the getActionPrefix string followed by broadcast. and a name.
     */
    public static final String PLAYLIST_LOADED = "com.rennelin.remixlampung.Audioplayer_1613114270_f695d74c8a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.rennelin.remixlampung.Audioplayer_1613114270_f695d74c8a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.rennelin.remixlampung.Audioplayer_1613114270_f695d74c8a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.rennelin.remixlampung.Audioplayer_1613114270_f695d74c8a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.rennelin.remixlampung.Audioplayer_1613114270_f695d74c8a.PlaylistManager.broadcast.ERROR";

    /**
     * Extras on result broadcasts: the status extra holds a PlaylistStatus name, and the filename
     * key is the same string as LOAD_FILENAME_EXTRA.
     */
    public static final String BROADCAST_STATUS_EXTRA = "com.rennelin.remixlampung.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_FILENAME_EXTRA = "com.rennelin.remixlampung.PlaylistManager.extra.FILENAME";
    public static final String BROADCAST_PLAYLIST_ID_EXTRA = "com.rennelin.remixlampung.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Request actions are matched in onHandleIntent, but CANCEL_OPERATION does its work in
     * onStartCommand, and onHandleIntent ignores it.
     */
    public static final String LOAD_PLAYLIST_FILE = "com.rennelin.remixlampung.Audioplayer_1613114270_f695d74c8a.PlaylistManager.action.LOAD";
    public static final String SAVE_PLAYLIST_FILE = "com.rennelin.remixlampung.Audioplayer_1613114270_f695d74c8a.PlaylistManager.action.SAVE";
    public static final String EXPAND_PLAYLIST = "com.rennelin.remixlampung.Audioplayer_1613114270_f695d74c8a.PlaylistManager.action.EXPAND";
    public static final String CANCEL_OPERATION = "com.rennelin.remixlampung.Audioplayer_1613114270_f695d74c8a.PlaylistManager.action.CANCEL";

    // Name of the playlist file to load or save
    public static final String LOAD_FILENAME_EXTRA = "com.rennelin.remixlampung.PlaylistManager.extra.FILENAME";
    // Maximum age in milliseconds of the file when it came to load
    public static final String MAX_AGE_EXTRA = "com.rennelin.remixlampung.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extras used when expanding playlist
    public static final String FILES_RES_ID_EXTRA = "com.rennelin.remixlampung.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Each of these extras and FILES_RES_ID_EXTRA names a string-array resource, and the four
     * arrays are read as parallel lists of files, titles, descriptions and track types.
     */
    public static final String TITLES_RES_ID_EXTRA = "com.rennelin.remixlampung.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.rennelin.remixlampung.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.rennelin.remixlampung.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it is shared by every instance and kept between intents. It is set when a load or
     * expand succeeds, and EXPAND and SAVE requests read it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the common start shared by each action and broadcast name declared above.
     */
    public static String getActionPrefix() {
        return "com.rennelin.remixlampung.Audioplayer_1613114270_f695d74c8a.PlaylistManager.";
    }

    /**
     * Used only when a LOAD intent lacks MAX_AGE_EXTRA; createLoadIntent always sets 0, which
     * turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // one day
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared in this instance, so every later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The file or builder in progress is kept so a cancel or onDestroy can mark it cancelled;
     * savePlaylist also stores its file here.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, or UNKNOWN when none was stored. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.rennelin.remixlampung.Audioplayer_1613114270_f695d74c8a.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            final String strStatus = sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(strStatus);
        }
        return ret;
    }

    /**
     * These helpers read the persisted status, which stays as last written even after the service
     * stops.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a LOAD request with a max age of 0, so loadPlaylist accepts the file however old it
     * is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(LOAD_PLAYLIST_FILE, null, context,
                Audioplayer_1613114270_f695d74c8a_PlaylistManager.class);
        intent.putExtra(LOAD_FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, 0L);

        return intent;
    }

    public Audioplayer_1613114270_f695d74c8a_PlaylistManager() {
        super("Audioplayer_1613114270_f695d74c8a_PlaylistManager");
    }

    /**
     * Keeps the field used in broadcasts and the persisted copy read by readStatus in step.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * commit() writes synchronously on the calling thread, so readStatus called after this returns
     * sees the new value.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(
                "com.rennelin.remixlampung.Audioplayer_1613114270_f695d74c8a.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast helper sends through it from onHandleIntent, which only
        // runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or loading read and a pending or
        // expanding build are flagged cancelled, and onHandleIntent checks those flags before
        // reporting a result.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isLoading())) {
            playlistFile.state =
                            Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isExpanding())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST_FILE.equals(action)) {
                // LOADING is stored first; loadPlaylist and the branches below then replace it.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(LOAD_FILENAME_EXTRA);
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename ends with ERROR_LOADING and an error broadcast that
                // carries no filename, or the empty one.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any cancellation flag, whether service-wide, on the file or on the builder
                // field, sends the request to CANCELLED_LOADING instead of a result broadcast.
                // Otherwise a null playlist leaves status at STALE, NOT_FOUND or ERROR_LOADING,
                // and the not-loaded broadcast carries that name.
                if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
                        && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                }
            } else if (EXPAND_PLAYLIST.equals(action)) {
                // Expansion rebuilds the current playlist with tracks taken from resources. With
                // no current playlist it ends as ERROR_EXPANDING, with neither filename nor id in
                // the error broadcast.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four IDs must name string-array resources. The default 0 names none, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(LOAD_FILENAME_EXTRA);
                    // Saving needs SAVE_AFTER_EXPANDING_EXTRA. An empty filename turns it off
                    // here, but a null one passes this check and later ends in ERROR_SAVING inside
                    // savePlaylist.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // A cancel that arrived before this point ends the request before any resource
                    // is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                                // Stored in the field before building, so a cancel arriving
                                // mid-build reaches it through onStartCommand.
                                playlistBuilder = new Playlist.PlaylistBuilder(
                                        playlist.id, playlist.name);
                            if (playlistBuilder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Only the tracks come from resources; the id, the name and these
                                // metadata fields are copied from the current playlist.
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.artworkUrl = playlist.artworkUrl;
                                playlistBuilder.genre = playlist.genre;

                                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // The builder may be cancelled while addTracks or build runs; then the result
                    // is dropped and CANCELLED_EXPANDING is reported. A null result without
                    // cancellation is ERROR_EXPANDING.
                    if (playlistBuilder == null || !playlistBuilder.isCancelled()) {
                        if (expandedPlaylist != null) {
                            // AudioService is told of the new playlist before the broadcast, and
                            // the broadcast helper also makes it current. Saving comes last, so
                            // EXPANDED is then replaced by SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);

                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST_FILE.equals(action)) {
                // Saves whatever playlist is current; savePlaylist reports a missing playlist or
                // filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(LOAD_FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            } else if (CANCEL_OPERATION.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Reads filename into a new PlaylistFile. It returns a playlist only when the read succeeded,
     * was not cancelled and passed the age check; every other path returns null with the reason in
     * status, or with LOADING left after a cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before the read, so age is measured from when the request started, not
                // from when the read finished.
                final long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // When the read is cancelled or fails, playlist stays null. A failed read sets
                // ERROR_LOADING; a cancelled one leaves LOADING.
                if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long ageMillis = now - playlistFile.timestamp;
                    // && binds tighter than ||, so a max age of 0 or less accepts any file;
                    // otherwise the age must lie between 0 and the max. With the one-day default,
                    // a file stamped 2 hours ago has age 7200000 and is FRESH. One stamped 25
                    // hours ago has age 90000000 and is STALE, as is one stamped in the future,
                    // whose age is negative.
                    if (maxAgeMillisecs <= 0 || ageMillis >= 0
                            && ageMillis <= maxAgeMillisecs) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Writes the playlist to filename through a PlaylistFile wrapper. It ends in SAVED and a saved
     * broadcast, or in ERROR_SAVING and an error broadcast carrying the filename when the playlist
     * is null, the filename is null or empty, or the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Held in the shared field while status is SAVING, which onDestroy checks so that a
            // shutdown does not flag this file cancelled.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Boolean extra read by EXPAND; together with a non-empty filename, it makes the expanded
     * playlist be saved.
     */
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.rennelin.remixlampung.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Runs on the main thread before super queues the intent, so a cancel reaches the worker's
     * current file or builder at once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_OPERATION.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state =
                            Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // The CANCEL intent is still passed to super and queued, where onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Makes the playlist current before sending, so a receiver calling getCurrentPlaylist sees it;
     * a null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);
            intent.putExtra(BROADCAST_FILENAME_EXTRA, filename);
            intent.putExtra(BROADCAST_PLAYLIST_ID_EXTRA, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries the status name so receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(BROADCAST_STATUS_EXTRA, status.name());
        intent.putExtra(BROADCAST_FILENAME_EXTRA, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);
            intent.putExtra(BROADCAST_PLAYLIST_ID_EXTRA, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(BROADCAST_FILENAME_EXTRA, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always included and gives the reason; the filename and playlist id extras
     * are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(BROADCAST_STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(BROADCAST_FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(BROADCAST_PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

}
