package com.obberia.gudanglaguqosidah;

/**
 * The type of the screens' cache-load task field, which they clear when the cache service
 * disconnects; no screen starts such a task.
 */
final class CacheLoadTask {
}
