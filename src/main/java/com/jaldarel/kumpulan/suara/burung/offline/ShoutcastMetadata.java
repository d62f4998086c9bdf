/*
 * A plain holder of listener counts, bitrate and the current title; the numbers start at 0 and the
 * title as an empty string. empty() always returns the same shared instance, so that instance must
 * never be filled in.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

/**
 * A live stream's Shoutcast status, as its server's status page (7.html) reports it. empty() is the
 * one "no status" value; screens compare with it by reference.
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The title the stream is playing now; never null. */
    public String getSongTitle() {
        return this.songTitle;
    }
}
