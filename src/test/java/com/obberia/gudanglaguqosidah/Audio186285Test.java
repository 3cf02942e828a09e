/*
 * Drives the Audio186285 audio screen through ScreenHost's helpers, with Robolectric's shadow
 * player and metadata retriever standing behind the service. Each test opens the screen itself,
 * because some of them first set tags, permissions or stop the stream server. The tests check
 * playback and its controls, modes kept across a restart, sharing, errors and the track info
 * dialog. They also check the extras of the intents sent to SetRingtoneService, and that an
 * unreadable saved playlist is reported as an error.
 */
package com.obberia.gudanglaguqosidah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.SeekBar;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class Audio186285Test extends ScreenHost {

    /**
     * The screen's asset folder. The ringtone intent must carry it, and the test opens an asset
     * from it to learn that asset's offset.
     */
    private static final String FOLDER = "Audio186285/playlist_661201_568430_186285";

    /**
     * Hands ScreenHost the screen class that open() launches.
     */
    public Audio186285Test() {
        super(Audio186285.class);
    }

    @Test
    public void playlistShowsFromTheHomeList() {
        open();
        assertEquals("Qosidah Collection", screen.getTitle().toString());
        assertEquals(4, rows());
        assertEquals("Morning Chime", text(row(0), R.id.title));
        // Row 1 is an asset track, and its description comes from the playlist.
        assertEquals("A short drum roll stored in the app", text(row(1), R.id.description));
    }

    @Test
    public void tappingATrackPlaysItWithStateTitleTimesAndSeekBar() {
        open();
        tap(1);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        // The current item is read from the service, so the check covers the service and not just
        // the screen's label.
        assertEquals("Evening Drum", service.getCurrentItem().title);
        assertEquals("Evening Drum", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // After a second of play time the current label reads 0:01.
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeSkipRewindSeekAndStop() {
        open();
        tap(0);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        // Resuming keeps the same track as before the pause.
        assertEquals("Morning Chime", service.getCurrentItem().title);

        click(R.id.next);
        assertEquals("Evening Drum", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning Chime", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        // The label follows the drag at once, before any queued work runs.
        assertEquals("0:02", text(R.id.time_current));
        idle(100);
        // The position is read after 100 ms of play from 2000, so it lies between 2000 and 2500.
        assertTrue(service.getCurrentPosition() >= 2000 && service.getCurrentPosition() < 2500);

        // menu() must report the stop item as handled. Stopping resets the time to 0:00 and brings
        // back the play button.
        assertTrue(menu(R.id.stop));
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedAcrossARestart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The order is checked on the service's playlist itself.
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaylist().playbackOrder);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The menu replaces the one-track mode set by the button, and this later choice is the one
        // the restart must bring back.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        restart();
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_all));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaylist().playbackOrder);
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() {
        open();
        tap(3);
        menu(R.id.share);
        // A remote track is shared with its URL after the title.
        assertEquals("Listening to Qosidah on the Web " + REMOTE, shared());

        contextMenu(0, "Share");
        // An asset track without tags is shared by its title alone.
        assertEquals("Listening to Morning Chime", shared());
    }

    @Test
    public void goToCurrentTrackSaysNoTrackIsPlaying() {
        open();
        // With nothing playing, the item is still handled and explains itself in a toast.
        assertTrue(menu(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unplayableTrackShowsItsErrorText() {
        // Set before the screen opens, so the player throws as soon as this source is given.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("not found"));
        open();
        tap(3);
        assertEquals("Unable to play Qosidah on the Web", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void trackInfoOfTheLiveStreamAnAssetAndARemoteFile() throws Exception {
        // An asset's data source is named by its place in the app's package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset's start offset in the package is the key the transform names its data source
        // by, so these tags attach to Evening Drum only.
        AssetFileDescriptor drum = app.getAssets().openFd(FOLDER + "/evening_drum.ogg");
        DataSource asset = DataSource.toDataSource("asset@" + drum.getStartOffset());
        drum.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Drummer");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Rhythms");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Singer");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Online");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        open();

        // The live stream shows the current song in its title and the server's status, but no file
        // tags.
        Dialog info = trackInfo(2);
        assertEquals("Qosidah Stream\n\ntone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: "));
        assertNull(text(info, R.id.artist_text));

        // An asset shows its file tags and no stream status.
        info = trackInfo(1);
        assertEquals("Evening Drum", text(info, R.id.title_text));
        assertEquals("Drummer", text(info, R.id.artist_text));
        assertEquals("Rhythms", text(info, R.id.album_text));
        assertEquals("2016", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));

        // The remote file's tags are looked up by its URL.
        info = trackInfo(3);
        assertEquals("Qosidah on the Web", text(info, R.id.title_text));
        assertEquals("Web Singer", text(info, R.id.artist_text));
        assertEquals("Online", text(info, R.id.album_text));
        assertEquals("2017", text(info, R.id.year_text));
        assertEquals("A qosidah file on a web server", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamWithItsServerDownShowsTitleAndDescriptionOnly() throws Exception {
        // Stopped before the screen opens, so the dialog gets no status from the server.
        StreamServer.stop();
        open();
        Dialog info = trackInfo(2);
        assertEquals("Qosidah Stream", text(info, R.id.title_text));
        assertEquals("The live qosidah stream", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmAndRefusalForALiveStream() {
        // Storage is granted up front, so only the settings permission is asked for.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWritingSettings(false);
        open();

        // The app first asks to be let change system settings, then goes on from the settings screen
        contextMenu(0, "Set as ringtone");
        agreeToWriteSettings();
        // The intents handed on are returned, and the first one goes to SetRingtoneService with
        // the type, the item and the folder.
        Intent ringtone = run().get(0);
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Morning Chime", ((AudioItem) ringtone.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertEquals(FOLDER, ringtone.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));

        // With the permission held, each request starts the service at once, and contextMenu
        // returns the intents it started.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, contextMenu(1, "Set as notification sound").get(0)
                .getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals(RingtoneManager.TYPE_ALARM, contextMenu(3, "Set as alarm sound").get(0)
                .getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));

        // The live stream starts no intent, and the screen refuses it with a toast.
        assertTrue(contextMenu(2, "Set as alarm sound").isEmpty());
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void managerReportsAnUnreadableSavedListAsAnError() throws Exception {
        // Given the manager class, its action prefix and its file name, the helper makes the
        // manager load the list, and the status must then be ERROR_LOADING.
        loadUnreadablePlaylist(Audio186285_PlaylistManager.class, "com.obberia.gudanglaguqosidah.Audio186285.PlaylistManager.action.",
                "Audio186285_playlist.json");
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio186285_PlaylistManager.getStatus(app));
    }
}
