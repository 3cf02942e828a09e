/*
 * Drives SoundboardService with action intents, one command per action name, and checks the player
 * states and the current track after each one. deliver passes each intent to onStartCommand with a
 * new start id and then calls idle(100) before the test reads anything. The helpers idle,
 * playlist, remote and states are shared from AudioServiceTest. Each call to states() in these
 * tests is compared with just the states the previous command produced.
 */
package com.obberia.gudanglaguqosidah;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static com.obberia.gudanglaguqosidah.AudioServiceTest.idle;
import static com.obberia.gudanglaguqosidah.AudioServiceTest.playlist;
import static com.obberia.gudanglaguqosidah.AudioServiceTest.remote;
import static com.obberia.gudanglaguqosidah.AudioServiceTest.states;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Each intent's action is this prefix plus a command name such as PLAY or STOP.
     */
    private static final String ACTION = "com.obberia.gudanglaguqosidah.soundboard.action.";

    private SoundboardService service;
    private int startId;

    private void deliver(Intent intent) {
        // Pre-increment gives every start its own id, starting at 1.
        service.onStartCommand(intent, 0, ++startId);
        idle(100);
    }

    private SoundboardService soundboard(AudioItem... clips) {
        service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(playlist(clips));
        return service;
    }

    @Test
    public void eachActionCommandsThePlayer() {
        AudioItem bell = remote("bell.mp3", 5000);
        AudioItem horn = remote("horn.mp3", 5000);
        AudioItem gong = remote("gong.mp3", 5000);
        // gong is kept out of the playlist so the URL command can be seen to play a track from
        // outside it.
        soundboard(bell, horn);

        // Index 1 selects horn, the second clip.
        deliver(new Intent(ACTION + "PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(horn, service.getCurrentItem());

        deliver(new Intent(ACTION + "PAUSE"));
        assertEquals(Collections.singletonList("Paused"), states());
        // Already paused, so this command produces no state.
        deliver(new Intent(ACTION + "PAUSE_IF_PLAYING"));
        assertEquals(Collections.emptyList(), states());
        deliver(new Intent(ACTION + "PLAY_IF_PAUSED"));
        assertEquals(Collections.singletonList("Playing"), states());
        assertEquals(horn, service.getCurrentItem());
        deliver(new Intent(ACTION + "PAUSE_IF_PLAYING"));
        assertEquals(Collections.singletonList("Paused"), states());

        // REWIND moves from horn at index 1 back to bell at index 0, which is prepared anew; SKIP
        // then moves forward to horn.
        deliver(new Intent(ACTION + "REWIND"));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(bell, service.getCurrentItem());
        deliver(new Intent(ACTION + "SKIP"));
        assertEquals(horn, service.getCurrentItem());

        // The intent's data URI names the track; afterwards no playlist is kept.
        deliver(new Intent(ACTION + "URL", Uri.parse(gong.url)));
        assertEquals(gong.url, service.getCurrentItem().url);
        assertNull(service.getPlaylist());

        // The result is discarded so that the next comparison sees only what STOP produces.
        states();
        deliver(new Intent(ACTION + "STOP"));
        assertEquals(Collections.singletonList("Stopped"), states());
        assertTrue(service.isStopped());
    }

    @Test
    public void playWhilePlayingRestartsFromTheStart() {
        soundboard(remote("bell.mp3", 5000));
        Intent play = new Intent(ACTION + "PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        deliver(play);
        // After two seconds of playback the position is at least 2000 ms; a second PLAY of the
        // same index brings it back under 500 ms.
        idle(2000);
        assertTrue(service.getCurrentPosition() >= 2000);

        deliver(play);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 500);
    }
}
