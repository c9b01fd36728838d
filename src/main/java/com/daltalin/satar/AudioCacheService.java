package com.daltalin.satar;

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

/**
 * Keeps one cache map per cache filename, tracks downloads started here and runs in the foreground
 * while any of them are active. Work is passed to other services by intent, and their results come
 * back as local broadcasts to the receivers below.
 */
public class AudioCacheService extends Service implements PendingLoad {

    LocalBroadcastManager localBroadcastManager;
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    String currentFileName = "";
    private NotificationCompat.Builder notificationBuilder;
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    private Set<String> pendingDownloads;

    private String savingFileName;

    private String loadingFileName;

    /**
     * Pending filename to load once we're done saving.
     */
    private String pendingLoadFileName = "";

    private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;

  /**
   * Static, so registered maps outlive a single service instance. It is a ConcurrentHashMap
   * because other services read it by filename.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Listen for status changes.
   */
  private PendingLoad.StatusListener statusListener;

  /**
   * Stores the AudioCacheMap instance associated with a filename in a static
   * map, or removes the entry if no map is given.
   * @param fileName Filename
   * @param map AudioCacheMap instance
   */
  public static void registerCacheMap(String fileName, AudioCacheMap map) {
    // Null or empty filenames are ignored, both for storing and for removal.
    if (fileName != null && fileName.length() > 0) {
      // Created lazily on the first registration. getCacheMap returns null until then.
      if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      if (cacheMaps != null) {
        if (map != null) cacheMaps.put(fileName, map);
        else cacheMaps.remove(fileName);
      }
    }
  }

  /**
   * Gets the cache map for a filename.
   * @param fileName Filename
   * @return AudioCacheMap instance if found or null if not found.
   */
  public static AudioCacheMap getCacheMap(String fileName) {
    AudioCacheMap result = null;
    if (fileName != null && fileName.length() > 0) {
      if (cacheMaps != null) result = cacheMaps.get(fileName);
    }
    return result;
  }

  /**
   * Marks a filename as not found in the shared preferences.
   * @param context Application context
   * @param fileName Filename
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          // One boolean per filename, stored under the "notfound_" prefix in the
          // "AudioCacheService" preferences file.
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Checks if a filename is marked as not found.
   * @param context Application context
   * @param fileName Filename
   * @return True if we've marked a file as not found
   */
  static boolean isMarkedNotFound(Context context, String fileName) {
    boolean result = false;
    // fileName must be non-null here, unlike markNotFound, which checks for null.
    if (fileName.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        result = prefs.getBoolean("notfound_" + fileName, false);
      }
    }
    return result;
  }

  /**
   * Checks whether the cache has changed since it was last saved.
   */
  private boolean hasUnsavedChanges() {
    // Both times are wall-clock milliseconds. Before any change, both are 0, which reads as
    // unchanged.
    return (lastChangeTime > lastSaveTime);
  }

  /**
   * Returns a NotificationCompat.Builder configured for download notifications.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      // This channel id must match the one created in onCreate for Android O and later.
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new binder wrapping this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Local broadcast manager
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Notification manager
    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

    // Notification channel, used in Oreo
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

      // Low importance, no lights, no vibration, no badge and hidden on the lock screen, so
      // download progress stays quiet.
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);

      notificationManager.createNotificationChannel(channel);
    }

    // Create the initial cache map for the current file
    if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP ) {
      cacheMap = new AudioCacheMap(deleteCallback);
    }

    // Set the status callback for the cache map
    cacheMap.onStatusCallback = cacheStatusCallback;

    // Register the file downloader receiver
    if (downloaderReceiver == null ) {
      IntentFilter filter = new IntentFilter("com.daltalin.satar.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.daltalin.satar.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.daltalin.satar.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.daltalin.satar.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.daltalin.satar.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null ) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    // Register the save completed receiver
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.daltalin.satar.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.daltalin.satar.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.daltalin.satar.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // Save and load tracking are reset whenever their receivers are registered.
        savingFileName = "";
      }
    }

    // Register the load completed receiver
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.daltalin.satar.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.daltalin.satar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.daltalin.satar.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.daltalin.satar.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFileName = "";
      }
    }

    // Register the updater complete receiver
    if (updaterReceiver == null ) {
      IntentFilter filter = new IntentFilter("com.daltalin.satar.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.daltalin.satar.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.daltalin.satar.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null ) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Unregister the receivers
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // The receivers are already unregistered at this point. So the saver's broadcast for this save
    // is not handled here, and savingFileName and lastSaveTime are not updated by it.
    saveIfChanged();

    // Detach the callbacks from the cache map
    if (cacheMap != null) {
      // The callbacks are detached because the map may stay reachable through the static cacheMaps
      // after this service is gone.
      cacheMap.onStatusCallback = null;
      cacheMap.onDeleteCallback = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  /**
   * Adds a file to the pending-downloads list, which keeps track of
   * all active downloads.
   * @param fromUri Item URI
   */
  private void addPendingDownload(String fromUri) {
    if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
    pendingDownloads.add(fromUri);
  }

  /**
   * Callback for when items are deleted from the cache.
   */
  private AudioCacheMap.DeleteCallback deleteCallback = (fromUri, filePath, success) -> {
    if (success) broadcastDeleted(fromUri, filePath);
    else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
  };

  /**
   * Field initializers run in source order, so this line must stay below deleteCallback. Placed
   * above it, the map would be built with a null delete callback.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

  /**
   * Callback for when a cache item status changes.
   */
  private PendingLoad.StatusListener cacheStatusCallback = (fromUri, status) -> {
    lastChangeTime = System.currentTimeMillis();

    // Broadcast via local broadcast manager
    Intent intent = new Intent();
    intent.setAction("com.daltalin.satar.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daltalin.satar.extra.STATUS", status.name());
    intent.putExtra("com.daltalin.satar.extra.FILE", fromUri);
    localBroadcastManager.sendBroadcast(intent);

    // Notify the listener
    if (statusListener != null ) statusListener.onStatusChanged(fromUri, status);
  };

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again.
    return true;
  }

  /**
   * Saves the cache if it has changed since it was last saved.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      startSave(currentFileName, cacheMap);
    }
  }

  /**
   * Broadcasts that a file was downloaded.
   * @param fromUri Item URI
   * @param toPath Path of the downloaded file
   */
  void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.daltalin.satar.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daltalin.satar.extra.FROM_URI", fromUri);
    intent.putExtra("com.daltalin.satar.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Starts saving the cache to a file.
   * @param fileName Output filename
   * @param map Cache map to save
   */
  private void startSave(String fileName, AudioCacheMap map) {
    if (fileName != null && fileName.length() > 0 && map != null ) {
      // A save for the same filename that is still running is not started twice. savingFileName is
      // cleared only by the saver's SAVED, CANCELLED or ERROR broadcast.
      if (!fileName.equals(savingFileName) ) {
        final String PARAM_FILENAME = "com.daltalin.satar.extra.FILENAME";
        Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered before the saver starts, so the saver can look it up by filename
        // through getCacheMap.
        registerCacheMap(fileName, map);
        serviceIntent.putExtra(PARAM_FILENAME, fileName);
        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service, so the saver must call startForeground soon after
        // starting on Android O and later.
        ContextCompat.startForegroundService(this, serviceIntent);
      }
    }
  }

  /**
   * Starts saving the current cache map to a file.
   * @param fileName Filename to save to
   */
  final void saveCache(String fileName) {
    startSave(fileName, cacheMap);
  }

  /**
   * Starts loading the cache for a file unless that file is already
   * being loaded; while a save runs, the load waits until the save ends.
   * @param fileName Filename to load
   */
   void loadFile(String fileName) {
    if (fileName != null && fileName.length() > 0 ) {
      // While a save runs, the load waits for it; the saver receiver starts it afterwards.
      if (savingFileName != null && savingFileName.length() > 0) pendingLoadFileName = fileName;
      // A load already running for this filename is not restarted. loadingFileName is cleared by
      // the loader's broadcasts.
      else if (!fileName.equals(loadingFileName) ) {
        final String PARAM_FILENAME = "com.daltalin.satar.extra.FILENAME";
        Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
        serviceIntent.putExtra(PARAM_FILENAME, fileName);
        loadingFileName = fileName;
        startService(serviceIntent);
        // A pending load for this file is satisfied now, so the saver receiver will not start it a
        // second time.
        if( fileName.equals(pendingLoadFileName) ) pendingLoadFileName = "";
      }
    }
  }

  /**
   * Broadcasts a plain-text error.
   * @param fromUri Item URI
   * @param message Error message
   */
  void broadcastErrorMessage(String fromUri, String message) {
    Intent intent = new Intent();
    intent.setAction("com.daltalin.satar.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daltalin.satar.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.daltalin.satar.extra.FILE", fromUri);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Called when there's a generic error.
   */
  final void broadcastGenericError() {
    Intent intent = new Intent();
    intent.setAction("com.daltalin.satar.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daltalin.satar.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.daltalin.satar.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daltalin.satar.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.daltalin.satar.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daltalin.satar.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Called when a file is marked as deleted.
   * @param fromUri Item URI
   * @param toPath Full path to file
   */
  void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.daltalin.satar.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daltalin.satar.extra.FROM_URI", fromUri);
    intent.putExtra("com.daltalin.satar.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Switches to a new file, loading its cache entries if no map is
   * registered for it yet.
   * @param fileName Filename to switch to
   * @param reload If true, merge the current cache map into the registered one.
   */
   void switchToFile(String fileName, boolean reload) {
    // A map that is already registered is reused. Otherwise a new empty map is registered and
    // filled asynchronously by the loader.
    AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
    if( cache == null ) {
      cacheMap = new AudioCacheMap(deleteCallback);
      cacheMap.onStatusCallback = cacheStatusCallback;
      AudioCacheService.registerCacheMap(fileName, cacheMap);
      loadFile(fileName);
    } else {
      cache.onDeleteCallback = deleteCallback;
      cache.onStatusCallback = cacheStatusCallback;
      // With reload, entries of the map in use are merged into the registered one before it takes
      // over. Nothing is merged when both are the same instance.
      if( reload && cacheMap != null && cache != cacheMap ) {
        cache.merge(cacheMap);
      }
      cacheMap = cache;
    }
    // Set last, so both a fresh map and a reused map end up bound to this filename.
    currentFileName = fileName;
  }

  /**
   * Detaches this service's callbacks from a file's map. The map stays registered, so a save that
   * is still running for that file finds it.
   * @param fileName Filename
   */
  void closeCache(String fileName) {
    AudioCacheMap map = getCacheMap(fileName);
    if (map != null) {
      map.onStatusCallback = null;
      map.onDeleteCallback = null;
    }
  }

  /**
   * Stores the playback position of an item; it is saved with the cache file.
   * @param fromUri Item URI
   * @param positionMs Position in milliseconds
   */
  public void setPlaybackPosition(String fromUri, int positionMs) {
    if (cacheMap != null ) {
      cacheMap.updatePlaybackPosition(fromUri, positionMs);
      lastChangeTime = System.currentTimeMillis();
    }
  }

  /**
   * Gets the cache item associated with a URL.
   * @param fromUri Item URI
   * @return CacheItem instance, or an empty CacheItem if no entry could be found.
   */
  public CacheItem getItem(String fromUri) {
    CacheItem result;
    if (cacheMap != null ) result = cacheMap.getItem(fromUri);
    else result = CacheItem.empty();
    return result;
  }

  /**
   * Called to set the current download progress for an item.
   * @param fromUri Item URI
   * @param progressPercent Progress
   */
  public void setProgress(String fromUri, int progressPercent) {
    if (cacheMap != null ) cacheMap.updateProgress(fromUri, progressPercent);
  }

  /**
   * Called to update the status of a cache item.
   * @param fromUri Item URI
   * @param status New status
   */
  public void setStatus(String fromUri, CacheItem.CacheItemState status) {
    if (cacheMap != null ) cacheMap.updateStatus(fromUri, status);
  }

  /**
   * Called to update the completed flag for a cache items.
   * @param fromUri Item URI
   * @param completed Downloaded status; true for complete.
   */
  public void setCompleted(String fromUri, boolean completed) {
    if (cacheMap != null ) cacheMap.updateCompleted(fromUri, completed);
  }

  /**
   * Starts downloading a file.
   * @param fromUri URI to download from
   * @param overwrite Overwrite existing files; otherwise if the file exists
   *                  on disk and is marked downloaded in cacheMap it will not
   *                  be downloaded again.
   * @return True if the download is pending, the file exists or the download
   * was started. Returns false if the cache isn't initialized or the download
   * wasn't started.
   */
  public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

    // Don't do anything if this is already pending download
    if (isPendingDownload(fromUri)) return true;

    boolean result = false;

    // Run in the foreground with a download notification
    Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
    // The count and the foreground start apply to every call that gets past the pending check.
    // That includes calls that find the file already cached and calls that return false. The
    // receivers bring the count of a queued download back down, a call that queues nothing does
    // so at its end, and the foreground state stops when it reaches zero.
    activeDownloadCount++;
    // Uses the same notification id that the progress updates in FileDownloaderReceiver post to,
    // so those updates replace this notification.
    startForeground(R.id.audio_download_notification, notification);

    if (cacheMap != null && fromUri != null && fromUri.length() > 0 ) {

      // Unless overwriting, skip items that are downloaded and exist on disk
      boolean fileExists = false;
      // With overwrite false, an item marked downloaded whose file still exists on disk is
      // reported ready and not fetched again.
      if (!overwrite && cacheMap.isDownloaded(fromUri)) {
        String fileName = cacheMap.getFilePath(fromUri);
        File file = new File(fileName);
        fileExists = file.exists();
          if( fileExists ) {
              cacheMap.updateStatus(fromUri, CacheItem.CacheItemState.READY);
              Intent intent = new Intent();
              intent.setAction("com.daltalin.satar.AudioCache.broadcast.ALREADY_IN_CACHE");
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              intent.putExtra("com.daltalin.satar.extra.FROM_URI", fromUri);
              intent.putExtra("com.daltalin.satar.extra.TO_PATH", fileName);
              localBroadcastManager.sendBroadcast(intent);
              result = true;
          }
      }

      // No download is queued when the network policy disallows it, and the method then returns
      // false.
      if (result == false && NetworkPolicy.isAllowed() ) {

        // Add a new entry to the cache map
        cacheMap.updateStatus(fromUri, CacheItem.CacheItemState.QUEUED);

        // Create the folder if needed
        File targetFolder = new File(cacheMap.getFolderPath());
        targetFolder.mkdirs();
        String suggestedFileName = cacheMap.suggestFileName(fromUri);
        // The item is added before the intent is built, so getFilePath below returns the suggested
        // path.
        cacheMap.addItem(fromUri, suggestedFileName);

        final String EXTRA_FROM_URI = "com.daltalin.satar.extra.FROM_URI";
        final String EXTRA_TO_PATH = "com.daltalin.satar.extra.TO_PATH";
        final String EXTRA_OVERWRITE = "com.daltalin.satar.extra.OVERWRITE";
        final String EXTRA_ACCEPT_HEADER = "com.daltalin.satar.extra.ACCEPT_HEADER";
        final String EXTRA_AUTOPLAY = "com.daltalin.satar.extra.AUTOPLAY";
        final String EXTRA_AUDIO_CACHE_FILENAME = "com.daltalin.satar.extra.AUDIO_CACHE_FILENAME";
        final String EXTRA_TIMESTAMP = "com.daltalin.satar.extra.TIMESTAMP";
        final String EXTRA_AUTOPLAY_INTENT = "com.daltalin.satar.extra.AUTOPLAY_INTENT";
        final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.daltalin.satar.extra.UNACCEPTABLE_MIME_TYPES";

        // Start the file downloader service
        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
        i.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        i.putExtra(EXTRA_AUTOPLAY, autoplay);
        i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if( autoplayIntent != null ) i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        // The downloader always receives false. Here, overwrite only decides whether the
        // cached-file shortcut above is skipped.
        i.putExtra(EXTRA_OVERWRITE, false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // HTML responses are rejected, so an error page is not stored as audio.
        unacceptableMimeTypes.add("text/html");
        i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

        startService(i);

        // Remember the pending download
        addPendingDownload(fromUri);

        result = true;
      }
    }
    if (!isPendingDownload(fromUri) && --activeDownloadCount <= 0) {
      activeDownloadCount = 0;
      stopForeground(true);
    }
    return result;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    final String ACTION_START                = "com.daltalin.satar.AudioCache.action.START";
    final String ACTION_SAVE_CACHE           = "com.daltalin.satar.AudioCache.action.SAVE_CACHE";
    final String ACTION_LOAD_CACHE           = "com.daltalin.satar.AudioCache.action.LOAD_CACHE";
    final String ACTION_SET_ITEM             = "com.daltalin.satar.AudioCache.action.SET_ITEM";
    final String ACTION_DOWNLOAD             = "com.daltalin.satar.AudioCache.action.DOWNLOAD";
    final String ACTION_DELETE               = "com.daltalin.satar.AudioCache.action.DELETE";
    final String EXTRA_FILENAME = "com.daltalin.satar.extra.FILENAME";
    final String EXTRA_ONLY_IF_CHANGED       = "com.daltalin.satar.extra.ONLY_IF_CHANGED";
    final String EXTRA_FROM_URI = "com.daltalin.satar.extra.FROM_URI";
    final String EXTRA_OVERWRITE = "com.daltalin.satar.extra.OVERWRITE";
    final String EXTRA_AUTOPLAY = "com.daltalin.satar.extra.AUTOPLAY";
    final String EXTRA_AUTOPLAY_INTENT = "com.daltalin.satar.extra.AUTOPLAY_INTENT";

    // Every intent must carry an action. Unknown actions fall through and are ignored.
    String action = intent.getAction();
    if (action.equals(ACTION_START)) {
      // Nothing to do; the service is running
    } else if (action.equals(ACTION_SAVE_CACHE) ) {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // With no filename given, the current cache file is used. If neither is set, startSave
      // ignores the request.
      if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        filename = currentFileName;
      }
      boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
      // With ONLY_IF_CHANGED set, the save happens only when a change is newer than the last
      // completed save.
      if( onlyIfChanged == false || hasUnsavedChanges() ) saveCache(filename);

    } else if (action.equals(ACTION_LOAD_CACHE) ) {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        filename = currentFileName;
      }
      loadFile(filename);
    } else if (action.equals(ACTION_SET_ITEM) ) {
      // Not handled
    } else if (action.equals(ACTION_DOWNLOAD) ) {
      String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
      boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
      PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
      startDownload(fromUri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals(ACTION_DELETE) ) {
      String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      delete(fromUri);
    }
    // START_NOT_STICKY, so the system does not recreate the service with a null intent after
    // killing it.
    return START_NOT_STICKY;
  }

  /**
   * Checks if an item is pending download.
   * @param fromUri Item URI
   * @return Returns true if this file is pending download.
   */
  boolean isPendingDownload(String fromUri) {
    // Null-safe for both the list and the argument.
    return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
  }

  /**
   * Receiver for listening to audio_cache updater broadcasts, which are sent
   * once the updater has stored a downloaded file in a cache file.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String EXTRA_KEY = "com.daltalin.satar.extra.KEY";
      final String EXTRA_PATH = "com.daltalin.satar.extra.PATH";
      final String EXTRA_AUTOPLAY                   = "com.daltalin.satar.extra.AUTOPLAY";
      final String EXTRA_AUTOPLAY_INTENT            = "com.daltalin.satar.extra.AUTOPLAY_INTENT";

      final String BROADCAST_SAVED     = "com.daltalin.satar.AudioCacheUpdater.broadcast.SAVED";
      final String BROADCAST_ERROR    = "com.daltalin.satar.AudioCacheUpdater.broadcast.ERROR";
      final String BROADCAST_CANCELLED = "com.daltalin.satar.AudioCacheUpdater.broadcast.CANCELLED";

      String action = intent.getAction();
      if (BROADCAST_SAVED.equals(action) ) {
        String fromUri = intent.getStringExtra(EXTRA_KEY);
        if (fromUri != null && fromUri.length() > 0 ) {
          String toPath = intent.getStringExtra(EXTRA_PATH);
          boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
          // The autoplay intent is sent before the bookkeeping below. A cancelled PendingIntent is
          // ignored.
          if (autoPlay == true) {
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoPlayIntent != null) {
              try {
                autoPlayIntent.send();
              } catch (PendingIntent.CanceledException e) {}
            }
          }

          // If the item was pending, remove it from the pending list
          // and update the download count.
          if (isPendingDownload(fromUri)) {

            // Remove from the pending queue and delete the pending list if empty
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              // The list is dropped when empty. isPendingDownload treats a null list as containing
              // nothing.
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }

            // This is one of our downloads, so broadcast for the UI
            broadcastDownloaded(fromUri, toPath);

            // Decrement active download count, and when the last one
            // completes stop foreground service and save the cache.
            activeDownloadCount--;
            // Clamped at zero so that extra completion broadcasts cannot leave the count negative
            // for the next download.
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            // broadcast this also, though it is an out-of-service item
            broadcastDownloaded(fromUri, toPath);
          }
        }
      } else if (BROADCAST_CANCELLED.equals(action) ) {
        String fromUri = intent.getStringExtra(EXTRA_KEY);
        if (fromUri != null && fromUri.length() > 0 ) {
          if (isPendingDownload(fromUri)) {

            // Remove from the pending queue and delete the pending list if empty
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }

            // Stop foreground service and save the cache if this
            // was the last entry.
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if (BROADCAST_ERROR.equals(action) ) {
        String fromUri = intent.getStringExtra(EXTRA_KEY);
        if (fromUri != null && fromUri.length() > 0 ) {
          if (isPendingDownload(fromUri)) {

            // Remove from the pending queue and delete the pending list if empty
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }

            // Stop foreground service and save the cache if this
            // was the last entry.
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Receiver for listening to audio_cache_saver broadcast messages.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      // This will send the status to the UI via a local broadcast
      if ("com.daltalin.satar.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
        String filename = intent.getStringExtra("com.daltalin.satar.extra.FILENAME");
        // Only the completion of the save currently tracked is acted on. Broadcasts for other
        // filenames are ignored.
        if (filename != null && filename.equals(savingFileName) ) {
          // The save holds the changes made before it started, so only those count as saved; a
          // change made while the saver was writing keeps hasUnsavedChanges true.
          lastSaveTime = saveStartTime;
          Intent i = new Intent();
          i.setAction("com.daltalin.satar.AudioCache.broadcast.SAVED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.daltalin.satar.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(i);
          savingFileName = "";

          // Immediately load any pending filename
          if( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
            // A load that was waiting for the save starts only after the save has finished or
            // failed.
            loadFile(pendingLoadFileName);
            pendingLoadFileName = "";
          }
        }
      } else if ("com.daltalin.satar.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
        String filename = intent.getStringExtra("com.daltalin.satar.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName) ) {
          broadcastCancelled(filename);
          savingFileName = "";

          // Immediately load any pending filename
          if( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
            loadFile(pendingLoadFileName);
            pendingLoadFileName = "";
          }
        }
      } else if ("com.daltalin.satar.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
        String filename = intent.getStringExtra("com.daltalin.satar.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName) ) {
          broadcastGenericError();
          savingFileName = "";

          // Immediately load any pending filename
          if( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
            loadFile(pendingLoadFileName);
            pendingLoadFileName = "";
          }
        }
      }
    }
  }

  /**
   * Receiver for listening to audio_cache_loader broadcast messages.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.daltalin.satar.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
        String filename = intent.getStringExtra("com.daltalin.satar.extra.FILENAME");
        if( filename != null && filename.length() > 0 ) {
          boolean mergeAndDelete = intent.getBooleanExtra("com.daltalin.satar.extra.MERGE_AND_DELETE", false);
          // Merge mode folds the loaded file's map into the map in use, then deletes that file and
          // marks it not found.
          if( mergeAndDelete == true ) {
            // Switch to the loaded map, merge the current map into it, then
            // delete the loaded file and mark it as not found.
            boolean allowUpdate = false;
            if( filename != null && filename.length() > 0 ) {
              // Merge mode only applies to a file other than the current one.
              if( filename.equals(currentFileName)  == false ) {
                AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
                if( loadedMap != null ) {
                  loadedMap.onDeleteCallback = deleteCallback;
                  loadedMap.onStatusCallback = cacheStatusCallback;
                  if( loadedMap != cacheMap && cacheMap != null) {
                    loadedMap.merge(cacheMap);
                  }
                  cacheMap = loadedMap;
                  // The merged map is registered under the current filename, not the loaded one.
                  AudioCacheService.registerCacheMap(currentFileName, cacheMap);

                  File merged = getFileStreamPath(filename);
                  String mergedPath = merged.getAbsolutePath();
                  if (merged.exists()) {
                    new DeleteFileTask(success -> {
                      // Nothing to do once the file is deleted
                    }).execute(mergedPath);
                  }

                  // The merged file is marked not found and its map entry removed, so it is not
                  // picked up again as a separate cache.
                  markNotFound(AudioCacheService.this, filename);
                  if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                  }
                  allowUpdate = true;
                }
              }
            }
            if( allowUpdate == true ) {
              // Stamping a change makes the merged result count as unsaved.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else {
            // A normal load is applied only if it is still for the current file. Loads for a file
            // switched away from are dropped.
            if( filename.equals(currentFileName) ) {
              switchToFile(filename, true);
              if( filename.equals(pendingLoadFileName) ) pendingLoadFileName = "";
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              // loadingFileName is cleared only in this branch. A LOADED broadcast for another
              // file leaves it set.
              loadingFileName = "";
            }
          }
        }
      } else if ("com.daltalin.satar.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
        String filename = intent.getStringExtra("com.daltalin.satar.extra.FILENAME");
        if (filename != null && filename.equals(loadingFileName) ) {
          broadcastCancelled(filename);
          loadingFileName = "";
        }
      } else if ("com.daltalin.satar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
        String filename = intent.getStringExtra("com.daltalin.satar.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.daltalin.satar.extra.MERGE_AND_DELETE", false);
        // In merge mode, a missing file is only recorded and no error is broadcast.
        if( mergeAndDelete == true ) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFileName)) {
            broadcastGenericError();
            loadingFileName = "";
          }
        }
      } else if ("com.daltalin.satar.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
        String filename = intent.getStringExtra("com.daltalin.satar.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.daltalin.satar.extra.MERGE_AND_DELETE", false);
        // Errors during a merge are not reported.
        if( mergeAndDelete == false ) {
          if (filename != null && filename.equals(loadingFileName)) {
            broadcastGenericError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Receiver for listening to file downloader broadcast messages.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      // Extract the cache filename parameter so that we can check if it
      // matches the file we have active.
      String broadcastFileName = intent.getStringExtra("com.daltalin.satar.extra.AUDIO_CACHE_FILENAME");
      boolean forCurrentFile = false;
      // Downloads tagged with the current cache filename are handled even when this map has no
      // entry for them.
      if( broadcastFileName != null && broadcastFileName.equals(currentFileName) ) forCurrentFile = true;

      if ("com.daltalin.satar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

        // Extract the fromFile parameter. If this is an item we're managing in cacheMap, update
        // the status and notify UI.
        String fromUri = intent.getStringExtra("com.daltalin.satar.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // Check if the downloaded file exists as an entry
          if ( forCurrentFile || cacheMap.hasEntry(fromUri)) {
            String toPath = intent.getStringExtra("com.daltalin.satar.extra.TO_PATH");
            // Update the status and re-broadcast this
            cacheMap.updateStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);

            // A download not started here is counted when it is first seen, so that its end
            // brings activeDownloadCount back down to where it was.
            if (!isPendingDownload(fromUri)) activeDownloadCount++;
            addPendingDownload(fromUri);

            Intent i = new Intent();
            i.setAction("com.daltalin.satar.AudioCache.broadcast.DOWNLOADING");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.daltalin.satar.extra.FROM_URI", fromUri);
            i.putExtra("com.daltalin.satar.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(i);
          }
        }
      }

      if ("com.daltalin.satar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        // Extract the fromFile parameter. If this is an item we're managing in cacheMap, update
        // the status and notify UI.
        String fromUri = intent.getStringExtra("com.daltalin.satar.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {

          // Check if the downloaded file exists as an entry
          if ( forCurrentFile || cacheMap.hasEntry(fromUri)) {
            String toPath = intent.getStringExtra("com.daltalin.satar.extra.TO_PATH");
            // Update the status and re-broadcast this
            cacheMap.updateCompleted(fromUri, true);
            cacheMap.updateStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);
            // Run the autoplay callback if requested
            boolean autoPlay = intent.getBooleanExtra("com.daltalin.satar.extra.AUTOPLAY", false);
            if( autoPlay == true ) {
              PendingIntent autoPlayIntent = intent.getParcelableExtra("com.daltalin.satar.extra.AUTOPLAY_INTENT");
              if( autoPlayIntent != null ) {
                try {
                  autoPlayIntent.send();
                } catch (PendingIntent.CanceledException e) {}
              }
            }

            // Remember whether this download counts as one of ours before
            // removing it from the pending list.
            boolean isPendingDownload = isPendingDownload(fromUri);

            // Remove from the pending queue and delete the pending list
            // if empty.
            if( pendingDownloads != null ) {
              pendingDownloads.remove(fromUri);
              if( pendingDownloads.isEmpty() ) pendingDownloads = null;
            }

            // Send the broadcast.. this will mark the item complete.
            broadcastDownloaded(fromUri, toPath);

            // The rest is about bookkeeping..
            if (isPendingDownload) {

              // Stop foreground service and save the cache if this
              // was the last entry.
              activeDownloadCount--;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // Downloads that belong to another cache file are handed to AudioCacheUpdater, which
          // records them in that file. That file's map is not the one held here.
          if( forCurrentFile == false ) {
            // If the file isn't ours, start an updater to update the associated cache file.
            String toPath = intent.getStringExtra("com.daltalin.satar.extra.TO_PATH");
            if( broadcastFileName != null && broadcastFileName.isEmpty() == false &&
                    fromUri != null && fromUri.isEmpty() == false &&
                    toPath != null && toPath.isEmpty() == false ) {
              // Copy all extras we already have, overriding the ones that we set explicitly.
              String ACTION_SET_DOWNLOADED = "com.daltalin.satar.AudioCacheUpdater.action.SET_DOWNLOADED";
              Intent serviceIntent = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
              // Copies every extra from the downloader broadcast first, such as the autoplay
              // extras. The three puts below then override the key, path and cache filename.
              if( intent != null ) serviceIntent.putExtras(intent.getExtras());
              serviceIntent.putExtra("com.daltalin.satar.extra.AUDIO_CACHE_FILENAME", broadcastFileName);
              serviceIntent.putExtra("com.daltalin.satar.extra.KEY", fromUri);
              serviceIntent.putExtra("com.daltalin.satar.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
            }
          }
        }
      } else if ("com.daltalin.satar.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.daltalin.satar.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // Check if this has a cache map entry; notify UI only if so
          if( forCurrentFile || cacheMap.hasEntry(fromUri)) {
            // Use progress and total bytes to update the notification
            long progress = intent.getLongExtra("com.daltalin.satar.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.daltalin.satar.extra.TOTAL_BYTES", 0);
            String file = intent.getStringExtra("com.daltalin.satar.extra.TO_PATH");
            // Keeps only the last path segment for the notification text. For example,
            // "/data/x/track.mp3" becomes "track.mp3". A backslash is searched only when the path
            // contains no '/'.
            if (file == null) file = "";
            else {
              int ofs;
              ofs = file.lastIndexOf('/');
              if (ofs < 0) ofs = file.lastIndexOf('\\');
              if (ofs >= 0) {
                file = file.substring(ofs + 1);
              }
            }

            Notification notification = getNotificationBuilder()
                    .setContentText(file)
                    .setProgress((int) total, (int) progress, false)
                    .build();
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.daltalin.satar.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.daltalin.satar.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // Check if this has a cache map entry
          if( forCurrentFile || cacheMap.hasEntry(fromUri)) {
            // we'll update item status
            cacheMap.updateStatus(fromUri, CacheItem.CacheItemState.CANCELLED);
            // If the item was pending, remove it from the pending list
            // and update the download count.
            if( isPendingDownload(fromUri) ) {
              // Remove from the pending queue and delete the pending list if empty
              if( pendingDownloads != null ) {
                pendingDownloads.remove(fromUri);
                if( pendingDownloads.isEmpty() ) pendingDownloads = null;
              }
              // Stop foreground service and save the cache if this
              // was the last entry.
              activeDownloadCount--;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.daltalin.satar.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.daltalin.satar.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // Check if this has a cache map entry
          if( forCurrentFile || cacheMap.hasEntry(fromUri)) {
            cacheMap.updateStatus(fromUri, CacheItem.CacheItemState.ERROR);

            // Send the error message if one is present, otherwise a
            // generic error.
            String message = intent.getStringExtra("com.daltalin.satar.extra.ERROR_MESSAGE");
            // A non-empty error message is sent under the ERROR_MESSAGE extra of the ERROR broadcast.
            if( message != null && message.length() > 0 ) {
              Intent localIntent = new Intent();
              localIntent.setAction("com.daltalin.satar.AudioCache.broadcast.ERROR");
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              localIntent.putExtra("com.daltalin.satar.extra.ERROR_MESSAGE", message);
              localBroadcastManager.sendBroadcast(localIntent);
            } else {
              broadcastGenericError();
            }

            // If the item was pending, remove it from the pending list
            // and update the download count.
            if( isPendingDownload(fromUri) ) {
              // Remove from the pending queue and delete the pending list if empty
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) pendingDownloads = null;
              }

              // Stop foreground service and save the cache if this
              // was the last entry.
              activeDownloadCount--;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Deletes a downloaded file.
   * @param fromUri Cache URI to delete
   * @return Returns true if the file was removed or didn't exist and no
   * real operations were necessary to marked it deleted.
   */
  public boolean delete(String fromUri) {
    boolean result = false;
    // Deletion is refused, and the method returns false, when the network policy disallows it.
    if( cacheMap != null && fromUri != null && fromUri.length() > 0 &&
            NetworkPolicy.isAllowed() ) {
      // Only items marked downloaded are handled. Other items return false.
      if( cacheMap.isDownloaded(fromUri) ) {
        String filePath = cacheMap.getFilePath(fromUri);
        if (filePath != null && filePath.length() > 0 ) {
          if (new File(filePath).exists() ) {
            // The deletion runs asynchronously, so the flag and status are updated in the
            // callback. The method returns true before that finishes.
            new DeleteFileTask(success -> {
              if( success ) {
                cacheMap.updateCompleted(fromUri, false);
                cacheMap.updateStatus(fromUri, CacheItem.CacheItemState.READY);
                broadcastDeleted(fromUri, filePath);
              } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
              }
            }).execute(filePath);
            result = true;
          } else {
            // Not actually there.. Change the state so we give the UI a chance to update
            cacheMap.updateCompleted(fromUri, false);
            cacheMap.updateStatus(fromUri, CacheItem.CacheItemState.READY);
            result = true;
          }
        } else {
          // A downloaded item with no path counts as deleted, and nothing is changed.
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * Checks if the cache file has an entry for uri.
   * @param fromUri Source file uri
   * @return True if the cache has the file specified in the field; this
   * doesn't imply that file exists.
   */
  public boolean hasEntry(String fromUri) {
    boolean result;
    if (cacheMap != null ) result = cacheMap.hasEntry(fromUri);
    else result = false;
    return result;
  }

  /**
   * Checks the downloaded flag of a cache entry.
   * @param fromUri Cache URI
   * @return If the downloaded bit is set for this item.
   */
  public boolean isDownloaded(String fromUri) {
    boolean result;
    if (cacheMap != null ) result = cacheMap.isDownloaded(fromUri);
    else result = false;
    return result;
  }

  /**
   * Gets the file path for a cache entry.
   * @param fromUri Cache URI
   * @return Filesystem path to the downloaded file.
   */
  public String getFilePath(String fromUri) {
    String result;
    // Returns "" instead of null when no map is set.
    if (cacheMap != null ) result = cacheMap.getFilePath(fromUri);
    else result = "";
    return result;
  }

  /**
   * Downloads an item and returns immediately.
   * @param fromUri Item URI
   * @return True if the item is already cached, pending or queued for
   * download (doesn't necessarily imply success); false otherwise.
   */
  public boolean download(String fromUri) {
    // Never overwrites and never autoplays. The return value follows startDownload.
    return startDownload(fromUri, false, false, null);
  }
}
