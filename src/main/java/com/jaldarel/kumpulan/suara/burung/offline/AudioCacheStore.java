/*
 * Callers read and write one URL's record by key. getFileName and generateFilePath turn that URL
 * into a location under getCachePath, and setListener registers the CacheListener that hears
 * status changes.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

/** The audio cache's records, one CacheItem per URL: its state, file, progress and downloaded flag. */
public interface AudioCacheStore {

    /** Told of every status change of an entry. */
    interface CacheListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    CacheItem getItem(String key);

    /** The directory the cached files are written to. */
    String getCachePath();

    void setListener(CacheListener listener);

    void setProgress(String key, int progress);

    /**
     * Sets both values for one key; AudioCacheMap does this in two separately locked steps.
     */
    void setProgressAndStatus(String key, int progress, CacheItem.CacheState status);

    void setStatus(String key, CacheItem.CacheState status);

    void setFilePath(String key, String filePath);

    void setDownloaded(String key, boolean downloaded);

    /**
     * Whether a record exists for the key, regardless of whether its file is downloaded.
     */
    boolean contains(String key);

    /** Whether the URL's file has been downloaded. */
    boolean isCached(String key);

    CacheItem.CacheState getStatus(String key);

    String getFilePath(String key);

    /** The name of the URL's file in the cache directory. */
    String getFileName(String url);

    /** The path the URL's file gets in the cache directory. */
    String generateFilePath(String url);
}
