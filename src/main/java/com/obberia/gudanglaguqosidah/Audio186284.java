/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * hands playback to a bound AudioService. onCreate either builds the playlist from resource arrays
 * or asks Audio186284_PlaylistManager to load or expand it. The manager replies through broadcasts
 * that PlaylistManagerReceiver turns into a new playlist for the list and the service. onStart
 * binds the player service and registers three receivers; onStop saves the playlist, unbinds the
 * service and unregisters the receivers. Context-menu "Set as..." commands first get the
 * write-settings and storage permissions, then start SetRingtoneService, and track info is fetched
 * by background tasks behind managed dialogs.
 */
package com.obberia.gudanglaguqosidah;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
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

import java.io.File;
import java.io.IOException;

/**
 * Most mutable state is declared at the bottom of the class, and the activity, its adapter, the
 * receivers and the service connections all read and write it. The play, pause, previous, next,
 * shuffle and repeat buttons all route to onClick. Row taps and row context menus come back from
 * PlaylistAdapter through onTrackClick and onCreateTrackContextMenu.
 */
public class Audio186284 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on
     * them: 2 is the finished track info and 3 is the progress dialog shown while that info is
     * fetched.
     */
    static final int DIALOG_TRACK_INFORMATION = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded by the
     * manager service. It decides whether onStop saves the playlist and whether onRestart reloads
     * or re-expands it. It is kept in the saved bundle so a recreated activity still knows this
     * while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next call to updatePlaylistView or the next service connection starts track 0
     * and clears the flag. onCreate resets it to false on every creation.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs while the activity is being torn
     * down for a configuration change, and reset to false in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The "Set as..." command waiting on a permission: type 1, 2 or 3 (ringtone, notification,
     * alarm) and the playlist index of the track. A value of -1 means nothing is pending. Both are
     * stored before any permission prompt so the command can finish once the result arrives, and
     * both are cleared on denial, cancel or completion.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Last text given to setStatusText. It is saved and restored across recreation, and it is
     * compared with the no_track string when the player stops.
     */
    private String statusText;

    /**
     * Contents of the track info dialog. They are kept in fields so onPrepareDialog can refill a
     * freshly inflated view, and so onSaveInstanceState can carry them across recreation. An empty
     * or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is non-null only while a fetch is under way. It is
     * saved as a Parcelable so a recreated activity knows a fetch was interrupted, and
     * onPrepareDialog then starts a new fetch for it.
     */
    AudioItem pendingTrackItem;

    /**
     * Background fetch currently feeding the track info dialog. Cancelling the progress dialog
     * cancels it, and so does onDestroy.
     */
    CancelableTask infoTask;
    /**
     * A stream URL equal to this value is not queried again for metadata (see
     * shouldFetchStreamInfo). The field is volatile so a write made on another thread is visible
     * to the UI thread without locking. It is saved in the bundle.
     */
    volatile String lastBadUrl;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
        // The names come from a string array resource, so the parent list can be changed without
        // touching code.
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
     * The steps run in this order: wire the views, restore the saved state, then obtain the
     * playlist. The playlist is obtained either by asking the manager service (expandable
     * playlists) or by building it directly. The service binding and the receivers are set up
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio186284_activity_title);

        // The controls are inflated from a stub so the layout can hold them in one place. If
        // inflation yields nothing, the stub is hidden so it takes no space.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id declared on the root of the music_controls
            // layout, which onToolbarSwatchReady later looks up as a LinearLayout.
            controls.setInflatedId(ViewStub.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility often. The other buttons are only looked up here to attach listeners.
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

        // Each optional control is wired only if the layout contains it. onClick tells them apart
        // by view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler is assumed to exist in audio_main. Fixed size is declared because row
        // changes don't change the list's own bounds, which lets RecyclerView skip relayout of its
        // parent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Playlist.PlaylistBuilder pb;

        // -1 means unset. The app name resource id is then used as the fallback source name in
        // share texts.
        if (shareSourceId == -1) {
            shareSourceId = AppUtils.getAppNameId(this);
        }

        // Restore the state saved before the activity was recreated

        boolean gettingTrackInfo = false;
        // The keys here mirror onSaveInstanceState exactly. A missing key yields false, null or
        // the given default of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a track info fetch was interrupted by recreation.
            // gettingTrackInfo then makes the playlist load below request a max age of 0.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored text is pushed into the title view straight away, so it shows before
            // the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // These flags let a deferred refresh spinner and the refresh menu item survive
            // recreation. onCreateOptionsMenu reads both.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A pending start of track 0 never carries over from before the activity was recreated.
        refreshPending = false;

        // If the manager is already loading or expanding, another request is not sent. The
        // broadcast from the request already under way will deliver the playlist.
        if (!Audio186284_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if this is an expandable playlist

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio186284_track_types,
                    R.array.Audio186284_track_files);

            if (playlistExpandable) {
                // Try loading the saved playlist

                needRefresh = true;
                // The max age is passed to the manager in MAX_AGE_MILLISECS. Normally it is
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms); it is 0 when a track info dialog was
                // showing or being fetched.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Not expandable - go ahead and create the playlist

                pb = new Playlist.PlaylistBuilder(this);
                // The path and owner class name identify this playlist. The same values are used
                // in expandPlaylist, so the two builds describe the same list.
                pb.path = "Audio186284/playlist_661201_568430_186284";
                pb = pb.fromResources(this,
                        R.array.Audio186284_track_files,
                        R.array.Audio186284_track_titles,
                        R.array.Audio186284_track_descriptions,
                        R.array.Audio186284_track_types);
                // The playback order and repeat mode come from the shared preferences written by
                // setPlaybackOrder and setRepeatMode, so the user's last choice is kept.
                pb.loadMode = Playlist.LoadMode.AUTOMATIC;
                pb.playbackOrder = getPlaybackOrder();
                pb.repeatMode = getRepeatMode();
                pb.ownerClassName = getClass().getName();
                playlist = pb.build();

                // The adapter is created or updated and the list scrolls to the saved row.
                updatePlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, nothing was restored, so expandability
            // is worked out again. needRefresh follows it so that the refresh menu item is kept
            // for expandable lists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio186284_track_types,
                        R.array.Audio186284_track_files);
                needRefresh = playlistExpandable;
            }

            // The spinner is shown while an expansion runs; if the menu doesn't exist yet, it is
            // deferred through startProgressWhenReady.
            if (Audio186284_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Allow the media volume buttons to adjust the volume
        // when not playing anything

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad(s)
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is recorded in displayRotation, which keeps -1 if no display is
        // available.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the accent color of the toolbar theme. onToolbarSwatchReady calls this again
        // later with a real swatch color.
        applyAccentColors(-1);
    }

    /**
     * -1 is the "no swatch" marker, so an opaque white swatch, which is also -1 as an int, takes
     * the theme path too. The accent color tints the play, pause, previous and next icons and the
     * title and time texts. The secondary color tints the shuffle and repeat indicators.
     */
    private void applyAccentColors(int swatchRgb) {
        // Without a swatch color, use the accent color of the toolbar theme

        if (swatchRgb == -1) {
            int parentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // If the toolbar_theme attribute doesn't resolve (0), accentColor keeps its earlier
            // value, which is the field's initial value on the first call.
            if (parentTheme != 0) {
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, parentTheme));
            }
        } else {
            accentColor = swatchRgb;
        }
        // The secondary color starts equal to the accent color, so it has a value even when no
        // toolbar theme is defined.
        secondaryColor = accentColor;

        // The toolbar theme may define a separate color for secondary icons and buttons

        int parentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        // The accent color is passed along as the second argument to ThemeUtils.getSecondaryColor.
        if (parentTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, parentTheme),
                    accentColor);
        }

        // Set the accent color on the playback controls and status display

        ImageView im = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps the icon's shape, taken from its alpha, and paints it entirely in the
        // filter color.
        if (im != null) {
            im.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        im = (ImageView) findViewById(R.id.pause);
        if (im != null) {
            im.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        im = (ImageView) findViewById(R.id.prev);
        if (im != null) {
            im.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        im = (ImageView) findViewById(R.id.next);
        if (im != null) {
            im.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the secondary color on the playback mode and repeat mode images

        im = (ImageView) findViewById(R.id.indicator_shuffle);
        // The indicators start with the secondary color. updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent color when shuffle or repeat is active.
        if (im != null) {
            im.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        im = (ImageView) findViewById(R.id.indicator_repeat);
        if (im != null) {
            im.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Called when the toolbar swatch is ready. A swatch of -1 leaves the panel background alone
     * but still reapplies the accent colors, and swatchAccent may itself be -1 to select the theme
     * accent.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchAccent) {
        // toolbarColor is only replaced when a real swatch arrives, and the controls panel
        // background follows it.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;

            LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyAccentColors(swatchAccent);
    }

    /**
     * The order matters: bind first, then register the receivers, then refresh the display. Each
     * receiver is registered only while its field is null, and onStop unregisters it and nulls the
     * field, so each start/stop pair registers once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding covers the gap between bindService and onServiceConnected, so a second
        // onStart in that window doesn't bind twice.
        if (!serviceBound && !serviceBinding) {
            // Bind to the service

            serviceBinding = true;

            Intent serviceIntent = new Intent("com.obberia.gudanglaguqosidah.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The player type extra is fixed at 0 here. onClick sends the same value with the play
            // action.
            serviceIntent.putExtra("com.obberia.gudanglaguqosidah.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerServiceConnection, Service.BIND_AUTO_CREATE);
        }

        // These are the player broadcasts AudioServiceReceiver handles: state, now-playing text,
        // position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.obberia.gudanglaguqosidah.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obberia.gudanglaguqosidah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obberia.gudanglaguqosidah.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obberia.gudanglaguqosidah.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obberia.gudanglaguqosidah.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // These carry the outcome of the "Set as..." commands started by setRingtone.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.obberia.gudanglaguqosidah.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obberia.gudanglaguqosidah.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // These carry the results of the LOAD, EXPAND and SAVE requests sent to
        // Audio186284_PlaylistManager.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the service connects the seek bar is simply disabled. onServiceConnected calls
        // this again once audioService is set.
        updateStatusDisplay();
    }

    /**
     * Runs only when coming back from stopped, not on first creation. An expanded status makes the
     * playlist expand again. A saved status reloads the file with a one-day max age. Any other
     * status leaves the playlist untouched.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio186284_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
     * The scroll row, player state and current track are written to the activity's preferences
     * every time the activity leaves the foreground, so updatePlaylistView can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Saving here covers process death as well as a normal exit.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart in the reverse sense: the service is unbound, the receivers are dropped and
     * the cached views are forgotten. audioService itself is kept until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, so a second write of
        // the same file isn't queued behind it.
        if (playlistExpandable && !Audio186284_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync task makes its onPostExecute skip the list refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is also called while a bind is still pending. Both flags are cleared so
        // the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Blinking starts again when the service connects after a restart.
        blinkHandler.stop();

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

        // Clearing trackTitleText makes the next updateStatusDisplay read the now-playing text
        // from the service again. Clearing seekBar ends the progressUpdater loop, which stops
        // rescheduling when seekBar is null.
        trackTitleText = null;
        seekBar = null;
        // The refresh spinner is removed and any deferred spinner request is dropped.
        stopRefreshProgress();
    }

    /**
     * The info task is cancelled and the pending item dropped, so a late callback has nothing to
     * fill. The service reference is released only here, not in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * The flag is reset to false in the following onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything restored in onCreate is written here under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is only stored while a fetch is running, so a restore that finds it missing
        // knows no fetch was under way.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the key is absent and the restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These are restored at the end of the bundle block in onCreate.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The manager expands the four resource arrays into the playlist it holds, saves it to the
     * JSON file because of SAVE_AFTER_EXPANDING, and answers with PLAYLIST_EXPANDED or ERROR.
     * PlaylistManagerReceiver handles both.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio186284_PlaylistManager.class);

        // Only the path, load mode, order, repeat mode and owner are set; no resource arrays are
        // given. This is the playlist the manager holds when the expansion starts.
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.path = "Audio186284/playlist_661201_568430_186284";
        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.playbackOrder = getPlaybackOrder();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();
        // The playlist is handed over through a static setter rather than the intent, so it must
        // be set before startService.
        Audio186284_PlaylistManager.setCurrentPlaylist(pb.build());

        // The resource ids are sent, not the arrays themselves, and the manager reads them itself.
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio186284_track_files);
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio186284_track_titles);
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio186284_track_descriptions);
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio186284_track_types);
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME",
                "Audio186284_playlist.json");
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast calls
        // stopRefreshProgress.
        startRefreshProgress();
    }

    /**
     * The first call creates the adapter, with this activity as context, row click listener and
     * context menu listener. Later calls only swap in the new playlist. Either way the list then
     * scrolls back to the row saved by saveListState.
     */
    private void updatePlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once so the list keeps its scroll position and view holders
            // when the playlist is replaced.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio186284));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // listIndex defaults to 0, so a first run starts at the top.
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                final int index = sp.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending start plays track 0 if the player is stopped, or if it is paused on a
            // different playlist. A player paused on this same playlist is left alone.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION (-1) from a row that is being removed, is
     * ignored.
     */
    @Override
    public final void onTrackClick(final int index) {
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Marks the track current in the playlist, gives the whole playlist to the service, and sends
     * a play action for the index. Playback starts from 0 because startPosition is reset and the
     * saved position is turned off. Nothing is sent if the adapter has no item there or the
     * service isn't connected yet.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is looked up through the adapter, so an index the adapter doesn't hold yields
        // null and the request is dropped.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // The playlist is set on the service before the intent so the index refers to the list the
        // service will play.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setUseSavedPosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obberia.gudanglaguqosidah.extra.TRACK_INDEX", index);

            startService(intent);

            // This makes the next updateStatusDisplay take the new now-playing text from the
            // service.
            trackTitleText = null;

            // If the service isn't bound, binding with the same play intent brings the connection
            // up, and onServiceConnected refreshes the display. If it is bound, the display is
            // refreshed now.
            if (!serviceBound) {
                // Bind to the service

                serviceBinding = true;

                bindService(intent, playerServiceConnection, Service.BIND_AUTO_CREATE);
            } else {
                // Already connected to the service - update the status display now

                updateStatusDisplay();
            }
        }
    }

    /**
     * The new mode goes to the service, the local playlist, the indicator and the preferences. It
     * is stored as the enum's name under REPEAT_MODE in the shared file that getRepeatMode reads.
     * commit writes synchronously, so a getRepeatMode right after this sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences sp = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString("REPEAT_MODE", mode.name());
                spEditor.commit();
            }
        }
        // A null or empty message means no toast. The menu passes null, and the indicator button
        // passes a message.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The order is applied to the local playlist and to the service's playlist, the indicator is
     * updated, and the order is stored under PLAYLIST_MODE. Choosing SHUFFLE reshuffles the local
     * list on every call.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder order, String toastMsg) {
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold a different playlist from ours. It gets the order too, so the next
        // track the service chooses follows it.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;

            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                // Shuffle the service's playlist only if it isn't identical to ours

                boolean identicalPlaylist = (playlist != null ? servicePlaylist.hasSameOrder(playlist) : false);
                // When hasSameOrder reports a match, the service's list isn't shuffled again. This
                // covers the case where both references are the same object after
                // onServiceConnected adopted the service's playlist, which was just shuffled
                // above.
                if (!identicalPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(order);

        SharedPreferences sp = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString("PLAYLIST_MODE", order.name());
                spEditor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Reads the repeat mode saved by setRepeatMode, with OFF when nothing is stored. valueOf
     * returns a constant or throws, so the fallback chain below (playlist, then service, then OFF)
     * is reached only if getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            mode = Playlist.RepeatMode.valueOf(
                    sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
     * onClick and onPrepareOptionsMenu treat this stored value, not the service's, as the current
     * order.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder order = null;
        SharedPreferences sp = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            order = Playlist.PlaybackOrder.valueOf(
                    sp.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Stores the first fully visible row for updatePlaylistView to scroll back to. It also stores
     * the player state name and the current track index under the activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible (for example an empty list); 0 is stored so
            // the restore scroll stays in range.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // getPreferences is private to this activity, unlike the shared "AudioActivity" file
            // used for the playback modes.
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spEditor = sp.edit();
                if (spEditor != null) {
                    spEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        // These are written only when a playlist exists, so values from an earlier
                        // save stay in place otherwise.
                        spEditor.putString("playerState", playlist.playerState.name());
                        spEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spEditor.commit();
                }
            }
        }
    }

    // Reads the options menu from resources
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the action bar or removed, depending on shareMenuEnabled.
        // The refresh item is kept only for playlists that can be refreshed. Its MenuItem is
        // remembered so startRefreshProgress can put a spinner in its place.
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
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item only when the playlist can be refreshed

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that the refresh item is
            // available.
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            // With no refresh item, startRefreshProgress and stopRefreshProgress only update the
            // deferred flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu. The checked radio items follow the stored preferences,
     * so they match the indicators even if the service has been changed elsewhere.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Any order other than SEQUENTIAL checks the "on" item.
                item = submenu.findItem(getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;

                // The default branch falls into OFF, so an unknown mode shows repeat as off.
                switch (repeatMode) {
                    default:
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(repeatModeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled starts false. Any item not consumed below, including the shuffle items and the
     * repeat items when there is no playlist, is passed to the superclass at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                // Identify the media that's currently playing, or if none is
                // playing, get the most recently played item

                String shareText = "";
                // A current track in the service is described by its now-playing text. The
                // no_track placeholder isn't shared as a title. The URL is added after a space if
                // the item is shareable; for example "listening to Song" becomes "listening to
                // Song <url>", or just "<url>" when there is no text.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null
                            && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isShareable()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + currentItem.url;
                        }
                    }
                } else {
                    // Get the text for the most recent track that was played
                    if (playlist != null) {
                        // With nothing playing, the playlist's current item (index not -1) is
                        // described by buildShareText, which adds artist, album and year.
                        int currIndex = playlist.getCurrentIndex();
                        if (currIndex != -1) {
                            shareText = buildShareText(playlist.getCurrentItem());
                        }
                    }
                }

                // Without the name of any recent item, just include the name of the app

                if (shareText.length() == 0) {
                    // The last fallback names the source identified by shareSourceId, so the share
                    // never goes out empty.
                    shareText = getString(R.string.listening_to, AppUtils.getStationName(this, shareSourceId));
                }

                // Invoke the "Share" action to let the user share the text

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                handled = true;
                break;

            // The stop request goes to whichever service class is bound, using that service's own
            // action string.
            case R.id.stop: {
                // Stop the player

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            // The scroll row is saved first so updatePlaylistView can restore it once the expanded
            // list arrives.
            case R.id.refresh:
                saveListState();

                expandPlaylist();

                handled = true;
                break;

            // handled stays false for both shuffle items, so after the order changes the item also
            // goes to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            // The repeat items only count as handled when a playlist exists. Otherwise nothing
            // changes and the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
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

            // This item always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True only when the service is connected, this activity has a playlist, and isSameAs matches
     * it to the service's playlist. This one test decides whether previous and next go to the
     * service, whether player broadcasts are acted on, and whether the seek bar is live.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The playlist index is used as the menu item id, and the group id encodes the command: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on the
     * group. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemId) {
        // The menu stays empty unless the index is valid, so onContextItemSelected can trust the
        // id as an index for these groups.
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the item exists. A missing item falls back to a
                // generic header.
                menu.add(6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as the flag, because a device that can't
            // take calls has no use for a ringtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateTrackContextMenu, with the item id as the playlist
     * index. Every listed group returns true even when its own checks do nothing. Unknown groups
     * and the id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 pass through the same chain. Write-settings access comes first,
                // through requestWriteSettingsPermission and onActivityResult code 50. Then
                // storage access, through checkStoragePermission and onRequestPermissionsResult.
                // Last comes setRingtone.
                case 1: {
                    // Set as ringtone
                    if (ringtoneEnabled) {
                        // Settings access is checked first because setting a sound changes system
                        // settings. The storage check only follows once settings can be written.
                        if (canWriteSettings()) {
                            checkStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    handled = true;
                    break;
                }

                case 2: {
                    // Set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    handled = true;
                    break;
                }

                case 3: {
                    // Set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    handled = true;
                    break;
                }

                // A share text that comes back empty is replaced by the station-name text. A
                // missing item or playlist shows an error toast instead of opening the share
                // sheet.
                case 4: {
                    // Share the track
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getStationName(this, shareSourceId));
                                }

                                // Invoke the "Share" action

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }

                // Storing the item before showDialog matters. onPrepareDialog for
                // DIALOG_GET_TRACK_INFO reads pendingTrackItem to choose and start the fetch.
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                }

                // Cache downloads apply only to cacheable items that aren't live streams. A bound
                // cache service is called directly. Otherwise the cache service is started with a
                // DOWNLOAD intent, and AUTOPLAY carries the same true or false as the third
                // startDownload argument.
                case 11: {
                    // Download to the cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null
                                && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true);
                            } else {
                                // The cache service isn't running -- start it

                                Intent i = new Intent("com.obberia.gudanglaguqosidah.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI", audioItem.url);
                                i.putExtra("com.obberia.gudanglaguqosidah.extra.AUTOPLAY", true);
                                startService(i);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case 12: {
                    // Download to the cache without playing
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null
                                && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, false);
                            } else {
                                // The cache service isn't running -- start it

                                Intent i = new Intent("com.obberia.gudanglaguqosidah.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI", audioItem.url);
                                i.putExtra("com.obberia.gudanglaguqosidah.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Cancelling needs the bound cache service. Without it the command does nothing.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    handled = true;
                    break;
                }

                // Groups 14 and 15 both just start the chosen track.
                case 14: {
                    playTrack(itemId);
                    handled = true;
                    break;
                }

                case 15: {
                    playTrack(itemId);
                    handled = true;
                    break;
                }

                // Pause only applies when the service is playing this playlist and the chosen
                // index is its current one. For any other track it is a no-op.
                case 16: {
                    // Pause, if this is the service's current track
                    if (audioService != null && playlist != null) {
                        boolean isServiceCurrentTrack = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                isServiceCurrentTrack = true;
                            }
                        }

                        if (isServiceCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setUseSavedPosition(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }

                case 17: {
                    // Stop, if this is the service's current track
                    if (audioService != null && playlist != null) {
                        boolean isServiceCurrentTrack = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                isServiceCurrentTrack = true;
                            }
                        }

                        if (isServiceCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setUseSavedPosition(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }

                // Rewinds the track to 0. If it is the service's current track, the player seeks
                // to 0 and the cache progress is zeroed. Any other track only has its cache
                // progress zeroed, which needs the cache service. The list is redrawn only if
                // something changed.
                case 18: {
                    // Reset the playback position
                    if (audioService != null && playlist != null) {
                        boolean positionReset;

                        boolean isServiceCurrentTrack = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                isServiceCurrentTrack = true;
                            }
                        }

                        if (isServiceCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setUseSavedPosition(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            }
                            positionReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            positionReset = true;
                        } else {
                            positionReset = false;
                        }

                        if (positionReset) {
                            // We changed the position - refresh the list display

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Deletion goes to the bound cache service if there is one. Otherwise a DELETE
                // intent starts the service with the item's URL.
                case 19: {
                    // Delete from the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                // The cache service isn't running -- start it

                                Intent i = new Intent("com.obberia.gudanglaguqosidah.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI", audioItem.url);
                                startService(i);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Unknown groups return the superclass result directly, skipping the handled
                // variable.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * ringtoneType (1 to 3) doubles as the permission request code, so onRequestPermissionsResult
     * can tell which "Set as..." command to finish. If the permission is already granted, the
     * command runs at once and the pending fields are cleared.
     */
    private void checkStoragePermission(int ringtoneType, int itemIndex) {
        // Keep track of this to complete the "Set as..." command if needed
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = itemIndex;

        // Check whether the app has permission to write to external storage

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown (the user has declined before), an
            // explanation dialog comes before the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog telling the user why we're asking for permission

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // One listener serves both dialog buttons. OK requests the
                                // permission with the pending type as code; any other button drops
                                // the pending command.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio186284.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionType);
                                        break;
                                    }
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Back or a tap outside the dialog drops the pending command, just
                            // like the cancel button.
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // No explanation needed - request the permission

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the menu type to the RingtoneManager constant: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM. Any other value sets nothing but still clears
            // the pending fields.
            switch (ringtoneType) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * The same listener is attached to OK and Cancel, so callers tell them apart by the button
     * constant passed to onClick.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 are the "Set as..." types used as request codes in checkStoragePermission;
        // type 3 maps to TYPE_ALARM for setRingtone as it does there.
        switch (requestCode) {
            // grantResults may be empty when the permission interaction is interrupted, so the
            // length is checked before reading the first result. A denial simply skips
            // setRingtone.
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending command is cleared whatever the code or the result, so a later unrelated
        // result can't replay it.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Opens the system screen where the user allows this app to change settings. The answer comes
     * back in onActivityResult with request code 50. The pending fields are stored first so the
     * command can continue there.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        // Keep track of this to complete the "Set as..." command after
        // the user approves editing the setting

        pendingPermissionType = ringtoneType;
        pendingPermissionItem = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: URI makes the settings screen open on this app's
                                // own entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obberia.gudanglaguqosidah"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so only newer
     * releases ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Posts to the main-thread handler, so it may be called from a background task callback. The
     * progress dialog is removed and the info fields are filled. Stream metadata goes into the
     * SHOUTcast section, and artist, album and year are blanked. Then the finished dialog is
     * shown. The task and pending item are cleared first, so a save that happens now no longer
     * records a fetch.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Show the dialog box with the requested info

        infoTask = null;
        pendingTrackItem = null;
        // The handler was created on the main thread, so the dialog and view work inside run
        // there.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not dismissed, so the next request gets a
                    // fresh one from onCreateDialog.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // StreamInfo.empty() is compared by reference, so info counts as empty only
                    // when it is the very object empty() returns.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title goes under the station title after a blank line.
                        // For example "Radio" and "Tune" give "Radio", an empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder textBuilder = new StringBuilder();
                        // Any non-zero status reads as online.
                        if (info.status != 0) {
                            textBuilder.append(getString(R.string.metadata_status_online))
                                    .append(lineSeparator);
                        } else {
                            textBuilder.append(getString(R.string.metadata_status_offline))
                                    .append(lineSeparator);
                        }
                        textBuilder.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners,
                                        info.peakListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners,
                                        info.maxListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate,
                                        info.bitrate));
                        trackInfoShoutcast = textBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These fields are blanked so values from a previously shown file's info don't
                    // carry over into a stream's dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFORMATION);
                }
            });
        }
    }

    /**
     * A null URL is never fetched. A URL equal to lastBadUrl is skipped. While lastBadUrl is null
     * every non-null URL is fetched, since equals(null) is false.
     */
    private boolean shouldFetchStreamInfo(String url) {
        return (url != null && url.equals(lastBadUrl) == false);
    }

    // The track info helpers (Audio186284_TrackInfoDialogListener and
    // Audio186284_TrackInfoRunnable) call these three around filling the fields, as showTrackInfo
    // does for a stream: the fetch is over, a new dialog starts at the top, and the dialog is built
    // anew from the fields.

    void hideTrackInfoLoading() {
        // With both cleared, onSaveInstanceState stops recording a fetch, and cancelling the
        // progress dialog no longer finds a task to cancel.
        infoTask = null;
        pendingTrackItem = null;
    }

    void refreshTrackInfoViews() {
        // onPrepareDialog scrolls to this value after layout, so 0 puts the new content at the
        // top.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // Removing the managed dialog makes the next showDialog call onCreateDialog again, which
        // inflates a new trackInfoView.
        removeDialog(DIALOG_TRACK_INFORMATION);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog is called for it.
     * onPrepareDialog fills them on every show, and the activity restores them itself after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFORMATION:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so a later save doesn't
                            // reopen the dialog.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // The progress dialog's cancel handler is the only way the user can stop a running
            // fetch.
            case DIALOG_GET_TRACK_INFO: {
                // Return a progress dialog box

                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the task, drops the pending item and removes the dialog so the
                // next request starts clean. If no task is running, cancelling does none of this.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * The track info dialog is filled from the fields on every show. Each section shows when its
     * text is non-empty and is hidden (heading, divider line and text, all GONE) when it is null
     * or empty. The progress dialog uses this hook to start the fetch, so showing it, or having it
     * restored after recreation, always starts a task for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The fields are applied only while showingTrackInfo is true and a view exists, so a stale
        // dialog left over after OK isn't refilled.
        if (id == DIALOG_TRACK_INFORMATION) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textTV = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textTV != null) {
                    // An empty title is replaced by the track_has_no_title text, so the title
                    // never shows blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textTV.setText(trackInfoTitle);
                    } else {
                        textTV.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Show/hide song artist line, depending on whether or not it's available

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                // Artist, album, year, SHOUTcast and description all follow the same pattern: show
                // all three views with the text, or hide all three.
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textTV = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textTV != null) {
                        textTV.setText(trackInfoArtist);
                        textTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textTV != null) {
                        textTV.setVisibility(View.GONE);
                    }
                }

                // Show/hide album line, depending on whether or not it's available

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textTV = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textTV != null) {
                        textTV.setText(trackInfoAlbum);
                        textTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textTV != null) {
                        textTV.setVisibility(View.GONE);
                    }
                }

                // Show/hide year line, depending on whether or not it's available

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textTV = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textTV != null) {
                        textTV.setText(trackInfoYear);
                        textTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textTV != null) {
                        textTV.setVisibility(View.GONE);
                    }
                }

                // Show/hide SHOUTcast stream line, depending on whether or not it's available

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textTV = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textTV != null) {
                        textTV.setText(trackInfoShoutcast);
                        textTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textTV != null) {
                        textTV.setVisibility(View.GONE);
                    }
                }

                // Show/hide description, depending on whether or not it's available

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textTV = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textTV != null) {
                        textTV.setText(trackInfoDescription);
                        textTV.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description has been laid out.
                        // Scrolling earlier would be clamped to the old content height. It is only
                        // restored when a description exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // trackInfoScrollY is read when the post runs, not when it is queued.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textTV != null) {
                        textTV.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Use a background task to fetch the information

            final AudioItem item = pendingTrackItem;
            // No pending item means nothing to fetch, and the error runnable is posted instead
            // (below).
            if (item != null) {
                // Live streams are queried for stream metadata. Everything else is read as an
                // asset or a file, and each kind of task reports back through its own callback
                // class.
                if (item.type.isLiveStream()) {
                    // Live stream

                    if (shouldFetchStreamInfo(item.url)) {
                        // The item is kept pending while the metadata task runs, so recreation can
                        // restart the fetch.
                        pendingTrackItem = item;
                        MetadataFetchTask.LoadCallback callback = new Audio186284_TrackLoadCallback(this, item);

                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        // A URL that failed before is skipped, and the dialog opens at once with
                        // just the item's own title and description.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Start a background task to get the file info

                    pendingTrackItem = item;
                    TrackInfoListener listener = new Audio186284_TrackInfoDialogListener(this, item);

                    // Assets are opened here on the main thread as file descriptors, and only the
                    // parsing runs in the task.
                    if (item.isAsset()) {
                        // Asset

                        AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                        infoTask = assetLoader;
                        try {
                            // Asset paths are relative to the playlist folder when it is set. For
                            // example folder "music" and url "a.mp3" open "music/a.mp3". A null or
                            // empty folder uses the URL as it is.
                            String assetPath = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset can't be opened, the pending state is cleared and
                            // Audio186284_TrackInfoRunnable is posted in place of a task result.
                            e.printStackTrace();

                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio186284_TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // File
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no item to describe, Audio186284_TrackInfoErrorRunnable is posted instead
                // of starting a task.
                if (handler != null) {
                    handler.post(new Audio186284_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode isn't consulted; the permission is queried again. If it was granted, the
        // pending command goes on to the storage check. If not, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                        pendingPermissionItem != -1) {
                    checkStoragePermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decides whether the device can take phone calls. It governs the ringtone menu entry and
     * setRingtone's ringtone check.
     */
    private boolean hasTelephony() {
        boolean allowSwitchRingtone = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as telephony. Only PHONE_TYPE_NONE, as on Wi-Fi-only
        // devices, turns the ringtone option off.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            allowSwitchRingtone = true;
        } else {
            // No telephony - the device doesn't receive phone calls

            allowSwitchRingtone = false;
        }
        return allowSwitchRingtone;
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony for the ringtone type. Each failure shows a toast. When all pass,
     * SetRingtoneService gets the item, its playlist folder and the RingtoneManager type, and
     * reports back to SetRingtoneReceiver.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        // The external storage check comes first, so a device without mounted storage gets the
        // storage message even when there is no playlist.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // getRingtoneTypeName puts "ringtone", "notification sound" or "alarm sound"
                    // into the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // No telephony, so a ringtone can't be used

                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Start a service to set the ringtone/alarm/notification

                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        // The folder is sent with the item because item URLs may be relative to
                        // it, as in the asset lookup in onPrepareDialog.
                        intent.putExtra("com.obberia.gudanglaguqosidah.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obberia.gudanglaguqosidah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obberia.gudanglaguqosidah.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Inform the user that this depends on the existence of external storage

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted. Any other value throws,
     * so callers must pass one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String type;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example artist "A" and
     * year "1999" without an album give "Song (A, 1999)", and album "B" alone gives "Song (B)".
     * With no extras it is just "Song". A shareable item gets a space and its URL added. The
     * result is always wrapped in the listening_to format.
     */
    private String buildShareText(AudioItem item) {
        // Build the description
        String shareText = "";
        // A null item leaves the text empty before wrapping.
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean haveYear = (trackYear != null && trackYear.length() > 0);
                // The parentheses are added only when at least one extra exists, so "Song ()"
                // can't appear.
                if (haveArtist || haveAlbum || haveYear) {
                    shareText = trackName + " (";
                    if (haveArtist) {
                        shareText += trackArtist;
                        if (haveAlbum) {
                            shareText += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            shareText += ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        shareText += trackAlbum;
                        if (haveYear) {
                            shareText += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        shareText += trackYear;
                    }
                    shareText += ")";
                } else {
                    shareText = trackName;
                }

                // The URL is added only for items marked shareable, and only in the titled branch.
                // The untitled branch already consists of the URL.
                if (item.isShareable()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + item.url;
                }
            } else {
                // Without a name, use the URL if there is one
                String trackUrl = item.url;
                // Without a title the URL stands in for the name. If it is empty as well, the text
                // stays empty before wrapping.
                if (trackUrl != null && trackUrl.length() > 0) {
                    shareText = item.url;
                }
            }
        }

        // Enclose the description in a "Now listening to..." type of message

        shareText = getString(R.string.listening_to, shareText);

        // The returned string is never the bare description. Callers that test for length 0 are
        // testing the wrapped text.
        return shareText;
    }

    /**
     * One handler for every playback button, told apart by view id. Clicks are ignored while the
     * service isn't connected, except previous and next without a connected service, which only
     * move the playlist's current index.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play gives the service our playlist and resets startPosition, then asks it to play
            // the current index. Unlike playTrack, it doesn't call setUseSavedPosition, so the
            // service's saved-position setting is left as it is.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    intent.putExtra("com.obberia.gudanglaguqosidah.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obberia.gudanglaguqosidah.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Pause is sent without checking which playlist the service is playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing our playlist, the service moves back itself.
                // Otherwise only our current index moves, and the list is redrawn to show it
                // without starting playback.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else {
                    // A missing playlist gives an error toast rather than a silent no-op.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {

                // The toggle reads the stored preference, not the playlist, so it agrees with the
                // checked item in the options menu.
                if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Puts a spinner in place of the refresh icon. If the menu hasn't been created yet, the
     * request is remembered in startProgressWhenReady, which onCreateOptionsMenu honours and which
     * survives recreation through the bundle.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            // The flag is cleared once the spinner is shown, so onCreateOptionsMenu doesn't start
            // it a second time.
            startProgressWhenReady = false;
        } else {
            // onCreateOptionsMenu hasn't been called yet

            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the icon and also drops any deferred request, so a menu created afterwards shows no
     * spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar and current time once a second for as long as the service reports
     * playing. The loop ends when playback stops, when the service is gone, or when onStop nulls
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 from the service means no position. The bar is set to -1, which the seek
                    // bar clamps to its minimum, and the time reads "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // Check things again a second from now

                    if (audioService.isPlaying()) {
                        // The next run is posted on the seek bar itself, so it runs on the UI
                        // thread.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Recomputes the seek bar, the times, the title and the play/pause buttons from the service.
     * The bar is enabled only while the service plays this activity's playlist; in every other
     * case it is simply disabled.
     */
    private void updateStatusDisplay() {
        // The seek bar is looked up again each time because onStop nulls the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // isServicePlayingPlaylist already requires audioService, so the first test only
            // guards the calls in this branch.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null trackTitleText marks the title as stale after onStop or playTrack.
                    // setStatusText then looks the view up again and shows the service's text.
                    if (trackTitleText == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Let the seek bar check things in a moment

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Dragging seeks only while the service plays
                // our playlist, but the time label follows the thumb in either case. Changes made
                // in code (fromUser false) are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // User is moving the slider to set the position

                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // In the disabled branch below the buttons are left as they are.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file. maxAgeMillisecs is passed to it as
     * MAX_AGE_MILLISECS. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * second makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Start the service to load the last-saved file and repopulate the
        // playlist

        Intent intent = new Intent("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.action.LOAD",
                null,
                this,
                Audio186284_PlaylistManager.class);
        // This is the same file name expandPlaylist and savePlaylist use, so all three work on one
        // file.
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", "Audio186284_playlist.json");
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The manager saves the playlist it holds statically, so ours has to be placed there before
     * the service starts.
     */
    private void savePlaylist() {
        // Start the service to save our working copy of the playlist

        Intent intent = new Intent("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.action.SAVE",
                null,
                this,
                Audio186284_PlaylistManager.class);
        intent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", "Audio186284_playlist.json");
        // If playlist is null, null is what the manager receives.
        Audio186284_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause shows. Pause appears only when the caller says playing and the
     * service's playlist is ours, so a service playing another list leaves this screen showing
     * play.
     */
    private void updatePlayPauseButtons(boolean forPlaying) {
        // If we're going to be playing, show only the "Pause" button.
        // Otherwise, show only the "Play" button.

        boolean currentTrackPlaying = (forPlaying && isServicePlayingPlaylist());
        // The buttons are looked up lazily because this can run from a broadcast before onCreate
        // has cached them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentTrackPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentTrackPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential resets the plain shuffle icon in the secondary color. Shuffle keeps the icon and
     * switches to the accent color. The default branch shares the sequential case.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
        // Use the accent color for the "shuffle" indicator if we're shuffling tracks

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                default:
                // The drawable is set again in this case only, so a SHUFFLE call changes just the
                // tint.
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off shows the plain repeat icon in the secondary color. One track shows the repeat-one icon
     * in the accent color. All tracks shows the plain icon in the accent color. Unknown modes are
     * drawn as off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Give the "repeat" indicator an icon/color for the repeat mode

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The repeat-one icon tells "one track" apart from "all tracks", since both use
                // the accent color.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A single Toast is reused, so rapid toggles replace the text rather than stacking several
     * toasts. Null or empty messages are dropped.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The toast is created empty on first use, and its text is set on each show.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * setTotalTime and setCurrentTime cache their views on first use and do nothing while the view
     * is missing from the layout.
     */
    private void setTotalTime(String msg) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(msg);
        }
    }

    private void setCurrentTime(String msg) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(msg);
        }
    }

    private void setStatusText(String name) {
        // The text is recorded even when there is no title view, so it still reaches the saved
        // bundle and the Stopped check in AudioServiceReceiver.
        statusText = name;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(name);
        }
    }

    // Gives the audio service the updated playlist, keeping its current track where possible
    private void updateServicePlaylist(Playlist updatedPlaylist) {
        // Hands the service a newly loaded or expanded playlist while keeping the track it is on.
        // Nothing happens without a service or an updated list. If the service has a different
        // playlist (isSameAs false), it keeps its own and doesn't receive the update.
        if (audioService != null && updatedPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Playlist.prepareMerge is always called before the comparisons below.
                Playlist.prepareMerge();
                // Callers set playlist to updatedPlaylist before calling, so this compares the
                // service's old list with the new one. When they are equal the index search is
                // skipped, and only the player state is copied.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(updatedPlaylist)) {
                        // Can't merge these two different playlists
                        return;
                    }

                    // Try to get the current item in the service.
                    // First check current index, then look for a matching item or URL.

                    int currItemIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept only if it still points at the service's current item.
                    // Otherwise the item is searched for in the new list, first by item and then
                    // by URL. For example, a track at index 3 that now sits at 5 is found at 5,
                    // and the new list's current index becomes 5.
                    if (currItemIndex == -1
                            || !AudioItem.sameTrack(oldPlaylist.getItem(currItemIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            currItemIndex = updatedPlaylist.indexOf(oldItem);
                            if (currItemIndex == -1) {
                                currItemIndex = updatedPlaylist.indexOfUrl(oldItem.url);
                            }
                        } else {
                            currItemIndex = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new list's current index as
                    // it came from the manager.
                    if (updatedPlaylist.isValidIndex(currItemIndex)) {
                        updatedPlaylist.setCurrentIndex(currItemIndex);
                    }
                }

                // Also use the service's player state
                updatedPlaylist.playerState = audioService.getPlayerState();
            }

            // The new list replaces the service's in every case that reaches here, including when
            // the service had no playlist at all.
            audioService.setPlaylist(updatedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A cached copy counts only if the cache service is bound, the URL is non-empty and the file
     * exists at the path the service gives for that URL.
     */
    private boolean cachedFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getTargetPath(url)).exists();
    }

    /**
     * Looked up again by updateStatusDisplay and set to null in onStop, which ends the
     * progressUpdater loop.
     */
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    /**
     * null means the title must be read again from the service. playTrack and onStop set it to
     * null for exactly that.
     */
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The list shown by the adapter. The connection callback may replace it with the service's own
     * copy, and the manager receiver replaces it with each newly loaded or expanded list.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask trackLoader;

    /**
     * Set when a spinner is requested before the refresh menu item exists, and consumed in
     * onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;

    /**
     * True when the playlist is expandable, in which case the refresh menu item is kept. It is
     * saved in the bundle.
     */
    private boolean needRefresh;

    /**
     * Null whenever the menu hasn't been created yet or has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Each receiver field is non-null exactly while registered: onStart fills it, onStop
     * unregisters it and sets it to null.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Brings the cache records into line with the playlist and the player, off the main thread,
     * and reports whether anything changed. It reaches the activity through its activity field,
     * which must be assigned before execute. onPostExecute redraws the list only when the result
     * is true.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheUpdated = false;

            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The cache settings are read once, so every item in one pass is judged by the
                // same settings.
                final boolean useCache = CacheSettings.isCacheEnabled();
                final boolean doAutoCache = CacheSettings.isAutoDownloadEnabled();

                // Get info about each playlist item and its current caching state

                if (activity.audioService != null) {
                    // Figure out whether the player is playing this playlist

                    final boolean isMyPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service is playing another playlist, the comparison item is
                    // AudioItem.empty(), so isCurrentTrack holds only if an item matches that
                    // empty item.
                    AudioItem serviceItem = isMyPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            // Every loop stops early once the task is cancelled, for example by
                            // onStop.
                            final boolean isCurrentTrack = item.matches(serviceItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record marked cached loses that mark when caching is off or
                                // its file is gone. This keeps the list from offering a cached
                                // copy that can't be played.
                                if (cacheItem.cached && !(useCache && activity.cachedFileExists(url))) {
                                    // The cache is off or the cached file is gone -
                                    // remove the track from the cache

                                    activity.audioCacheService.setCached(url, false);
                                    cacheUpdated = true;
                                }

                                // Queued items are downloaded when auto-download is on. Items
                                // recorded as playing or streaming are reset to stopped when the
                                // player isn't actually on them.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (doAutoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Try to cache it

                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isMyPlaylist || !isCurrentTrack)) {
                                    // Not actually playing

                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }

                            // The track the player is on gets a status that matches the player:
                            // streaming or playing while it plays, paused while it is paused. A
                            // stopped player leaves the record unchanged.
                            if (isMyPlaylist && isCurrentTrack) {
                                // The player is playing this track

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                        cacheUpdated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only remove cached files that can't be used

                    final int count = activity.playlist.size();
                    // Without a service there is no playing state to compare, so only the cached
                    // marks are checked.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).cached
                                    && !(useCache && activity.cachedFileExists(url))) {
                                activity.audioCacheService.setCached(url, false);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed, and onPostExecute casts it back to Boolean.
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;
            // A cancelled task, or one that changed nothing, leaves the list alone.
            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The activity whose playlist and services this task reads.
         */
        Audio186284 activity;
    }

    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Receives the result of any "Set as..." command performed by SetRingtoneService

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both outcomes are received. Success needs no action, and the error branch has no
         * handling attached.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.obberia.gudanglaguqosidah.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone/notification/alarm was set successfully - nothing to do!
            } else if ("com.obberia.gudanglaguqosidah.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns the manager's broadcasts into playlist changes. A loaded or expanded list becomes this
     * activity's playlist, takes the stored repeat mode and order, and is passed on to the service
     * and the list view. Loading failures fall back to expansion, and expansion errors stop the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // inUseByAudioService is worked out before playlist is replaced, because afterwards
            // the comparison would be against the new list. A service with no playlist at all also
            // counts as in use.
            if ("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Get the loaded, expanded playlist

                boolean inUseByAudioService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // The stored preferences win over whatever modes the saved file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                // The manager hands the result over through its static holder, not the intent. A
                // null result leaves everything as it was.
                Playlist updatedPlaylist = Audio186284_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    updateServicePlaylist(playlist);

                    updatePlaylistView();

                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back through the manager, with ours placed in its
                    // holder first by savePlaylist.
                    savePlaylist();

                    // This ensures a service that was idle or on the old list plays from the new
                    // one, even where updateServicePlaylist returned early.
                    if (inUseByAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateStatusDisplay();
                    // A service that is paused on this playlist gets the blinking time display
                    // restored.
                    if (audioService != null && isServicePlayingPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Couldn't load the saved playlist - go ahead and expand it now

                expandPlaylist();
            } else if ("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Get the expanded playlist

                boolean inUseByAudioService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // Same steps as the loaded case, except there is no save here, since the EXPAND
                // request already asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                // A null result still reaches stopRefreshProgress below, so the spinner never
                // stays up after a finished expansion.
                Playlist updatedPlaylist = Audio186284_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    updateServicePlaylist(playlist);

                    updatePlaylistView();

                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());

                    if (inUseByAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner started by expandPlaylist ends here, or in the ERROR_EXPANDING case
                // below.
                stopRefreshProgress();
            } else if ("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name. A missing extra is ignored, and
                // only ERROR_EXPANDING gets a response.
                final String status = intent.getStringExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    // Monitors the status of the service used to play audio files

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every player broadcast is ignored unless the service is playing this activity's
         * playlist, so events about another screen's list leave this display alone. A state change
         * also redraws the list, so row states follow the player.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServicePlayingPlaylist()) {
                if ("com.obberia.gudanglaguqosidah.broadcast.STATE_CHANGED".equals(action)) {
                    // Player's state (e.g., Playing, Paused, Stopped) has changed
                    String stateName = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.STATE");
                    intent.getIntExtra("com.obberia.gudanglaguqosidah.extra.PLAYER_TYPE", 0);
                    // The state extra is converted back to the enum by its name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        // Stopped resets the bar and time to zero, shows play, and stops blinking
                        // with the time left visible. The title is cleared unless it already shows
                        // the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null && timeCurrentText != null) {
                                blinkHandler.stop();
                                timeCurrentText.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only if it isn't the no-track placeholder, so
                            // that placeholder stays on screen after a stop.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        // Preparing shows the now-playing text and the pause button at once,
                        // before any position is known.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && timeCurrentText != null) {
                                blinkHandler.stop();
                                timeCurrentText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Playing rebuilds the whole display, which also restarts the one-second
                        // progress loop, and stops blinking.
                        case Playing:
                            updateStatusDisplay();
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && timeCurrentText != null) {
                                blinkHandler.stop();
                                timeCurrentText.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts blinking the current time. onStop and the
                        // other states stop the blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                    }

                    // The redraw also runs for states that match no case.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obberia.gudanglaguqosidah.broadcast.POSITION_CHANGED".equals(action)) {
                    // Player's position in track has changed
                    if (seekBar != null) {
                        // The position is applied only when the seek bar is cached, that is after
                        // updateStatusDisplay has run since the last onStop.
                        int position = intent.getIntExtra("com.obberia.gudanglaguqosidah.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.obberia.gudanglaguqosidah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Either the track has changed or details about the track have become available
                    String trackName = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.NOW_PLAYING_TEXT");
                    // An empty name becomes the no-track text. A name arriving while the player is
                    // stopped is blanked unless the title currently shows the no-track text; in
                    // that case the name arriving in the broadcast is shown.
                    if (trackName == null || trackName.length() == 0) {
                        trackName = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            trackName = "";
                        }
                    }
                    setStatusText(trackName);
                } else if ("com.obberia.gudanglaguqosidah.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.obberia.gudanglaguqosidah.broadcast.ERROR".equals(action)) {
                    // Error messages are shown in the title line. A missing message changes
                    // nothing.
                    String errMsg = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.ERROR_MESSAGE");
                    if (errMsg != null) {
                        setStatusText(errMsg);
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

    /**
     * Which visibility the next blink applies; it flips on every run.
     */
    private boolean blinkVisible = false;

    /**
     * The current time is toggled between visible and invisible on each run. Callers that stop the
     * blinking set it visible again themselves.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Blink the current time display

            if (timeCurrentText != null) {
                // The runnable does nothing while the time view hasn't been looked up yet.
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * When the cache service connects, the reference is taken from the binder and the cache file
     * is requested. A disconnect clears the bound flag and trackLoader but keeps
     * audioCacheService.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service in serviceRef, and get() returns the instance to call
            // directly.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Open the cache file so the cache service can access it as needed

            audioCacheService.requestLoad("Audio186284_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService isn't cleared here, so the checks for null elsewhere still pass
            // after a disconnect.
            cacheServiceBound = false;
            trackLoader = null;
        }
    };

    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    // Use a handler to access views owned by the main (UI) thread
    // from other threads

    private final Handler handler = new Handler();

    private int displayRotation = -1;    // Default:  Not set

    /**
     * When the player service connects, the display is refreshed. A paused player restarts the
     * blinking. The playlists are then reconciled: if the service holds a non-empty list that
     * isSameAs ours, that instance is adopted for the adapter. If the service holds nothing, it
     * gets ours. If it holds a different non-empty list, both are left unchanged.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This is the same binder scheme as the cache connection.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateStatusDisplay();

            // The blinking is restarted here because onStop stopped it.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // Use the service's playlist if it matches ours, otherwise
            // give the service our playlist

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist of size 0 counts as none, so ours replaces it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance makes the list show the service's current
                    // index and state, and lets later changes made by either side reach the other.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;

                        audioService.setUseSavedPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Playback isn't started here. The playlist is just put in place, starting
                    // from the beginning with no saved position.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setUseSavedPosition(false);
                }

                // A start requested before the service was bound happens now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators follow the stored preferences, not the service's values.
            updateShuffleIndicator(getPlaybackOrder());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. audioService still refers to the old instance until onDestroy
            // or the next connection.
            serviceBound = false;
        }
    };

    /**
     * Inflated by onCreateDialog for the info dialog and null until the first time it is shown.
     */
    private View trackInfoView;

    /**
     * Created lazily by showToast and reused afterwards.
     */
    private Toast toast = null;

    /**
     * Initial colors used until applyAccentColors runs. They stay in place if the toolbar theme
     * doesn't resolve and no swatch arrives.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;

    /**
     * serviceBinding is true from bindService until onStop, and serviceBound from the connection
     * callback until disconnect or onStop. Together they stop onStart and playTrack from binding
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set by playerServiceConnection and set to null only in onDestroy.
     */
    private AudioService audioService;

    /**
     * Feature switches for the context menu entries. Each is checked both when the menu is built
     * and when an entry is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action is shown always or removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();
    private static boolean enabled = true;

    /**
     * -1 until onCreate assigns the app name resource.
     */
    int shareSourceId = -1;

    /**
     * Replaced with the stored preference on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
}
