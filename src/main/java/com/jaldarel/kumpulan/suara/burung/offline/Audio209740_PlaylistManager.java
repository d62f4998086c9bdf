/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a cached playlist file if it
 * is young enough, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step's result is a
 * PlaylistStatus that setStatus keeps in a field and also writes to shared preferences, so the
 * static helpers can read it from any context, and each outcome is announced by a broadcast. A
 * loaded or expanded playlist is held in the static currentPlaylist, which EXPAND and SAVE take as
 * input, so a LOAD or a setCurrentPlaylist call must come first. A CANCEL intent is acted on as it
 * arrives in onStartCommand, not when its turn in the queue comes.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio209740_PlaylistManager extends IntentService
{
   /**
    * Last status set by this instance; the broadcasts copy its name into their STATUS extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Loader of the current load or save, kept in a field so onStartCommand and onDestroy, on the
    * main thread, can mark it cancelled while the worker thread uses it.
    */
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Builder of the current expansion, reachable from onStartCommand and onDestroy in the same way
    * as the loader.
    */
   private volatile Playlist.PlaylistBuilder expander;
   /**
    * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before building.
    */
   private volatile boolean cancelled;

   /**
    * Shared by every instance and by callers of the static accessors: LOAD and EXPAND replace it
    * on success, while EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist;


   public Audio209740_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super("Audio209740_PlaylistManager");
   }


   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist pPlaylist)
   {
      currentPlaylist = pPlaylist;
   }

   /**
    * Reads the preferences file that setStatus writes, so it works with no service running; with
    * no stored value it returns UNKNOWN, and valueOf throws IllegalArgumentException if the stored
    * text is not a constant name.
    */
   static PlaylistStatus getStatus(ContextWrapper pContextWrapper)
   {
      PlaylistStatus sStatus = PlaylistStatus.UNKNOWN;

      SharedPreferences sPreferences =
            pContextWrapper.
               getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager",
                                    0);

      if (sPreferences != null)
         if (sPreferences.contains("STATUS"))
            sStatus =
                  PlaylistStatus.
                     valueOf(sPreferences.
                                 getString("STATUS",
                                           PlaylistStatus.UNKNOWN.name()));

      return sStatus;
   }

   static boolean
   isExpanding(ContextWrapper pContextWrapper)
   {
      return (getStatus(pContextWrapper) == PlaylistStatus.EXPANDING);
   }

   static boolean
   isLoadingOrExpanding(ContextWrapper pContextWrapper)
   {
      PlaylistStatus sStatus = getStatus(pContextWrapper);

      return ((sStatus == PlaylistStatus.LOADING) ||
              (sStatus == PlaylistStatus.EXPANDING));
   }

   static boolean
   isSavingOrExpanding(ContextWrapper pContextWrapper)
   {
      PlaylistStatus sStatus = getStatus(pContextWrapper);

      return ((sStatus == PlaylistStatus.SAVING) ||
              (sStatus == PlaylistStatus.EXPANDING));
   }


   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
   public int onStartCommand(Intent pIntent,
                             int pFlags, int pStartId)
   {
      // Runs on the main thread as each intent arrives, before onHandleIntent reaches it, so a
      // cancel can reach work already under way; the super call still queues the CANCEL intent,
      // but onHandleIntent matches no action for it.
      if (pIntent != null)
         if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.action.CANCEL".
                equals(pIntent.getAction()))
         {
            cancelled = true;

            // The loader is cancelled by setting its cancelMode flag rather than by a method call.
            if (loader != null)
               loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;

            if (expander != null)
               expander.cancel();

            // stopSelf ends the service, which brings on onDestroy.
            stopSelf();
         }

      return super.onStartCommand(pIntent, pFlags, pStartId);
   }

   @Override
   public void onDestroy()
   {
      // Unless the last status is SAVING, a loader still loading or saving is marked cancelled, so
      // a save under way is let finish.
      if (status != PlaylistStatus.SAVING)
         if (loader != null)
            if (loader.isLoading() || loader.isSaving())
               loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;

      if (expander != null)
         if (expander.isPending() || expander.isRunning())
            expander.cancel();

      super.onDestroy();
   }

   /**
    * Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap within
    * an instance; any other action does nothing.
    */
   @Override
   protected void onHandleIntent(Intent pIntent)
   {
      String sAction = null;

      if (pIntent != null)
      {
         sAction = pIntent.getAction();

         if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.action.LOAD".
                equals(sAction))
         {
            Playlist sPlaylist = null;

            setStatus(PlaylistStatus.LOADING);

            String sFilename =
                  pIntent.
                     getStringExtra(
                        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME");

            // The default maximum age is 86400000 ms, that is 24 hours; loadPlaylist skips the age
            // check when the value is 0 or less.
            long sMaxAgeMillisecs =
                  pIntent.getLongExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                       86400000L);

            // A null or empty filename skips loading and ends as ERROR_LOADING.
            if ((sFilename != null) && !"".equals(sFilename))
            {
               sPlaylist =
                     loadPlaylist(sFilename, sMaxAgeMillisecs);

               // Cancellation wins over any result, even a loaded playlist; expander may be left
               // over from an earlier EXPAND handled by this instance.
               if (cancelled ||

                   ((loader != null) &&
                    loader.isCancelled()) ||

                   ((expander != null) &&
                    expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(sFilename, null);
               }
               else if (sPlaylist != null)
               {
                  if (sPlaylist != null)
                  {
                     Intent sIntent = new Intent();

                     sIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     sIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // The playlist is stored before the broadcast so receivers can fetch it with
                     // getCurrentPlaylist; the status stays FRESH as loadPlaylist set it.
                     Audio209740_PlaylistManager.currentPlaylist = sPlaylist;

                     sIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME",
                                      sFilename);

                     sendBroadcast(sIntent);
                  }
               }
               else
               {
                  // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING from
                  // loadPlaylist.
                  Intent sIntent = new Intent();

                  sIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  sIntent.addCategory(Intent.CATEGORY_DEFAULT);

                  sIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS",
                                   status.name());
                  sIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME",
                                   sFilename);

                  sendBroadcast(sIntent);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(sFilename, null);
            }
         }
         else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.action.EXPAND".
                     equals(sAction))
         {
            Resources sResources = null;
            Playlist sPlaylist = null;
            Playlist sPlaylistCurrent;
            String sFiles[];
            String sTitles[];
            String sDescriptions[];
            String sTrackTypes[];
            int sResIDFiles;
            int sResIDTitles;
            int sResIDDescriptions;
            int sResIDTrackTypes;
            String sFilename;
            boolean sSaveAfterExpanding;

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
            // it fails at once, and the error broadcast carries neither filename nor id.
            sPlaylistCurrent = Audio209740_PlaylistManager.currentPlaylist;

            if (sPlaylistCurrent != null)
            {
               // Each resource id extra must name a string array. With the default of 0, the
               // expansion ends with ERROR_EXPANDING.
               sResIDFiles =
                  pIntent.
                     getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID",
                                 0);

               sResIDTitles =
                  pIntent.
                     getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID",
                                 0);

               sResIDDescriptions =
                  pIntent.
                     getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                 0);

               sResIDTrackTypes =
                  pIntent.
                     getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                 0);

               sFilename =
                  pIntent.
                     getStringExtra(
                        "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME");

               sSaveAfterExpanding = false;

               // A missing filename still reads the flag, and savePlaylist then ends with
               // ERROR_SAVING.
               if (!"".equals(sFilename))
                  sSaveAfterExpanding =
                        pIntent.
                           getBooleanExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                           false);

               // A cancel that came in before this point returns without building anything.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, sPlaylistCurrent.id);
                  return;
               }
               else if (sPlaylistCurrent != null)
               {
                  sResources = getResources();

                  if (sResources != null)
                  {
                     // The builder is put in the field before the long work so a cancel can reach
                     // it; it keeps the id and name of the current playlist.
                     expander =
                           new Playlist.PlaylistBuilder(sPlaylistCurrent.id,
                                                        sPlaylistCurrent.name);
                     if (expander != null)
                     {
                        try
                        {
                           sFiles = sResources.getStringArray(sResIDFiles);

                           sTitles = sResources.getStringArray(sResIDTitles);

                           sDescriptions =
                                 sResources.getStringArray(sResIDDescriptions);

                           sTrackTypes =
                                 sResources.getStringArray(sResIDTrackTypes);

                           // These fields are copied from the current playlist, so only the tracks
                           // come from the resources.
                           expander.description = sPlaylistCurrent.description;
                           expander.version = sPlaylistCurrent.version;
                           expander.author = sPlaylistCurrent.author;
                           expander.category = sPlaylistCurrent.category;

                           sPlaylist = expander.addTracks(sFiles,
                                                          sTitles,
                                                          sDescriptions,
                                                          sTrackTypes).build();
                        }
                        catch (Resources.NotFoundException e)
                        {
                           // sPlaylist stays null, so ERROR_EXPANDING is set and broadcast below.
                           e.printStackTrace();
                        }
                     }
                  }
               }

               // Checked before the result, so a build cancelled midway reports
               // CANCELLED_EXPANDING even if build returned a playlist.
               if ((expander != null) && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, sPlaylistCurrent.id);
               }
               else if (sPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);

                  if (sPlaylist != null)
                  {
                     Intent sIntent = new Intent();

                     sIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     sIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // Stored before the broadcast so receivers can read the expanded playlist
                     // through getCurrentPlaylist.
                     Audio209740_PlaylistManager.currentPlaylist = sPlaylist;

                     sIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.PLAYLIST_ID",
                                      sPlaylist.id);

                     sendBroadcast(sIntent);
                  }

                  // The save runs after the EXPANDED broadcast and replaces the status with SAVING
                  // and then SAVED or ERROR_SAVING, each with its own broadcast.
                  if (sSaveAfterExpanding)
                     savePlaylist(sPlaylist, sFilename);
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, sPlaylistCurrent.id);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.action.SAVE".
                     equals(sAction))
         {
            // savePlaylist sets SAVING again and checks its inputs; a null current playlist or an
            // empty filename ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(Audio209740_PlaylistManager.currentPlaylist,
                         pIntent.
                            getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME"));
         }
      }
   }


   /**
    * Returns a playlist only when the cache opens and is fresh, otherwise null with the status
    * giving the reason. A loader that is cancelled without throwing leaves the status
    * unchanged.
    */
   private Playlist
   loadPlaylist(String pFilename, long pMaxAgeMillisecs)
   {
      Playlist sPlaylist = null;

      loader = new Playlist.PlaylistLoader();

      if (loader != null)
         try
         {
            // The time is taken before load, so the age is measured from the start of the read.
            long sTimeMillisecs = System.currentTimeMillis();

            loader.load(this, pFilename);

            // load can end cancelled or failed without throwing; a failure sets ERROR_LOADING,
            // while a cancel leaves the status for the caller's cancel check.
            if (!loader.isCancelled() && !loader.isFailed())
            {
               boolean sOkayToLoadCache = true;

               long sAgeMillisecs;

               // Example: with the default maximum of 86400000 ms and a file last modified 25
               // hours earlier, the age is 90000000 ms, above the maximum, so the status is STALE
               // and nothing is read; a negative age, from a file dated after the start time, also
               // counts as stale.
               sAgeMillisecs = sTimeMillisecs - loader.lastModified;

               // a cached playlist older than the maximum age counts as stale
               if (pMaxAgeMillisecs > 0)
                  if ((sAgeMillisecs < 0) || (sAgeMillisecs > pMaxAgeMillisecs))
                     sOkayToLoadCache = false;

               if (sOkayToLoadCache)
               {
                  // The playlist is read only on this path, and FRESH is set after the read, so a
                  // read that throws IOException ends as ERROR_LOADING.
                  sPlaylist = loader.readPlaylist(this);

                  setStatus(PlaylistStatus.FRESH);
               }
               else
                  setStatus(PlaylistStatus.STALE);
            }
            else if (!loader.isCancelled())
               setStatus(PlaylistStatus.ERROR_LOADING);
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so this catch must stay first to
            // report NOT_FOUND apart from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
         }

      return sPlaylist;
   }

   private void
   savePlaylist(Playlist pPlaylist, String pFilename)
   {
      boolean sHasEmptyFilename =
            (pFilename == null) ||
            "".equals(pFilename);

      // A null playlist or a null or empty filename skips the save and falls through to
      // ERROR_SAVING.
      if ((pPlaylist != null) && !sHasEmptyFilename)
      {
         setStatus(PlaylistStatus.SAVING);

         // Stored in the field so a cancel can reach it, though onDestroy leaves it running while
         // the status is SAVING.
         loader = new Playlist.PlaylistLoader(pPlaylist);

         if (loader != null)
         {
            try
            {
               loader.save(this, pFilename);
               setStatus(PlaylistStatus.SAVED);

               {
                  Intent sIntent = new Intent();

                  sIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.broadcast.PLAYLIST_SAVED");
                  sIntent.addCategory(Intent.CATEGORY_DEFAULT);

                  sIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME",
                                   pFilename);

                  sendBroadcast(sIntent);
               }

               // Returning here keeps a successful save from reaching the error steps below.
               return;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }

      // Reached on bad input or when save throws IOException.
      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(pFilename, null);
   }

   private void
   setStatus(PlaylistStatus pStatus)
   {
      status = pStatus;

      {
         // Mode 0 is Context.MODE_PRIVATE, and the file name matches the one getStatus reads.
         SharedPreferences sPreferences =
               getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager",
                                    0);

         if (sPreferences != null)
         {
            SharedPreferences.Editor sPreferencesEditor =
                  sPreferences.edit();

            if (sPreferencesEditor != null)
            {
               sPreferencesEditor.putString("STATUS", pStatus.name());
               // commit writes synchronously, so a getStatus call elsewhere sees the new value
               // once this returns.
               sPreferencesEditor.commit();
            }
         }
      }
   }

   private void
   broadcastError(String pFilename, String pPlaylistId)
   {
      // Every failure and cancel uses this one ERROR action and the STATUS extra tells them apart;
      // LOAD and SAVE errors carry the filename, and EXPAND errors carry the playlist id.
      Intent sIntent = new Intent();

      sIntent.setAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.broadcast.ERROR");
      sIntent.addCategory(Intent.CATEGORY_DEFAULT);

      sIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS",
                       status.name());

      if (pFilename != null)
         sIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME",
                          pFilename);

      if (pPlaylistId != null)
         sIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.PLAYLIST_ID",
                          pPlaylistId);

      sendBroadcast(sIntent);
   }
}
