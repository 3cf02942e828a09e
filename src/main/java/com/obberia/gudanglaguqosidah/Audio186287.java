/*
 * Shows a track list with playback controls and drives a bound AudioService through start intents,
 * keeping a local Playlist matched with the service's. The playlist comes from resource arrays or,
 * when they are expandable, from Audio186287_PlaylistManager, which loads or expands and saves a
 * JSON file and replies by broadcast. onStart binds the service and registers receivers that
 * redraw the controls; onStop undoes both. Shuffle and repeat choices live in shared preferences
 * and are reapplied to each arriving playlist. A per-track context menu offers track info, sound
 * settings behind permission steps, sharing and cache actions.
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
 * Registers itself as the click listener for the control bar buttons and as the PlaylistAdapter's
 * track-click and context-menu listener, so taps and long presses on rows come back to
 * onTrackClick and onCreateTrackContextMenu.
 */
public class Audio186287 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean useDefaults = true;

    /**
     * One checker held in a static field, so every instance of this activity shares it;
     * isParentReachable asks it with this activity and a fixed key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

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
     * Builds the control bar and list, restores dialog and loading state from the bundle, then
     * picks the playlist source. The bundle keys read here must match those onSaveInstanceState
     * writes, e.g. lastBadUrl travels under "LastBad7Html".
     */
    @Override
    public void onCreate( final Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        setToolbarTitle(R.string.Audio186287_activity_title);

        // The controls are inflated from a ViewStub; NO_ID as the inflated id lets the inflated
        // root keep whatever id its own layout gives it, which onToolbarSwatchReady looks up
        // later.
        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {

            audioControlsStub.setLayoutResource(R.layout.music_controls);
            audioControlsStub.setInflatedId(View.NO_ID);

            View audioControls = audioControlsStub.inflate();
            if (audioControls == null) {
                audioControlsStub.setVisibility(View.GONE);
            }

        }

        // Play and pause are cached in fields because setPlayButtonsVisible toggles them on every
        // state change; the other buttons are only wired up here and told apart by id in onClick.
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

        // The layout must contain the recycler; it is used without a null check here, in playTrack
        // and in the broadcast receivers.
        recycler = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recycler.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // appNameId stays -1 until looked up; the share actions pass it to AppUtils.getStationName
        // when no track text is available.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        // True when the track info dialog is being restored, so the playlist is loaded without an age limit
        boolean restoringTrackInfo = false;

        // Saved state exists only when the activity is recreated. A restored pendingItem means a
        // track info lookup was in progress; onPrepareDialog for dialog 3 reads it again.
        if (savedInstanceState != null) {

            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Worked case: a bundle with a pending item gives true even when ShowingTrackInfo is
            // false; without one, the result equals trackInfoShowing.
            restoringTrackInfo = pendingItem != null ? true : trackInfoShowing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is pushed to the view at once, so the bar shows it before the
            // service reconnects and sends fresh text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags drive the refresh menu item: progressPending puts the spinner on
            // it once the menu exists, needRefresh keeps the item at all, and playlistExpandable
            // selects the manager path.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create; refreshPlaylistView and onServiceConnected start track 0 only
        // while it is true.
        awaitingPlaylistSync = false;

        // When the manager is already loading or expanding, no second request is sent here; the
        // result arrives through PlaylistManagerReceiver instead.
        if (!Audio186287_PlaylistManager.isLoadingOrExpanding(this)) {

            // isExpandable looks only at the track type and file arrays; its answer decides
            // whether the playlist is fetched through the manager or built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio186287_track_types, R.array.Audio186287_track_files);
            if (playlistExpandable) {

                // needRefresh makes onCreateOptionsMenu keep the refresh item, through which the
                // user can force expandPlaylist later.
                needRefresh = true;

                // A saved playlist older than a day is not accepted. While track info is being
                // restored the limit is 0 instead.
                loadPlaylist(!trackInfoShowing && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {

                // Non-expandable tracks become a playlist synchronously from the four parallel
                // resource arrays. The path string matches the one expandPlaylist uses, so both
                // builders get the same path.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio186287/playlist_661201_568430_186287";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio186287_track_files,
                        R.array.Audio186287_track_titles, R.array.Audio186287_track_descriptions,
                        R.array.Audio186287_track_types);
                // Order and repeat mode come from the stored preferences, so a shuffle or repeat
                // choice made earlier holds for the new playlist; ownerClassName records this
                // activity's class name.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playbackOrder = loadPlaylistMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                // Attaches the adapter and scrolls to the row saved by savePlaylistPosition.
                refreshPlaylistView();

            }
        } else {

            // On recreation these flags were restored from the bundle, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio186287_track_types, R.array.Audio186287_track_files);
                needRefresh = playlistExpandable;
            }

            // Only an expansion shows the spinner; a plain load runs without it.
            if (Audio186287_PlaylistManager.isExpanding(this)) {
                showLoadingIndicator();
            }
        }

        // Allows users to control media volume even when nothing is playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the toolbar theme's accent color;
        // onToolbarSwatchReady may repaint later with a color it is given.
        applyToolbarColors(-1);

    }

    /**
     * Kept so savePlaylistPosition and refreshPlaylistView can read and restore the first visible
     * row.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recycler;

    /**
     * The refresh item, or null when needRefresh removed it or the menu is not built yet;
     * showLoadingIndicator swaps a progress view into it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when a spinner was requested before the menu existed; onCreateOptionsMenu consumes it.
     * Saved across recreation.
     */
    private boolean progressPending;

    private boolean needRefresh;

    /**
     * True when the playlist comes through the playlist manager; onStop saves and onRestart
     * reloads only in that case.
     */
    private boolean playlistExpandable;

    /**
     * Last text passed to setTrackTitle; saved in the bundle and compared with the no-track string
     * when the player stops.
     */
    private String statusText;

    int appNameId = -1;

    /**
     * recommendedColor -1 means no color was recommended and the control bar background is left
     * alone; iconColor is passed on, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int recommendedColor, int iconColor) {

        if (recommendedColor != -1) {
            toolbarColor = recommendedColor;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(iconColor);
    }

    /**
     * Computes an active icon color and an inactive one, then tints play, pause, prev, next and
     * the three text views with the active color and the shuffle and repeat indicators with the
     * inactive one; updateShuffleIcon and updateRepeatIcon later retint those two by mode.
     */
    private void applyToolbarColors(int iconColor) {

        if (iconColor == -1) {

            // Use the icon color set by the toolbar theme.
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // resolveAttr returning 0 means no toolbar theme is set; activeIconColor then keeps
            // its previous value, which on the first call is the field's initial value.
            if (resId != 0) {

                activeIconColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, resId));

            }
        } else {

            activeIconColor = iconColor;

        }

        // The inactive color defaults to the active one and is replaced by the theme's secondary
        // color only when the toolbar theme resolves.
        inactiveIconColor = activeIconColor;

        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {

            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, resId), activeIconColor);

        }

        ImageView playImg = (ImageView) findViewById(R.id.play);
        if (playImg != null) {

            playImg.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        }

        ImageView pauseImg = (ImageView) findViewById(R.id.pause);
        if (pauseImg != null) {

            pauseImg.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {

            titleView.setTextColor(activeIconColor);

        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {

            currentView.setTextColor(activeIconColor);

        }

        ImageView prevImg = (ImageView) findViewById(R.id.prev);
        if (prevImg != null) {

            prevImg.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        }

        ImageView nextImg = (ImageView) findViewById(R.id.next);
        if (nextImg != null) {

            nextImg.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        }

        ImageView shuffleImg = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null) {

            shuffleImg.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        }

        ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImg != null) {

            repeatImg.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        }

        TextView durationView = (TextView) findViewById(R.id.time_total);
        if (durationView != null) {

            durationView.setTextColor(activeIconColor);

        }
    }

    /**
     * Last recommended toolbar color, applied to the control bar background.
     */
    private int toolbarColor;

    /**
     * Starting tint, used until a theme or swatch color replaces it.
     */
    private int activeIconColor = -536870913;

    // For disabled icons
    private int inactiveIconColor = -536870913;

    /**
     * Binds the playback service at most once per start, guarded by serviceBound and bindPending,
     * and registers each receiver only if none is registered; onStop undoes all of this.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {

            // Marked before binding so a second bind is not issued while the connection is
            // pending, and so onStop unbinds even if onServiceConnected never ran.
            bindPending = true;

            Intent startIntent = new Intent("com.obberia.gudanglaguqosidah.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.obberia.gudanglaguqosidah.extra.PLAYER_TYPE", 0);
            bindService( startIntent, playerConnection, Context.BIND_AUTO_CREATE );
        }

        // A non-null receiver field means that receiver is currently registered, which onStop
        // relies on when unregistering.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.obberia.gudanglaguqosidah.broadcast.STATE_CHANGED" );
            filter.addAction("com.obberia.gudanglaguqosidah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obberia.gudanglaguqosidah.broadcast.POSITION_CHANGED");
            filter.addAction("com.obberia.gudanglaguqosidah.broadcast.TRACK_CHANGED");
            filter.addAction("com.obberia.gudanglaguqosidah.broadcast.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver( audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obberia.gudanglaguqosidah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obberia.gudanglaguqosidah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver( ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction("com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.broadcast.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver( playlistReceiver, filter);
            }
        }

        // audioService survives onStop and is only cleared in onDestroy, so after a restart this
        // draws from the earlier service reference until onServiceConnected replaces it; on a
        // first start it just disables the seek bar.
        updatePlaybackUi();

    }

    /**
     * Runs when the activity returns from being stopped, not on first creation, and only for
     * manager-backed playlists: an EXPANDED status sends another expand request, which saves
     * again, and a SAVED status reloads the file; any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdLoader.refresh();

            PlaylistStatus status = Audio186287_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                // A saved playlist is reloaded under the same one-day age limit that onCreate uses.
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
     * Saves the scroll position and player state on every pause, so refreshPlaylistView can
     * restore the row when the activity comes back.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaylistPosition();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // activity is kept across a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Teardown mirrors onStart: save the playlist, stop background work, unbind, unregister
     * receivers and drop cached views.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Skipped while the manager is saving or expanding; an expand request already asks the
        // manager to save when it finishes.
        if (playlistExpandable && !Audio186287_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with interruption stops the loop in CacheSyncTask at its next isCancelled
        // check, and AsyncTask then runs onCancelled instead of onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is also done when only a bind request is pending, because bindService has
        // already registered the connection; both flags are reset so the next onStart binds anew.
        if (serviceBound || bindPending) {
            unbindService( playerConnection );
            serviceBound = false;
            bindPending = false;
        }

        // Blinking starts again when the service connects after a restart.
        blinkTimer.stop();

        // Nulling each receiver field lets onStart register a fresh receiver next time.
        if (audioReceiver != null) {
            unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Dropping these references makes updatePlaybackUi look the seek bar up again and refresh
        // the title from the service, since it sets the title only while titleView is null.
        titleView = null;
        seekBar = null;

        // Also clears progressPending, so no spinner request is carried into the next start.
        hideLoadingIndicator();
    }

    /**
     * Cancels a running track info lookup and drops the pending item, so a late result has nothing
     * to show; if the activity is being recreated, onSaveInstanceState has run before this and
     * stored the item.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        // The service reference is kept through onStop and only released here.
        audioService = null;
    }

    /**
     * Called by the framework when the activity is kept across a configuration change; the flag
     * marks that window until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;

    /**
     * Writes everything onCreate restores. pendingItem is written only when present, so onCreate
     * can treat its presence as a lookup in progress.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {

        super.onSaveInstanceState( outState );

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise the key is absent and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View svTrackInfo = trackInfoView.findViewById(R.id.scrollview);
            if (svTrackInfo != null) {
                trackInfoScrollY = svTrackInfo.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    /**
     * All saved values are read in onCreate, so nothing more is restored here.
     */
    @Override
    protected void onRestoreInstanceState( Bundle inState ) {

        super.onRestoreInstanceState( inState );
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * the same JSON file loadPlaylist reads. A playlist built with path, order, repeat mode and
     * owner, but not from the arrays, is handed to the manager through its static setter before
     * the intent is sent. The reply comes as PLAYLIST_EXPANDED, or as an ERROR broadcast with
     * status ERROR_EXPANDING; both hide the spinner shown here.
     */
    private void expandPlaylist() {

        Intent updateIntent = new Intent( "com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio186287_PlaylistManager.class );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio186287/playlist_661201_568430_186287";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = loadPlaylistMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio186287_PlaylistManager.setCurrentPlaylist(builder.build());

        updateIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio186287_track_files);
        updateIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio186287_track_titles);
        updateIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio186287_track_descriptions);
        updateIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio186287_track_types);
        updateIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", "Audio186287_playlist.json");
        // Because of this flag the PLAYLIST_EXPANDED handler does not call savePlaylist itself,
        // unlike the PLAYLIST_LOADED handler.
        updateIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService( updateIntent );

        showLoadingIndicator();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaylistPosition. That row is read from this activity's own preferences, not
     * the shared AudioActivity file that holds the modes.
     */
    private void refreshPlaylistView() {

        if (recycler != null) {
            if (recycler.getAdapter() == null) {

                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio186287));

            } else {

                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // While awaitingPlaylistSync is set and both playlist and service exist, track 0
            // starts when the service is stopped, or paused on a different playlist. Example:
            // paused on this same playlist gives no restart, so the paused position is kept; the
            // flag is cleared either way.
            if (awaitingPlaylistSync && playlist != null && audioService != null) {

                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }

                awaitingPlaylistSync = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onTrackClick(final int trackNumber) {

        if (trackNumber >= 0) {

            playTrack(trackNumber);

        }
    }

    /**
     * Moves the local cursor, then, only when the adapter yields the item and the service is
     * connected, gives the service this playlist and sends a play intent for the index. Without a
     * service the call changes nothing but the local current index.
     */
    private void playTrack(final int trackNumber) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        // The item comes from the adapter, so trackNumber is an adapter position; recycler is used
        // without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackNumber) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);

            // The start position and the saved-position resume are cleared on every explicit play,
            // so state from an earlier track does not carry over.
            audioService.startPosition = 0;

            audioService.setUseSavedPosition(false);

            // The action name comes from the service so the intent matches the play action it
            // handles; TRACK_INDEX tells it which item to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.obberia.gudanglaguqosidah.extra.TRACK_INDEX", trackNumber);

            // even if the service is already started, this makes sure playback gets started
            startService( intent );

            // Clearing titleView makes the next updatePlaybackUi replace the title with the
            // service's now-playing text.
            titleView = null;

            // If the binding was lost, binding again with the play intent restores the connection;
            // bindPending stops onStart from binding a second time.
            if (!serviceBound) {
                bindPending = true;
                bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator and
     * stores the mode name under REPEAT_MODE. commit writes synchronously, so loadRepeatMode sees
     * the value at once. A null or empty message, which every options-menu caller passes, shows no
     * toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The local playlist is reshuffled each time SHUFFLE is chosen. The service's playlist is
     * shuffled only when there is no local playlist or hasSameOrder reports the orders differ;
     * after onServiceConnected both fields can be one object, which the first shuffle has already
     * changed.
     */
    private void setShuffleMode(final Playlist.PlaybackOrder order, String message) {

        if (playlist != null) {

            playlist.playbackOrder = order;

            // If the provided mode is shuffle, we re-shuffle the playlist.
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist mediaPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (mediaPlaylist != null) {

            mediaPlaylist.playbackOrder = order;

            if (order == Playlist.PlaybackOrder.SHUFFLE) {

                if ((playlist == null ? true : !mediaPlaylist.hasSameOrder(playlist))) {

                    mediaPlaylist.shuffle();
                }
            }

        }

        updateShuffleIcon(order);

        // Stored under PLAYLIST_MODE in the same file as REPEAT_MODE; loadPlaylistMode reads it
        // back on every menu opening, button toggle and playlist arrival.
        SharedPreferences prefs = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF when none is stored. Enum valueOf
     * throws IllegalArgumentException for a name that is no constant and never returns null, so
     * the fallbacks below run only if getSharedPreferences returned null.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Fallback order: the local playlist's mode, then the service's, then OFF.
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
     * Same scheme as loadRepeatMode for the playback order, with SEQUENTIAL as the default and the
     * same fallback order.
     */
    private Playlist.PlaybackOrder loadPlaylistMode() {

        Playlist.PlaybackOrder order = null;

        SharedPreferences prefs = getSharedPreferences("com.obberia.gudanglaguqosidah.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            order = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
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
     * Records the first completely visible row and, when a playlist exists, its player state name
     * and current index, in this activity's private preferences.
     */
    private void savePlaylistPosition() {

        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is fully visible, for example with an empty list; 0
            // is stored then, so the restore scrolls to the top.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Inflates the options menu, keeps or removes the share and refresh items by their flags, and
     * remembers the refresh item so the loading spinner can be attached to it; a spinner requested
     * earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item always sits on the toolbar with the share icon; with it
        // off, the item is removed.
        if (shareMenuEnabled) {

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

        // refreshMenuItem is set only when the item stays; a null field makes showLoadingIndicator
        // defer through progressPending.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showLoadingIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Checks the submenu entries from the stored preferences each time the menu opens, so they
     * match changes made with the control bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {

        // Initialize the shuffle checkboxes
        MenuItem itemShuffleMode = menu.findItem(R.id.shuffle_mode);
        if (itemShuffleMode != null) {
            SubMenu shuffleMenu = itemShuffleMode.getSubMenu();
            if (shuffleMenu != null) {

                Playlist.PlaybackOrder pbOrder = loadPlaylistMode();

                // Any order other than SEQUENTIAL checks the "on" entry.
                MenuItem checkedItem = shuffleMenu.findItem(pbOrder == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Initialize the repeat checkboxes
        MenuItem itemRepeatMode = menu.findItem(R.id.repeat_mode);
        if (itemRepeatMode != null) {
            SubMenu repeatMenu = itemRepeatMode.getSubMenu();
            if (repeatMenu != null) {

                Playlist.RepeatMode rptMode = loadRepeatMode();

                // OFF is preset, so an unmatched mode also checks the "off" entry.
                int resId = R.id.repeat_mode_off;
                switch (rptMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(resId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Handles toolbar actions. The shuffle entries leave processed false, so after the mode is set
     * their result comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        boolean processed = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share: {
                // Share text is built in priority order: the service's now-playing text, skipped
                // when it is the no-track string, plus the URL of a shareable current item; else
                // the local current item; else the station name.
                String sText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        sText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isShareable()) {
                        if (sText.length() > 0) {
                            sText = sText + " ";
                        }
                        // Example: now-playing text T and a shareable item with URL U give the
                        // listening_to text for T, a space, then U.
                        sText = sText + serviceItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    sText = buildNowPlayingText(selectedItem);
                }

                if (sText.length() == 0) {
                    sText = getString(R.string.listening_to, AppUtils.getStationName( this, appNameId) );
                }

                Intent intent;
                intent = new Intent( Intent.ACTION_SEND );
                intent.setType("text/plain");
                intent.putExtra( Intent.EXTRA_TEXT, sText );

                startActivity( intent );
                processed = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent with the service's own stop action; with no service connected
                    // nothing is sent, but the item still counts as handled.
                    startService( new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            case R.id.refresh:
                // The position is saved first so refreshPlaylistView can return to the same row
                // when the expanded playlist arrives.
                savePlaylistPosition();
                expandPlaylist();
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat entries change nothing and fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.goto_current_track:

                // This entry always answers with the no-current-track toast.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();

                processed = true;
                break;
        }

        return processed || super.onOptionsItemSelected( item );

    }

    /**
     * Builds the long-press menu for one row. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected reads back. Example: ringtone on track 5 is group 1, item 5.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {

        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the index yields an item; otherwise the header
                // falls back to a generic title.
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);

            }

            // The ringtone choice needs a phone radio; hasVoiceService hides it on devices without
            // one.
            if (ringtoneEnabled && hasVoiceService()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group and item ids set in onCreateTrackContextMenu. An item id of -1 and any
     * unknown group go to the superclass; every handled group reports success even if its flag or
     * a null check made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        boolean success;

        int trackIndex = menuItem.getItemId();

        if (trackIndex != -1) {

            switch (menuItem.getGroupId()) {

                case 1: {
                    if (ringtoneEnabled) {

                        // On Android M and above, changing system sounds first needs
                        // WRITE_SETTINGS; without it the user is sent to the system screen and
                        // onActivityResult continues with requestPermissionThenSet. With it, the
                        // storage permission step runs at once.
                        if (canWriteSettings()) {
                            requestPermissionThenSet(1, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(1, trackIndex);
                        }

                    }

                } break;

                case 2: {
                    if (notificationEnabled) {

                        if (canWriteSettings()) {
                            requestPermissionThenSet( 2, trackIndex );
                        } else {
                            requestWriteSettingsThenSet(2, trackIndex);
                        }

                    }

                } break;

                case 3: {
                    if (alarmEnabled) {

                        if (canWriteSettings()) {
                            requestPermissionThenSet(3, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(3, trackIndex);
                        }
                    }

                } break;

                // Shares text for the chosen row built by buildNowPlayingText, with the station
                // name as fallback; a missing item or playlist shows an error toast instead.
                case 4: {

                    if (shareEnabled) {

                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {

                                String sText = buildNowPlayingText(item);

                                if (sText.length() == 0) {
                                    sText = getString(R.string.listening_to,
                                            AppUtils.getStationName(this, appNameId) );
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sText);

                            } else {

                                Toast.makeText( this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();

                            }
                        } else {

                            Toast.makeText( this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

                        }

                        if (intent != null) {
                            startActivity( intent );
                        }

                    }

                } break;

                case 6: {

                    if (playlist != null) {

                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog for the progress dialog reads it to start the
                            // lookup.
                            pendingItem = item;

                            showDialog(3);
                        }
                    }

                } break;

                // Groups 11 and 12 queue a download of a cacheable, non-live track, with autoplay
                // on and off respectively. A bound cache service is called directly; otherwise a
                // DOWNLOAD intent carrying the URL and the autoplay flag goes to
                // AudioCacheService.
                case 11: {

                    if (playlist != null) {

                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {

                            if (cacheService != null) {

                                cacheService.startDownload(item.url, false, true);

                            } else {

                                Intent intent = new Intent("com.obberia.gudanglaguqosidah.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra( "com.obberia.gudanglaguqosidah.extra.FROM_URI", item.url);
                                intent.putExtra("com.obberia.gudanglaguqosidah.extra.AUTOPLAY", true);
                                startService(intent);

                            }

                        }

                    }

                } break;

                case 12: {

                    if (playlist != null) {

                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {

                            if (cacheService != null) {

                                cacheService.startDownload(item.url, false, false);

                            } else {

                                Intent intent = new Intent("com.obberia.gudanglaguqosidah.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra( "com.obberia.gudanglaguqosidah.extra.FROM_URI", item.url);
                                intent.putExtra("com.obberia.gudanglaguqosidah.extra.AUTOPLAY", false);
                                startService(intent);

                            }

                        }

                    }

                } break;

                // Cancelling needs the bound cache service; there is no intent fallback for it.
                case 13: {

                    if (playlist != null && cacheService != null) {

                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {

                            cacheService.cancelDownload(item.url);

                        }
                    }

                } break;

                // Groups 14 and 15 both start the chosen track.
                case 14: {

                    playTrack(trackIndex);

                } break;

                case 15: {

                    playTrack(trackIndex);

                } break;

                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service holds; the start position and saved-position resume are
                // cleared first.
                case 16: {

                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                        audioService.startPosition = 0;

                        audioService.setUseSavedPosition(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService( pauseIntent );

                    }

                } break;

                case 17: {

                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                        audioService.startPosition = 0;

                        audioService.setUseSavedPosition(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService( stopIntent );

                    }
                } break;

                case 18: { // restart the track from the beginning

                    // If the row is the service's current track, playback seeks to 0 and the
                    // cached progress is zeroed; for another row only the cached progress is
                    // zeroed, which needs the cache service. The list is redrawn only when
                    // something changed.
                    if (audioService != null && playlist != null) {

                        boolean changed;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                            audioService.startPosition = 0;

                            audioService.setUseSavedPosition(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            }

                            changed = true;

                        } else if (cacheService != null) {

                            cacheService.setProgress(playlist.getUrl(trackIndex), 0);

                            changed = true;

                        } else {

                            changed = false;

                        }

                        if (changed) {

                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                } break;

                // Deletes the cached file for the row, directly through the bound cache service or
                // with a DELETE intent to AudioCacheService.
                case 19: {
                    if (playlist != null) {

                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {

                            if (cacheService != null) {

                                cacheService.deleteCachedFile(item.url);

                            } else {

                                Intent intent = new Intent("com.obberia.gudanglaguqosidah.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra( "com.obberia.gudanglaguqosidah.extra.FROM_URI", item.url);
                                startService(intent);

                            }

                        }
                    }

                } break;

                default:
                    return super.onContextItemSelected(menuItem);

            }

            success = true;

        } else {

            success = super.onContextItemSelected(menuItem);

        }

        return success;
    }

    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) waiting for a permission answer, or
     * -1 when none is pending; kept because the system callbacks return only the request code.
     */
    private int pendingRequestCode = -1;

    /**
     * Track index belonging to pendingRequestCode, or -1. Neither field is saved in the bundle.
     */
    private int pendingTrackIndex = -1;

    /**
     * Second permission step: storage write access. The request code doubles as the permission
     * request code, so onRequestPermissionsResult maps 1, 2 and 3 back to the sound type. When
     * access is already granted the sound is set at once and the pending values are cleared.
     */
    private void requestPermissionThenSet(final int requestCode, int trackIndex ) {

        pendingRequestCode = requestCode;

        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The explanation dialog uses one listener for both buttons: OK requests the
                // permission with the stored code, Cancel clears the pending values, and so does
                // dismissing the dialog.
                DialogInterface.OnClickListener listener = new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio186287.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Codes other than 1, 2 and 3 set nothing here but still clear the pending values.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Passes the same listener to both buttons; the listener tells them apart by its which
     * argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Codes 1 to 3 set the matching sound for pendingTrackIndex when the first result is granted;
     * other codes go to the superclass. Pending values are cleared for every code. If the activity
     * was recreated while the request was up, pendingTrackIndex is back to -1 and startSetRingtone
     * receives that index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                }
                break;
            }

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First permission step: explains the need and, on OK, opens the system write-settings screen
     * for this package with request code 50; onActivityResult re-checks and continues. Cancel or
     * dismiss clears the pending values.
     */
    private void requestWriteSettingsThenSet(final int requestCode, int trackIndex ) {

        pendingRequestCode = requestCode;

        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this application's
                        // entry.
                        intent.setData(Uri.parse("package:com.obberia.gudanglaguqosidah"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );

    }

    /**
     * Below API 23 this permission is granted at install time, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Contents of the track info dialog (id 2): setTrackInfo and the track info helpers fill these
     * fields, onPrepareDialog copies them into views, and the bundle carries them across
     * recreation.
     */
    boolean trackInfoShowing;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * View inflated by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset restored into the dialog's scroll view after recreation; reset to 0 for each
     * newly shown result.
     */
    int trackInfoScrollY;

    /**
     * Called with stream metadata, or with StreamInfo.empty() when no fetch is made. Clears the
     * lookup state, then on the handler's thread removes the progress dialog, fills the fields and
     * shows dialog 2, whose onPrepareDialog pass writes the views.
     */
    void showTrackInfo( final AudioItem aItem, final StreamInfo info ) {

        trackInfoTask = null;

        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    // removeDialog discards the progress dialog entirely, so the next
                    // showDialog(3) creates a fresh one with its cancel listener.
                    removeDialog(3);

                    setTrackInfo(aItem, info);

                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the views only while
                    // this is true.
                    trackInfoShowing = true;

                    showDialog( 2 );
                }
            });
        }


    }

    /**
     * Builds the dialog text. With real info the title gets the stream's song title after a blank
     * line, and the stream block lists status, listeners, peak, maximum and bitrate on separate
     * lines. Example: item "Radio" with song "Tune" gives "Radio", two line separators, "Tune".
     * Without info the stream block is empty, so onPrepareDialog hides it.
     */
    private void setTrackInfo( AudioItem aItem, StreamInfo info ) {

        // The empty check compares by reference with what StreamInfo.empty() returns.
        if (info != null && info != StreamInfo.empty()) {

            String endl = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = aItem.title + endl + endl + info.getSongTitle();
            } else {
                trackInfoTitle = aItem.title;
            }

            // A status of 0 means offline. Any other value means online.
            String nowStatus = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            trackInfoShoutcast = nowStatus + endl
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + endl
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + endl
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {

            trackInfoTitle = aItem.title;
            trackInfoShoutcast = "";

        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // A null or empty description hides the description section in onPrepareDialog.
        trackInfoDescription = aItem.description;
    }

    /**
     * The running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and set to null when a result is shown.
     */
    CancelableTask trackInfoTask;

    /**
     * Item whose info is being fetched; non-null from the start of a lookup until its result, and
     * saved in the bundle.
     */
    AudioItem pendingItem;

    /**
     * This is true for a non-null URL that differs from lastBadUrl, including the first
     * call, when lastBadUrl is null.
     */
    private boolean shouldFetchStreamInfo(String url) {

        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * URL whose stream info is not fetched again; saved in the bundle. volatile makes a write from
     * any thread visible to the main-thread read in shouldFetchStreamInfo.
     */
    volatile String lastBadUrl;

    // The track info helpers (TrackInfoDialogListener, TrackInfoRunnable) call these three around
    // filling the fields, as showTrackInfo does for a stream: the lookup is over, a new dialog
    // starts at the top, and the dialog is built anew from the fields.

    void hideTrackInfoLoading() {
        // Unlike showTrackInfo, this does not remove the progress dialog.
        trackInfoTask = null;
        pendingItem = null;
    }

    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // removeDialog discards the managed dialog 2, so the next showDialog(2) calls
        // onCreateDialog again and inflates a new trackInfoView.
        removeDialog(2);
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Creates the managed dialogs: 2 shows track info in a freshly inflated view, 3 is an
     * indeterminate progress dialog while info is fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog( final int id )
    {

        Dialog dialog;
        switch (id) {
            case 2: { // track info dialog

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or back clears trackInfoShowing, so the dialog is
                                // neither saved as showing nor refilled.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();


                break;
            }
            case 3: { // user is waiting for track info to be retrieved

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                // set it to indeterminate
                progressDialog.setIndeterminate(true);

                // Back cancels the running lookup, clears its state and discards the dialog; if
                // the lookup already finished and the task is null, the listener does nothing
                // more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);

                            trackInfoTask = null;

                            pendingItem = null;

                            removeDialog( 3);
                        }

                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog( id );
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For 2 it writes the stored fields into the views; for 3 it starts
     * the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {

        super.onPrepareDialog( id, dialog );

        // Each section's heading, divider and text are shown only when its field is non-empty.
        // Artist, album and year are always empty after setTrackInfo, so those sections stay
        // hidden unless a file's tags or the bundle gave values.
        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing title shows a placeholder string rather than an empty line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; it is done only in the
                        // description branch, so a dialog without a description opens at the top.
                        final ScrollView svTrackInfo = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (svTrackInfo != null) {
                            svTrackInfo.post(new Runnable() {
                                @Override
                                public void run() {
                                    svTrackInfo.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

            }

        } else if ((id == 3)) {

            final AudioItem item = pendingItem;

            if (item != null) {

                // Live streams get a network metadata fetch only when shouldFetchStreamInfo allows it.
                // Other items get asset or file info. Every path ends in the info dialog or in
                // removing dialog 3.
                if (item.type.isLiveStream()) {

                    if (shouldFetchStreamInfo(item.url)) {
                        pendingItem = item;

                        MetadataFetchTask.LoadCallback metadataCallback = new TrackLoadCallback(this, item);

                        MetadataFetchTask task = new MetadataFetchTask(metadataCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {

                    pendingItem = item;

                    TrackInfoListener trackInfoListener = new TrackInfoDialogListener(this, item);

                    if (item.isAsset()) {

                        AssetInfoLoader task = new AssetInfoLoader(trackInfoListener);
                        trackInfoTask = task;

                        try {

                            // Worked example: playlist folder "audio" and URL "a.mp3" give
                            // "audio/a.mp3"; a null or empty folder uses "a.mp3" as it is.
                            String assetName = item.url;

                            String parentDir = playlist != null ? playlist.folder : null;
                            String assetPath = parentDir != null && !"".equals(parentDir) ? parentDir + "/" + assetName : assetName;

                            // openFd throws IOException for a missing asset, which the catch below
                            // handles.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

                        } catch (IOException e) {

                            // When the asset can't be opened, the lookup state is cleared and the
                            // item's own title and description are shown, so the user is not left
                            // waiting.
                            e.printStackTrace();

                            trackInfoTask = null;

                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                        }

                    } else {

                        FileInfoTask task = new FileInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});

                    }

                }

            } else if (handler != null) {

                // Without a pending item there is nothing to look up, so an error runnable is
                // posted instead.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen started by requestWriteSettingsThenSet. The
     * result code is ignored; the grant is read again with canWriteSettings, and the storage step
     * follows only while both pending values are still set. Every result also goes to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // check which request we're responding to
        if (requestCode == 50) {
            if (canWriteSettings()) {

                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestPermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }

            } else {

                pendingRequestCode = -1;
                pendingTrackIndex = -1;

            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * True when the TelephonyManager is unavailable or reports a phone type; a Wi-Fi-only tablet
     * reporting PHONE_TYPE_NONE gives false.
     */
    private boolean hasVoiceService() {
        TelephonyManager telephone = (TelephonyManager) getSystemService( TELEPHONY_SERVICE);
        return telephone == null || telephone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, track not a live
     * stream, and for ringtones a voice service. Each failure shows its own toast; otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and reports with the
     * broadcasts SetRingtoneReceiver is registered for.
     */
    private void startSetRingtone(final int trackIndex, final int ringtoneType )
    {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {

                    if (item.type.isLiveStream()) {

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else {

                        // Notification and alarm sounds are allowed without a phone radio; only
                        // the ringtone needs one.
                        if (hasVoiceService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

                            Intent intent = new Intent( this, SetRingtoneService.class);

                            intent.putExtra("com.obberia.gudanglaguqosidah.SetRingtoneService.AUDIO_ITEM", item);

                            intent.putExtra("com.obberia.gudanglaguqosidah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                            intent.putExtra("com.obberia.gudanglaguqosidah.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);

                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }

                    }

                } else {

                    Toast.makeText( this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();

                }
            } else {

                Toast.makeText( this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

            }

        } else {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Every caller in this class passes one of the three RingtoneManager types; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses joined by ", " with
     * empty parts skipped, then the URL for shareable items, all wrapped in the listening_to
     * string. Example: title "Song", artist "A", album "B" gives "Song (A, B)"; title "Song" with
     * only album "B" gives "Song (B)".
     */
    private String buildNowPlayingText(AudioItem item) {

        String text;

        if (item != null) {

            text = item.title;

            if (text != null && text.length() > 0) {

                String artist = item.artist;

                String album = item.album;

                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {

                    String details = text + " (";

                    if (hasArtist) {

                        details += artist;

                        if (hasAlbum) {

                            details += ", " + album;

                        }
                        if (hasYear) {

                            details += ", " + year;

                        }
                    } else if (hasAlbum) {

                        details += album;

                        if (hasYear) {

                            details += ", " + year;

                        }
                    } else if (hasYear) {

                        details += year;

                    }

                    text = details + ")";

                }

                if (item.isShareable()) {

                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.url;

                }

            } else {

                // Without a title the URL alone is used, or an empty string; the shareable check
                // is not applied here.
                text = item.url != null && item.url.length() > 0 ? item.url : "";

            }

        } else {

            text = "";

        }

        // The result always goes through listening_to, even when the text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop need the connected
     * service; prev and next fall back to moving the local cursor when the service is not on this
     * playlist.
     */
    @Override
    public void onClick( View v ) {

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {

                    // Play hands the local playlist to the service and starts its current index,
                    // or 0 without a playlist. Unlike playTrack, the saved-position flag is left
                    // as it is.
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.obberia.gudanglaguqosidah.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.obberia.gudanglaguqosidah.extra.PLAYER_TYPE", 0);
                    startService( playIntent );

                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService( pauseIntent );
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService( stopIntent );
                }

            } else if (id == R.id.prev) {
                // When the service is on this playlist the rewind goes to it; otherwise only the
                // local cursor moves and the list redraws to mark the new row.
                if (isPlaylistPlaying()) {
                    Intent rewindIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService( rewindIntent );
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }

            } else if (id == R.id.next) {

                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService( nextIntent );
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles against the stored order rather than the playlist's, so the button and
                // the menu agree.
                if (loadPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {

                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {

                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                }

            } else if (id == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode rptMode = loadRepeatMode();

                switch (rptMode) {
                    case OFF: {

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                    } break;
                    case ONE_TRACK: {

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                    } break;
                    case ALL_TRACKS: {

                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                    } break;
                    default:
                        break;
                }

            }

        }

    }

    /**
     * True when the service holds a playlist isSameAs the local one; it says nothing about whether
     * audio is actually playing.
     */
    private boolean isPlaylistPlaying() {

        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Puts an indeterminate progress view on the refresh item.
     */
    private void showLoadingIndicator() {
        if (refreshMenuItem != null) {

            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

            progressPending = false;

        } else {

            // The menu is not ready yet; show the indicator once it is created.
            progressPending = true;

        }
    }

    /**
     * Removes the progress view and clears any deferred request.
     */
    private void hideLoadingIndicator() {
        if (refreshMenuItem != null) {

            MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        }

        progressPending = false;
    }

    /**
     * Asks the playlist manager to load the saved JSON file with the given maximum age. It replies
     * with PLAYLIST_LOADED, after which the receiver adopts the file's playlist, or
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent loadIntent = new Intent("com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.action.LOAD", null, this,
                Audio186287_PlaylistManager.class);
        loadIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", "Audio186287_playlist.json");
        loadIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist is handed to the manager through its static setter before the intent is sent,
     * so the manager finds it when handling SAVE; the file name matches the one loadPlaylist
     * reads.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.action.SAVE", null, this,
                Audio186287_PlaylistManager.class);
        saveIntent.putExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.FILENAME", "Audio186287_playlist.json");
        Audio186287_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * View references are looked up lazily and cached; onStop nulls seekBar and titleView so they
     * are found again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * True from bindService until onStop; guards against a second bind while a connection is
     * pending.
     */
    private boolean bindPending;

    /**
     * Feature switches, all on here: the first four gate the context menu entries and their
     * handling, shareMenuEnabled the toolbar share item.
     */
    private boolean notificationEnabled = true;

    private boolean ringtoneEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Redraws seek bar, times, title and play buttons from the service. The bar is enabled only
     * while the service holds this playlist; otherwise it is disabled and the buttons are left as
     * they are.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {

                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is set only while titleView is null, which is how onStop and
                    // playTrack force a refresh from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position yet; the bar and the text show zero.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTime(TimeFormatter.format(currentPosition));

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
                    // One update is scheduled while playing; seekUpdater keeps rescheduling itself
                    // until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // setProgress calls from code arrive with fromUser false and are ignored.
                        if (fromUser) {
                            if (audioService != null) {

                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                setPlayButtonsVisible(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toggles the current time text on each tick; started while paused so the frozen position
     * blinks.
     */
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
        @Override
        public void run() {

            if (currentTimeView != null) {

                if (blinkOn) {

                    currentTimeView.setVisibility(View.VISIBLE);

                } else {

                    currentTimeView.setVisibility(View.INVISIBLE);

                }

                blinkOn = !blinkOn;

            }

        }
    });

    /**
     * Visibility to apply on the next tick.
     */
    private boolean blinkOn = false;

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forces the text visible after stopping so it is not left hidden mid-blink; does nothing
     * before currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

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
     * Polls the service once a second while it plays. A position of -1 goes to setProgress, which
     * SeekBar clamps to its minimum, and the text shows 0:00. Once the service stops playing the
     * chain ends until updatePlaybackUi schedules it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {

                    int seekPos = audioService.getCurrentPosition();

                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000); // 1000 milliseconds == 1 second
                    }
                }
            }

        }
    };

    /**
     * Receives the service through ServiceBinder's serviceRef, redraws the bar and starts blinking
     * if paused. With a local playlist it then reconciles: a non-empty service playlist that
     * isSameAs the local one replaces it, so both sides share one object; an empty or missing one
     * is given the local playlist; a different non-empty one is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName className, IBinder binder ) {

            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            updatePlaybackUi();

            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSameAs(servicePlaylist)) {

                        // Adopting the service's object keeps the current index and player state
                        // the service has, and the adapter is pointed at it too.
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;

                        audioService.setUseSavedPosition(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }

                    }

                } else {

                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    audioService.setUseSavedPosition(false);

                }

                if (awaitingPlaylistSync) {
                    playTrack(0);
                    awaitingPlaylistSync = false;
                }

            }

            updateShuffleIcon(loadPlaylistMode());

            updateRepeatIcon(loadRepeatMode());

        }

        // Called only when the service goes away unexpectedly; audioService is kept until
        // onDestroy.
        @Override
        public void onServiceDisconnected( ComponentName className ) {

            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it asks the service to load this activity's
     * cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName className, IBinder binder ) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            cacheService.requestLoad("Audio186287_cache.dat");

        }

        @Override
        public void onServiceDisconnected( ComponentName className ) {

            cacheBound = false;

            cacheTask = null;

        }
    };

    /**
     * True between onServiceConnected and onStop or an unexpected disconnect.
     */
    private boolean serviceBound = false;

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }

    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the bundle still carries the latest
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * One Toast is reused, so repeated button presses replace the message rather than queueing
     * several.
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
     * Pause shows only when the player is active and on this playlist; otherwise play shows.
     * Example: a service playing a different playlist leaves the play button visible here.
     */
    private void setPlayButtonsVisible(boolean playerIsActive) {

        boolean isPlayingPlaylist = playerIsActive && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }

        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * SEQUENTIAL and unknown orders restore the plain shuffle icon with the inactive tint; SHUFFLE
     * keeps the drawable and switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder order) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (order) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable with
     * the active tint, and OFF uses it with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and clears it.
     */
    private boolean awaitingPlaylistSync;

    private AudioServiceReceiver audioReceiver;

    /**
     * Ignores every broadcast unless the service is on this playlist. State changes set buttons,
     * blinking, seek bar and title, then redraw the list so row markers follow the state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {

                if ("com.obberia.gudanglaguqosidah.broadcast.STATE_CHANGED".equals( action )) {

                    String stateText = intent.getStringExtra( "com.obberia.gudanglaguqosidah.extra.STATE" );
                    intent.getIntExtra( "com.obberia.gudanglaguqosidah.extra.PLAYER_TYPE", 0 );

                    // The state extra is a PlayerState name; valueOf throws for a missing or
                    // unknown name.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateText);
                    switch (playerState) {
                        // Preparing shows pause and a zeroed bar before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            setPlayButtonsVisible(true);

                            stopBlinking();

                            if (seekBar != null) {

                                seekBar.setProgress(0);

                            }

                            setCurrentTime("0:00");

                            break;
                        // Stopped clears the title unless it already holds the no-track string.
                        case Stopped:
                            resetSeekBar();

                            setPlayButtonsVisible(false);

                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        case Playing:
                            updatePlaybackUi();

                            setPlayButtonsVisible(true);

                            stopBlinking();

                            break;
                        case Paused:
                            setPlayButtonsVisible(false);

                            startBlinking();

                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.obberia.gudanglaguqosidah.broadcast.POSITION_CHANGED".equals( action )) {

                    // Positions pushed by the service move the bar and time text directly,
                    // alongside the once-a-second seekUpdater poll.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra( "com.obberia.gudanglaguqosidah.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.obberia.gudanglaguqosidah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {

                    // An empty text becomes the no-track string. A non-empty text while the
                    // service is stopped clears the title, unless the current title is the
                    // no-track string. Example: stopped, title "Song", new text "Song" gives an
                    // empty title.
                    String titleText = intent.getStringExtra( "com.obberia.gudanglaguqosidah.extra.NOW_PLAYING_TEXT" );
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped){
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }

                    setTrackTitle(titleText);

                } else if ("com.obberia.gudanglaguqosidah.broadcast.TRACK_CHANGED".equals( action )) {

                    // Do nothing.

                } else if ("com.obberia.gudanglaguqosidah.broadcast.ERROR".equals( action )) {

                    // Service error messages are shown in the title slot; a null message leaves
                    // the title unchanged.
                    String errorMessage = intent.getStringExtra( "com.obberia.gudanglaguqosidah.extra.ERROR_MESSAGE" );
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }

                }

            }

        }
    }

    private int rotation = -1;

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, final Intent intent )
        {
            String action = intent.getAction();

            if ("com.obberia.gudanglaguqosidah.SetRingtoneService.RINGTONE_SET".equals( action )) {

            } else if ("com.obberia.gudanglaguqosidah.SetRingtoneService.ERROR".equals( action )) {

            }

        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    // Copies the service's current track and state into a newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {

        // When the service's playlist is not isEqualTo the playlist field, which the receivers
        // have already set to the new one, the new playlist is handed over only if it isSameAs the
        // service's, after the service's current track is copied in. Example: a service index
        // whose item no longer matches the service's current item is replaced by that item's
        // position in the new list, found by item, then by URL.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.prepareMerge();

                if (!servicePlaylist.isEqualTo(playlist)) {

                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int serviceIndex = servicePlaylist.getCurrentIndex();

                    if (serviceIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // Set the current item
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The service's player state is copied whenever the service had a playlist, so row
                // markers show the right state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Reached when the service has no playlist or the checks above pass; startPosition is
            // reset to 0, as on every hand-over in this class.
            audioService.setPlaylist(newPlaylist);

            audioService.startPosition = 0;
        }
    }

    /**
     * Handles manager replies. Both playlist-arrival cases decide before replacing the local
     * playlist whether the service should get it: not when no service is connected or the service
     * holds a different playlist, but yes when it holds none.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {

                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();

                Playlist.PlaybackOrder playbackOrder = loadPlaylistMode();

                // The manager passes the playlist through a static field rather than the intent.
                Playlist loadedPlaylist = Audio186287_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode; // override what we retrieved from the file

                    playlist.playbackOrder = playbackOrder; // override what we retrieved from the file

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(loadPlaylistMode());

                    updateRepeatIcon(loadRepeatMode());

                    // The freshly loaded playlist is written back through the manager straight
                    // away.
                    savePlaylist();

                    // syncServicePlaylist may already have handed it over; this call applies when
                    // the service held the previous local playlist or none.
                    if (syncService) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }

                    // Redraws the bar and restarts blinking when the service is paused on this
                    // playlist.
                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }

                }

            } else if ("com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {

                // With no usable saved playlist, it is rebuilt from the resources and saved.
                expandPlaylist();

            } else if ("com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {

                // Same as PLAYLIST_LOADED, but without savePlaylist, since the expand request
                // asked the manager to save, and without redrawing the bar; the spinner is hidden
                // whether or not a playlist came back.
                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();

                Playlist.PlaybackOrder playbackOrder = loadPlaylistMode();

                Playlist loadedPlaylist = Audio186287_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(loadPlaylistMode());

                    updateRepeatIcon(loadRepeatMode());

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }

                hideLoadingIndicator();

            } else if ("com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )) {

            } else if ("com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.broadcast.ERROR".equals( action )) {

                // Only an ERROR_EXPANDING status hides the spinner; other statuses leave the UI as
                // it is. valueOf throws for a name that is not a PlaylistStatus constant.
                String statusValue = intent.getStringExtra("com.obberia.gudanglaguqosidah.PlaylistManager.extra.STATUS");

                if (statusValue != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {

                        case ERROR_EXPANDING:

                            hideLoadingIndicator();

                            break;

                        default:
                            break;

                    }

                }

            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, final Intent intent )
        {
        }
    }

    /**
     * True only when the cache service is bound and the target file for the URI exists on disk.
     */
    private boolean isCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getTargetPath(uri)).exists();
    }

    /**
     * Background pass that brings the cache service's per-track records in line with the disk and
     * the player. owner must be set before execute, since nothing sets it at construction. The
     * loop checks isCancelled on each step, and a true result makes onPostExecute redraw the list
     * on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio186287 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {

            boolean refreshPlaylist;

            if (owner.playlist != null && owner.cacheService != null) {

                boolean autoCachingEnabled = CacheSettings.isCacheEnabled();

                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With the service connected, records are also reconciled with playback; without
                // it only the cached flags are checked.
                if (owner.audioService != null) {

                    boolean isPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    // When the service is on another playlist, every item is compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = owner.playlist.size();
                    refreshPlaylist = false;
                    for (int ix = 0; ix < itemCount && !isCancelled(); ix++) {
                        AudioItem item = owner.playlist.getItem(ix);
                        if (item != null) {

                            String uri = item.url;

                            boolean currentlyPlaying = item.matches(currentItem);

                            if (owner.cacheService.contains(uri)) {

                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                // A cached entry whose file is gone (or caching is off) is no longer cached
                                if (cacheItem.cached && !(autoCachingEnabled && owner.isCachedFile(uri))) {

                                    owner.cacheService.setCached(uri, false);

                                    refreshPlaylist = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A queued track is downloaded, without autoplay, only when
                                // automatic downloading is on.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (item.isCacheable() && !item.type.isLiveStream()) {

                                        owner.cacheService.startDownload(item.url, false, false);

                                    }

                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !currentlyPlaying)) {

                                    // A record still marked playing or streaming for a track that
                                    // is not the one playing is reset to STOPPED.
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                    refreshPlaylist = true;

                                }

                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused; a
                            // stopped player leaves it unchanged.
                            if (isPlaying && currentlyPlaying) {

                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {

                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

                                        refreshPlaylist = true;

                                    } else {

                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                        refreshPlaylist = true;

                                    }

                                } else if (owner.audioService.isPaused()) {

                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    refreshPlaylist = true;

                                }
                            }

                        }
                    }

                } else {

                    int itemCount = owner.playlist.size();
                    refreshPlaylist = false;
                    for (int ix = 0; ix < itemCount && !isCancelled(); ix++) {
                        AudioItem item = owner.playlist.getItem( ix);
                        if (item != null) {

                            String uri = item.url;

                            // Without the service only cached flags are cleared, for entries whose
                            // file is gone or when caching is off.
                            if (owner.cacheService.contains(uri) && owner.cacheService.getItem(uri).cached
                                    && !(autoCachingEnabled && owner.isCachedFile(uri))) {

                                owner.cacheService.setCached(uri, false);

                                refreshPlaylist = true;
                            }

                        }
                    }

                }

            } else {

                refreshPlaylist = false;

            }

            // Boxed so AsyncTask's raw Object result can carry it to onPostExecute.
            return new Boolean( refreshPlaylist );
        }

        /**
         * Nothing to undo on cancel; AsyncTask does not call onPostExecute for a cancelled task.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object refreshPlaylist) {
            if (!isCancelled() && ((Boolean) refreshPlaylist).booleanValue() && owner.recycler != null) {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Pending cache pass; cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True while the cache service is connected.
     */
    private boolean cacheBound;

    /**
     * Bound cache service, or null; the context menu falls back to intents when it is null.
     */
    private AudioCacheService cacheService;

    private CacheLoadTask cacheTask;

    private Toast toast = null;

    /**
     * Connected playback service; null until the first onServiceConnected and again after
     * onDestroy, but kept across onStop.
     */
    private AudioService audioService;

    /**
     * Local playlist shown in the list; it may be replaced by the service's own instance or by one
     * the playlist manager delivers.
     */
    private Playlist playlist;
}
