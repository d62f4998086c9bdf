package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling long-running asynchronous playlist requests.
 *
 */
public class Audio209681_PlaylistManager extends IntentService
{									// begin class Audio209681_PlaylistManager

	/** actions */
	/**
	 * Load a playlist.
	 * Optional intent extras:
	 * <ul>
	 * <li> FILENAME (String) name of the file to load. If not present or empty then an error is broadcast.
	 * <li> MAX_AGE_MILLISECS (long) Milliseconds after which we consider a cached file to be out of date.
	 *      Defaults to one day; zero or less means the file never goes out of date.
	 * </ul>
	 */
	public static final String ACTION_LOAD	= "com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.action.LOAD";
	/**
	 * Expand the current playlist with the tracks given by string array resources.
	 * Optional intent extras.
	 * <ul>
	 * <li> FILES_RES_ID The resource ID for the file names
	 * <li> TITLES_RES_ID The resource ID for the titles
	 * <li> DESCRIPTIONS_RES_ID The resource ID for the descriptions
	 * <li> TRACK_TYPES_RES_ID The resource ID for the track types
	 * <li> FILENAME The name of a file to save to if SAVE_AFTER_EXPANDING == true
	 * <li> SAVE_AFTER_EXPANDING
	 * </ul>
	 */
	public static final String ACTION_EXPAND	= "com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.action.EXPAND";
	/**
	 * Write the playlist to a file.
	 * Optional intent extras:
	 * <ul>
	 * <li> FILENAME (String) The file to save to.
	 * </ul>
	 */
	public static final String ACTION_SAVE	= "com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.action.SAVE";
	/** Cancel all actions.
	 *
	 */
	public static final String ACTION_CANCEL	= "com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.action.CANCEL";

	/** extras */
	/** filename */
	public static final String EXTRA_FILENAME	= "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME";
	/** playlist ID */
	public static final String EXTRA_PLAYLISTID	= "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.PLAYLIST_ID";
	/** PlaylistStatus value */
	public static final String EXTRA_STATUS		= "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS";
	/** Milliseconds after which we consider a cached file to be out of date. */
	public static final String EXTRA_MAX_AGE		= "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** The resource ID for filenames */
	public static final String EXTRA_FILES_RES_ID			= "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID";
	/** The resource ID for titles */
	public static final String EXTRA_TITLES_RES_ID			= "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID";
	/** The resource ID for descriptions */
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** The resource ID for track types */
	public static final String EXTRA_TRACK_TYPES_RES_ID	= "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Boolean use */
	public static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Broadcast actions, which can be used by receivers.
	 */
	/** A playlist has been loaded and can now be used.
		Extras will include:
		<ul>
		<li> EXTRA_FILENAME (String) name of the file that was loaded.
		</ul>
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** A playlist could not be loaded.
		Extras will include:
		<ul>
		<li> EXTRA_STATUS A PlaylistStatus value
		<li> EXTRA_FILENAME (String) name of the file that was to be loaded.
		</ul>
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** A playlist has been expanded.
	 Extras will include:
	 <ul>
	 <li> EXTRA_PLAYLISTID (String) ID of the playlist that was expanded.
	 </ul>
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** A playlist has been saved.
	 Extras will include:
	 <ul>
	 <li> EXTRA_FILENAME (String) name of the file that was saved to.
	 </ul>
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** An error was generated.
	 Extras will include:
	 <ul>
	 <li> EXTRA_STATUS A PlaylistStatus value
	 </ul>
	 */
	public static final String BROADCAST_ERROR = "com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.broadcast.ERROR";

	/** The current playlist. */
	private static Playlist currentPlaylist = null;

	/** Returns the current PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{					// begin readStatus

		// UNKNOWN is returned when no status has ever been stored in the preference file.
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;

		// This is the same file and "STATUS" key that setStatus writes, so the status can be read
		// from outside the service and outlives any one service instance.
		SharedPreferences sp = context.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager", Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS"))
		{		// begin if we have status

			String savedStatus = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());

			// The stored string is always written by setStatus as an enum name(), so valueOf maps
			// it back to the same constant.
			ps = PlaylistStatus.valueOf(savedStatus);

		}		// end if we have status

		return ps;

	}					// end readStatus


	/** Flag marking the service as being cancelled */
	private volatile boolean cancelled = false;

	/** A tool for loading an entire playlist. */
	private volatile Playlist.PlaylistLoader playlistStore = null;

	/** A tool for working with a playlist. */
	private volatile Playlist.PlaylistBuilder expander = null;

	/** Returns the current playlist.
	 */
	static Playlist getPlaylist()
	{					// begin getPlaylist

		// currentPlaylist is static, so every service instance and every caller shares it; only a
		// successful load or expand replaces it.
		return currentPlaylist;

	}					// end getPlaylist

	/** Sets the current playlist.
	 */
	static void setPlaylist(Playlist playlist)
	{					// begin setPlaylist

		currentPlaylist = playlist;

	}					// end setPlaylist

	/** Loads a playlist.
	 @param filename The name of the file to load
	 @param maxage_millisecs The maximum age of the file in milliseconds.
	 @return A Playlist instance that can be used, or null if it couldn't be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxage_millisecs)
	{					// begin loadPlaylist

		Playlist result = null;
		
		// Kept in a field rather than a local so that onStartCommand and onDestroy can set its
		// cancelMode while this load runs.
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null)
		{				// begin playlistStore is not null

			try
			{			// begin try

				// Taken before the load starts, so the age is measured from when the request
				// began, not from when the read finished.
				long TIMESTAMP = System.currentTimeMillis();

				playlistStore.load(this, filename);

				// A cancelled or failed load returns null. A cancelled one leaves the status
				// unchanged, as the caller has already set LOADING; a failed one sets ERROR_LOADING.
				if (playlistStore.isCancelled() || playlistStore.isFailed())
				{	// begin if cancelled or failed

					if (!playlistStore.isCancelled())
					{	// begin if failed

						setStatus(PlaylistStatus.ERROR_LOADING);

					}	// end if failed

				}	// end if cancelled or failed
				else
				{	// begin else usable

					// Worked example: with the default limit of 86400000 ms, a file stamped
					// 90,000,000 ms before TIMESTAMP has age 90,000,000 and is STALE. A negative
					// age, from a timestamp after TIMESTAMP, is also stale, and a limit of zero or
					// less turns expiry off.
					long age = TIMESTAMP - playlistStore.lastModified;

					// an expiry is set and
					// age is invalid or
					// age is more than expiry milliseconds, which is in milliseconds

					if ((maxage_millisecs > 0) && ((age < 0) || (age > maxage_millisecs)))
					{	// begin if it is stale

						// A stale file yields no Playlist, so the caller broadcasts
						// PLAYLIST_NOT_LOADED with STATUS set to STALE.
						setStatus(PlaylistStatus.STALE);

					}	// end if it is stale
					else
					{	// begin else not out of date

						// Only this fresh path builds a Playlist; every other path returns null.
						result = playlistStore.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

					}	// end else not out of date
					
				}	// end else usable

			}			// end try
			catch (FileNotFoundException fnfe)
			{			// begin catch File Not Found

				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the IOException catch.
				setStatus(PlaylistStatus.NOT_FOUND);

			}			// end catch File Not Found
			catch (IOException ioe)
			{			// begin catch IO Exception

				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);

			}			// end catch IO Exception

		}				// end playlistStore is not null

		return result;

	}					// end loadPlaylist

	/** Save a playlist.
	 @param p The new playlist to save.
	 @param filename The file to save it to.
	 */
	private void savePlaylist(Playlist p, String filename)
	{					// begin savePlaylist

		boolean error = false;

		// A null playlist, or a null or empty filename, skips writing and ends in ERROR_SAVING
		// below.
		if ((p != null) && (filename != null) && !("".equals(filename)))
		{				// begin saving

			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so that a cancel request can reach the loader while it writes.
			playlistStore = new Playlist.PlaylistLoader(p);

			if (playlistStore != null)
			{			// begin write file out

				try
				{		// begin try writing

					playlistStore.save(this, filename);

					// SAVED is stored before the broadcast, so receivers that call readStatus see
					// the new value.
					setStatus(PlaylistStatus.SAVED);

					// Playlist saved, send notification

					Intent notify = new Intent();
					notify.setAction(BROADCAST_PLAYLIST_SAVED);
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					notify.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(notify);

				}		// end try writing
				catch (IOException ioe)
				{		// begin catch IO

					// The status is still SAVING here; the error block below replaces it with
					// ERROR_SAVING.
					error = true;

					ioe.printStackTrace();

				}		// end catch IO

			}			// end write file out

		}				// end saving
		else
		{				// begin error

			error = true;

		}				// end error

		if (error)
		{				// begin error

			setStatus(PlaylistStatus.ERROR_SAVING);

			// filename may be null here, in which case broadcastError leaves out EXTRA_FILENAME.
			broadcastError(filename, null);

		}				// end error

	}					// end savePlaylist

	/** Indicates whether we are currently expanding a playlist. */
	static boolean isExpanding(ContextWrapper context)
	{					// begin isExpanding

		// This reads the stored status rather than the instance field, so it works from any
		// component without a running service instance.
		return ( readStatus(context) == PlaylistStatus.EXPANDING );

	}					// end isExpanding

	/** Indicates whether we are currently loading or expanding a playlist. */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{					// begin isLoadingOrExpanding

		PlaylistStatus ps = readStatus(context);

		return ( (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING) );

	}					// end isLoadingOrExpanding

	/** Indicates whether we are currently saving or expanding a playlist. */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{					// begin isSavingOrExpanding

		PlaylistStatus ps = readStatus(context);

		return ( (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING) );

	}					// end isSavingOrExpanding

	/** Create the playlist manager.
	 */
	public Audio209681_PlaylistManager()
	{									// begin constructor

		// IntentService uses this name for its worker thread.
		super("Audio209681_PlaylistManager");

	}									// end constructor

	@Override
	public void onCreate()
	{					// begin onCreate

		super.onCreate();

	}					// end onCreate

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{					// begin onDestroy

		// A running save is not interrupted here; only loading and expanding are cancelled when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING)
		{			// begin not saving, stop it

			if (playlistStore != null)
			{		// begin cancel loading

				// Cancel anything in progress

				if (playlistStore.isLoading() || playlistStore.isSaving())
				{	// begin if we're saving/loading

					playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;

				}	// end if we're saving/loading

			}		// end cancel loading

		}			// end not saving, stop it

		if (expander != null)
		{		// begin cancel expander

			if (expander.isPending() || expander.isRunning())
			{	// begin if expander is expanding

				expander.cancel();

			}	// end if expander is expanding

		}		// end cancel expander

		super.onDestroy();

	}					// end onDestroy

	/** Handle an intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{					// begin onHandleIntent

		// IntentService handles intents one at a time on a single worker thread, so load, expand
		// and save never overlap in this service.
		if (intent != null)
		{						// begin if we have an intent

			final String action = intent.getAction(); 

			if (ACTION_LOAD.equals(action))
			{					// begin ACTION_LOAD

				// LOADING is stored before any work starts, so isLoadingOrExpanding reports true
				// for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

				// A null filename and an empty one both take the error branch.
				if ((filename != null) && !("".equals(filename)))
				{			// begin loading

					final Playlist p = loadPlaylist(filename, maxage);

					// The service-wide flag from onStartCommand is checked as well as the loader's
					// own flag; a cancelled load never replaces currentPlaylist.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled()))
					{	// begin if were were cancelled

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);

					}	// end if were were cancelled
					else if (p != null)
					{	// begin file load

						if (p != null)
						{	// begin notify of load

							// Playlist loaded, so notify clients.

							Intent notify = new Intent();
							notify.setAction(BROADCAST_PLAYLIST_LOADED);
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getPlaylist get the new playlist.
							currentPlaylist = p;
							notify.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notify);

						}	// end notify of load

					}	// end file load
					else
					{	// begin file not loaded

						// Playlist not loaded, so notify clients.

						Intent notify = new Intent();
						notify.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notify.addCategory(Intent.CATEGORY_DEFAULT);

						// This is the last status loadPlaylist set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notify.putExtra(EXTRA_STATUS, status.name());
						notify.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(notify);

					}	// end playlist not loaded

				}			// end loading
				else
				{			// begin no filename

					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

				}			// end no filename

			}					// end ACTION_LOAD
			else if (ACTION_EXPAND.equals(action))
			{					// begin ACTION_EXPAND

				// Expanding is done in two stages. In order:
				// 1. Expand the current playlist into a new Playlist object.
				// 2. Save the playlist if it was successfully expanded and saving was requested.

				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot taken once, so the whole expansion works on one playlist even if
				// setPlaylist replaces currentPlaylist meanwhile.
				final Playlist old_p = currentPlaylist;

				String old_p_id = null;

				Playlist p = null;

				Resources r = null;

				int files_resid = 0;
				int titles_resid = 0;
				int descriptions_resid = 0;
				int track_types_resid = 0;

				String save_as = null;
				boolean save_after_expanding = false;

				if (old_p != null)
				{				// begin old_p is not null

					// Keep this before the next block
					
					old_p_id = old_p.id;

					files_resid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titles_resid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptions_resid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					track_types_resid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					save_as = intent.getStringExtra(EXTRA_FILENAME);
					// A null name with the flag set still makes this true; savePlaylist then
					// reports ERROR_SAVING.
					save_after_expanding = !("".equals(save_as)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion starts reports CANCELLED_EXPANDING
					// and builds nothing.
					if (cancelled)
					{			// begin check after each step

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, old_p.id);
						return;

					}			// end check after each step
					else if (old_p != null)
					{			// begin old_p is not null

						r = getResources();

						if (r != null)
						{		// begin got resources

							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] track_types = null;

							// Held in a field so onStartCommand and onDestroy can cancel it; the
							// new builder keeps the old playlist's id and name.
							expander = new Playlist.PlaylistBuilder(old_p.id, old_p.name);

							if (expander != null)
							{	// begin expander not null

								try
								{	// begin try reading resources

								files = r.getStringArray(files_resid);
								titles = r.getStringArray(titles_resid);
								descriptions = r.getStringArray(descriptions_resid);
								track_types = r.getStringArray(track_types_resid);

								expander.author = old_p.author;
								expander.category = old_p.category;
								expander.description = old_p.description;
								expander.version = old_p.version;

								// The arrays are passed as files, titles, descriptions, then track
								// types, and this order must match addTracks.
								p = expander.addTracks(files, titles, descriptions, track_types).build();

								}	// end try reading resources
								catch (Resources.NotFoundException nfe)
								{	// begin catch resource not found

									// p stays null, so ERROR_EXPANDING is set and broadcast below.
									nfe.printStackTrace();

								}	// end catch resource not found

							}	// end expander not null

						}		// end got resources

					}			// end old_p is not null

				}				// end old_p is not null

				// Cancellation during building wins over any built result, and currentPlaylist is
				// left unchanged.
				if ((old_p != null) && (expander != null) && expander.isCancelled())
				{				// begin check after each step

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, old_p_id);

				}				// end else if check after each step
				else if (p != null)
				{				// begin p is not null

					setStatus(PlaylistStatus.EXPANDED);

					if (p != null)
					{	// begin notify of expansion

						// Playlist expanded, so notify clients.

						Intent notify = new Intent();
						notify.setAction(BROADCAST_PLAYLIST_EXPANDED);
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers see the
						// expanded playlist.
						currentPlaylist = p;
						notify.putExtra(EXTRA_PLAYLISTID, p.id);
						sendBroadcast(notify);

					}	// end notify of expansion

					// The save runs only after the EXPANDED broadcast, so receivers get EXPANDED
					// before SAVED or the save error.
					if (save_after_expanding)
					{		// begin saving

						savePlaylist(p, save_as);

					}		// end saving

				}				// end p is not null
				else
				{				// begin error

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// old_p_id is null when there was no current playlist, so EXTRA_PLAYLISTID is
					// left out.
					broadcastError(null, old_p_id);

				}				// end error

			}					// end ACTION_EXPAND
			else if (ACTION_SAVE.equals(action))
			{					// begin ACTION_SAVE

				// If the arguments are invalid, savePlaylist goes straight from this SAVING to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist p = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(p, filename);

			}					// end ACTION_SAVE
			else if (ACTION_CANCEL.equals(action))
			{					// begin ACTION_CANCEL
								// Handled in onStartCommand

			}					// end ACTION_CANCEL

		}						// end if we have an intent

	}					// end onHandleIntent

	/** We hook onStartCommand so that we can cancel ourself when told to do so.
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startId)
	{					// begin onStartCommand

		// This runs on the main thread while onHandleIntent may be busy on the worker thread, so a
		// cancel takes effect at once instead of waiting in the queue. That is why the shared
		// fields are volatile.
		if ((i != null) && ACTION_CANCEL.equals(i.getAction()))
		{				// begin cancelling

			// The flag is never reset, so it stays set for the rest of this service instance.
			cancelled = true;

			if (playlistStore != null)
			{		// begin cancel loading/saving

				playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;

			}		// end cancel loading/saving

			if (expander != null)
			{		// begin cancel expanding

				expander.cancel();

			}		// end cancel expanding

			stopSelf();

		}				// end cancelling

		// The cancel intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(i,flags,startId);

	}					// end onStartCommand

	/** Status of the playlist loading/building/saving process.
		Used as an extra in broadcast notifies.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Set the status. */
	private void setStatus(PlaylistStatus status)
	{					// begin setStatus

		// The field feeds the broadcast extras; the preference copy feeds readStatus.
		this.status = status;

		SharedPreferences sp = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager", Context.MODE_PRIVATE);

		if (sp != null)
		{			// begin store the status in shared preferences

			SharedPreferences.Editor spe = sp.edit();

			if (spe != null)
			{		// begin editing

				spe.putString("STATUS", status.name());

				// commit writes synchronously, so the new status is visible to readStatus once
				// setStatus returns.
				spe.commit();

			}		// end editing

		}			// end store the status in shared preferences

	}					// end setStatus

	/** A generic error broadcast method.
	 @param filename The file broadcasting the error, if any.
	 @param playlist_id The ID of the playlist broadcasting the error, if any.
	 */
	private void broadcastError(String filename, String playlist_id)
	{					// begin broadcastError

		// Something went wrong, so notify clients.

		Intent notify = new Intent();
		notify.setAction(BROADCAST_ERROR);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status as it was last set, so every caller sets the status before calling
		// here.
		notify.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{	// begin if we have a filename

			notify.putExtra(EXTRA_FILENAME, filename);

		}	// end if we have a filename

		if (playlist_id != null)
		{	// begin if we have a key

			notify.putExtra(EXTRA_PLAYLISTID, playlist_id);

		}	// end if we have a key


		sendBroadcast(notify);

	}					// end broadcastError

}									// end class Audio209681_PlaylistManager
