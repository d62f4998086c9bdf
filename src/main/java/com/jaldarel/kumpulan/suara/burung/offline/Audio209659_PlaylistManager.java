/*
 * Runs playlist load, expand and save requests on a background worker and reports each outcome as
 * a broadcast. The Intent's action picks a branch in onHandleIntent. Load reads a saved file
 * through Playlist.PlaylistLoader and checks its age. Expand rebuilds the in-memory current
 * playlist from four string-array resources through Playlist.PlaylistBuilder. Save writes the
 * current playlist to a file. The current playlist lives in a static field reached through
 * getCurrentPlaylist/setCurrentPlaylist, and each step's status is written to a private
 * SharedPreferences file so the static query methods can read it from any context. Cancel intents
 * are caught in onStartCommand, which sets a flag and cancels whichever loader or builder is
 * active.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it handles queued intents one at a time on a single worker thread, so load,
 * expand and save never overlap each other. onStartCommand and onDestroy run on the main thread
 * while that work is in progress.
 */
public class Audio209659_PlaylistManager extends IntentService
{
    /**
     * action string indicating that the PlaylistManager should load a playlist
     */
    public static final String intent_action_load =
        "com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.action.LOAD";

    /**
     * action string indicating that the PlaylistManager should expand 
     * the current playlist
     */
    public static final String intent_action_expand =
        "com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.action.EXPAND";
    
    /**
     * action string indicating that the PlaylistManager should save the 
     * current playlist
     */
    public static final String intent_action_save =
        "com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.action.SAVE";
    
    /**
     * action string indicating that the PlaylistManager should cancel the
     * current command; i.e., loading, expanding or saving
     */
    public static final String intent_action_cancel =
        "com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.action.CANCEL";

    /**
     * action string sent in a broadcast after a playlist is 
     * successfully loaded
     */
    public static final String broadcast_action_playlist_loaded =
        "com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /**
     * action string sent in a broadcast after a playlist fails to load
     */
    public static final String broadcast_action_playlist_not_loaded =
        "com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * action string sent in a broadcast after a playlist is 
     * successfully expanded
     */
    public static final String broadcast_action_playlist_expanded =
        "com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Sent by savePlaylist only after the loader's save returns without an IOException, carrying
     * the filename extra.
     */
    public static final String broadcast_action_playlist_saved =
        "com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Sent for every cancel and failure path through broadcastError, carrying the current status
     * name plus the filename or playlist id when one is known.
     */
    public static final String broadcast_action_playlist_error =
        "com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.broadcast.ERROR";
    
    /**
     * Read from load, expand and save requests, and echoed back in the loaded, not-loaded, saved
     * and error broadcasts.
     */
    public static final String intent_extra_filename =
        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME";
    
    /**
     * Carries the playlist's id in the expanded broadcast and in error broadcasts raised during an
     * expand.
     */
    public static final String intent_extra_playlist_id =
        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Read only when the filename extra is not the empty string; it then decides whether the
     * expanded playlist is written to that file.
     */
    public static final String intent_extra_save_after_expanding =
        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This and the next three extras hold resource ids of string arrays supplying track files,
     * titles, descriptions and track types for an expand.
     */
    public static final String intent_extra_files_res_id =
        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID";
    
    public static final String intent_extra_titles_res_id =
        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String intent_extra_descriptions_res_id =
        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String intent_extra_track_types_res_id =
        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * A long value. Zero or negative turns off the staleness check in loadPlaylist, and a missing
     * extra falls back to the default below.
     */
    public static final String intent_extra_max_age_milliseconds = 
        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Holds a PlaylistStatus constant's name(), so receivers can turn it back into the enum with
     * valueOf.
     */
    public static final String intent_extra_status =
        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS";
    
    // preferences file holding the last status
    private static final String preferences_file_system =
        "com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager";
    
    /**
     * The stored value is the enum constant's name, which getStatus parses with
     * PlaylistStatus.valueOf.
     */
    private static final String preferences_key_status = "STATUS"; 
    
    /**
     * 86400000 ms is 24 hours. A saved playlist older than that counts as stale when the load
     * request gives no max age.
     */
    private static final long default_max_age_milliseconds = 86400000;
    
    /**
     * Static, so it outlives each service instance within the process. It is replaced only after a
     * successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * In-memory copy of the last status set. broadcastError reports it and onDestroy tests it; the
     * persisted copy is what the static getters read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread replaces it in loadPlaylist and savePlaylist.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /**
     * Assigned during an expand and read from the main thread for cancellation, hence volatile.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    /**
     * Set only by a cancel intent in onStartCommand. It is checked after a load finishes and
     * before an expand reads its resources.
     */
    private volatile boolean cancelled;

    public Audio209659_PlaylistManager()
    {
        // The name is given to the worker thread the IntentService creates.
        super("Audio209659_PlaylistManager");
    }

    
    /**
     * Updates the field, then writes the name with commit(), which writes synchronously. This puts
     * the status on disk before any broadcast that follows, so a receiver calling getStatus sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        // save status to preferences file
        SharedPreferences pref = 
            getSharedPreferences(preferences_file_system, MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString(preferences_key_status, newStatus.name());
                editor.commit();
            }
        }
    }

    
    /**
     * Reports the status field as it stands, so every caller sets the failure or cancel status
     * first and then calls this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio209659_PlaylistManager.broadcast_action_playlist_error);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio209659_PlaylistManager.intent_extra_status, status.name());
        if (filename != null)
            broadcast.putExtra(Audio209659_PlaylistManager.intent_extra_filename, filename);
        if (playlistId != null)
            broadcast.putExtra(Audio209659_PlaylistManager.intent_extra_playlist_id, playlistId);
        sendBroadcast(broadcast);
    }

    
    /**
     * Reads only the persisted value, so callers need just a context and no handle on the service.
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no constant
     * would make valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // retrieve status from preferences file
        SharedPreferences pref = 
            context.getSharedPreferences(preferences_file_system, MODE_PRIVATE);
        if (pref != null)
        {
            if (pref.contains(preferences_key_status))
            {
                String statusStr = pref.getString(preferences_key_status, result.name());
                result = PlaylistStatus.valueOf(statusStr);
            }
        }
        return result;
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    
    /**
     * EXPANDING counts here as well as in isSaving, so during an expand both queries return true.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
    

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    
    /**
     * Status is set at the start of each branch and again at its end, so the persisted value
     * always shows the step in progress or its outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (intent_action_load.equals(action))
            {
                // LOADING is set before the filename check, so an empty or missing filename still
                // moves through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = 
                    intent.getStringExtra(intent_extra_filename);
                long maxAge = 
                    intent.getLongExtra(intent_extra_max_age_milliseconds, 
                                        default_max_age_milliseconds);
                if (filename != null && !"".equals(filename)) 
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is detected three ways: the service flag, the loader's own
                    // cancel state, or a builder left from an earlier expand in this same service
                    // instance.
                    if (!cancelled &&
                        !(playlistLoader != null && playlistLoader.isCancelled()) &&
                        !(playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        if (loadedPlaylist != null)
                        {
                            Playlist playlist = 
                                loadedPlaylist;
                            if (playlist != null)
                            {
                                // broadcast that the playlist has been loaded
                                Intent broadcast = new Intent();
                                broadcast.setAction(Audio209659_PlaylistManager.broadcast_action_playlist_loaded);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a non-null result replaces the shared playlist. The status
                                // stays FRESH, as loadPlaylist left it.
                                currentPlaylist = playlist;
                                broadcast.putExtra(Audio209659_PlaylistManager.intent_extra_filename, filename);
                                sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // broadcast that the playlist could not be loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio209659_PlaylistManager.broadcast_action_playlist_not_loaded);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(Audio209659_PlaylistManager.intent_extra_status, 
                                               status.name());
                            broadcast.putExtra(Audio209659_PlaylistManager.intent_extra_filename, 
                                               filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else // cancelled
                    {
                        // A cancel overrides whatever status loadPlaylist set, and the error
                        // broadcast reports CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } 
                else // filename unspecified
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (intent_action_expand.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the shared playlist. The old playlist stays current until
                // the expanded one is fully built.
                Playlist incomplete = currentPlaylist; 
                if (incomplete != null)
                {
                    String id = incomplete.id;
                    // Any missing resource-id extra becomes 0, which names no resource, so the
                    // expand ends in ERROR_EXPANDING.
                    int resIdFiles = intent.getIntExtra(Audio209659_PlaylistManager.intent_extra_files_res_id, 0);
                    int resIdTitles = intent.getIntExtra(Audio209659_PlaylistManager.intent_extra_titles_res_id, 0);
                    int resIdDescriptions = intent.getIntExtra(Audio209659_PlaylistManager.intent_extra_descriptions_res_id, 0);
                    int resIdTrackTypes = intent.getIntExtra(Audio209659_PlaylistManager.intent_extra_track_types_res_id, 0);
                    String filename = intent.getStringExtra(Audio209659_PlaylistManager.intent_extra_filename);
                    boolean save = false;
                    // A null filename passes this test, so the save flag is still read.
                    // savePlaylist then rejects the null filename, which gives ERROR_SAVING after
                    // a successful expand.
                    if (!"".equals(filename))
                    {
                        save = intent.getBooleanExtra(Audio209659_PlaylistManager.intent_extra_save_after_expanding, 
                                                      false);
                    }
                    
                    Playlist expandedPlaylist = null;
                    // Checked before any resources are read. A cancel that arrives during the
                    // build is caught instead by the builder check further down.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incomplete.id);
                        return;
                    }
                    else if (incomplete != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field rather than a local so that onStartCommand or
                            // onDestroy can cancel it mid-build from the main thread.
                            playlistExpander = new Playlist.PlaylistBuilder(incomplete.id, incomplete.name);
                            if (playlistExpander != null)
                            {
                                try
                                {
                                    String[] files = resources.getStringArray(resIdFiles);
                                    String[] titles = resources.getStringArray(resIdTitles);
                                    String[] descriptions = resources.getStringArray(resIdDescriptions);
                                    String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                                    // Only the tracks come from resources. Author, category,
                                    // description and version are carried over from the incomplete
                                    // playlist unchanged.
                                    playlistExpander.author = incomplete.author;
                                    playlistExpander.category = incomplete.category;
                                    playlistExpander.description = incomplete.description;
                                    playlistExpander.version = incomplete.version;
                                    Playlist.PlaylistBuilder builder = 
                                        playlistExpander.addTracks(files, titles, descriptions, trackTypes);
                                    expandedPlaylist = builder.build();
                                }
                                catch (Resources.NotFoundException e)
                                {
                                    // expandedPlaylist stays null, so ERROR_EXPANDING is set and
                                    // broadcast below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // A builder cancel wins even if build() already produced a playlist, so a
                    // cancelled expand never replaces the current playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // EXPANDED is set and broadcast before the optional save. The save then
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null)
                        {
                            // broadcast that the playlist has been expanded
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio209659_PlaylistManager.broadcast_action_playlist_expanded);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(Audio209659_PlaylistManager.intent_extra_playlist_id, 
                                               expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        
                        // save the playlist
                        if (save)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else // unable to expand
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else // no current playlist
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (intent_action_save.equals(action))
            {
                // SAVING is set even when there is no current playlist or filename. savePlaylist
                // then fails over to ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(Audio209659_PlaylistManager.intent_extra_filename);
                savePlaylist(playlist, filename);
            }
            else if (intent_action_cancel.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }
    
    
    /**
     * Runs on the main thread as soon as the intent is delivered, so a cancel reaches work already
     * running instead of waiting in the queue. The cancel intent is still passed to super and
     * queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && 
            intent_action_cancel.equals(intent.getAction()))
        {
            cancelled = true;

            // cancel any stoppable task
            if (playlistLoader != null)
                playlistLoader.cancelMode = 
                    Playlist.PlaylistLoader.CancelMode.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();

            // stop this service
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    @Override
    public void onDestroy()
    {
        // A loader is left alone while the status is SAVING, so a save in progress is not cut off
        // when the service is destroyed. A running expand is always cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            // cancel any stoppable task
            if (playlistLoader != null && 
                (playlistLoader.isLoading() || playlistLoader.isSaving()))
                playlistLoader.cancelMode = 
                    Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (playlistExpander != null && 
            (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }
    
    
    /**
     * Returns null when the file is missing, stale, unreadable, or the loader was cancelled or
     * failed. The matching status is set before returning, except after a cancel, which leaves it
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before the load, and age is measured from it. Example: with
                // the default 86400000 and a file modified 25 hours earlier, age is 90000000,
                // which exceeds maxAge, so the status becomes STALE. A modification time later
                // than now gives a negative age, which is also treated as stale unless maxAge is
                // zero or less.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Only a load that was neither cancelled nor failed gets its age checked. A stale
                // file is never read, so a STALE result returns null.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    long age = now - playlistLoader.lastModified;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        playlist = 
                            playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        // playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!playlistLoader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // no saved playlist yet; the returned playlist stays null
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                // A read failure other than a missing file is logged and reported as
                // ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    
    /**
     * Every path except a completed save falls through to the ERROR_SAVING status and an error
     * broadcast. This includes a null playlist and a null or empty filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field with one wrapping this playlist, so onDestroy sees
            // a save in progress through isSaving and the status check.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    // broadcast that the playlist has been saved
                    Intent broadcast = new Intent();
                    broadcast.setAction(Audio209659_PlaylistManager.broadcast_action_playlist_saved);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Audio209659_PlaylistManager.intent_extra_filename, 
                                       filename);
                    sendBroadcast(broadcast);
                    // The early return skips the failure handling below, which runs for both
                    // rejected input and a caught IOException.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // unable to save
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
