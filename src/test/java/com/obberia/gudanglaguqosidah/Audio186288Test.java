/*
 * Robolectric tests cover the Audio186288 screen from launch through playback, settings, sharing,
 * track info and setting sounds. The constructor gives ShadowMediaPlayer durations for the two
 * remote URLs, so shown times and seek bar limits have real values to check. The lifecycle tests
 * call start and match the intents from step and run against LOAD and EXPAND; the other tests open
 * the screen first. Several expected strings are read from resources, so those checks follow the
 * app's text rather than fixed wording.
 */
package com.obberia.gudanglaguqosidah;

import android.Manifest;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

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
public class Audio186288Test extends ScreenHost {

    /**
     * Full action names; the unreadable-list test strips LOAD to get back the common prefix.
     */
    private static final String LOAD = "com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.obberia.gudanglaguqosidah.Audio186288.PlaylistManager.action.EXPAND";
    /**
     * Second remote entry, reached by next from REMOTE. It gets its own duration and, in one test,
     * a playback failure.
     */
    private static final String TRACK_TWO = "http://localhost:8765/track2.mp3";

    public Audio186288Test() {
        super(Audio186288.class);
        // 125000 ms is 2 minutes 5 seconds, shown as 2:05. The second argument is a preparation
        // delay of 0, so prepare finishes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(125000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_TWO), new ShadowMediaPlayer.MediaInfo(90000, 0));
    }

    @Test
    public void firstStartExpandsThePlaylistThroughItsManagerAndSavesIt() {
        start();
        assertEquals(LOAD, step().getAction());
        // No saved playlist: the manager answers PLAYLIST_NOT_LOADED and the screen expands
        assertNotNull(spinner());
        // No saved playlist exists, so EXPAND must follow the first LOAD.
        assertTrue(actions(run()).contains(EXPAND));

        assertNull(spinner());
        assertEquals(PlaylistStatus.SAVED, Audio186288_PlaylistManager.getStatus(screen));
        // length greater than 0, rather than exists, checks that something was actually written.
        assertTrue(new File(screen.getFilesDir(), "Audio186288_playlist.json").length() > 0);
        assertEquals(4, rows());
        // Here the asset row is Evening Drum, then the live stream, then the remote tracks.
        assertEquals("Evening Drum", text(row(0), R.id.title));
        assertEquals("Qosidah Live", text(row(1), R.id.title));
        assertEquals("Remote track one", text(row(2), R.id.title));
    }

    @Test
    public void nextStartLoadsTheSavedPlaylist() {
        open();
        close();
        // The server is stopped after the first run, so the second start can succeed only from the
        // saved file; an EXPAND would have failed.
        StreamServer.stop();

        start();
        List<String> actions = actions(run());
        assertTrue(actions.contains(LOAD));
        assertFalse(actions.contains(EXPAND));
        assertEquals(4, rows());
    }

    @Test
    public void savedPlaylistOlderThanADayIsExpandedAgain() throws Exception {
        open();
        close();
        // Ageing the file past a day makes the next start expand even though a saved list exists.
        ageSavedPlaylist("Audio186288_playlist.json");

        start();
        assertTrue(actions(run()).contains(EXPAND));
        assertEquals(4, rows());
    }

    @Test
    public void refreshInTheMenuExpandsAgain() {
        open();
        // clickMenuItem returns whether the screen handled the item, so false would mean refresh
        // was ignored.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertNotNull(spinner());
        assertTrue(actions(run()).contains(EXPAND));
        assertNull(spinner());
        assertEquals(4, rows());
    }

    @Test
    public void withTheServerDownExpandingFailsAndStopsTheSpinner() {
        // start then step delivers only LOAD, so the spinner is up before run lets the failing
        // EXPAND finish. The screen must then stay open with zero rows.
        StreamServer.stop();
        start();
        step();
        assertNotNull(spinner());
        run();
        assertNull(spinner());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio186288_PlaylistManager.getStatus(screen));
        assertEquals(0, rows());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void managerReportsAnUnreadableSavedListAndAnExpandCancelledBeforeItRuns() throws Exception {
        // LOAD with "LOAD" removed is the shared action prefix the helper needs.
        loadUnreadablePlaylist(Audio186288_PlaylistManager.class, LOAD.replace("LOAD", ""), "Audio186288_playlist.json");
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio186288_PlaylistManager.getStatus(app));
        open();
        refreshCancelledBeforeItRuns(Audio186288_PlaylistManager.class);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio186288_PlaylistManager.getStatus(app));
    }

    @Test
    public void tappingATrackPlaysItWithStateTitleTimesAndSeekBar() {
        open();
        // Row 2 is REMOTE with the 125000 ms duration. After idling 1500 ms the time reads 0:01,
        // because the seconds are truncated.
        tap(2);
        idle(1500);

        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Remote track one", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("2:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar maximum is the duration in milliseconds, not seconds.
        assertEquals(125000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseStopPreviousNextAndSeeking() {
        open();
        tap(2);

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        click(R.id.next);
        // Next goes to row 3, which is TRACK_TWO, and prev goes back to REMOTE; both are checked
        // by the item's URL.
        assertEquals(TRACK_TWO, service.getCurrentItem().url);
        assertEquals("Remote track two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(REMOTE, service.getCurrentItem().url);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // 60000 ms is one minute, so the time reads 1:00. The position is divided by 1000 because
        // the track is playing and may be a few ms past 60000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        idle(0);
        assertEquals(60, service.getCurrentPosition() / 1000);
        assertEquals("1:00", text(R.id.time_current));

        assertTrue(menu(R.id.stop));
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedAcrossARestart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The first repeat click gives ONE_TRACK; the menu then sets ALL_TRACKS, and that value
        // must survive the restart.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTrue(menu(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        restart();
        // Both the service and the checked menu items must match the choices made before the
        // restart.
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_all));
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() {
        open();
        tap(2);
        assertTrue(menu(R.id.share));
        assertEquals("Listening to Remote track one " + REMOTE, shared());

        // Row 0 is an asset, so no URL follows its title.
        contextMenu(0, "Share");
        assertEquals("Listening to Evening Drum", shared());
    }

    @Test
    public void goToCurrentTrack() {
        open();
        assertTrue(menu(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unplayableTrackShowsTheErrorText() {
        // Only TRACK_TWO fails, so row 2 plays REMOTE normally and the error shows after next
        // moves to row 3.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK_TWO), new IOException("no such track"));
        open();
        tap(2);
        click(R.id.next);
        assertEquals("Unable to play Remote track two", text(R.id.track_title));
    }

    @Test
    public void trackInfoOfTheLiveStreamAnAssetAndARemoteFile() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Drummers");
        // Only an album is registered for REMOTE, which is why its artist reads null further down.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Qosidah Online");
        open();

        Dialog info = trackInfo(1);
        // The stand-in server's status page names the sound it loops
        assertTrue(text(info, R.id.title_text).endsWith("tone"));
        // Only the start of the status text is fixed; the rest of it varies.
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
        // The server is stopped after open, so the list has loaded and only the stream status is
        // missing.
        StreamServer.stop();
        Dialog info = trackInfo(1);
        assertEquals("Qosidah Live", text(info, R.id.title_text));
        assertEquals("The live qosidah stream", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAndRefusesTheLiveStream() {
        // Both write permissions are granted. Here each type is checked through the system default
        // URI rather than through files.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();

        contextMenu(0, "Set as ringtone");
        contextMenu(0, "Set as notification sound");
        contextMenu(0, "Set as alarm sound");
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }

        // Row 1 is the live stream. The toast is a format string filled with the sound's name, so
        // the expected text is built the same way.
        contextMenu(1, "Set as alarm sound");
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
