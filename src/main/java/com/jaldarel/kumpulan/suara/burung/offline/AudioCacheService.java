/*
 * Runs an Android service that keeps an in-memory audio cache keyed by URL and forwards every
 * AudioCacheStore call to it. Work is handed to three other services through explicit intents:
 * FileDownloader fetches files, AudioCacheSaver writes the map to a file, and AudioCacheLoader
 * reads one back. Their results arrive at three inner receivers, which update the cache and
 * re-broadcast under AudioCache action names. The fields savingFile, loadingFile, pendingFile and
 * loadedFile tie these steps together. switchCache first saves the loaded cache and starts loading
 * the pending file only once the saver reports back.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Works as both a service and a store facade. Each store method reads the current cache and
 * returns an empty default (CacheItem.empty(), "", NONE or false) after onDestroy has set it to
 * null.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
  /**
   * All store calls reach this map. It is replaced as a whole when a LOADED broadcast arrives and
   * set to null in onDestroy.
   */
  private AudioCacheStore cache;
  private final Handler handler = new Handler();
  /**
   * Set through setListener; it is notified right after the STATUS_CHANGE broadcast for each
   * status change the cache reports.
   */
  private AudioCacheStore.CacheListener listener;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private boolean saving;
  /**
   * Name of the save in flight, or "" when there is none. Saver results for any other name are
   * ignored, and startSaving will not start a second save under the same name.
   */
  private String savingFile;
  private boolean loading;
  /**
   * Name of the load in flight, or "" when there is none. Loader results whose file name differs
   * from it are ignored.
   */
  private String loadingFile;
  /**
   * Cache file that switchCache wants loaded after the current one has been saved; "" means
   * nothing is waiting.
   */
  private String pendingFile;
  /**
   * File that the current map came from. It stays "" until the first LOADED result, and onDestroy
   * saves back to it.
   */
  private String loadedFile = "";

  public AudioCacheService() {
    pendingFile = "";
    // Gives the service a working map from construction, so store calls made before onCreate still
    // reach a map.
    cache = new AudioCacheMap();
  }

  @Override
  public void onCreate() {
    // Replaces a missing map, or the shared AudioCacheMap.EMPTY instance, with a new map before
    // the listener is attached.
    if(cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
    // Each status change reported by the cache goes out twice: once as a STATUS_CHANGE broadcast,
    // then to the external listener if one is set. A map received from the loader gets the same
    // wiring.
    cache.setListener(new AudioCacheStore.CacheListener() {
      @Override
      public final void onStatusChanged(String key, CacheItem.CacheState status) {
        AudioCacheService.this.sendStatusChange(key, status);
        if(AudioCacheService.this.listener != null)
          AudioCacheService.this.listener.onStatusChanged(key, status);
      }
    });

    // Each receiver is built and registered only while its field is null; onDestroy unregisters it
    // and nulls the field, so registration and unregistration stay paired.
    if(downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.FileDownloader.broadcast.ERROR");
      // DEFAULT does not narrow the filter. An intent matches on categories when each of its own
      // categories is listed, so intents with no category also pass.
      filter.addCategory("android.intent.category.DEFAULT");
      downloaderReceiver = new FileDownloaderReceiver();
      if(downloaderReceiver != null)
        registerAppReceiver(downloaderReceiver, filter);
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      saverReceiver = new AudioCacheSaverReceiver();
      if(saverReceiver != null) {
        registerAppReceiver(saverReceiver, filter);
        // Starting with no save in flight means the first startSaving call for any name is not
        // blocked.
        saving = false;
        savingFile = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      loaderReceiver = new AudioCacheLoaderReceiver();
      if(loaderReceiver != null) {
        registerAppReceiver(loaderReceiver, filter);
        // Starting with no load in flight means the first startLoading call for any name is not
        // blocked.
        loading = false;
        loadingFile = "";
      }
    }
  }

  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // From TIRAMISU on, the three-argument form is used with RECEIVER_NOT_EXPORTED, which limits
    // delivery to broadcasts sent from within the app. Older versions use the plain call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    // Each receiver is unregistered and its field nulled, so no result reaches this instance after
    // destruction. The matching in-flight state is cleared along the way.
    if(downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      savingFile = "";
    }
    if(loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFile = "";
    }
    // Writes the loaded map back to its source file before the map is dropped. If nothing was ever
    // loaded, loadedFile is "" and startSaving does nothing. savingFile was just reset, so an
    // earlier save of the same name does not block this one.
    startSaving(loadedFile);
    // The listener is detached before the reference is cleared, so the map stops calling back into
    // this service.
    if(cache != null) cache.setListener(null);
    cache = null;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The binder carries the service itself, so bound clients can call download, switchCache and
    // the store methods directly.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again after all of them
    // had unbound.
    return true;
  }

  /**
   * The status travels as the enum constant's name, a String, with the key in the FILE extra.
   */
  final void sendStatusChange(String key, CacheItem.CacheState state) {
    Intent statusIntent = new Intent();
    statusIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.broadcast.STATUS_CHANGE");
    statusIntent.addCategory("android.intent.category.DEFAULT");
    statusIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.STATUS", state.name());
    statusIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FILE", key);
    sendBroadcast(statusIntent);
  }

  final void sendCancelled(String key) {
    Intent cancelledIntent = new Intent();
    cancelledIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.broadcast.CANCELLED");
    cancelledIntent.addCategory("android.intent.category.DEFAULT");
    cancelledIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FILENAME", key);
    sendBroadcast(cancelledIntent);
  }

  /**
   * Generic error with an empty FILE extra, used when no file name or message is available.
   */
  final void sendErrorBroadcast() {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FILE", "");
    sendBroadcast(errorIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Every start intent must carry an action. It is compared against the known AudioCache
    // actions, and any other action falls through with no effect.
    String action = intent.getAction();
    if(action.equals("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.START")) {
      // Starting the service is all that is needed.
    } else if (action.equals("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FILENAME");
      // A missing or empty name falls back to the default cache file. LOAD_CACHE uses the same
      // default, so a save and a load with no name refer to one file.
      if(fileName == null || fileName.length() == 0)
        fileName = "com.jaldarel.kumpulan.suara.burung.offline_cache.dat";

      startSaving(fileName);
    } else if (action.equals("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FILENAME");
      if(fileName == null || fileName.length() == 0)
        fileName = "com.jaldarel.kumpulan.suara.burung.offline_cache.dat";
      startLoading(fileName);
    } else if (action.equals("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.SET_ITEM")) {
      // Not handled here.
    } else if(action.equals("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD")) {
      String fileUrl = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI");
      // Both flags default to false when the extra is absent.
      boolean overwrite = intent.getBooleanExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", false);
      download(fileUrl, overwrite, autoplay);
    } else if(action.equals("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DELETE")) {
      String fileUrl = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI");
      deleteCachedFile(fileUrl);
    }
    // With START_NOT_STICKY the system does not recreate the service after a kill unless start
    // commands are still pending.
    return START_NOT_STICKY;
  }

  @Override
  public final CacheItem getItem(String key) {
    if(cache != null) return cache.getItem(key);
    return CacheItem.empty();
  }

  @Override
  public final String getCachePath() {
    if (cache != null) return cache.getCachePath();
    return "";
  }

  @Override
  public final void setListener(AudioCacheStore.CacheListener listener) {
    this.listener = listener;
  }

  @Override
  public final void setProgress(String key, int progress) {
    if(cache != null) cache.setProgress(key, progress);
  }

  @Override
  public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
    if(cache != null) cache.setProgressAndStatus(key, progress, status);
  }

  @Override
  public final void setStatus(String key, CacheItem.CacheState status) {
    if(cache != null) cache.setStatus(key, status);
  }

  @Override
  public final void setFilePath(String key, String filePath) {
    if(cache != null) cache.setFilePath(key, filePath);
  }

  @Override
  public final void setDownloaded(String key, boolean downloaded) {
    if(cache != null) cache.setDownloaded(key, downloaded);
  }

  @Override
  public final boolean contains(String key) {
    return (cache != null) && cache.contains(key);
  }

  @Override
  public final boolean isCached(String key) {
    return (cache != null) && cache.isCached(key);
  }

  @Override
  public final CacheItem.CacheState getStatus(String key) {
    if(cache != null) return cache.getStatus(key);
    return CacheItem.CacheState.NONE;
  }

  @Override
  public final String getFilePath(String key) {
    if(cache != null) return cache.getFilePath(key);
    return "";
  }

  @Override
  public final String getFileName(String url) {
    if(cache != null) return cache.getFileName(url);
    return "";
  }

  @Override
  public final String generateFilePath(String url) {
    if(cache != null) return cache.generateFilePath(url);
    return "";
  }

  /**
   * Returns true when a download was queued or the file was already cached, and false when the URL
   * is empty, the cache is gone or storage is unavailable.
   */
  public final boolean download(final String toUri, boolean overwrite, boolean autoplay) {
    boolean success = false;
    if ((cache != null) && (toUri != null) && (toUri.length() > 0)) {
      // A download is needed when overwrite is requested, the URL is not cached, or its stored
      // path no longer names an existing file. For example, a cached URL whose file was removed
      // from disk is downloaded again.
      if ((overwrite) || (!cache.isCached(toUri)) || (!new File(cache.getFilePath(toUri)).exists())) {
        // If storage is unavailable, nothing is changed and false is returned.
        if (CacheSettings.isStorageAvailable()) {
          success = true;
          // The status is set to QUEUED first. The downloader's DOWNLOADING broadcast later moves
          // it on through FileDownloaderReceiver.
          cache.setStatus(toUri, CacheItem.CacheState.QUEUED);
          // Creates the cache directory and any parents. The result is ignored because an existing
          // directory also returns false.
          new File(cache.getCachePath()).mkdirs();
          String generatedPath = cache.generateFilePath(toUri);
          // The generated path is stored in the item before the intent reads it back through
          // getFilePath, so the downloader and the cache agree on the target.
          cache.setFilePath(toUri, generatedPath);
          Intent downloadIntent = new Intent(this, FileDownloader.class);
          downloadIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", toUri);
          downloadIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TO_PATH", cache.getFilePath(toUri));
          downloadIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.ACCEPT_HEADER", "audio/*");
          downloadIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", autoplay);
          // Whether to overwrite has already been decided above, so the downloader always receives
          // false here.
          downloadIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.OVERWRITE", false);
          ArrayList<String> list = new ArrayList<String>();
          list.add("text/html");
          downloadIntent.putStringArrayListExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.UNACCEPTABLE_MIME_TYPES", list);
          startService(downloadIntent);
        }
      } else {
        // The file is already present, so there is no download. The status becomes READY, and
        // ALREADY_IN_CACHE carries the stored path and the autoplay flag so the caller can play it
        // at once.
        success = true;
        cache.setStatus(toUri, CacheItem.CacheState.READY);
        final Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        cacheIntent.addCategory("android.intent.category.DEFAULT");
        cacheIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", toUri);
        cacheIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TO_PATH", cache.getFilePath(toUri));
        cacheIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", autoplay);
        sendBroadcast(cacheIntent);

      }
    }
    return success;
  }

  /**
   * Cancellation goes to FileDownloader as a CANCEL action. The item's status changes only when
   * the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
   */
  public final void cancelDownload(final String downloadUrl) {
    if ((cache != null) && (downloadUrl != null) && (downloadUrl.length() > 0)) {
      CacheItem.CacheState status = cache.getStatus(downloadUrl);
      // Only a running download is cancelled.
      if(status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING) {
        // An explicit intent with an action, no data URI and the application context, aimed at
        // FileDownloader.
        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", downloadUrl);
        startService(intent);
      }
    }
  }

  /**
   * The return value only says whether the URL was cached with storage available. The deletion
   * itself runs asynchronously and is reported by a DELETED or ERROR broadcast.
   */
  public final boolean deleteCachedFile(final String fromUrl) {
    boolean success = false;
    if((cache != null) && (fromUrl != null) && (fromUrl.length() > 0)) {
      if(CacheSettings.isStorageAvailable()) {
        success = cache.isCached(fromUrl);
        if (success) {
          final String localFilePath = cache.getFilePath(fromUrl);
          if((localFilePath != null) && (localFilePath.length() > 0)) {
            // When the file exists, deletion runs in FileDeleteTask, and its boolean result
            // decides between the DELETED and ERROR broadcasts.
            if(new File(localFilePath).exists()) {
              FileDeleteTask fileTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                @Override
                public final void onDeleteResult(boolean result) {
                  if(result) {
                    // These go through the service's own setters, which check cache for null,
                    // because the task may finish after onDestroy has cleared it.
                    AudioCacheService.this.setDownloaded(fromUrl, false);
                    AudioCacheService.this.setStatus(fromUrl, CacheItem.CacheState.READY);
                    Intent deletedIntent = new Intent();
                    deletedIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.broadcast.DELETED");
                    deletedIntent.addCategory("android.intent.category.DEFAULT");
                    deletedIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", fromUrl);
                    deletedIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TO_PATH", localFilePath);
                    sendBroadcast(deletedIntent);
                  } else {
                    // The message comes from a string resource formatted with the local path; the
                    // URL goes in the FILE extra.
                    String errorMessage = getString(R.string.unable_to_delete_file, localFilePath);
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory("android.intent.category.DEFAULT");
                    errorIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FILE", fromUrl);
                    sendBroadcast(errorIntent);
                  }
                }
              });
              fileTask.execute(localFilePath);
            } else {
              // The file is already gone, so the item is reset directly, without a task and
              // without a DELETED broadcast.
              cache.setDownloaded(fromUrl, false);
              cache.setStatus(fromUrl, CacheItem.CacheState.READY);
            }
          }
        }
      }
    }
    return success;
  }

  private void startSaving(String pathName) {
    // The map is cast to AudioCacheMap to travel as an extra, so cache must be that type whenever
    // a save starts.
    if((pathName != null) && (pathName.length() > 0) && (cache != null)) {
      // A request for the name already being saved is dropped, so the name is marked in savingFile
      // before the saver starts. The result comes back through AudioCacheSaverReceiver.
      if (!pathName.equals(savingFile)) {
        Intent tmpIntent = new Intent(this, AudioCacheSaver.class);
        tmpIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        tmpIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FILENAME", pathName);
        saving = true;
        savingFile = pathName;
        startService(tmpIntent);
      }
    }
  }

  final void startLoading(String pathName) {
    // The load is skipped while the same name is in flight. The loaded map arrives later through
    // AudioCacheLoaderReceiver and replaces cache there.
    if ((pathName != null) && (pathName.length() > 0) && (cache != null) &&
        (!pathName.equals(loadingFile))) {
      Intent loadIntent = new Intent(this, AudioCacheLoader.class);
      loadIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FILENAME", pathName);
      loading = true;
      loadingFile = pathName;
      startService(loadIntent);
      // Clearing pendingFile once its load starts keeps a later saver result from starting the
      // same load again.
      if(pathName.equals(pendingFile))
        pendingFile = "";
    }
  }

  // Saves the current cache first; the pending one is loaded once saving has finished.
  public final void switchCache(String pathName) {
    // There are four cases. An empty name is ignored. With nothing loaded yet, the load starts at
    // once. A different name is saved as pending while the current file is saved. The same name
    // only clears the pending file. For example, with loadedFile "a.dat", switchCache("b.dat")
    // sets pendingFile to "b.dat" and saves "a.dat"; the saver's result for "a.dat" then starts
    // loading "b.dat".
    if(pathName.length() > 0) {
      if((loadedFile == null) || (loadedFile.length() == 0)) {
        startLoading(pathName);
      } else if (!pathName.equals(loadedFile)) {
        pendingFile = pathName;
        startSaving(loadedFile);
      } else {
        pendingFile = "";
      }
    }
  }

  /**
   * Only the result for savingFile is acted on. SAVED, CANCELLED and ERROR each re-broadcast,
   * clear the save state and then start any pending load, so a switch goes ahead even when the
   * save did not complete.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.jaldarel.kumpulan.suara.burung.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String cacheFileName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FILENAME");
        if((cacheFileName != null) && (cacheFileName.equals(savingFile))) {
          final Intent cachedIntent = new Intent();
          cachedIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.broadcast.SAVED");
          cachedIntent.addCategory("android.intent.category.DEFAULT");
          cachedIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FILENAME", cacheFileName);
          sendBroadcast(cachedIntent);
          // The save state is cleared before startLoading, so the service is idle on the save side
          // when the next step starts.
          saving = false;
          savingFile = "";
          if((pendingFile != null) && (pendingFile.length() > 0)) {
            startLoading(pendingFile);
            pendingFile = "";
          }
        }
      } else if("com.jaldarel.kumpulan.suara.burung.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String cacheFileName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FILENAME");
        if((cacheFileName != null) && (cacheFileName.equals(savingFile))) {
          sendCancelled(cacheFileName);
          saving = false;
          savingFile = "";
          if((pendingFile != null) && (pendingFile.length() > 0)) {
            startLoading(pendingFile);
            pendingFile = "";
          }
        }
      } else if("com.jaldarel.kumpulan.suara.burung.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String cacheFileName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FILENAME");
        if((cacheFileName != null) && (cacheFileName.equals(savingFile))) {
          sendErrorBroadcast();
          saving = false;
          savingFile = "";
          if((pendingFile != null) && (pendingFile.length() > 0)) {
            startLoading(pendingFile);
            pendingFile = "";
          }
        }
      }
    }
  }

  /**
   * Each downloader result applies only to a URL the current cache already contains. It updates
   * that item and then re-broadcasts under AudioCache action names.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if("com.jaldarel.kumpulan.suara.burung.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUrl = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI");
        if((fromUrl != null) && (fromUrl.length() > 0) && (cache.contains(fromUrl))) {
          final String toPath = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TO_PATH");
          // The status moves from QUEUED to DOWNLOADING before listeners hear of it, and the
          // DOWNLOADING broadcast carries the target path.
          cache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
          sendDownloading(fromUrl, toPath);
        }
      }

      if("com.jaldarel.kumpulan.suara.burung.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUrl = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI");
        if((fromUrl != null) && (fromUrl.length() > 0) && (cache.contains(fromUrl))) {
          final String toPath = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TO_PATH");
          // The item is marked downloaded before its status changes, so anything reacting to the
          // DOWNLOADED status change already sees the downloaded flag set.
          cache.setDownloaded(fromUrl, true);
          cache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
          final boolean autoplay = intent.getBooleanExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", false);
          sendDownloaded(fromUrl, toPath, autoplay);
        }
      } else if ("com.jaldarel.kumpulan.suara.burung.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUrl = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI");
        if((fromUrl != null) && (fromUrl.length() > 0) && (cache.contains(fromUrl))) {
          // Only the status is changed. No AudioCache CANCELLED broadcast is sent for downloads.
          cache.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);
        }
      } else if("com.jaldarel.kumpulan.suara.burung.offline.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUrl = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI");
        if((fromUrl != null) && (fromUrl.length() > 0) && (cache.contains(fromUrl))) {
          cache.setStatus(fromUrl, CacheItem.CacheState.ERROR);
          final String errorMessage = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.ERROR_MESSAGE");
          // A non-empty message from the downloader is passed on; otherwise the generic error
          // broadcast is sent.
          if((errorMessage != null) && (errorMessage.length() > 0)) {
            sendDownloadError(fromUrl, errorMessage);
          } else {
            sendErrorBroadcast();
          }
        }
      }
    }

    /**
     * Re-sent under the AudioCache DOWNLOADING action with the URL and target path.
     */
    private void sendDownloading(String fromUrl, String toPath) {
      final Intent downloadingIntent = new Intent();
      downloadingIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.broadcast.DOWNLOADING");
      downloadingIntent.addCategory("android.intent.category.DEFAULT");
      downloadingIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", fromUrl);
      downloadingIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TO_PATH", toPath);
      sendBroadcast(downloadingIntent);
    }

    /**
     * The autoplay flag is carried through from the downloader's broadcast, so the requester can
     * start playback on completion.
     */
    private void sendDownloaded(String fromUrl, String toPath, boolean autoplay) {
      Intent downloadedIntent = new Intent();
      downloadedIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.broadcast.DOWNLOADED");
      downloadedIntent.addCategory("android.intent.category.DEFAULT");
      downloadedIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", fromUrl);
      downloadedIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TO_PATH", toPath);
      downloadedIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", autoplay);
      sendBroadcast(downloadedIntent);
    }

    private void sendDownloadError(String fromUrl, String errorMessage) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.broadcast.ERROR");
      errorIntent.addCategory("android.intent.category.DEFAULT");
      errorIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FILE", errorMessage);
      sendBroadcast(errorIntent);
    }
  }

  /**
   * Only the result for loadingFile is acted on. A successful load replaces the map; a cancel or
   * error leaves cache and loadedFile as they were.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.jaldarel.kumpulan.suara.burung.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String cacheFileName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FILENAME");
        if ((cacheFileName != null) && (cacheFileName.equals(loadingFile))) {
          // loadedFile is recorded so that a later switchCache or onDestroy saves back to this
          // file.
          loadedFile = cacheFileName;
          cache = (AudioCacheMap) intent.getParcelableExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUDIO_CACHE");
          // A load that was requested as pending is now done, so it is cleared here as well.
          if(cacheFileName.equals(pendingFile)) pendingFile = "";
          // The new map needs the same forwarding listener as in onCreate. Otherwise its status
          // changes would reach neither the STATUS_CHANGE broadcast nor the external listener.
          cache.setListener(new AudioCacheStore.CacheListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.CacheState status) {
              AudioCacheService.this.sendStatusChange(key, status);
              if(AudioCacheService.this.listener != null)
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
          });
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.broadcast.LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          loadedIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FILENAME", cacheFileName);
          sendBroadcast(loadedIntent);
          // The load state is cleared only after the LOADED broadcast, so the next load of the
          // same name is accepted from here on.
          loading = false;
          loadingFile = "";
        }
      } else if("com.jaldarel.kumpulan.suara.burung.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String cacheFileName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FILENAME");
        if((cacheFileName != null) && (cacheFileName.equals(loadingFile))) {
          // The CANCELLED broadcast uses the cache file name in its FILENAME extra, the same
          // action used for a cancelled save.
          sendCancelled(cacheFileName);
          loading = false;
          loadingFile = "";
        }
      } else if("com.jaldarel.kumpulan.suara.burung.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String cacheFileName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FILENAME");
        if((cacheFileName != null) && (cacheFileName.equals(loadingFile))) {
          sendErrorBroadcast();
          loading = false;
          loadingFile = "";
        }
      }
    }
  }
}
