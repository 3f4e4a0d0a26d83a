/*
 * Runs as an Android service that keeps a map of audio URLs to cache entries for one selected
 * cache file. It starts separate services to download audio, load the map from disk and save it,
 * and turns their broadcasts back into status changes and its own AudioCache broadcasts. Clients
 * either bind through ServiceBinder and call the public methods, or send start intents whose
 * action picks save, load, download or delete. Switching files runs in order: the loaded map is
 * saved, the new name waits in pendingFilename, and the saver receiver starts the load once the
 * save ends in any way. The three receivers registered in onCreate carry results back into the map
 * held in cache.
 */
package com.dordevo.urdutafsir;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.dordevo.urdutafsir.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Background service for downloading and caching audio files
 */
@SuppressWarnings("FieldCanBeLocal")
public class AudioCacheService extends Service implements MetadataTask {
    /**
     * The map that every forwarding method reads and writes. It is replaced when a load finishes
     * and set to null in onDestroy, which is why each forwarder checks it before use.
     */
    private MetadataTask cache;

    /**
     * Set when a loader or saver service is started, and cleared when the matching receiver sees a
     * result for the in-flight name or when that receiver is registered or unregistered.
     */
    private boolean loading;
    private boolean saving;
    /**
     * Names of the cache files whose load or save is in flight. Receivers ignore results carrying
     * any other name, and loadCache and saveCache skip a request for a name already in flight.
     * Both stay null until onCreate sets them to empty.
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * Name of the file whose map is current. It changes only when a LOADED result arrives. While
     * it is empty, onFileSelected loads directly instead of saving first.
     */
    private String loadedFilename = "";
    /**
     * File to load once the save of the current map ends; empty means nothing is waiting.
     */
    private String pendingFilename = "";

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Creates a map in the constructor so the forwarders have something to use before onCreate.
     * onCreate keeps this map unless it is null or the AudioCacheMap.EMPTY instance.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap();
    }

    /**
     * Single outside listener, told of every status change after the STATUS_CHANGE broadcast has
     * been sent; a later setStatusListener call replaces it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private StatusListener listener;

    private final Handler handler = new Handler();

    /**
     * RECEIVER_NOT_EXPORTED exists from TIRAMISU on and keeps broadcasts from other apps out of
     * these receivers; on older versions the plain overload is the only choice.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Sends the whole map as a parcelable extra, together with the target name, to
     * AudioCacheSaver; the outcome comes back through AudioCacheSaverReceiver. The call is skipped
     * for a null or empty name, when no map exists, or when the same name is already being saved,
     * so repeated requests start only one save. The cast means cache must be an AudioCacheMap at
     * this point.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFilename)) {
            final Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
            saveCacheIntent.putExtra("com.dordevo.urdutafsir.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saveCacheIntent.putExtra("com.dordevo.urdutafsir.extra.FILENAME", fileName);
            this.saving = true;
            this.savingFilename = fileName;
            this.startService(saveCacheIntent);
        }
    }

    /**
     * Like the other MetadataTask methods below, this forwards to the current map. After onDestroy
     * has nulled cache, it returns a neutral value (empty item, empty string, false or NONE)
     * instead.
     */
    @Override
    public final CacheItem getItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * The listener is stored here rather than passed to the map. The map's own listener, set in
     * onCreate and again after each load, broadcasts first and then calls this one.
     */
    @Override
    public final void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setIndex(String url, int index) {
        if (cache != null) {
            cache.setIndex(url, index);
        }
    }

    @Override
    public final void setStatusAt(String url, int index, CacheStatus status) {
        if (cache != null) {
            cache.setStatusAt(url, index, status);
        }
    }

    @Override
    public final void setStatus(String url, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    @Override
    public final void setPath(String url, String path) {
        if (cache != null) {
            cache.setPath(url, path);
        }
    }

    @Override
    public final void setDownloaded(String url, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(url, downloaded);
        }
    }

    /**
     * Returns true when either the already-cached broadcast is sent or a download is started. It
     * returns false when there is no map, the url is null or empty, or downloads are not allowed.
     * For example, a cached entry whose file has been removed from disk falls through to a fresh
     * download, but only if downloads are allowed.
     */
    public final boolean download(String url, boolean overwrite, boolean autoPlay) {
        if (cache != null && url != null && url.length() > 0) {
            // Only the cached-file shortcut depends on overwrite, and this shortcut is tried
            // before the download permission check. A file already on disk is therefore served
            // even when downloads are disallowed.
            if (!overwrite) {
                if (cache.isCached(url)) {
                    String path = cache.getPath(url);
                    File file = new File(path);
                    if (file.exists()) {
                        // Marks the entry READY and reports the existing path with the caller's
                        // autoPlay flag; no download is started.
                        cache.setStatus(url, CacheStatus.READY);
                        Intent alreadyCachedIntent = new Intent();
                        alreadyCachedIntent.setAction("com.dordevo.urdutafsir.AudioCache.broadcast.ALREADY_IN_CACHE");
                        alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        alreadyCachedIntent.putExtra("com.dordevo.urdutafsir.extra.FROM_URI", url);
                        alreadyCachedIntent.putExtra("com.dordevo.urdutafsir.extra.TO_PATH", path);
                        alreadyCachedIntent.putExtra("com.dordevo.urdutafsir.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(alreadyCachedIntent);
                        return true;
                    }
                }
            }
            if (SettingsHelper.isDownloadAllowed()) {
                // The entry is QUEUED here. It becomes DOWNLOADING only when FileDownloader
                // reports back to FileDownloaderReceiver.
                cache.setStatus(url, CacheStatus.QUEUED);
                // The target directory must exist before the downloader writes into it. The result
                // is ignored, so a directory that already exists is fine.
                new File(cache.getDirectory()).mkdirs();
                // A new path is created and stored in the map, and the downloader is then given
                // the stored path read back from the map, so the map and the written file agree.
                final String path = cache.createPath(url);
                cache.setPath(url, path);
                final Intent downloadAudioFileIntent = new Intent(this, FileDownloader.class);
                downloadAudioFileIntent.putExtra("com.dordevo.urdutafsir.extra.FROM_URI", url);
                downloadAudioFileIntent.putExtra("com.dordevo.urdutafsir.extra.TO_PATH", cache.getPath(url));
                downloadAudioFileIntent.putExtra("com.dordevo.urdutafsir.extra.ACCEPT_HEADER", "audio/*");
                downloadAudioFileIntent.putExtra("com.dordevo.urdutafsir.extra.AUTOPLAY", autoPlay);
                // The downloader always receives OVERWRITE false; the overwrite argument only
                // decides whether the shortcut above is tried.
                downloadAudioFileIntent.putExtra("com.dordevo.urdutafsir.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadAudioFileIntent.putStringArrayListExtra("com.dordevo.urdutafsir.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadAudioFileIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic error with an empty FILE extra and no message. It is used when a load or save fails,
     * and when a download error arrives without a message.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dordevo.urdutafsir.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dordevo.urdutafsir.extra.FILE", "");
        sendBroadcast(errorIntent);
    }

    /**
     * The status is sent as its enum name string, for example "DOWNLOADED", next to the entry's
     * url.
     */
    final void broadcastStatus(String url, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.dordevo.urdutafsir.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dordevo.urdutafsir.extra.STATUS", status.name());
        intent.putExtra("com.dordevo.urdutafsir.extra.FILE", url);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String url) {
        if (cache != null) {
            return cache.contains(url);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    @Override
    public final CacheStatus getStatus(String key) {
        if (cache != null) {
            return cache.getStatus(key);
        }
        return CacheStatus.NONE;
    }

    @Override
    public final String getPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    @Override
    public final String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    @Override
    public final String createPath(String key) {
        if (cache != null) {
            return cache.createPath(key);
        }
        return "";
    }

    /**
     * Starts AudioCacheLoader for the file; the map itself is replaced only when
     * AudioCacheLoaderReceiver sees LOADED for this name. The guards match saveCache. If the file
     * being loaded is the pending one, pending is cleared so the saver receiver does not start it
     * a second time.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFilename)) {
            final Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
            loadCacheIntent.putExtra("com.dordevo.urdutafsir.extra.FILENAME", fileName);
            this.loading = true;
            this.loadingFilename = fileName;
            this.startService(loadCacheIntent);
            if (fileName.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * The caller must pass a non-null name, since its length is read first. For example, with
     * "a.dat" loaded, selecting "b.dat" sets pending to "b.dat" and saves "a.dat", and the saver
     * receiver loads "b.dat" once that save ends. Selecting "a.dat" again only clears pending.
     * With nothing loaded, the file is loaded at once. If a save of the loaded file is already in
     * flight, saveCache skips, and that earlier save's result still triggers the pending load.
     */
    public final void onFileSelected(String fileName) {
        if (fileName.length() > 0) {
            // Load new cache sooner or later
            if (loadedFilename != null && loadedFilename.length() != 0) {
                if (!fileName.equals(loadedFilename)) {
                    pendingFilename = fileName;
                    saveCache(loadedFilename);
                } else {
                    pendingFilename = "";
                }
            } else {
                loadCache(fileName);
            }
        }
    }

    /**
     * Only a DOWNLOADING entry is cancelled; QUEUED and other states are left alone. The CANCEL
     * action goes to FileDownloader. The status changes to CANCELLED only when the downloader's
     * CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheStatus status = cache.getStatus(url);
            if (status == CacheStatus.DOWNLOADING) {
                final Intent cancelDownloadIntent = new Intent("com.dordevo.urdutafsir.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelDownloadIntent.putExtra("com.dordevo.urdutafsir.extra.FROM_URI", url);
                startService(cancelDownloadIntent);
            }
        }
    }

    /**
     * Returns true as soon as the guards pass (map present, non-empty url, downloads allowed,
     * entry cached), before any deletion result is known, and also when the stored path is empty.
     * The real outcome arrives later in the FileDeleter callback, which reports through DELETED or
     * ERROR broadcasts.
     */
    public final boolean deleteCachedFile(final String url) {
        if (cache != null && url != null && url.length() > 0 && SettingsHelper.isDownloadAllowed() && cache.isCached(url)) {
            final String path = cache.getPath(url);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean successful) {
                            // On success the entry stays in the map but is marked not downloaded
                            // and READY, so a later download call will fetch it again.
                            if (successful) {
                                // Mark file as not downloaded
                                cache.setDownloaded(url, false);
                                cache.setStatus(url, CacheStatus.READY);
                                // Send file deleted broadcast
                                Intent deletedIntent = new Intent();
                                deletedIntent.setAction("com.dordevo.urdutafsir.AudioCache.broadcast.DELETED");
                                deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                deletedIntent.putExtra("com.dordevo.urdutafsir.extra.FROM_URI", url);
                                deletedIntent.putExtra("com.dordevo.urdutafsir.extra.TO_PATH", path);
                                sendBroadcast(deletedIntent);
                            } else {
                                // Send delete error broadcast
                                Intent errorIntent = new Intent();
                                errorIntent.setAction("com.dordevo.urdutafsir.AudioCache.broadcast.ERROR");
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                errorIntent.putExtra("com.dordevo.urdutafsir.extra.FILE", url);
                                // The localized message includes the path that could not be
                                // deleted.
                                String error = getString(R.string.unable_to_delete_file, path);
                                errorIntent.putExtra("com.dordevo.urdutafsir.extra.ERROR_MESSAGE", error);
                                sendBroadcast(errorIntent);
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    // If the file is already gone, the map is updated right away and no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(url, false);
                    cache.setStatus(url, CacheStatus.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shared by the loader and saver receivers to report a cancelled load or save of the named
     * cache file.
     */
    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.dordevo.urdutafsir.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.dordevo.urdutafsir.extra.FILENAME", fileName);
        sendBroadcast(cancelledIntent);
    }

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        // Swaps a null map or the shared EMPTY instance for a fresh one, so status changes are
        // never recorded on that instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // This wrapper turns every map status change into a STATUS_CHANGE broadcast and then tells
        // the outside listener. The loader receiver installs the same wrapper on each newly loaded
        // map, because that map is a different object.
        cache.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fileName, CacheStatus status) {
                broadcastStatus(fileName, status);
                if (listener != null) {
                    listener.onStatusChanged(fileName, status);
                }
            }
        });

        // File downloader receiver
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.dordevo.urdutafsir.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dordevo.urdutafsir.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dordevo.urdutafsir.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dordevo.urdutafsir.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Cache saver receiver
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.dordevo.urdutafsir.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dordevo.urdutafsir.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dordevo.urdutafsir.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                this.saving = false;
                this.savingFilename = "";
            }
        }

        // Cache loader receiver
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.dordevo.urdutafsir.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dordevo.urdutafsir.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dordevo.urdutafsir.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                this.loading = false;
                this.loadingFilename = "";
            }
        }
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.  Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        // The receivers are unregistered first, and this also resets savingFilename to empty. The
        // final saveCache of the loaded file is therefore not skipped as a duplicate, but its
        // result broadcast has no receiver here. The save has to run before cache is nulled below,
        // because saveCache does nothing without a map.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.saving = false;
            this.savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loading = false;
            this.loadingFilename = "";
        }
        saveCache(loadedFilename);
        if (cache != null) {
            // The wrapper is detached and the map dropped, so later forwarder calls return their
            // neutral values and trigger no broadcasts.
            cache.setStatusListener(null);
        }
        cache = null;
    }

    /**
     * Called by the system every time a client explicitly starts the service by calling Context.startService(Intent), providing
     * the arguments it supplied and a unique integer token representing the start request.  Do not call this method directly.
     *
     * @param intent  The Intent supplied to Context.startService(Intent), as given.  This may be null if the service is being restarted after its process has gone away, and it had previously returned anything except START_STICKY_COMPATIBILITY.
     * @param flags   Additional data about this start request.  Currently either 0, START_FLAG_REDELIVERY, or START_FLAG_RETRY.
     * @param startId A unique integer representing this specific request to start.  Use with stopSelfResult(int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action picks the work. START and SET_ITEM do nothing beyond making sure the service
        // is running.
        String action = intent.getAction();

        if (action.equals("com.dordevo.urdutafsir.AudioCache.action.START")) {

        } else if (action.equals("com.dordevo.urdutafsir.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dordevo.urdutafsir.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name;
            // LOAD_CACHE below does the same.
            if (filename == null || filename.length() == 0) {
                filename = "com.dordevo.urdutafsir_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.dordevo.urdutafsir.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dordevo.urdutafsir.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.dordevo.urdutafsir_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.dordevo.urdutafsir.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.dordevo.urdutafsir.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.dordevo.urdutafsir.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dordevo.urdutafsir.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.dordevo.urdutafsir.extra.AUTOPLAY", false);
            this.download(url, overwrite, autoPlay);
        } else if (action.equals("com.dordevo.urdutafsir.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.dordevo.urdutafsir.extra.FROM_URI");
            this.deleteCachedFile(url);
        }
        // START_NOT_STICKY tells the system not to recreate the service after its process is
        // killed unless start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Return an IBinder through which clients can call on to the service.
     *
     * @param intent The Intent that was used to bind to this service, as given to Context.bindService.  Note that any extras that were included with the Intent at that point will not be seen here.
     * @return Return an IBinder through which clients can call on to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, so bound clients call the
        // public methods directly on the service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Turns FileDownloader broadcasts into map statuses and AudioCache broadcasts. Urls missing
     * from the current map, for example after another cache file has been loaded, are ignored.
     * Each setStatus also reaches the map's wrapper, so a STATUS_CHANGE broadcast accompanies the
     * specific one sent here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dordevo.urdutafsir.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.dordevo.urdutafsir.extra.FROM_URI");
                if (url != null && url.length() > 0 && cache.contains(url)) {
                    String path = intent.getStringExtra("com.dordevo.urdutafsir.extra.TO_PATH");
                    cache.setStatus(url, CacheStatus.DOWNLOADING);
                    // Send file downloading status broadcast
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.dordevo.urdutafsir.AudioCache.broadcast.DOWNLOADING");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.dordevo.urdutafsir.extra.FROM_URI", url);
                    statusIntent.putExtra("com.dordevo.urdutafsir.extra.TO_PATH", path);
                    sendBroadcast(statusIntent);
                }
            }
            // DOWNLOADING is tested in its own if, and DOWNLOADED, CANCELLED and ERROR form a
            // separate else-if chain; a single intent carries only one action, so at most one
            // branch runs.
            if ("com.dordevo.urdutafsir.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.dordevo.urdutafsir.extra.FROM_URI");
                if (url != null && url.length() > 0 && cache.contains(url)) {
                    String path = intent.getStringExtra("com.dordevo.urdutafsir.extra.TO_PATH");
                    cache.setDownloaded(url, true);
                    cache.setStatus(url, CacheStatus.DOWNLOADED);
                    // The autoPlay flag sent with the download request comes back from the
                    // downloader and is passed on, so the listener can decide whether to start
                    // playback.
                    boolean autoPlay = intent.getBooleanExtra("com.dordevo.urdutafsir.extra.AUTOPLAY", false);
                    // Send file downloaded status broadcast
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.dordevo.urdutafsir.AudioCache.broadcast.DOWNLOADED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.dordevo.urdutafsir.extra.FROM_URI", url);
                    statusIntent.putExtra("com.dordevo.urdutafsir.extra.TO_PATH", path);
                    statusIntent.putExtra("com.dordevo.urdutafsir.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(statusIntent);
                }
            } else // FileDownloader.broadcast.CANCELLED
                if ("com.dordevo.urdutafsir.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.dordevo.urdutafsir.extra.FROM_URI");
                if (url != null && url.length() > 0 && cache.contains(url)) {
                    cache.setStatus(url, CacheStatus.CANCELLED);
                }
            } else // FileDownloader.broadcast.ERROR
                if ("com.dordevo.urdutafsir.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.dordevo.urdutafsir.extra.FROM_URI");
                if (url != null && url.length() > 0 && cache.contains(url)) {
                    cache.setStatus(url, CacheStatus.ERROR);
                    // A non-empty downloader message is forwarded with the url; otherwise only the
                    // generic error without url or message is sent.
                    String error = intent.getStringExtra("com.dordevo.urdutafsir.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        // Send download error broadcast
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.dordevo.urdutafsir.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.dordevo.urdutafsir.extra.FILE", url);
                        errorIntent.putExtra("com.dordevo.urdutafsir.extra.ERROR_MESSAGE", error);
                        sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Accepts results only for the name in loadingFilename, so a result from an earlier,
     * superseded load is ignored. LOADED replaces the whole map with the parceled one from the
     * loader and records the file as loaded; CANCELLED and ERROR only report and clear the
     * in-flight state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dordevo.urdutafsir.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dordevo.urdutafsir.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFilename)) {
                    loadedFilename = fileName;
                    // Get cache from extra
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.dordevo.urdutafsir.extra.AUDIO_CACHE");
                    // Clear the pending file if it is the one just loaded
                    if (fileName.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    // Set CacheStatus listener on cache
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String fileName, CacheStatus status) {
                            broadcastStatus(fileName, status);
                            if (listener != null) {
                                listener.onStatusChanged(fileName, status);
                            }
                        }
                    });
                    // The listener's rows read the loaded index
                    if (listener != null) {
                        // The loaded file name goes in the url position with status NONE; no entry
                        // changes here.
                        listener.onStatusChanged(fileName, CacheStatus.NONE);
                    }

                    // Send cache loaded status broadcast
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.dordevo.urdutafsir.AudioCache.broadcast.LOADED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.dordevo.urdutafsir.extra.FILENAME", fileName);
                    sendBroadcast(statusIntent);
                    loading = false;
                    loadingFilename = "";
                }
            } else {
                // AudioCacheLoader.broadcast.CANCELLED
                if ("com.dordevo.urdutafsir.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String fileName = intent.getStringExtra("com.dordevo.urdutafsir.extra.FILENAME");
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastCancelled(fileName);
                        loading = false;
                        loadingFilename = "";
                    }
                } else if ("com.dordevo.urdutafsir.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    String fileName = intent.getStringExtra("com.dordevo.urdutafsir.extra.FILENAME");
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loading = false;
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Accepts results only for the name in savingFilename. Whether the save succeeded, was
     * cancelled or failed, the in-flight state is cleared and any pending file is loaded next, so
     * a failed save never blocks switching files. pendingFilename is cleared after loadCache as
     * well, which drops it even when loadCache skipped it because that name was already loading.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dordevo.urdutafsir.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dordevo.urdutafsir.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // Send cache saved status broadcast
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.dordevo.urdutafsir.AudioCache.broadcast.SAVED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.dordevo.urdutafsir.extra.FILENAME", fileName);
                    sendBroadcast(statusIntent);
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else {
                // AudioCacheSaver.broadcast.CANCELLED
                if ("com.dordevo.urdutafsir.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String fileName = intent.getStringExtra("com.dordevo.urdutafsir.extra.FILENAME");
                    if (fileName != null && fileName.equals(savingFilename)) {
                        broadcastCancelled(fileName);
                        saving = false;
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                } else if ("com.dordevo.urdutafsir.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    String fileName = intent.getStringExtra("com.dordevo.urdutafsir.extra.FILENAME");
                    if (fileName != null && fileName.equals(savingFilename)) {
                        broadcastError();
                        saving = false;
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
        }
    }

}
