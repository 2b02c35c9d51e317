/*
 * Returned from the service's onBind, so a client in the same process gets the service object
 * directly.
 */
package com.music.balti2;

import android.os.Binder;

import androidx.annotation.NonNull;

/**
 * Hands a bound client the service itself.
 */
public class CacheBinder extends Binder {
    private final AudioCacheService service;

    public CacheBinder(@NonNull AudioCacheService service) {
        this.service = service;
    }

    @NonNull
    public AudioCacheService getService() {
        return service;
    }
}
