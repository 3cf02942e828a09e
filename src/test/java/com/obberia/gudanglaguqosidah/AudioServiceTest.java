/*
 * Drives AudioService under Robolectric by calling onStartCommand directly with play intents and
 * advancing the paused main looper, then reads back the current item, the player state and the
 * state broadcasts. ShadowMediaPlayer media info sets each track's length and how long it takes to
 * prepare, so looper time decides when a track starts and ends. InterstitialHelperBaseTest imports
 * the static helpers too.
 */
package com.obberia.gudanglaguqosidah;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    static final String FOLDER = "Audio186284/playlist_661201_568430_186284";

    /**
     * Copies the items into an ArrayList, since Arrays.asList gives a fixed-size list; every
     * playlist built here shares one folder and owner name.
     */
    static Playlist playlist(AudioItem... items) {
        return new Playlist(FOLDER, "com.obberia.gudanglaguqosidah.Audio186284", new ArrayList<AudioItem>(Arrays.asList(items)));
    }

    static AudioItem remote(String name, int duration) {
        String url = "http://localhost:8765/" + name;
        // Registers media info for this URL, so the shadow player reports the given length in ms
        // and finishes preparing 10 ms after it is asked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 10));
        return new AudioItem(url, name, "", AudioItem.TrackType.REMOTE_FILE);
    }

    static Intent play(AudioService service, int index) {
        return new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, index);
    }

    /**
     * Runs every main-looper task that falls due within the next millis, such as a preparation
     * ending or a track completing.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The states the service broadcast, in order, and forgets them */
    static List<String> states() {
        List<String> states = new ArrayList<String>();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent intent : sent) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        sent.clear();
        return states;
    }

    @Test
    public void playsAnAssetTrackOfThePlaylist() {
        // Every source, the asset included, lasts 3000 ms and is ready after 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        AudioItem chime = new AudioItem("morning_chime.ogg", "Morning chime", "", AudioItem.TrackType.ASSET);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist(chime));

        service.onStartCommand(play(service, 0), 0, 1);
        // 100 ms passes the 10 ms preparation but not the 3000 ms end, so the track is still
        // playing.
        idle(100);

        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(chime, service.getCurrentItem());
        assertEquals(3000, service.getDuration());
        assertEquals(AudioService.AudioFocus.Focused, service.audioFocus);
        assertEquals("Morning chime (playing)",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
    }

    @Test
    public void trackEndMovesOnByRepeatMode() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        AudioItem first = remote("first.mp3", 1000);
        AudioItem second = remote("second.mp3", 1000);
        Playlist playlist = playlist(first, second);
        service.setPlaylist(playlist);

        service.onStartCommand(play(service, 0), 0, 1);
        // The first track is ready at 10 ms and ends at about 1010 ms, after which the service
        // starts the second.
        idle(1500);
        assertEquals(second, service.getCurrentItem());
        // The second track ends within this further 1500 ms.
        idle(1500);
        // Without repeat, playback stops after the last track
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());

        // With ALL_TRACKS, replaying the last track and letting it end wraps round to the first,
        // which keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        service.onStartCommand(play(service, 1), 0, 2);
        idle(1500);
        assertEquals(first, service.getCurrentItem());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }
}
