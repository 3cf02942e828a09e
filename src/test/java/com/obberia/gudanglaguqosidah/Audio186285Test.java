package com.obberia.gudanglaguqosidah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class Audio186285Test {

    private static final String FOLDER = "Audio186285/playlist_661201_568430_186285";
    private static final String REMOTE = "http://localhost:8765/track.mp3";

    private AudioService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
    }

    /** Opens the screen from the home list, as a user does */
    private Audio186285 open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int position = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(Audio186285.class.getName());
        ListView list = (ListView) home.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(position), position, position);
        Audio186285 screen = Robolectric.buildActivity(Audio186285.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        run();
        return screen;
    }

    /** Delivers the intents that the screen started to the audio service, as Android would */
    private void run() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = app.peekNextStartedService()) != null
                && intent.getComponent().getClassName().equals(AudioService.class.getName())) {
            app.getNextStartedService();
            service.onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A row of the list, scrolled into view */
    private static View row(Activity screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    private static void setCanWriteSettings(int mode) {
        shadowOf((AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), mode);
    }

    /** Long-presses a row and picks the entry of its context menu */
    private static void contextMenu(Activity screen, int index, int title) {
        row(screen, index).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        int i = 0;
        while (!items.getItem(i).toString().equals(screen.getString(title))) {
            i++;
        }
        shadowOf(menu).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The track info dialog of a row, once its background task is done */
    private static Dialog trackInfo(Activity screen, int index) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        contextMenu(screen, index, R.string.audio_context_menu_track_info);
        for (int i = 0; i < 250; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != before && dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no track info");
    }

    @Test
    public void playlistShowsFromTheHomeList() {
        Audio186285 screen = open();
        assertEquals("Qosidah Collection", screen.getTitle().toString());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Morning Chime", text(row(screen, 0), R.id.title));
        assertEquals("A short drum roll stored in the app", text(row(screen, 1), R.id.description));
    }

    @Test
    public void tappingATrackPlaysItWithStateTitleTimesAndSeekBar() {
        Audio186285 screen = open();
        row(screen, 1).performClick();
        run();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Evening Drum", service.getCurrentItem().title);
        assertEquals("Evening Drum", text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void controlsPauseResumeSkipRewindSeekAndStop() {
        Audio186285 screen = open();
        row(screen, 0).performClick();
        run();
        screen.findViewById(R.id.pause).performClick();
        run();
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        run();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Morning Chime", service.getCurrentItem().title);

        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals("Evening Drum", service.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Morning Chime", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        assertEquals("0:02", text(screen, R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(service.getCurrentPosition() >= 2000 && service.getCurrentPosition() < 2500);

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        run();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedAcrossARestart() {
        Audio186285 screen = open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaylist().playbackOrder);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        Audio186285 again = Robolectric.buildActivity(Audio186285.class).setup().get();
        run();
        android.view.Menu menu = shadowOf(again).getOptionsMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaylist().playbackOrder);
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() {
        Audio186285 screen = open();
        row(screen, 3).performClick();
        run();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Qosidah on the Web " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(screen, 0, R.string.audio_context_menu_share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Morning Chime", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysNoTrackIsPlaying() {
        Audio186285 screen = open();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unplayableTrackShowsItsErrorText() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("not found"));
        Audio186285 screen = open();
        row(screen, 3).performClick();
        run();
        assertEquals("Unable to play Qosidah on the Web", text(screen, R.id.track_title));
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void trackInfoOfTheLiveStreamAnAssetAndARemoteFile() throws Exception {
        StreamServer.start();
        // An asset's data source is named by its place in the app's package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor drum = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/evening_drum.ogg");
        DataSource asset = DataSource.toDataSource("asset@" + drum.getStartOffset());
        drum.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Drummer");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Rhythms");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Singer");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Online");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        Audio186285 screen = open();

        Dialog info = trackInfo(screen, 2);
        assertEquals("Qosidah Stream\n\ntone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: "));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        info = trackInfo(screen, 1);
        assertEquals("Evening Drum", text(info, R.id.title_text));
        assertEquals("Drummer", text(info, R.id.artist_text));
        assertEquals("Rhythms", text(info, R.id.album_text));
        assertEquals("2016", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        info = trackInfo(screen, 3);
        assertEquals("Qosidah on the Web", text(info, R.id.title_text));
        assertEquals("Web Singer", text(info, R.id.artist_text));
        assertEquals("Online", text(info, R.id.album_text));
        assertEquals("2017", text(info, R.id.year_text));
        assertEquals("A qosidah file on a web server", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamWithItsServerDownShowsTitleAndDescriptionOnly() throws Exception {
        StreamServer.stop();
        Audio186285 screen = open();
        Dialog info = trackInfo(screen, 2);
        assertEquals("Qosidah Stream", text(info, R.id.title_text));
        assertEquals("The live qosidah stream", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmAndRefusalForALiveStream() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio186285 screen = open();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // The app first asks to be let change system settings, then goes on from the settings screen
        contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        Intent ringtone = app.getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Morning Chime", ((AudioItem) ringtone.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertEquals(FOLDER, ringtone.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));

        contextMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                app.getNextStartedService().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        contextMenu(screen, 3, R.string.audio_context_menu_alarm_sound);
        assertEquals(RingtoneManager.TYPE_ALARM,
                app.getNextStartedService().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));

        contextMenu(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedService());
    }
}
