/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. A load reads a named file through Playlist.PlaylistLoader,
 * refuses it as STALE when it is older than a max age, and on success makes it the shared static
 * current playlist. An expand rebuilds that current playlist with tracks from four string-array
 * resources through Playlist.PlaylistBuilder and can then save it. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so other components can poll
 * it through the static helpers. Cancel intents are handled on the main thread in onStartCommand.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio209631_PlaylistManager extends IntentService
{

    /**
     * Default max age when a load intent has no MAX_AGE_MILLISECS extra; onHandleIntent converts
     * it to milliseconds, 24 × 1000 × 60 × 60 = 86,400,000.
     */
    private static final long DEFAULT_CACHE_LIFETIME_HOURS = 24L;

    /**
     * Shared by every instance of the service and by package code through the static accessors; it
     * is replaced only after a successful load or expand, so a failed request leaves the previous
     * playlist in place.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, running on
     * the main thread, read it to request cancellation. It holds the loader of the latest load or
     * save, not only one that is running.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * Builder of the latest expand, kept after it finishes; it is shared with the main thread in
     * the same way as loader.
     */
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * Broadcast actions; each broadcast is sent with CATEGORY_DEFAULT, and the details of the
     * outcome travel in the extras named below.
     */
    private static final String PLAYLIST_LOADED =
        "com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_EXPANDED =
        "com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_NOT_LOADED =
        "com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_SAVED =
        "com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ERROR =
        "com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.broadcast.ERROR";

    /**
     * Extra carrying PlaylistStatus.name() on ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    private static final String STATUS =
        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS";

    private static final String FILENAME =
        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME";

    private static final String PLAYLIST_ID =
        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent actions this service handles; LOAD reads FILENAME and MAX_AGE_MILLISECS.
     */
    private static final String ACTION_LOAD =
        "com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.action.LOAD";

    private static final String MAX_AGE_MILLISECS =
        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * EXPAND reads the four resource-id extras below, plus FILENAME and SAVE_AFTER_EXPANDING.
     */
    private static final String ACTION_EXPAND =
        "com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.action.EXPAND";

    private static final String FILES_RES_ID =
        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID";

    private static final String TITLES_RES_ID =
        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID";

    private static final String DESCRIPTIONS_RES_ID =
        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String TRACK_TYPES_RES_ID =
        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String SAVE_AFTER_EXPANDING =
        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE =
        "com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
        "com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.action.CANCEL";

    /**
     * In-memory copy of the last status set; broadcasts read it, while other components read the
     * persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only in onStartCommand by a cancel intent; onHandleIntent checks it after a load and
     * before an expand.
     */
    private volatile boolean cancelRequested = false;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (Playlist e)
    {
        currentPlaylist = e;
    }

    /**
     * Reads the status persisted by setStatus, so callers outside the service can see it without
     * binding. Returns UNKNOWN when nothing has been stored yet. A stored value that is not a
     * PlaylistStatus constant name makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus (ContextWrapper context)
    {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences ("com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains ("STATUS"))
        {
            s = PlaylistStatus.valueOf (prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * Returns the playlist only when it is fresh; otherwise returns null with the reason left in
     * status. Age is measured from a time taken before load, against loader.lastModified. Example:
     * lifetime 86,400,000 and lastModified 90,000,000 ms before now gives an age above the
     * lifetime, so STALE is set and readPlaylist is never called. A lastModified later than now
     * gives a negative age and is also STALE. A lifetime of zero or less skips the age check.
     */
    private Playlist loadPlaylist (String filename, long lifetime)
    {
        Playlist current = null;
        // Stored in the field, not a local, so a cancel arriving on the main thread can reach this
        // loader while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                loader.load (this, filename);
                // If the loader was cancelled, null is returned and the status is left unchanged.
                // If it failed without throwing, null is returned with ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long age = now - loader.lastModified;
                    if (lifetime > 0 && (age < 0 || age > lifetime))
                    {
                        setStatus (PlaylistStatus.STALE);
                    }
                    else
                    {
                        current = loader.readPlaylist (this);
                        setStatus (PlaylistStatus.FRESH);
                    }
                }
                else if (!loader.isCancelled())
                {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        return current;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the name. A null playlist, a
     * null or empty filename, or an IOException ends in ERROR_SAVING and an ERROR broadcast
     * carrying the filename.
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals (filename))
        {
            setStatus (PlaylistStatus.SAVING);
            // Replaces any previous loader, so a cancel from onStartCommand now targets this save;
            // onDestroy, however, skips cancelling while status is SAVING.
            loader = new Playlist.PlaylistLoader (playlist);
            if (loader != null)
            {
                try
                {
                    loader.save (this, filename);
                    setStatus (PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction (PLAYLIST_SAVED);
                    intent.addCategory (Intent.CATEGORY_DEFAULT);
                    intent.putExtra (FILENAME, filename);
                    sendBroadcast (intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus (PlaylistStatus.ERROR_SAVING);
                    broadcastError (filename, null);
                }
            }
        }
        else
        {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value; if the write fails, only the in-memory field is updated.
     */
    private void setStatus (PlaylistStatus s)
    {
        status = s;
        SharedPreferences prefs = getSharedPreferences ("com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString ("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast carrying the current status name; filename and id are added only
     * when non-null, so receivers must allow either one to be absent.
     */
    private void broadcastError (String filename, String id)
    {
        Intent intent = new Intent();
        intent.setAction (ERROR);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra (STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra (FILENAME, filename);
        }
        if (id != null)
        {
            intent.putExtra (PLAYLIST_ID, id);
        }
        sendBroadcast (intent);
    }

    /**
     * These helpers read the persisted status, so they reflect the last step this service
     * recorded, even when called from another component.
     */
    static boolean isExpanding (ContextWrapper fromContext)
    {
        return readStatus (fromContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (ContextWrapper fromContext)
    {
        PlaylistStatus s = readStatus (fromContext);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper fromContext)
    {
        PlaylistStatus s = readStatus (fromContext);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService uses this argument as the name of its worker thread.
     */
    public Audio209631_PlaylistManager()
    {
        super ("Audio209631_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A load is cancelled only when status is not SAVING, so a save in progress is left to finish;
     * a pending or running expand is always cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so loads, expands and saves
     * never overlap. The load, expand and save branches each end in a broadcast describing the
     * outcome; an expand with save adds a second broadcast from savePlaylist.
     */
    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            Intent i;
            Playlist p;
            int filesRes, titlesRes, descsRes, typesRes;
            String filename;
            boolean save;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals (action))
            {
                setStatus (PlaylistStatus.LOADING);
                filename = intent.getStringExtra (FILENAME);
                // A caller can pass 0 to accept any age, since loadPlaylist skips the age check
                // for values of zero or less.
                long maxAge = intent.getLongExtra (MAX_AGE_MILLISECS, DEFAULT_CACHE_LIFETIME_HOURS * 1000L * 60L * 60L);
                if (filename != null && !"".equals (filename))
                {
                    p = loadPlaylist (filename, maxAge);
                    // A cancel can arrive while loadPlaylist runs. Any of these three signals
                    // turns the result into CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (p != null)
                        {
                            if (p != null)
                            {
                                i = new Intent();
                                i.setAction (PLAYLIST_LOADED);
                                i.addCategory (Intent.CATEGORY_DEFAULT);
                                currentPlaylist = p;
                                i.putExtra (FILENAME, filename);
                                sendBroadcast (i);
                            }
                        }
                        else
                        {
                            // Reached for STALE, NOT_FOUND and ERROR_LOADING; the status extra
                            // tells receivers which one applies.
                            i = new Intent();
                            i.setAction (PLAYLIST_NOT_LOADED);
                            i.addCategory (Intent.CATEGORY_DEFAULT);
                            i.putExtra (STATUS, status.name());
                            i.putExtra (FILENAME, filename);
                            sendBroadcast (i);
                        }
                    }
                    else
                    {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    }
                }
                else
                {
                    // A null or empty filename never reaches the loader.
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
            }
            else if (ACTION_EXPAND.equals (action))
            {
                // Status becomes EXPANDING before anything is checked, so isExpanding reports true
                // even for an expand that fails at once.
                setStatus (PlaylistStatus.EXPANDING);
                p = getCurrentPlaylist();
                if (p != null)
                {
                    // Taken before the rebuild so the error broadcasts can still name the playlist
                    // after p has been cleared.
                    String id = p.id;
                    String[] files, titles, descs, types;
                    // All four extras are expected. A missing one defaults to 0, which is not a
                    // resource id, so the expand ends in ERROR_EXPANDING.
                    filesRes = intent.getIntExtra (FILES_RES_ID, 0);
                    titlesRes = intent.getIntExtra (TITLES_RES_ID, 0);
                    descsRes = intent.getIntExtra (DESCRIPTIONS_RES_ID, 0);
                    typesRes = intent.getIntExtra (TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra (FILENAME);
                    // A null filename passes the empty check, so save then depends only on the
                    // extra; savePlaylist rejects the null name with ERROR_SAVING after EXPANDED
                    // has already been broadcast.
                    save = !"".equals (filename) &&
                        intent.getBooleanExtra (SAVE_AFTER_EXPANDING, false);
                    if (cancelRequested)
                    {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, p.id);
                        return;
                    }
                    else if (p != null)
                    {
                        Resources r = getResources();
                        if (r != null)
                        {
                            // The new playlist keeps the id and name of the current one and copies
                            // its author, category, description and version; only the tracks come
                            // from the four string arrays.
                            expander = new Playlist.PlaylistBuilder (p.id, p.name);
                            if (expander != null)
                            {
                                try
                                {
                                    files = r.getStringArray (filesRes);
                                    titles = r.getStringArray (titlesRes);
                                    descs = r.getStringArray (descsRes);
                                    types = r.getStringArray (typesRes);
                                    expander.author = p.author;
                                    expander.category = p.category;
                                    expander.description = p.description;
                                    expander.version = p.version;
                                    p = expander.addTracks (files, titles, descs, types).build();
                                }
                                catch (Resources.NotFoundException e)
                                {
                                    // p is cleared, so ERROR_EXPANDING is set and broadcast below.
                                    e.printStackTrace();
                                    p = null;
                                }
                            }
                            else
                            {
                                p = null;
                            }
                        }
                        else
                        {
                            p = null;
                        }
                    }
                    // A cancel that reached the builder wins over a successful build: the new
                    // playlist is dropped and currentPlaylist keeps the old one.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, id);
                    }
                    else if (p != null)
                    {
                        setStatus (PlaylistStatus.EXPANDED);
                        if (p != null)
                        {
                            i = new Intent();
                            i.setAction (PLAYLIST_EXPANDED);
                            i.addCategory (Intent.CATEGORY_DEFAULT);
                            // The rebuilt playlist replaces the shared one before the broadcast,
                            // so receivers that call getCurrentPlaylist see it.
                            currentPlaylist = p;
                            i.putExtra (PLAYLIST_ID, p.id);
                            sendBroadcast (i);
                        }
                        if (save)
                        {
                            savePlaylist (p, filename);
                        }
                    }
                    else
                    {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, id);
                    }
                }
                else
                {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
            }
            else if (ACTION_SAVE.equals (action))
            {
                // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; with no current
                // playlist it goes straight to ERROR_SAVING.
                setStatus (PlaylistStatus.SAVING);
                filename = intent.getStringExtra (FILENAME);
                savePlaylist (currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals (action))
            {
                // Cancel requests are acted on in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel can reach the loader or builder
     * of the request now running on the worker. stopSelf then asks the service to stop, which
     * leads to onDestroy and its own cancellation checks. The cancel intent is still passed on to
     * super.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals (intent.getAction()))
        {
            cancelRequested = true;
            if (loader != null)
            {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand (intent, flags, startId);
    }

}
