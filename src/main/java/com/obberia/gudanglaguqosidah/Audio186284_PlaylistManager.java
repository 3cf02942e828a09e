/*
 * Loads, expands and saves the current playlist on the IntentService worker thread and reports
 * each outcome as a broadcast intent. LOAD reads a playlist file through Playlist.Loader and
 * rejects it when it is older than the given maximum age. EXPAND rebuilds the current playlist
 * from four resource string arrays with a Playlist.PlaylistBuilder, and SAVE writes the current
 * playlist to a file. The static currentPlaylist links the steps: LOAD and a successful EXPAND set
 * it, and EXPAND and SAVE read it. Each status change is also written to private
 * SharedPreferences, so the static getStatus helpers can read it from other components.
 */
package com.obberia.gudanglaguqosidah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio186284_PlaylistManager extends IntentService {

    public Audio186284_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Audio186284_PlaylistManager");
    }

    /**
     * The field is static, so the playlist set here outlives any one service instance and is the
     * source for the next EXPAND or SAVE.
     */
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

        // If we are in the process of loading, cancel it. No cancellation if saving because we don't
        // want to leave it in a bad state.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.pendingAction = Playlist.Loader.LoaderAction.CANCEL;
            }
        }

        // Cancel an in-process expansion.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while an earlier intent is still being handled in onHandleIntent. The CANCEL
        // intent is still passed to super and queued, and onHandleIntent then ignores it.
        if (intent != null) {

            // See if this is a cancellation request, and if so, adjust the status and cancel any action in process.
            String action = intent.getAction();
            if ("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.action.CANCEL".equals(action)) {

                // Nothing in this class resets cancelled, so once it is set, every later LOAD and
                // EXPAND handled by this instance reports cancellation.
                cancelled = true;
                // A loader that is saving is not interrupted, the same as in onDestroy.
                if (playlistLoader != null && status != PlaylistStatus.SAVING) {
                    playlistLoader.pendingAction = Playlist.Loader.LoaderAction.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Since we no longer have anything to do, there's no reason for this service to be around.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME");
                // Without a max-age extra, a stored playlist older than one day counts as stale. A
                // value of zero turns off the age check (see loadPlaylist).
                long expireTime = intent.getLongExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING. A null name also
                // leaves the FILENAME extra out of the error broadcast.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist;
                    playlist = loadPlaylist(filename, expireTime);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a CANCEL arrived is dropped and reported as CANCELLED_LOADING. An expander
                    // left from an earlier EXPAND is consulted as well.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.STATUS", status.name());
                        playlistIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(playlistIntent);
                    } else {
                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            playlistIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistIntent);
                        }
                    }
                }
            } else if ("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding;
                String filename;
                Playlist playlist = null;
                // EXPAND works from a local copy of the reference, so a setCurrentPlaylist call
                // during the build does not change its source.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String currentPlaylistId = sourcePlaylist.id;
                    // Each resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    int filesResId = intent.getIntExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME");
                    // A save after expanding needs both the flag and a non-empty filename. A null
                    // filename passes this check, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is kept in playlistExpander so that onStartCommand and
                            // onDestroy can cancel it while addTracks runs.
                            playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                String[] trackFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                builder.path = sourcePlaylist.folder;
                                builder.loadMode = sourcePlaylist.loadMode;
                                builder.playbackOrder = sourcePlaylist.playbackOrder;
                                builder.repeatMode = sourcePlaylist.repeatMode;
                                // The new playlist keeps the source's id, name, folder, load mode,
                                // playback order and repeat mode; only the tracks come from the
                                // arrays.
                                playlist = builder.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander's own cancel flag is checked first, so a cancel that arrived
                    // during the build reports CANCELLED_EXPANDING with the source id. The
                    // cancelled branch below then avoids reporting a second time when the early
                    // check already fired.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (cancelled) {
                        // Already reported as cancelled above
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {

                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // PLAYLIST_EXPANDED carries only the id; receivers get the playlist
                            // itself from getCurrentPlaylist.
                            currentPlaylist = playlist;
                            playlistIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(playlistIntent);
                        }

                        // The save runs on the same worker thread, so its SAVED or ERROR_SAVING
                        // broadcast always follows the EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if ("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME"));
            } else if ("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeds and the data is fresh. Every other outcome
     * returns null, with the status recording why, except cancellation, whose status the caller
     * sets.
     */
    private Playlist loadPlaylist(String filename, long expireTime) {

        Playlist playlist = null;

        playlistLoader = new Playlist.Loader();
        if (playlistLoader != null) {
            try {
                // now is taken before the load, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {

                    // The caller sets the status of a cancelled load.
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                } else {

                    // See if the playlist is stale. If expire time was specified as zero, then we don't
                    // have to worry about stale and can use whatever we got. A negative age is treated
                    // as stale.
                    long age = now - playlistLoader.timestamp;
                    // For example, with expireTime 3,600,000 an age of 1,000 passes, while an age
                    // of 3,600,001 is stale. An age of -5, meaning a future timestamp, is stale
                    // too.
                    if ((expireTime > 0L) && ((age < 0) || (age > expireTime))) {

                        // This playlist is too old.
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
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

    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A new Loader wrapping the playlist replaces playlistLoader, so a CANCEL now finds
            // this saving loader. The SAVING status keeps that CANCEL from interrupting it.
            playlistLoader = new Playlist.Loader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(playlistIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the status in memory for broadcastError and mirrors it to private preferences.
     * commit() writes synchronously, so a getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the stored status, so they report the last status this service wrote,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends the current status in STATUS, so callers set the status before calling. The filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Loader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // The current playlist is kept in a static field of the service.
    private static Playlist currentPlaylist;
}
