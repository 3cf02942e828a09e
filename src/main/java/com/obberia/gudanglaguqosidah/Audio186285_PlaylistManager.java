/*
 * Loads, expands and saves one playlist on the IntentService worker thread and reports each
 * outcome by broadcast. The result is kept in a static field that callers read: LOAD and EXPAND
 * replace it, and SAVE writes it out. LOAD reads a file through Playlist.Loader and rejects it
 * when it is too old. EXPAND rebuilds the current playlist from four string-array resources
 * through Playlist.PlaylistBuilder and can then save it. Each step records a PlaylistStatus in a
 * volatile field and in SharedPreferences, which the static getStatus helpers read. CANCEL is
 * handled in onStartCommand, on the main thread, so it can reach work already running.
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

public class Audio186285_PlaylistManager extends IntentService {

	/**
	 * Also used as the SharedPreferences file name in which setStatus stores the latest status.
	 */
	private static final String INTENT_ACTION_PREFIX = "com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager";
	private static final String INTENT_ACTION_PLAYLIST_LOADED = "com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String INTENT_ACTION_PLAYLIST_NOT_LOADED = "com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_ACTION_LOAD = "com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.action.LOAD";
	private static final String INTENT_ACTION_EXPAND = "com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.action.EXPAND";
	private static final String INTENT_ACTION_PLAYLIST_EXPANDED = "com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_ACTION_SAVE = "com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.action.SAVE";
	private static final String INTENT_ACTION_PLAYLIST_SAVED = "com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String INTENT_ACTION_ERROR = "com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.broadcast.ERROR";
	private static final String INTENT_ACTION_CANCEL = "com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.action.CANCEL";

	private static final String INTENT_EXTRA_FILENAME = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME";
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_FILES_RES_ID = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String INTENT_EXTRA_PLAYLIST_ID = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.PLAYLIST_ID";
	private static final String INTENT_EXTRA_STATUS = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.STATUS";

	/**
	 * Shared by every caller in the process. A successful load or expand replaces it before its
	 * broadcast is sent, so receivers can read the new playlist through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(final Playlist playlist) {
	    currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}

	public Audio186285_PlaylistManager() {
	    super("Audio186285_PlaylistManager");
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	}

	@Override
	public void onDestroy() {
	    // A loader that is saving, with status SAVING, is not cancelled, so a save in progress can
	    // finish. Loads and builds are stopped.
	    if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isLoading() || this.storage.isSaving())) {
		this.storage.pendingAction = Playlist.Loader.LoaderAction.CANCEL;
	    }
	    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
		this.expander.cancel();
	    }
	    super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
	    // onStartCommand runs on the main thread before the intent is queued. A cancel handled
	    // here flags the loader or builder the worker is using at that moment. The CANCEL intent
	    // is still queued by super and then ignored in onHandleIntent.
	    if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
		this.cancelled = true;
		if (this.storage != null && this.status != PlaylistStatus.SAVING) {
		    this.storage.pendingAction = Playlist.Loader.LoaderAction.CANCEL;
		}
		if (this.expander != null) {
			this.expander.cancel();
		}
		stopSelf();
	    }
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
	    if (intent != null) {
		final String action = intent.getAction();
		if (INTENT_ACTION_LOAD.equals(action)) {
		    setStatus(PlaylistStatus.LOADING);
		    final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
		    // Without the extra, a playlist older than one day counts as stale.
		    final long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		    Playlist playlist = null;
		    // A null or empty filename skips loading and reports ERROR_LOADING.
		    if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a playlist that finished loading
				// during a cancel is dropped and reported as CANCELLED_LOADING.
				if (this.cancelled || this.storage != null && this.storage.isCancelled() || this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(INTENT_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// The status extra carries the reason loadPlaylist recorded, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
		    }
		    else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
		    }
		}
		else if (INTENT_ACTION_EXPAND.equals(action)) {
		    setStatus(PlaylistStatus.EXPANDING);
		    Playlist playlist = currentPlaylist;
		    String playlistId = null;
		    if (playlist != null) {
				playlistId = playlist.id;
				// A missing extra gives resource id 0, which getStringArray cannot resolve.
				final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				boolean saveAfterExpand = false;
				// A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpand = true;
				}
				Playlist expandedPlaylist;
				
				final Resources res;
				
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
				}
				else if (playlist != null && (res = getResources()) != null) {
					// Kept in a field so that onStartCommand and onDestroy can cancel it while
					// addTracks or build is running.
					this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (this.expander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						final Playlist.PlaylistBuilder builder = this.expander;
						// The constructor already takes the id and name. These four settings are
						// copied as well, so the expanded playlist keeps its folder and playback
						// options.
						builder.path = playlist.folder;
						builder.loadMode = playlist.loadMode;
						builder.playbackOrder = playlist.playbackOrder;
						builder.repeatMode = playlist.repeatMode;
						expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
					else {
						expandedPlaylist = null;
					}
				}
				else {
					expandedPlaylist = null;
				}
				// A cancelled builder is reported as cancelled, even if build returned a playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(INTENT_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpand) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else if (!this.cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
		    }
		}
		else if (INTENT_ACTION_SAVE.equals(action)) {
		    setStatus(PlaylistStatus.SAVING);
		    // A null current playlist or filename ends in ERROR_SAVING.
		    savePlaylist(Audio186285_PlaylistManager.currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
		}
		else if (INTENT_ACTION_CANCEL.equals(action)) {
		    ;
		}
	    }
	}

	/**
	 * Returns null when the load is cancelled, fails or is stale, with the reason left in status.
	 * Age is the start time minus the file's timestamp. For example, with a maximum of 86,400,000
	 * ms (one day) and a timestamp two days old, the age is 172,800,000, so the status is STALE
	 * and nothing is returned.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
	    Playlist playlist = null;
	    this.storage = new Playlist.Loader();
	    if (this.storage != null) {
		try {
		    // The clock is read before loading, so time spent loading does not count toward the
		    // age.
		    final long currentTimeMillis = System.currentTimeMillis();
		    this.storage.load(this, filename);
		    // A cancelled load matches neither branch. It keeps status LOADING, and the caller
		    // reports the cancel.
		    if (!this.storage.isCancelled() && !this.storage.isFailed()) {
				final long ageMillisecs = currentTimeMillis - this.storage.timestamp;
				// A negative age, from a timestamp later than now, also counts as stale. A maximum
				// of zero or less turns the age check off.
				if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = this.storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			else if (this.storage.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    }
	    return playlist;
	}

	/**
	 * Every path that does not succeed falls through to ERROR_SAVING and an error broadcast: a
	 * null playlist, a missing filename, or an IOException. Only success returns early.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
	    if (playlist != null && filename != null && !"".equals(filename)) {
		setStatus(PlaylistStatus.SAVING);
		// Replaces any previous loader. While status is SAVING, cancel requests leave this one
		// alone.
		this.storage = new Playlist.Loader(playlist);
		if (this.storage == null) {
		    return;
		}
		try {
			this.storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(INTENT_ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
			sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
	    }
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus called from another component already sees the new
	 * value when the next broadcast arrives.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(INTENT_ACTION_PREFIX, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until the service has stored a status at least once.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(INTENT_ACTION_PREFIX, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
	    PlaylistStatus status = getStatus(context);
	    return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
	    final PlaylistStatus status = getStatus(context);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
	    final PlaylistStatus status = getStatus(context);
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every error carries the current status. The filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
	    final Intent intent = new Intent();
	    intent.setAction(INTENT_ACTION_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(INTENT_EXTRA_STATUS, status.name());
	    if (filename != null) {
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
		intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
	    }
	    sendBroadcast(intent);
	}

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.Loader storage;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

}
