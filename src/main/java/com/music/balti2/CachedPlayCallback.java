/*
 * Bridges CacheCheckTask's result back to the service for one URI and the path that was removed.
 */
package com.music.balti2;

import androidx.annotation.NonNull;

/**
 * Applies the outcome of a CacheCheckTask to the service: a removed file leaves its entry
 * incomplete and READY, a file that stays leaves the entry as it was and is reported as an error.
 */
public class CachedPlayCallback {
    private final AudioCacheService service;
    private final String fileURI;
    private final String path;

    public CachedPlayCallback(@NonNull AudioCacheService service, @NonNull String fileURI, @NonNull String path) {
        this.service = service;
        this.fileURI = fileURI;
        this.path = path;
    }

    public void onChecked(boolean removed) {
        if(removed) {
            // Completeness is cleared before the status changes, so a listener reacting to READY
            // already sees the entry as incomplete.
            service.setComplete(fileURI, false);
            service.setStatus(fileURI, CacheStatus.READY);
            service.broadcastDeleted(fileURI, path);
        } else {
            service.broadcastErrorMessage(fileURI, "Could not delete " + path);
        }
    }
}
