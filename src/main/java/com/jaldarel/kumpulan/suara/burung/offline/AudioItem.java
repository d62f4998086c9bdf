/*
 * Describes one playlist track as a plain mutable record: a URI, display tags, and a TrackType
 * that decides how the track is opened and shown. TrackType maps the codes used in the track-types
 * arrays to constants. writeToParcel and CREATOR carry an item between components by writing every
 * field, the type as its code string, in one fixed order. Two items count as the same track only
 * when their URIs are equal, whatever their titles or tags.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it is, what it is called, and what kind of source it is. */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as written in a screen's Audio<N>_track_types array:
     * "asset" a bundled file under the playlist's folder in assets, "file" a local file path,
     * "remote" a file at an http(s) URL, "live" a live stream URL, "playlist" an M3U playlist
     * (under the playlist's folder in assets) whose entries are expanded into tracks.
     */
    public enum TrackType {
        ASSET("asset"), FILE("file"), REMOTE("remote"), LIVE("live"), PLAYLIST("playlist");

        /** The string a track-types entry uses for this type. */
        public final String code;

        TrackType(String code) {
            this.code = code;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /** The type a track-types entry names; an unknown entry counts as a bundled asset. */
        public static TrackType fromString(String name) {
            for (TrackType type : values()) {
                // Trimming and case-insensitive matching let " Remote " pick REMOTE. A null name
                // is compared as if it were empty, matches no code, and so falls through to ASSET.
                if (type.code.equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * empty() returns this one instance rather than a new one, so every caller shares the same
     * object and its public fields.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType source;

    public AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return this.source == TrackType.ASSET;
    }

    /** A remote file that is not a live stream, so it can be downloaded into the cache. */
    public boolean isDownloadable() {
        return this.source == TrackType.REMOTE;
    }

    /** Whether the share text names the URI too: for tracks that are on the web. */
    public boolean showsUrl() {
        return this.source == TrackType.REMOTE || this.source == TrackType.LIVE;
    }

    public boolean isSameTrack(AudioItem other) {
        // A null URI on this item never matches, not even another item whose URI is also null.
        return other != null && this.uri != null && this.uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track. A null against a non-null item never does, in either
        // order.
        return a == null ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.album);
        out.writeString(this.artist);
        out.writeString(this.year);
        // CREATOR reads these seven strings back in exactly this order, so any field added here
        // must be added there at the same position.
        out.writeString(this.source.code);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor takes uri, title and description in the order they were written. The
            // ASSET given here is replaced below, once the source code string is read last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.ASSET);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.source = TrackType.fromString(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
