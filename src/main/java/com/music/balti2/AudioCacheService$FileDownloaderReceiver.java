package com.music.balti2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * Maps FileDownloader broadcasts onto cache entry statuses. URIs the cache does not contain are
 * ignored.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(@NonNull AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        //received DOWNLOADING
        if("com.music.balti2.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String from_uri = intent.getStringExtra("com.music.balti2.extra.FROM_URI");
            // service.cache is used without a null check. This relies on onDestroy unregistering
            // this receiver before it sets cache to null.
            if(from_uri != null && from_uri.length() > 0 && service.cache.contains(from_uri)) {
                String to_path = intent.getStringExtra("com.music.balti2.extra.TO_PATH");
                service.cache.setStatus(from_uri, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(from_uri, to_path);
                // Returns here so the DOWNLOADED, CANCELLED and ERROR chain below is not checked.
                // An unknown URI falls through but matches none of those actions.
                return;
            }
        }

        //received DOWNLOADED
        if("com.music.balti2.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String from_uri = intent.getStringExtra("com.music.balti2.extra.FROM_URI");
            if(from_uri != null && from_uri.length() > 0 && service.cache.contains(from_uri)) {
                String to_path = intent.getStringExtra("com.music.balti2.extra.TO_PATH");
                // The entry is marked complete before its status becomes DOWNLOADED.
                service.cache.setComplete(from_uri, true);
                service.cache.setStatus(from_uri, CacheStatus.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.music.balti2.extra.AUTOPLAY", false);
                service.broadcastDownloaded(from_uri, to_path, autoplay);
            }
        } else if("com.music.balti2.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String from_uri = intent.getStringExtra("com.music.balti2.extra.FROM_URI");
            if(from_uri != null && from_uri.length() > 0 && service.cache.contains(from_uri)) {
                // A cancel only updates the status; nothing is broadcast from here.
                service.cache.setStatus(from_uri, CacheStatus.CANCELLED);
            }
        } else if("com.music.balti2.FileDownloader.broadcast.ERROR".equals(action)) {
            String from_uri = intent.getStringExtra("com.music.balti2.extra.FROM_URI");
            if(from_uri != null && from_uri.length() > 0 && service.cache.contains(from_uri)) {
                service.cache.setStatus(from_uri, CacheStatus.ERROR);
                String errMsg = intent.getStringExtra("com.music.balti2.extra.ERROR_MESSAGE");
                // If an error message is present it is sent with the URI as FILE; otherwise the
                // generic error is sent with an empty FILE extra.
                if(errMsg != null && errMsg.length() > 0) {
                    service.broadcastErrorMessage(from_uri, errMsg);
                } else {
                    service.broadcastError();
                }
            }
        }
    }
}
