package com.music.balti2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * Applies AudioCacheSaver results only for the service's pendingSaveName. Saved, cancelled and
 * error all release the save and then start any queued load, so a failed save never blocks a
 * requested switch.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(@NonNull AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        //received SAVED
        if("com.music.balti2.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.music.balti2.extra.FILENAME");
            if(fileName != null && fileName.equals(service.pendingSaveName)) {
                service.broadcastSaved(fileName);
                service.saving = false;
                // The pending name is cleared before loadCache runs, so a later save of the same
                // name is not skipped.
                service.pendingSaveName = "";
                if(service.queuedFileName != null && service.queuedFileName.length() > 0) {
                    service.loadCache(service.queuedFileName);
                    // This also clears the queue when loadCache skipped because that name was
                    // already loading.
                    service.queuedFileName = "";
                }
            }
        } else if("com.music.balti2.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String file = intent.getStringExtra("com.music.balti2.extra.FILENAME");
            if(file != null && file.equals(service.pendingSaveName)) {
                service.broadcastCancelled(file);
                service.saving = false;
                service.pendingSaveName = "";
                if(service.queuedFileName != null && service.queuedFileName.length() > 0) {
                    service.loadCache(service.queuedFileName);
                    service.queuedFileName = "";
                }
            }
        } else if("com.music.balti2.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String file = intent.getStringExtra("com.music.balti2.extra.FILENAME");
            if(file != null && file.equals(service.pendingSaveName)) {
                service.broadcastError();
                service.saving = false;
                service.pendingSaveName = "";
                if(service.queuedFileName != null && service.queuedFileName.length() > 0) {
                    service.loadCache(service.queuedFileName);
                    service.queuedFileName = "";
                }
            }
        }
    }
}
