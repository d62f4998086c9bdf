/*
 * Runs load, expand, save and cancel requests against one shared Playlist held in a static field.
 * Load, expand and save run one at a time on the IntentService worker thread. Load reads a file
 * through a PlaylistLoader and rejects it if too old, expand builds a new playlist from four
 * string-array resources plus the current playlist's metadata and may then save it, and save
 * writes the current playlist to a file. Each step writes a PlaylistStatus name to shared
 * preferences, so other components can poll it through the static getters, and each outcome is
 * sent as a broadcast in the default category. Cancel requests act in onStartCommand on the main
 * thread by setting volatile flags and cancelling the loader and builder that the worker is using.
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
 * This is the Audio209746_PlaylistManager service, which is responsible for
 * loading, saving and expanding Playlists. It also maintains the current
 * playlist.
 */
public class Audio209746_PlaylistManager extends IntentService
{
   public static final String    BROADCAST_ACTION_ERROR             = "com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.broadcast.ERROR";
   public static final String    BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String    BROADCAST_ACTION_PLAYLIST_LOADED   = "com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.broadcast.PLAYLIST_LOADED";
   /**
    * Sent whenever a load with a non-empty filename ends without a playlist and was not cancelled,
    * so EXTRA_STATUS tells the receiver whether it was NOT_FOUND, STALE or ERROR_LOADING.
    */
   public static final String    BROADCAST_ACTION_PLAYLIST_NOT_FOUND = "com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String    BROADCAST_ACTION_PLAYLIST_SAVED    = "com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String    BROADCAST_CATEGORY                 = "android.intent.category.DEFAULT";
   public static final String    ACTION_CANCEL                      = "com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.action.CANCEL";
   public static final String    ACTION_EXPAND                      = "com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.action.EXPAND";
   public static final String    ACTION_LOAD                        = "com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.action.LOAD";
   public static final String    ACTION_SAVE                        = "com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.action.SAVE";
   public static final String    EXTRA_STATUS                       = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS";
   /**
    * The four *_RES_ID extras are read only by ACTION_EXPAND and must each name a string-array
    * resource.
    */
   public static final String    EXTRA_DESCRIPTIONS_RES_ID          = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String    EXTRA_FILENAME                     = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME";
   public static final String    EXTRA_FILES_RES_ID                 = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID";
   public static final String    EXTRA_PLAYLIST_ID                  = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.PLAYLIST_ID";
   /**
    * A value of zero or below turns the age check in loadPlaylist off, so any file that loads is
    * accepted.
    */
   public static final String    EXTRA_MAX_AGE_MILLISECS            = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String    EXTRA_SAVE_AFTER_EXPANDING         = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String    EXTRA_TITLES_RES_ID                = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID";
   public static final String    EXTRA_TRACK_TYPES_RES_ID           = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String   PREF_STATUS                        = "STATUS";
   private static final String   PREFS_FILENAME                     = "com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager";
   /**
    * 24 * 60 * 60 * 1000 is 86,400,000, which fits in an int, so the product does not overflow
    * before widening to long.
    */
   private static final long     DEFAULT_MAX_AGE_MILLISECS          = 24 * 60 * 60 * 1000;  // 24hrs in ms

   // volatile is used for those fields that can be written in other threads
   private volatile boolean      cancelled;
   /**
    * Replaced on every load and save, and read from the main thread by onDestroy and
    * onStartCommand to cancel the running operation.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   private volatile PlaylistStatus status                           = PlaylistStatus.UNKNOWN;

   /**
    * Static, so it outlives this service instance and is the playlist that ACTION_EXPAND and
    * ACTION_SAVE work on.
    */
   private static Playlist       currentPlaylist;                 // singleton

   //==========================================================================
   // Static methods
   //==========================================================================

   static Playlist getPlaylist() { return currentPlaylist; }

   /**
    * The stored value is always written by setStatus as an enum name, so valueOf maps it back; an
    * absent key gives UNKNOWN.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus ret = PlaylistStatus.UNKNOWN;

      SharedPreferences preferences = context.getSharedPreferences(PREFS_FILENAME, 0);
      if (preferences != null && preferences.contains(PREF_STATUS))
      {
         ret = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }

      return ret;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      // EXPANDING counts as both loading and saving, because an expand request can end in a save.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }

   //==========================================================================
   // Private methods
   //==========================================================================

   private void broadcastError(String filename, String playlistId)
   {
      // Reports the instance's current status, so every caller sets the failure status before
      // calling this.
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_ERROR);
      intent.addCategory(BROADCAST_CATEGORY);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      sendBroadcast(intent);
   }

   /**
    * Returns null unless the file loads and is fresh. With maxAge 86,400,000 and a file modified
    * 25 hours before the call, age is 90,000,000, so the status becomes STALE and nothing is read.
    * A negative age, from a modification time later than now, is treated as stale too. On
    * cancellation no status is set here, leaving LOADING for onHandleIntent to replace.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist ret = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // Taken before load so the age is measured against the moment the request started.
            long nowTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed())
            {
               long age = nowTime - loader.lastModified;
               if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                  setStatus(PlaylistStatus.STALE);
               else
               {
                  ret = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
            else if (!loader.isCancelled())
               setStatus(PlaylistStatus.ERROR_LOADING);
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return ret;
   }

   /**
    * A null playlist or a null or empty filename gives ERROR_SAVING without touching the loader.
    * Otherwise the loader field is replaced with one wrapping the playlist, so a cancel request
    * reaches the save in progress.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null)
         {
            try
            {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               Intent intent = new Intent();
               intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
               intent.addCategory(BROADCAST_CATEGORY);
               intent.putExtra(EXTRA_FILENAME, filename);
               // The saved broadcast carries only the filename, not the playlist ID.
               sendBroadcast(intent);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }

   private void setStatus(PlaylistStatus _status)
   {
      // The field feeds the EXTRA_STATUS of broadcasts; the preference feeds the static getters.
      status = _status;
      SharedPreferences preferences = getSharedPreferences(PREFS_FILENAME, 0);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString(PREF_STATUS, _status.name());
            // commit writes synchronously, so a getStatus call made after this returns sees the
            // new value.
            editor.commit();
         }
      }
   }

   //==========================================================================
   // Inherited methods
   //==========================================================================

   /**
    * The constructor.
    */
   public Audio209746_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super("Audio209746_PlaylistManager");
   }

   /**
    * Called by the system when the service is first created.
    */
   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   /**
    * Called by the system to notify a Service that it is no longer used and is
    * being removed. The service should clean up any resources it holds (threads,
    * registered receivers, etc) at this point.
    */
   @Override
   public void onDestroy()
   {
      // While SAVING, the loader is left running so a save in progress is not cut short; in any
      // other state an active load or save is marked cancelled.
      if (status != PlaylistStatus.SAVING)
      {
         if (loader != null && (loader.isLoading() || loader.isSaving()))
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      }

      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();

      super.onDestroy();
   }

   /**
    * <p>Invoked on the worker thread with each request to process.</p>
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         Intent      broadcast;

         // filename must be non-empty; the cancel check comes before the result check, so a
         // cancelled run is reported as CANCELLED_LOADING even if a playlist was read.
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String    filename = intent.getStringExtra(EXTRA_FILENAME);
            long      maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                   DEFAULT_MAX_AGE_MILLISECS);
            Playlist  playlist = (filename != null && !"".equals(filename))
                                 ? loadPlaylist(filename, maxAge)
                                 : null;

            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else if (cancelled
               || (loader != null && loader.isCancelled())
               || (expander != null && expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
            else if (playlist != null)
            {
               if (playlist != null)
               {
                  broadcast = new Intent();
                  broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                  broadcast.addCategory(BROADCAST_CATEGORY);
                  // The shared playlist is replaced only after a successful, uncancelled load.
                  currentPlaylist = playlist;
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  sendBroadcast(broadcast);
               }
            }
            else    // not loaded
            {
               broadcast = new Intent();
               broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_FOUND);
               broadcast.addCategory(BROADCAST_CATEGORY);
               broadcast.putExtra(EXTRA_STATUS, status.name());
               broadcast.putExtra(EXTRA_FILENAME, filename);
               sendBroadcast(broadcast);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on a local copy so a setPlaylist call from another thread cannot swap the
            // playlist midway through the expansion.
            Playlist  tempPlaylist = currentPlaylist;
            Playlist   playlist = null;
            if (tempPlaylist != null)
            {
               String      tempId = tempPlaylist.id;    // in case it gets cancelled
               // Each ID must name a string-array resource. The default 0 is no valid resource ID,
               // so a missing ID ends in ERROR_EXPANDING.
               int  filenamesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int     titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String    saveFilename = intent.getStringExtra(EXTRA_FILENAME);
               // An empty filename disables saving, but a null one does not: with
               // EXTRA_SAVE_AFTER_EXPANDING true and no filename, savePlaylist is still called and
               // sets ERROR_SAVING.
               boolean     savePlaylist = ("".equals(saveFilename)) ? false
                                                                 : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // A cancel that arrived before the resources are read ends the request here with
               // CANCELLED_EXPANDING and no further broadcast.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, tempPlaylist.id);
                  return;
               }
               else
               {
                  if (tempPlaylist != null)
                  {
                     Resources resources = getResources();
                     if (resources != null)
                     {
                        // The builder takes the ID and name; description, author, category and
                        // version are copied from the current playlist below.
                        expander = new Playlist.PlaylistBuilder(tempPlaylist.id, tempPlaylist.name);
                        if (expander != null)
                        {
                           try
                           {
                              String[] filenames = resources.getStringArray(filenamesArrayId);
                              String[] titles =  resources.getStringArray(titlesArrayId);
                              String[] descriptions =  resources.getStringArray(descriptionsArrayId);
                              String[] trackTypes =  resources.getStringArray(trackTypesArrayId);
                              expander.description     = tempPlaylist.description;
                              expander.author  = tempPlaylist.author;
                              expander.category = tempPlaylist.category;
                              expander.version = tempPlaylist.version;
                              // The four arrays are passed to addTracks together, with the
                              // filenames, titles, descriptions and track types in that order.
                              playlist = expander.addTracks(filenames, titles,
                                     descriptions, trackTypes)
                                    .build();
                           }
                           catch (Resources.NotFoundException e)
                           {
                              // playlist stays null, so ERROR_EXPANDING is set and broadcast below.
                              e.printStackTrace();
                           }
                        }
                     }
                  }
               }

               // Builder cancellation wins over a built playlist, so a cancelled expansion never
               // replaces the shared playlist.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, tempId);
               }
               else if (playlist != null)
               {
                  // EXPANDED is set and broadcast before the optional save, which then moves the
                  // status on to SAVING and then SAVED or ERROR_SAVING.
                  setStatus(PlaylistStatus.EXPANDED);
                  if (playlist != null)
                  {
                     broadcast = new Intent();
                     broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                     broadcast.addCategory(BROADCAST_CATEGORY);
                     currentPlaylist = playlist;
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     sendBroadcast(broadcast);
                  }

                  if (savePlaylist)
                     savePlaylist(playlist, saveFilename);
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, tempId);
               }
            }
            else
            {
               // Without a current playlist there is nothing to expand, so the error carries no
               // playlist ID.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            String    filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the shared playlist; if none is set, savePlaylist turns SAVING into
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            ;   // handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         // Runs on the main thread, so a cancel takes effect while the worker is still busy with
         // an earlier request. stopSelf asks the system to stop the service, which leads to
         // onDestroy.
         if (ACTION_CANCEL.equals(intent.getAction()))
         {
            cancelled = true;
            if (loader != null)
               loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            if (expander != null)
               expander.cancel();
            stopSelf();
         }
      }
      // The cancel intent is still passed to the superclass and queued, but onHandleIntent does
      // nothing for it.
      return super.onStartCommand(intent, flags, startId);
   }
}
