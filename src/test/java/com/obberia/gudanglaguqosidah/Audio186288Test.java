package com.obberia.gudanglaguqosidah;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import streamserver.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio186288 as the app joins it: opened from the home list; its playlist manager, the player and
 * the ringtone service run on the intents the screen starts; the stand-in server (stubs/server)
 * serves the live stream and the .m3u playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio186288Test {

    private static final String LOAD = "com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.action.EXPAND";
    private static final String TRACK_ONE = "http://localhost:8765/track.mp3";
    private static final String TRACK_TWO = "http://localhost:8765/track2.mp3";

    private AudioService audioService;
    private ActivityController<Audio186288> controller;
    private Audio186288 screen;

    @Before
    public void setUp() {
        StreamServer.start();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audioService.onBind(null));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_ONE), new ShadowMediaPlayer.MediaInfo(125000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_TWO), new ShadowMediaPlayer.MediaInfo(90000, 0));
    }

    /** Opens the screen from the home list */
    private void open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int position = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(Audio186288.class.getName());
        ListView list = (ListView) home.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(position), position, position);
        controller = Robolectric.buildActivity(Audio186288.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
    }

    private void close() {
        controller.pause().stop().destroy();
        run();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the next intent the screen started to its service, as Android would; null if none */
    private Intent step() {
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        String service = intent.getComponent().getClassName();
        if (service.equals(Audio186288_PlaylistManager.class.getName())) {
            Robolectric.buildIntentService(Audio186288_PlaylistManager.class, intent).create().handleIntent();
        } else if (service.equals(AudioService.class.getName())) {
            audioService.onStartCommand(intent, 0, 1);
        } else if (service.equals(SetRingtoneService.class.getName())) {
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        }
        idle();
        return intent;
    }

    /** Runs every started intent; returns their actions */
    private List<String> run() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent = step(); intent != null; intent = step()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Waits for a background task's result to reach the screen */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private int rows() {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        assertTrue(shadowOf(screen).clickMenuItem(id));
        run();
    }

    /** Long-presses a row and picks an item of its context menu */
    private void contextMenu(int index, int title) {
        assertTrue(row(index).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (menu.getListView().getAdapter().getItem(i).toString().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + screen.getString(title));
    }

    private View refreshSpinner() {
        return MenuItemCompat.getActionView(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    /** The track info dialog, once the lookup has finished */
    private Dialog trackInfo(int index) throws InterruptedException {
        ShadowDialog.reset();
        contextMenu(index, R.string.audio_context_menu_track_info);
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void firstStartExpandsThePlaylistThroughItsManagerAndSavesIt() {
        open();
        assertEquals(LOAD, step().getAction());
        // No saved playlist: the manager answers PLAYLIST_NOT_LOADED and the screen expands
        assertNotNull(refreshSpinner());
        assertTrue(run().contains(EXPAND));

        assertNull(refreshSpinner());
        assertEquals(PlaylistStatus.SAVED, Audio186288_PlaylistManager.getStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio186288_playlist.json").length() > 0);
        assertEquals(4, rows());
        assertEquals("Evening Drum", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Qosidah Live", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
        assertEquals("Remote track one", ((TextView) row(2).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void nextStartLoadsTheSavedPlaylist() {
        open();
        run();
        close();
        StreamServer.stop();

        open();
        List<String> actions = run();
        assertTrue(actions.contains(LOAD));
        assertFalse(actions.contains(EXPAND));
        assertEquals(4, rows());
    }

    @Test
    public void savedPlaylistOlderThanADayIsExpandedAgain() throws Exception {
        open();
        run();
        close();
        File saved = new File(screen.getFilesDir(), "Audio186288_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));

        open();
        assertTrue(run().contains(EXPAND));
        assertEquals(4, rows());
    }

    @Test
    public void refreshInTheMenuExpandsAgain() {
        open();
        run();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertNotNull(refreshSpinner());
        assertTrue(run().contains(EXPAND));
        assertNull(refreshSpinner());
        assertEquals(4, rows());
    }

    @Test
    public void withTheServerDownExpandingFailsAndStopsTheSpinner() {
        StreamServer.stop();
        open();
        step();
        assertNotNull(refreshSpinner());
        run();
        assertNull(refreshSpinner());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio186288_PlaylistManager.getStatus(screen));
        assertEquals(0, rows());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void tappingATrackPlaysItWithStateTitleTimesAndSeekBar() {
        open();
        run();
        row(2).performClick();
        run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertEquals(AudioService.PlayerState.Playing, audioService.getPlayerState());
        assertEquals("Remote track one", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("2:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(125000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseStopPreviousNextAndSeeking() {
        open();
        run();
        row(2).performClick();
        run();

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, audioService.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, audioService.getPlayerState());
        click(R.id.next);
        assertEquals(TRACK_TWO, audioService.getCurrentItem().url);
        assertEquals("Remote track two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(TRACK_ONE, audioService.getCurrentItem().url);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        idle();
        assertEquals(60, audioService.getCurrentPosition() / 1000);
        assertEquals("1:00", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, audioService.getPlayerState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedAcrossARestart() {
        open();
        run();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        close();

        open();
        run();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audioService.getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() {
        open();
        run();
        row(2).performClick();
        run();
        menu(R.id.share);
        assertEquals("Listening to Remote track one " + TRACK_ONE, sharedText());

        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Evening Drum", sharedText());
    }

    @Test
    public void goToCurrentTrack() {
        open();
        run();
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unplayableTrackShowsTheErrorText() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK_TWO), new IOException("no such track"));
        open();
        run();
        row(2).performClick();
        run();
        click(R.id.next);
        assertEquals("Unable to play Remote track two", text(R.id.track_title));
    }

    @Test
    public void trackInfoOfTheLiveStreamAnAssetAndARemoteFile() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Drummers");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK_ONE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Qosidah Online");
        open();
        run();

        Dialog info = trackInfo(1);
        // The stand-in server's status page names the sound it loops
        assertTrue(text(info, R.id.title_text).endsWith("tone"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        info.dismiss();

        info = trackInfo(0);
        assertEquals("Evening Drum", text(info, R.id.title_text));
        assertEquals("Drummers", text(info, R.id.artist_text));
        info.dismiss();

        info = trackInfo(2);
        assertEquals("Remote track one", text(info, R.id.title_text));
        assertEquals("Qosidah Online", text(info, R.id.album_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamWithTheServerDownShowsItsTitleAndDescription() throws Exception {
        open();
        run();
        StreamServer.stop();
        Dialog info = trackInfo(1);
        assertEquals("Qosidah Live", text(info, R.id.title_text));
        assertEquals("The live qosidah stream", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAndRefusesTheLiveStream() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        run();

        contextMenu(0, R.string.audio_context_menu_ringtone);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        run();
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }

        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
