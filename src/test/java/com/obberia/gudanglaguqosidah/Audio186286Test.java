/*
 * Robolectric tests drive the Audio186286 screen through helpers from ScreenHost and check two
 * things: what the user sees and what the AudioService reports. setUp opens the screen, so every
 * test starts with the four-row playlist already loaded. Tests then tap rows, click buttons and
 * pick menu or context-menu items, and they idle the main looper so that timed updates run. Shadow
 * player and metadata entries are added before the action that reads them. One test stops
 * StreamServer to see track info without stream status.
 */
package com.obberia.gudanglaguqosidah;

import android.Manifest;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import streamserver.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric so that Android views, toasts and media players are shadowed inside the
 * JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio186286Test extends ScreenHost {

    public Audio186286Test() {
        super(Audio186286.class);
    }

    @Before
    public void setUp() {
        // Every test below begins with the screen already open, so none of them calls open itself.
        open();
    }

    @Test
    public void showsThePlaylistAndPlaysTheTrackTapped() {
        assertEquals(4, rows());
        assertEquals("Morning Chime", text(row(0), R.id.title));
        assertEquals("The live qosidah stream", text(row(2), R.id.description));

        // Row 1 is a three-second track, so the checks expect 0:03 as the total and 3000 ms as the
        // seek bar maximum.
        tap(1);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Evening Drum", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        assertTrue(seekBar.isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Advancing the clock by 1000 ms lets the progress updates run, so the current time reads
        // 0:01.
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void playPauseStopPreviousNextAndSeek() {
        tap(0);
        // Pause and play swap which of the two buttons is visible, so each click is checked
        // against both the service state and the visible button.
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());

        // Next from row 0 lands on row 1 and prev returns to row 0, which shows that playback
        // order follows row order here.
        click(R.id.next);
        assertEquals("Evening Drum", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Chime", text(R.id.track_title));

        // The user drags the seek bar to 2 s
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser set to true is what the screen takes as a user seek;
        // 2000 ms in a 3000 ms track reads 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle(0);
        assertEquals("0:02", text(R.id.time_current));
        // The check uses >= rather than equals because the track is playing again after the play
        // click, so the position may already be past 2000.
        assertTrue(service.getCurrentPosition() >= 2000);

        // Stop clears the title and resets the shown time to 0:00 instead of keeping the last
        // position.
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() {
        // Shuffle and repeat are first set from the indicator buttons, then repeat is changed
        // again from the menu, so the restart checks that the last choice from either path is the
        // one stored.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // After the restart, both the checked menu items and the service's playback order must
        // come from the stored settings.
        restart();
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_all));
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        // Repeat was ALL_TRACKS before the restart, and one more click turns it off.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheCurrentTrackAndOneTrack() {
        // Row 3 is the remote track, so the share text from the menu ends with its URL.
        tap(3);
        menu(R.id.share);
        assertEquals("Listening to Remote Qosidah " + REMOTE, shared());
        contextMenu(0, "Share");
        // An asset's URL means nothing to others, so it is left out
        assertEquals("Listening to Morning Chime", shared());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        // Nothing has been tapped yet, so there is no current track to go to.
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnplayableTrackShowsTheServiceError() {
        // The shadow player throws this IOException when REMOTE is set as the data source, so the
        // service ends Stopped and the title view shows the error text instead of the track name.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("not found"));
        tap(3);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("Unable to play Remote Qosidah", text(R.id.track_title));
    }

    @Test
    public void trackInfoOfTheLiveStreamAnAssetAndARemoteFile() throws InterruptedException {
        // The host's media tags; the app's assets are opened as file descriptors
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The asset's artist is keyed by the same "asset" name that the transform returns, and the
        // remote album is keyed by its URL.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Qosidah Group");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Qosidah Album");

        Dialog info = trackInfo(2);
        // For the live stream, the title text is the row title and a title taken from the stream,
        // separated by a blank line.
        assertEquals("Qosidah Live\n\ntone", text(info, R.id.title_text));
        // The listener count is not fixed, so only the prefix of the text is checked.
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: "));
        info.cancel();
        info = trackInfo(0);
        assertEquals("Qosidah Group", text(info, R.id.artist_text));
        // Only the live stream gets stream status text; for an asset the view reads null.
        assertEquals(null, text(info, R.id.shoutcast_text));
        info.cancel();
        info = trackInfo(3);
        assertEquals("Qosidah Album", text(info, R.id.album_text));
        assertEquals("A qosidah track from the web", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamWithTheServerDown() throws InterruptedException {
        // With the server down, the dialog falls back to the row's own title and description and
        // shows no status.
        StreamServer.stop();
        Dialog info = trackInfo(2);
        assertEquals("Qosidah Live", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals("The live qosidah stream", text(info, R.id.description_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmButNotALiveStream() {
        // The write permission is granted first; soundSet then checks each sound by public
        // directory, file name and ringtone type.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, "Set as ringtone");
        contextMenu(1, "Set as notification sound");
        contextMenu(0, "Set as alarm sound");
        assertTrue(soundSet(Environment.DIRECTORY_RINGTONES, "morning_chime.ogg", RingtoneManager.TYPE_RINGTONE));
        // Row 1 was sent to notifications, so its file is the one expected there.
        assertTrue(soundSet(Environment.DIRECTORY_NOTIFICATIONS, "evening_drum.ogg", RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(soundSet(Environment.DIRECTORY_ALARMS, "morning_chime.ogg", RingtoneManager.TYPE_ALARM));

        // The live stream is refused in the menu itself, so no intent is started and a toast
        // explains why.
        assertTrue(contextMenu(2, "Set as ringtone").isEmpty());
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void managerReportsAnUnreadableSavedListAsAnError() throws Exception {
        // The helper gets the manager class, its action prefix and the saved file name; readStatus
        // must then report ERROR_LOADING.
        loadUnreadablePlaylist(Audio186286_PlaylistManager.class, "com.obberia.gudanglaguqosidah.Audio186286.PlaylistManager.action.",
                "Audio186286_playlist.json");
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio186286_PlaylistManager.readStatus(app));
    }
}
