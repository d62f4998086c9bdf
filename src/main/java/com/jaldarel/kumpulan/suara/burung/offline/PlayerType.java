/*
 * The two playback choices for remote tracks. The stored player setting holds one of them by its
 * name.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

/** How remote tracks are played: streamed as they come, or downloaded into the cache first. */
public enum PlayerType {
    STREAM, DOWNLOAD
}
