/*
 * Three public tag strings, filled in by whichever reader found them; any tag left unset stays
 * null.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

/** The tags read from a track's file: artist, album and year (each may be null). */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
