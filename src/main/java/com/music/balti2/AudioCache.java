/*
 * Declares a cache of downloaded audio keyed by the URI each file came from: per-entry status,
 * file path, progress and completeness, plus ways to derive a temporary or fresh file path and to
 * register a listener for status changes.
 */
package com.music.balti2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The audio files the app keeps, by the URI each was downloaded from.
 */
public interface AudioCache {
    @NonNull
    String getCacheDirectory();

    @NonNull
    CacheStatus getStatus(@NonNull String fileURI);

    void setStatus(@NonNull String fileURI, @NonNull CacheStatus value);

    @NonNull
    String getFilePath(@NonNull String fileURI);

    void setFilePath(@NonNull String fileURI, @NonNull String path);

    @NonNull
    String getTempPath(@NonNull String fileURI);

    @NonNull
    String createFilePath(@NonNull String fileURI);

    boolean contains(@NonNull String fileURI);

    boolean hasFile(@NonNull String fileURI);

    void setProgress(@NonNull String fileURI, int value);

    void setProgressAndStatus(@NonNull String fileURI, int progress, @NonNull CacheStatus status);

    void setComplete(@NonNull String fileURI, boolean value);

    @NonNull
    CacheItem getItem(@NonNull String fileURI);

    /**
     * One listener at a time; null is accepted and clears it.
     */
    void setCacheListener(@Nullable CacheListener cacheListener);
}
