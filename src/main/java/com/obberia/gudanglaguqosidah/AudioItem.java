package com.obberia.gudanglaguqosidah;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The url is an asset name (relative to the playlist's folder), a file
 * path or an http URL, as its type says.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track. The names are the values of the screens' track type arrays.
     */
    public enum TrackType {
        /** An asset of the app, under the playlist's folder */
        ASSET,
        /** A file path */
        FILE,
        /** A file on a web server */
        REMOTE_FILE,
        /** A live stream from a web server */
        LIVE_STREAM,
        /** A remote .m3u playlist; expanding the playlist replaces it with its entries */
        REMOTE_PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One instance is shared by every call to empty(). Its artist, album and year fields are not
     * final.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    final String url;
    final String title;
    final String description;
    String artist;
    String album;
    String year;
    final TrackType type;

    AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only a track on a web server can be downloaded to the cache.
     */
    boolean isCacheable() {
        // A live stream also counts as cacheable.
        return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
    }

    /**
     * Only a web URL means something to the one the track is shared with.
     */
    boolean isShareable() {
        return isCacheable() || type == TrackType.REMOTE_PLAYLIST;
    }

    /**
     * The same track: same type, URL and title.
     */
    boolean matches(AudioItem other) {
        // Description, artist, album and year are not compared. TextUtils.equals treats two nulls
        // as equal.
        return other != null
                && type == other.type
                && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title);
    }

    static boolean sameTrack(AudioItem a, AudioItem b) {
        // Two nulls are the same track; a null and an item are not.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must match the read order in createFromParcel.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by its name, so type must not be null. Renaming an enum constant
        // breaks reading parcels made with the old name, because valueOf throws.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The constructor sets only the final fields; the other three are assigned after it.
            AudioItem item = new AudioItem(url, title, description, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
