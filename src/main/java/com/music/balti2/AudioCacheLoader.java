/*
 * Runs each request on the IntentService worker thread, one at a time: it reads the named file,
 * decodes it with AudioCacheMap.readFrom and replies by an implicit broadcast whose action tells
 * success from failure.
 */
package com.music.balti2;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file named by FILENAME back into an AudioCacheMap, off the main thread,
 * and answers with a LOADED broadcast that carries FILENAME and AUDIO_CACHE, or with ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if(intent == null) return;
        String fileName = intent.getStringExtra("com.music.balti2.extra.FILENAME");

        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed in both outcomes so that a receiver can tell which request a
        // reply answers.
        result.putExtra("com.music.balti2.extra.FILENAME", fileName);
        // IllegalArgumentException is caught as well, because the private-file APIs throw it for a
        // name that holds a path separator.
        try {
            result.putExtra("com.music.balti2.extra.AUDIO_CACHE", read(fileName));
            result.setAction("com.music.balti2.AudioCacheLoader.broadcast.LOADED");
        } catch(IOException | IllegalArgumentException e) {
            result.setAction("com.music.balti2.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }

    @NonNull
    private AudioCacheMap read(@NonNull String fileName) throws IOException {
        // A file that was never saved (the app's first start) is an empty cache.
        if(!getFileStreamPath(fileName).exists()) {
            return new AudioCacheMap();
        }
        // The stream is closed here, since readFrom leaves closing to its caller.
        try(InputStream in = openFileInput(fileName)) {
            return AudioCacheMap.readFrom(in);
        }
    }
}
