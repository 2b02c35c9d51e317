/*
 * Holds the cache in a concurrent map of entries that are created on first write. Getters never
 * create an entry and answer a fresh neutral CacheItem for an unknown URI. Only setStatus notifies
 * the listener, and only when the status really changes. writeTo and readFrom share one binary
 * format, and the Parcelable code wraps those same bytes in a byte array, so a parceled copy
 * carries the entries but never the listener.
 */
package com.music.balti2;

import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache as a map from file URI to entry. AudioCacheSaver and AudioCacheLoader keep it in a file
 * through writeTo and readFrom, and the same bytes carry it as a Parcelable extra.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    // The saver writes the map off the main thread while the service may still change it.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    @Nullable
    private CacheListener cacheListener;

    public AudioCacheMap() {
    }

    /**
     * Creates and stores an entry on demand; every setter goes through here, so contains turns
     * true only after a first write for that URI.
     */
    @NonNull
    private CacheItem entry(@NonNull String fileURI) {
        CacheItem item = items.get(fileURI);
        if(item == null) {
            item = new CacheItem();
            items.put(fileURI, item);
        }
        return item;
    }

    @NonNull
    @Override
    public String getCacheDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.music.balti2/cache";
    }

    @NonNull
    @Override
    public CacheStatus getStatus(@NonNull String fileURI) {
        return getItem(fileURI).status;
    }

    @Override
    public void setStatus(@NonNull String fileURI, @NonNull CacheStatus value) {
        CacheItem item = entry(fileURI);
        // A repeated status is dropped here, so setting DOWNLOADING twice notifies the listener
        // once.
        if(item.status != value) {
            item.status = value;
            if(cacheListener != null) {
                cacheListener.onStatusChanged(fileURI, value);
            }
        }
    }

    @NonNull
    @Override
    public String getFilePath(@NonNull String fileURI) {
        return getItem(fileURI).filePath;
    }

    @Override
    public void setFilePath(@NonNull String fileURI, @NonNull String path) {
        entry(fileURI).filePath = path;
    }

    @NonNull
    @Override
    public String getTempPath(@NonNull String fileURI) {
        String path = getFilePath(fileURI);
        // An entry without a path gives an empty temp path rather than ".tmp".
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /**
     * A path in the cache directory, named from the URI's last segment, that neither a file nor
     * another entry has yet.
     */
    @NonNull
    @Override
    public String createFilePath(@NonNull String fileURI) {
        String name = Uri.parse(fileURI).getLastPathSegment();
        // The URI parser decodes the segment, so for example "a%20b.mp3" becomes "a b.mp3" and
        // then "a_b.mp3"; a URI with no last segment falls back to "audio".
        name = name == null || name.length() == 0 ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getCacheDirectory(), name);
        // Each try prefixes the counter to the base name and does not stack prefixes: "a.mp3",
        // then "1_a.mp3", then "2_a.mp3", until a name is free both on disk and in the map.
        for(int i = 1; file.exists() || isPathInUse(file.getPath()); i++) {
            file = new File(getCacheDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Linear scan of every entry, so the cost grows with the size of the cache.
     */
    private boolean isPathInUse(@NonNull String path) {
        for(CacheItem item : items.values()) {
            if(item.filePath.equals(path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean contains(@NonNull String fileURI) {
        return items.containsKey(fileURI);
    }

    @Override
    public boolean hasFile(@NonNull String fileURI) {
        CacheItem item = getItem(fileURI);
        // The completeness flag alone is not enough; an entry also needs a non-empty path to count
        // as having a file.
        return item.complete && item.filePath.length() > 0;
    }

    @Override
    public void setProgress(@NonNull String fileURI, int value) {
        entry(fileURI).progress = value;
    }

    @Override
    public void setProgressAndStatus(@NonNull String fileURI, int progress, @NonNull CacheStatus status) {
        // Progress is set first, so a listener woken by the status change already sees the new
        // progress.
        setProgress(fileURI, progress);
        setStatus(fileURI, status);
    }

    @Override
    public void setComplete(@NonNull String fileURI, boolean value) {
        entry(fileURI).complete = value;
    }

    @NonNull
    @Override
    public CacheItem getItem(@NonNull String fileURI) {
        CacheItem item = items.get(fileURI);
        // The fallback item is not stored, so changing it leaves the cache untouched.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setCacheListener(@Nullable CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    //region file
    /** Writes every entry with all its fields; readFrom reads them back. */
    public void writeTo(@NonNull OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Copying first fixes the set of entries, so the count written always matches the entries
        // that follow, even while other threads keep changing the live map.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        // Layout: an int count, then for each entry the URI, path and status name as modified
        // UTF-8, an int progress and a boolean. writeUTF throws UTFDataFormatException for a
        // string longer than 65535 encoded bytes.
        out.writeInt(snapshot.size());
        for(Map.Entry<String, CacheItem> e : snapshot.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.filePath);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.complete);
        }
        // The stream is flushed but not closed; the caller owns it.
        out.flush();
    }

    @NonNull
    public static AudioCacheMap readFrom(@NonNull InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap();
        // A negative count cannot come from writeTo, so it marks the bytes as not being a cache
        // file.
        int count = in.readInt();
        if(count < 0) {
            throw new IOException("Not a cache file");
        }
        for(int i = 0; i < count; i++) {
            // Entries are filled through entry(), so a URI that appears twice ends up holding the
            // later record's fields. A fresh map has no listener, so nothing is notified while
            // reading.
            CacheItem item = map.entry(in.readUTF());
            item.filePath = in.readUTF();
            try {
                item.status = CacheStatus.valueOf(in.readUTF());
            } catch(IllegalArgumentException e) {
                throw new IOException("Not a cache file", e);
            }
            item.progress = in.readInt();
            item.complete = in.readBoolean();
        }
        // Bytes left after the last record also reject the input, so a truncated or padded file is
        // never taken for a smaller cache.
        if(in.read() != -1) {
            throw new IOException("Not a cache file");
        }
        return map;
    }
    //endregion

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The map travels as one byte array in the writeTo format; an encoding failure becomes an
        // unchecked BadParcelableException, since writeToParcel cannot throw IOException.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(bytes);
        } catch(IOException e) {
            throw new BadParcelableException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // Corrupt bytes surface as BadParcelableException to whoever unparcels the extra.
                return readFrom(new ByteArrayInputStream(source.createByteArray()));
            } catch(IOException e) {
                throw new BadParcelableException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
    //endregion
}
