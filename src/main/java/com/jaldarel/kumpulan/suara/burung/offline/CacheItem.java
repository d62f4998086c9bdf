/*
 * A serializable record of one cached URL: whether its file is downloaded, its CacheState, the
 * file's path and a saved progress. A new record starts as NONE, with an empty path and progress
 * 0.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import java.io.Serializable;

/** One record of the audio cache: the state of a URL's file, where it is, and the saved progress. */
public class CacheItem implements Serializable {
    /**
     * A fixed id keeps earlier serialized records readable as long as the class stays compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String filePath = "";
    public int progress;

    /** A record for a URL the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
