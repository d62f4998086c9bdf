/*
 * Runs playlist jobs on a background queue and reports each job's outcome through a status saved
 * in SharedPreferences and through broadcasts. onHandleIntent dispatches by action: LOAD reads a
 * playlist file with a PlaylistLoader, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. The result of LOAD or
 * EXPAND replaces the static currentPlaylist, and SAVE reads it. CANCEL is caught in
 * onStartCommand on the main thread, which sets the cancelled flag and cancels the active loader
 * or builder while a job is still running. The static is/read helpers let other components query
 * the saved status without binding to the service.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio209687_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of the service and by callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The builder and loader fields are volatile because the worker thread writes them and
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it at send time.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on every path except a fresh read. Status becomes STALE, FRESH, NOT_FOUND or
     * ERROR_LOADING. If the loader is cancelled right after open, status stays as the caller left
     * it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        // A new loader replaces any earlier one, so a CANCEL reaches the loader for the current
        // job.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before load runs, so the age compares the file's timestamp
                // with the moment the load began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (this.loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // For example, with maxAgeMillis 86400000 and a file modified two days earlier,
                // offset is 172800000, which exceeds the limit, so the status is STALE and
                // readPlaylist is skipped. A negative offset (timestamp in the future) is also
                // STALE, and maxAgeMillis <= 0 turns off the age check.
                long offset = now - this.loader.lastModified;
                if (maxAgeMillis > 0 && (offset < 0 || offset > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    p = this.loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        // The preference file name must match the one in setStatus, or the saved status is never
        // found.
        SharedPreferences prefs = context.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager", 0);
        if (prefs == null || !prefs.contains("STATUS")) {
            return retval;
        }
        // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist (for example, SAVE with no current playlist) or a missing filename fails
        // at once; broadcastError leaves out the FILENAME extra when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so that onStartCommand can reach it. onDestroy skips cancelling
        // while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                // SAVED is set, and PLAYLIST_SAVED sent, only if save returns without an
                // IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus s) {
        this.status = s;
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager", 0);
        // commit writes synchronously on the worker thread, so readStatus in another component
        // sees the new value as soon as setStatus returns.
        if (!(prefs == null || (editor = prefs.edit()) == null)) {
            editor.putString("STATUS", s.name());
            editor.commit();
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // Callers set the error status before calling, because the extra carries whatever status
        // is current.
        broadcast.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * This and the other is helpers read the saved preference rather than the field, so the result
     * reflects the last status written by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        if (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        if (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    public Audio209687_PlaylistManager() {
        super("Audio209687_PlaylistManager");
    }

    public void onCreate() {
        super.onCreate();
    }

    public void onDestroy() {
        // A loader that is loading or saving is cancelled, unless a save is in progress, so a file
        // being written can finish.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        Playlist built = null;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true for the
                // whole job.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME");
                // The default age limit is 24 hours (24 × 60 × 60 × 1000 ms).
                long maxAgeMillis = intent.getLongExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist p = loadPlaylist(playlistFilename, maxAgeMillis);
                    // Cancellation is checked after the load returns and wins over its result, so
                    // a playlist read just before a CANCEL is dropped.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Assigned before sending, so receivers of PLAYLIST_LOADED can get the
                            // new playlist from getCurrentPlaylist.
                            currentPlaylist = p;
                            broadcast.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // STATUS is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is copied to a local, so the rest of the job uses one playlist even
                // if setCurrentPlaylist runs meanwhile.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for the error broadcasts, which report the id of the source playlist.
                String srcId = source.id;
                // The four array ids default to 0, which is never a valid resource id, so a
                // missing one ends in ERROR_EXPANDING.
                int filesArrayId = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesArrayId = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsArrayId = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesArrayId = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME");
                // True only when the flag is set and the filename is not empty. A null filename
                // with the flag set still gives true, and savePlaylist then ends in ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(saveFilename) || !intent.getBooleanExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? false : true;
                // A CANCEL that arrived before the build skips it completely.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the source's id, name, author, category,
                        // description and version. Only its tracks come from the resources.
                        this.builder = new Playlist.PlaylistBuilder(source.id, source.name);
                        if (this.builder != null) {
                            this.builder.author = source.author;
                            this.builder.category = source.category;
                            this.builder.description = source.description;
                            this.builder.version = source.version;
                            try {
                                // The arrays are passed in the order files, titles, descriptions,
                                // track types; any unknown resource id throws NotFoundException.
                                built = this.builder.addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId), res.getStringArray(descriptionsArrayId), res.getStringArray(trackTypesArrayId)).build();
                            } catch (Resources.NotFoundException e) {
                                // built stays null, so ERROR_EXPANDING is set and broadcast below.
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // A builder cancelled during build leads to CANCELLED_EXPANDING below, whether or
                // not build returned a playlist.
                if (this.builder == null || !this.builder.isCancelled()) {
                    if (built != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (built != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the source as the current one before
                            // PLAYLIST_EXPANDED is sent.
                            currentPlaylist = built;
                            broadcast.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.PLAYLIST_ID", built.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // The save runs after the expanded broadcast, so the status moves on
                            // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(built, saveFilename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, srcId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, srcId);
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid; otherwise it
                // replaces SAVING with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME"));
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls onStartCommand on the main thread, so a CANCEL takes effect while
        // onHandleIntent is busy instead of waiting in the queue behind the job.
        if (intent != null && "com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            stopSelf();
        }
        // The super call still queues the intent, including a CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
