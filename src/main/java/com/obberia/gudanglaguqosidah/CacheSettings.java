package com.obberia.gudanglaguqosidah;

/**
 * Settings of the audio cache. Caching is off: the screens offer no caching commands.
 */
final class CacheSettings {

    /**
     * The class holds only static methods and is never instantiated.
     */
    private CacheSettings() {
    }

    /** Cached files are used */
    static boolean isCacheEnabled() {
        // This is always false, so no cached file is used.
        return false;
    }

    /** Queued tracks are downloaded to the cache by themselves */
    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
