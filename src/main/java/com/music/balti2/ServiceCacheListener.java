/*
 * Sends every status change out as a broadcast first and then forwards it to the client listener,
 * if one is set.
 */
package com.music.balti2;

import androidx.annotation.NonNull;

/**
 * Broadcasts each status change of the service's cache and passes it on to the listener that a
 * bound client set, when there is one.
 */
public class ServiceCacheListener implements CacheListener {
    private final AudioCacheService service;

    public ServiceCacheListener(@NonNull AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(@NonNull String fileURI, @NonNull CacheStatus status) {
        service.broadcastStatusChange(fileURI, status);
        // The client listener is read from the service on each call, so setting or clearing it
        // later takes effect at once.
        if(service.cacheListener != null) {
            service.cacheListener.onStatusChanged(fileURI, status);
        }
    }
}
