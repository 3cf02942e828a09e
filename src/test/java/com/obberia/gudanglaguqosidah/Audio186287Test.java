package com.obberia.gudanglaguqosidah;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import streamserver.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio186287 as the app joins it: started from the home list, its playlist manager and the
 * player run on the intents the screen sends, the stand-in server serves the stream and the .m3u.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio186287Test {

    private static final String PM = "com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.action.";
    private static final String REMOTE = "http://localhost:8765/track.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService player;
    private ActivityController<Audio186287> controller;
    private Audio186287 activity;
    /** Actions of the playlist manager intents that were run */
    private final List<String> managerActions = new ArrayList<String>();
    /** Started services that are neither the manager nor the player */
    private final List<Intent> otherServices = new ArrayList<Intent>();

    @Before
    public void setUp() {
        StreamServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
    }

    /** Opens the screen from the home list, as the user does, and lets its services run */
    private void open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int position = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(Audio186287.class.getName());
        android.widget.ListView list = (android.widget.ListView) home.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(position), position, position);
        controller = Robolectric.buildActivity(Audio186287.class, shadowOf(home).getNextStartedActivity()).setup();
        activity = controller.get();
        runServices();
    }

    private void close() {
        controller.pause().stop().destroy();
        runServices();
        managerActions.clear();
    }

    private void reopen() {
        controller = Robolectric.buildActivity(Audio186287.class).setup();
        activity = controller.get();
        runServices();
    }

    private void runServices() {
        runServicesUntil(null);
    }

    /**
     * Does what Android does with the services the screen starts, until none is left or the next
     * is the playlist manager's action given.
     */
    private void runServicesUntil(String managerAction) {
        idle(0);
        Intent intent;
        while ((intent = shadowOf(app).peekNextStartedService()) != null
                && !(PM + managerAction).equals(intent.getAction())) {
            shadowOf(app).getNextStartedService();
            String service = intent.getComponent().getClassName();
            if (service.equals(Audio186287_PlaylistManager.class.getName())) {
                managerActions.add(intent.getAction().substring(PM.length()));
                Robolectric.buildService(Audio186287_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (service.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else {
                otherServices.add(intent);
            }
            idle(0);
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MenuItem refreshItem() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private View row(int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private List<String> titles() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        runServices();
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        runServices();
    }

    /** Picks the row's context menu item of the given group */
    private void contextMenu(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        runServices();
    }

    /** The track info dialog, once the lookup running in the background is over */
    private Dialog trackInfo(int index) throws InterruptedException {
        contextMenu(index, 6);
        for (int i = 0; i < 200 && !(activity.trackInfoShowing && ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(activity.trackInfoShowing);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void firstStartExpandsTheListThroughItsManagerAndSavesIt() {
        controller = Robolectric.buildActivity(Audio186287.class).setup();
        activity = controller.get();
        // No saved playlist: the screen asks for EXPAND and the spinner runs until EXPANDED
        runServicesUntil("EXPAND");
        assertEquals(Arrays.asList("LOAD"), managerActions);
        assertNotNull(refreshItem().getActionView());
        runServices();
        assertNull(refreshItem().getActionView());

        assertEquals(Arrays.asList("Morning Chime", "Qosidah Live", "Remote track one", "Remote track two"), titles());
        assertEquals("Remote track one", ((TextView) row(2).findViewById(R.id.title)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio186287_PlaylistManager.getStatus(activity));
        assertTrue(new File(activity.getFilesDir(), "Audio186287_playlist.json").exists());
    }

    @Test
    public void nextStartLoadsTheSavedList() {
        open();
        close();
        reopen();
        assertEquals("LOAD", managerActions.get(0));
        assertFalse(managerActions.contains("EXPAND"));
        assertEquals(4, titles().size());
    }

    @Test
    public void savedListOlderThanADayIsExpandedAgain() throws Exception {
        open();
        close();
        File saved = new File(app.getFilesDir(), "Audio186287_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        reopen();
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions.subList(0, 2));
        assertEquals(4, titles().size());
    }

    @Test
    public void refreshInTheMenuExpandsAgain() {
        open();
        managerActions.clear();
        activity.onOptionsItemSelected(refreshItem());
        assertNotNull(refreshItem().getActionView());
        runServices();
        assertEquals("EXPAND", managerActions.get(0));
        assertNull(refreshItem().getActionView());
    }

    @Test
    public void serverDownStopsTheSpinnerOnErrorExpanding() {
        StreamServer.stop();
        try {
            open();
        } finally {
            StreamServer.start();
        }
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio186287_PlaylistManager.getStatus(activity));
        assertNull(refreshItem().getActionView());
        assertEquals(0, titles().size());
    }

    @Test
    public void tappingATrackPlaysIt() {
        open();
        row(0).performClick();
        runServices();
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertEquals("Morning Chime", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void controlsPauseStopMoveAndSeek() {
        open();
        row(0).performClick();
        runServices();
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getPlayerState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle(0);
        assertEquals(2000, player.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        click(R.id.next);
        assertEquals("Qosidah Live", player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning Chime", player.getCurrentItem().title);

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreRememberedAcrossARestart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        close();
        reopen();
        Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() {
        open();
        menu(R.id.share);
        assertEquals("Listening to Gudang Lagu Qosidah",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(2, 4);
        assertEquals("Listening to Remote track one " + REMOTE,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(2).performClick();
        runServices();
        menu(R.id.share);
        assertEquals("Listening to Remote track one " + REMOTE,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrack() {
        open();
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unplayableTrackShowsItsError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("no such track"));
        open();
        row(2).performClick();
        runServices();
        assertEquals("Unable to play Remote track one", text(R.id.track_title));
    }

    @Test
    public void trackInfoOfTheStreamAnAssetAndARemoteFile() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        open();
        Dialog dialog = trackInfo(1);
        assertEquals("Qosidah Live\n\ntone", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online"));
        dialog.cancel();

        dialog = trackInfo(0);
        assertEquals("Morning Chime", text(dialog, R.id.title_text));
        assertEquals("A short chime that comes with the app", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        dialog.cancel();

        dialog = trackInfo(2);
        assertEquals("Remote track one", text(dialog, R.id.title_text));
        assertEquals("Ann", text(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoOfTheStreamWithTheServerDown() throws Exception {
        open();
        StreamServer.stop();
        Dialog dialog;
        try {
            dialog = trackInfo(1);
        } finally {
            StreamServer.start();
        }
        assertEquals("Qosidah Live", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        for (int group = 1; group <= 3; group++) {
            contextMenu(0, group);
        }
        assertEquals(3, otherServices.size());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            Intent intent = otherServices.get(i);
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            assertEquals(types[i], intent.getIntExtra("com.obberia.gudanglaguqosidah.SetRingtoneService.RINGTONE_TYPE", -1));
            assertEquals("Morning Chime", ((AudioItem) intent.getParcelableExtra(
                    "com.obberia.gudanglaguqosidah.SetRingtoneService.AUDIO_ITEM")).title);
        }
    }

    @Test
    public void liveStreamIsRefusedAsRingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        contextMenu(1, 1);
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
        assertTrue(otherServices.isEmpty());
    }
}
