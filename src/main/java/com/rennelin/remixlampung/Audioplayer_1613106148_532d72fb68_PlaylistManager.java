/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a playlist file, rejects it when
 * it is older than the allowed age, and makes it the static current playlist. An expand rebuilds
 * the current playlist with extra tracks taken from string-array resources and can then save it. A
 * save writes the current playlist to a file. Each step's status is kept both in a field and in
 * private shared preferences, so the static helpers can read it from any context.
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

public class Audioplayer_1613106148_532d72fb68_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.rennelin.remixlampung.Audioplayer_1613106148_532d72fb68.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.rennelin.remixlampung.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.rennelin.remixlampung.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.rennelin.remixlampung.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.rennelin.remixlampung.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rennelin.remixlampung.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.rennelin.remixlampung.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennelin.remixlampung.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = "com.rennelin.remixlampung.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.rennelin.remixlampung.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * Static so it outlives each service instance, because an IntentService stops once its queue
	 * is empty; set after a successful load or expand and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and write or read these
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	/**
	 * Assigned in onCreate; every broadcast helper relies on it being set before any intent is
	 * handled.
	 */
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Builds an explicit load intent for this service; without the max-age extra, onHandleIntent
	 * would fall back to one day (86400000 ms).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613106148_532d72fb68_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
	}
	
	/**
	 * Returns the playlist only when the file loads, is not cancelled, has not failed and is fresh
	 * enough; every other path returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
	    
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long timeNow = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// On cancel or failure, null is returned. A failure sets ERROR_LOADING; on cancel
				// the status stays as the caller set it.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// loading has been cancelled or something went wrong
					if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms ago, age
					// 90000000 exceeds the limit and gives STALE; a timestamp in the future gives
					// a negative age and is also STALE.
					long age = timeNow - playlistFile.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it as
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so callers need no running service instance;
	 * gives UNKNOWN when the preferences or the STATUS key are absent.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.rennelin.remixlampung.Audioplayer_1613106148_532d72fb68.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
	 * broadcast; success returns early after broadcasting the save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for invalid input or when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field used by the broadcasts and persists it with a synchronous commit, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		savePreference("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The preferences file name must match the one readStatus uses, or the static status checks
	 * would always see UNKNOWN.
	 */
	private void savePreference(String preference, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.rennelin.remixlampung.Audioplayer_1613106148_532d72fb68.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(preference, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers set the error status first, because the status extra is read from the field;
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// the current status tells which error occurred
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they reflect the last status written even when no
	 * instance of the service is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Audioplayer_1613106148_532d72fb68_PlaylistManager() {
		super("Audioplayer_1613106148_532d72fb68_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * If the service is destroyed mid-work, an unfinished load and an unfinished expand are marked
	 * cancelled; while the status is SAVING, playlistFile holds a save and is left alone.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isLoading() || playlistFile.isPending()) {
				// cancel loading
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			} 
		}
		
		if (expander != null) {
			if (expander.isExpanding() || expander.isPending()) {
				// cancel expanding
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit (86400000 ms).
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked after loading because onStartCommand can set these flags
				// on the main thread at any time; even a playlist that did load is then discarded.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load, so a failed load
						// keeps the previous playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reads the static once so the rest of the expand works on one playlist even if it
				// is replaced meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String id = oldPlaylist.id;
				// Callers must supply all four string-array resource ids; each is read with
				// getStringArray below.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when the flag is set and the filename is not the empty
				// string; a null filename passes here but savePlaylist then reports ERROR_SAVING.
				final boolean saveFile = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// An earlier cancel request on this instance stops the expand before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else {
					if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new builder keeps the old playlist's id and name, and the four
							// fields below copy its other metadata.
							this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								this.expander.description = oldPlaylist.description;
								this.expander.artworkUrl = oldPlaylist.artworkUrl;
								this.expander.author = oldPlaylist.author;
								this.expander.genre = oldPlaylist.genre;
								playlist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}					
				}
				
				// The builder may be cancelled from the main thread while addTracks and build run,
				// so the result is dropped in that case.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				
				if (playlist != null) {
					// EXPANDED is set before the broadcast; if a save follows, savePlaylist moves
					// the status on to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist; currentPlaylist is switched below.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveFile) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
		        // NOP -- the work is done in onStartCommand()
		        // which gets called before onHandleIntent()
			}
		}
	}
	
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
     * work already running in onHandleIntent.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	if (intent != null) {
    		if (ACTION_CANCEL.equals(intent.getAction())) {
				// The flag is never reset, so any later load or expand handled by this same
				// instance also reports as cancelled.
				cancelled = true;			
    			if (playlistFile != null) {
    				// cancel loading
    				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;			
    			}
    			if (expander != null) {
    				// cancel expanding
    				expander.cancel();			
    			}
    			// stopSelf() without a start id stops the whole service, which leads to onDestroy.
    			stopSelf();	
    		}
    	}
    	// The superclass queues every intent, cancel included, for onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
	}
}
