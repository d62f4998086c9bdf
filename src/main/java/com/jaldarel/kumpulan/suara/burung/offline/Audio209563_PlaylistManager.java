/*
 * Loads, expands and saves a playlist in the background, and reports each outcome through
 * broadcasts. LOAD, EXPAND and SAVE intents are queued and handled one at a time on the
 * IntentService worker thread, while CANCEL is acted on at once in onStartCommand on the main
 * thread. A loaded or expanded playlist is kept in a static field shared by every instance, and
 * EXPAND and SAVE work on that playlist, so one of them needs a prior LOAD or setCurrentPlaylist.
 * Each step records a PlaylistStatus in a field and in SharedPreferences, so static helpers can
 * query progress from any ContextWrapper.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio209563_PlaylistManager extends IntentService {
	/**
	 * The current playlist. This is updated whenever a playlist is
	 * loaded or expanded.
	 * */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these and the main thread reads them in
	 * onStartCommand and onDestroy to cancel work in progress; a save replaces the loader created
	 * by a load.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent and cleared nowhere in this class, so every later LOAD or EXPAND
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; ERROR and PLAYLIST_NOT_LOADED
	 * broadcasts read their STATUS extra from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Standard constructor.
	 * <p>
	 * Just calls super(String) passing "Audio209563_PlaylistManager".
	 * */
	public Audio209563_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio209563_PlaylistManager");
	}
	
	/**
	 * Gets the current playlist. If no playlist has been loaded or
	 * expanded yet, it will be null.
	 * 
	 * @return The current playlist, or null if none has been expanded or
	 *   loaded.
	 * */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads a playlist from a filename. Internal use only.
	 * 
	 * @param filename The file to load the playlist from.
	 * @param maxAgeInMilliSecs The maximum age of the saved playlist; 0
	 *   or less accepts any age.
	 * 
	 * @return The playlist loaded from the file, or null if it was not
	 *   found, too old, or there was an error loading the file.
	 * */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs)
	{
		long now, diff;
		Playlist result = null;
		
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null)
		{
			try
			{
				// The timestamp is taken before loading, and the file's age is measured from it.
				now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				// A cancelled loader leaves the status unchanged, so it stays whatever the caller
				// set, usually LOADING. A failed one sets ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// cancelled or failed--nothing to return
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Example with the default max age of 86400000: a file modified two hours
					// earlier gives diff 7200000, which is within the limit, so it is read and
					// marked FRESH; one modified thirty hours earlier gives 108000000, so the
					// status is STALE and null is returned.
					diff = now - playlistLoader.lastModified;
					// A max age of zero or less accepts any file, even one whose lastModified lies
					// after now; otherwise a negative diff counts as STALE.
					if (maxAgeInMilliSecs <= 0 || diff >= 0 && diff <= maxAgeInMilliSecs) {
						result = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// the file doesn't exist; null is returned
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the status persisted by setStatus, so it needs no running service. The preferences
	 * name must match the one in setStatus. The stored string must be a PlaylistStatus name,
	 * because valueOf throws IllegalArgumentException for any other value. The result is UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper
	) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		android.content.SharedPreferences pref =
			contextWrapper.getSharedPreferences(
					"com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager",
					Context.MODE_PRIVATE
		); 
		if (pref != null && pref.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					pref.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			); 
		}
		return result;
	}
	
	/**
	 * Replaces the shared playlist with no status change or broadcast. This lets EXPAND and SAVE
	 * run without a LOAD first.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to a filename. On success a PLAYLIST_SAVED
	 * broadcast is sent, otherwise an ERROR broadcast.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The file to save the playlist to.
	 * */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;

		// A null playlist or a null or empty filename skips saving, leaves error true and ends in
		// ERROR_SAVING with an ERROR broadcast.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the field lets CANCEL and onDestroy reach it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// SAVED is recorded before the broadcast, so receivers that call readStatus
					// already see it.
					setStatus(PlaylistStatus.SAVED);
					error = false;
					
					Intent intent = new Intent();
					intent.setAction(
							"com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.broadcast.PLAYLIST_SAVED"
					);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME",
							filename
					);
					sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so the status is stored before any broadcast that the caller
	 * sends next.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// store the status so other components can read it
		android.content.SharedPreferences pref =
			getSharedPreferences(
					"com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager",
					Context.MODE_PRIVATE
		); 
		if (pref != null) {
			android.content.SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name()); 
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the current status, so callers set the failure status first, as
	 * every call site here does. FILENAME and PLAYLIST_ID are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(
				"com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.broadcast.ERROR"
		);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS",
				this.status.name()
		);
		if (filename != null) {
			intent.putExtra(
					"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME",
					filename
			);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.PLAYLIST_ID",
					playlistId
			);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so any component can call
	 * them without a service instance.
	 */
	static boolean isExpanding(android.content.ContextWrapper contextWrapper
	) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper
	) {
		PlaylistStatus status = readStatus(contextWrapper); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper
	) {
		PlaylistStatus status = readStatus(contextWrapper); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is not marked cancelled when the service is
		// destroyed; during other work a loader that is still loading or saving is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		// An expander that is still running or pending is cancelled so the worker stops building.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL can reach a load or
		// expand that onHandleIntent is still working on.
		if (intent!= null) {
			String action = intent.getAction();
		
			if (
				"com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.action.CANCEL".equals(action)
			) {
				this.cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The CANCEL intent still goes to super below and is queued, and onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(
							"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME"
					);
				// The default age limit of 86400000 ms is 24 hours.
				long maxAgeInMilliSecs = intent.getLongExtra(
						"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L
				);
				// A missing or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && ! "".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					// A cancellation can come from the CANCEL flag, from the loader, or from an
					// expander left over from an earlier EXPAND; any of them turns the result into
					// CANCELLED_LOADING.
					if (! this.cancelled &&
						(playlistLoader == null || ! playlistLoader.isCancelled()) &&
						(playlistExpander == null || ! playlistExpander.isCancelled())
					) {
						if (playlist != null)
						{
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(
										"com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.broadcast.PLAYLIST_LOADED"
								);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers can fetch it with getCurrentPlaylist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(
										"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME",
										filename
								);
								sendBroadcast(loadedIntent);
							}
						}
						else {
							// The status explains the failure: NOT_FOUND, STALE or ERROR_LOADING.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(
									"com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
							);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(
									"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS",
									this.status.name()
							);
							notLoadedIntent.putExtra(
									"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME",
									filename
							);
							sendBroadcast(notLoadedIntent);
						}
					}
					else {
						// This overwrites whatever status loadPlaylist set, including FRESH after
						// a successful read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					// Captured now so each later error broadcast can name the playlist being
					// expanded.
					final String filePlaylistId = playlist != null? playlist.id : null;
					// Resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an invalid id, which ends in
					// ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(
							"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID",
							0
					);
					final int titlesResId = intent.getIntExtra(
							"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID",
							0
					);
					final int descriptionsResId = intent.getIntExtra(
							"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0
					);
					final int trackTypesResId = intent.getIntExtra(
							"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0
					);
					final String filename = intent.getStringExtra(
							"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME"
					);
					// Saving needs the flag set and a filename that is not the empty string; a
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(
							"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false
					);
					Playlist newPlaylist = null;
					
					// A CANCEL that arrived before this intent ran stops here, before any
					// resources are read.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist != null? playlist.id : null);
						return;
					}
					else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder starts from the current playlist's id and name and
								// is published to the field so CANCEL and onDestroy can cancel it
								// mid-build; the other metadata is copied across below.
								Playlist.PlaylistBuilder playlistExpander =
									new Playlist.PlaylistBuilder(
											playlist.id, playlist.name
								);
								this.playlistExpander = playlistExpander; 
								if (playlistExpander != null) {
									try {
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										playlistExpander.description = playlist.description;
										playlistExpander.author = playlist.author;
										playlistExpander.category = playlist.category;
										playlistExpander.version = playlist.version;
										newPlaylist
											= playlistExpander
												.addTracks
												(
													files,
													titles,
													descriptions,
													trackTypes
												).build()
												;
									}
									catch (Resources.NotFoundException e) {
										// newPlaylist stays null, so ERROR_EXPANDING is set and
										// broadcast below.
										e.printStackTrace();
									}
								}
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING whatever build returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, filePlaylistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(
									"com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the shared one before the broadcast,
							// and it is also the playlist that is saved when requested.
							currentPlaylist = newPlaylist;
							expandedIntent.putExtra(
									"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id
							);
							sendBroadcast(expandedIntent);
							
							// The save runs on the same worker thread after the EXPANDED
							// broadcast; its status, SAVED or ERROR_SAVING, replaces EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, filePlaylistId);
					}
				}
				else {
					// No current playlist is available to expand, so neither a filename nor an id
					// can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist, savePlaylist ends in ERROR_SAVING and broadcasts ERROR
				// with the filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(
						"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME"
				);
				savePlaylist(playlist, filename);
			}
			else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
