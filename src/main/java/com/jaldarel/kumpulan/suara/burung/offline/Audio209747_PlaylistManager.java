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
 * An {@link IntentService} subclass for loading, expanding and saving a Playlist
 * object off the main thread.
 * <p>
 * The IntentService can be commanded to Load or to Save data in a Playlist, or
 * to expand the current Playlist from array resources of files, titles,
 * descriptions and track types.
 */
public class Audio209747_PlaylistManager extends IntentService {

	/* Play list manager IntentService constants. */

	/**
	 * Action to load a previously stored Playlist from the file named by the
	 * filename extra.
	 * <p>
	 * If the filename is empty or not specified, an error broadcast is sent.
	 */
	private static final String ACTION_LOAD = "com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.action.LOAD";
	/**
	 * Action to expand the current Playlist from the array resources given by
	 * ID extras, optionally saving it to the file named by the filename extra
	 * afterwards.
	 */
	private static final String ACTION_EXPAND = "com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.action.EXPAND";

	/**
	 * Action to save the current Playlist to the file named by the filename
	 * extra.
	 */
	private static final String ACTION_SAVE = "com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.action.SAVE";

	/**
	 * Action to cancel an ongoing load or expand and stop the service.
	 */
	private static final String ACTION_CANCEL = "com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.action.CANCEL";

	// Broadcast actions sent by this service.
	private static final String BROADCAST_PLAYLIST_LOADED = "com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.broadcast.ERROR";

	// Intent extras.
	private static final String EXTRA_FILENAME = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age of a loaded Playlist file: one day.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;
	
	/**
	 * The store for reading and writing this Playlist
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * The builder used to expand the current Playlist
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * The static local copy of a loaded playlist that can be shared with other components.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Must be set on CANCEL and checked if something is taking long and can/must be interrupted.
	 */
	private volatile boolean cancelled = false;
	/**
	 * The status of the playlist manager IntentService, stored as a volatile field as well as
	 * in a shared preference indexed by a constant key.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Name of the shared preferences file that stores the name of the current PlaylistStatus.
	 */
	private static final String MY_PREF_KEY_TO_STORED_STATUS_WORD = "com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager";
	private static final String MY_PREF_KEY_TO_STORED_STATUS_STR  = "STATUS";

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio209747_PlaylistManager() {
		super("Audio209747_PlaylistManager");
	}
	
	/**
	 * Getter for the static currentPlaylist.
	 * 
	 * @return a shared pointer to the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist is shared through a static field within the process only. It is not
		// persisted and is null until a load or expand stages one.
		return currentPlaylist;
	}
	
	/**
	 * Loads the Playlist from a file and sets the status accordingly.
	 * 
	 * @param filename the filename of the persisted Playlist
	 * @param maxAgeInMillis the maximum age of the file data, or 0 or less for no limit
	 * @return null if data was not loaded, was too old, or the load failed,
	 * otherwise the loaded Playlist object.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist result = null;
		
		store = new Playlist.PlaylistLoader();	// General storage and retrieval object.
		
		if (store != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the data's age.
				long currentTime = System.currentTimeMillis();
				
				store.load(this, filename);
				
				// If the loader reports cancelled without throwing, no status is set here and
				// the caller's status stays as it was. If it reports failed, ERROR_LOADING is set.
				if (!store.isCancelled() && !store.isFailed()) {
					long dataAge = currentTime - (store.lastModified);	// positive=old, negative=in the future
					
					// With the one-day default and a file written 2 hours ago, the age is 7200000,
					// which is at most 86400000, so the data is FRESH. A future timestamp gives a
					// negative age and is STALE, unless the limit is 0 or less.
					if (maxAgeInMillis <= 0 || (dataAge >= 0 && dataAge <= maxAgeInMillis)) {	// Data recent enough?
						result = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!store.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(result);
	}
	
	/**
	 * Reads out the String status value from the MY_PREF_KEY_TO_STORED_STATUS_WORD
	 * preferences and converts it to a typed Java enum.
	 * 
	 * @param contextOfCaller a wrapper for the context from the calling Activity or Fragment
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper contextOfCaller) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Opens the same preferences file that setStatus writes, so any component of the app can
		// read the status with its own context.
		SharedPreferences prefs = contextOfCaller.getSharedPreferences(MY_PREF_KEY_TO_STORED_STATUS_WORD, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(MY_PREF_KEY_TO_STORED_STATUS_STR)) {
			// The stored string must be the name of a PlaylistStatus constant. setStatus only ever
			// writes such names.
			result = PlaylistStatus.valueOf(prefs.getString(MY_PREF_KEY_TO_STORED_STATUS_STR, PlaylistStatus.UNKNOWN.name()));
		}
		
		return(result);
	}
	
	/**
	 * Setter for the static currentPlaylist.
	 * 
	 * @param thisPlaylist the Playlist object to share
	 */
	static void setCurrentPlaylist(Playlist thisPlaylist) {
		currentPlaylist = thisPlaylist;
	}

	/**
	 * Saves the Playlist object to a file and broadcasts the result.
	 * 
	 * @param thePlaylist the Playlist to save
	 * @param filename the filename of the persisted Playlist
	 */
	private void savePlaylist(Playlist thePlaylist, String filename) {
		// A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast,
		// and no file is written.
		if (thePlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces the loader from any earlier load. onDestroy then checks this saving
			// loader and leaves it running.
			store = new Playlist.PlaylistLoader(thePlaylist);
			
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast save success.
					
					Intent saved = new Intent();
					saved.setAction(BROADCAST_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(saved);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the volatile field and the shared preference to the specified status.
	 * 
	 * @param newStatus a PlaylistStatus enum value representing the new Playlist state
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Fast access within this IntentService instance.
		
		status = newStatus;
		
		// Also store this value in a shared preference so other components can check it.
		SharedPreferences prefs = getSharedPreferences(MY_PREF_KEY_TO_STORED_STATUS_WORD, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(MY_PREF_KEY_TO_STORED_STATUS_STR, newStatus.name());
				// commit() writes synchronously, so the new status is stored before any broadcast
				// that follows it. Receivers calling readStatus then see it.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error carrying the current status and, where given, the
	 * filename and the playlist id.
	 *
	 * @param filename the filename of the playlist, or null
	 * @param playlistId the id of the playlist, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();

		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);

		// Callers set the status before calling this method, so the broadcast carries the reason
		// for the error.
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(result);
	}

	/**
	 * Checks the shared preference indexed by the constant key and looks for whether a status
	 * of EXPANDING had been set.
	 * @param contextOfCaller a wrapper for the context from the calling Activity or Fragment
	 * @return true if the stored status is EXPANDING, false otherwise
	 */
	static boolean isExpanding(ContextWrapper contextOfCaller) {
		return(readStatus(contextOfCaller) == PlaylistStatus.EXPANDING);
	}
	/**
	 * Checks the shared preference for a status of LOADING or EXPANDING.
	 * @param contextOfCaller a wrapper for the context from the calling Activity or Fragment
	 * @return true if the stored status is LOADING or EXPANDING, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextOfCaller) {
		PlaylistStatus status = readStatus(contextOfCaller);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Checks the shared preference indexed by the constant key and looks for whether a status
	 * of SAVING or EXPANDING had been set.
	 * @param contextOfCaller a wrapper for the context from the calling Activity or Fragment
	 * @return true if the stored status is SAVING or EXPANDING, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextOfCaller) {
		PlaylistStatus status = readStatus(contextOfCaller);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is written out completely. Loads and
		// expansions are stopped when the service is destroyed.
		if (!status.equals(PlaylistStatus.SAVING) && store != null && (store.isLoading() || store.isSaving())) {
			store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions and broadcasts their results.
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Set first so that isLoadingOrExpanding reports true for the whole load,
				// including the filename check.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING.
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillis);

					// The load may have been cancelled meanwhile.

					if (!cancelled
							&& (store == null || !store.isCancelled())
							&& (expander == null || !expander.isCancelled())) {

						// A null result means stale, missing or unreadable data. The status that
						// loadPlaylist set is sent in the NOT_LOADED broadcast.
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// Broadcast load success.

								Intent loaded = new Intent();
								loaded.setAction(BROADCAST_PLAYLIST_LOADED);
								loaded.addCategory(Intent.CATEGORY_DEFAULT);

								// Stage into a static place so other components can reach it.

								Audio209747_PlaylistManager.setCurrentPlaylist(loadedPlaylist);

								loaded.putExtra(EXTRA_FILENAME, filename);
								// The playlist was staged before sending, so a receiver can fetch
								// it with getCurrentPlaylist as soon as the broadcast arrives.
								sendBroadcast(loaded);
							}
						} else {

							// The playlist was not loaded; the status tells why.

							Intent notLoaded = new Intent();
							notLoaded
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							notLoaded.putExtra(EXTRA_STATUS,
									status.name()); // Named String Status.
							notLoaded.putExtra(EXTRA_FILENAME,
									filename);

							sendBroadcast(notLoaded);
						}
					} else {	// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// This local snapshot keeps the expansion working on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist loadedPlaylist = currentPlaylist;
				final String playlistId;

				if (loadedPlaylist == null) {
					playlistId = null;

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					playlistId = loadedPlaylist.id;

					// A missing ID defaults to Resources.ID_NULL, which names no resource, so
					// callers must pass all four array IDs.
					final int filesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, Resources.ID_NULL);
					final int titlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, Resources.ID_NULL);
					final int descriptionsArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, Resources.ID_NULL);
					final int trackTypesArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, Resources.ID_NULL);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean doSaveAfterExpanding = !"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;	// Stays null unless expanding succeeds.
					// Can take several seconds; already in a worker thread.

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							// A new builder replaces the previous one, so onStartCommand and
							// onDestroy cancel the expansion that is currently running.
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);

							if (expander != null) {
								try {
									String files[] = res.getStringArray(filesArrayResourceId);
									String titles[] = res.getStringArray(titlesArrayResourceId);
									String descrs[] = res.getStringArray(descriptionsArrayResourceId);
									String types[] = res.getStringArray(trackTypesArrayResourceId);

									// Copy the remaining fields of the loaded playlist.
									expander.category = loadedPlaylist.category;
									expander.version = loadedPlaylist.version;
									expander.description = loadedPlaylist.description;
									expander.author = loadedPlaylist.author;

									expandedPlaylist = expander.addTracks(files, titles, descrs, types).build();
								} catch (Resources.NotFoundException e) {
									// expandedPlaylist stays null, so ERROR_EXPANDING is set and
									// broadcast below.
									e.printStackTrace();
								}
							}
						}
					}

					// A cancellation takes precedence over any result the builder produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							// Broadcast expansion success.

							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);

							// Stage the expanded Playlist object into a
							// static place so other components can reach it.
							Audio209747_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

							// The expanded playlist was staged before sending, so receivers can
							// read it through getCurrentPlaylist.
							expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							sendBroadcast(expanded);
						}

						// Saving comes after the EXPANDED broadcast, so the stored status goes
						// EXPANDING, EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (doSaveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well as in savePlaylist, so that isSavingOrExpanding is true before
				// the null and empty filename checks run.
				setStatus(PlaylistStatus.SAVING);

				final Playlist loadedPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Sets the status and broadcasts on success and error.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread, while onHandleIntent runs on the single worker
				// thread. A CANCEL therefore takes effect at once instead of waiting behind the
				// load or expand that is running. The flag is volatile so that the worker sees it.
				cancelled = true;							// Checked by a running load or expand.
				if (store != null) {
					store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the CANCEL intent for onHandleIntent, which ignores it
		// there.
		return super.onStartCommand(intent, flags, startId);
	}

}
