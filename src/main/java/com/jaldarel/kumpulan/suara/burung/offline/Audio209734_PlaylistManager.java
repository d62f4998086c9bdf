/*
 * Runs playlist jobs one at a time on a background worker thread: LOAD reads a playlist file,
 * EXPAND rebuilds the loaded playlist with tracks from four string-array resources, and SAVE
 * writes the loaded playlist to a file. Each job records its progress as a status string in shared
 * preferences and reports its outcome through broadcasts. The playlist result lives in a static
 * field, so EXPAND and SAVE only do useful work after a LOAD, or a call to setLoadedPlaylist, has
 * filled it. A CANCEL intent is handled at once on the main thread, which cancels the loader and
 * builder held in fields that the worker may be using.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio209734_PlaylistManager extends IntentService {
    /**
     * The playlist is static, so it outlives each short-lived service instance for as long as the
     * process lives, and other components can read it after a PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current load or save. It is replaced on every load or save so that
     * cancellation from the main thread reaches the active one.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so once CANCEL arrives, every later check in this instance treats the
     * job as cancelled.
     */
    private volatile boolean cancelRequested;

    public Audio209734_PlaylistManager() {
        super("Audio209734_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no job has stored a status yet. Otherwise it turns the enum name
     * written by setStatus back into the constant, e.g. "STALE" becomes STALE.
     */
    static PlaylistStatus readStatus(ContextWrapper aContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preference file and key must match the ones that setStatus writes.
        SharedPreferences p = aContext.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager", Context.MODE_PRIVATE);
        if (p != null) {
            if (p.contains("STATUS")) {
                String s = p.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(s);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper aContext) {
        return readStatus(aContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper aContext) {
        PlaylistStatus s = readStatus(aContext);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper aContext) {
        PlaylistStatus s = readStatus(aContext);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Status tells
     * these apart, except that a cancelled loader leaves status as the caller set it.
     */
    private Playlist loadPlaylist(String aFileName, long aMaxAge) {
        Playlist result = null;
        // Kept in the field so that onStartCommand or onDestroy can cancel it while load() is
        // still running.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before loading, so the file's age is measured from when the
                // request began.
                long stamp = System.currentTimeMillis();
                store.load(this, aFileName);
                // When a load is cancelled, the status is not changed here; onHandleIntent sets
                // CANCELLED_LOADING afterwards.
                if (store.isFailed() && !store.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!(store.isCancelled() || store.isFailed())) {
                    long age = stamp - store.lastModified;
                    // A maximum age of zero or less turns the check off. With the default of
                    // 86,400,000 ms, a file changed 90,000,000 ms ago gives STALE and is never
                    // parsed. A negative age, meaning a file time in the future, also counts as
                    // stale.
                    if (aMaxAge > 0 && (age < 0 || age > aMaxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist or a null or empty file name skips writing and goes straight to
     * ERROR_SAVING. Either way, the outcome is broadcast with the file name.
     */
    private void savePlaylist(Playlist aItem, String aFileName) {
        boolean saved = true;
        if (aItem == null || aFileName == null || "".equals(aFileName)) {
            saved = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist being written. Because the status is SAVING, onDestroy
            // does not cancel this loader.
            store = new Playlist.PlaylistLoader(aItem);
            if (store != null) {
                try {
                    store.save(this, aFileName);
                } catch (IOException ex) {
                    saved = false;
                    ex.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", aFileName);
            sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries the ERROR_SAVING status, because broadcastError reads
            // the status field that was just set.
            broadcastError(aFileName, null);
        }
    }

    /**
     * Updates both the in-memory field and the stored copy. commit() writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        SharedPreferences p = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager", Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("STATUS", aStatus.name());
                e.commit();
            }
        }
    }

    /**
     * Callers must call setStatus first, because the broadcast sends whatever the status field
     * holds now.
     */
    private void broadcastError(String aFileName, String aPlaylistID) {
        Intent intent = new Intent();
        intent.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS", status.name());
        if (aFileName != null) {
            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", aFileName);
        }
        if (aPlaylistID != null) {
            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.PLAYLIST_ID", aPlaylistID);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled, but a save is not cancelled while the status is SAVING.
        if (status != PlaylistStatus.SAVING && store != null &&
                (store.isLoading() || store.isSaving())) {
            store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while a
        // job is still running instead of waiting behind it. It is still passed on to super, and
        // onHandleIntent ignores it there.
        if (intent != null &&
            "com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            if (store != null) {
                store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before any check, so components polling isLoadingOrExpanding
                // see the job right away.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 hours, which is 86,400,000 ms.
                long maxAge = intent.getLongExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24l * 60l * 60l * 1000l);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = null;
                    loadedPlaylist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a playlist read before the
                    // cancel is thrown away and the static playlist is left as it was.
                    if (cancelRequested || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success. Stale, missing or
                            // failed loads keep the previous one.
                            setLoadedPlaylist(loadedPlaylist);
                            i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(i);
                        }
                    } else {
                        // The status here is the one loadPlaylist set: STALE, NOT_FOUND,
                        // ERROR_LOADING or FRESH.
                        Intent i = new Intent();
                        i.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(i);
                    }
                } else {
                    // A missing or empty file name is reported as ERROR_LOADING without touching
                    // the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loaded = getLoadedPlaylist();
                String id = null;
                Playlist newItem = null;
                if (loaded != null) {
                    id = loaded.id;
                    // Any resource id left at the default of 0 makes getStringArray throw
                    // Resources.NotFoundException, which results in ERROR_EXPANDING.
                    int filesRes = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRes = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descRes = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesRes = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME");
                    // A save needs the flag to be set and a file name that is not empty. A null
                    // file name passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean doSave = "".equals(fileName) == false && intent.getBooleanExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // This check runs before the arrays are read, so a CANCEL that arrived earlier
                    // skips the build entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if (loaded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            // The new playlist keeps the loaded id, name and metadata. Only the
                            // tracks come from the resource arrays.
                            expander = new Playlist.PlaylistBuilder(loaded.id, loaded.name);
                            if (expander != null) {
                                try {
                                    files = resources.getStringArray(filesRes);
                                    titles = resources.getStringArray(titlesRes);
                                    descriptions = resources.getStringArray(descRes);
                                    trackTypes = resources.getStringArray(trackTypesRes);
                                    expander.description = loaded.description;
                                    expander.author = loaded.author;
                                    expander.category = loaded.category;
                                    expander.version = loaded.version;
                                    newItem = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException ex) {
                                    // newItem stays null, so ERROR_EXPANDING is set and broadcast
                                    // below.
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    // A cancelled builder takes priority over any playlist it may have produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (newItem != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newItem != null) {
                            Intent i = new Intent();
                            i.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers that read it get the expanded version.
                            setLoadedPlaylist(newItem);
                            i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.PLAYLIST_ID", newItem.id);
                            sendBroadcast(i);
                        }
                        if (doSave) {
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(newItem, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // EXPAND with no loaded playlist sends an error with neither a file name nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored here even when the playlist is null. In that case savePlaylist
                // then sets ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getLoadedPlaylist();
                final String fileName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

}
