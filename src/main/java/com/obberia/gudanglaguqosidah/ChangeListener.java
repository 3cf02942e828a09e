package com.obberia.gudanglaguqosidah;

/**
 * Told by a CacheStore when the status of the item of a URL changes.
 */
public interface ChangeListener {

    /**
     * This is called with the item's new status.
     */
    void onChange(String fileName, CacheItem.CacheState status);
}
