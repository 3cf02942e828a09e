package com.obberia.gudanglaguqosidah;

/**
 * The audio cache: per URL, a CacheItem with its status, cached flag, progress and file path,
 * and where the cached file of a URL lives on disk.
 */
public interface CacheStore {

    /** Folder that holds the cached files. */
    String getCachePath();

    /** The item of a URL, or an empty item when the URL is not in the cache. */
    CacheItem getItem(String urlString);

    boolean contains(String urlString);

    boolean isCached(String urlString);

    /**
     * This sets only the cached flag; the status is set separately.
     */
    void setCached(String urlString, boolean cached);

    /**
     * The progress is the playback position to resume at, not a download share.
     */
    void setProgress(String urlString, int progress);

    CacheItem.CacheState getStatus(String urlString);

    void setStatus(String urlString, CacheItem.CacheState status);

    /**
     * This sets progress and status in one call.
     */
    void setProgressStatus(String urlString, int progress, CacheItem.CacheState status);

    void setFilePath(String urlString, String filePath);

    /** Path of the finished cached file of a URL. */
    String getTargetPath(String urlString);

    /** Name of the cached file of a URL inside the cache folder. */
    String getFileName(String urlString);

    /** Path the file of a URL has while it is being downloaded. */
    String getTempPath(String urlString);

    /** Listener told whenever an item's status changes. */
    void setChangeListener(ChangeListener changeListener);
}
