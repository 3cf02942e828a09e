package com.obberia.gudanglaguqosidah;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of an audio screen, with the current track and the order they are played in.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaybackOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum LoadMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        /** The user asked for the next track */
        MANUAL,
        /** The current track played to its end */
        COMPLETED
    }

    /**
     * One generator is shared by every playlist's shuffle.
     */
    private static final Random random = new Random();

    /** The playlist's id, which is also the asset folder of its tracks */
    final String id;
    final String folder;
    /** Class name of the activity that owns the playlist */
    final String name;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex does not check its argument, and any index
     * outside 0..size()-1 is treated as no track.
     */
    private int currentIndex = -1;
    /** Track indexes in shuffled order */
    private int[] order;

    Playlist(String path, String name, List<AudioItem> items) {
        this.id = path;
        this.folder = path;
        this.name = name;
        this.items = items;
        // Starts as the identity order, e.g. {0, 1, 2} for three tracks, until shuffle() is
        // called.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Loads and initializes the class before the service's playlist and a new one are compared
     * and merged.
     */
    static void prepareMerge() {
    }

    /**
     * A playlist is expandable when one of its tracks is a remote .m3u playlist.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Stops at the shorter array; only the count of files is used. An unknown type name makes
        // valueOf throw.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.REMOTE_PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        // An invalid index is never current, so with no current track no index matches.
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // With duplicates, the first match wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals lets a null url match an item whose url is null.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in the playback order. When a track has played to its end, repeat
     * mode ONE_TRACK stays on it; past the last track only ALL_TRACKS goes back to the first.
     *
     * @return false if there is no next track; the current track is then unchanged
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a completed track repeats in ONE_TRACK; MANUAL moves on. With no current track,
        // positionOf gives -1, so this starts at position 0.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        // With three tracks and the current one at position 2, the next position is 3. Then only
        // ALL_TRACKS wraps to 0; the others return false, MANUAL in ONE_TRACK too.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in the playback order. Before the first track only ALL_TRACKS
     * goes round to the last one; otherwise the first track stays current.
     */
    void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // The wrap needs a valid current track. With none, the position is -2 and this goes to
            // the first track even in ALL_TRACKS.
            position = (repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Makes a new shuffled order that starts with the current track.
     */
    void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes, random);
        // The current track goes to the front so playing goes on from it: with current 2 and a
        // shuffle of [1, 2, 0], the order becomes [2, 1, 0].
        if (isValidIndex(currentIndex)) {
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        // Copied into the existing array, which must be as long as items.
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    boolean hasSameOrder(Playlist other) {
        // Only the order arrays are compared, not the tracks.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * The very same playlist object.
     */
    boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * The same playlist, though perhaps another copy of it.
     */
    boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    // Position in the playback order of a track index; -1 for no track
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        // In SEQUENTIAL the position is the index itself.
        return index;
    }

    private int indexAt(int position) {
        // The position must be within 0..size()-1; next() and previous() keep it there.
        return playbackOrder == PlaybackOrder.SHUFFLE ? order[position] : position;
    }

    /**
     * Builds a playlist from the screen's track arrays; an expanding builder fetches the remote
     * .m3u playlists among them and adds their entries as remote tracks.
     */
    static class PlaylistBuilder {
        /** The playlist's id and asset folder */
        String path;
        String ownerClassName;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These three are read from other threads while addTracks runs on a worker.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set by addPlaylistEntries and read by build(), which runs after addTracks has returned.
         */
        private boolean failed;

        PlaylistBuilder(Context context) {
            // The owner is the context's class, and the path is left null.
            this(null, context.getClass().getName());
        }

        PlaylistBuilder(String id, String ownerClassName) {
            this.path = id;
            this.ownerClassName = ownerClassName;
        }

        PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The files array sets the count; titles, descriptions and types must be at least as
            // long, and every type name must be known to valueOf.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, each remote .m3u playlist replaced by its entries. Runs on a worker
         * thread: it stops at cancel().
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // Cancellation is checked before each track. build() still returns the tracks
                // added before the cancel.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.REMOTE_PLAYLIST) {
                        // The .m3u track's title is not used; its entries all take its
                        // description.
                        addPlaylistEntries(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        // An entry's title is the one its #EXTINF line gives, or else the entry itself
        private void addPlaylistEntries(String m3uUrl, String description) {
            HttpURLConnection connection = null;
            try {
                URL base = new URL(m3uUrl);
                connection = (HttpURLConnection) base.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:123,Artist - Song" gives the title "Artist - Song"; a line with
                        // no comma gives no title.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String url = new URL(base, line).toString();
                        items.add(new AudioItem(url, title != null ? title : line, description,
                                AudioItem.TrackType.REMOTE_FILE));
                        // A title applies only to the entry right after it.
                        title = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Entries added before the error stay in items, but build() now returns null.
                failed = true;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * @return null if a remote playlist could not be read
         */
        Playlist build() {
            if (failed) {
                return null;
            }
            // The list is copied, so tracks added to the builder later do not reach the playlist.
            Playlist playlist = new Playlist(path, ownerClassName, new ArrayList<AudioItem>(items));
            playlist.loadMode = loadMode;
            playlist.repeatMode = repeatMode;
            playlist.playbackOrder = playbackOrder;
            // This runs while currentIndex is still -1, so no track is put first.
            if (playbackOrder == PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Not yet started adding tracks */
        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return running;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back.
     */
    static class Loader {
        enum LoaderAction {
            CANCEL
        }

        /** Set from another thread to stop a load */
        volatile LoaderAction pendingAction;
        /** When the loaded playlist was saved (ms) */
        long timestamp;

        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean loading;
        private volatile boolean saving;
        /**
         * Set on the loading thread; read only after load() returns.
         */
        private boolean cancelled;
        private boolean failed;

        Loader() {
            this(null);
        }

        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a saved playlist makes
         * isFailed() true.
         */
        void load(Context context, String filename) throws IOException {
            loading = true;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked between chunks of up to 8192 bytes. After a cancel, json stays
                        // null, so getPlaylist returns null.
                        if (pendingAction == LoaderAction.CANCEL) {
                            cancelled = true;
                            return;
                        }
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                try {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    // Both keys must be present: a missing timestamp or tracks array throws here
                    // and marks the load failed, rather than failing later in getPlaylist.
                    timestamp = json.getLong("timestamp");
                    json.getJSONArray("tracks");
                } catch (JSONException e) {
                    e.printStackTrace();
                    json = null;
                    failed = true;
                }
            } finally {
                loading = false;
            }
        }

        /**
         * Needs the playlist given to the constructor; Loader() can only load.
         */
        void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                JSONObject out = new JSONObject();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("url", item.url);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    // A null value leaves its key out of the JSON, and optString(..., null) reads
                    // it back as null.
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    // Stored by name so that valueOf in getPlaylist reads it back.
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                // The field keeps this time even if the write below fails.
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                out.put("path", playlist.id);
                out.put("name", playlist.name);
                out.put("loadMode", playlist.loadMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("playbackOrder", playlist.playbackOrder.name());
                out.put("currentIndex", playlist.currentIndex);
                out.put("tracks", tracks);

                // MODE_PRIVATE replaces any earlier contents of the file.
                OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    file.write(out.toString().getBytes("UTF-8"));
                } finally {
                    file.close();
                }
            } catch (JSONException e) {
                // Rethrown as IOException so callers handle a single exception type.
                throw new IOException(e.getMessage());
            } finally {
                saving = false;
            }
        }

        /**
         * The playlist read by load(), or null if none was.
         */
        Playlist getPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            PlaylistBuilder builder = new PlaylistBuilder(context);
            builder.path = json.optString("path", null);
            builder.ownerClassName = json.optString("name", null);
            // Missing keys fall back to the defaults, but an unknown name makes valueOf throw.
            builder.loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
            builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            builder.playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", PlaybackOrder.SEQUENTIAL.name()));
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("url", null),
                        track.optString("title", null),
                        track.optString("description", null),
                        AudioItem.TrackType.valueOf(track.optString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                builder.items.add(item);
            }
            // Never null here, since this builder never fetches a remote playlist.
            Playlist loaded = builder.build();
            // Restored after build(), so a SHUFFLE order does not start with it. It is not
            // checked, and an index out of range means no current track.
            loaded.currentIndex = json.optInt("currentIndex", -1);
            return loaded;
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isFailed() {
            return failed;
        }
    }
}
