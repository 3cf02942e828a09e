package com.obberia.gudanglaguqosidah;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so load, expand
 * and save requests are handled in the order they arrive.
 */
public class Audio186286_PlaylistManager extends IntentService {

    /** Action to load a saved playlist. Extras: EXTRA_FILE_NAME, EXTRA_MAX_AGE_MILLISECS */
    public final static String ACTION_LOAD = "com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.action.LOAD";

    /** Action to expand a playlist. Extras: EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID, EXTRA_FILE_NAME, EXTRA_SAVE_AFTER_EXPANDING */
    private final static String ACTION_EXPAND = "com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.action.EXPAND";

    /** Action to save the playlist. Extras: EXTRA_FILE_NAME */
    private final static String ACTION_SAVE = "com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.action.SAVE";

    /** Action to cancel loading and expanding */
    private final static String ACTION_CANCEL = "com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.action.CANCEL";


    /** Broadcast if the saved playlist could not be loaded. Extras: EXTRA_STATUS, EXTRA_FILE_NAME */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast if the saved playlist was loaded. Extras: EXTRA_FILE_NAME */
    public final static String BROADCAST_PLAYLIST_LOADED = "com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast if the playlist was expanded. Extras: EXTRA_PLAYLIST_ID */
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcast if the playlist was saved. Extras: EXTRA_FILE_NAME */
    public final static String BROADCAST_PLAYLIST_SAVED = "com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast if loading, expanding or saving a playlist failed or was cancelled. Extras: EXTRA_STATUS, EXTRA_FILE_NAME or EXTRA_PLAYLIST_ID */
    private final static String BROADCAST_ERROR = "com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.broadcast.ERROR";


    /** Intent extra containing the saved playlist's filename */
    public final static String EXTRA_FILE_NAME = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME";

    /** Intent extra containing the status of the PlaylistManager */
    public final static String EXTRA_STATUS = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.STATUS";

    /** Intent extra containing the ID of the expanded playlist */
    public final static String EXTRA_PLAYLIST_ID = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.PLAYLIST_ID";

    /** Intent extra specifying the longest acceptable age of the saved playlist */
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Intent extra giving the resource ID for the string array that has the files */
    public final static String EXTRA_FILES_RES_ID = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILES_RES_ID";

    /** Intent extra giving the resource ID for the string array that has the song titles */
    public final static String EXTRA_TITLES_RES_ID = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.TITLES_RES_ID";

    /** Intent extra giving the resource ID for the string array that has song descriptions */
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Intent extra giving the resource ID of the string array that has track types */
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Intent extra indicating whether the newly expanded playlist should be saved */
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /** Status of the PlaylistManager */
    private volatile PlaylistStatus status;

    /** The current playlist */
    private static Playlist currentPlaylist;

    /** Playlist loader */
    private volatile Playlist.Loader loader;

    /** Playlist builder */
    private volatile Playlist.PlaylistBuilder expander;

    /** Flag to indicate that the PlaylistManager was cancelled */
    private volatile boolean cancelled;

    /**
     * Creates a new PlaylistManager.
     */
    public Audio186286_PlaylistManager() {
        super("Audio186286_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets the current playlist to the specified playlist.
     * @param playlist the playlist to set as the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist.
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish if the status says SAVING, so a playlist being
        // written is not cut off when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) loader.pendingAction = Playlist.Loader.LoaderAction.CANCEL;
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is handled here on the main thread because onHandleIntent is queued behind
            // the running job and would only see it after that job ends.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The flag lives on this instance, so it stays set for every intent this instance
                // handles later, and those loads or expands end as cancelled.
                cancelled = true;
                if (loader != null && status != PlaylistStatus.SAVING) loader.pendingAction = Playlist.Loader.LoaderAction.CANCEL;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on and queued; onHandleIntent ignores the
        // cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                // The default is one day when the caller gives no maximum age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a loaded result: if the flag, the loader or the
                    // expander reports cancelled, the playlist is dropped and an error broadcast
                    // is sent instead.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // playlist was loaded successfully
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Assign the currently loaded playlist to CurrentPlaylist
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // failed to load playlist
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist left, such as NOT_FOUND,
                            // STALE or ERROR_LOADING, so receivers can tell why nothing was
                            // loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status is set before the broadcast because broadcastError reads the
                        // current status into the intent.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // nothing to load - no filename was entered
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // expands the current playlist
                Playlist newPlaylist = null;
                // Expanding works on the shared current playlist; with none set, the request fails
                // with ERROR_EXPANDING and no playlist ID.
                final Playlist oldPlaylist = currentPlaylist;
                String id = null;
                if (oldPlaylist != null) {
                    id = oldPlaylist.id;
                    // A missing resource ID extra gives 0, which getStringArray cannot resolve and
                    // will throw for.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        if (oldPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The builder is kept in a field so onStartCommand and onDestroy
                                // can cancel it while addTracks runs on the worker thread.
                                expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                                if (expander != null) {
                                    final String[] filesList = resources.getStringArray(filesResId);
                                    final String[] titlesList = resources.getStringArray(titlesResId);
                                    final String[] descriptionsList = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypesList = resources.getStringArray(trackTypesResId);
                                    // The new playlist keeps the old one's ID, name, folder,
                                    // load mode, order and repeat mode, so it replaces the old
                                    // playlist instead of becoming a separate one.
                                    expander.path = oldPlaylist.folder;
                                    expander.loadMode = oldPlaylist.loadMode;
                                    expander.playbackOrder = oldPlaylist.playbackOrder;
                                    expander.repeatMode = oldPlaylist.repeatMode;
                                    newPlaylist = expander.addTracks(filesList, titlesList, descriptionsList, trackTypesList).build();
                                }
                            }
                        }
                    }

                    // The builder is checked for cancellation before the result, so a playlist
                    // built after a cancel request is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            // playlist was expanded successfully
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Assign the expanded playlist to CurrentPlaylist
                            currentPlaylist = newPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs on the same worker thread after the expanded broadcast,
                            // so the save broadcast or its error follows it.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // saves the current playlist
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILE_NAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from the specified file.
     * @param filename the name of the file
     * @param maxAgeMillisecs the longest acceptable age of the playlist in milliseconds
     * @return the loaded playlist or null if it could not be loaded or its age exceeds the maximum age
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // The time is read before loading, so the age is measured from when the request
                // started, not from when reading ended.
                final long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long ageMillisecs = currentTimeMillisecs - loader.timestamp;
                    // A maximum of zero or less turns off the age check. A negative age, a
                    // timestamp later than now, counts as stale. Example: with a one-day limit, a
                    // timestamp 90000000 ms old is STALE.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the specified playlist to the specified file.
     * @param playlist the playlist to save
     * @param filename filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field, so a later cancel or onDestroy acts on the
            // save.
            loader = new Playlist.Loader(playlist);
            if (loader == null) return;
            try {
                 loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // playlist could not be saved
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status of the PlaylistManager.
     * @param status the status
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences("com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status of the PlaylistManager from shared preferences.
     * @param contextWrapper the context wrapper
     * @return the status of the PlaylistManager or PlaylistStatus.UNKNOWN
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // A stored name that is not a PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns whether the PlaylistManager is expanding the playlist.
     * @param contextWrapper the context wrapper
     * @return true if the PlaylistManager is expanding the playlist
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // This depends only on the stored status, which stays EXPANDING if the process stops
        // before a later status is written.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the PlaylistManager is loading a saved playlist or expanding the playlist.
     * @param contextWrapper the context wrapper
     * @return true if the PlaylistManager is loading a saved playlist or expanding the playlist
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the PlaylistManager is saving the playlist or expanding the playlist.
     * @param contextWrapper the context wrapper
     * @return true if the PlaylistManager is saving the playlist or expanding the playlist
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Broadcasts an error.
     * @param filename the filename to add to the intent as EXTRA_FILE_NAME
     * @param playlistId the playlist ID to add to the intent as EXTRA_PLAYLIST_ID
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
