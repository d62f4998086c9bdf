/*
 * Holds an ordered list of tracks, a current position and the rules for moving through them.
 * PlaylistBuilder turns a screen's parallel resource arrays into tracks, reading a bundled M3U
 * from assets for each playlist entry. build() copies those tracks into a new Playlist and draws a
 * shuffle order when needed. advance() and previous() walk the tracks by position, or through the
 * order list in shuffle mode; that list is drawn again whenever its length no longer matches the
 * tracks. PlaylistLoader writes a playlist as one JSON object in app-private storage and, after
 * load(), rebuilds it through the same builder. The static context used to open assets is set by
 * isExpandable, the Context constructor or withTracks, so one of these must run before an M3U is
 * read.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, play order (sequential or shuffled) and
 * repeat mode. It is shared by the screen, its playlist manager and the audio service.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the current track finished. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by every playlist's shuffle. reset() replaces it so that later shuffles draw a fresh
     * sequence.
     */
    private static Random random = new Random();
    /** The application, so a playlist manager's builder can read a bundled M3U from assets. */
    private static Context appContext;

    public String id;
    public String name;
    /** The assets sub-folder of the bundled tracks: the part of the key before its '/'. */
    public String folder;
    public String description;
    public String author;
    public String category;
    public String version;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    private final List<AudioItem> items = new ArrayList<>();
    /** The play order in shuffle mode: positions into items. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means there is no current track. setCurrentIndex, advance and previous keep it either -1
     * or a valid index.
     */
    private int currentIndex = -1;

    /** True when the types array holds a playlist entry, which the playlist manager expands. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // This side effect stores the application context, which addM3uTracks later needs to open
        // assets.
        appContext = context.getApplicationContext();
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        int files = res.getStringArray(filesRes).length;
        // Only positions present in both arrays count: with 3 types and 2 files, the third type is
        // ignored.
        for (int i = 0; i < types.length && i < files; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Starts a new random sequence for the next shuffle. */
    public static void reset() {
        random = new Random();
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as one saved for a longer list, clears the current track
        // instead of throwing.
        this.currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, so no index matches when there is no current track.
        return index != -1 && index == this.currentIndex;
    }

    public int indexOf(AudioItem item) {
        return this.items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            // Tracks without a uri are skipped, and the first match wins when uris repeat.
            if (this.items.get(i).uri != null && this.items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, by its key. */
    public boolean matches(Playlist other) {
        // A playlist with no id matches nothing, not even another playlist with no id.
        return other != null && this.id != null && this.id.equals(other.id);
    }

    /** This very instance. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** Both lists play their tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // The shuffle orders must be equal as lists. Two shuffled copies of the same tracks
        // therefore differ unless their draws came out alike.
        if (other == null || other.size() != size() || !this.order.equals(other.order)) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // The tracks themselves are then compared position by position with isSameTrack.
            if (!this.items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order for shuffle mode, starting at the current track. */
    public void shuffle() {
        // Every position except the current one is shuffled, and the current one is then put first
        // so play order starts where the user is. For example, with tracks 0 to 3 and current 2,
        // the order could be [2, 3, 0, 1]. With no current track, all positions are shuffled.
        this.order.clear();
        for (int i = 0; i < this.items.size(); i++) {
            if (i != this.currentIndex) {
                this.order.add(i);
            }
        }
        Collections.shuffle(this.order, random);
        if (isValidIndex(this.currentIndex)) {
            this.order.add(0, this.currentIndex);
        }
    }

    /**
     * Moves to the next track in play order. A manual step and ALL_TRACKS wrap around at the end;
     * a finished track repeats with ONE_TRACK and, with OFF, the last one leaves no current track.
     */
    public void advance(AdvanceReason reason) {
        if (this.items.isEmpty()) {
            return;
        }
        // With ONE_TRACK, a finished track keeps its index so the same track plays again; a manual
        // step still moves on.
        if (reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        int step = stepInOrder(1);
        // Past the end, manual steps and ALL_TRACKS restart at the first place in play order, and
        // otherwise currentIndex becomes -1. For example, with 3 sequential tracks and current 2,
        // COMPLETED with OFF gives -1, while MANUAL gives 0.
        if (step == -1 && (reason == AdvanceReason.MANUAL || this.repeatMode == RepeatMode.ALL_TRACKS)) {
            step = positionToIndex(0);
        }
        this.currentIndex = step;
    }

    /** Moves to the previous track in play order, wrapping to the last one at the start. */
    public void previous() {
        if (this.items.isEmpty()) {
            return;
        }
        int step = stepInOrder(-1);
        // Stepping back before the first place wraps to the last place in play order, whatever the
        // repeat mode.
        this.currentIndex = step != -1 ? step : positionToIndex(this.items.size() - 1);
    }

    /** In shuffle mode; a play order not drawn yet for these tracks is drawn now. */
    private boolean isShuffled() {
        // A length mismatch means no order has been drawn for the present tracks, so one is drawn
        // here before it is used.
        if (this.shuffleMode == ShuffleMode.SHUFFLE && this.order.size() != this.items.size()) {
            shuffle();
        }
        return this.shuffleMode == ShuffleMode.SHUFFLE;
    }

    private int positionToIndex(int position) {
        // Maps a place in play order to a track index; in sequential play the place is the index
        // itself.
        return isShuffled() ? this.order.get(position) : position;
    }

    /** The index one step away in play order, or -1 past either end. */
    private int stepInOrder(int delta) {
        // In shuffle mode, the current track's place is looked up in order. For example, with
        // order [2, 3, 0, 1], current 3 and delta +1, the place is 1, next is 2 and the result is
        // index 0.
        int position = isShuffled() ? this.order.indexOf(this.currentIndex) : this.currentIndex;
        int next = position + delta;
        // With no current track, a forward step starts at the first place and a backward step at
        // the last.
        if (this.currentIndex == -1) {
            next = delta > 0 ? 0 : this.items.size() - 1;
        }
        // Returning -1 past either end lets advance and previous decide whether to wrap.
        return next >= 0 && next < this.items.size() ? positionToIndex(next) : -1;
    }

    /** Builds a playlist from a screen's four track arrays, expanding its playlist entries. */
    public static class PlaylistBuilder {
        /** The playlist key, "Audio<N>/playlist_...": it becomes the playlist's id. */
        public String name;
        public String className;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String category;
        public String version;

        private String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile so another thread can watch a run and stop it with cancel().
         * addTracks checks cancelled between entries, and addM3uTracks checks it between lines.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            // Stored statically because addM3uTracks opens assets through it.
            appContext = context.getApplicationContext();
        }

        /**
         * Used by the loader: the first argument is the key and becomes name, while the display
         * name is kept in title.
         */
        public PlaylistBuilder(String id, String name) {
            this.name = id;
            this.title = name;
        }

        public PlaylistBuilder withTracks(Context context, int files, int titles, int descs, int types) {
            appContext = context.getApplicationContext();
            Resources res = context.getResources();
            // The four arrays are read in parallel by position; titles, descs and types may be
            // shorter than files.
            return addTracks(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descs),
                    res.getStringArray(types));
        }

        /** Adds one track per entry; a playlist entry adds the tracks its bundled M3U lists. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            // Setting started here makes isPending false from the first run on.
            this.started = true;
            this.running = true;
            try {
                for (int i = 0; i < files.length && !this.cancelled; i++) {
                    // A missing type is passed to fromString as null, and a missing title or
                    // description becomes empty.
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(i < types.length ? types[i] : null);
                    String description = i < descs.length ? descs[i] : "";
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // The entry's own description is given to every track its M3U lists.
                        addM3uTracks(files[i], description);
                    } else {
                        this.items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "", description, type));
                    }
                }
            } finally {
                // running is cleared even when reading throws, so isRunning reports false
                // afterwards.
                this.running = false;
            }
            return this;
        }

        private void addM3uTracks(String file, String description) {
            // The M3U path is relative to the key's folder. For example, key "Audio3/playlist_x"
            // with file "list.m3u" opens "Audio3/list.m3u".
            String folder = folderOf(this.name);
            String path = folder.length() > 0 ? folder + "/" + file : file;
            try (InputStream in = appContext.getAssets().open(path)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String title = "";
                String line;
                while ((line = reader.readLine()) != null && !this.cancelled) {
                    line = line.trim();
                    // An #EXTINF line sets the title for the next uri line: the text after its
                    // first comma, so "#EXTINF:123,Robin" gives "Robin". With no comma, the whole
                    // line becomes the title.
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        this.items.add(new AudioItem(line, title, description, line.contains("://")
                                ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET));
                        title = "";
                    }
                }
            } catch (IOException e) {
                // A missing or unreadable M3U is only logged: tracks read before the error stay,
                // and the remaining entries are still added.
                e.printStackTrace();
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // The key becomes the id, and the display name falls back to it when no title was
            // given.
            playlist.id = this.name;
            playlist.name = this.title != null ? this.title : this.name;
            playlist.folder = folderOf(this.name);
            playlist.description = this.description;
            playlist.author = this.author;
            playlist.category = this.category;
            playlist.version = this.version;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            // The list is copied, so tracks added to the builder later don't reach this playlist;
            // the AudioItem objects themselves are shared.
            playlist.items.addAll(this.items);
            // The order is drawn while the new playlist has no current track, so every position is
            // shuffled.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Waiting to add tracks. */
        public boolean isPending() {
            // True only before addTracks first runs, and only while not cancelled.
            return !this.started && !this.cancelled;
        }

        public boolean isRunning() {
            return this.running;
        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        private static String folderOf(String key) {
            // Returns the text before the first '/'. It is empty when the key is null, has no '/',
            // or starts with one, since slash must be above 0.
            int slash = key != null ? key.indexOf('/') : -1;
            return slash > 0 ? key.substring(0, slash) : "";
        }
    }

    /** Writes a playlist to a JSON file in app storage and reads it back. */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCELLED }

        /**
         * Setting this to CANCELLED from another thread cuts load() short; it is volatile so the
         * reading loop sees the change.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the loaded file was last written. */
        public long lastModified;

        private final Playlist playlist;
        /**
         * The text load() read, kept for readPlaylist. It stays null until a load() finishes
         * reading.
         */
        private String json;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean failed;

        public PlaylistLoader() {
            // A loader made this way is for loading; save() writes the playlist given to the other
            // constructor.
            this.playlist = null;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; throws FileNotFoundException when there is none. */
        public void load(Context context, String file) throws IOException {
            this.loading = true;
            try {
                File source = new File(context.getFilesDir(), file);
                // A missing file raises FileNotFoundException with its path before lastModified is
                // taken.
                if (!source.isFile()) {
                    throw new FileNotFoundException(source.getPath());
                }
                this.lastModified = source.lastModified();
                StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(file), "UTF-8"))) {
                    String line;
                    // A cancel stops reading between lines, and the text read so far is still kept
                    // in json.
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        text.append(line).append('\n');
                    }
                }
                this.json = text.toString();
            } catch (IOException e) {
                // failed is set for any read error, including a missing file, and the exception is
                // passed on.
                this.failed = true;
                throw e;
            } finally {
                this.loading = false;
            }
        }

        /** The playlist that load() read. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (this.json == null) {
                throw new IOException("Nothing loaded");
            }
            try {
                JSONObject root = new JSONObject(this.json);
                // id is required. A missing name stays null so that build() falls back to the id.
                PlaylistBuilder builder = new PlaylistBuilder(root.getString("id"), root.optString("name", null));
                builder.description = root.optString("description", null);
                builder.author = root.optString("author", null);
                builder.category = root.optString("category", null);
                builder.version = root.optString("version", null);
                // A mode name that matches no constant makes valueOf throw
                // IllegalArgumentException, which is reported below as a bad file.
                builder.shuffleMode = ShuffleMode.valueOf(root.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                builder.repeatMode = RepeatMode.valueOf(root.optString("repeatMode", RepeatMode.OFF.name()));
                JSONArray tracks = root.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", ""),
                            t.optString("description", ""), AudioItem.TrackType.fromString(t.optString("type")));
                    item.album = t.optString("album", null);
                    item.artist = t.optString("artist", null);
                    item.year = t.optString("year", null);
                    builder.items.add(item);
                }
                Playlist result = builder.build();
                // Set after build(), so an out-of-range saved index clears the current track
                // instead of failing.
                result.setCurrentIndex(root.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                this.failed = true;
                throw new IOException("Bad playlist file", e);
            }
        }

        public void save(Context context, String file) throws IOException {
            this.saving = true;
            try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                JSONObject root = new JSONObject();
                // JSONObject.put drops a key whose value is null, so the optString defaults apply
                // when the file is read back.
                root.put("id", this.playlist.id);
                root.put("name", this.playlist.name);
                root.put("description", this.playlist.description);
                root.put("author", this.playlist.author);
                root.put("category", this.playlist.category);
                root.put("version", this.playlist.version);
                root.put("shuffleMode", this.playlist.shuffleMode.name());
                root.put("repeatMode", this.playlist.repeatMode.name());
                // Written as it stands, so -1 is saved when there is no current track.
                root.put("currentIndex", this.playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : this.playlist.items) {
                    // Each track's type is saved as its source's code, which fromString reads back
                    // in readPlaylist.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.source.code)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                root.put("tracks", tracks);
                // Written as UTF-8, the encoding load() reads with. MODE_PRIVATE replaces any
                // earlier file rather than appending to it.
                out.write(root.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Only JSON errors are wrapped; stream errors pass through unchanged.
                throw new IOException("Playlist not writable", e);
            } finally {
                this.saving = false;
            }
        }

        public boolean isLoading() {
            return this.loading;
        }

        public boolean isSaving() {
            return this.saving;
        }

        public boolean isFailed() {
            return this.failed;
        }

        public boolean isCancelled() {
            return this.cancelMode == CancelMode.CANCELLED;
        }
    }
}
