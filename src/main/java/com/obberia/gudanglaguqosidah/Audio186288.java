/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService using explicit service intents and
 * the broadcasts it sends back. The playlist is built from resource arrays, or, when it is
 * expandable, comes from Audio186288_PlaylistManager, which loads a saved JSON copy younger than a
 * maximum age, expands the list when loading fails, saves it, and reports each step by broadcast.
 * onStart binds the player and registers three receivers, and onStop saves the list, unbinds and
 * unregisters them, so the binding and the receivers exist only between those two calls. Shuffle
 * and repeat choices are kept in shared preferences and pushed to both the local playlist and the
 * service's copy. A track's context menu can set it as a ringtone, notification or alarm sound
 * after permission checks, share it, or open a track-info dialog that background lookups fill.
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the playlist adapter's
 * item-click and context-menu listener, so row taps arrive in onTrackClick and long presses arrive
 * in onCreateTrackContextMenu.
 */
public class Audio186288 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean startupFlag = true;
    private CacheLoadTask pendingCacheRequest;

    /**
     * Taken from the binder in playerConnection and cleared only in onDestroy, so it can still
     * refer to the last service between onStop and the next connection; nearly every use checks it
     * for null first.
     */
    private AudioService audioService;
    /**
     * Set only when cacheConnection connects; while it is null, the context-menu download and
     * delete actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;

    /**
     * Non-null exactly while registered: onStart creates and registers it only when it is null,
     * and onStop unregisters it and sets it back to null, so a second onStart never registers it
     * twice.
     */
    private AudioServiceReceiver audioReceiver;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the name resource has not been resolved yet; onCreate resolves it once, and the
     * share actions use it to name the station when there is nothing else to share.
     */
    int appNameId = -1;

    /**
     * Static and shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached for this activity with the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker activityHelper = new AndromoActivity.ParentReachabilityChecker();

    /**
     * The URL compared against by shouldFetchStreamInfo, saved and restored under "LastBad7Html";
     * volatile, so a write from any thread is seen by the next read on the UI thread.
     */
    volatile String lastBadUrl;

    /**
     * Follows the same create-in-onStart, unregister-and-null-in-onStop pattern as audioReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Scroll offset of the track-info dialog; onSaveInstanceState captures it from the live scroll
     * view, and onPrepareDialog posts a scroll back to it after the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * True from the moment showTrackInfo shows dialog 2 until its OK button or cancel; it is saved
     * across recreation, and onCreate forces a zero-age playlist load while it is set.
     */
    boolean showingTrackInfo;
    /**
     * These six strings are what dialog 2 displays; they are filled before showDialog(2) and kept
     * in the saved state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up; onPrepareDialog(3) reads it to start the lookup,
     * and a non-null value restored from saved state means a lookup was in progress.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup; cancelling the progress dialog or destroying the activity cancels
     * it with interruption and clears it.
     */
    CancelableTask trackInfoTask;

    /**
     * Background color from the toolbar palette, stored only when onToolbarSwatchReady gets a
     * value other than -1.
     */
    private int swatchColor;

    /**
     * Receives the playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts
     * between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the track resources must be expanded by the playlist manager; when true, onStop
     * saves the list and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Cancelled with interruption and cleared in onStop; its loops check isCancelled so a
     * cancelled run stops between tracks.
     */
    private CacheRefreshTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once and then reused, so quick toggles of shuffle or repeat replace the text of a
     * single toast instead of queuing several.
     */
    private Toast toast = null;
    /**
     * The time and title views are looked up lazily by their setters; a null field only means the
     * lookup has not happened yet.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared in onStop and after playTrack so the next updatePlaybackUi looks the view up again
     * and writes the service's now-playing text into it.
     */
    private TextView titleView;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop; together with serviceBound it
     * stops onStart from binding twice and lets onStop unbind a connection that has not finished
     * connecting.
     */
    private boolean serviceBinding = false;

    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // toggles the elapsed time on and off while playback is paused
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current flag and then flips it, so successive ticks alternate
            // visible and invisible; starting from false, the first tick hides the time. Nothing
            // happens until setCurrentTime has looked up the view.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Read and flipped only by the blinker's runnable.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and the
     * asset-lookup error path use it to get back to the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 means it could not be read.
     */
    private int rotation = -1;
    /**
     * Set to true when a configuration-change instance is retained and reset to false on every
     * onPause.
     */
    private boolean configChanging;

    /**
     * The refresh menu item, or null when the menu has not been created yet or the item was
     * removed because no refresh is needed; showRefreshProgress records a pending request instead
     * when it is null.
     */
    private MenuItem refreshItem;

    /**
     * Inflated fresh each time onCreateDialog builds dialog 2, and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The list shown in the adapter; after the service connects it can be the very same object the
     * service plays, so changes made through either reference are visible to both.
     */
    private Playlist playlist;

    /**
     * The pending action code, 1 for ringtone, 2 for notification and 3 for alarm, plus its track
     * index, with -1 meaning none; they survive the permission and settings round trips because
     * those callbacks do not carry the track index.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle; it is saved across recreation and compared against the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * The base class asks this to decide about upward navigation; the answer comes from the shared
     * static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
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

    /**
     * Called by the base activity to inflate the screen layout before onCreate looks up any views.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores saved state, starts or reuses the playlist pipeline, loads the
     * ad, and colors the controls; binding to the player waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio186288_activity_title);

    // The transport controls live in a ViewStub; if inflating returns nothing, the stub is hidden
    // so it takes no space.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
        stub.setLayoutResource(R.layout.music_controls);
        // NO_ID makes the inflated controls keep the id from their own layout instead of taking
        // one from the stub.
        stub.setInflatedId(View.NO_ID);
        if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
        }
    }

    // The buttons may already have been found by updatePlayButtons, so a lookup happens only when
    // the field is still empty.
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

        // Previous, next, shuffle and repeat are not kept in fields; onClick tells them apart by
        // view id.
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setOnClickListener(this);
        }

        ImageButton repeatImageView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setOnClickListener(this);
        }

    // The layout is expected to contain the list; it is used without a null check here and in many
    // later calls.
    recyclerView= (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved once per instance because the field starts at -1 and is never reset.
    if (appNameId == -1) {
        appNameId = AppUtils.getAppNameId(this);
    }

    boolean gettingTrackInfo = false;
    // Restored keys must match the ones written in onSaveInstanceState, or the value comes back as
    // null, false or 0.
    if (savedInstanceState != null) {
        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        lastBadUrl = savedInstanceState.getString("LastBad7Html");
        pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        if (pendingTrack != null) {
            gettingTrackInfo = true;
        }
        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        statusText = savedInstanceState.getString("StatusText");
        // Shows the restored title right away, before the service connects and refreshes it.
        if (statusText != null) {
            setTrackTitle(statusText);
        }
        // progressPending and needRefresh must be restored before the options menu is created,
        // because onCreateOptionsMenu reads both.
        progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Every new instance starts with no pending auto-play; only a true value makes
    // onServiceConnected or updateAdapter start track 0.
    pendingLoad = false;
    // While the manager is already loading or expanding, no second request is sent; its broadcast
    // will deliver the list to PlaylistManagerReceiver.
    if (! Audio186288_PlaylistManager.isLoadingOrExpanding(this)) {
        // An expandable list is requested from the manager as Audio186288_playlist.json, and the
        // refresh menu item is kept so the user can force a new expansion.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio186288_track_types, R.array.Audio186288_track_files);
        if (playlistExpandable) {
            needRefresh = true;
            // A cached playlist younger than a day is reused instead of being expanded again.
            long maxAge = DateUtils.DAY_IN_MILLIS;
            // While track info is showing or being fetched, the maximum age drops to zero, so no
            // saved copy qualifies by age.
            if (showingTrackInfo || gettingTrackInfo) {
                maxAge = 0L;
            }
            loadPlaylist(maxAge);
        }
        else {
            // A plain list is built synchronously from the four resource arrays and shown at once
            // through updateAdapter.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.path = "Audio186288/playlist_661201_568430_186288";
            Playlist.PlaylistBuilder trackBuilder =
                    builder.fromResources(
                            this,
                            R.array.Audio186288_track_files,
                            R.array.Audio186288_track_titles,
                            R.array.Audio186288_track_descriptions,
                            R.array.Audio186288_track_types);
            // The modes come from preferences, so the list starts with the user's last shuffle and
            // repeat choice.
            trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
            trackBuilder.playbackOrder = getShuffleMode();
            trackBuilder.repeatMode = getRepeatMode();
            trackBuilder.ownerClassName = getClass().getName();
            playlist = trackBuilder.build();
            updateAdapter();
        }
    }
    else {
        // On a fresh start the expandability flags are computed here; after recreation they were
        // already restored from the bundle above.
        if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio186288_track_types, R.array.Audio186288_track_files);
            needRefresh = playlistExpandable;
        }
        // If the manager is expanding, the refresh spinner shows now, or later through
        // progressPending when the menu does not exist yet.
        if (Audio186288_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
        }
    }

    // Makes the hardware volume keys change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The ad is loaded into the content layout on every create.
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take its colors from the toolbar theme rather than from a
        // palette color.
        applyToolbarColors(-1);
    }

    /**
     * Works out two colors and tints the controls with them: themeColor for the play, pause,
     * previous and next buttons and the title and time texts, and normalTint for the shuffle and
     * repeat indicators. updateShuffleIcon and updateRepeatIcon reuse both, so an active mode
     * looks like the main controls while an inactive one uses the secondary tint.
     */
    private void applyToolbarColors(int bgColor) {
        int tint;
        // With -1, themeColor becomes the accent color of the toolbar theme; if that theme
        // attribute resolves to 0, themeColor keeps its current value.
        if (bgColor == -1) {
            int toolbarDefThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // toolbarDefThemeId should be non-zero, but we check just in case
            if (toolbarDefThemeId != 0) {
                this.themeColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, toolbarDefThemeId));
            }
        } else this.themeColor = bgColor;

        // normalTint starts from themeColor and is replaced by the theme's secondary color
        // computed against it whenever the toolbar theme exists.
        tint = this.themeColor;
        int toolbarDefThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarDefThemeId != 0) {
            tint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarDefThemeId), tint);
        }

        this.normalTint = tint;

        // now, adjust font and icon colors
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(this.themeColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(this.themeColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        // The mode indicators use the secondary tint so they look inactive until updateShuffleIcon
        // or updateRepeatIcon recolors them.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) iv.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(this.themeColor);
    }

    /**
     * Called by the base activity with palette colors; -1 for the swatch means there is none, so
     * the controls' background stays as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bgColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) ll.setBackgroundColor(this.swatchColor);
        }

        // The colors are applied again even without a swatch, using bgColor, or the theme colors
        // when bgColor is -1.
        applyToolbarColors(bgColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bind AudioService
        if (! serviceBound) {
            // Binding starts only when neither bound nor already binding; BIND_AUTO_CREATE creates
            // the service if it is not running, and the START action and player type 0 travel with
            // the bind intent.
            if (! serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.obberia.gudanglaguqosidah.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.obberia.gudanglaguqosidah.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Receivers use the default category and are created only when absent, which keeps
        // registration one-to-one with the unregister calls in onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obberia.gudanglaguqosidah.broadcast.STATE_CHANGED");
            filter.addAction("com.obberia.gudanglaguqosidah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obberia.gudanglaguqosidah.broadcast.POSITION_CHANGED");
            filter.addAction("com.obberia.gudanglaguqosidah.broadcast.TRACK_CHANGED");
            filter.addAction("com.obberia.gudanglaguqosidah.broadcast.ERROR");
            // The receiver handlers act only while isPlaylistActive is true, so broadcasts about
            // another list are ignored.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Hears the results of SetRingtoneService, which setAsSound starts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obberia.gudanglaguqosidah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obberia.gudanglaguqosidah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // All five playlist-manager actions go to PlaylistManagerReceiver for as long as the
        // activity is started.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from whatever service reference is still held; onServiceConnected
        // refreshes them again once the binding completes.
        updatePlaybackUi();
    }

    /**
     * On return from the stopped state, an expandable list is brought back in line with what the
     * manager holds.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // The ad is refreshed only on this path, when the list is expandable.
        if (playlistExpandable) {
            AdLoader.refresh();

            // EXPANDED triggers a new expansion and SAVED triggers a reload of the saved file with
            // a one-day limit; any other status leaves things as they are.
            PlaylistStatus status = Audio186288_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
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
     * Every pause records the scroll position and the current track, so the list reopens where it
     * was.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
        // change follows.
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Tears down in order: save the list, stop the cache task, unbind, stop blinking, unregister
     * every receiver and reset the view caches.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when it is expandable and the manager is neither saving nor
        // expanding, so a save never competes with a run already underway.
        if (playlistExpandable) {
            // if the playlist hasn't been saved, do it now
            if (! Audio186288_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is also needed while the bind is still pending, because the connection was
        // already handed to bindService.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Blinking starts again when the service connects after a restart.
        blinker.stop();

	    // Each receiver is unregistered and nulled so the matching null check in onStart registers
	    // a fresh one.
	    if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
	
        // The cached title and seek bar are dropped so updatePlaybackUi looks them up again and
        // rewrites the title.
        titleView = null;
        seekBar = null;
        // Also clears any pending spinner request.
        hideRefreshProgress();
    }

    /**
     * Cancels a running info lookup and drops the pending track and service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // A cleared pendingTrack means no half-finished lookup is saved or restarted.
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // the activity is being recreated for a configuration change
        configChanging = true;
        // The base class's retained object is passed through unchanged.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes exactly the keys that onCreate reads back; managed dialogs are saved by the base
     * Activity, so a re-shown dialog 2 is filled from these fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // The key is written only while a lookup is pending, so its absence on restore means there
        // is none.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live scroll view only while the dialog is showing;
        // otherwise the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Keeps a spinner request that was still waiting for the menu, so the recreated menu can
        // show it.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to load the saved file no older than maxAge milliseconds;
     * PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and expands it on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.action.LOAD", null, this, Audio186288_PlaylistManager.class);
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", "Audio186288_playlist.json");
        // With maxAge set to one day in milliseconds, a saved copy older than a day does not
        // qualify.
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // startService only queues the request, so the answer always arrives later by broadcast.
        startService(intent);
    }

    /**
     * Starts an expansion of the track resources by the manager and shows the refresh spinner
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        // The application context keeps the intent independent of this activity instance.
        Intent intent = new Intent("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio186288_PlaylistManager.class);

        // hand the manager a playlist built with our settings
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The list handed over carries the same path, load mode and current shuffle and repeat
        // modes as the resource-built list in onCreate.
        builder.path = "Audio186288/playlist_661201_568430_186288";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist pl = builder.build();
        // The list is placed in the manager's static slot before the service is started, so it is
        // there when the queued intent is handled.
        Audio186288_PlaylistManager.setCurrentPlaylist(pl);

        // The manager receives resource ids rather than contents: the files, titles, descriptions
        // and types arrays.
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio186288_track_files);
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio186288_track_titles);
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio186288_track_descriptions);
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio186288_track_types);
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", "Audio186288_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED branch of the
        // receiver does not call savePlaylist.
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Hands the current local list to the manager through its static slot and asks it to write
     * Audio186288_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.action.SAVE", null, this, Audio186288_PlaylistManager.class);
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", "Audio186288_playlist.json");
        // The slot is filled before startService, so the list is in place before the intent is
        // handled.
        Audio186288_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Completes a binding from onStart or playTrack: it stores the service, refreshes the
     * controls, decides whose playlist instance to use, and carries out a pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object itself, so calls below are
            // direct method calls and not intents.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist is reconciled, so the seek bar reflects the service's
            // current list.
            updatePlaybackUi();

            // A paused player restarts the blinking elapsed time that onStop stopped.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases follow: the service has no list, so it gets this one; it has the same
            // list, so this screen adopts the service's instance; it has a different list, so
            // nothing is changed and the controls stay passive through isPlaylistActive.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();

                    if (pl == null || pl.size() == 0) {
                        // if no playlist, use ours
                        audioService.setPlaylist(playlist);
                        // Playback starts at the beginning of a track rather than from a saved
                        // position.
                        audioService.startPosition = 0;
                        audioService.setUseSavedPosition(false);
                    } else if (playlist.isSameAs(pl)) {
                        // if our playlist is the same as the service playlist,
                        // use service playlist.
                        playlist = pl;
                        audioService.startPosition = 0;
                        audioService.setUseSavedPosition(false);

                        // The adapter is pointed at the adopted instance so row highlighting
                        // follows the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }

                    // A pending auto-play starts track 0 once, then the flag is cleared.
                    if (pendingLoad) {
                        playTrack(0);
                        pendingLoad = false;
                    }
                }
            }

            // The indicators reflect the stored preferences rather than the service's values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBinding is left as is, so onStop still unbinds.
            serviceBound = false;
        }

    };

    /**
     * When true, the first service connection or adapter update starts track 0 and then resets the
     * flag; onCreate sets it false.
     */
    private boolean pendingLoad;

    /**
     * On connection it stores the cache service and asks it to load Audio186288_cache.dat;
     * disconnection clears the bound flag and any pending cache request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;

            cacheService.requestLoad("Audio186288_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheRequest = null;
        }

    };

    /**
     * True between cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;

    @Override
    public final void onTrackClick(final int index) {
        // Negative positions, such as -1 for a row that is no longer bound, are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Selects a track and asks the service to play it: the local index moves first, then the whole
     * list goes to the service and a play intent names the index. The track is looked up through
     * the adapter, so nothing plays when there is no adapter or no item at that index, or when no
     * service reference is held.
     */
    private void playTrack(final int index) {
        // The local selection moves even when playback cannot start below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) track = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        if (track != null) {
            if (audioService != null) {
                // The service receives the whole list, to be played from the beginning of the
                // track with no saved position.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setUseSavedPosition(false);

                // The service itself supplies the play action, and the index travels as an extra;
                // the intent is sent with startService so playback survives unbinding.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obberia.gudanglaguqosidah.extra.TRACK_INDEX", index);
                startService(intent);
                // Forces updatePlaybackUi to rewrite the title with the new now-playing text.
                titleView =  null;

                // If the binding dropped, the same intent is used to bind again; otherwise the
                // controls refresh at once.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Initial color used until applyToolbarColors replaces it.
     */
    private int themeColor = -536870913;
    /**
     * Field initializers run in order of declaration, so themeColor already holds its value when
     * normalTint copies it.
     */
    private int normalTint = themeColor;

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local list, the indicator and
     * preferences, then shows the toast when text is given; menu selections pass null and get no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            // The service receives the mode even when the local list is missing.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Stored under REPEAT_MODE as the constant's name, the form getRepeatMode reads back.
        SharedPreferences prefs = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so an immediate getRepeatMode or a recreated
                // activity sees the new value.
                editor.commit();
            }
        }

        // A null or empty text skips the toast.
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Applies a playback order to the local list and to the service's list, updates the indicator
     * and stores the choice under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String toastText) {
        if (playlist != null) {
            playlist.playbackOrder = order;
            // Choosing SHUFFLE reshuffles the local list immediately; SEQUENTIAL only changes the
            // order flag.
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the local one;
                // when both references are the same instance, it was already shuffled above and a
                // second shuffle would change it again.
                if (playlist == null || ! audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(order);

        SharedPreferences prefs = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the constant's name, the form getShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Returns the stored repeat mode, with OFF when nothing is stored yet.
     */
    private Playlist.RepeatMode  getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored string must be a constant's name, as setRepeatMode writes it; valueOf
            // throws for any other name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // if we did not get a mode from shared prefs, get it from the playlist or the service, or default to OFF
        if (mode == null) {
            mode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
        }

        return mode;
    }

    /**
     * Returns the stored playback order, with SEQUENTIAL when nothing is stored yet, and is used
     * wherever a list is built or an indicator is drawn.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder order = null;
        SharedPreferences prefs = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored string that matches no constant
            // name.
            order = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }

        if (order == null) {
            order = Playlist.PlaybackOrder.SEQUENTIAL;

            // if we did not get a mode from shared prefs, get it from the playlist or the service, or default to SEQUENTIAL
            if (playlist != null) {
                order = playlist.playbackOrder;
            }
            else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            }
        }

        return order;
    }

    /**
     * Records the first fully visible row, plus the player state and current track when a list
     * exists, in this activity's private preferences; updateAdapter scrolls back to listIndex.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // -1 comes back when no row is completely visible, for example with an empty list or a
            // row taller than the screen, and is saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            // getPreferences uses a file named after this activity class, separate from the
            // AudioActivity file that holds the modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Whether the refresh item stays in the options menu; it is true only for expandable lists.
     */
    private boolean needRefresh;
    /**
     * True when a spinner was requested while refreshItem was still null; onCreateOptionsMenu then
     * shows it.
     */
    private boolean progressPending;

    /**
     * Inflates the options menu, pins the share action with its icon or removes it, and keeps the
     * refresh item only when a refresh is possible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);


        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // This is the point where a deferred spinner request becomes visible, because refreshItem
        // exists only from here on.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the filled menu to finish the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * True only when a service reference and a local list exist and the service's list is the same
     * list by isSameAs; receivers, seek-bar drags and the previous and next buttons all use it to
     * decide whether to act on the service.
     */
    private boolean isPlaylistActive() {
        boolean result = false;

        if (audioService != null) {
            if (playlist != null) {
                result = playlist.isSameAs(audioService.getPlaylist());
            }
        }

        return result;
    }

    /**
     * Each time the menu opens, the radio item matching the stored preference is checked, so the
     * menu agrees with changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playlistMenu = menu.findItem(R.id.shuffle_mode);
        if (playlistMenu != null) {
            SubMenu submenu = playlistMenu.getSubMenu();
            if (submenu != null) {
                Playlist.PlaybackOrder order = getShuffleMode();
                MenuItem check = null;
                // Only SEQUENTIAL maps to "off"; every other order checks "on".
                if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                    check = submenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    check = submenu.findItem(R.id.shuffle_mode_on);
                }

                if (check != null) check.setChecked(true);
            }
        }

        playlistMenu = menu.findItem(R.id.repeat_mode);
        if (playlistMenu != null) {
            SubMenu submenu = playlistMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId;
                // Any mode not listed falls back to checking "off".
                switch (mode) {
                    case OFF: resId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: resId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
                    default: resId = R.id.repeat_mode_off; break;
                }

                MenuItem check = submenu.findItem(resId);
                if (check != null) check.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles share, stop, refresh, shuffle and repeat choices; items that leave result false are
     * passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The share text is built in priority order: the service's now-playing text plus a
            // shareable URL, otherwise the local current item, otherwise the station name.
            case R.id.share: {
                String message = "";
                // Now-playing text equal to the no_track string is not shared; with a title "X"
                // and a shareable URL "u", the message is listening_to("X") followed by " u".
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(this.getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareable()) {
                        if (message.length() > 0) message += " ";
                        message += track.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no current track; buildNowPlayingText already
                    // wraps the result in listening_to.
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                // if we have no message to share, share the station
                if (message.length() == 0) {
                    // Fallback when every source above produced an empty string.
                    String stationName = AppUtils.getStationName(this, appNameId);
                    message = getString(R.string.listening_to, stationName);
                }

                // Plain-text send intent, so the system lets the user pick any app that accepts
                // text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                result = true;
                break;
            }

            // The stop request goes to the service as an intent, which also reaches a service that
            // is running but not bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // The scroll position is saved before expansion so updateAdapter can restore it when
            // the new list arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                result = true;
                break;

            // These leave result false, so the base class also receives the item after the mode
            // has changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,  null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,  null);
                break;

            // Repeat choices are applied only when a local list exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,  null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,  null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,  null);
                    result = true;
                }
                break;

            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
	    }
	
        // Only items not handled above reach the base class.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Builds a track's context menu where the group id encodes the action and the item id encodes
     * the track index; onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Invalid indexes get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Group 6 opens the info dialog; because Menu.NONE is 0, the groups here are 1 to
                // 4 and 6.
                menu.add(Menu.NONE + 6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry appears only on devices with phone hardware; notification and
                // alarm do not depend on it.
                if (hasPhoneService()) {
                    menu.add(Menu.NONE + 1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(Menu.NONE + 2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(Menu.NONE + 3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(Menu.NONE + 4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the track index from the item id and the action from the group id; recognised groups
     * count as handled even when their inner checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // -1 is treated as "not one of ours" and sent to the base class.
        int index = item.getItemId();
        if (index != -1) {
            // Groups 11 to 19 cover cache downloads, playback and position resets that
            // onCreateTrackContextMenu does not add; they are still handled when such items
            // arrive.
            switch(item.getGroupId()) {
                case Menu.NONE + 1:
                    if (ringtoneEnabled) {
                        // The sound actions need two grants in turn: system-settings write access
                        // first, through requestWriteSettings, then storage permission, through
                        // requestWritePermission; the group number is reused as the request code.
                        if (canWriteSettings()) {
                            requestWritePermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case Menu.NONE + 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case Menu.NONE + 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                case Menu.NONE + 4:
                    if (shareEnabled) {
                        // The intent stays null when the list or item is missing, so only the
                        // error toast appears.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String message = buildNowPlayingText(track);

                                // if we have no message to share, share the station
                                if (message.length() == 0) {
                                    String stationName = AppUtils.getStationName(this, appNameId);
                                    message = getString(R.string.listening_to, stationName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case Menu.NONE + 6: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // The track is stored before showDialog(3), because onPrepareDialog
                            // for the progress dialog reads pendingTrack to start the lookup.
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Group 11 downloads and autoplays, group 12 downloads only; both refuse tracks
                // that are not cacheable and live streams.
                case Menu.NONE + 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable() && ! track.type.isLiveStream()) {
                            // A bound cache service gets a direct call; otherwise an intent with
                            // the application context starts the service and carries the URL and
                            // autoplay flag.
                            if (cacheService != null) {
                                cacheService.startDownload(track.url, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.obberia.gudanglaguqosidah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI", track.url);
                                intent.putExtra("com.obberia.gudanglaguqosidah.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case Menu.NONE + 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable() && ! track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(track.url, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.obberia.gudanglaguqosidah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI", track.url);
                                intent.putExtra("com.obberia.gudanglaguqosidah.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case Menu.NONE + 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen track.
                case Menu.NONE + 14:
                    playTrack(index);
                    break;

                case Menu.NONE + 15:
                    playTrack(index);
                    break;

                case Menu.NONE + 16:
                    // Pause applies only when this list is the service's list and the chosen row
                    // is its current track; other rows do nothing.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setUseSavedPosition(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case Menu.NONE + 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setUseSavedPosition(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resets the saved position: in the player when the row is the current track of
                // the service's list, and in the cache service in either case when it is bound.
                case Menu.NONE + 18:
                    if (audioService != null && playlist != null) {
                        // The list is redrawn only when the position was reset in the player or
                        // in the cache.
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setUseSavedPosition(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deleting goes to the bound cache service directly or, when not bound, through a
                // DELETE intent.
                case Menu.NONE + 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.url);
                            }
                            else {
                                Intent intent = new Intent("com.obberia.gudanglaguqosidah.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI", track.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the base class's answer directly and skip handled =
                    // true.
                    return super.onContextItemSelected(item);
            }

            // Reached by every recognised group, even those whose inner checks did nothing.
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Second step of setting a sound: with storage permission granted it acts at once; otherwise
     * it asks for it, first explaining why when the system says a rationale should be shown, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestWritePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The pending code and index are stored first, because the dialog and permission callbacks
        // run later and read them back.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored code rather than the parameter, so the result
                                // arrives in onRequestPermissionsResult under the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio186288.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request so a later result cannot
                                // act on a stale track.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No rationale needed: the system permission prompt is shown directly with the
                // action's code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // we already have the permission
            switch (requestCode) {
                // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
                // other code does nothing but still clears the pending state.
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

            // The request is finished, so the pending state is reset.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id; dismissing with
     * back or outside the dialog calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Completes a storage-permission request started by requestWritePermission; the track comes
     * from pendingTrackIndex because this callback carries only the request code.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        // A grant is recognised only from a non-empty result whose first entry is granted; an
        // empty array, which arrives when the request is interrupted, counts as a denial.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Runs for every code, including ones passed to the base class, so the pending state never
        // outlives one result.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step of setting a sound when system settings cannot be written: a dialog explains why
     * and, on OK, opens the system screen for this package, with request code 50 leading to
     * onActivityResult.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case Dialog.BUTTON_POSITIVE: {
                        // ask the system for the WRITE_SETTINGS permission; the result arrives in onActivityResult()
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI has to name this app's package, or the settings screen
                        // shows another app's switch.
                        permissionIntent.setData(Uri.parse("package:com.obberia.gudanglaguqosidah"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    }

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        // Declining ends the whole sound flow.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Before API 23 the system-settings write grant is part of installation, so it always counts
     * as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Called when a stream lookup finishes, or directly with StreamInfo.empty() when none is
     * needed; the fields are filled and dialog 2 is shown on the main thread through the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clearing these first means a saved state written afterwards records no pending lookup.
        trackInfoTask = null;
        pendingTrack = null;

        // jump back to UI thread and display info
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Closes the progress dialog and discards it, so the next lookup builds a new
                    // one.
                    removeDialog(3);

                    // Summary text is built only when info is neither null nor the empty() value,
                    // compared by reference.
                    if (info != null && info != StreamInfo.empty()) {
                        // The platform line separator joins the lines of both the title and the
                        // summary.
                        String lineSep = System.getProperty("line.separator");

                        // get the title from the shoutcast metadata
                        if (info.getSongTitle().length() > 0) {
                            // With an item title "A" and a stream song title "B", the title reads
                            // A, a blank line, then B.
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // get more info from shoutcast metadata
                        trackInfoShoutcast = ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        // No usable metadata: title only and an empty summary, which hides that
                        // section of the dialog.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams provide no artist, album or year, so those sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog creates dialog 2 once and calls onPrepareDialog on every show,
                    // and that method copies these fields into the views.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadUrl. A null URL is never new.
     */
    private boolean shouldFetchStreamInfo(String url) {
        boolean result = false;

        // we've got a URL, does it differ from the last one?
        if (url != null && ! url.equals(lastBadUrl)) {
            result = true;
        }

        return result;
    }

    // The track info helpers (Audio186288_TrackInfoDialogListener and
    // Audio186288_TrackInfoRunnable) call these three around filling the fields, as showTrackInfo
    // does for a stream: the lookup is over, a new dialog starts at the top, and the dialog is
    // built anew from the fields.

    void hideTrackInfoLoading() {
        // Same reset that showTrackInfo performs before it shows the result.
        trackInfoTask = null;
        pendingTrack = null;
    }

    void refreshTrackInfoViews() {
        // A zero offset makes the scroll posted in onPrepareDialog go to the top.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // Drops the cached dialog 2 so the next showDialog(2) calls onCreateDialog again and
        // inflates a fresh trackInfoView.
        removeDialog(2);
    }

    /**
     * Builds the managed dialogs: 2 is the track-info dialog and 3 is the progress dialog shown
     * during a lookup; the base class builds any other id. A built dialog is reused until
     * removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The view is inflated without a parent and kept in trackInfoView, so onPrepareDialog
            // and onSaveInstanceState can find its children.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Both closing paths clear showingTrackInfo, so a later recreation
                                // does not treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // An indeterminate spinner; the lookup starts in onPrepareDialog, not here.
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup, forgets the pending track and discards this
                        // dialog so the next request builds a new one; with no task running,
                        // cancelling only dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the track-info fields each time it is shown, and starts the info lookup
     * each time dialog 3 is shown, including when the dialogs are restored after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless showTrackInfo, or restored state, marked the dialog as
            // showing.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing or empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        }
                        else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together only for a
                    // non-empty value and are GONE otherwise, so empty sections take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistLabel != null) {
                            artistLabel.setText(trackInfoArtist);
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistLabel != null) artistLabel.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumLabel != null) {
                            albumLabel.setText(trackInfoAlbum);
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumLabel != null) albumLabel.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearLabel != null) {
                            yearLabel.setText(trackInfoYear);
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearLabel != null) yearLabel.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setText(trackInfoShoutcast);
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionLabel != null) {
                            descriptionLabel.setText(trackInfoDescription);
                            descriptionLabel.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the newly set description
                                // has been laid out; it is restored only when a description
                                // exists.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Chooses the lookup for the pending track: stream metadata for live streams, asset or
            // file tag reading otherwise; with no pending track, an error runnable is posted
            // instead.
            AudioItem track = pendingTrack;
            if (track != null) {
                // Live tracks fetch stream metadata only when the URL differs from lastBadUrl.
                // Otherwise the dialog shows with empty stream info.
                if (track.type.isLiveStream()) {
                    if (shouldFetchStreamInfo(track.url)) {
                        pendingTrack = track;
                        // The callback receives the activity and the track so it can deliver the
                        // result back here.
                        MetadataFetchTask.LoadCallback callback = new Audio186288_TrackLoadCallback(this, track);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(track.url);
                    }
                    else {
                        showTrackInfo(track, StreamInfo.empty());
                    }
                }
                else {
                    // Re-stored so that a saved state taken during the lookup still names the
                    // track.
                    pendingTrack = track;
                    TrackInfoListener callback = new Audio186288_TrackInfoDialogListener(this, track);
                    // Tracks in the app's assets are read through a file descriptor; all other
                    // tracks are read by URL.
                    if (track.isAsset()) {
                        AssetInfoLoader task = new AssetInfoLoader(callback);
                        trackInfoTask = task;
                        try {
                            String url = track.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed: folder "music" and URL
                            // "a.mp3" give "music/a.mp3"; a null or empty folder leaves the URL
                            // unchanged.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException when the path does not exist in the
                            // assets.
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // On failure the pending state is cleared and a runnable is posted to
                            // report the result for this track.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) handler.post(new Audio186288_TrackInfoRunnable(this, track));
                        }
                    }
                    else {
                        // Non-asset tracks pass their URL to the file reader.
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(track.url);
                    }
                }
            }
            else {
                // A progress dialog shown with no pending track, for example after a restore, is
                // answered with the error runnable.
                if (handler != null) handler.post(new Audio186288_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Returning from the system settings screen opened by requestWriteSettings: if writing is now
     * allowed, the pending sound action continues to the storage-permission step; otherwise it is
     * abandoned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; declining the earlier dialog would have
                // reset them to -1.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWritePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result, including code 50, also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless the telephony service reports no phone radio; a device that returns no telephony
     * service counts as having a phone.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Last step of setting a sound: validates the situation and hands the item, playlist folder
     * and sound type to SetRingtoneService, or shows a toast that names the problem.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted, presumably because the service writes the sound there;
        // every other state shows a toast that names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                }

                if (track != null) {
                    if (! track.type.isLiveStream()) {
                        // Only the ringtone type needs phone hardware; notifications and alarms
                        // work on any device.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The folder travels with the item so the service can locate an asset
                            // track in the same way onPrepareDialog builds its path.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obberia.gudanglaguqosidah.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.obberia.gudanglaguqosidah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.obberia.gudanglaguqosidah.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException, and the callers here only pass those three.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Builds the "listening to" text for a track: the title, then in brackets whichever of album,
     * artist and year are present, joined by commas, then the URL when the track is shareable.
     */
    private String buildNowPlayingText(AudioItem track) {
        String message;

        String albumTitle = "";
        String albumArtist = "";
        String trackYear = "";

        if (track != null) {
            message = track.title;

            // A track with a title "Song", album "A" and artist "B" gives "Song (A, B)"; with only
            // a year "Y", it gives "Song (Y)".
            if (message != null && message.length() > 0) {
                albumTitle = track.album;
                albumArtist = track.artist;
                trackYear = track.year;

                boolean hasAlbumTitle = ((albumTitle != null) && (albumTitle.length() > 0));
                boolean hasAlbumArtist = ((albumArtist != null) && (albumArtist.length() > 0));
                boolean hasTrackYear = ((trackYear != null) && (trackYear.length() > 0));

                // The brackets are added only when at least one of the three extras is non-empty,
                // so a bare title gets none.
                if (hasAlbumTitle || hasAlbumArtist || hasTrackYear) {
                    message += " (";
                    if (hasAlbumTitle) {
                        message += albumTitle;
                        if (hasAlbumArtist) {
                            message += ", " + albumArtist;
                        }
                        if (hasTrackYear) {
                            message += ", " + trackYear;
                        }
                    } else if (hasAlbumArtist) {
                        message += albumArtist;
                        if (hasTrackYear) {
                            message += ", " + trackYear;
                        }
                    } else if (hasTrackYear) {
                        message += trackYear;
                    }
                    message += ")";
                }

                // append url if it is shareable
                if (track.isShareable()) {
                    // The space is added only when there is already text before the URL.
                    if (message.length() > 0) message += " ";
                    message += track.url;
                }
            }
            else {
                // Without a title, the URL alone is used, and a missing URL becomes an empty
                // string.
                message = track.url;
                if (message == null || message.length() == 0) {
                    message = "";
                }
            }
        }
        else {
            message = "";
        }

        // Every path, including a null track, is wrapped in the listening_to format.
        return(getString(R.string.listening_to, message));
    }

    /**
     * Dispatches the transport controls by view id: play, pause and stop go to the service as
     * intents, previous and next go to the service only when it plays this list, and the
     * indicators change modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play installs the local list in the service and starts at the local current
                    // index, or 0 without a list; unlike playTrack it leaves the service's
                    // saved-position setting unchanged.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obberia.gudanglaguqosidah.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obberia.gudanglaguqosidah.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause)  {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it skips backwards; otherwise only the local
                // selection moves and the rows are redrawn, with no playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Moving forward locally is marked as a manual advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two orders and reports the new one in a toast.
                Playlist.PlaybackOrder order = getShuffleMode();
                if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obberia.gudanglaguqosidah.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obberia.gudanglaguqosidah.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Keeps the controls in step with the player's broadcasts; every action is ignored unless the
     * service plays this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        // broadcast from AudioService
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.obberia.gudanglaguqosidah.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.STATE");
                    intent.getIntExtra("com.obberia.gudanglaguqosidah.extra.PLAYER_TYPE", 0);
                    // The state arrives as a constant's name; valueOf throws
                    // IllegalArgumentException for a null or unknown name.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // Preparing shows the new title and the pause button and resets the
                        // elapsed time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Stopped resets the seek bar and shows the play button; the title is
                        // blanked only when it does not already show the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayButtons(false);
                            stopBlinking();
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing refreshes every control from the service, which also schedules
                        // the one-second progress updates.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;

                        // Paused keeps the position and starts blinking the elapsed time.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // After any state change the rows are redrawn so row indicators follow the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.obberia.gudanglaguqosidah.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same units as the seek bar's maximum, which comes
                        // from getDuration, and TimeFormatter turns it into the elapsed-time text.
                        int position = intent.getIntExtra("com.obberia.gudanglaguqosidah.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.obberia.gudanglaguqosidah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track text; new text while stopped is blanked
                    // unless the title already shows no_track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                                && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                }
                else if ("com.obberia.gudanglaguqosidah.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.obberia.gudanglaguqosidah.broadcast.ERROR".equals(action)) {
                    // A player error message replaces the title line; a missing message leaves the
                    // title unchanged.
                    String message = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // broadcast from AudioCacheService
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Replaces the refresh item with an indeterminate progress view, or, before the menu exists,
     * sets progressPending so onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon by removing the action view and clears any deferred request, so a
     * spinner asked for before the menu existed is never shown.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Stopping the blinker can leave the time hidden mid-cycle, so the view is made visible
     * explicitly; this does nothing until the view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar at 0 and the elapsed time at 0:00, looking up the bar first when it is not
     * cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Rebuilds the playback controls from the service: the seek bar is enabled only while the
     * service plays this list, gets the track duration as maximum and the current position as
     * progress, and the time labels and play or pause buttons follow.
     */
    private void updatePlaybackUi() {
        // The bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // The maximum must be set before the progress, so a position larger than the
                    // old maximum is not clamped.
                    seekBar.setMax(audioService.getDuration());

                    // set the title
                    if (titleView == null) {
                        // The title is written only when titleView was cleared, after onStop or
                        // playTrack; otherwise broadcasts keep it current.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // set the time elapsed
                    int currentTime = audioService.getCurrentPosition();
                    // -1 means the service has no position yet and is shown as 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // set the total time
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second progress loop; progressUpdater stops rescheduling
                    // itself once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list; the
                        // elapsed label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                // Here audioService is non-null, because this branch was entered only with a
                // service.
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                // Without a service playing this list the bar cannot be dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons, looking each up on first use.
     */
    private void updatePlayButtons(boolean playing) {
        // Pause appears only while playing and the service plays this list; a playing player with
        // another list still shows play.
        boolean showPause = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tints the shuffle indicator: SHUFFLE uses themeColor on its current image, and any other
     * order resets the image and uses normalTint.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder order) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (order) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat indicator: OFF shows the plain repeat image in normalTint, ONE_TRACK the
     * single-repeat image in themeColor, and ALL_TRACKS the plain image in themeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Runs once a second while the service plays, moving the seek bar and the elapsed label; it
     * stops posting itself when playback stops, and updatePlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable(){
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    // An unknown position of -1 shows 0:00, and the seek bar clamps a progress of
                    // -1 to 0.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }

                    // Rescheduled on the seek bar's own message queue, so it runs on the UI
                    // thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows a short toast, reusing one instance so a new message replaces the one on screen; null
     * or empty messages are ignored.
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

    /**
     * Caches the total-time view on first use; if the layout lacks it, nothing is shown.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Caches the elapsed-time view on first use, which is also when the blinker and stopBlinking
     * can start to act on it.
     */
    private void setCurrentTime(String elapsed) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(elapsed);
        }
    }

    /**
     * Records the title and shows it in the title view, looking the view up again after onStop or
     * playTrack cleared it.
     */
    private void setTrackTitle(String title) {
        // Stored even when the view is missing, so saved state and the Stopped checks see the
        // latest title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Installs a newly loaded or expanded list in the service while keeping its place in the
     * current track. A service with no list simply receives the new one; a service playing a
     * different list is left untouched; otherwise the service's current track is located in the
     * new list and its player state is copied across.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                Playlist.prepareMerge();
                // The index is recomputed only when the service's list differs from the local one
                // by isEqualTo; an equal list keeps its own index.
                if (! pl.isEqualTo(playlist)) {
                    // A different list, not the same one by isSameAs, means the service plays
                    // something else, so nothing is changed.
                    if (! pl.isSameAs(newPlaylist)) {
                        return;
                    }

                    // if the track can be found in the new playlist, set the position
                    // to the track. The track positions in the old and new playlists may
                    // be different, so the current track index may need to be adjusted.
                    int index = pl.getCurrentIndex();
                    if (index == -1 || ! AudioItem.sameTrack(pl.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            // Otherwise the current track is searched for in the new list, first
                            // as an item and then by URL; for example, with an old index of -1 and
                            // the track at position 5 of the new list, the index becomes 5.
                            index = newPlaylist.indexOf(track);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(track.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A -1 or out-of-range result leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The local list inherits the service's state so row indicators match playback.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // The service always ends up with the new list when it existed, starting from the
            // beginning of the track.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reacts to the playlist manager: LOADED and EXPANDED adopt the manager's current list,
     * NOT_LOADED starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is decided before the local list is replaced: it stays true only when the
                // service has no list or plays the list currently shown here.
                boolean sync = true;
                if (audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist))) {
                    sync = false;
                }

                // The modes are read from preferences before adoption so the loaded list takes the
                // user's current choices instead of the ones saved with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                // The manager's static slot holds the result; null means nothing was loaded and
                // leaves the screen unchanged.
                Playlist pl = Audio186288_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // Runs before updateAdapter so the service's current track is mapped onto the
                    // new list first.
                    updateServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted list is written back at once with the current modes.
                    savePlaylist();

                    // When this screen's list was the one playing, the service is switched to the
                    // new instance.
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After loading, the controls refresh, and a paused player starts blinking
                    // again.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed or the saved copy was too old, so the list is expanded from
                // resources, which also shows the spinner.
                expandPlaylist();
            }
            else if ("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, but without saving, because the expansion was
                // requested with save-after-expanding.
                boolean sync = true;
                if (audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist))) {
                    sync = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist pl = Audio186288_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    updateServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when no list came back.
                hideRefreshProgress();
            }
            else if ("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        // Only an expansion error hides the spinner; other error statuses are
                        // ignored here.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows the current list: the adapter is created on first use with this activity as its
     * listeners, afterwards only its list is swapped; the saved scroll position is restored and a
     * pending auto-play may start.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            // The first call creates the adapter with the row layout; later calls keep the adapter
            // and its scroll state.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio186288);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls to the row saved by savePlaylistPosition, or the top when none was
                // saved.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(index);
            }

            if (pendingLoad && playlist != null && audioService != null) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts track 0 only when the player is stopped, or paused on another
                // list; a paused player on this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && ! same)) {
                    playTrack(0);
                }

                // The request is used up even when nothing was started.
                pendingLoad = false;
            }
        }
    }

    /**
     * Background pass that brings the cache bookkeeping in line with reality and returns whether
     * any entry changed; onPostExecute then redraws the list.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio186288 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] args) {
            // Set on every path before it is returned, so the boxed result is always defined.
            boolean playlistUpdated;

            // Needs both a local list and a bound cache service; otherwise nothing changes.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Playback states are written only for this list when the service is playing
                    // it.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list is not the service's, the empty item is used as the playing
                    // track in the comparisons below.
                    AudioItem trackPlaying = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    final int count = activity.playlist.size();
                    playlistUpdated = false;

                    // Checks for cancellation before each track, so cancel(true) from onStop ends
                    // the pass between items.
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String url = track.url;
                            boolean currentTrack = track.matches(trackPlaying);

                            // Only tracks the cache already knows are examined for stale flags and
                            // download states.
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // drop the cached flag unless caching is enabled and the cached file still exists
                                if (cacheItem.cached && ! (cacheEnabled && activity.cacheService != null && url != null && url.length() > 0 && (new File(activity.cacheService.getTargetPath(url))).exists())) {
                                    activity.cacheService.setCached(url, false);
                                    playlistUpdated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued entry starts downloading unless
                                // it is not cacheable or is a live stream.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && ! track.type.isLiveStream()) {
                                        activity.cacheService.startDownload(track.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (! isCurrentPlaylist || ! currentTrack)) {
                                    // An entry still marked as playing or streaming that is no
                                    // longer the current track is marked stopped.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    playlistUpdated = true;
                                }
                            }

                            // The current track's entry follows the player: streaming or playing
                            // while it plays, paused while paused.
                            if (isCurrentPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        playlistUpdated = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        playlistUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // A stopped player writes no status here.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only stale cached flags are cleared, with the same
                    // file-exists test as above.
                    final int count = activity.playlist.size();
                    playlistUpdated = false;

                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String file = track.url;
                            // An entry keeps its cached flag only when caching is enabled and the
                            // target file for a non-empty URL exists.
                            if (activity.cacheService.contains(file) && activity.cacheService.getItem(file).cached
                                    && ! (cacheEnabled && activity.cacheService != null && file != null && file.length() > 0 && (new File(activity.cacheService.getTargetPath(file))).exists())) {
                                activity.cacheService.setCached(file, false);
                                playlistUpdated = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    final AudioCacheService cache = activity.cacheService;
                }
                playlistUpdated = false;
            }

            // The result is boxed because AsyncTask here is raw and returns Object.
            return new Boolean(playlistUpdated);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean updated = (Boolean) result;
            // A null result counts as no change.
            boolean playlistUpdated = (updated == null ? false : updated.booleanValue());

            // A cancelled task never touches the views, even if it finished computing.
            if (! isCancelled() && playlistUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
