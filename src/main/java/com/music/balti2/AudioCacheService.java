/*
 * Runs an Android service that wraps an in-memory audio cache map and hands file downloading,
 * cache saving and cache loading to other services by starting them with intent extras. Most
 * AudioCache calls are forwarded to the map. Results come back as broadcasts, which three nested
 * receivers registered in onCreate turn into cache updates and re-broadcasts under this service's
 * own action names. The receivers and the service share the saving and loading flags, the pending
 * save and load names, currentFileName and queuedFileName. Together these let a switch to another
 * cache file save the current one first and then load the queued file when the save ends.
 */
package com.music.balti2;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

    private final Handler handler = new Handler();

    /**
     * Each flag is set to true when its save or load is started and cleared by the matching
     * receiver on success, cancel or error. onCreate and onDestroy also reset it.
     */
    boolean saving;
    boolean loading;

    /**
     * Name of the last cache file that loaded successfully. Only the loader receiver sets it.
     * While it is empty, requestLoad loads at once without saving first, and onDestroy's startSave
     * does nothing.
     */
    String currentFileName = "";
    /**
     * Name of the save that is running. startSave will not start a second save with the same name,
     * and the saver receiver ignores results for any other name. It is null until onCreate sets it
     * to empty.
     */
    String pendingSaveName;
    /**
     * Name of the load that is running. loadCache and the loader receiver use it the same way
     * pendingSaveName is used for saves.
     */
    String pendingLoadName;

    /**
     * A file waiting to be loaded once the running save finishes. Empty means nothing is waiting.
     */
    String queuedFileName = "";

    /**
     * Each receiver is null until onCreate registers it and null again after onDestroy unregisters
     * it. The null checks in onCreate stop a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Replaced by a new map in onCreate when null or EMPTY_CACHE, replaced by the parcelled map
     * from a LOADED broadcast, and set to null in onDestroy. The delegating methods below check it
     * for null for that last case.
     */
    AudioCache cache = new AudioCacheMap();

    public AudioCacheService() {
    }

    @NonNull
    @Override
    public String getCacheDirectory() {
        // When the cache is null, each delegate returns a neutral value: "", CacheStatus.NONE,
        // false or CacheItem.empty(). Setters do nothing.
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @NonNull
    @Override
    public CacheStatus getStatus(@NonNull String fileURI) {
        return cache != null ? cache.getStatus(fileURI) : CacheStatus.NONE;
    }

    @Override
    public void setStatus(@NonNull String fileURI, @NonNull CacheStatus value) {
        if(cache != null) {
            cache.setStatus(fileURI, value);
        }
    }

    @NonNull
    @Override
    public String getFilePath(@NonNull String fileURI) {
        return cache != null ? cache.getFilePath(fileURI) : "";
    }

    @Override
    public void setFilePath(@NonNull String fileURI, @NonNull String path) {
        if(cache != null) {
            cache.setFilePath(fileURI, path);
        }
    }

    @NonNull
    @Override
    public String getTempPath(@NonNull String fileURI) {
        return cache != null ? cache.getTempPath(fileURI) : "";
    }

    @NonNull
    @Override
    public String createFilePath(@NonNull String fileURI) {
        return cache != null ? cache.createFilePath(fileURI) : "";
    }

    @Override
    public boolean contains(@NonNull String fileURI) {
        return cache != null && cache.contains(fileURI);
    }

    @Override
    public boolean hasFile(@NonNull String fileURI) {
        return cache != null && cache.hasFile(fileURI);
    }

    @Override
    public void setProgress(@NonNull String fileURI, int value) {
        if(cache != null) {
            cache.setProgress(fileURI, value);
        }
    }

    @Override
    public void setProgressAndStatus(@NonNull String fileURI, int progress, @NonNull CacheStatus status) {
        if(cache != null) {
            cache.setProgressAndStatus(fileURI, progress, status);
        }
    }

    @Override
    public void setComplete(@NonNull String fileURI, boolean value) {
        if(cache != null) {
            cache.setComplete(fileURI, value);
        }
    }

    @NonNull
    @Override
    public CacheItem getItem(@NonNull String fileURI) {
        return cache != null ? cache.getItem(fileURI) : CacheItem.empty();
    }

    /**
     * Stored on the service only. It is not passed on to the cache, which gets its own listener in
     * onCreate and in the loader receiver.
     */
    CacheListener cacheListener;

    @Override
    public void setCacheListener(@Nullable CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    //region (some) INTENT LISTENERS
    //region LOADER broadcasts & intents
    void broadcastLoaded(@NonNull String fileName) {
        // Each relay broadcast uses the default category and an AudioCache.broadcast action, and
        // carries the file or URI in its extras so other components can react to results from the
        // worker services.
        Intent intent = new Intent();
        intent.setAction("com.music.balti2.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.balti2.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
    void broadcastCancelled(@NonNull String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.music.balti2.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.balti2.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
    /**
     * All three ERROR variants share one action. The FILE extra is empty here, while
     * broadcastFileError and broadcastErrorMessage put a name in it.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.music.balti2.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.balti2.extra.FILE", "");
        sendBroadcast(intent);
    }
    void broadcastFileError(@NonNull String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.music.balti2.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.balti2.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /**
     * Skips null or empty names and a null cache. It also skips a name equal to the load already
     * running, so repeated requests do not start a second loader. loading and pendingLoadName are
     * set before the loader starts, so the loader receiver can match the result it gets back.
     */
    void loadCache(@Nullable String fileName) {
        if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(pendingLoadName)) {
            final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.music.balti2.extra.FILENAME", fileName);

            loading = true;
            pendingLoadName = fileName;

            this.startService(loadIntent);

            // Loading the queued file now means the saver receiver must not load it again after
            // the save finishes.
            if(fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Nothing is loaded yet: load at once. Same file as the current one: drop any queued load and
     * do nothing. Different file: save the current one first. For example, with current "a.dat",
     * requestLoad("b.dat") queues "b.dat" and saves "a.dat". The SAVED broadcast for "a.dat" then
     * calls loadCache("b.dat").
     */
    public void requestLoad(@NonNull final String fileName) {
        if(fileName == null || fileName.length() == 0) return;

        if(currentFileName == null || currentFileName.length() == 0) {
            loadCache(fileName);
        }
        else if(!fileName.equals(currentFileName)) {
            // save the current cache first; the queued file is loaded once saving ends
            queuedFileName = fileName;
            // If a save of the current file is already running, startSave does nothing. The queue
            // is still overwritten, so that save's completion loads the newest request.
            startSave(currentFileName);
        } else {
            queuedFileName = "";
        }
    }
    //endregion

    //region DOWNLOADER broadcasts & intents
    void broadcastDownloaded(@NonNull String fromURI, @NonNull String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.music.balti2.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.balti2.extra.FROM_URI", fromURI);
        intent.putExtra("com.music.balti2.extra.TO_PATH", toPath);
        intent.putExtra("com.music.balti2.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }
    void broadcastDownloading(@NonNull String fromURI, @NonNull String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.music.balti2.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.balti2.extra.FROM_URI", fromURI);
        intent.putExtra("com.music.balti2.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
    void broadcastDeleted(@NonNull String fromURI, @NonNull String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.music.balti2.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.balti2.extra.FROM_URI", fromURI);
        intent.putExtra("com.music.balti2.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
    /**
     * The status travels as the enum constant's name string, so a receiver can rebuild it with
     * CacheStatus.valueOf.
     */
    void broadcastStatusChange(@NonNull String fileURI, @NonNull CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.music.balti2.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.balti2.extra.STATUS", status.name());
        intent.putExtra("com.music.balti2.extra.FILE", fileURI);
        sendBroadcast(intent);
    }

    /**
     * Returns true when the file is already cached on disk or a download was started. Returns
     * false for a null cache, an empty URI, or no network when the file is not already cached.
     */
    public boolean download(@NonNull String fileURI, boolean overwrite, boolean autoplay) {
        if(cache != null
                && fileURI != null && fileURI.length() > 0) {

            // A URI marked as having a file counts as cached only if the file really exists. An
            // entry whose file is gone from disk falls through to a new download.
            if(!overwrite && cache.hasFile(fileURI)) {
                String path = cache.getFilePath(fileURI);
                File file = new File(path);
                if(file.exists()) {
                    cache.setStatus(fileURI, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.music.balti2.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.music.balti2.extra.FROM_URI", fileURI);
                    intent.putExtra("com.music.balti2.extra.TO_PATH", path);
                    intent.putExtra("com.music.balti2.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            if(NetworkChecker.isAvailable()) {
                // QUEUED marks the time between here and the downloader's first DOWNLOADING
                // broadcast. cancelDownload ignores entries in this state.
                cache.setStatus(fileURI, CacheStatus.QUEUED);

                // mkdirs creates any missing parent folders and does nothing if the directory
                // already exists. Its result is not checked.
                File dir = new File(cache.getCacheDirectory());
                dir.mkdirs();
                // The new path is stored in the cache before the intent is built, and the TO_PATH
                // extra reads it back from there.
                String to_path = cache.createFilePath(fileURI);
                cache.setFilePath(fileURI, to_path);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.music.balti2.extra.FROM_URI", fileURI);
                intent.putExtra("com.music.balti2.extra.TO_PATH", cache.getFilePath(fileURI));
                intent.putExtra("com.music.balti2.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.music.balti2.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.music.balti2.extra.OVERWRITE", false);

                ArrayList<String> rejects = new ArrayList<>();
                rejects.add("text/html");
                intent.putStringArrayListExtra("com.music.balti2.extra.UNACCEPTABLE_MIME_TYPES", rejects);

                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a CANCEL action only for a download whose status is DOWNLOADING. QUEUED and every
     * other status return with nothing done. The status becomes CANCELLED only when the downloader
     * broadcasts CANCELLED back.
     */
    public void cancelDownload(@NonNull String fileURI) {
        if(cache == null || fileURI == null || fileURI.length() == 0)
            return;
        CacheStatus status = cache.getStatus(fileURI);

        if (status == CacheStatus.QUEUED)
            return;
        else if(status == CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.music.balti2.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.music.balti2.extra.FROM_URI", fileURI);
            startService(intent);
        } else
            return;
    }

    /**
     * Acts only when a cache exists, the URI is non-empty, the network is available and the entry
     * has a file. It then returns true even if the stored path is empty and nothing else happens.
     */
    public boolean deleteCachedFile(@NonNull String fileURI) {
        if(cache != null && fileURI != null && fileURI.length() > 0
            && NetworkChecker.isAvailable()
            && cache.hasFile(fileURI)) {
            String path = cache.getFilePath(fileURI);
            if(path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // For a file that exists on disk, the work is handed to a CacheCheckTask,
                    // which runs on the path with a callback bound to this service, the URI and
                    // the path.
                    CachedPlayCallback callback = new CachedPlayCallback(this, fileURI, path);
                    CacheCheckTask task = new CacheCheckTask(callback);
                    task.execute(path);
                } else {
                    // The file is already gone, so the entry is marked incomplete and READY
                    // straight away.
                    cache.setComplete(fileURI, false);
                    cache.setStatus(fileURI, CacheStatus.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }


    //endregion

    //region SAVER Intent & broadcasts
    void broadcastSaved(@NonNull String fileName) {
        // Relays the end of a save for the file name the saver reported.
        Intent intent = new Intent();
        intent.setAction("com.music.balti2.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.balti2.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Like loadCache, this skips empty names, a null cache and a duplicate of the save already
     * running. The whole map goes into the intent as a parcelable. The cast needs the cache to be
     * an AudioCacheMap, and every assignment to cache shown gives one.
     */
    private void startSave(@Nullable String fileName) {
        if(fileName != null && fileName.length() > 0
                && cache != null
                && !fileName.equals(pendingSaveName)) {
            final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            saveIntent.putExtra("com.music.balti2.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            saveIntent.putExtra("com.music.balti2.extra.FILENAME", fileName);

            saving = true;
            pendingSaveName = fileName;

            this.startService(saveIntent);
        }
    }
    //endregion

    //OTHER broadcasts

    void broadcastErrorMessage(@NonNull String fileName, @NonNull String errorMessage) {
        // The ERROR form that carries both the file and a readable message taken from the
        // downloader's broadcast.
        Intent intent = new Intent();
        intent.setAction("com.music.balti2.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.balti2.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.music.balti2.extra.FILE", fileName);
        sendBroadcast(intent);
    }
    //endregion

    private void registerLocalReceiver(@NonNull BroadcastReceiver receiver, @NonNull IntentFilter filter) {
        // From Android 13 (TIRAMISU) registerReceiver takes an export flag. RECEIVER_NOT_EXPORTED
        // limits the receiver to broadcasts from this app, and apps targeting Android 14 or later
        // must pass a flag for non-system broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new CacheBinder that holds this service.
        return new CacheBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onCreate() {
        // EMPTY_CACHE is treated like null, so the service always starts with a fresh map it can
        // change.
        if(this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE) {
            this.cache = new AudioCacheMap();
        }
        // Gives the cache a ServiceCacheListener that points back to this service. A map loaded
        // later gets a LoaderCacheListener in its place.
        cache.setCacheListener(new ServiceCacheListener(this));

        if(downloaderReceiver == null) {
            IntentFilter broadcasts = new IntentFilter("com.music.balti2.FileDownloader.broadcast.DOWNLOADED");
            broadcasts.addAction("com.music.balti2.FileDownloader.broadcast.DOWNLOADING");
            broadcasts.addAction("com.music.balti2.FileDownloader.broadcast.CANCELLED");
            broadcasts.addAction("com.music.balti2.FileDownloader.broadcast.ERROR");
            broadcasts.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver(this);
            registerLocalReceiver(downloaderReceiver, broadcasts);
        }

        if(saverReceiver == null) {
            IntentFilter broadcasts = new IntentFilter("com.music.balti2.AudioCacheSaver.broadcast.SAVED");
            broadcasts.addAction("com.music.balti2.AudioCacheSaver.broadcast.CANCELLED");
            broadcasts.addAction("com.music.balti2.AudioCacheSaver.broadcast.ERROR");
            broadcasts.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver(this);
            registerLocalReceiver(saverReceiver, broadcasts);
            // The save flags are reset only when the receiver that would clear them is registered.
            saving = false;
            pendingSaveName = "";
        }

        if(loaderReceiver == null) {
            IntentFilter broadcasts = new IntentFilter("com.music.balti2.AudioCacheLoader.broadcast.LOADED");
            broadcasts.addAction("com.music.balti2.AudioCacheLoader.broadcast.CANCELLED");
            broadcasts.addAction("com.music.balti2.AudioCacheLoader.broadcast.ERROR");
            broadcasts.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver(this);
            registerLocalReceiver(loaderReceiver, broadcasts);
            loading = false;
            pendingLoadName = "";
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result can reach this instance after it is
        // destroyed, including the result of the save started below.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveName = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadName = "";
        }

        // pendingSaveName has just been reset to empty, so the duplicate check cannot block this
        // final save. It must run before cache is set to null, because startSave does nothing for
        // a null cache. It is skipped when no file was ever loaded.
        startSave(currentFileName);

        if(cache != null) {
            cache.setCacheListener(null);
        }
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sends each known action to the matching method. Unknown actions are ignored.
        final String action = intent.getAction();

        if(action.equals("com.music.balti2.AudioCache.action.START")) {
            //ignore
        }
        else if(action.equals("com.music.balti2.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.music.balti2.extra.FILENAME");
            // fall back to the default cache file
            if(fileName == null || fileName.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE both use this same default file name when none is
                // given.
                fileName = "com.music.balti2_cache.dat";
            }

            startSave(fileName);
        } else if(action.equals("com.music.balti2.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.music.balti2.extra.FILENAME");
            // fall back to the default cache file
            if(fileName == null || fileName.length() == 0) {
                fileName = "com.music.balti2_cache.dat";
            }

            loadCache(fileName);
        } else if(action.equals("com.music.balti2.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if(action.equals("com.music.balti2.AudioCache.action.DOWNLOAD")) {
            String fileURI = intent.getStringExtra("com.music.balti2.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.music.balti2.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.music.balti2.extra.AUTOPLAY", false);

            // A missing FROM_URI extra becomes null, which download rejects. The boolean result is
            // not used here.
            download(fileURI, overwrite, autoplay);

        } else if(action.equals("com.music.balti2.AudioCache.action.DELETE")) {
            final String fileURI = intent.getStringExtra("com.music.balti2.extra.FROM_URI");
            deleteCachedFile(fileURI);
        }

        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }



    /**
     * Turns downloader broadcasts into cache state for URIs the cache already holds: DOWNLOADING,
     * DOWNLOADED with the complete flag set, CANCELLED or ERROR. URIs the cache does not hold are
     * ignored. The downloading, downloaded and error results are relayed. Cancellation only
     * updates the status.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(@NonNull AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //received DOWNLOADING
            if("com.music.balti2.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.music.balti2.extra.FROM_URI");
                if(from_uri != null && from_uri.length() > 0 && service.cache.contains(from_uri)) {
                    String to_path = intent.getStringExtra("com.music.balti2.extra.TO_PATH");
                    service.cache.setStatus(from_uri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(from_uri, to_path);
                    return;
                }
            }

            //received DOWNLOADED
            if("com.music.balti2.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.music.balti2.extra.FROM_URI");
                if(from_uri != null && from_uri.length() > 0 && service.cache.contains(from_uri)) {
                    String to_path = intent.getStringExtra("com.music.balti2.extra.TO_PATH");
                    // The complete flag is set before the status changes to DOWNLOADED, so a
                    // listener that fires on the status change already sees the entry as complete.
                    service.cache.setComplete(from_uri, true);
                    service.cache.setStatus(from_uri, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.music.balti2.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(from_uri, to_path, autoplay);
                }
            } else if("com.music.balti2.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.music.balti2.extra.FROM_URI");
                if(from_uri != null && from_uri.length() > 0 && service.cache.contains(from_uri)) {
                    service.cache.setStatus(from_uri, CacheStatus.CANCELLED);
                }
            } else if("com.music.balti2.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.music.balti2.extra.FROM_URI");
                if(from_uri != null && from_uri.length() > 0 && service.cache.contains(from_uri)) {
                    service.cache.setStatus(from_uri, CacheStatus.ERROR);
                    String errMsg = intent.getStringExtra("com.music.balti2.extra.ERROR_MESSAGE");
                    // If an error message is present it is sent with the URI as FILE; otherwise the
                    // generic error is sent with an empty FILE extra.
                    if(errMsg != null && errMsg.length() > 0) {
                        service.broadcastErrorMessage(from_uri, errMsg);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * SAVED, CANCELLED and ERROR are each handled only when the file name matches the save that is
     * running, so late results from an older save are ignored. Each outcome clears the save state
     * and then starts any queued load, so a failed or cancelled save does not stop the pending
     * switch of files.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(@NonNull AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //received SAVED
            if("com.music.balti2.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.music.balti2.extra.FILENAME");
                if(fileName != null && fileName.equals(service.pendingSaveName)) {
                    service.broadcastSaved(fileName);
                    service.saving = false;
                    service.pendingSaveName = "";
                    if(service.queuedFileName != null && service.queuedFileName.length() > 0) {
                        // loadCache already clears the queue when it starts the queued file. The
                        // extra clear also drops the queue when loadCache skipped it, for example
                        // because that same file was already loading.
                        service.loadCache(service.queuedFileName);
                        service.queuedFileName = "";
                    }
                }
            } else if("com.music.balti2.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.music.balti2.extra.FILENAME");
                if(file != null && file.equals(service.pendingSaveName)) {
                    service.broadcastCancelled(file);
                    service.saving = false;
                    service.pendingSaveName = "";
                    if(service.queuedFileName != null && service.queuedFileName.length() > 0) {
                        service.loadCache(service.queuedFileName);
                        service.queuedFileName = "";
                    }
                }
            } else if("com.music.balti2.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.music.balti2.extra.FILENAME");
                if(file != null && file.equals(service.pendingSaveName)) {
                    // A failed save is relayed as the generic error with an empty FILE extra.
                    service.broadcastError();
                    service.saving = false;
                    service.pendingSaveName = "";
                    if(service.queuedFileName != null && service.queuedFileName.length() > 0) {
                        service.loadCache(service.queuedFileName);
                        service.queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Acts only on results whose file name matches the load that is running. Only LOADED changes
     * the current file and the cache. CANCELLED and ERROR just relay the result and clear the load
     * state.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(@NonNull AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            //received LOADED
            if("com.music.balti2.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.music.balti2.extra.FILENAME");
                if (fileName != null && fileName.equals(service.pendingLoadName)) {
                    service.currentFileName = fileName;

                    // The parcelled map from the loader fully replaces the old cache, so entries
                    // held only in memory are lost. The old map's ServiceCacheListener goes with
                    // it.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("com.music.balti2.extra.AUDIO_CACHE");
                    if(fileName.equals(service.queuedFileName)) {
                        service.queuedFileName = "";
                    }
                    // The newly loaded map gets a LoaderCacheListener built on this receiver, not
                    // a ServiceCacheListener.
                    service.cache.setCacheListener(new LoaderCacheListener(this));

                    service.broadcastLoaded(fileName);

                    // The load state is cleared only after LOADED has been relayed, so a listener
                    // running inside that broadcast still sees the load as running.
                    service.loading = false;
                    service.pendingLoadName = "";
                }
            } else if("com.music.balti2.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.music.balti2.extra.FILENAME");
                if(fileName != null && fileName.equals(service.pendingLoadName)) {
                    // A cancelled load leaves currentFileName and the cache as they were.
                    service.broadcastCancelled(fileName);
                    service.loading = false;
                    service.pendingLoadName = "";
                }
            } else if("com.music.balti2.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.music.balti2.extra.FILENAME");
                if(fileName != null && fileName.equals(service.pendingLoadName)) {
                    service.broadcastError();
                    service.loading = false;
                    service.pendingLoadName = "";
                }
            }
        }
    }
}
