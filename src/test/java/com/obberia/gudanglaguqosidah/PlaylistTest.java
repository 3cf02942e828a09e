/*
 * Checks Playlist on its own: how next and previous move under each repeat mode, that a shuffle
 * visits every track once starting from the current one, that Playlist.Loader writes a playlist
 * with its save time to an app file and reads it back, and how resource arrays and remote M3U
 * lists decide the tracks. Remote lists come from a JDK HttpServer on a loopback port; resource
 * arrays come from a wrapped context whose Resources answer by id.
 */
package com.obberia.gudanglaguqosidah;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds size asset tracks named t0.mp3 onward and titled Track 0 onward, under one folder and
     * owner.
     */
    private static Playlist playlist(int size) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("t" + i + ".mp3", "Track " + i, "", AudioItem.TrackType.ASSET));
        }
        return new Playlist("Audio/list", "Owner", items);
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist p = playlist(3);
        p.setCurrentIndex(2);
        // Before any repeat mode is set, completing the last track does not advance and leaves the
        // index at 2.
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK replays the same track on completion, but a manual next still moves on, from 0
        // to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With OFF, previous at the first track stays there.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffledOrderStartsAtCurrentTrackAndPlaysEachOnce() {
        Playlist p = playlist(6);
        p.setCurrentIndex(4);
        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // Shuffling from index 4 keeps it current; the loop fails as soon as next revisits an
        // index and ends when next returns false, after all six.
        p.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(p.getCurrentIndex());
        while (p.next(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(6, played.size());
        // A separate copy in sequential order is shuffled on its own
        assertFalse(p.hasSameOrder(playlist(6)));
    }

    @Test
    public void loaderSavesAndLoadsWithTimestamp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = playlist(2);
        // An artist, a repeat mode and an index are set so the round trip shows each is saved.
        p.getItem(1).artist = "Someone";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        long before = System.currentTimeMillis();
        new Playlist.Loader(p).save(context, "test_playlist.json");

        Playlist.Loader loader = new Playlist.Loader();
        loader.load(context, "test_playlist.json");
        assertFalse(loader.isFailed());
        // The loader's timestamp is the save time, so it falls between the two clock reads.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.isSameAs(p));
        assertEquals("Audio/list", loaded.folder);
        assertEquals("Owner", loaded.name);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(AudioItem.sameTrack(p.getItem(1), loaded.getItem(1)));
        assertEquals("Someone", loaded.getItem(1).artist);

        // A missing file throws out of load instead of marking the loader failed.
        try {
            new Playlist.Loader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        // A file that exists but does not parse makes load return normally, with isFailed set and
        // no playlist.
        OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        Playlist.Loader bad = new Playlist.Loader();
        bad.load(context, "bad.json");
        assertTrue(bad.isFailed());
        assertNull(bad.getPlaylist(context));
    }

    @Test
    public void expandableOnlyWithRemotePlaylist() {
        // Array 1 gives each file's type; only a REMOTE_PLAYLIST entry makes the set expandable.
        assertFalse(Playlist.isExpandable(arrays(new String[]{"ASSET", "LIVE_STREAM"}), 1, 2));
        assertTrue(Playlist.isExpandable(arrays(new String[]{"ASSET", "REMOTE_PLAYLIST"}), 1, 2));
    }

    // A context whose array 1 holds the given types and array 2 as many file names
    private static Context arrays(final String[] types) {
        final Resources base = RuntimeEnvironment.getApplication().getResources();
        // Built on the application's assets, metrics and configuration; only getStringArray is
        // overridden.
        final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return id == 1 ? types : new String[]{"a.mp3", "list.m3u"};
            }
        };
        // Wraps the application so only getResources differs.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    @Test
    public void addTracksExpandsRemotePlaylists() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The #EXTINF line gives the next entry its title; the relative entry resolves
                // against the list's URL, the blank line is skipped, and the absolute URL is kept
                // as it is.
                byte[] body = "#EXTM3U\n#EXTINF:-1,First song\nmusic/one.mp3\n\nhttp://localhost:1/two.mp3\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Playlist p = new Playlist.PlaylistBuilder("Audio/list", "Owner")
                    .addTracks(new String[]{"a.mp3", base + "list.m3u"},
                            new String[]{"A", "List"},
                            new String[]{"asset", "from the list"},
                            new String[]{"ASSET", "REMOTE_PLAYLIST"})
                    .build();
            // The asset plus the list's two entries make 3 tracks; the first expanded entry takes
            // the list row's description, and the one with no #EXTINF is titled by its URL and
            // becomes a REMOTE_FILE.
            assertEquals(3, p.size());
            assertTrue(p.getItem(0).isAsset());
            assertEquals(base + "music/one.mp3", p.getUrl(1));
            assertEquals("First song", p.getItem(1).title);
            assertEquals("from the list", p.getItem(1).description);
            assertEquals(AudioItem.TrackType.REMOTE_FILE, p.getItem(2).type);
            assertEquals("http://localhost:1/two.mp3", p.getItem(2).title);

            // A list URL that no context serves makes build return null.
            assertNull(new Playlist.PlaylistBuilder("Audio/list", "Owner")
                    .addTracks(new String[]{base + "missing.m3u"}, new String[]{"List"}, new String[]{""},
                            new String[]{"REMOTE_PLAYLIST"})
                    .build());
        } finally {
            server.stop(0);
        }
    }
}
