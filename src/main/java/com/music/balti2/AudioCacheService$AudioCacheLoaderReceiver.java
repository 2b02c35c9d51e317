package com.music.balti2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * Applies AudioCacheLoader results only when their FILENAME equals the service's pendingLoadName.
 * Late results for an abandoned or different load are ignored and leave the loading state alone.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(@NonNull AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        //received LOADED
        if("com.music.balti2.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.music.balti2.extra.FILENAME");
            if (fileName != null && fileName.equals(service.pendingLoadName)) {
                service.currentFileName = fileName;

                // The loaded map replaces the service's cache as a whole. The new object is given
                // its own listener below.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.music.balti2.extra.AUDIO_CACHE");
                if(fileName.equals(service.queuedFileName)) {
                    service.queuedFileName = "";
                }
                service.cache.setCacheListener(new LoaderCacheListener(this));

                service.broadcastLoaded(fileName);

                // Loading is marked finished only after LOADED has been broadcast with the new
                // cache in place.
                service.loading = false;
                service.pendingLoadName = "";
            }
        } else if("com.music.balti2.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.music.balti2.extra.FILENAME");
            if(fileName != null && fileName.equals(service.pendingLoadName)) {
                service.broadcastCancelled(fileName);
                service.loading = false;
                service.pendingLoadName = "";
            }
        } else if("com.music.balti2.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.music.balti2.extra.FILENAME");
            if(fileName != null && fileName.equals(service.pendingLoadName)) {
                service.broadcastError();
                service.loading = false;
                service.pendingLoadName = "";
            }
        }
    }
}
