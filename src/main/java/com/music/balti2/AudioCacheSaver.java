/*
 * Runs each request on the IntentService worker thread: it takes the cache from the AUDIO_CACHE
 * extra, writes it in writeTo's format to the named private file, replacing any earlier content,
 * and replies with an implicit broadcast that echoes FILENAME.
 */
package com.music.balti2;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE extra to the app's private file named by FILENAME, off the main thread,
 * and answers with a SAVED or ERROR broadcast that carries FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if(intent == null) return;
        String fileName = intent.getStringExtra("com.music.balti2.extra.FILENAME");
        // On a device this extra is a fresh object unparceled from bytes, not the instance the
        // sender holds.
        AudioCacheMap cache = intent.getParcelableExtra("com.music.balti2.extra.AUDIO_CACHE");

        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.music.balti2.extra.FILENAME", fileName);
        // MODE_PRIVATE truncates the file, and the try block closes the stream even when writing
        // fails.
        try(OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cache.writeTo(out);
            result.setAction("com.music.balti2.AudioCacheSaver.broadcast.SAVED");
        } catch(IOException | IllegalArgumentException e) {
            result.setAction("com.music.balti2.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
