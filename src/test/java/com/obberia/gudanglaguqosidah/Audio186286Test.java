package com.obberia.gudanglaguqosidah;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import streamserver.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio186286Test {

    static final String REMOTE = "http://localhost:8765/track.mp3";

    private Application app;
    private AudioService service;
    private ActivityController<Audio186286> controller;
    private Audio186286 screen;
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StreamServer.start();
        // The host's media: every track lasts 3 s and is ready 0.1 s after it is asked for
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        startScreen();
    }

    /** Opens the screen from the home list, as the user does */
    private void startScreen() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);
        int position = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(Audio186286.class.getName());
        list.performItemClick(list.getChildAt(position), position, position);
        controller = Robolectric.buildActivity(Audio186286.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Android's part: the services get the intents the screen started them with */
    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
        }
        idle(200);
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        idle(0);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    private void tap(int index) {
        row(index).performClick();
        runServices();
    }

    @Test
    public void showsThePlaylistAndPlaysTheTrackTapped() {
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Morning Chime", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("The live qosidah stream", ((TextView) row(2).findViewById(R.id.description)).getText().toString());

        tap(1);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Evening Drum", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        assertTrue(seekBar.isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void playPauseStopPreviousNextAndSeek() {
        tap(0);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());

        click(R.id.next);
        assertEquals("Evening Drum", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Chime", text(R.id.track_title));

        // The user drags the seek bar to 2 s
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle(0);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(service.getCurrentPosition() >= 2000);

        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    private boolean checked(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id).isChecked();
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        controller.pause().stop().destroy();
        startScreen();
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_all));
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    /** Long-presses the row and picks the context menu's entry with that title */
    private void contextMenu(int index, String title) {
        row(index).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                idle(0);
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesTheCurrentTrackAndOneTrack() {
        tap(3);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote Qosidah " + REMOTE, sharedText());
        contextMenu(0, "Share");
        // An asset's URL means nothing to others, so it is left out
        assertEquals("Listening to Morning Chime", sharedText());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnplayableTrackShowsTheServiceError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("not found"));
        tap(3);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("Unable to play Remote Qosidah", text(R.id.track_title));
    }

    /** Opens the track info of a row and waits (5 s at most) for its task to show the dialog */
    private Dialog trackInfo(int index) throws InterruptedException {
        screen.showingTrackInfo = false;
        contextMenu(index, "Track info");
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfTheLiveStreamAnAssetAndARemoteFile() throws InterruptedException {
        // The host's media tags; the app's assets are opened as file descriptors
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Qosidah Group");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Qosidah Album");

        Dialog info = trackInfo(2);
        assertEquals("Qosidah Live\n\ntone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: "));
        info.dismiss();
        info = trackInfo(0);
        assertEquals("Qosidah Group", text(info, R.id.artist_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        info.dismiss();
        info = trackInfo(3);
        assertEquals("Qosidah Album", text(info, R.id.album_text));
        assertEquals("A qosidah track from the web", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamWithTheServerDown() throws InterruptedException {
        StreamServer.stop();
        Dialog info = trackInfo(2);
        assertEquals("Qosidah Live", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals("The live qosidah stream", text(info, R.id.description_text));
    }

    private boolean soundSet(String folder, String name, int type) {
        return new File(Environment.getExternalStoragePublicDirectory(folder), name).length() > 0
                && RingtoneManager.getActualDefaultRingtoneUri(app, type) != null;
    }

    @Test
    public void setsRingtoneNotificationAndAlarmButNotALiveStream() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        contextMenu(0, "Set as ringtone");
        contextMenu(1, "Set as notification sound");
        contextMenu(0, "Set as alarm sound");
        runServices();
        assertTrue(soundSet(Environment.DIRECTORY_RINGTONES, "morning_chime.ogg", RingtoneManager.TYPE_RINGTONE));
        assertTrue(soundSet(Environment.DIRECTORY_NOTIFICATIONS, "evening_drum.ogg", RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(soundSet(Environment.DIRECTORY_ALARMS, "morning_chime.ogg", RingtoneManager.TYPE_ALARM));

        contextMenu(2, "Set as ringtone");
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
