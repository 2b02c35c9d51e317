/*
 * Receives status changes only; progress and path changes are not reported.
 */
package com.music.balti2;

import androidx.annotation.NonNull;

/**
 * Is told each time the status of a cache entry changes.
 */
public interface CacheListener {
    void onStatusChanged(@NonNull String fileURI, @NonNull CacheStatus status);
}
