/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, skip, shuffle and repeat
 * controls, while playback itself runs in AudioService, which the activity binds in onStart,
 * drives with startService intents and follows through broadcasts. The playlist is built from
 * resource arrays or, when those arrays mark it expandable, loaded, expanded and saved by
 * Audio186285_PlaylistManager, whose broadcasts hand back a Playlist that replaces the local one
 * and is passed to the service. Shuffle and repeat choices persist in shared preferences and are
 * reapplied to each new playlist. A per-track context menu opens track info, sharing, cache
 * actions and setting a track as a system sound.
 */
package com.obberia.gudanglaguqosidah;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obberia.gudanglaguqosidah.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio186285 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static ParentReachabilityChecker navigationChecker = new ParentReachabilityChecker();

	private static boolean autoStart = true;

	/**
	 * -1 means the id has not been resolved yet; onCreate fills it from AppUtils.getAppNameId, and
	 * the share actions use it to look up the station name when no track text is available.
	 */
	int stationId = -1;

	/**
	 * The activity's playlist. It may be swapped for the service's own instance when the service
	 * connects, or for the manager's instance when a load or expansion finishes, so code must not
	 * hold on to an older reference.
	 */
	private Playlist playlist;

	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most actions check it
	 * for null and do nothing while the service is not connected.
	 */
	private AudioService audioService;
	/**
	 * True from bindService until onStop unbinds, even before the connection arrives, so onStart
	 * and playTrack do not issue a second bind while the first is still pending.
	 */
	private boolean serviceBindRequested;
	private boolean serviceBound = false;

	private AudioCacheService cacheService;
	private boolean cacheBound = false;

	/**
	 * The visibility the next blink tick applies to the elapsed-time view; flipped on every tick
	 * of blinkTimer.
	 */
	private boolean blinkVisible = false;

	private CacheLoadTask cacheLoadTask;
	private CacheSyncTask cacheSyncTask;

	/**
	 * The sound action (1 ringtone, 2 notification, 3 alarm) and track waiting on a permission
	 * flow; both are -1 when nothing is pending. The action number also serves as the permission
	 * request code.
	 */
	private int pendingActionType = -1;
	private int pendingTrackIndex = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Read from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;

	/**
	 * The last text written to the title view; saved in the instance state and reapplied in
	 * onCreate, and compared with the no_track string to decide whether a stopped player clears
	 * the title.
	 */
	private String statusText;
	private Toast toast = null;

	/**
	 * Both colors are replaced by applyColors during onCreate and again when the toolbar swatch
	 * arrives; highlightColor tints the main controls and active indicators, iconColor the
	 * inactive shuffle and repeat indicators.
	 */
	private int highlightColor = -536870913;
	private int iconColor = -536870913;

	/**
	 * The vibrant swatch color painted behind the music controls once onToolbarSwatchReady
	 * delivers one.
	 */
	private int toolbarColor;

	/**
	 * These flags decide which entries the track context menu and options menu offer, and the
	 * context handlers check them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * True when the playlist comes from Audio186285_PlaylistManager rather than from the resource
	 * arrays directly; it decides whether onStop saves, onRestart reloads and the refresh action
	 * exists.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistView or the service connection starts track 0; onCreate resets it
	 * to false.
	 */
	private boolean needsPlaylistRefresh;
	/**
	 * The options menu refresh item, or null before the menu is created or when the refresh item
	 * was removed; showRefreshProgress can only attach a spinner while this is set.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Remembers a spinner request made while refreshMenuItem was still null, so
	 * onCreateOptionsMenu can show the spinner once the item exists; it is saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	private int displayRotation = -1;

	/**
	 * Created when the activity is constructed on the main thread, so posted runnables run there
	 * and may touch views.
	 */
	private final Handler handler = new Handler();

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls, wires every button to onClick, restores the track info and status
	 * state, then either builds the playlist from resources at once or asks the playlist manager
	 * for it, unless a manager operation is already running, whose broadcast will deliver it
	 * later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean displayingTrackInfo = false;

		setToolbarTitle(R.string.Audio186285_activity_title);

		// The music controls live in a ViewStub; inflating with NO_ID keeps the inflated root's
		// own id, and the stub is hidden if inflation yields no view.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility on every state change; the other buttons only need their click
		// listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// The layout must contain the recycler view; playTrack, the receivers and the context
		// handlers dereference recyclerView without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = AppUtils.getAppNameId(this);
		}

		// These keys must match the ones written in onSaveInstanceState; a missing boolean reads
		// as false and a missing string as null.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means the track info progress dialog was open, so the playlist
			// is reloaded with a max age of 0 below instead of the usual one day.
			if (pendingTrackItem != null) {
				displayingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsPlaylistRefresh = false;

		// Only starts a new playlist load when the manager is neither loading nor expanding;
		// otherwise the running operation's broadcast will update this activity.
		if (!Audio186285_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio186285_track_types, R.array.Audio186285_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Passes a max age of 0 when a track info dialog was open or pending, and
				// otherwise one day (86,400,000 ms); the result arrives as a PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED broadcast.
				loadPlaylist(showingTrackInfo || displayingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else {
				// Non-expandable playlists are built synchronously from the four resource arrays;
				// the path string must match the one expandPlaylist uses, and the playback order
				// and repeat mode come from saved preferences.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio186285/playlist_661201_568430_186285";

				builder = builder.fromResources(this, R.array.Audio186285_track_files, R.array.Audio186285_track_titles, R.array.Audio186285_track_descriptions, R.array.Audio186285_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playbackOrder = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start the expandable and refresh flags are recomputed; after recreation
			// the restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio186285_track_types, R.array.Audio186285_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the manager is still expanding, the refresh spinner is shown, or deferred until
			// the options menu exists.
			if (Audio186285_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no swatch color is known yet, so the accent color of the toolbar theme is used.
		applyColors(-1);
	}

	/**
	 * Derives highlightColor from the given swatch text color, or from the toolbar theme's accent
	 * when given -1, then derives iconColor from it; if the theme attribute resolves to 0 in the
	 * -1 case, highlightColor keeps its previous value. Play, pause, skip buttons and text views
	 * get highlightColor, the shuffle and repeat indicators get iconColor.
	 */
	private void applyColors(int swatchTextColor) {
		if (swatchTextColor == -1) {
			// No swatch color given, so derive it from the toolbar theme.
			int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				Context themedContext = ThemeUtils.createThemedContext(this, resId);
				highlightColor = ThemeUtils.getAccentColor(themedContext);
			}
		}
		else {
			highlightColor = swatchTextColor;
		}

		// iconColor defaults to highlightColor and is only replaced by the theme's secondary color
		// when the toolbar theme resolves.
		iconColor = highlightColor;
		int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			Context themedContext = ThemeUtils.createThemedContext(this, resId);
			iconColor = ThemeUtils.getSecondaryColor(themedContext, highlightColor);
		}

		View view = findViewById(R.id.play);
		if (view != null) {
			ImageView imageView = (ImageView) view;
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.pause);
		if (view != null) {
			ImageView imageView = (ImageView) view;
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.track_title);
		if (view != null) {
			TextView textView = (TextView) view;
			textView.setTextColor(highlightColor);
		}

		view = findViewById(R.id.time_current);
		if (view != null) {
			TextView textView = (TextView) view;
			textView.setTextColor(highlightColor);
		}

		view = findViewById(R.id.prev);
		if (view != null) {
			ImageView imageView = (ImageView) view;
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.next);
		if (view != null) {
			ImageView imageView = (ImageView) view;
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			ImageView imageView = (ImageView) view;
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			ImageView imageView = (ImageView) view;
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.time_total);
		if (view != null) {
			TextView textView = (TextView) view;
			textView.setTextColor(highlightColor);
		}
	}

	/**
	 * A vibrant color of -1 means none was found, so the controls background is left alone; the
	 * text color is always passed on to applyColors, where -1 again means fall back to the theme
	 * accent.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int swatchTextColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(swatchTextColor);
	}

	/**
	 * Binds the audio service with BIND_AUTO_CREATE and registers the three broadcast receivers,
	 * each guarded so a start without a matching stop cannot register twice; onStop undoes both.
	 * The final updatePlayerControls runs before the service connects, so the seek bar stays
	 * disabled until onServiceConnected calls it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackSource = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested stays true until onStop, so a second onStart before the connection
		// arrives does not bind again.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.obberia.gudanglaguqosidah.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.obberia.gudanglaguqosidah.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;

		if (audioServiceReceiver == null) {
			// The service broadcasts state, now-playing text, position, track and error changes;
			// AudioServiceReceiver handles them.
			filter = new IntentFilter("com.obberia.gudanglaguqosidah.broadcast.STATE_CHANGED");
			filter.addAction("com.obberia.gudanglaguqosidah.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obberia.gudanglaguqosidah.broadcast.POSITION_CHANGED");
			filter.addAction("com.obberia.gudanglaguqosidah.broadcast.TRACK_CHANGED");
			filter.addAction("com.obberia.gudanglaguqosidah.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.obberia.gudanglaguqosidah.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obberia.gudanglaguqosidah.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// The playlist manager reports load, save and expansion results;
			// PlaylistManagerReceiver replaces the playlist or hides the spinner in response.
			filter = new IntentFilter("com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlayerControls();
	}

	/**
	 * Runs only when coming back from the stopped state. For an expandable playlist it checks the
	 * manager's status: EXPANDED triggers a new expansion, SAVED a load with a one-day max age,
	 * and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus playlistStatus = Audio186285_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the list scroll position and playlist state on every pause, so refreshPlaylistView can
	 * scroll back to the same row.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackPosition();

		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds, stops blinking and unregisters all receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio186285_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are cleared here so the next onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Blinking starts again when the service connects after a restart.
		blinkTimer.stop();


		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing these forces a fresh lookup, and a null trackTitleText makes the next
		// updatePlayerControls reload the title from the service.
		trackTitleText = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a stale spinner request is not replayed after
		// restart.
		hideRefreshProgress();
	}

	/**
	 * Cancels any running metadata fetch and drops the pending item and service reference, so no
	 * callback is left pointing at this activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys here must match those read in onCreate. The scroll offset is read from the live
	 * dialog only while track info is showing; otherwise no offset is saved and onCreate reads the
	 * default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY(); // Remember the position so we can restore it later
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores a template playlist (path, modes, owner class) in the manager's static slot, then
	 * asks the manager to fill it from the four resource arrays, expand it and save it to the JSON
	 * file. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner stays
	 * until one of them hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio186285_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio186285/playlist_661201_568430_186285";

		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playbackOrder = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio186285_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio186285_track_files);
		intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio186285_track_titles);
		intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio186285_track_descriptions);
		intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio186285_track_types);
		intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", "Audio186285_playlist.json");
		intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by savePlaybackPosition.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio186285));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// When a refresh was requested, track 0 starts if the service is stopped, or paused on
			// a different playlist; a service playing something keeps playing.
			if (needsPlaylistRefresh && playlist != null && audioService != null) {
				boolean wrongPlaylistLoaded = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && wrongPlaylistLoaded)) {
					playTrack(0);
				}
				needsPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Negative indexes, such as a click that no longer maps to a row, are ignored.
	 */
	@Override
	public final void onTrackClick(int trackIndex) {
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
	}

	/**
	 * Marks the track current locally, gives the service this playlist and asks it to play the
	 * index from the start; startPosition 0 and setUseSavedPosition(false) stop it resuming a
	 * remembered position. Nothing is sent when the adapter has no item at the index or the
	 * service is not connected.
	 */
	private void playTrack(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setUseSavedPosition(false);
			String action = audioService.getPlayAction();
			Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
			serviceIntent.putExtra("com.obberia.gudanglaguqosidah.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Nulling the title view makes the next updatePlayerControls fetch the new track's
			// title from the service.
			trackTitleText = null;

			// Ensure audio service is bound
			if (!serviceBound) {
				// When the connection was lost, binding again lets onServiceConnected refresh the
				// controls; otherwise they are refreshed directly.
				serviceBindRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * Applies the mode to the service, the playlist and the indicator, then stores its name under
	 * REPEAT_MODE with a synchronous commit so getRepeatMode reads it back at once. The menu
	 * passes a null message, so only the indicator button shows a toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the order on the local playlist, shuffling it for SHUFFLE, and on the service's
	 * playlist. The service playlist is shuffled only when there is no local playlist or
	 * hasSameOrder(playlist) returns false. The order name is stored under PLAYLIST_MODE.
	 */
	private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String message) {
		if (playlist != null) {
			playlist.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playbackOrder);
		SharedPreferences prefs = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads the stored mode name, defaulting to OFF, so the playlist and service fallbacks below
	 * are only reached when no preferences object is returned. valueOf throws
	 * IllegalArgumentException for a stored name that is not a RepeatMode constant.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeat = null;
		SharedPreferences prefs = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeat = RepeatMode.valueOf(mode);
		}
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			}
			else {
				repeat = RepeatMode.OFF;
			}
		}
		return repeat;
	}

	/**
	 * Same scheme as getRepeatMode, defaulting to SEQUENTIAL; a stored name that is not a
	 * PlaybackOrder constant makes valueOf throw.
	 */
	private Playlist.PlaybackOrder getPlaylistMode() {
		Playlist.PlaybackOrder mode = null;
		SharedPreferences prefs = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
			mode = Playlist.PlaybackOrder.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playbackOrder;
			}
			else if (audioService != null) {
				mode = audioService.getPlaybackOrder();
			}
			else {
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, together with the playlist's player
	 * state and current index, in this activity's private preferences, a different file from the
	 * shared one used for shuffle and repeat.
	 */
	private void savePlaybackPosition() {

		if (layoutManager != null) {
			int top = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (top == RecyclerView.NO_POSITION) {
				top = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", top);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Share is shown as an action or removed; refresh is kept only when needRefreshAction is set,
	 * and a spinner requested before the menu existed is shown now. The last call is a base class
	 * overload taking the inflater.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens; an unknown repeat mode checks the Off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subMenuItem = subMenu.findItem(getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuItemId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					menuItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem subMenuItem = subMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu; an entry that sets success returns true without calling the base
	 * class, and any other item falls through to it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		Intent intent = null;
		switch (item.getItemId()) {
		// Share text prefers the service's now-playing text plus the URL of a shareable current
		// item, then the local playlist's current item, then the station name. For now-playing
		// "Song A" with shareable URL u the text is listening_to("Song A") followed by a space and
		// u.
		case R.id.share:
			String title = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null
					&& nowPlaying.length() > 0
					&& !nowPlaying.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += current.url;
				}

			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				title = getNowPlayingText(playlist.getCurrentItem());
			}
			if (title.length() == 0) {
				title = getString(R.string.listening_to, AppUtils.getStationName(this, stationId));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
			success = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			success = true;
			break;
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			success = true;
			break;
		// The shuffle entries leave success false, so the return value comes from the base class.
		case R.id.shuffle_mode_on:
			setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
			break;
		// The repeat entries act only when a playlist exists; without one nothing changes and the
		// base class decides the result.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				success = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			success = true;
			break;
		}
		if (success || super.onOptionsItemSelected(item)) {
			success = true;
		}
		return success;
	}

	/**
	 * True only when the service is connected and its playlist is the same playlist as the local
	 * one; controls use this to decide between commanding the service and only moving the local
	 * selection.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index, which
	 * onContextItemSelected decodes. The ringtone entry also needs a phone radio, and the header
	 * falls back to a generic title when the item is missing.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasPhoneService()) {
					menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationSoundEnabled) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id set when the context menu was built, using the item id as the
	 * track index; an id of -1 is passed to the base class. Each handled group returns true, even
	 * when a check made it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean success = false;
		Intent intent;

		int trackIndex = item.getItemId();
		if (trackIndex != -1) {

			switch (item.getGroupId()) {
			// Sound actions first ensure the system write-settings permission, then storage
			// permission; both paths end in setAsSound.
			case 1: // Ringtone
				if (ringtoneEnabled) {
					if (!canWriteSettings()) {
						ensureWriteSettingsPermission(1, trackIndex);
					}
					else {
						ensureStoragePermission(1, trackIndex);
					}
				}
				success = true;
				break;

			case 2: // Notification sound
				if (notificationSoundEnabled) {
					if (!canWriteSettings()) {
						ensureWriteSettingsPermission(2, trackIndex);
					}
					else {
						ensureStoragePermission(2, trackIndex);
					}
				}
				success = true;
				break;

			case 3: // Alarm sound
				if (alarmSoundEnabled) {
					if (!canWriteSettings()) {
						ensureWriteSettingsPermission(3, trackIndex);
					}
					else {
						ensureStoragePermission(3, trackIndex);
					}
				}
				success = true;
				break;

			case 4: // Share
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String title = getNowPlayingText(audioItem);

							if (title.length() == 0) {
								title = getString(R.string.listening_to, AppUtils.getStationName(this, stationId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				success = true;
				break;

			// Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 then
			// starts the metadata fetch.
			case 6: // Track Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				success = true;
				break;

			// Only cacheable, non-live items are downloaded, through the bound cache service when
			// available or else through a DOWNLOAD intent carrying the URL and the AUTOPLAY flag.
			case 11: // Download, then play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.url, false, true);
						}
						else {
							Intent cacheIntent = new Intent("com.obberia.gudanglaguqosidah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.obberia.gudanglaguqosidah.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
					}
				}
				success = true;
				break;

			case 12: // Download without playing
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.url, false, false);
						}
						else {
							Intent cacheIntent = new Intent("com.obberia.gudanglaguqosidah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.obberia.gudanglaguqosidah.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				success = true;
				break;

			// Cancelling needs the bound cache service; without it the item is left as it is.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				success = true;
				break;

			case 14:
				playTrack(trackIndex);
				success = true;
				break;

			case 15:
				playTrack(trackIndex);
				success = true;
				break;

			// Pause and Stop act only when the service is playing this playlist and the chosen row
			// is its current track.
			case 16: // Pause
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())) {
						boolean foundTrack = playlist.isCurrentIndex(trackIndex);
						if (foundTrack) {
							audioService.startPosition = 0;
							audioService.setUseSavedPosition(false);
							String action = audioService.getPauseAction();
							startService(new Intent(action, null, this, audioService.getClass()));
						}
					}
				}
				success = true;
				break;

			case 17: // Stop
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())) {
						boolean foundTrack = playlist.isCurrentIndex(trackIndex);
						if (foundTrack) {
							audioService.startPosition = 0;
							audioService.setUseSavedPosition(false);
							String action = audioService.getStopAction();
							startService(new Intent(action, null, this, audioService.getClass()));
						}
					}
				}
				success = true;
				break;

			// Resets the remembered position to 0: the service seeks to the start when the row is
			// its current track, and the cache entry's progress is reset. The list is redrawn only
			// if one of these happened.
			case 18: // Reset the remembered position
				if (audioService != null && playlist != null) {
					boolean relevant = false;
					if (playlist.isSameAs(audioService.getPlaylist())) {
						boolean foundTrack = playlist.isCurrentIndex(trackIndex);
						if (foundTrack) {
							relevant = true;
							audioService.startPosition = 0;
							audioService.setUseSavedPosition(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(trackIndex), 0);
							}
						}
					}
					if (!relevant) {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(trackIndex), 0);
							relevant = true;
						}
					}
					if (relevant) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				success = true;
				break;

			// Deletion goes through the bound cache service, or else through a DELETE intent
			// carrying the URL.
			case 19: // Delete from the cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.url);
						}
						else {
							intent = new Intent("com.obberia.gudanglaguqosidah.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				success = true;
				break;
			}
		}

		if (success || super.onContextItemSelected(item)) {
			success = true;
		}
		return success;
	}

	/**
	 * Records the action and track, then either acts at once when storage permission is granted or
	 * requests it, explaining first when the system asks for a rationale. The request code equals
	 * the action type (1, 2 or 3), which onRequestPermissionsResult maps back to a sound type.
	 * Declining or cancelling the explanation clears the pending action.
	 */
	private void ensureStoragePermission(final int actionType, final int trackIndex) {
		pendingActionType = actionType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio186285.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingActionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingActionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingActionType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					actionType);
			}
		}
		else {
			// Granted already: perform the action now and clear the pending state, since no
			// permission callback will follow.
			switch (actionType) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingActionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One click listener serves both buttons, so callers tell them apart by the which argument;
	 * the cancel listener covers dismissal by back press or touching outside.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Maps request codes 1, 2 and 3 to ringtone, notification and alarm, acting only when the
	 * first result is granted; the length check covers an empty result array. Pending state is
	 * cleared after every result, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingActionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Shows an explanation and, on OK, opens the system screen for this package's write-settings
	 * access with request code 50; onActivityResult continues the flow from there. Any other
	 * button or a cancel clears the pending action.
	 */
	private void ensureWriteSettingsPermission(final int actionType, final int trackIndex) {
		pendingActionType = actionType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.obberia.gudanglaguqosidah"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingActionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingActionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Before API 23 this permission needs no runtime grant, so it is treated as held.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * The track info fields feed dialog 2 through onPrepareDialog and are saved across recreation;
	 * pendingTrackItem is non-null while a metadata fetch for dialog 3 is outstanding.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	AudioItem pendingTrackItem;

	CancelableTask metadataTask;

	/**
	 * Volatile so shouldFetchStreamInfo sees the latest value whichever thread wrote it.
	 */
	volatile String lastBadUrl;

	/**
	 * Callable from any thread, since the work is posted to the main handler. It dismisses the
	 * progress dialog and fills the fields from the item and, when present, the stream info, then
	 * shows dialog 2. For title "Radio" and song "Tune" the title becomes "Radio", two line
	 * separators, then "Tune".
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					// StreamInfo.empty() is compared by reference, so only that shared instance or
					// null counts as having no stream data.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						final String delimiter = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + delimiter + delimiter + streamInfo.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}
						// A status of 0 means offline; any other value means online.
						String text = (streamInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						text += delimiter;
						text += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
						text += delimiter;
						text += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
						text += delimiter;
						text += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
						text += delimiter;
						text += getString(R.string.metadata_bitrate, streamInfo.bitrate);
						trackInfoShoutcast = text;
					}
					else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * A null URL or the URL stored in lastBadUrl skips the network fetch.
	 */
	private boolean shouldFetchStreamInfo(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	// The track info helpers (Audio186285_TrackInfoDialogListener and Audio186285_TrackInfoRunnable)
	// call these three around filling the fields, as showTrackInfo does for a stream: the fetch is
	// over, a new dialog starts at the top, and the dialog is built anew from the fields.

	void hideTrackInfoLoading() {
		metadataTask = null;
		pendingTrackItem = null;
	}

	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Dialog 2 shows track info from a freshly inflated view kept in trackInfoView; dialog 3 is
	 * the indeterminate progress shown during a metadata fetch. Closing dialog 2 by OK or cancel
	 * clears showingTrackInfo, so it is no longer saved as open.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dlg = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dlg = dialog;
			dialog.setMessage(this.getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the progress dialog also cancels the running fetch and clears the pending
			// item; when no fetch is running, cancelling just closes it.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	}

	/**
	 * Runs on every showDialog. For dialog 2 it fills each section and hides its heading, divider
	 * and text when the value is empty. For dialog 3 it starts the fetch that ends in showing
	 * dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after layout, restoring the offset saved
						// with the instance state; a fresh dialog uses offset 0.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// Live streams fetch stream metadata by URL; other items read tag data from a
				// bundled asset or from the URL with a file task, and all of them report through
				// helpers that show dialog 2.
				if (audioItem.type.isLiveStream()) {
					// Live streams are queried only when their URL differs from lastBadUrl.
					// Otherwise the dialog shows the title alone without a network fetch.
					if (shouldFetchStreamInfo(audioItem.url)) {
						pendingTrackItem = audioItem;
						metadataTask = new MetadataFetchTask(new Audio186285_TrackLoadCallback(this, audioItem));
						((MetadataFetchTask) metadataTask).execute(new String[] { audioItem.url });
					}
					else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				}
				else {
					pendingTrackItem = audioItem;
					TrackInfoListener metadataFetchListener = new Audio186285_TrackInfoDialogListener(this, audioItem);
					if (audioItem.isAsset()) {
						metadataTask = new AssetInfoLoader(metadataFetchListener);
						try {
							// Asset paths are prefixed with the playlist folder when it is set:
							// folder "audio" and URL "a.mp3" open "audio/a.mp3".
							String fileName = audioItem.url;
							String folderName = playlist != null ? playlist.folder : null;
							if (folderName != null && !"".equals(folderName)) {
								fileName = folderName + "/" + fileName;
							}
							((AssetInfoLoader) metadataTask).execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio186285_TrackInfoRunnable(this, audioItem));
							}
						}
					}
					else {
						metadataTask = new FileInfoTask(metadataFetchListener);
						((FileInfoTask) metadataTask).execute(new String[] { audioItem.url });
					}
				}
			}
			else {
				// Dialog 3 shown without a pending item, for example after recreation lost it,
				// posts the error runnable instead of fetching.
				if (handler != null) {
					handler.post(new Audio186285_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 returns from the write-settings screen; if access is now granted and an
		// action is still pending, the flow moves on to the storage permission step, otherwise the
		// pending action is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingActionType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingActionType, pendingTrackIndex);
				}
			}
			else {
				pendingActionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Assumes a phone radio when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
	 * no phone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhoneService = false;
			}
		}
		return hasPhoneService;
	}

	/**
	 * Requires mounted external storage, a playlist, a valid index and a non-live item, and a
	 * phone radio when the type is ringtone. It then hands the item, folder and sound type to
	 * SetRingtoneService; each failed check shows a toast instead.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		String state = Environment.getExternalStorageState();
		AudioItem audioItem = null;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.obberia.gudanglaguqosidah.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.obberia.gudanglaguqosidah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.obberia.gudanglaguqosidah.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE: soundTypeName = getString(R.string.ringtone); break;
		case RingtoneManager.TYPE_NOTIFICATION: soundTypeName = getString(R.string.notification_sound); break;
		case RingtoneManager.TYPE_ALARM: soundTypeName = getString(R.string.alarm_sound); break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	/**
	 * Builds the title with artist, album and year in brackets, appends the URL for shareable
	 * items, and wraps the result in the listening_to string. Title "T" with artist "A" and year
	 * "Y" gives "T (A, Y)"; with only album "B" it gives "T (B)". Without a title the URL is used,
	 * and a null item wraps an empty string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist = (item.artist != null && item.artist.length() > 0);
				boolean hasAlbum = (item.album != null && item.album.length() > 0);
				boolean hasYear = (item.year != null && item.year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += item.artist;
						if (hasAlbum) {
							title += ", " + item.album;
						}
						if (hasYear) {
							title += ", " + item.year;
						}
					}
					else if (hasAlbum) {
						title += item.album;
						if (hasYear) {
							title += ", " + item.year;
						}
					}
					else if (hasYear) {
						title += item.year;
					}
					title += ")";
				}
				if (item.isShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
			}
			else if (item.url != null && item.url.length() > 0) {
				title = item.url;
			}
			else {
				title = "";
			}
		}
		title = getString(R.string.listening_to, title);
		return title;
	}

	/**
	 * Routes the control buttons. Play, pause and stop go to the service; skip buttons command the
	 * service only when it plays this playlist, and otherwise just move the local selection and
	 * redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 without a playlist. Unlike
					// playTrack it does not switch off the service's saved-position setting.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.obberia.gudanglaguqosidah.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.obberia.gudanglaguqosidah.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					String action = audioService.getPauseAction();
					startService(new Intent(action, null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					String action = audioService.getStopAction();
					startService(new Intent(action, null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					String action = audioService.getRewindAction();
					startService(new Intent(action, null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					String action = audioService.getSkipAction();
					startService(new Intent(action, null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
				// toast for the new mode.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * With a refresh item, the spinner is attached and any deferred request is cleared; without
	 * one, the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * On connect it stores the service, refreshes controls, starts blinking if paused and
	 * reconciles playlists. A non-empty service playlist that is the same playlist is adopted, so
	 * activity and service share one instance; an empty or missing one is replaced with the local
	 * playlist; a different non-empty one is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Update player controls metadata
			updatePlayerControls();

			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setUseSavedPosition(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setUseSavedPosition(false);
				}
				// A pending refresh starts track 0 once the service is available.
				if (needsPlaylistRefresh) {
					playTrack(0);
					needsPlaylistRefresh = false;
				}
			}
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			// On connect the cache service is asked to load this activity's cache data file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.requestLoad("Audio186285_cache.dat");

		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoadTask = null;
		}
	};

	// Toggles the elapsed time view while playback is paused
	private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies blinkVisible and then flips it, so starting from false the view
			// hides on the first tick and reappears on the next; the tick timing belongs to
			// BlinkHandler.
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reuses one Toast, updating its text, so repeated indicator taps replace the message shown;
	 * empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Also records the text in statusText, which is saved with the instance state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track selected
	private void applyPlaylistToService(Playlist newPlaylist) {
		// The receivers assign the new playlist to the playlist field before calling, so the
		// isEqualTo check compares the service's playlist with the new one. If they differ and the
		// service holds a different playlist altogether, the method returns without handing over.
		// Otherwise the service's current track is kept selected and the player state is copied
		// before the service gets the new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareMerge();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when it still points at its current
					// item; otherwise that item is searched in the new playlist by identity, then
					// by URL. Service index 3 whose item matches selects index 3 in the new
					// playlist.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(current.url);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Runs off the main thread, walking the activity's playlist and reconciling each cache entry
	 * with the disk and the player. Flags for missing files or disabled caching are cleared,
	 * queued items are downloaded when auto-download is on, stale PLAYING or STREAMING entries
	 * become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED. It returns true when
	 * any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Audio186285 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean updated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean onPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, an empty item stands in for the
					// current one, so no row matches and none is marked as playing.
					AudioItem current = onPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// isCancelled is checked on every iteration, so the cancel in onStop ends the
					// walk early.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String trackUri = audioItem.url;
							boolean currentlyPlaying = audioItem.matches(current);
							if (activity.cacheService.contains(trackUri)) {
								CacheItem item = activity.cacheService.getItem(trackUri);
								if (item.cached && !(cacheEnabled && activity.isCachedFilePresent(trackUri))) {
									activity.cacheService.setCached(trackUri, false);
									updated = true;
								}
								CacheItem.CacheState cacheState = item.state;
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.startDownload(audioItem.url, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								   if (!onPlaylist || !currentlyPlaying) {
									   activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
									   updated = true;
								   }
								}
							}
							if (onPlaylist && currentlyPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
										updated = true;
									}
									else {
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String trackUri = audioItem.url;
							if (activity.cacheService.contains(trackUri)) {
								CacheItem item = activity.cacheService.getItem(trackUri);
								if (item.cached) {
									if (!(cacheEnabled && activity.isCachedFilePresent(trackUri))) {
										activity.cacheService.setCached(trackUri, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null && activity.cacheService == null) {
			}
			return updated;
		}

		@Override
		protected final void onPostExecute(Boolean updateResult) {
			// The list is redrawn only when the walk changed an entry and was not cancelled.
			if (!isCancelled() && updateResult && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	// True when the cached copy of the given uri exists on disk
	private boolean isCachedFilePresent(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getTargetPath(uri)).exists();
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing the max age; the answer is
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist. The file name must
	 * match the one savePlaylist and expandPlaylist use.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.action.LOAD", null, this, Audio186285_PlaylistManager.class);
		intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", "Audio186285_playlist.json");
		intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * The playlist is passed through the manager's static slot, which must be set before the SAVE
	 * intent is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.action.SAVE", null, this, Audio186285_PlaylistManager.class);
		intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", "Audio186285_playlist.json");
		Audio186285_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Looks the seek bar up again on every call, since onStop clears it. It is enabled only while
	 * the service plays this playlist; its maximum is the duration and a position of -1 shows
	 * 0:00. While playing, progressUpdater is scheduled one second ahead, and user drags seek the
	 * service only when this playlist is playing.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				// Start updating the seek progress
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleText == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTime(TimeFormatter.format(totalDuration));
					}
					else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Allow the user to move the position of the song
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * SHUFFLE only recolors the button with highlightColor and keeps the current drawable; every
	 * other order restores the shuffle drawable in iconColor.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			switch (playbackOrder) {
			case SEQUENTIAL:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				btn.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. In ALL_TRACKS the second setColorFilter call
	 * replaces the first, so the shown tint is highlightColor.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			switch (repeatMode) {
			case OFF:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				btn.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				btn.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause only while playing this playlist, play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseButton = (isPlaying && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the seek bar and elapsed time, then reposts itself one second later while the
	 * service keeps playing; a stop, pause or the seek bar being cleared in onStop ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this playlist, so events for
	 * another activity's playlist leave these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.obberia.gudanglaguqosidah.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.STATE");
					intent.getIntExtra("com.obberia.gudanglaguqosidah.extra.PLAYER_TYPE", 0);
					// The state extra must name an AudioService.PlayerState constant, since
					// valueOf is applied to it directly.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
					switch (state) {
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopping resets the bar and elapsed time, stops blinking and clears the
					// title unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						// Update the elapsed time view
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeText != null) {
							blinkTimer.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						if (statusText != null
							&& !statusText.equals(Audio186285.this.getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeText != null) {
							blinkTimer.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						break;
					// While preparing, the pause button is shown early and the title comes from
					// the service, so the controls match the intended state before playback
					// starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeText != null) {
							blinkTimer.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					// The list is redrawn after each state change so rows can reflect the new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.obberia.gudanglaguqosidah.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekingTo = intent.getIntExtra("com.obberia.gudanglaguqosidah.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekingTo);
						setCurrentTime(TimeFormatter.format(seekingTo));
					}
				}
				else if ("com.obberia.gudanglaguqosidah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes the no_track string; while the service is stopped, new
					// text blanks the title unless it already shows no_track.
					String nowPlayingText = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Audio186285.this.getString(R.string.no_track);
					}
					else {
						if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
							if (statusText != null
								&& !statusText.equals(Audio186285.this.getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.obberia.gudanglaguqosidah.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.obberia.gudanglaguqosidah.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Applies playlists produced by the manager. LOADED and EXPANDED both adopt the manager's
	 * playlist, reapply the stored shuffle and repeat modes and hand it to the service, but only
	 * LOADED saves it again and only EXPANDED hides the spinner. NOT_LOADED starts an expansion,
	 * and an ERROR with status ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean onPlaylist = true;
			if ("com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// onPlaylist is decided before the playlist field is replaced, so it compares the
				// service's playlist with the old local one; it is true when the service has no
				// playlist or the same one.
				if (audioService == null) {
					onPlaylist = false;
				}
				else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
					onPlaylist = true;
				}
				else {
					onPlaylist = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
				Playlist newPlaylist = Audio186285_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					applyPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (onPlaylist) {
						// onPlaylist can only be true with a connected service, so audioService is
						// not null here.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerControls();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null) {
					onPlaylist = false;
				}
				else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
					onPlaylist = true;
				}
				else {
					onPlaylist = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
				Playlist newPlaylist = Audio186285_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					applyPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (onPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra must name a PlaylistStatus constant; statuses other than
					// ERROR_EXPANDING are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obberia.gudanglaguqosidah.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.obberia.gudanglaguqosidah.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

}
