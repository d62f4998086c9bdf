/*
 * Runs playlist loading, expanding and saving as queued background work, reports each outcome as a
 * broadcast, and records progress as a status name in shared preferences. A load reads a saved
 * playlist through a loader, accepts it only if it is young enough, and publishes it as the
 * process-wide current playlist. An expand rebuilds that current playlist from four string-array
 * resources, publishes the result and can go on to save it. A save writes the current playlist to
 * a file. Static helpers let other code read the persisted status or swap the current playlist,
 * and cancellation arrives through onStartCommand, which flags the active loader and builder for
 * the worker to notice.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio209651_PlaylistManager extends IntentService {

    public static final String PREFS_NAME = "com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager";

    public static final String ACTION_LOAD = "com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS = "STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Static, so it outlives any one service instance; it is replaced only after a successful load
     * or expand, or through setCurrentPlaylist, and ACTION_SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and builder in use by the current or most recent job; they stay in these fields
     * after the job ends, so the cancel paths and the later checks can still see an earlier job's
     * object.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    public Audio209651_PlaylistManager() {
        super("Audio209651_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled, and the status says
     * which. If the loader reports cancellation without throwing, the status is left as the caller
     * set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load runs, so the age is measured from the start of the request
                // rather than after a slow read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: lastModified 1,000 ms before now with the default max of 86,400,000
                    // gives age 1,000, so the playlist is read and marked FRESH; a lastModified
                    // later than now gives a negative age, which counts as STALE unless the max
                    // age is zero or less.
                    long age = now - loader.lastModified;
                    // a non-positive max age accepts a saved playlist of any age
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        p = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the persisted status, so it works from any context without a service instance and
     * reports UNKNOWN when nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (p != null && p.contains(STATUS)) {
            // Enum.valueOf throws IllegalArgumentException if the stored text is not a
            // PlaylistStatus constant name.
            return PlaylistStatus.valueOf(p.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; on success the
     * status becomes SAVED and BROADCAST_PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy and a cancel request act on this saving
            // loader.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Writes the field and the preference together; commit() is synchronous, so once this returns
     * the static status helpers already see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences p = getSharedPreferences(PREFS_NAME, 0);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(STATUS, status.name());
                e.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so every caller sets the status before
     * broadcasting.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers read only the persisted status, which stays until the next setStatus, so for
     * example LOADING is still reported after the service has ended if nothing wrote a later
     * status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, destroying the service does not cancel the loader; an
        // explicit ACTION_CANCEL in onStartCommand still does.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so observers see the job
                // start even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is dropped and currentPlaylist keeps its
                    // old value.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The new playlist is published before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see it.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Covers NOT_FOUND, STALE, ERROR_LOADING and a null read; EXTRA_STATUS
                        // tells receivers which one.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a concurrent setCurrentPlaylist does not change
                // which playlist is expanded.
                final Playlist oldplaylist = currentPlaylist;
                if (oldplaylist != null) {
                    Playlist p = null;
                    final String playlistId = oldplaylist.id;
                    // A missing resource id defaults to 0, which makes getStringArray throw
                    // NotFoundException and ends as ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, not empty, so it still passes this test when the
                    // save extra is true; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldplaylist.id);
                        return;
                    } else if (oldplaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the old id and name, and the metadata
                            // lines below carry over the remaining fields.
                            builder = new Playlist.PlaylistBuilder(oldplaylist.id, oldplaylist.name);
                            if (builder != null) {
                                try {
                                    final String[] modifiedFiles = resources.getStringArray(filesResId);
                                    final String[] modifiedTitles = resources.getStringArray(titlesResId);
                                    final String[] modifiedDescriptions = resources.getStringArray(descriptionsResId);
                                    final String[] modifiedTrackTypes = resources.getStringArray(trackTypesResId);
                                    builder.description = oldplaylist.description;
                                    builder.author = oldplaylist.author;
                                    builder.category = oldplaylist.category;
                                    builder.version = oldplaylist.version;
                                    p = builder.addTracks(modifiedFiles, modifiedTitles, modifiedDescriptions, modifiedTrackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // p stays null, so ERROR_EXPANDING is set and broadcast below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // A builder cancelled from onStartCommand wins even if it returned a playlist,
                    // so a cancelled expand never replaces currentPlaylist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist as it is now, which may be a playlist set through
                // setCurrentPlaylist rather than one loaded here.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier job is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling any pending or
                // running builder.
                stopSelf();
            }
        }
        // The cancel intent is still handed to the superclass and queued, and it reaches
        // onHandleIntent after earlier jobs, where nothing more is done.
        return super.onStartCommand(intent, flags, startId);
    }
}
