/*
 * Runs playlist work (loading a file, rebuilding the current playlist from string-array resources,
 * saving to a file) on the single worker thread of an IntentService, one queued intent at a time.
 * Each step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so other components can poll it through the static is… helpers. Results go out as broadcasts in
 * the default category. A loaded or expanded playlist is kept in a static field, and ACTION_EXPAND
 * and ACTION_SAVE both work on that field, so something must be loaded or set there first. Cancel
 * requests are caught in onStartCommand on the main thread, and the worker checks the resulting
 * flags between its steps.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio209690_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file; PREF_STATUS holds the name() of the last
     * PlaylistStatus written.
     */
    public static final String PREFS_MANAGER = "com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_LOAD = "com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILES_RES_ID = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS";
    /**
     * Static, so it outlives this service instance and is shared with callers in the same process;
     * only broadcastLoaded, broadcastExpanded and setCurrentPlaylist assign it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it, so after one cancel every later LOAD or EXPAND on this instance reports
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Serves both loading and saving: loadPlaylist and savePlaylist each replace it, and the
     * cancel paths reach whichever ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Starts at UNKNOWN for each new instance, while the persisted value may still hold a status
     * written by an earlier instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio209690_PlaylistManager() { super("Audio209690_PlaylistManager"); }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns UNKNOWN when the key has never been written. Otherwise it maps the stored name back
     * with valueOf, which throws IllegalArgumentException for a string that names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_MANAGER, 0);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }
        return result;
    }

    /**
     * Like the two helpers below, it reads the persisted status rather than the instance field, so
     * it works without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio209690_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio209690_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio209690_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled, so destroying the service
        // does not flag a save that is still being written.
        if (status != PlaylistStatus.SAVING  &&  playlistLoader != null  &&  (playlistLoader.isLoading()  ||  playlistLoader.isSaving())) {
            playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        // Only a builder that is pending or running is cancelled; a finished one is left as it is.
        if (playlistExpander != null  &&  (playlistExpander.isPending()  ||  playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Load the playlist
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // Without the extra, maxAgeMillis defaults to 86,400,000 ms, one day. A null or
                // empty filename writes ERROR_LOADING and broadcasts an error that carries no
                // filename extra, because broadcastError skips null values.
                if (filename != null  &&  !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }
                else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after the load finishes, so a playlist that loaded fine is still dropped
                // and CANCELLED_LOADING overwrites FRESH. A cancelled expander left over from an
                // earlier EXPAND on this instance also triggers this branch.
                if (cancelled  ||
                    (playlistLoader != null  &&  playlistLoader.isCancelled())  ||
                    (playlistExpander != null  &&  playlistExpander.isCancelled())) {
                    writeStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // If the playlist was loaded, make it current and broadcast the result
                if (playlist != null) {
                    // broadcastLoaded makes the playlist current before sending, so receivers can
                    // call getCurrentPlaylist straight away.
                    broadcastLoaded(filename, playlist);
                }
                // If the playlist wasn't loaded, send a broadcast reporting that
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                boolean save = false;
                String filename;
                // Get the playlist to expand
                final Playlist playlistToExpand = currentPlaylist;
                // Without a current playlist there is nothing to expand: ERROR_EXPANDING is
                // broadcast with neither a filename nor an id.
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // Get the resource IDs
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, since "".equals(null) is false. The
                    // save flag is then read, and savePlaylist later rejects the null name with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // This flag is checked once, before building; a cancel that arrives later is
                    // seen through playlistExpander.isCancelled below.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] files = null, titles = null, descriptions = null, trackTypes = null;
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks or build is running.
                            playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                            if (playlistExpander != null) {
                                try {
                                    // A missing resource extra leaves its id at 0, which is never
                                    // a valid resource id. getStringArray then throws
                                    // NotFoundException, and the catch leaves playlist null.
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);

                                    // Preserve extra data
                                    playlistExpander.description = playlistToExpand.description;
                                    playlistExpander.author = playlistToExpand.author;
                                    playlistExpander.category = playlistToExpand.category;
                                    playlistExpander.version = playlistToExpand.version;

                                    // The four arrays are passed in the same order they were read.
                                    // The builder has already been given the id and name, and the
                                    // four metadata fields above, from the playlist being
                                    // expanded.
                                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                                catch (Resources.NotFoundException err) {
                                    // playlist stays null, so ERROR_EXPANDING is written and
                                    // broadcast below.
                                    err.printStackTrace();
                                }
                            }
                        }
                    }
                    // A cancel takes precedence over a successfully built playlist, which is then
                    // discarded without becoming current.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (playlist != null) {
                        // EXPANDED is written and broadcast before saving, so listeners get the
                        // new playlist even if the save then fails. The save itself moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        writeStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(filename, playlist);
                        // Save the playlist
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                else {
                    // Reached only when no playlist was current.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again on its non-error path. With no current
                // playlist, or a null or empty filename, it writes ERROR_SAVING instead.
                writeStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, before it is queued, so it
            // can flag work already running on the worker. Here, unlike in onDestroy, the loader
            // is marked cancelled even during a save. The CANCEL intent still goes to super, so it
            // is queued and later reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the loader and expander cancellation
                // under its own conditions.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is set first because the broadcasts built next read status from it. commit writes
     * synchronously on the worker thread, so the persisted status is in place before the broadcast
     * that follows.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_MANAGER, 0);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the file loads, is neither cancelled nor failed, and is fresh
     * enough. In every other case it returns null, leaving the reason in status (nothing new is
     * written on cancel).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so time spent loading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                // If the loader is already cancelled or failed after load, nothing is read. A
                // cancel writes no status; a failure writes ERROR_LOADING.
                if (!playlistLoader.isCancelled()  &&  !playlistLoader.isFailed()) {
                    // Only use the file if it is not older than the allowed age
                    long age = now - playlistLoader.lastModified;
                    // A maxAgeMillis of 0 or less turns the age check off. Example: with the
                    // one-day default and a file last modified 90,000,000 ms before now, age
                    // 90,000,000 > 86,400,000 gives STALE and a null result. A modification time
                    // in the future gives a negative age and is also STALE.
                    if (maxAgeMillis > 0 && (age < 0  ||  age > maxAgeMillis)) {
                        writeStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // If readPlaylist throws an IOException, FRESH is never written and the
                        // catch below records ERROR_LOADING.
                        playlist = playlistLoader.readPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (!playlistLoader.isCancelled()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException err) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException and would otherwise be caught there.
                writeStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException err) {
                err.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * A null playlist or a null or empty outFile fails at once with ERROR_SAVING. Otherwise the
     * outcome is SAVED with a BROADCAST_PLAYLIST_SAVED, or ERROR_SAVING with an error broadcast;
     * both carry outFile.
     */
    private void savePlaylist(Playlist playlist, String outFile) {
        if (playlist == null  ||  outFile == null  ||  "".equals(outFile)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outFile, null);
        }
        else {
            writeStatus(PlaylistStatus.SAVING);
            // The new loader replaces any earlier one in the field, so cancellation reaches this
            // save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, outFile);
                    writeStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, outFile);
                    sendBroadcast(broadcast);
                } catch (IOException err) {
                    err.printStackTrace();
                    writeStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(outFile, null);
                }
            }
        }
    }


    private void broadcastLoaded(String filename, Playlist playlist) {
        // The filename is the only extra; receivers read the playlist itself through
        // getCurrentPlaylist.
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            Audio209690_PlaylistManager.setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
        }
    }


    private void broadcastExpanded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, as in broadcastLoaded. This broadcast carries the playlist id,
            // not a filename.
            Audio209690_PlaylistManager.setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(broadcast);
        }
    }


    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is always taken from the field as writeStatus last set it. Filename and id
        // are added only when non-null, so receivers must allow either one to be absent.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcast);
    }

}
