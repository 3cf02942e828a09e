/*
 * Robolectric tests check the Audio187 screen family member Audio186287 together with its playlist
 * manager, which the screen reaches through intents whose actions begin with PM. No setUp opens
 * the screen here. The lifecycle tests call start and then take intents from step, one at a time,
 * or from run, all the rest, checking the spinner and the actions in between. The other tests call
 * open first. They then cover playback, the paused-time blink, shuffle and repeat, sharing, track
 * info and the ringtone context menu, stopping StreamServer where the network must fail.
 */
package com.obberia.gudanglaguqosidah;

import android.app.Dialog;
import android.content.Intent;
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
public class Audio186287Test extends ScreenHost {

    /**
     * Common start of the manager's action names; tests append LOAD or EXPAND to compare with an
     * intent's action.
     */
    private static final String PM = "com.obberia.gudanglaguqosidah.Audio186287.PlaylistManager.action.";

    public Audio186287Test() {
        super(Audio186287.class);
    }

    @Test
    public void firstStartExpandsTheListThroughItsManagerAndSavesIt() {
        start();
        // No saved playlist: the screen asks for EXPAND and the spinner runs until EXPANDED
        assertEquals(PM + "LOAD", step().getAction());
        assertNotNull(spinner());
        // EXPAND comes among the later intents, and the spinner is gone once they have all run.
        assertTrue(actions(run()).contains(PM + "EXPAND"));
        assertNull(spinner());

        // Rows follow the expanded list: the asset, the live stream, then two remote tracks.
        assertEquals(Arrays.asList("Morning Chime", "Qosidah Live", "Remote track one", "Remote track two"),
                Arrays.asList(text(row(0), R.id.title), text(row(1), R.id.title), text(row(2), R.id.title),
                        text(row(3), R.id.title)));
        // Expanding ends with a save, so the status is SAVED and the JSON file exists in the files
        // directory.
        assertEquals(PlaylistStatus.SAVED, Audio186287_PlaylistManager.getStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio186287_playlist.json").exists());
    }

    @Test
    public void nextStartLoadsTheSavedList() {
        // Open and close leave a saved list behind, so the second start finds it and never sends
        // EXPAND.
        open();
        close();
        start();
        List<String> actions = actions(run());
        // LOAD must be the very first intent the screen sends.
        assertEquals(PM + "LOAD", actions.get(0));
        assertFalse(actions.contains(PM + "EXPAND"));
        assertEquals(4, rows());
    }

    @Test
    public void savedListOlderThanADayIsExpandedAgain() throws Exception {
        open();
        close();
        // Ageing the file makes it more than a day old, so the screen loads it and then expands
        // again.
        ageSavedPlaylist("Audio186287_playlist.json");
        start();
        List<String> actions = actions(run());
        // indexOf returns -1 for a missing action, so a missing EXPAND also fails, because LOAD's
        // index is at least 0.
        assertTrue(actions.indexOf(PM + "LOAD") < actions.indexOf(PM + "EXPAND"));
        assertEquals(4, rows());
    }

    @Test
    public void refreshInTheMenuExpandsAgain() {
        open();
        // Refresh skips LOAD: EXPAND is the first intent run, and the spinner shows while it
        // waits.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(spinner());
        assertEquals(PM + "EXPAND", run().get(0).getAction());
        assertNull(spinner());
    }

    @Test
    public void serverDownStopsTheSpinnerOnErrorExpanding() {
        // The server is stopped before open, so the first expand fails. The spinner must still
        // stop, the status is ERROR_EXPANDING and the list stays empty.
        StreamServer.stop();
        open();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio186287_PlaylistManager.getStatus(screen));
        assertNull(spinner());
        assertEquals(0, rows());
    }

    @Test
    public void managerReportsAnUnreadableSavedListAndAnExpandCancelledBeforeItRuns() throws Exception {
        // The manager first runs alone on an unreadable saved file. Then, with the screen open, a
        // refresh cancelled before it runs must leave CANCELLED_EXPANDING.
        loadUnreadablePlaylist(Audio186287_PlaylistManager.class, PM, "Audio186287_playlist.json");
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio186287_PlaylistManager.getStatus(app));
        open();
        refreshCancelledBeforeItRuns(Audio186287_PlaylistManager.class);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio186287_PlaylistManager.getStatus(app));
    }

    @Test
    public void tappingATrackPlaysIt() {
        open();
        // Row 0 is the three-second asset, so time_total reads 0:03 and the seek bar maximum is
        // 3000 ms.
        tap(0);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Morning Chime", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // One second of clock time moves the current time to 0:01.
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void controlsPauseStopMoveAndSeek() {
        open();
        tap(0);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // This seek happens while paused, so the position stays exactly at 2000 and equals is used
        // rather than >=.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle(0);
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        click(R.id.next);
        // Next from the asset lands on row 1, the live stream, and the check reads the service's
        // current item rather than a view.
        assertEquals("Qosidah Live", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning Chime", service.getCurrentItem().title);

        // Stop leaves the title view empty.
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void pausedTimeBlinksOnlyWhileTheScreenIsShown() {
        open();
        tap(0);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // With the activity paused and stopped, the paused time must keep its visibility through
        // 500 ms.
        controller.pause().stop();
        int shown = time.getVisibility();
        idle(500);
        assertEquals(shown, time.getVisibility());

        // After restart and resume, run lets the queued work finish before the blink is measured
        // again.
        controller.restart().resume();
        run();
        shown = time.getVisibility();
        idle(500);
        // The new visibility is compared with the value sampled just before, so the check passes
        // whichever phase of the blink it starts in.
        assertTrue(shown != time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreRememberedAcrossARestart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // After the restart, the menu state must come from the stored settings, and repeat was
        // ALL_TRACKS, so one click turns it off.
        restart();
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_all));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() {
        open();
        menu(R.id.share);
        // With nothing played, the menu share uses a general text with no track title and no URL.
        assertEquals("Listening to Gudang Lagu Qosidah", shared());
        // The context menu shares the row it was opened on; row 2 is remote, so its URL follows
        // the title, and once it is tapped the menu gives the same text.
        contextMenu(2, "Share");
        assertEquals("Listening to Remote track one " + REMOTE, shared());
        tap(2);
        menu(R.id.share);
        assertEquals("Listening to Remote track one " + REMOTE, shared());
    }

    @Test
    public void goToCurrentTrack() {
        open();
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unplayableTrackShowsItsError() {
        // The failure is registered before open, so it is in place when row 2, which plays REMOTE,
        // is tapped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("no such track"));
        open();
        tap(2);
        assertEquals("Unable to play Remote track one", text(R.id.track_title));
    }

    @Test
    public void trackInfoOfTheStreamAnAssetAndARemoteFile() throws Exception {
        // Remote metadata is registered for REMOTE with an empty header map, while the asset is
        // keyed by the name the descriptor transform returns.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Chimers");
        open();
        Dialog dialog = trackInfo(1);
        // The live stream's title joins the row title and the stream title with a blank line.
        assertEquals("Qosidah Live\n\ntone", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online"));
        dialog.cancel();

        dialog = trackInfo(0);
        assertEquals("Morning Chime", text(dialog, R.id.title_text));
        assertEquals("A short chime that comes with the app", text(dialog, R.id.description_text));
        assertEquals("Chimers", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        dialog.cancel();

        dialog = trackInfo(2);
        assertEquals("Remote track one", text(dialog, R.id.title_text));
        assertEquals("Ann", text(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoOfTheStreamWithTheServerDown() throws Exception {
        open();
        // The server is stopped only after open, so the list has already expanded; only the track
        // info call sees the server down.
        StreamServer.stop();
        Dialog dialog = trackInfo(1);
        assertEquals("Qosidah Live", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmButNotALiveStream() {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // The titles and types line up by index, so pass i checks that menu item i starts
        // SetRingtoneService with type i and the row's item.
        String[] titles = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            // Only the started intent is checked here; the test does not run SetRingtoneService.
            Intent intent = contextMenu(0, titles[i]).get(0);
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            assertEquals(types[i], intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
            assertEquals("Morning Chime", ((AudioItem) intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        }
        // Row 1 is the live stream, so no intent is started and a toast is shown.
        assertTrue(contextMenu(1, "Set as ringtone").isEmpty());
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
    }
}
