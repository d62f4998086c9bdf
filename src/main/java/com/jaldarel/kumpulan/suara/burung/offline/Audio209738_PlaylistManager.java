/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file and keeps it
 * only if it is new enough, EXPAND rebuilds the in-memory playlist with tracks from string-array
 * resources, and SAVE writes the in-memory playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can poll it through the
 * static readStatus helpers. Each outcome is reported by broadcast. The loaded or expanded
 * playlist is kept in a static field that callers reach through getPlaylist and setPlaylist. A
 * CANCEL intent is caught in onStartCommand before it is queued, and it flags the active loader or
 * builder.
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

public class Audio209738_PlaylistManager extends IntentService {

// ------------------------------------------------------------------------------------------------
// STATE
// ------------------------------------------------------------------------------------------------
//

    private static Playlist currentPlaylist;
    /**
     * Holds the loader of the latest load or save. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Holds the builder of the latest EXPAND. Like fileStore, it is shared between the main thread
     * and the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expandTask;

    /**
     * Set by a CANCEL intent in onStartCommand. LOAD checks it after loading, and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelled;
    /**
     * Copy of the last value given to setStatus. Broadcasts read this field rather than the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

//
// ------------------------------------------------------------------------------------------------
// LIFECYCLE METHODS
// ------------------------------------------------------------------------------------------------
//

    public Audio209738_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Audio209738_PlaylistManager");

    }

    @Override
    public void onCreate() {

        super.onCreate();

    }

    @Override
    public void onDestroy() {

        // While a save is in progress the loader is left alone, so the file write can finish.
        // Otherwise a pending load or save is flagged as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null &&
                    (fileStore.isLoading() || fileStore.isSaving())) {
                fileStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }

        super.onDestroy();

    }

// ------------------------------------------------------------------------------------------------
// STATIC METHODS
// ------------------------------------------------------------------------------------------------
//

    static Playlist getPlaylist() {

        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {

        // Reads the persisted value rather than the field, because these static helpers have no
        // service instance.
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);

    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

    }

    static PlaylistStatus readStatus(ContextWrapper context) {

        // Stays UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                // valueOf needs the stored string to be an exact PlaylistStatus name, which is
                // what setStatus writes. Any other string would make it throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

// ------------------------------------------------------------------------------------------------
// INTENT HANDLING
// ------------------------------------------------------------------------------------------------
//

    @Override
    protected void onHandleIntent(Intent intent) {

        // ------------------------------------------------------------------------------------------------
        // Handle Intents
        // ------------------------------------------------------------------------------------------------

        if (intent != null ) {

            final String action = intent.getAction();

            // ------------------------------------------------------------------------------------------------
            // Handle LOAD Action - Load playlist from file
            // ------------------------------------------------------------------------------------------------

            if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.action.LOAD".equals(action)) {

                // The status is stored before any work, so callers polling isLoadingOrExpanding
                // see LOADING during the read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
                final long maxAgeMillisecs = intent.getLongExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checks this request's loader and also any builder left from an earlier
                    // EXPAND on this instance. A cancel wins over a loaded playlist, which is then
                    // discarded.
                    if (cancelled ||
                            (fileStore != null && fileStore.isCancelled()) ||
                            (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published to the static field before the broadcast is sent, so
                            // receivers calling getPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra tells receivers why the load failed. loadPlaylist
                        // leaves NOT_FOUND, STALE or ERROR_LOADING here, or FRESH if reading the
                        // file gave null.
                        broadcastIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } // END IF LOAD ACTION

            // ------------------------------------------------------------------------------------------------
            // Handle EXPAND Action - Expand the current playlist with tracks from resources
            // ------------------------------------------------------------------------------------------------

            if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static playlist, so a later setPlaylist does not change
                // which playlist is being expanded.
                final Playlist basePlaylist = currentPlaylist;

                if (basePlaylist != null) {

                    final String playlistId = basePlaylist.id;

                    // A missing resource extra defaults to 0. getStringArray rejects 0 with
                    // Resources.NotFoundException, so the request ends as ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off. With a null filename and
                    // SAVE_AFTER_EXPANDING true, savePlaylist is still called and reports
                    // ERROR_SAVING after the EXPANDED broadcast.
                    boolean savePlaylist = (("".equals(filename)) ? false : intent.getBooleanExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist playlist = null;
                    // A cancel seen here returns early, before any builder is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Construct playlist from the base playlist plus expanded details
                            expandTask = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            // The builder is stored in the field before building, so a CANCEL
                            // arriving on the main thread can reach it mid-build.
                            if (expandTask != null) {
                                try {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] typesStr = resources.getStringArray(trackTypesResId);
                                    // Metadata is copied from the base playlist and the id and
                                    // name went to the constructor, so only the tracks come from
                                    // resources.
                                    expandTask.category = basePlaylist.category;
                                    expandTask.description = basePlaylist.description;
                                    expandTask.author = basePlaylist.author;
                                    expandTask.version = basePlaylist.version;
                                    playlist = expandTask.addTracks(files, titles, descriptions, typesStr).build();
                                } catch (Resources.NotFoundException e) {
                                    // playlist stays null, so ERROR_EXPANDING is set and broadcast
                                    // below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // A cancel during building takes priority over a playlist that was built.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the base playlist before broadcasting, so receivers see the
                            // expanded one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (savePlaylist) {
                            // The save runs after the EXPANDED broadcast. It then moves the status
                            // on to SAVING, and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no playlist in memory to expand, the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } // END IF EXPAND_ACTION

            // ------------------------------------------------------------------------------------------------
            // Handle SAVE Action - Save the current playlist to file
            // ------------------------------------------------------------------------------------------------

            if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME");
                // A null currentPlaylist or a null or empty filename goes straight to ERROR_SAVING
                // inside savePlaylist.
                savePlaylist(currentPlaylist, filename);

            } // END IF SAVE_ACTION

            // CANCEL intents still arrive here because onStartCommand passes them to super. By
            // then the flags are already set, so nothing is left to do.
            if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand

            } // END IF CANCEL_ACTION

        } // END IF !NULL_INTENT
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // ------------------------------------------------------------------------------------------------
        // Handle Cancel Action
        // ------------------------------------------------------------------------------------------------

        if (intent != null) {

            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a job already running on the worker thread instead of waiting behind it.
            if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Requests a stop. onDestroy then flags any loader or builder still active, unless
                // the status is SAVING.
                stopSelf();
            }
        }

        // Passing the intent to super queues it for onHandleIntent like any other intent.
        return super.onStartCommand(intent, flags, startId);
    }

// ------------------------------------------------------------------------------------------------
// UTILITY METHODS
// ------------------------------------------------------------------------------------------------
//

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;

        // Each call makes a new loader and stores it in the field, so a cancel can reach it.
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                // A cancelled or failed load returns null. A failed load is recorded as
                // ERROR_LOADING.
                if (fileStore.isCancelled() || fileStore.isFailed()) {
                    // Don't do anything to the loaded playlist (or set it)
                    if (fileStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long lastModified = fileStore.lastModified;
                    long age = now - lastModified;
                    // Example: now 1,000,000 and lastModified 900,000 give an age of 100,000,
                    // which is within the one-day default, so FRESH. A maxAge of 0 or less skips
                    // the check, and a negative age counts as STALE.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        // Playlist file is OK
                        playlist = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // A stale file is not read, so null is returned and LOAD broadcasts
                        // PLAYLIST_NOT_LOADED with STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename skips writing and falls through to the error
        // at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This loader wraps the playlist in order to write it. onDestroy leaves it uncancelled
            // while the status is SAVING.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);

                    // Returns so the success path does not reach the error status below.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on invalid input or when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {

        // The field is updated first, because broadcastError reads the field when it builds the
        // STATUS extra.
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes before it returns, so a readStatus right after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Callers must set the status first, since the STATUS extra comes from the field. The filename
     * and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastIntent);
    }
}
