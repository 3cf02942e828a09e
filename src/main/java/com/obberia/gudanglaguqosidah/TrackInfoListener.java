package com.obberia.gudanglaguqosidah;

/**
 * Receives the tags that FileInfoTask or AssetInfoLoader read; null if they could not be read.
 */
public interface TrackInfoListener {
    /**
     * The argument may be null, so check it before reading its fields.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
