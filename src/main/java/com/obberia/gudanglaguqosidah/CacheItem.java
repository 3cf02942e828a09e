package com.obberia.gudanglaguqosidah;

/**
 * What the audio cache keeps for one URL: its status, whether its file is cached, its progress
 * (the position to resume playback at) and its file path.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * A new item starts with NONE, not cached, progress 0 and an empty path, never a null one.
     */
    public CacheState state = CacheState.NONE;
    public boolean cached;
    public int progress;
    public String filePath = "";

    /**
     * A new item with no status, nothing cached and no file.
     */
    public static CacheItem empty() {
        // Each call gives a new item, so changes to one never show in another.
        return new CacheItem();
    }
}
