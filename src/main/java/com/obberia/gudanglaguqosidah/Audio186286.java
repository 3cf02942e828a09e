/*
 * Shows one playlist of audio tracks and plays it through a bound AudioService, with transport
 * buttons, a seek bar, shuffle and repeat modes, sharing, a track info dialog and setting a track
 * as ringtone, notification or alarm sound. The playlist is built directly from resource arrays in
 * onCreate, or, when those arrays describe an expandable list, requested from
 * Audio186286_PlaylistManager, whose broadcasts hand a finished playlist back through
 * PlaylistManagerReceiver. onStart binds the service and registers the broadcast receivers, onStop
 * undoes both, and the service connection reconciles the service's playlist with the local one.
 * Playback broadcasts update the controls only while the service is playing this same playlist, as
 * judged by isPlayingThisPlaylist. Shuffle and repeat modes are kept in a shared preferences file
 * and copied into the local and the service playlist whenever they change.
 */
package com.obberia.gudanglaguqosidah;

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
import android.content.res.AssetFileDescriptor;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as both listeners that PlaylistAdapter
 * rows call back into, so a row tap arrives in onTrackClick and a long press in
 * onCreateTrackContextMenu.
 */
public class Audio186286 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker instance serves every instance of this screen; isParentReachable asks
     * it about the "material" parent.
     */
    private static ParentReachabilityChecker sharedHelper = new ParentReachabilityChecker();

    /**
     * Resolved once in onCreate and passed to AppUtils.getStationName when share text falls back
     * to the station name.
     */
    int appNameId = -1;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When set, the first track is played as soon as either the service connection or a playlist
     * refresh finds both a playlist and a service; each of those paths clears the flag after
     * acting on it. onCreate resets it to false.
     */
    private boolean pendingPlaylistLoad;
    /**
     * True when the resource arrays describe a playlist that the manager service has to load or
     * expand. It decides whether onCreate asks the manager for the list, whether onRestart reloads
     * it and whether onStop saves it to file, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheCleanupTask cacheCleanupTask;
    /**
     * Set while the framework asks for a retained non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * The list this screen shows. It can be swapped for the service's own instance when the two
     * are the same playlist, or for the manager's loaded or expanded playlist.
     */
    private Playlist playlist;

    /**
     * The trackInfo strings hold the text that onPrepareDialog puts into the track info dialog (id
     * 2). They are written into the saved state, so the dialog can be rebuilt with the same
     * content after the activity is recreated. An empty or null string hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog. It is read from the dialog's scroll view
     * when state is saved, and restored by a posted scrollTo once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK button and cancel
     * both clear it, and onCreate uses it to decide whether the manager should ignore the saved
     * playlist file.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Background task fetching info for pendingAudioItem. onDestroy cancels it, and so does
     * cancelling the "getting track info" progress dialog. It is dropped once its result is shown.
     */
    CancelableTask pendingTask;
    
    /**
     * Track whose info is being fetched. It is saved as a parcelable, so a rotation during the
     * fetch reopens the progress dialog's path in onCreate.
     */
    AudioItem pendingAudioItem;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a
     * permission step. -1 in either means nothing is pending, and every negative answer resets
     * both to -1.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;
    /**
     * URL for which no stream info is fetched; shouldFetchStreamInfo compares against it. The
     * volatile modifier makes a write from another thread visible to the UI thread's check.
     */
    volatile String lastBadUrl;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stopped player's
     * title is cleared.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM; 
    /**
     * Created lazily by showToast and then reused for every later message.
     */
    private Toast toast = null;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Colour for the main controls and for active shuffle and repeat indicators.
     * applyToolbarColors replaces both of these defaults.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Colour for inactive shuffle and repeat indicators. It is derived from accentColor through
     * the toolbar theme.
     */
    private int tintColor = 0xDFFFFFFF;
    private int swatchColor;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect. bindPending is
     * true from bindService until onStop, so a second onStart does not bind again while the
     * connection is still on its way. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Gates for the context menu entries and for their handlers. Each entry is offered, and acted
     * on, only while its flag is true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick applies to the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction with the no-argument constructor, so it posts to the looper of
     * the thread that built the activity.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The refresh action. It is null before the menu exists or when the refresh item was removed,
     * and showProgressIndicator then defers the spinner through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Spinner request that arrived while no refresh item existed. onCreateOptionsMenu honours it,
     * and it is kept in the saved state so the spinner survives a rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. It is true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask cachePending;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    
    /**
     * Connects this screen to AudioService. On connect it updates the controls and agrees with the
     * service on which playlist instance is used.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder holding a reference to the service, and the service
            // object is taken straight from it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            // A paused player starts the blinking of the current time, as the Paused broadcast
            // does.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // If the service already holds a non-empty playlist that is the same list, that
            // instance is adopted, so index and player state are shared. If the service holds
            // nothing or an empty list, the local playlist is handed over. If it holds a different
            // list, nothing is changed, and the controls stay disabled because
            // isPlayingThisPlaylist is false.
            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist != null && otherPlaylist.size() != 0) {
                    if (playlist.isSameAs(otherPlaylist)) {
                        playlist = otherPlaylist;
                        // Both resets make the next play start from the beginning of a track
                        // instead of a remembered position.
                        audioService.startPosition = 0;
                        audioService.setUseSavedPosition(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(otherPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setUseSavedPosition(false);
                }
                // Runs only after the service has its playlist, so playTrackAt can hand it over
                // and start it.
                if (pendingPlaylistLoad) {
                    playTrackAt(0);
                    pendingPlaylistLoad = false;
                }
            }

            // The indicators follow the stored preferences, not the service's own modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. As soon as it connects, the service is asked to load its
     * saved cache state from "Audio186286_cache.dat".
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestLoad("Audio186286_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A pending cache load is dropped together with the connection.
            cachePending = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, with blinkVisible
     * holding the state for the next run. Nothing happens while the view has not been looked up
     * yet.
     */
    private BlinkHandler blinkController = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
        	if (currentTimeView != null) {
	            if (blinkVisible) {
	                currentTimeView.setVisibility(View.VISIBLE);
	            } else {
	                currentTimeView.setVisibility(View.INVISIBLE);
	            }
	            blinkVisible = !blinkVisible ? true : false;
        	}
        }
    });
    
    /**
     * Moves the seek bar and the current-time text to the service's position and posts itself
     * again 1000 ms later while the service reports playing, so the loop ends on its own once
     * playback stops. A position of -1 means no position is known; the bar is given -1 and the
     * text reads 0:00.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                	position = audioService.getCurrentPosition();
                    if (position != -1) {
                    	seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                      seekBar.setProgress(position);
                      setCurrentTimeText("0:00"); }
                    if (audioService.isPlaying()) {
                      seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return sharedHelper.isReachable(this, "material");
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
        // Parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub, the recycler and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the screen: inflates the controls, wires the buttons, restores saved fields, then
        // chooses where the playlist comes from.
        setToolbarTitle(R.string.Audio186286_activity_title);

        // Processing layout's stub's elements
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the ids from their own layout and
            // findViewById(R.id.play) etc. still work.
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates to nothing is hidden, so no empty control area takes up space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Setting up control elements (after setting stub layout and ID)
        if (playButton == null) {
            // Lookups happen only while a field is null, so a view kept from earlier is not
            // replaced.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not follow its content, which lets the RecyclerView skip
        // re-measuring itself when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the saved state shows a track info fetch in flight or the dialog open.
        // The playlist load below then passes an age of 0.
        boolean showInfoPanel = false;

        // -1 marks "not yet resolved"; the app name feeds AppUtils.getStationName for the fallback share
        // text.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as an open info panel even if showingTrackInfo was false.
            showInfoPanel = pendingAudioItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line shown before recreation, and re-primes statusText through
            // setTrackTitle.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistLoad = false;
        
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so only the flags are settled here. Otherwise the source is chosen now.
        if (!Audio186286_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio186286_track_types, R.array.Audio186286_track_files);
            // Expandable playlists come from the manager's saved file, at most a day old.
            // With 0 as the age, any saved copy counts as too old, which is used when track info
            // is being restored.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithAge(!showingTrackInfo && !showInfoPanel ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
            	// A non-expandable list is built on the spot from four parallel resource arrays
            	// (files, titles, descriptions, types), using the stored shuffle and repeat modes,
            	// and shown immediately.
            	Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio186286/playlist_661201_568430_186286";
                Playlist.PlaylistBuilder builder = playlistBuilder.fromResources(this,
                		R.array.Audio186286_track_files, R.array.Audio186286_track_titles, R.array.Audio186286_track_descriptions,
                		R.array.Audio186286_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playbackOrder = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                // The owner class name lets the playlist be tied back to this screen.
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is computed here. After recreation it has
                // already been restored from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                		R.array.Audio186286_track_types, R.array.Audio186286_track_files);
            }
            if (Audio186286_PlaylistManager.isExpanding(this)) {
                // Only an expansion shows the refresh spinner; a plain load does not.
                showProgressIndicator();
            }
        }

        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into the content ad container of the layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The "window" service is the WindowManager. Its display rotation is stored in
        // lastRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors for the theme's accent instead of a palette colour.
        applyToolbarColors(-1);
    }

    /**
     * Picks accentColor, from the toolbar theme when given -1 and otherwise from the argument,
     * then derives tintColor from the theme's secondary colour, falling back to the accent when no
     * toolbar theme resolves. Main controls and time texts get the accent; the shuffle and repeat
     * indicators get the tint until updateShuffleIcon or updateRepeatIcon marks them active. An
     * argument whose int value is -1, which is opaque white, takes the theme path like the
     * sentinel.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // A theme id of 0 means the attribute did not resolve, and accentColor then keeps
                // its previous value.
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            accentColor = swatchColor;
        }

        tintColor = accentColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
        }

        ImageView playImg = (ImageView) findViewById(R.id.play);
        if (playImg != null) {
            // SRC_IN keeps each icon's shape and paints it fully in the given colour.
            playImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImg = (ImageView) findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView playingTitle = (TextView) findViewById(R.id.track_title);
        if (playingTitle != null) {
            playingTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevImg = (ImageView) findViewById(R.id.prev);
        if (prevImg != null) {
            prevImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImg = (ImageView) findViewById(R.id.next);
        if (nextImg != null) {
            nextImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImg = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null) {
            shuffleImg.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImg != null) {
            repeatImg.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastingColor) {
    	// Only a real swatch recolours the control bar. The contrasting colour is applied either
    	// way, and -1 there falls back to the theme accent.
    	if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(contrastingColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start, so a preference change made elsewhere takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Bind to service
        if (!serviceBound && !bindPending) {
            // bindPending is set before bindService, so another onStart before the connection
            // arrives does not bind twice.
            bindPending = true;
            Intent audioIntent = new Intent("com.obberia.gudanglaguqosidah.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the START action and player type 0, the same type the play
            // button sends.
            audioIntent.putExtra("com.obberia.gudanglaguqosidah.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field, so registrations stay paired with unregistrations.
        if (audioServiceReceiver == null) {
            // Actions from AudioService: state, now-playing text, position, track change and
            // error. AudioServiceReceiver ignores them unless this playlist is playing.
            IntentFilter filter = new IntentFilter("com.obberia.gudanglaguqosidah.broadcast.STATE_CHANGED");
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
        
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obberia.gudanglaguqosidah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obberia.gudanglaguqosidah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Actions from the playlist manager: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Brings the controls up to date even before the service connects. Without a service the
        // seek bar is just disabled.
        updatePlayerControls();
	}

    @Override
	protected void onRestart() {
        super.onRestart();
        // For expandable lists a return to the screen refreshes the ad and rereads the manager's
        // status: an EXPANDED status starts a fresh expansion, and a SAVED status reloads the file
        // if it is at most a day old.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio186286_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithAge(DateUtils.DAY_IN_MILLIS);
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

    @Override
    protected void onPause() {
        super.onPause();
        // Save playlist list position and player state
        savePlaylistState();
        // Any retained-instance request belongs to the stop that follows, so the flag is reset on
        // each pause.
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is written to file on stop unless the manager is busy saving or
        // expanding, in which case that work covers it.
        if (playlistExpandable && !Audio186286_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheCleanupTask != null) {
        	cacheCleanupTask.cancel(true);
        	cacheCleanupTask = null;
        }
        // Unbind from service
        if (serviceBound || bindPending) {
            // Unbinding covers a bind still on its way, which is why bindPending is checked as
            // well.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        // Blinking starts again when the service connects after a restart.
        blinkController.stop();
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next updatePlayerControls look them up again and
        // rewrite the title, because setTrackTitle runs only while titleView is null.
        titleView = null;
        seekBar = null;
        // Removes a spinner that the manager's broadcast can no longer clear while the receiver is
        // unregistered.
        hideProgressIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A still-running info fetch is cancelled so its result does not arrive after the screen
        // is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change rather than finishing.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog, so a reopened dialog returns to the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to rebuild the list from the resource arrays. The manager is first
     * given an empty playlist carrying the path, modes and owner, the array resource ids travel as
     * extras, and SAVE_AFTER_EXPANDING makes the manager write the result to
     * "Audio186286_playlist.json" itself. The finished list arrives as a PLAYLIST_EXPANDED
     * broadcast, and the spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio186286_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio186286/playlist_661201_568430_186286";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio186286_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio186286_track_files);
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio186286_track_titles);
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio186286_track_descriptions);
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio186286_track_types);
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", "Audio186286_playlist.json");
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    /**
     * Shows the current playlist. The first call creates the adapter, with this activity as all
     * three listeners; later calls only swap its playlist. It then scrolls to the row saved by
     * savePlaylistState in the activity-private preferences and handles a pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio186286));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // Restore list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            if (pendingPlaylistLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Track 0 starts only if the service is stopped, or is paused on a different list,
                // so a paused session of this same list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingPlaylistLoad = false;
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Plays row i. The index is set on the local playlist first, then the row's item is fetched
     * through the adapter, whose rows follow playlist order. Only when that item exists and the
     * service is connected is the playlist handed to the service and a PLAY intent sent with
     * TRACK_INDEX i. Otherwise only the local index moves.
     */
    private void playTrackAt(int i) {
        if (playlist != null) {
        	playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (selectedItem != null && audioService != null) {
        	audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setUseSavedPosition(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.obberia.gudanglaguqosidah.extra.TRACK_INDEX", i);
            startService(serviceIntent);
            // Clearing titleView makes the next control update rewrite the title for the new
            // track.
            titleView = null;
            // The started service is also bound if no connection exists yet, so its broadcasts and
            // controls reach this screen.
            if (!serviceBound) {
                bindPending = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, stores it under REPEAT_MODE,
     * and shows toastText as a toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
        	// The mode goes to the service first, so a track that is already playing follows it at
        	// once.
        	audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
        	playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        // The same preferences file that loadRepeatMode and loadShuffleMode read. commit writes it
        // synchronously before the toast shows.
        SharedPreferences prefs = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", newMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a playback order to the local and the service playlist, updates the shuffle
     * indicator, stores the mode under PLAYLIST_MODE and toasts non-empty text. Switching to
     * SHUFFLE reorders the local list, but reorders the service's list only when hasSameOrder says
     * it differs from the local one or there is no local list, so the same order is not shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.PlaybackOrder newMode, String toastText) {
        Playlist otherPlaylist;
        if (playlist != null) {
        	playlist.playbackOrder = newMode;
            if (newMode == Playlist.PlaybackOrder.SHUFFLE) {
            	playlist.shuffle();
            }
        }
        if (audioService != null) {
            otherPlaylist = audioService.getPlaylist();
        } else {
            otherPlaylist = null;
        }
        if (otherPlaylist != null) {
        	otherPlaylist.playbackOrder = newMode;
            if (newMode == Playlist.PlaybackOrder.SHUFFLE) {
                if (playlist != null ? !otherPlaylist.hasSameOrder(playlist) : true) {
                	otherPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", newMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences, defaulting to OFF. The stored string has to
     * be an exact RepeatMode constant name for valueOf to accept it. The local playlist, the
     * service and OFF serve as fallbacks only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
            	mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and as the
     * last fallback.
     */
    private Playlist.PlaybackOrder loadShuffleMode() {
        Playlist.PlaybackOrder mode = null;
        SharedPreferences prefs = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
            	mode = playlist.playbackOrder;
            } else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Writes the list position, player state and current track into the activity-private
     * preferences that refreshPlaylistView reads. The row saved is the first one fully on screen,
     * and -1, which means no row is fully visible, is stored as 0.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // Player state and index are stored only when a playlist exists; the list
                        // position is stored regardless.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its own icon. When sharing is off the
        // item is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that can be re-expanded. A spinner requested
        // before the menu existed is shown now, because showProgressIndicator needs this item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands over to the base class's three-argument menu setup instead of the framework's
        // single-argument one.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
            	// Runs each time the menu opens, so the checked radio items always follow the
            	// stored modes. Any order other than SEQUENTIAL checks "on".
            	MenuItem checkItem = subMenu.findItem(loadShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        int idToCheck = R.id.repeat_mode_off;
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // An unknown repeat mode is shown as off.
                switch (repeatMode) {
                    case OFF:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatMenuItemToCheck = subMenu.findItem(idToCheck);
                if (repeatMenuItemToCheck != null) {
                	repeatMenuItemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text prefers what the service is playing: the now-playing text wrapped in
                // listening_to, unless it equals no_track, followed by the URL when the item is
                // shareable. For example, now-playing "Song" with a shareable URL gives the
                // listening_to text for "Song", a space, then the URL.
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                // With nothing to describe, the text names the station through the app name
                // resolved in onCreate.
                String shareText = text.length() == 0 ? getString(R.string.listening_to,
                		AppUtils.getStationName(this, appNameId)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent to the service, not as a direct call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so the refreshed list reopens at the same row.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle entries leave handled false, so the base class also receives the
                // selection.
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a local playlist exists; without one the selection
                // falls through to the base class.
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both service and playlist exist and the service's list is the same list
        // as this one. Every control path uses this to decide whether broadcasts and buttons apply
        // here.
        return audioService != null && playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Offers actions for one row. Each entry's group id names the action and its item id is
        // the row position, which onContextItemSelected recovers through getItemId. Out-of-range
        // positions get no menu.
        if (playlist != null && playlist.isValidIndex(position)) {
        	AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row has an item; otherwise a
                // generic header is shown.
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the permission flag and a device with telephony.
            if (ringtoneAllowed && hasCellularTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        AudioItem audioItem = null;
        String listeningText;
        String shareText;
        Intent intent;
        // An item id of -1 carries no row and goes straight to the base class.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a system sound. Writing system settings is granted before the
                // storage permission is requested. When that grant is missing, the system settings
                // screen is opened first and onActivityResult resumes the chain.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        // Group 4 shares one row. The intent is built only when the item exists,
                        // and a missing playlist or item gives an error toast instead.
                        shareText = null;
                        intent = null;
                        if (playlist != null) {
                        	audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                listeningText = buildListeningText(audioItem);
                                shareText = listeningText.length() == 0 ? getString(R.string.listening_to,
                                		AppUtils.getStationName(this, appNameId)) : listeningText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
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
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Group 6 records the item and shows the progress dialog. Its
                            // onPrepareDialog starts the background fetch for pendingAudioItem.
                            pendingAudioItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        // Groups 11 and 12 download a cacheable, non-live item with and without
                        // autoplay. The call goes straight to a connected cache service, or else
                        // through a DOWNLOAD intent carrying the URL and the autoplay flag.
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false, true);
                                } else {
                                    Intent cacheIntent = new Intent("com.obberia.gudanglaguqosidah.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.obberia.gudanglaguqosidah.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false, false);
                                } else {
                                    Intent cacheIntent = new Intent("com.obberia.gudanglaguqosidah.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.obberia.gudanglaguqosidah.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a connected cache service; without one nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                        	audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                	playTrackAt(itemId);
                    break;
                case 15:
                	playTrackAt(itemId);
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Groups 16 and 17 pause or stop only when the row is the current track of
                        // the list the service is playing; for other rows they do nothing.
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setUseSavedPosition(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setUseSavedPosition(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean restarted;
                        // Group 18 restarts a row. The current track is sought to 0 and its cache
                        // progress reset; another row only has its cache progress reset, which
                        // needs the cache service. When either happened the list is redrawn to
                        // show the new progress.
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setUseSavedPosition(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            }
                            restarted = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            restarted = true;
                        } else {
                            restarted = false;
                        }
                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        // Group 19 deletes the cached file, directly or through a DELETE intent
                        // when the cache service is not connected.
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                            	audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.obberia.gudanglaguqosidah.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base class's answer directly and skip handled =
                    // true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    /**
     * Second step of setting a system sound. The action and row are remembered,
     * WRITE_EXTERNAL_STORAGE is checked, and when it is already granted the sound is requested at
     * once and the pending pair cleared. Otherwise the permission is requested with the action
     * number as request code, after an explanatory dialog if the framework asks for one, and
     * onRequestPermissionsResult continues.
     */
    private void requestStoragePermission(int action, int itemId) {
        this.pendingType = action;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any answer other than yes drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds the action here, so the request code
                                // matches the cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio186286.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingItemId = -1;
                                return;
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, action);
            }
        } else {
            switch (action) {
                case 1:
                    requestRingtoneOrSetting(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    requestRingtoneOrSetting(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    requestRingtoneOrSetting(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelEvent) {
        // One listener serves both buttons, which tell the answers apart by the which argument;
        // dismissing the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelEvent).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the action groups from the context menu. Only a grant in the
        // first result slot proceeds, and the pending row is used because the callback carries
        // none.
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestRingtoneOrSetting(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestRingtoneOrSetting(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestRingtoneOrSetting(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, granted or not, so a stale row is never
        // reused.
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * First step when the app may not write system settings. It remembers the action and row,
     * then, on OK, opens the system screen for this package with request code 50. onActivityResult
     * picks up from there.
     */
    private void requestWriteSettings(int audioType, int itemId) {
        this.pendingType = audioType;
        this.pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
        	new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.obberia.gudanglaguqosidah"));
                            startActivityForResult(intent, 50);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                        	pendingType = -1;
                        	pendingItemId = -1;
                            return;
                        default:
                        	pendingType = -1;
                        	pendingItemId = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                	pendingType = -1;
                	pendingItemId = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a user grant; earlier versions count it as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Fills the track info fields for a live stream and shows the info dialog. The work is posted
     * to uiHandler, so dialog calls run on the handler's thread. The progress dialog is removed
     * first, and artist, album and year are emptied, so their sections hide.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingAudioItem = null;
        // Show dialog
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // No info, or the shared empty StreamInfo instance (compared by reference),
                    // shows just the item title, and an empty shoutcast text hides that section.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String ls = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With a song title the heading becomes the item title, a blank line,
                            // then the song. For example, item "Radio" with song "Tune" gives
                            // "Radio", two line separators, then "Tune".
                            trackInfoTitle = item.title + ls + ls + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The lines that follow are listeners
                        // (current and unique), peak, max and bitrate, one per line.
                        trackInfoShoutcast = (info.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + ls
                                + getString(R.string.metadata_current_listeners,
                        		info.currentListeners, info.uniqueListeners) + ls
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + ls
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + ls
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog, so onPrepareDialog fills the views.
                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    // Checks whether the given URL differs from the last bad one
    private boolean shouldFetchStreamInfo(String url) {
        // A null URL is never fetched, and neither is the URL recorded as lastBadUrl.
        return url != null && !url.equals(lastBadUrl);
    }

    // The track info helpers (Audio186286_TrackInfoDialogListener and
    // Audio186286_TrackInfoRunnable) call these three around filling the fields, as showTrackInfo
    // does for a stream: the fetch is over, a new panel starts at the top, and the dialog is built
    // anew from the fields.

    void hideTrackInfoLoading() {
        // The fetch is finished, so the task and item are dropped and a rotation does not restart
        // it.
        pendingTask = null;
        pendingAudioItem = null;
    }

    void refreshTrackInfoViews() {
        // New content starts at the top rather than at an old scroll offset.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // Removing dialog 2 makes the next showDialog(2) build it from scratch through
        // onCreateDialog.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs: 2, the track info dialog, and 3, the progress dialog
        // shown while info loads.
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in a field, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // Closing the dialog either way clears showingTrackInfo, so it
                                    // does not reopen after a rotation.
                                    showingTrackInfo = false;
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }).create();
                break;
            case 3:
            	ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the fetch reports no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling also cancels the task and removes dialog 3, so the next
                        // request builds a fresh progress dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the track info dialog from the fields. Each of the artist, album, year, shoutcast
        // and description sections shows its heading, divider and text together, and only when its
        // text is non-empty; an empty title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoAlbum);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoYear);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoShoutcast);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoDescription);
                        textView2.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only in this branch. It is posted so
                        // it runs after the new text has been laid out.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
        	// Opening dialog 3 starts the fetch for the pending item, and each task gets a
        	// listener that later fills the info fields. Without a pending item an error runnable
        	// is posted instead.
        	final AudioItem trackInfoItem = pendingAudioItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    // A live stream is queried over the network only when its URL differs from
                    // lastBadUrl; otherwise the panel opens with empty stream info.
                    if (shouldFetchStreamInfo(trackInfoItem.url)) {
                        pendingAudioItem = trackInfoItem;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio186286_TrackLoadCallback(this, trackInfoItem));
                        pendingTask = task;
                        // The fetch takes the stream URL as its single argument.
                        task.execute(new String[]{trackInfoItem.url});
                    } else {
                        showTrackInfo(trackInfoItem, StreamInfo.empty());
                    }
                } else {
                    pendingAudioItem = trackInfoItem;

                    // For files and assets the panel shows the tags the task read.
                    TrackInfoListener event = new Audio186286_TrackInfoDialogListener(this, trackInfoItem);
                    // Assets are read through a file descriptor from the asset manager. The path
                    // is the URL prefixed with the playlist's folder when that is non-empty, so
                    // folder "music" and URL "a.mp3" open "music/a.mp3".
                    if (trackInfoItem.isAsset()) {
                        AssetInfoLoader task = new AssetInfoLoader(event);
                        pendingTask = task;
                        try {
                            String path = trackInfoItem.url;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When opening the asset fails, the pending state is cleared and a
                            // runnable is posted to show what is known about the item without
                            // tags.
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio186286_TrackInfoRunnable(this, trackInfoItem));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(event);
                        pendingTask = task;
                        // Any other item is read by FileInfoTask using its URL.
                        task.execute(new String[]{trackInfoItem.url});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Audio186286_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If the grant is now present, the
        // storage step resumes for the remembered row; otherwise the pending pair is dropped. The
        // base class sees every result afterwards.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingType, pendingItemId);
                }
            } else {
                pendingType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private boolean hasCellularTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing manager is treated as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    // Construct an Intent to launch a service to set a selected track for one of
    // the device's sounds (ringtone, notification, or alarm)
    private void requestRingtoneOrSetting(int itemId, int type) {
        // Checks, in order: external storage mounted, a playlist, a valid row, not a live stream,
        // and telephony when the type is ringtone. The first failure becomes one long toast, and
        // success starts SetRingtoneService with the item, the playlist folder and the
        // RingtoneManager type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            String errorMessage = null;
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                	track = playlist.getItem(itemId);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // getTypeLabel names the sound type in the message and accepts only the
                        // three RingtoneManager types used here.
                        errorMessage = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                    } else {
                        // A ringtone can't be set on a device without telephony
                        if (!hasCellularTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.obberia.gudanglaguqosidah.SetRingtoneService.AUDIO_ITEM", track);
                            setRingtoneIntent.putExtra("com.obberia.gudanglaguqosidah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.obberia.gudanglaguqosidah.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                errorMessage = getString(R.string.error_no_playlist);
            }
            if (errorMessage != null) {
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            		getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Hands a loaded playlist to the service, pointing it at the track the service is on
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Both callers assign the new list to the playlist field before calling, so newPlaylist
        // and playlist are the same object here. When the service holds no list, the new one is
        // handed over without further checks.
        if (audioService != null && newPlaylist != null) {
            Playlist otherPlaylist = audioService.getPlaylist();
            if (otherPlaylist != null) {
                Playlist.prepareMerge();
                // If the service's list equals the new one, the index search is skipped. If it is
                // a different list altogether, the method returns and the service keeps its own
                // list.
                if (!otherPlaylist.isEqualTo(playlist)) {
                    if (!otherPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int current = otherPlaylist.getCurrentIndex();
                    // The service's current index is kept while it still points at the track the
                    // service is on. Otherwise the track is located in the new list by item and
                    // then by URL; for example, a track at index 3 that moved to index 5 in the
                    // new list gives 5. -1, or an invalid index, leaves the new list's index
                    // unchanged.
                    if (current == -1 || !AudioItem.sameTrack(otherPlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem curTrack = audioService.getCurrentItem();
                        if (curTrack != null) {
                            current = newPlaylist.indexOf(curTrack);
                            if (current == -1) {
                                current = newPlaylist.indexOfUrl(curTrack.url);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // Make note of current player state
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Intended for SetRingtoneService broadcasts
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            if (!"com.obberia.gudanglaguqosidah.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obberia.gudanglaguqosidah.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Intended for PlaylistManager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the manager's results. For LOADED and EXPANDED, samePlaylist is computed
            // before the local list is replaced: it is true when a service exists and holds no
            // list or the old local one. The new list is then given the stored modes, attached to
            // the service, shown, and handed to the service once more when samePlaylist is true.
            String action = intent.getAction();
            boolean samePlaylist = true;
            if ("com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is false without a service, so the setPlaylist calls further down
                // only run when a service exists.
                samePlaylist = audioService != null &&
                		(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaybackOrder playbackOrder = loadShuffleMode();
                Playlist loadedPlaylist = Audio186286_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // A loaded list is written back to file; an expanded one is not, because the
                    // expansion intent already asked the manager to save.
                    savePlaylistToFile();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    // A paused session of this list resumes its blinking time display.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved copy exists, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = audioService != null &&
                		(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaybackOrder playbackOrder = loadShuffleMode();
                Playlist loadedPlaylist = Audio186286_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager returns no playlist.
                hideProgressIndicator();
            } else if (!"com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra has to be a PlaylistStatus constant name for valueOf to
                    // accept it.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Intended for AudioService broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turns AudioService broadcasts into control updates. Every action is ignored while
            // the service plays a different list.
            String action = intent.getAction();
            AudioService.PlayerState playerState;
            int position;

            // Are we playing this playlist?
            if (isPlayingThisPlaylist()) {
                if ("com.obberia.gudanglaguqosidah.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.STATE");
                    intent.getIntExtra("com.obberia.gudanglaguqosidah.extra.PLAYER_TYPE", 0);
                    // The state extra has to be an exact PlayerState constant name for valueOf to
                    // accept it.
                    playerState = AudioService.PlayerState.valueOf(state);
                    switch (playerState) {
                        case Preparing:
                            if (audioService != null) {
                            	// Preparing shows the new title and the pause button, stops the
                            	// blinking and resets the time to 0:00.
                            	setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                            	blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                            	seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updatePlayerControls reschedules seekUpdater, which moves the bar
                            // while playing.
                            updatePlayerControls();
                            updatePlayButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                            	blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkController != null) {
                            	blinkController.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                            	// After onStop the seek bar field is null, so it is looked up
                            	// again before being reset.
                            	seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                            	seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                            	blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stopped player clears the title unless the title is the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after each state change, so each one can show its track's
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.obberia.gudanglaguqosidah.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position broadcasts move the bar and the time text only once a seek bar
                        // has been found.
                        position = intent.getIntExtra("com.obberia.gudanglaguqosidah.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.obberia.gudanglaguqosidah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                	String trackText = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text is blanked while the player is
                    // stopped, unless the title already reads no_track.
                    if (trackText == null || trackText.length() == 0) {
                    	trackText = getString(R.string.no_track);
                    } else {
                        // Clear the text while the player is stopped
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            	trackText = "";
                            }
                        }
                    }
                    setTrackTitle(trackText);
                } else if (!"com.obberia.gudanglaguqosidah.broadcast.TRACK_CHANGED".equals(action)
                        && "com.obberia.gudanglaguqosidah.broadcast.ERROR".equals(action)) {
                	String msg = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    // Builds a string for sharing what's currently being played
    private String buildListeningText(AudioItem item) {
        String listeningTo;
        // Builds the text wrapped in listening_to. It is the title plus whichever of artist, album
        // and year are present in parentheses, then the URL when the item is shareable; for
        // example, title "Song", artist "A", album "B" gives "Song (A, B)". An empty title uses
        // the URL alone, and with neither a title nor a URL the inner text is empty.
        if (item != null) {
        	listeningTo = item.title;
            if (listeningTo != null && listeningTo.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                	listeningTo = listeningTo + " (";
                    if (hasArtist) {
                    	listeningTo = listeningTo + artist;
                        if (hasAlbum) {
                        	listeningTo = listeningTo + ", " + album;
                        }
                        if (hasYear) {
                        	listeningTo = listeningTo + ", " + year;
                        }
                    } else if (hasAlbum) {
                    	listeningTo = listeningTo + album;
                        if (hasYear) {
                        	listeningTo = listeningTo + ", " + year;
                        }
                    } else if (hasYear) {
                    	listeningTo = listeningTo + year;
                    }
                    listeningTo += ")";
                }
                if (item.isShareable()) {
                    if (listeningTo.length() > 0) {
                    	listeningTo = listeningTo + " ";
                    }
                    listeningTo = listeningTo + item.url;
                }
            } else {
            	listeningTo = null;
                String url = item.url;
                if (url != null && url.length() > 0) {
                	listeningTo = item.url;
                }
            }
            if (listeningTo == null) {
            	listeningTo = "";
            }
        } else {
        	listeningTo = "";
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Maps the RingtoneManager sound types to their labels; any other type throws.
     */
    private String getTypeLabel(int type) {
        String typeLabel = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
            	typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
            	typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
            	typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    @Override
    public void onClick(View view) {
        // Handles the control buttons. Play hands the playlist to the service and starts the
        // playlist's current index (0 without a playlist); pause and stop go to the service as
        // intents.
        if (view != null) {
            int id = view.getId(); 
            if (id == R.id.play) {
            	if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioIntent.putExtra("com.obberia.gudanglaguqosidah.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.obberia.gudanglaguqosidah.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);
                }
            } else if (id == R.id.pause) {
            	if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
            	if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
            	// With this list playing, previous and next become the service's rewind and skip
            	// actions. Otherwise only the local selection moves and the rows are redrawn,
            	// without starting playback.
            	if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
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
            	if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                	playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
            	// The shuffle button toggles between SEQUENTIAL and SHUFFLE with a confirming
            	// toast.
            	if (loadShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // toasting the new mode.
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
                    default:
                        break;
                }
            }
        }
    }

    private void showProgressIndicator() {
        // Puts an indeterminate spinner in place of the refresh action. Before the menu exists the
        // request is stored in startProgressWhenReady, and onCreateOptionsMenu shows the spinner
        // later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            // Restores the refresh icon and cancels any deferred spinner request.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayerControls() {
    	// The seek bar is looked up again on every call, because onStop nulls the field.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            int position;
            // Verify that we're playing the current playlist
            if (audioService == null || (!isPlayingThisPlaylist())) {
            	seekBar.setEnabled(false);
            }
            else {
            	seekBar.setEnabled(true);
            	if (audioService.hasCurrentTrack()) {
            		// The bar's range is the track duration, and progress and time texts are taken
            		// from the service. A -1 position or duration shows 0:00.
            		seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only while titleView is null, which is the state
                    // after onStop or playTrackAt.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                    	// Starts the one-second position loop while playback runs.
                    	seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                	seekBar.setProgress(0);
                }
            	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,  boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list;
                        // programmatic progress updates just move the bar.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                            	audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // Which of play or pause is visible follows the player.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private void loadPlaylistWithAge(long maxAgeMilliseconds) {
        // Asks the manager to load "Audio186286_playlist.json" if it is no older than the given
        // age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and an
        // age of 0 takes the rebuild path.
        Intent intent = new Intent("com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.action.LOAD",
        		null, this, Audio186286_PlaylistManager.class);
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", "Audio186286_playlist.json");
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.action.SAVE",
                null, this, Audio186286_PlaylistManager.class);
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", "Audio186286_playlist.json");
        // The manager takes the playlist from its static current slot, so it is set before the
        // SAVE intent starts.
        Audio186286_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean isPlaying) {
    	// The pause button shows only when the player is playing and the list is this one;
    	// otherwise the play button shows.
    	isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE); 
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.PlaybackOrder order) {
    	ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
        	switch (order) {
                // SEQUENTIAL and unknown orders reset the shuffle icon and paint it with the
                // inactive tint. SHUFFLE keeps the icon and paints it with the accent.
                case SEQUENTIAL:
                	button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                	button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                	break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                	button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                	button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                // OFF uses the plain repeat icon in the tint, ONE_TRACK the repeat-one icon in the
                // accent, and ALL_TRACKS the plain icon in the accent.
                case OFF:
                	view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                	view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                	break;
                case ONE_TRACK:
                	view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                	view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                	break;
                case ALL_TRACKS:
                	view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                	view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                	view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                	break;
                default:
                	view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                	view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                // One Toast object is reused, so rapid taps update its text instead of creating a
                // new toast each time.
                if (toast == null) {
                	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                	toast.setText(text);
                	toast.show();
                }
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            // The time and title views are looked up lazily and cached. A missing view makes the
            // call a no-op.
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
        	totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
        	currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view check, so the text is saved with the instance state
        // even when no title view exists.
        statusText = title;
        if (null == titleView) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(title);
        }
    }

    /**
     * Background pass that brings the cache service's records for this playlist in line with the
     * files and the player. host has to be assigned before execute, and a cancel stops the loop
     * between items.
     */
    final class CacheCleanupTask extends AsyncTask {
        Audio186286 host;

        @Override
        protected final void onCancelled() {
        }

        // Runs on background thread
        // Brings the cache states of the playlist's items in line with the player
        @Override
        protected final Object doInBackground(Object[] params) {
        	boolean needUpdate = false;
            // Without a playlist or a cache service there is nothing to compare, and the result is
            // false.
            if (host.playlist == null || host.audioCacheService == null) {
                return new Boolean(needUpdate);
            }
            boolean cachingEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
            AudioItem curTrack = null;
            if (host.audioService != null) {
            	boolean isCurrent = host.playlist.isSameAs(host.audioService.getPlaylist());
                // When the service plays another list, an empty item stands in as the current
                // track, so no row here matches it.
                if (isCurrent) {
                    curTrack = host.audioService.getCurrentItem();
                } else {
                    curTrack = AudioItem.empty();
                }
                int size = host.playlist.size();
                for (int n = 0; n < size; n++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = host.playlist.getItem(n);
                    if (audioItem != null) {
                    	String url = audioItem.url;
                    	boolean isCurrentTrack = audioItem.matches(curTrack);
                        if (host.audioCacheService.contains(url)) {
                        	CacheItem item = host.audioCacheService.getItem(url);
                            if (item.cached) {
                            	// A cached flag is cleared when caching is disabled or the target
                            	// file is missing. For example, with caching off, every cached
                            	// item is reset and needUpdate becomes true.
                            	boolean cacheFileExists = cachingEnabled && host.audioCacheService != null && url != null &&
                                        url.length() > 0 && new File(host.audioCacheService.getTargetPath(url)).exists();
                                if (!cacheFileExists) {
                                	host.audioCacheService.setCached(url, false);
                                    needUpdate = true;
                                }
                            }
                            CacheItem.CacheState state = item.state;
                            // With auto download on, queued non-live items are downloaded without
                            // autoplay.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable()) {
                                    if (!audioItem.type.isLiveStream()) {
                                    	host.audioCacheService.startDownload(audioItem.url, false, false);
                                    }
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A row still marked playing or streaming is set to STOPPED unless
                                // it is the current track of this list.
                                if ((!isCurrent) || (!isCurrentTrack)) {
                                	host.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                        }
                        // The current track's record follows the player: streaming, playing or
                        // paused.
                        if (isCurrent && isCurrentTrack) {
                            if (host.audioService.isPlaying()) {
                                if (host.audioService.isStreaming()) {
                                	host.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    needUpdate = true;
                                } else {
                                	host.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    needUpdate = true;
                                }
                            } else if (host.audioService.isPaused()) {
                            	host.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player only the cached-file check runs.
                int size = host.playlist.size();
                for (int n = 0; n < size; n++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = host.playlist.getItem(n);
                    if (audioItem != null) {
                    	String url = audioItem.url;
                        if (host.audioCacheService.contains(url)) {
                        	CacheItem item = host.audioCacheService.getItem(url);
                            if (item.cached) {
                            	boolean cacheFileExists = cachingEnabled && host.audioCacheService != null && url != null &&
                                        url.length() > 0 && new File(host.audioCacheService.getTargetPath(url)).exists();
                                if (!cacheFileExists) {
                                	host.audioCacheService.setCached(url, false);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needUpdate);
        }

        // Refreshes the list when any cache state changed
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean) result;
            // The rows are redrawn only when some record changed and the task was not cancelled.
            if (!isCancelled()) {
                if (needUpdate.booleanValue() && host.recyclerView != null) {
                	RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                    	adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
