/*
 * Cache entry states; the declared order matters nowhere, since names are stored and parsed back
 * with valueOf.
 */
package com.music.balti2;

/**
 * Where a cache entry stands: not known, waiting for or in a download, on disk, or stopped.
 */
public enum CacheStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    READY
}
