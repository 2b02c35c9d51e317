/*
 * One mutable cache entry. Its fields are package-private so that AudioCacheMap writes them
 * directly, and they start as an empty path, NONE, 0 and false.
 */
package com.music.balti2;

import androidx.annotation.NonNull;

/**
 * One cache entry: where its file is, its status, its download progress and whether the file is
 * complete.
 */
public class CacheItem {
    @NonNull String filePath = "";
    @NonNull CacheStatus status = CacheStatus.NONE;
    int progress;
    boolean complete;

    /** The neutral item, answered for a URI that has no entry. */
    @NonNull
    public static CacheItem empty() {
        return new CacheItem();
    }

    public int getProgress() {
        return progress;
    }

    public boolean isComplete() {
        return complete;
    }
}
