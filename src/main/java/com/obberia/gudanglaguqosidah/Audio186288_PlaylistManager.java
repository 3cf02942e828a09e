/*
 * Runs as an IntentService that loads, expands and saves playlists on its worker thread, reports
 * each outcome by broadcast, and persists its progress as a status name in shared preferences.
 * onHandleIntent dispatches LOAD, EXPAND and SAVE; loadPlaylist and savePlaylist drive a
 * Playlist.Loader, and EXPAND feeds resource string arrays into a Playlist.PlaylistBuilder. The
 * static currentPlaylist is the shared state: LOAD and EXPAND replace it on success, while EXPAND
 * and SAVE read it. CANCEL is acted on in onStartCommand on the main thread by setting flags and
 * cancel requests that the worker checks after each step. Static getStatus and its helpers read
 * the persisted status from any ContextWrapper.
 */
package com.obberia.gudanglaguqosidah;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio186288_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; it is written by the worker thread after a
     * successful load or expansion and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because these fields are written on the worker thread in onHandleIntent and read on
     * the main thread in onStartCommand and onDestroy; loader is replaced on every load and save,
     * expander on every expansion.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once set by CANCEL it stays true for this service instance, so a later EXPAND in the same
     * queue stops before building.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last persisted by setStatus; broadcasts copy it into their STATUS extra,
     * and cancellation paths skip the loader while it is SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio186288_PlaylistManager() {
        super("Audio186288_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to run; only outside the SAVING status does the loader get a
        // pending CANCEL request, which is a request through pendingAction rather than an
        // immediate stop.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.pendingAction = Playlist.Loader.LoaderAction.CANCEL;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null && status != PlaylistStatus.SAVING) {
                    loader.pendingAction = Playlist.Loader.LoaderAction.CANCEL;

                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancel requests for
                // any loader or expander still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename =
                        intent.getStringExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME");
                // Defaults to one day, 86,400,000 ms; a value of 0 or less disables the age check
                // in loadPlaylist.
                long maxAgeMillisecs =
                        intent.getLongExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename never reaches the loader; the ERROR broadcast
                // carries only the STATUS extra.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Cancellation is checked after loading returns, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back, and currentPlaylist is left
                    // unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before the broadcast so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;

                                playlistLoadedIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", playlistFilename);
                                sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // Without cancellation a null playlist means loadPlaylist left STALE,
                            // NOT_FOUND or ERROR_LOADING in status, and the STATUS extra tells
                            // receivers which.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.STATUS", status.name());
                            playlistNotLoadedIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", playlistFilename);

                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                }
            } else if ("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND always works from the current playlist; with none it ends in
                // ERROR_EXPANDING and an ERROR broadcast without filename or id.
                Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // These ids name string-array resources that supply the files, titles,
                    // descriptions and track types handed together to addTracks.
                    int filesResId = intent.getIntExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving; a null filename still lets the flag
                    // through, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;
                    // A CANCEL received before building starts skips the builder entirely; the
                    // last branch below is guarded by !cancelled so no second ERROR broadcast
                    // follows.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before building so onStartCommand and onDestroy
                            // can cancel it while addTracks or build runs.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder playlistExpander = expander;
                                // The expander is given the source playlist's folder, load mode,
                                // playback order and repeat mode, so the expanded result keeps those
                                // values.
                                playlistExpander.path = playlistToExpand.folder;
                                playlistExpander.loadMode = playlistToExpand.loadMode;
                                playlistExpander.playbackOrder = playlistToExpand.playbackOrder;
                                playlistExpander.repeatMode = playlistToExpand.repeatMode;
                                playlist =
                                        playlistExpander.addTracks(files, titles, descriptions, trackTypes).
                                                build();
                            }
                        }
                    }
                    // A cancelled builder wins over a built playlist, so a result finished after
                    // cancellation is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            playlistExpandedIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast and moves status on to SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename =
                        intent.getStringExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME");

                // A null currentPlaylist or filename is rejected inside savePlaylist with
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFilename);
            } else if ("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the loader finished without cancel or failure and the saved
     * timestamp is within maxAgeMillisecs, setting FRESH; otherwise it returns null with status
     * STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        // Assigned to the field so a CANCEL arriving on the main thread can reach this loader
        // during load.
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                long loadStartTimestampMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() &&
                        !loader.isFailed()) {
                    // The age is measured from just before open, not after reading. For example, a
                    // playlist saved at t=1,000 and loaded at t=87,000,000 has an age of
                    // 86,999,000 ms. That is over the default 86,400,000 ms (24 h), so the
                    // playlist is STALE. A negative age, meaning the saved time is
                    // in the future, is also treated as stale unless the maximum age is 0 or less.
                    long age =
                            (loadStartTimestampMillisecs - loader.timestamp);
                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxAgeMillisecs <= 0 ||
                        (age >= 0 &&
                         age <= maxAgeMillisecs)) {
                        loadedPlaylist = loader.getPlaylist(this);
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

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Status becomes SAVING before the loader field is replaced, so cancellation paths that
        // check status leave this save alone.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.Loader(playlist);
        if (loader == null) {
            return;
        }
        // Success returns early; an IOException falls through to the ERROR_SAVING broadcast below.
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(playlistSavedIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and commits the name synchronously on the calling thread, so getStatus
     * called after this returns sees the new value, including from another component.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it parses the enum name last
     * written by setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistManagerStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistManagerStatus = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistManagerStatus;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they need only a context
     * and no running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING ||
               currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING ||
               currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The STATUS extra comes from the current field, so callers set the status first; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
