/*
 * Drives the Audio186284 audio screen through ScreenHost's helpers: open, tap a row, click a
 * control, pick a menu or context menu item, then read the screen and the player service.
 * Robolectric's shadow media player and metadata retriever supply playback and tags, and the test
 * stream server supplies the live stream's status. The tests cover playback controls, shuffle and
 * repeat kept across a restart, sharing, errors, the track info dialog and ringtones after the
 * permission prompts. They also cover the playlist manager service, whose save, load and expand
 * steps are checked by the broadcasts they send.
 */
package com.obberia.gudanglaguqosidah;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import streamserver.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Extends ScreenHost for its helpers and for the screen, service and app fields that each
 * assertion reads.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio186284Test extends ScreenHost {

    /**
     * Hands ScreenHost the screen class that open() launches.
     */
    public Audio186284Test() {
        super(Audio186284.class);
    }

    /**
     * Every test begins with the screen already open, so its playlist is shown and the service is
     * reachable before the first step.
     */
    @Before
    public void setUp() {
        open();
    }

    @Test
    public void showsThePlaylistAndPlaysTheTrackTapped() {
        // The playlist has four rows, which later tests rely on: two asset tracks at 0 and 1, the
        // live stream at 2 and a remote file at 3.
        assertEquals(4, rows());
        assertEquals("Morning Chime", text(row(0), R.id.title));
        assertEquals("The live stream", text(row(2), R.id.description));

        tap(1);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Evening Drum", text(R.id.track_title));
        // The total is the player's duration of 3000 ms. 3000 / 1000 gives 3 s, which formats as
        // 0:03, and the seek bar's maximum is the same 3000 ms.
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        assertTrue(seekBar.isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // After a second of play time the current label reads 1000 ms, that is 0:01, and the bar
        // has moved at least that far.
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);
    }

    @Test
    public void playPauseStopPreviousNextAndSeek() {
        tap(0);
        // Pausing must change both the service state and the buttons: play becomes visible in
        // place of pause.
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());

        click(R.id.next);
        assertEquals("Evening Drum", text(R.id.track_title));
        // In sequential order, next moves the playlist index from 0 to 1, and prev brings it back.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals("Morning Chime", text(R.id.track_title));

        // The user drags the seek bar to 2 s
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Passing true as fromUser marks the change as a drag by the user, not as an update from
        // the progress timer.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        // Running the queued work lets the seek reach the player before its position is read.
        idle(0);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(service.getCurrentPosition() >= 2000);

        // Stopping clears the track title and resets the current time to 0:00.
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    /**
     * Gives the drawable resource the repeat button was last set from, so a test can tell the
     * one-track icon from the plain one.
     */
    private int repeatIcon() {
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        return shadowOf(repeat.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreRemembered() {
        // Each button press changes its mode and announces the new one in a toast. The service's
        // order and repeat mode must match afterwards.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The screen is built anew, so both modes must come back from what was saved: in the
        // menu's checked items and in the repeat icon.
        restart();
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_single));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());

        // The button cycles through the repeat modes, and two more presses from one-track reach
        // off, with the plain icon again.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());

        // Menu items set a mode directly instead of cycling. The next restart must restore shuffle
        // off and repeat all.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        restart();
        assertTrue(checked(R.id.shuffle_mode_off));
        assertTrue(checked(R.id.repeat_mode_all));
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaybackOrder());
    }

    @Test
    public void sharesTheCurrentTrackAndOneTrack() {
        tap(3);
        menu(R.id.share);
        // A remote track is shared with its URL after the title.
        assertEquals("Listening to Remote Track " + REMOTE, shared());

        // The share text reads the item's own artist and year fields, so setting them here is
        // enough to make them appear in parentheses.
        AudioItem drum = service.getPlaylist().getItem(1);
        drum.artist = "Sample Drum";
        drum.year = "2016";
        // The context menu of row 1 is opened and its item is picked by the label shown.
        contextMenu(1, "Share");
        // An asset's URL means nothing to others, so it is left out
        assertEquals("Listening to Evening Drum (Sample Drum, 2016)", shared());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        // Nothing has been tapped yet, so there is no current track to scroll to.
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnplayableTrackShowsTheServiceError() {
        // The shadow player throws when given this data source. The service must end Stopped, and
        // the title line shows the error text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("not found"));
        tap(3);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("Unable to play Remote Track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // A failed track must not block the next one: tapping an asset afterwards plays it
        // normally.
        tap(0);
        assertEquals("Morning Chime", text(R.id.track_title));
    }

    @Test
    public void trackInfoOfTheLiveStreamAnAssetAndARemoteFile() throws Exception {
        // For the live stream the dialog queries the stream server. The title gains the current
        // song after a blank line, and the status lists listeners, the listener limit and the
        // bitrate.
        Dialog info = trackInfo(2);
        assertEquals("Qosidah Radio\n\ntone", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        // The listener count is not fixed, so only the start and the end of the status are
        // checked.
        assertTrue(status, status.startsWith("Stream is online\nListeners: "));
        assertTrue(status, status.endsWith("\nMaximum listeners: 32\nBitrate: 128 kbps"));
        assertEquals("The live stream", text(info, R.id.description_text));
        // A live stream has no file tags, so its artist field reads null.
        assertNull(text(info, R.id.artist_text));
        // Each dialog is closed before the next one opens.
        info.cancel();

        // The host's media tags; the app's assets are opened as file descriptors
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The transform names every asset descriptor "asset", so these tags apply to any asset.
        // The remote file's tags are keyed by its URL.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Choir");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");

        info = trackInfo(0);
        assertEquals("Morning Chime", text(info, R.id.title_text));
        assertEquals("Sample Choir", text(info, R.id.artist_text));
        assertEquals("2017", text(info, R.id.year_text));
        // No album tag was given for the asset, so album_text reads null.
        assertNull(text(info, R.id.album_text));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The remote file's dialog shows its album tag and the playlist description, but no
        // artist, since none was set.
        info = trackInfo(3);
        assertEquals("Remote Track", text(info, R.id.title_text));
        assertEquals("Remote Album", text(info, R.id.album_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("A track on the web", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamWithTheServerDown() throws Exception {
        // With the server stopped, the dialog falls back to the playlist's title and description
        // and shows no stream status.
        StreamServer.stop();
        Dialog info = trackInfo(2);
        assertEquals("Qosidah Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("The live stream", text(info, R.id.description_text));
    }

    @Test
    public void setsRingtoneOnceTheUserAllowsItNotificationAndAlarmButNotALiveStream() {
        // The app starts without leave to change system settings, so the first ringtone request
        // goes through the settings screen.
        allowWritingSettings(false);
        contextMenu(0, "Set as ringtone");
        // The user allows it on that screen, and the screen then asks for storage.
        agreeToWriteSettings();
        // Then the storage permission is asked for, and granted
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer the request itself, so the handler is called as Android
        // would call it once the user grants the permission.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The intents started so far are handed to their services, and the ringtone is written and
        // set there.
        run();
        assertTrue(soundSet(Environment.DIRECTORY_RINGTONES, "morning_chime.ogg", RingtoneManager.TYPE_RINGTONE));

        // Once both permissions are held, no further prompt comes and the sound is set at once.
        contextMenu(1, "Set as notification sound");
        assertTrue(soundSet(Environment.DIRECTORY_NOTIFICATIONS, "evening_drum.ogg", RingtoneManager.TYPE_NOTIFICATION));
        contextMenu(3, "Set as alarm sound");
        assertTrue(soundSet(Environment.DIRECTORY_ALARMS, "track.mp3", RingtoneManager.TYPE_ALARM));

        // The live stream starts no intent, and the screen refuses it with a toast.
        assertTrue(contextMenu(2, "Set as alarm sound").isEmpty());
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Prefix of the manager's actions and broadcasts. EXTRA, unlike it, has no screen name in it.
     */
    static final String MANAGER = "com.obberia.gudanglaguqosidah.Audio186284.PlaylistManager.";
    static final String EXTRA = "com.obberia.gudanglaguqosidah.PlaylistManager.extra.";

    /**
     * An explicit intent to the manager service, with the given action and the name of the file
     * the playlist is kept in.
     */
    private Intent managerIntent(String action) {
        return new Intent(MANAGER + "action." + action, null, app, Audio186284_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio186284_playlist.json");
    }

    /** Android's part: the manager handles the intent; returns the actions it broadcast */
    private List<String> runManager(Intent intent) {
        // The shadow's list of sent broadcasts is cleared first, so only those this intent causes
        // are counted.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        sent.clear();
        hand(intent);
        idle(0);
        List<String> actions = new ArrayList<String>();
        for (Intent broadcast : sent) {
            // Each broadcast becomes its short action name, plus its STATUS extra when present,
            // for example "PLAYLIST_NOT_LOADED STALE".
            actions.add(broadcast.getAction().replace(MANAGER + "broadcast.", "")
                    + (broadcast.hasExtra(EXTRA + "STATUS") ? " " + broadcast.getStringExtra(EXTRA + "STATUS") : ""));
        }
        return actions;
    }

    @Test
    public void managerSavesAndLoadsFreshStaleAndMissingPlaylists() throws InterruptedException {
        // The manager works on one static current playlist, and SAVE writes the service's playlist
        // to the file.
        Audio186284_PlaylistManager.setCurrentPlaylist(service.getPlaylist());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), runManager(managerIntent("SAVE")));
        assertEquals(PlaylistStatus.SAVED, Audio186284_PlaylistManager.getStatus(app));

        // Cleared so the playlist seen after LOAD can only have come from the file.
        Audio186284_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), runManager(managerIntent("LOAD")));
        Playlist loaded = Audio186284_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, loaded.size());
        // The asset folder is saved and loaded with the playlist.
        assertEquals("Audio186284/playlist_661201_568430_186284", loaded.folder);
        // A copy just loaded, with no age limit given, counts as FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio186284_PlaylistManager.getStatus(app));

        // A saved copy older than the age asked for is stale
        Thread.sleep(10);
        // Cleared so the next started service is the one the stale load leads to. The copy is at
        // least 10 ms old, which is over the 5 ms limit, so it is STALE.
        shadowOf(app).clearStartedServices();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
                runManager(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L)));
        // The screen then asks for the playlist to be expanded anew
        assertEquals(MANAGER + "action.EXPAND", shadowOf(app).getNextStartedService().getAction());

        // Once the file is deleted, LOAD reports NOT_FOUND.
        app.deleteFile("Audio186284_playlist.json");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), runManager(managerIntent("LOAD")));
    }

    @Test
    public void managerExpandsAnM3uEntryAndSavesTheResult() {
        // Repeat all is set first so the expanded playlist can be checked to carry it.
        menu(R.id.repeat_mode_all);
        // With no saved playlist the screen asks for its playlist to be expanded
        shadowOf(app).clearStartedServices();
        // No playlist file exists yet in this test, so the load fails and the screen starts
        // EXPAND.
        runManager(managerIntent("LOAD"));
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(MANAGER + "action.EXPAND", expand.getAction());
        // ...here with the arrays of a playlist that has a remote .m3u entry (Audio186287's)
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio186287_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio186287_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio186287_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio186287_track_types);

        // Expanding is followed by a save, so the two broadcasts come in this order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), runManager(expand));
        Playlist expanded = Audio186284_PlaylistManager.getCurrentPlaylist();
        // The .m3u entry's track comes out at index 3 as a plain remote file, read from the test
        // stream server.
        assertEquals(4, expanded.size());
        assertEquals("http://localhost:8765/track2.mp3", expanded.getItem(3).url);
        assertEquals(AudioItem.TrackType.REMOTE_FILE, expanded.getItem(3).type);
        // The screen's settings come along: its asset folder and repeat mode
        assertEquals("Audio186284/playlist_661201_568430_186284", expanded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        // The saved file now exists under the FILENAME the intents carry.
        assertTrue(app.getFileStreamPath("Audio186284_playlist.json").exists());

        // The screen shows the expanded playlist
        assertEquals("Remote track one", text(row(2), R.id.title));
    }
}
