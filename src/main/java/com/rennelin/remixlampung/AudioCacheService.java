/*
 * Tracks the download state of audio files for one current cache file and exposes it through
 * AudioCacheApi, both to bound clients and to start intents. Downloading, loading, saving and
 * updating of other cache files are handed to separate services by intent. Their results return as
 * local broadcasts, which four inner receivers turn into status changes, AudioCache broadcasts and
 * counter updates. The receivers share several pieces of state with the API methods: the live
 * cache map, currentFileName, the saving and loading guards, the pending-download set, the
 * active-download counter and the change and save timestamps. onCreate must run first, because it
 * sets broadcastManager and registers the receivers.
 */
package com.rennelin.remixlampung;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Static registry of maps keyed by cache file name, shared by every instance in the process. It
   * stays null until the first putCacheMap, which is why getCacheMap and mergeAndDelete check it
   * for null.
   */
  private static Map<String, AudioCacheMap> cacheMaps = null;
  /**
   * Size passed to every AudioCacheMap this service creates.
   */
  static int defaultCacheSize() { return 1024; }

  LocalBroadcastManager broadcastManager;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Starts empty, so the first switchTo call takes the branch that keeps the in-memory entries
   * under the new name.
   */
  private String currentFileName = "";
  /**
   * Name of the save in flight. A second saveToDisk for the same name is dropped. The saver
   * receiver acts only on results carrying this name and resets it to "" on each outcome.
   */
  private String savingFileName;
  /**
   * Name of the load in flight. loadCacheFile drops repeat requests for it, and the loader
   * receiver matches CANCELLED, FILE_NOT_FOUND and ERROR results against it.
   */
  private String loadingFileName;
  /**
   * A cache file to load once the running save ends. The saver receiver loads it and then clears
   * it; loadCacheFile and the LOADED handler also clear it when they reach that name.
   */
  private String queuedFileName = "";
  /**
   * Stamped on every status change and after loads and merges. Compared with lastSaveMillis, it
   * decides whether the map has unsaved changes.
   */
  private long lastChangeMillis;
  private long lastSaveMillis;
  private StatusListener statusListener;
  /**
   * URIs of downloads started here or reported as DOWNLOADING. The set is set back to null
   * whenever removal empties it, so every reader checks for null first.
   */
  private Set<String> pendingDownloads;
  /**
   * Count of downloads that raised the foreground notification. When a decrement brings it to zero
   * or below, it is clamped to zero, the cache is saved if changed, and foreground mode is
   * dropped.
   */
  private int activeDownloads;

  /**
   * Turns delete results from AudioCacheMap into a DELETED broadcast, or into an ERROR broadcast
   * naming the path. onDestroy detaches it from the live map.
   */
  private AudioCacheMap.DeleteListener deleteListener =
      new AudioCacheMap.DeleteListener() {
        @Override
    public void onDeleteResult(String fileName, String filePath, boolean success) {
      if (success) {
        sendDeleted(fileName, filePath);
      } else {
        sendError(fileName,
            getString(R.string.unable_to_delete_file, filePath));
      }
    }
  };

  /**
   * Built at field initialisation so the API works before onCreate. onCreate replaces it only when
   * it is null or EMPTY_CACHE.
   */
  private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

  /**
   * Attached as statusListener to every map that becomes live. Each change stamps
   * lastChangeMillis, which makes isChanged true until the next SAVED. It then broadcasts
   * STATUS_CHANGE with the status name and the URI, and finally forwards the change to the
   * optional statusListener.
   */
  private StatusListener statusChangeListener =
      new StatusListener() {
    @Override
    public void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
      lastChangeMillis = System.currentTimeMillis();
      Intent intent =
          new Intent(
              "com.rennelin.remixlampung.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.rennelin.remixlampung.extra.STATUS", status.name());
      intent.putExtra("com.rennelin.remixlampung.extra.FILE", fileName);
      broadcastManager.sendBroadcast(intent);
      if (statusListener != null) statusListener.onStatusChanged(fileName, status);
    }
  };

  /**
   * Each call counts one more active download. Every call passes the same notification id, so
   * repeated calls replace the single foreground notification instead of adding new ones.
   */
  private void showForegroundNotification(Notification notification) {
    activeDownloads += 1;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * A null or empty name is ignored. A null map removes the entry; otherwise the map replaces any
   * map already held under that name.
   */
  public static void putCacheMap(String fileName, AudioCacheMap map) {
    if (fileName == null || fileName.length() <= 0) return;
    if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
    if (map == null) {
      cacheMaps.remove(fileName);
    } else {
      cacheMaps.put(fileName, map);
    }
  }

  /**
   * Returns null for a null or empty name, before any map was registered, or when nothing is held
   * under the name.
   */
  public static AudioCacheMap getCacheMap(String fileName) {
    return ((fileName != null && fileName.length() > 0 && cacheMaps != null)
            ? cacheMaps.get(fileName) : null);
  }

  /**
   * Writes a "notfound_" plus fileName flag into the private "AudioCacheService" preferences.
   * loadCache reads it and never asks for that file again. apply() writes the flag asynchronously.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName == null || fileName.length() <= 0) return;
    SharedPreferences preferences =
        context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (preferences == null) return;
    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null) return;
    editor.putBoolean("notfound_" + fileName, true);
    editor.apply();
  }

  /**
   * Registers the map under fileName before starting AudioCacheSaver, because the intent carries
   * only the name. A save for a name different from savingFileName overwrites the guard, so only
   * the latest save's result is acted on.
   */
  private void saveToDisk(String fileName, AudioCacheMap map) {
    if (fileName == null || fileName.length() <= 0) return;
    if (map == null) return;
    if (fileName.equals(savingFileName)) return;
    Intent intent =
        new Intent(this, AudioCacheSaver.class);
    putCacheMap(fileName, map);
    intent.putExtra("com.rennelin.remixlampung.extra.FILENAME", fileName);
    savingFileName = fileName;
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * With no registered map for fileName, a fresh map replaces the current one, is registered, and
   * the loader is asked to fill it. With a registered map, the listeners are re-pointed at this
   * service. When saveIfCurrent is set, the new or registered map absorbs the current in-memory
   * entries; otherwise switchTo has saved them first.
   */
  private void setCurrent(String fileName, boolean saveIfCurrent) {
    AudioCacheMap existing = getCacheMap(fileName);
    if (existing == null) {
      AudioCacheMap inMemory = cache;
      cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
      if (saveIfCurrent && inMemory != null) cache.absorb(inMemory);
      cache.statusListener = statusChangeListener;
      putCacheMap(fileName, cache);
      // The loader fills the map just registered. Its LOADED result for the current name calls
      // setCurrent again, and that call finds this same registered map in the else branch.
      loadCacheFile(fileName);
    } else {
      existing.deleteListener = deleteListener;
      existing.statusListener = statusChangeListener;
      // The identity check stops a map from absorbing itself, as on the LOADED call that follows
      // the first branch, where existing is already the live cache.
      if (saveIfCurrent && cache != null && existing != cache) {
        existing.absorb(cache);
      }
      cache = existing;
    }
    currentFileName = fileName;
  }

  // Takes over a cache map loaded from another file and deletes that file.
  private boolean mergeAndDelete(String fileName) {
    if (fileName == null || fileName.length() <= 0) return false;
    // The current file's map is the live cache, so merging it into itself is refused.
    if (fileName.equals(currentFileName)) return false;
    AudioCacheMap mergeFrom = getCacheMap(fileName);
    if (mergeFrom == null) return false;
    if (mergeFrom != null) {
      mergeFrom.deleteListener = deleteListener;
      mergeFrom.statusListener = statusChangeListener;
      // The loaded map takes in the live entries and becomes the live cache under the current
      // name. This moves the other file's entries into the current one.
      if (mergeFrom != cache && cache != null) mergeFrom.absorb(cache);
      cache = mergeFrom;
      putCacheMap(currentFileName, cache);
    }
    File file = getFileStreamPath(fileName);
    final String filePath = file.getAbsolutePath();
    if (file.exists()) {
      // The delete result is not acted on. The file is treated as merged either way, and the
      // not-found flag below keeps it from being loaded again.
      new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
            @Override
            public void onDeleteResult(boolean success) {
            }
          }).execute(filePath);
    }
    markNotFound(this, fileName);
    // Dropping the old name keeps the registry from resolving it to the map that now serves the
    // current file.
    if (fileName != null && fileName.length() > 0 && cacheMaps != null)
      cacheMaps.remove(fileName);
    return true;
  }

  /**
   * Writes the live map under currentFileName only when a status change came after the last
   * confirmed save.
   */
  private void saveIfChanged() {
    if (isChanged()) {
      saveToDisk(currentFileName, cache);
    }
  }

  private boolean isChanged() {
    // lastSaveMillis moves only when a matching SAVED arrives. For example, a change at 5000 and a
    // save confirmed at 4000 give true. A save still running therefore still counts as unsaved.
    return lastChangeMillis > lastSaveMillis;
  }

  /**
   * Built once and reused, on the "audio_cache" channel that onCreate creates on Android O and
   * later. Callers set the content text on each use because the builder keeps whatever was set
   * last.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(),
                                         "audio_cache");
      notificationBuilder
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Keeps the text after the last '/'. Only when there is no '/' does it use the last '\\'. For
   * example, "a/b/c.mp3" gives "c.mp3", "x\\y.ogg" gives "y.ogg", a name without separators is
   * returned unchanged, and null gives "".
   */
  static String fileNameOf(String path) {
    if (path == null) return "";
    int slash = path.lastIndexOf('/');
    if (slash < 0) slash = path.lastIndexOf('\\');
    if (slash >= 0) path = path.substring(slash + 1);
    return path;
  }

  private void saveCache(String fileName) {
    saveToDisk(fileName, cache);
  }

  private void addPendingDownload(String fileName) {
    if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
    pendingDownloads.add(fileName);
  }

  /**
   * Asks the loader for another cache file with MERGE_AND_DELETE set, so its LOADED result goes to
   * mergeAndDelete. fileName must not be null. An empty name does nothing, and files flagged as
   * not found or already current are skipped.
   */
  public void loadCache(String fileName) {
    boolean removed = false;
    if (fileName.length() > 0) {
      SharedPreferences preferences =
          getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null) {
        removed = preferences.getBoolean("notfound_" + fileName, false);
      }
      if (removed || fileName.equals(currentFileName)) return;
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.rennelin.remixlampung.extra.FILENAME", fileName);
      intent.putExtra("com.rennelin.remixlampung.extra.MERGE_AND_DELETE", true);
      startService(intent);
    }
  }

  /**
   * A repeat request for the name already loading is dropped until the loader receiver clears
   * loadingFileName. Starting a load for the queued name clears the queue so it is not loaded
   * twice.
   */
  void loadCacheFile(String fileName) {
    if (fileName == null || fileName.length() <= 0) return;
    if (fileName.equals(loadingFileName)) return;
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.rennelin.remixlampung.extra.FILENAME", fileName);
    loadingFileName = fileName;
    startService(intent);
    if (fileName.equals(queuedFileName)) queuedFileName = "";
  }

  /**
   * fileName must not be null. When there is no current name yet, the in-memory entries are
   * carried into the new file. Otherwise the current map is registered and saved under its old
   * name before setCurrent(fileName, false) switches. When cache is null, no save runs.
   */
  public void switchTo(String fileName) {
    if (fileName.length() <= 0) return;
    if (cache != null) {
      if (fileName.equals(currentFileName)) return;
      if (currentFileName == null || currentFileName.length() <= 0) {
        setCurrent(fileName, true);
        return;
      }
      putCacheMap(currentFileName, cache);
      saveCache(currentFileName);
    }
    setCurrent(fileName, false);
  }

  /**
   * These setters pass through to the live map and do nothing after onDestroy has nulled it.
   */
  public void setProgress(String filePath, int progress) {
    if (cache != null) cache.setProgress(filePath, progress);
  }

  public void setProgress(String filePath, int progress,
                          CacheItem.CacheStatus status) {
    if (cache != null) cache.setProgress(filePath, progress, status);
  }

  public void setStatus(String filePath, CacheItem.CacheStatus status) {
    if (cache != null) cache.setStatus(filePath, status);
  }

  public void setSaved(String filePath, boolean saved) {
    if (cache != null) cache.setSaved(filePath, saved);
  }

  boolean isPendingDownload(String filePath) {
    return (pendingDownloads != null && filePath != null &&
            pendingDownloads.contains(filePath));
  }

  /**
   * Returns true when the URI is already pending, already on disk, or a download was started. It
   * returns false when cache is null, the URI is null or empty, or NetworkUtils reports offline.
   */
  public boolean download(String fromUri, boolean overwrite,
                          boolean autoPlay, PendingIntent playIntent) {
    if (isPendingDownload(fromUri)) return true;
    if (cache != null && fromUri != null && fromUri.length() > 0) {
      // With overwrite false and the file present, the status becomes READY and ALREADY_IN_CACHE
      // is sent without a download. If the map knows the file but it is gone from disk, control
      // falls through to a fresh download.
      if (!overwrite && cache.hasFile(fromUri)) {
        String toPath = cache.getFilePath(fromUri);
        if (new File(toPath).exists()) {
          cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
          sendAlreadyInCache(fromUri, toPath);
          return true;
        }
      }
      if (NetworkUtils.isOnline()) {
        // The notification is posted and the counter raised only for a download that is started.
        showForegroundNotification(getNotificationBuilder()
                                   .setContentText("")
                                   .build());
        cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        // The cache directory must exist before the downloader writes into it. The temp path is
        // recorded in the map before the downloader starts.
        new File(cache.getDirectory()).mkdirs();
        String tempPath = cache.getTempPath(fromUri);
        cache.setTempPath(fromUri, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.rennelin.remixlampung.extra.FROM_URI", fromUri);
        intent.putExtra("com.rennelin.remixlampung.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.rennelin.remixlampung.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.rennelin.remixlampung.extra.AUTOPLAY", autoPlay);
        // Records which cache file was current when the download started. FileDownloaderReceiver
        // compares it with currentFileName to decide between the live map and the updater.
        intent.putExtra("com.rennelin.remixlampung.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.rennelin.remixlampung.extra.TIMESTAMP", System.currentTimeMillis());
        if (playIntent != null) intent.putExtra("com.rennelin.remixlampung.extra.AUTOPLAY_INTENT", playIntent);
        intent.putExtra("com.rennelin.remixlampung.extra.OVERWRITE", overwrite);
        // Responses typed text/html are passed to the downloader as unacceptable.
        ArrayList<String> rejectMimeTypes = new ArrayList<>();
        rejectMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.rennelin.remixlampung.extra.UNACCEPTABLE_MIME_TYPES", rejectMimeTypes);
        startService(intent);
        // Added after the start so that a repeat call for the same URI returns true at the first
        // check.
        addPendingDownload(fromUri);
        return true;
      }
    }
    return false;
  }

  /**
   * Downloads without overwrite, without autoplay and without a play intent.
   */
  public boolean queueDownload(String fileName) {
    return download(fileName, false, false, null);
  }

  /**
   * A cancel is sent only for QUEUED or DOWNLOADING items. The downloader's CANCELLED broadcast
   * then sets the status and releases the counter in FileDownloaderReceiver.
   */
  public void cancelDownload(String fromUri) {
    if (cache != null && fromUri != null && fromUri.length() > 0) {
      CacheItem.CacheStatus status = cache.getStatus(fromUri);
      if (status == CacheItem.CacheStatus.QUEUED ||
          status == CacheItem.CacheStatus.DOWNLOADING) {
        Intent intent =
            new Intent("com.rennelin.remixlampung.FileDownloader.action.CANCEL",
                       null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.rennelin.remixlampung.extra.FROM_URI", fromUri);
        intent.putExtra("com.rennelin.remixlampung.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.rennelin.remixlampung.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
      }
    }
  }

  /**
   * Proceeds only when cache exists, the URI is non-empty, NetworkUtils reports online and the map
   * has the file. In that case it returns true, even when the path is empty or the delete later
   * fails.
   */
  public boolean deleteCache(String fromUri) {
    if (cache != null && fromUri != null && fromUri.length() > 0
        && NetworkUtils.isOnline() && cache.hasFile(fromUri)) {
      final String path = cache.getFilePath(fromUri);
      if (path != null && path.length() > 0) {
        if (new File(path).exists()) {
          // On success the item is marked not saved and READY before DELETED goes out. On failure
          // only an ERROR naming the path is sent.
          new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                @Override
                public void onDeleteResult(boolean success) {
                  if (success) {
                    cache.setSaved(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    sendDeleted(fromUri, path);
                  } else {
                    sendError(
                        fromUri,
                        getString(R.string.unable_to_delete_file, path));
                  }
                }
              }).execute(path);
        } else {
          // The file is already gone, so the map is updated at once with no broadcast.
          cache.setSaved(fromUri, false);
          cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
        }
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * These lookups fall back to "", false or CacheItem.empty() once onDestroy has nulled the cache.
   */
  public String getCacheDirectory() {
    return ((cache != null) ? cache.getDirectory() : "");
  }

  public CacheItem getItem(String fileName) {
    return ((cache != null) ? cache.getItem(fileName) :
            CacheItem.empty());
  }

  public boolean isTracked(String fileName) {
    return ((cache != null) ? cache.isTracked(fileName) :
            false);
  }

  public boolean hasFile(String fileName) {
    return ((cache != null) ? cache.hasFile(fileName) :
            false);
  }

  public String getFilePath(String fileName) {
    return ((cache != null) ? cache.getFilePath(fileName) :
            "");
  }

  public String getCachedFileName(String fileName) {
    return ((cache != null) ? cache.getCachedFileName(fileName) :
            "");
  }

  void sendLoaded(String fileName) {
    Intent intent =
        new Intent(
            "com.rennelin.remixlampung.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.rennelin.remixlampung.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  void sendCancelled(String fileName) {
    Intent intent =
        new Intent(
            "com.rennelin.remixlampung.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.rennelin.remixlampung.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  void sendError(String fileName, String message) {
    Intent intent =
        new Intent(
            "com.rennelin.remixlampung.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.rennelin.remixlampung.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.rennelin.remixlampung.extra.FILE", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Generic error broadcast with an empty FILE and no ERROR_MESSAGE extra.
   */
  void sendError() {
    Intent intent =
        new Intent(
            "com.rennelin.remixlampung.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.rennelin.remixlampung.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  private void sendAlreadyInCache(String fromUri, String toPath) {
    Intent intent =
        new Intent(
            "com.rennelin.remixlampung.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.rennelin.remixlampung.extra.FROM_URI", fromUri);
    intent.putExtra("com.rennelin.remixlampung.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  void sendDownloaded(String fromUri, String toPath) {
    Intent intent =
        new Intent(
            "com.rennelin.remixlampung.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.rennelin.remixlampung.extra.FROM_URI", fromUri);
    intent.putExtra("com.rennelin.remixlampung.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  void sendDeleted(String fromUri, String filePath) {
    Intent intent =
        new Intent(
            "com.rennelin.remixlampung.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.rennelin.remixlampung.extra.FROM_URI", fromUri);
    intent.putExtra("com.rennelin.remixlampung.extra.TO_PATH", filePath);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Bound clients reach the AudioCacheApi methods through this binder.
    return new ServiceBinder<AudioCacheApi>(this);
  }

  @Override
  public void onCreate() {
    // broadcastManager is set before anything that broadcasts, because every send method uses it.
    super.onCreate();
    this.broadcastManager =
        LocalBroadcastManager.getInstance(this);
    notificationManager =
        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel is created only on Android O and later, with low importance, hidden on the lock
    // screen and without badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel =
          new NotificationChannel("audio_cache",
                                  getString(R.string.audio_manager_notification_channel),
                                  NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
      cache = new AudioCacheMap(defaultCacheSize(),
                                deleteListener);
    }
    cache.statusListener = statusChangeListener;
    // Each receiver is created and registered at most once per instance, guarded by its null
    // check; onDestroy unregisters it and sets it back to null.
    if (downloaderReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter(
            "com.rennelin.remixlampung.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.rennelin.remixlampung.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.rennelin.remixlampung.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.rennelin.remixlampung.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.rennelin.remixlampung.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter(
              "com.rennelin.remixlampung.AudioCacheSaver.broadcast.SAVED");
      intentFilter
          .addAction(
              "com.rennelin.remixlampung.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter
          .addAction(
              "com.rennelin.remixlampung.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, intentFilter);
        // Registering the saver receiver resets the saving guard from its initial null to "", so
        // no stale name blocks saves.
        savingFileName = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter(
              "com.rennelin.remixlampung.AudioCacheLoader.broadcast.LOADED");
      intentFilter
          .addAction(
              "com.rennelin.remixlampung.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter
          .addAction(
              "com.rennelin.remixlampung.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter
          .addAction(
              "com.rennelin.remixlampung.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, intentFilter);
        // The loading guard is reset the same way when the loader receiver is registered.
        loadingFileName = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter(
              "com.rennelin.remixlampung.AudioCacheUpdater.broadcast.SAVED");
      intentFilter
          .addAction(
              "com.rennelin.remixlampung.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter
          .addAction(
              "com.rennelin.remixlampung.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks Android to call onRebind when clients bind again.
    return true;
  }

  @Override
  public void onDestroy() {
    // Receivers are removed first so no result arrives while the service is torn down.
    // saveIfChanged then registers the map and starts the saver before listeners are detached and
    // cache is nulled.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    if (cache != null) {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent and its action must not be null. The START and SET_ITEM branches do nothing.
    // Every path returns START_NOT_STICKY, so Android does not recreate the service after killing
    // it.
    String action = intent.getAction();
    if (action.equals("com.rennelin.remixlampung.AudioCache.action.START")) {
    } else if (action.equals("com.rennelin.remixlampung.AudioCache.action.SAVE_CACHE")) {
      // This local shadows the field. A missing or empty FILENAME falls back to the field's
      // current name, and with ONLY_IF_CHANGED set the save runs only when isChanged() is true.
      String currentFileName =
          intent.getStringExtra("com.rennelin.remixlampung.extra.FILENAME");
      if ((currentFileName == null || currentFileName.length() == 0)
                  && this.currentFileName != null && this.currentFileName.length() > 0) {
        currentFileName = this.currentFileName;
      }
      if (intent.getBooleanExtra("com.rennelin.remixlampung.extra.ONLY_IF_CHANGED", false)) {
        if (isChanged()) saveCache(currentFileName);
      } else {
        saveCache(currentFileName);
      }
    } else if (action.equals("com.rennelin.remixlampung.AudioCache.action.LOAD_CACHE")) {
      // Same fallback to the current name, then a load that is subject to loadCacheFile's repeat
      // guard.
      String currentFileName =
          intent.getStringExtra("com.rennelin.remixlampung.extra.FILENAME");
      if ((currentFileName == null || currentFileName.length() == 0)
              && this.currentFileName != null && this.currentFileName.length() > 0) {
        currentFileName = this.currentFileName;
      }
      loadCacheFile(currentFileName);
    } else if (action.equals("com.rennelin.remixlampung.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.rennelin.remixlampung.AudioCache.action.DOWNLOAD")) {
      download(intent.getStringExtra("com.rennelin.remixlampung.extra.FROM_URI"),
          intent.getBooleanExtra("com.rennelin.remixlampung.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.rennelin.remixlampung.extra.AUTOPLAY", false),
          intent.getParcelableExtra("com.rennelin.remixlampung.extra.AUTOPLAY_INTENT"));
    } else if (action.equals("com.rennelin.remixlampung.AudioCache.action.DELETE")) {
      deleteCache(intent.getStringExtra("com.rennelin.remixlampung.extra.FROM_URI"));
    }
    return START_NOT_STICKY;
  }

  /**
   * Results count only when their FILENAME equals savingFileName. Each outcome clears the guard
   * and starts any queued load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String from;
      String action = intent.getAction();
      if ("com.rennelin.remixlampung.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        from = intent.getStringExtra("com.rennelin.remixlampung.extra.FILENAME");
        if (from != null && from.equals(savingFileName)) {
          // Stamping the save time makes isChanged false until the next status change. AudioCache
          // SAVED is then broadcast.
          lastSaveMillis = System.currentTimeMillis();
          Intent savedIntent =
              new Intent(
                  "com.rennelin.remixlampung.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.rennelin.remixlampung.extra.FILENAME", from);
          broadcastManager.sendBroadcast(savedIntent);
          savingFileName = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadCacheFile(queuedFileName);
            queuedFileName = "";
          }
        }
      } else if ("com.rennelin.remixlampung.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        from = intent.getStringExtra("com.rennelin.remixlampung.extra.FILENAME");
        if (from != null && from.equals(savingFileName)) {
          sendError();
          savingFileName = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadCacheFile(queuedFileName);
            queuedFileName = "";
          }
        }
      } else if ("com.rennelin.remixlampung.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        from = intent.getStringExtra("com.rennelin.remixlampung.extra.FILENAME");
        if (from != null && from.equals(savingFileName)) {
          sendCancelled(from);
          savingFileName = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadCacheFile(queuedFileName);
            queuedFileName = "";
          }
        }
      }
    }
  }

  /**
   * Routes loader results. Merge loads go to mergeAndDelete, and plain loads are applied only when
   * they belong to the current file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String from;
      String action = intent.getAction();
      if ("com.rennelin.remixlampung.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        from = intent.getStringExtra("com.rennelin.remixlampung.extra.FILENAME");
        if (from != null && from.length() > 0) {
          if (intent.getBooleanExtra("com.rennelin.remixlampung.extra.MERGE_AND_DELETE", false)) {
            // A successful merge stamps a change, so the merged entries are written by the next
            // saveIfChanged.
            if (mergeAndDelete(from)) {
              lastChangeMillis = System.currentTimeMillis();
              sendLoaded(from);
            }
          } else {
            if (from.equals(currentFileName)) {
              // With saveIfCurrent true, setCurrent re-attaches listeners to the registered map
              // and, when that map is a different object from the live cache, absorbs the live
              // entries into it before making it current.
              setCurrent(from, true);
              if (from.equals(queuedFileName)) queuedFileName = "";
              lastChangeMillis = System.currentTimeMillis();
              sendLoaded(from);
              loadingFileName = "";
            }
          }
        }
      } else if ("com.rennelin.remixlampung.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        from = intent.getStringExtra("com.rennelin.remixlampung.extra.FILENAME");
        if (from != null && from.equals(loadingFileName)) {
          sendCancelled(from);
          loadingFileName = "";
        }
      } else if ("com.rennelin.remixlampung.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        from = intent.getStringExtra("com.rennelin.remixlampung.extra.FILENAME");
        // A missing merge source is flagged so loadCache never asks for it again. A missing plain
        // load sends a generic error only if it matches the load in flight.
        if (intent.getBooleanExtra("com.rennelin.remixlampung.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, from);
        } else {
          if (from != null && from.equals(loadingFileName)) {
            sendError();
            loadingFileName = "";
          }
        }
      } else if ("com.rennelin.remixlampung.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        from = intent.getStringExtra("com.rennelin.remixlampung.extra.FILENAME");
        // Errors from merge loads are not reported. Only a failure of the load in flight sends a
        // generic error.
        if (!intent.getBooleanExtra("com.rennelin.remixlampung.extra.MERGE_AND_DELETE", false)
            && from != null && from.equals(loadingFileName)) {
          sendError();
          loadingFileName = "";
        }
      }
    }
  }

  /**
   * Handles results from AudioCacheUpdater, which records downloads finished for cache files that
   * were not current. KEY carries the URI and PATH the destination.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String from;
      String to;
      String action = intent.getAction();
      if ("com.rennelin.remixlampung.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        from = intent.getStringExtra("com.rennelin.remixlampung.extra.KEY");
        if (from != null && from.length() > 0) {
          to = intent.getStringExtra("com.rennelin.remixlampung.extra.PATH");
          // The play intent runs only when AUTOPLAY is set and the intent is present. A cancelled
          // PendingIntent is skipped.
          if (intent.getBooleanExtra("com.rennelin.remixlampung.extra.AUTOPLAY", false)) {
            PendingIntent playIntent =
              intent.getParcelableExtra(
                  "com.rennelin.remixlampung.extra.AUTOPLAY_INTENT");
            if (playIntent != null) {
              try {
                playIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // Ignored.
              }
            }
          }
          // Only a pending URI releases the counter. Other URIs still get DOWNLOADED, but
          // activeDownloads is left alone.
          if (isPendingDownload(from)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(from);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            sendDownloaded(from, to);
            activeDownloads -= 1;
            // For example, with one active download the count drops to 0. The cache is saved if
            // changed and stopForeground(true) removes the notification. A count pushed below zero
            // is clamped back to 0.
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            sendDownloaded(from, to);
          }
        }
      } else if ("com.rennelin.remixlampung.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        from = intent.getStringExtra("com.rennelin.remixlampung.extra.KEY");
        // Cancelled or failed updates only release a pending URI and the counter; no broadcast is
        // sent.
        if (from != null && from.length() > 0 && isPendingDownload(from)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(from);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          activeDownloads -= 1;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if ("com.rennelin.remixlampung.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        from = intent.getStringExtra("com.rennelin.remixlampung.extra.KEY");
        if (from != null && from.length() > 0 && isPendingDownload(from)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(from);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          activeDownloads -= 1;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * A broadcast is accepted when the download was started under the current cache file or when the
   * live map tracks the URI. The DOWNLOADING test stands apart from the else-if chain, but since
   * the actions differ, at most one branch runs.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String fromUri = "";
      String toPath = "";
      String error = "";
      String action = intent.getAction();
      String audioCacheFileName =
          intent.getStringExtra("com.rennelin.remixlampung.extra.AUDIO_CACHE_FILENAME");
      boolean downloadIsCurrent =
          (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));
      if ("com.rennelin.remixlampung.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        fromUri = intent.getStringExtra("com.rennelin.remixlampung.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (downloadIsCurrent || cache.isTracked(fromUri))) {
          toPath =
              intent.getStringExtra("com.rennelin.remixlampung.extra.TO_PATH");
          cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
          // Recording the URI as pending here also covers downloads started outside this service.
          addPendingDownload(fromUri);
          Intent downloadingIntent =
              new Intent(
                  "com.rennelin.remixlampung.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("com.rennelin.remixlampung.extra.FROM_URI", fromUri);
          downloadingIntent.putExtra("com.rennelin.remixlampung.extra.TO_PATH", toPath);
          broadcastManager.sendBroadcast(downloadingIntent);
        }
      }
      if ("com.rennelin.remixlampung.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        fromUri = intent.getStringExtra("com.rennelin.remixlampung.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // The item is marked saved and DOWNLOADED, and autoplay runs if requested. wasPending is
          // taken before the URI leaves the set, so the counter drops once per counted download.
          if (downloadIsCurrent || cache.isTracked(fromUri)) {
            toPath =
                intent.getStringExtra("com.rennelin.remixlampung.extra.TO_PATH");
            cache.setSaved(fromUri, true);
            cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
            if (intent.getBooleanExtra("com.rennelin.remixlampung.extra.AUTOPLAY", false)) {
              PendingIntent playIntent =
                  intent.getParcelableExtra(
                      "com.rennelin.remixlampung.extra.AUTOPLAY_INTENT");
              if (playIntent != null) {
                try {
                  playIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // Ignored.
                }
              }
            }
            boolean wasPending = downloadIsCurrent || isPendingDownload(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            sendDownloaded(fromUri, toPath);
            if (wasPending) {
              activeDownloads -= 1;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          if (!downloadIsCurrent) {
            // The download belongs to another cache file; let the updater record it there.
            toPath =
                intent.getStringExtra("com.rennelin.remixlampung.extra.TO_PATH");
            // The handoff to the updater needs a cache file name, a URI and a path; if any of them
            // is empty, it returns.
            if (audioCacheFileName == null || audioCacheFileName.length() <= 0
                || fromUri == null || fromUri.length() <= 0
                || toPath == null || toPath.length() <= 0) return;
            Intent updateIntent =
                new Intent("com.rennelin.remixlampung.AudioCacheUpdater.action.SET_DOWNLOADED",
                           null, getApplicationContext(), AudioCacheUpdater.class);
            // All downloader extras are copied first. The explicit puts after them then override
            // the cache name, KEY and PATH.
            if (intent != null) updateIntent.putExtras(intent.getExtras());
            updateIntent.putExtra("com.rennelin.remixlampung.extra.AUDIO_CACHE_FILENAME",
                audioCacheFileName);
            updateIntent.putExtra("com.rennelin.remixlampung.extra.KEY", fromUri);
            updateIntent.putExtra("com.rennelin.remixlampung.extra.PATH", toPath);
            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
          }
        }
      } else if ("com.rennelin.remixlampung.FileDownloader.broadcast.PROGRESS".equals(action)) {
        fromUri = intent.getStringExtra("com.rennelin.remixlampung.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (downloadIsCurrent || cache.isTracked(fromUri))) {
          // The (int) casts keep only the low 32 bits, so byte counts map directly only below
          // 2147483648. The content text is the file name taken from TO_PATH.
          long progressBytes =
              intent.getLongExtra("com.rennelin.remixlampung.extra.PROGRESS_BYTES", 0);
          long totalBytes =
              intent.getLongExtra("com.rennelin.remixlampung.extra.TOTAL_BYTES", 0);
          toPath =
              intent.getStringExtra("com.rennelin.remixlampung.extra.TO_PATH");
          String statusText =
              (toPath != null ? fileNameOf(toPath) : "");
          Notification notification =
              getNotificationBuilder()
                  .setContentText(statusText)
                  .setProgress((int)totalBytes, (int)progressBytes, false)
                  .build();
          // Posting under the foreground notification's id updates that notification in place with
          // the new progress.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.rennelin.remixlampung.FileDownloader.broadcast.CANCELLED".equals(action)) {
        fromUri = intent.getStringExtra("com.rennelin.remixlampung.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (downloadIsCurrent || cache.isTracked(fromUri))) {
          // The status becomes CANCELLED. The counter is released only for a current-file or
          // pending download, using the same clamp-save-stop sequence as a completed download.
          cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
          if (downloadIsCurrent || isPendingDownload(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            activeDownloads -= 1;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.rennelin.remixlampung.FileDownloader.broadcast.ERROR".equals(action)) {
        fromUri = intent.getStringExtra("com.rennelin.remixlampung.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (downloadIsCurrent || cache.isTracked(fromUri))) {
          // The status becomes ERROR before the error is reported.
          cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
          error =
              intent.getStringExtra("com.rennelin.remixlampung.extra.ERROR_MESSAGE");
          // The error text goes out as ERROR_MESSAGE with the URI as FILE. With no text, the
          // generic error with an empty FILE is sent.
          if (error != null && error.length() > 0) {
            sendError(fromUri, error);
          } else {
            sendError();
          }
          // As with cancellation, only a current-file or pending download releases the counter and
          // may end foreground mode.
          if (downloadIsCurrent || isPendingDownload(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            activeDownloads -= 1;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
}
