/*
 * Keeps a cache of downloaded audio, keyed by URL, and coordinates downloading, deleting, saving
 * and loading it by starting other services and listening for their broadcasts. Clients either
 * send start intents carrying action strings or bind and call the CacheStore methods, which
 * forward to the held cache map or return neutral defaults when it is null. Work goes to
 * FileDownloader, AudioCacheSaver and AudioCacheLoader through startService, and their results
 * come back to three inner receivers registered in onCreate, which update item states and send
 * app-scoped AudioCache broadcasts. Loading a different cache file first saves the current one,
 * with the requested name waiting in pendingFileName until the saver replies. Each cache status
 * change becomes a STATUS_CHANGE broadcast and is also passed to an optional external listener.
 */
package com.obberia.gudanglaguqosidah;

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

public class AudioCacheService extends Service implements CacheStore {

    /**
     * Name of the cache file whose contents are in cacheMap. It stays empty until a LOADED
     * broadcast matching loadingFileName arrives, and requestLoad uses it to decide whether a save
     * must happen first.
     */
    private String currentFileName = "";
    /**
     * File requested through requestLoad that is waiting for the current save to finish; empty
     * means nothing is waiting. It is cleared when startLoad begins loading that name or when the
     * saver receiver hands it to startLoad.
     */
    private String pendingFileName = "";

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set to null
     * in onDestroy; the null checks in onCreate prevent a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * savingFileName holds the name of the save in flight. startSave skips a request for that same
     * name, and the saver receiver ignores any reply whose filename differs, then resets it to
     * empty.
     */
    private boolean saving;
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Load counterpart of the save state: loadingFileName blocks duplicate loads of the same name
     * and is the only name whose loader replies are accepted.
     */
    private boolean loading;
    private String loadingFileName;
    /**
     * External listener set through setChangeListener. The cache's own listener forwards every
     * change here after broadcasting it.
     */
    private ChangeListener changeListener;

    // The AudioCacheMap instance held by this Service component instance
    private CacheStore cacheMap = new AudioCacheMap();
    private final Handler handler = new Handler();

    /**
     * Sets up the cache and registers the receivers for FileDownloader, AudioCacheSaver and AudioCacheLoader
     */
    @Override
    public void onCreate() {
        // If the cache has not been instantiated, do so here
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }
        // Broadcast status changes from inside the cache and pass them on to the changeListener
        cacheMap.setChangeListener(new ChangeListener() {
            @Override
            public void onChange(final String fileName, final CacheItem.CacheState status) {
                // The app-wide broadcast goes out first, then the external listener. The field is
                // read at call time, so a listener set after onCreate still receives changes.
                broadcastStatus(fileName, status);
                if (changeListener != null) {
                    changeListener.onChange(fileName, status);
                }
            }
        });
        // Now prepare FileDownloader Receiver
        if (downloaderReceiver == null) {
            // One filter covers the four FileDownloader outcomes; FileDownloaderReceiver tells
            // them apart by action string.
            IntentFilter mStatusIntentFilter = new IntentFilter(
                    "com.obberia.gudanglaguqosidah.FileDownloader.broadcast.DOWNLOADED");

            mStatusIntentFilter.addAction("com.obberia.gudanglaguqosidah.FileDownloader.broadcast.DOWNLOADING");

            mStatusIntentFilter.addAction(
                    "com.obberia.gudanglaguqosidah.FileDownloader.broadcast.CANCELLED");

            mStatusIntentFilter.addAction(
                    "com.obberia.gudanglaguqosidah.FileDownloader.broadcast.ERROR");

            // Every category on an incoming intent must appear in the filter, so listing
            // CATEGORY_DEFAULT lets broadcasts that carry it still match.
            mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                // Register the broadcast receiver for FileDownloader
                registerLocalReceiver(downloaderReceiver, mStatusIntentFilter);
            }
        }
        // Now prepare AudioCacheSaver Receiver
        if (saverReceiver == null) {
            // Covers the three AudioCacheSaver outcomes, which AudioCacheSaverReceiver matches
            // against savingFileName.
            IntentFilter mStatusIntentFilter = new IntentFilter(
                    "com.obberia.gudanglaguqosidah.AudioCacheSaver.broadcast.SAVED");

            mStatusIntentFilter.addAction(
                    "com.obberia.gudanglaguqosidah.AudioCacheSaver.broadcast.CANCELLED");

            mStatusIntentFilter.addAction(
                    "com.obberia.gudanglaguqosidah.AudioCacheSaver.broadcast.ERROR");

            mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                // Register the broadcast receiver for AudioCacheSaver
                registerLocalReceiver(saverReceiver, mStatusIntentFilter);
                // Start with the assumption that AudioCacheSaver is not running yet
                saving = false;
                savingFileName = "";
            }
        }
        // Now prepare AudioCacheLoader Receiver
        if (loaderReceiver == null) {
            // Covers the three AudioCacheLoader outcomes; only a LOADED reply replaces the cache.
            IntentFilter mStatusIntentFilter = new IntentFilter(
                    "com.obberia.gudanglaguqosidah.AudioCacheLoader.broadcast.LOADED");

            mStatusIntentFilter.addAction(
                    "com.obberia.gudanglaguqosidah.AudioCacheLoader.broadcast.CANCELLED");

            mStatusIntentFilter.addAction(
                    "com.obberia.gudanglaguqosidah.AudioCacheLoader.broadcast.ERROR");

            mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                // Register the broadcast receiver for AudioCacheLoader
                registerLocalReceiver(loaderReceiver, mStatusIntentFilter);
                // Start with the assumption that AudioCacheLoader is not running yet
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no result broadcast reaches them during teardown.
        // Resetting savingFileName to empty means startSave's duplicate check cannot block the
        // final save; that save is skipped only when currentFileName is empty, that is, when no
        // file was ever loaded.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Save the current cache before the service goes away
        startSave(currentFileName);
        // The save is started while cacheMap is still set, because startSave does nothing when it
        // is null. After this, every CacheStore method returns its default and every setter does
        // nothing.
        if (cacheMap != null) {
            cacheMap.setChangeListener(null);
        }
        cacheMap = null;
    }

    /**
     * On TIRAMISU and later the RECEIVER_NOT_EXPORTED flag limits the receiver to broadcasts from
     * within this app. Earlier releases have no such flag, so the two-argument overload is used
     * there.
     */
    private void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    // Return a new binder object giving clients access to this service
    @Override
    public IBinder onBind(final Intent intent) {
        // ServiceBinder wraps this service so bound clients can call its CacheStore methods and
        // requestLoad, startDownload, cancelDownload and deleteCachedFile directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    /**
     * Handles the actions requested through startService().
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // Actions are matched by exact string. START and SET_ITEM do nothing, and unknown actions
        // fall through to the return.
        String action = intent.getAction();
        if (action.equals("com.obberia.gudanglaguqosidah.AudioCache.action.START")) {
            // Nothing to do on start
        } else if (action.equals("com.obberia.gudanglaguqosidah.AudioCache.action.SAVE_CACHE")) {
            // Save the cache with the specified name
            String filename = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FILENAME");
            // If no filename has been specified, assume the default filename
            if (filename == null || filename.length() == 0) {
                filename = "com.obberia.gudanglaguqosidah_cache.dat";
            }
            startSave(filename);
        } else if (action.equals("com.obberia.gudanglaguqosidah.AudioCache.action.LOAD_CACHE")) {
            // Load the cache with the specified name
            String filename = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FILENAME");
            // If no filename has been specified, assume the default filename
            if (filename == null || filename.length() == 0) {
                filename = "com.obberia.gudanglaguqosidah_cache.dat";
            }
            startLoad(filename);
        } else if (action.equals("com.obberia.gudanglaguqosidah.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.obberia.gudanglaguqosidah.AudioCache.action.DOWNLOAD")) {
            // Both flags default to false when absent. The boolean result of startDownload is not
            // passed back to the sender, so a refusal caused by a missing URL or no connection
            // produces no broadcast.
            String urlString = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obberia.gudanglaguqosidah.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.obberia.gudanglaguqosidah.extra.AUTOPLAY", false);
            startDownload(urlString, overwrite, autoPlay);
        } else if (action.equals("com.obberia.gudanglaguqosidah.AudioCache.action.DELETE")) {
            // Delete the cached version of the track
            String urlString = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI");
            // As with downloads, the result is not reported back; the outcome of the deletion
            // arrives later as a DELETED or ERROR broadcast.
            deleteCachedFile(urlString);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Start saving the cache to the specified filename
     * @param filename
     */
    private void startSave(final String filename) {
        // Requires a non-empty name and an existing cache. A repeat request for the name already
        // being saved starts nothing. For example, two SAVE_CACHE intents without a filename both
        // resolve to the default name, and only the first starts a saver until its reply clears
        // savingFileName.
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(savingFileName)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    saverIntent.putExtra("com.obberia.gudanglaguqosidah.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
                    saverIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FILENAME", filename);
                    // savingFileName is set before the saver starts, so the saver receiver can
                    // match the reply to this request.
                    saving = true;
                    savingFileName = filename;
                    startService(saverIntent);
                }
            }
        }
    }

    /**
     * Start loading the cache from the specified filename
     * @param filename
     */
    final void startLoad(final String filename) {
        // The loader receives only a filename; the loaded cache comes back inside the LOADED
        // broadcast. A second request for the name already loading starts nothing.
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(loadingFileName)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FILENAME", filename);
                    loading = true;
                    loadingFileName = filename;
                    startService(loaderIntent);
                    // Clearing the pending name here stops the saver receiver from starting the
                    // same load a second time.
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Load the cache from the specified file, saving the currently loaded cache first if another file is loaded
     */
    public final void requestLoad(final String filename) {
        // filename must not be null. For example, with "a.dat" loaded, a request for "b.dat"
        // stores it as pending and saves "a.dat"; the SAVED reply for "a.dat" then starts loading
        // "b.dat". A request for "a.dat" itself only clears any pending name. If a save of the
        // current file is already running, startSave skips, and the pending load waits for that
        // save's reply instead.
        if (filename.length() > 0) {
            if (currentFileName != null && currentFileName.length() != 0) {
                if (!filename.equals(currentFileName)) {
                    // Remember the filename so it is loaded once the current cache has been saved
                    pendingFileName = filename;
                    startSave(currentFileName);
                } else {
                    // We already have this filename loaded, so clear the pending filename so we don't load it again
                    pendingFileName = "";
                }
            } else {
                // No cache file is currently loaded, so start loading from file immediately
                startLoad(filename);
            }
        }
    }

    /**
     * Returns false when there is no cache, the URL is null or empty, or ConnectivityChecker
     * reports no connection. It returns true otherwise, including when the file is already cached
     * and no download starts.
     */
    public final boolean startDownload(final String urlString, boolean overwrite, boolean autoPlay) {
        boolean result = true;
        if (cacheMap != null) {
            if (urlString != null && urlString.length() > 0) {
                // The cached flag alone is not enough: the file must still exist at its target
                // path. If it has gone missing, the code falls through to a fresh download.
                if (!overwrite && cacheMap.isCached(urlString)) {
                    String targetPath = cacheMap.getTargetPath(urlString);
                    if (new File(targetPath).exists()) {
                        // Instead of downloading, the item is marked READY and listeners receive
                        // ALREADY_IN_CACHE with the path and the caller's autoplay flag.
                        cacheMap.setStatus(urlString, CacheItem.CacheState.READY);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.obberia.gudanglaguqosidah.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.setPackage(getPackageName());
                        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI", urlString);
                        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.TO_PATH", targetPath);
                        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(broadcastIntent);
                        return result;
                    }
                }
                // Only continue with download if a suitable internet connection is available
                if (ConnectivityChecker.isConnected()) {
                    // The item is marked QUEUED before the downloader starts. FileDownloader's
                    // DOWNLOADING broadcast later moves it on, and cancelDownload leaves it alone
                    // while it is still QUEUED.
                    cacheMap.setStatus(urlString, CacheItem.CacheState.QUEUED);
                    // Check download dir is available
                    final File parentPath = new File(cacheMap.getCachePath());
                    // The return value of mkdirs is not checked, so an existing directory is
                    // accepted as it is.
                    parentPath.mkdirs();
                    String tempPath = cacheMap.getTempPath(urlString);
                    // The item's file path is recorded as the temp path, while FileDownloader is
                    // given the target path as its destination.
                    cacheMap.setFilePath(urlString, tempPath);
                    final Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
                    fileDownloaderIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI", urlString);
                    fileDownloaderIntent.putExtra("com.obberia.gudanglaguqosidah.extra.TO_PATH", cacheMap.getTargetPath(urlString));
                    // Accept audio files only
                    fileDownloaderIntent.putExtra("com.obberia.gudanglaguqosidah.extra.ACCEPT_HEADER", "audio/*");
                    // Support force play
                    fileDownloaderIntent.putExtra("com.obberia.gudanglaguqosidah.extra.AUTOPLAY", autoPlay);
                    // The caller's overwrite flag only decides whether the cached copy is bypassed
                    // here; FileDownloader always receives false.
                    fileDownloaderIntent.putExtra("com.obberia.gudanglaguqosidah.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    fileDownloaderIntent.putStringArrayListExtra("com.obberia.gudanglaguqosidah.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(fileDownloaderIntent);
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Cancel a download in progress
     */
    public final void cancelDownload(final String urlString) {
        // Only an item whose status is DOWNLOADING gets a CANCEL intent. Items in any other state,
        // QUEUED included, are left running or idle. The result returns as a CANCELLED broadcast,
        // which FileDownloaderReceiver records on the item.
        if (cacheMap != null) {
            if (urlString != null && urlString.length() > 0) {
                CacheItem.CacheState status = cacheMap.getStatus(urlString);
                if (status == CacheItem.CacheState.QUEUED) {
                    // Queued downloads are not cancelled
                } else if (status == CacheItem.CacheState.DOWNLOADING) {
                    // Cancel in-progress download
                    Intent cancellerIntent = new Intent("com.obberia.gudanglaguqosidah.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancellerIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI", urlString);
                    startService(cancellerIntent);
                }
            }
        }
    }

    /**
     * Turns FileDownloader outcomes into cache states and AudioCache broadcasts. Intents with an
     * empty URL, or a URL the cache does not contain, are ignored. cacheMap is read when each
     * broadcast arrives, so after a LOADED swap the updates go to the new map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            /*
             * Handle Intents related to FileDownloader
             */
            if ("com.obberia.gudanglaguqosidah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String urlString = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI");
                if (urlString != null && urlString.length() > 0) {
                    if (cacheMap.contains(urlString)) {
                        final String targetPath = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.TO_PATH");
                        cacheMap.setStatus(urlString, CacheItem.CacheState.DOWNLOADING);
                        broadcastDownloading(urlString, targetPath);
                    }
                }
            }
            if ("com.obberia.gudanglaguqosidah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String urlString = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI");
                if (urlString != null && urlString.length() > 0) {
                    if (cacheMap.contains(urlString)) {
                        final String targetPath = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.TO_PATH");
                        // Setting the cached flag is what later lets startDownload skip the
                        // network for this URL, as long as the file still exists at its target
                        // path.
                        cacheMap.setCached(urlString, true);
                        cacheMap.setStatus(urlString, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.obberia.gudanglaguqosidah.extra.AUTOPLAY", false);
                        broadcastDownloaded(urlString, targetPath, autoPlay);
                    }
                }
            } else if ("com.obberia.gudanglaguqosidah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String urlString = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI");
                if (urlString != null && urlString.length() > 0) {
                    if (cacheMap.contains(urlString)) {
                        cacheMap.setStatus(urlString, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.obberia.gudanglaguqosidah.FileDownloader.broadcast.ERROR".equals(action)) {
                String urlString = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI");
                if (urlString != null && urlString.length() > 0) {
                    if (cacheMap.contains(urlString)) {
                        cacheMap.setStatus(urlString, CacheItem.CacheState.ERROR);
                        // Check for an error message
                        String errorMessage = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.ERROR_MESSAGE");
                        // A message from the downloader is forwarded in the FILE extra of the
                        // AudioCache ERROR broadcast. Without one, broadcastError sends an empty
                        // FILE value.
                        if (errorMessage != null && errorMessage.length() > 0 ) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.obberia.gudanglaguqosidah.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.setPackage(getPackageName());
                            broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FILE", errorMessage);
                            sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Delete the cached file of the given URL
     */
    public final boolean deleteCachedFile(final String urlString) {
        // Returns false when there is no cache, the URL is null or empty, ConnectivityChecker
        // reports no connection, or the item is not marked cached. Otherwise it returns true at
        // once, before FileDeleter has finished, even if the target path is empty.
        boolean result = true;
        if (cacheMap != null && urlString != null && urlString.length() > 0) {
            if (ConnectivityChecker.isConnected() && cacheMap.isCached(urlString)) {
                final String targetPath = cacheMap.getTargetPath(urlString);
                if (targetPath != null && targetPath.length() > 0) {
                    // An existing file is deleted asynchronously, and the result is reported
                    // through the callback. A file that is already gone only has its state reset,
                    // and no broadcast is sent.
                    if (new File(targetPath).exists()) {
                        // The callback may come after onDestroy has dropped cacheMap.
                        final CacheStore cache = cacheMap;
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean succeeded) {
                                if (succeeded) {
                                    // A successful deletion leaves the item in the same state as
                                    // the missing-file branch below: not cached and READY. It is
                                    // then announced with the URL and path.
                                    cache.setCached(urlString, false);
                                    cache.setStatus(urlString, CacheItem.CacheState.READY);
                                    broadcastDeleted(urlString, targetPath);
                                } else {
                                    // Flag an error if the file was unable to be deleted
                                    String errorMessage = getString(R.string.unable_to_delete_file, targetPath);
                                    broadcastError(errorMessage, urlString);
                                }
                            }
                        }).
                                execute(targetPath);
                    } else {
                        // The file is already gone, so update the cache to reflect that
                        cacheMap.setCached(urlString, false);
                        cacheMap.setStatus(urlString, CacheItem.CacheState.READY);
                    }
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Every broadcast helper sets the package to this app's package name, so only receivers inside
     * this app get the intent. The status travels as its enum name() string.
     */
    final void broadcastStatus(String fileName, CacheItem.CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obberia.gudanglaguqosidah.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FILE", fileName);
        // Broadcasts the Intent to receivers in this app.
        sendBroadcast(broadcastIntent);
    }

    /**
     * Used by both the saver and loader receivers; the FILENAME extra holds the cache file name,
     * not a URL.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obberia.gudanglaguqosidah.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FILENAME", fileName);
        // Broadcasts the Intent to receivers in this app.
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sends an ERROR broadcast with no message and an empty FILE extra, for saver, loader and
     * downloader failures that carry no details.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obberia.gudanglaguqosidah.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FILE", "");
        // Broadcasts the Intent to receivers in this app.
        sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike the downloader error path, this variant puts the message in ERROR_MESSAGE and the URL
     * in FILE.
     */
    final void broadcastError(String errorMessage, String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obberia.gudanglaguqosidah.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FILE", fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after the item is set to DOWNLOADING, carrying the destination path reported by
     * FileDownloader.
     */
    final void broadcastDownloading(String urlString, String targetPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obberia.gudanglaguqosidah.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI", urlString);
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.TO_PATH", targetPath);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The autoplay flag is passed back from FileDownloader's broadcast, so a request made with
     * AUTOPLAY can start playback when the file arrives.
     */
    final void broadcastDownloaded(String urlString, String targetPath, boolean autoPlay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obberia.gudanglaguqosidah.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI", urlString);
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.TO_PATH", targetPath);
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.AUTOPLAY", autoPlay);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Reports a finished asynchronous deletion with the URL and the path that was removed.
     */
    final void broadcastDeleted(String urlString, String targetPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obberia.gudanglaguqosidah.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI", urlString);
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.TO_PATH", targetPath);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after cacheMap has been replaced and its listener wired, so receivers that query the
     * service see the new contents.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obberia.gudanglaguqosidah.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Each CacheStore method forwards to cacheMap. When it is null, as after onDestroy, getters
     * return neutral values ("", false, CacheItem.empty(), NONE) and setters do nothing.
     */
    @Override
    public final String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getCachePath();
        } else {
            return "";
        }
    }

    @Override
    public final CacheItem getItem(String urlString) {
        if (cacheMap != null) {
            return cacheMap.getItem(urlString);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean contains(String urlString) {
        if (cacheMap != null) {
            return cacheMap.contains(urlString);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String urlString) {
        if (cacheMap != null) {
            return cacheMap.isCached(urlString);
        } else {
            return false;
        }
    }

    @Override
    public final void setCached(String urlString, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(urlString, cached);
        }
    }

    @Override
    public final void setProgress(String urlString, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(urlString, progress);
        }
    }

    /**
     * NONE is the fallback status when there is no cache map.
     */
    @Override
    public final CacheItem.CacheState getStatus(String urlString) {
        if (cacheMap != null) {
            return cacheMap.getStatus(urlString);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    @Override
    public final void setStatus(String urlString, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(urlString, status);
        }
    }

    @Override
    public final void setProgressStatus(String urlString, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(urlString, progress, status);
        }
    }

    @Override
    public final void setFilePath(String urlString, String filePath) {
        if (cacheMap != null) {
            cacheMap.setFilePath(urlString, filePath);
        }
    }

    @Override
    public final String getTargetPath(String urlString) {
        if (cacheMap != null) {
            return cacheMap.getTargetPath(urlString);
        } else {
            return "";
        }
    }

    @Override
    public final String getFileName(String urlString) {
        if (cacheMap != null) {
            return cacheMap.getFileName(urlString);
        } else {
            return "";
        }
    }

    @Override
    public final String getTempPath(String urlString) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(urlString);
        } else {
            return "";
        }
    }

    /**
     * Only the external listener is stored here. cacheMap keeps its own listener, set in onCreate
     * and after each load, which broadcasts first and then calls this one.
     */
    @Override
    public final void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Handles only replies whose filename matches savingFileName, so late replies for an earlier
     * save are ignored. Saved, cancelled and error outcomes all clear the save state and then
     * start any pending load, so a failed save still lets the requested file load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            /*
             * Handle Intents related to AudioCacheSaver
             */
            if ("com.obberia.gudanglaguqosidah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFileName = "";
                    // Load the file that was waiting for the save to finish
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // startLoad clears pendingFileName itself when it starts that load. The
                        // reset below also covers the case where startLoad skipped because that
                        // name was already loading.
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.obberia.gudanglaguqosidah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving =false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.obberia.gudanglaguqosidah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving =false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Announces a completed save with the cache file name, not a URL.
     */
    final void broadcastSaved(final String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.obberia.gudanglaguqosidah.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Handles only replies whose filename matches loadingFileName. A LOADED reply replaces the
     * whole cache and updates currentFileName, while cancelled and error replies leave the current
     * cache and currentFileName unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            /*
             * Handle Intents related to AudioCacheLoader
             */
            if ("com.obberia.gudanglaguqosidah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // Replace the cache with the loaded one
                    currentFileName = filename;
                    // The loaded map comes from the broadcast's parcelable extra and replaces the
                    // previous object entirely, including every item state it held.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.obberia.gudanglaguqosidah.extra.AUDIO_CACHE");

                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // Broadcast status changes from inside the cache and pass them on to the changeListener
                    cacheMap.setChangeListener(new ChangeListener() {
                        @Override
                        public void onChange(final String fileName, final CacheItem.CacheState status) {
                            broadcastStatus(fileName, status);
                            if (changeListener != null) {
                                changeListener.onChange(fileName, status);
                            }
                        }
                    });

                    // The loaded broadcast is sent before the loading state is cleared; a repeat
                    // load of the same name only becomes possible after these resets.
                    broadcastLoaded(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.obberia.gudanglaguqosidah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.obberia.gudanglaguqosidah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

}
