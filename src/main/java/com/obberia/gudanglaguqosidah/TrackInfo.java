/*
 * Holds the artist, album and year tags of one audio file. read builds one from a
 * MediaMetadataRetriever whose data source is already set.
 */
package com.obberia.gudanglaguqosidah;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * A tag the file lacks comes back from extractMetadata as null, so that field of the result is
     * null too.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
