/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time on
 * the IntentService worker thread. It reports each outcome through broadcast intents in the
 * default category. Every step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so other components can poll progress through the static getStatus helpers
 * without binding to the service. A successful load or expand replaces the process-wide current
 * playlist before its broadcast goes out, and expand and save later read that playlist. Cancel
 * requests act at once on the main thread, while the worker checks the flag and the loader and
 * builder states after each step.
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

public class Audio186287_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Used when a load intent has no max-age extra: one day, 86,400,000 ms. A value of 0 or less
     * sent explicitly turns the staleness check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Status lives in its own preferences file under a single key, written by setStatus and read
     * by getStatus, so it outlives this service instance.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES_FILENAME = "com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager";
    private static final String PLAYLIST_PREFERENCES_STATUS_KEY = "STATUS";

    /**
     * Shared across the process: set only when a load or expand succeeds, read as the source for
     * EXPAND and as the playlist written by SAVE.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing clears it, so it stays set for every later intent this instance handles.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load or save replaces loader and each expand replaces expander; the main thread reads
     * both to cancel the work in flight.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio186287_PlaylistManager() {
        super("Audio186287_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, because status SAVING skips the cancel request; a
        // load is cancelled by setting its pendingAction.
        if(status != PlaylistStatus.SAVING && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.pendingAction = Playlist.Loader.LoaderAction.CANCEL;
        }
        if((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here on the main thread because onHandleIntent runs queued
            // intents one by one and would only reach it after the current work ends; the intent
            // still passes to super and is queued, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null && status != PlaylistStatus.SAVING) {
                    loader.pendingAction = Playlist.Loader.LoaderAction.CANCEL;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, where IntentService quits the worker's queue, so
                // intents still waiting are not handled.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // An empty or missing filename fails before any loader is created; for null the
                // error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins over any result: even a playlist that was read is dropped and
                // CANCELLED_LOADING is reported. The expander test also picks up a builder
                // cancelled during an earlier expand on this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // Reached for stale, missing or failed files; the broadcast carries the status
                    // loadPlaylist set, such as STALE or NOT_FOUND.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Read once into a local so that a concurrent setCurrentPlaylist cannot change the
                // source partway through.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Missing resource id extras default to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an explicit empty string blocks saving here; a null filename passes,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion began skips all resource work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The builder starts from the source id and name, and its settings
                                // are copied before the tracks are added.
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.path = sourcePlaylist.folder;
                                builder.loadMode = sourcePlaylist.loadMode;
                                builder.playbackOrder = sourcePlaylist.playbackOrder;
                                builder.repeatMode = sourcePlaylist.repeatMode;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a builder cancelled mid-build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set and broadcast before any save, so receivers learn of the
                        // expansion even if the save then fails; savePlaylist moves the status on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand; playlistId is still
                    // null, so the error carries neither id nor filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist the last successful load or expand installed; a null one
                // becomes ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Don't do anything here
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeded and the file is fresh. In every other case
     * it returns null after setting the status, except on cancel, where the caller sets it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file doesn't count
                // toward the age.
                final long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // The caller sets the status of a cancelled load
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long timeDiff = (timeNow - loader.timestamp);
                    // Example with the default one-day limit of 86,400,000 ms: a file stamped
                    // 90,000,000 ms before timeNow gives timeDiff 90,000,000, which exceeds the
                    // limit, so it is STALE and no playlist is built. A timestamp later than
                    // timeNow gives a negative diff and is also stale.
                    if (maxAgeMillisecs > 0 && (timeDiff < 0 || timeDiff > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves through a new Loader wrapping the playlist. The loader field is replaced so onDestroy
     * and CANCEL see the save, and the SAVING status keeps them from cancelling it.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again here because the expand path calls this method directly while the status
            // is EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistLoaded(final Playlist loadedPlaylist, final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (loadedPlaylist != null) {
            // The shared playlist is replaced before sending, so a receiver can read it with
            // getCurrentPlaylist as soon as the broadcast arrives; for a null playlist nothing is
            // sent.
            setCurrentPlaylist(loadedPlaylist);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the reason as the status name set during loadPlaylist.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (expandedPlaylist != null) {
            setCurrentPlaylist(expandedPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            sendBroadcast(intent);
        }
    }

    /**
     * The parameter shadows the field, hence this.status. commit writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILENAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_PREFERENCES_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf needs the stored text to match a
     * constant name exactly and throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILENAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PLAYLIST_PREFERENCES_STATUS_KEY))  {
            final String name = preferences.getString(PLAYLIST_PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /* package */ static boolean isExpanding(final ContextWrapper contextWrapper) {
        // These helpers report the last persisted status, not whether the service is still
        // running.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is the value set just before the call, such as ERROR_SAVING or
        // CANCELLED_EXPANDING; filename and id are added only when non-null, so an error may carry
        // neither.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
}
