/*
 * Gives a cache read back by the loader the same status handling as the service's own cache, using
 * the service held by the receiver.
 */
package com.music.balti2;

import androidx.annotation.NonNull;

/**
 * The listener of a cache that the loader read back: its status changes reach the receiver's
 * service as those of the service's own cache do.
 */
public class LoaderCacheListener extends ServiceCacheListener {
    public LoaderCacheListener(@NonNull AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
