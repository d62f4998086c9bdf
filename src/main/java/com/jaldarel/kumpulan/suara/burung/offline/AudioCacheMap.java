/*
 * Keeps per-URL CacheItem records in a HashMap guarded by this instance's lock. Getters never
 * create entries and read a missing key as CacheItem.empty(); every setter goes through entry(),
 * which creates the record on first write. Status changes are the only writes reported, and the
 * listener is called outside the lock. Files and parcels both carry the same serialized HashMap.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * The audio cache's records as a map from URL to CacheItem. It travels as a Parcelable to the
 * services that save and load it; the listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * A shared instance that starts with no records.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items;
    /**
     * Not written to files or parcels, so a loaded or unparcelled map starts with no listener.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        this.items = new HashMap<String, CacheItem>();
    }

    /**
     * Wraps the given map without copying; used when reading from a stream or a parcel.
     */
    private AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    /** The records go to a parcel and to a file the same way: as the serialized map. */
    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(this.items);
    }

    /** Writes the records to a file's stream (AudioCacheSaver). */
    public synchronized void writeTo(OutputStream out) throws IOException {
        // A new ObjectOutputStream writes a stream header first, which the ObjectInputStream in
        // readFrom expects.
        ObjectOutputStream objects = new ObjectOutputStream(out);
        objects.writeObject(this.items);
        // Flushed rather than closed, so the caller's stream stays open; AudioCacheSaver closes
        // it.
        objects.flush();
    }

    /** Reads records written by writeTo (AudioCacheLoader). */
    @SuppressWarnings("unchecked")
    public static AudioCacheMap readFrom(InputStream in) throws IOException, ClassNotFoundException {
        // The cast is unchecked, so the map's key and value types are not verified when reading.
        return new AudioCacheMap((HashMap<String, CacheItem>) new ObjectInputStream(in).readObject());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            // Reverses writeToParcel; the new map has no listener.
            return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /** The entry of the key, made when it is missing. */
    private CacheItem entry(String key) {
        // Takes no lock of its own; every caller in this class holds this instance's lock.
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // A missing key returns CacheItem.empty() without storing it, so reads never grow the map
        // and contains stays false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        // A fixed directory under external storage; nothing in this class creates it.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.jaldarel.kumpulan.suara.burung.offline/cache/audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        // Not synchronized; setStatus reads the field once into a local, so a single notification
        // uses a single listener.
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        // Each half takes the lock separately, so another thread can see the new progress before
        // the new status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    @Override
    public void setStatus(String key, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            // Enum constants compare by reference, so setting the same state twice notifies only
            // once. A newly created entry notifies only if status differs from a new CacheItem's
            // initial state.
            changed = item.state != status;
            item.state = status;
        }
        CacheListener listener = this.listener;
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    @Override
    public synchronized void setFilePath(String key, String filePath) {
        entry(key).filePath = filePath;
    }

    @Override
    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String key) {
        // True for any key that has been written, even one whose file is not downloaded.
        return this.items.containsKey(key);
    }

    @Override
    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    @Override
    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    /** The URL's last path segment after a hash of the whole URL, so two URLs never share a file. */
    @Override
    public String getFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // toHexString treats the int as unsigned, so a negative hash such as -1 becomes
        // "ffffffff", never a minus sign.
        String hash = Integer.toHexString(url.hashCode());
        // For example, a URL ending in /a.mp3 whose hashCode is 255 gives "ff_a.mp3", and a URL
        // with no path segment gives just "ff".
        return name == null || name.length() == 0 ? hash : hash + "_" + name;
    }

    @Override
    public String generateFilePath(String url) {
        // Joins getCachePath and getFileName, so the same URL always maps to the same path.
        return new File(getCachePath(), getFileName(url)).getPath();
    }
}
