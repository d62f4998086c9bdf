/*
 * Runs playlist load, expand and save jobs on a background worker thread, one intent at a time,
 * and reports each result through the broadcast actions and extras declared at the end.
 * onHandleIntent dispatches on the action: LOAD goes through loadPlaylist, EXPAND builds a new
 * playlist from four string-array resources, and SAVE goes through savePlaylist, which EXPAND can
 * also call. Each step records a PlaylistStatus in the status field and in a private
 * SharedPreferences file, so readStatus and the static is* helpers can see it from any context.
 * The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE
 * read. A CANCEL intent is acted on in onStartCommand on the main thread, so it can reach the
 * loader or expander of the running job.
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

public class Audio209668_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances in the process. It is set only after a successful load or expand,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Last value given to updateStatus; broadcasts copy its name into EXTRA_STATUS. It is volatile
	 * because onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the
	 * worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by CANCEL, nothing in this class clears it, so any later LOAD or EXPAND handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader created most recently by loadPlaylist or savePlaylist. It is kept in a field so
	 * the main thread can set its cancelMode.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Builder of the current EXPAND job, kept here so CANCEL and onDestroy can cancel it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	public Audio209668_PlaylistManager() {
		super("Audio209668_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts EXPANDING as loading, and isSaving also counts it, so during an expansion both return
	 * true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService queues intents and runs them one by one, so a CANCEL handled only in
			// onHandleIntent would wait behind the job it should stop. The flags are set here
			// instead, the service asks to stop, and the intent is still passed to super, where
			// onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save is left to finish, but a loader that is still loading or saving under any other
		// status is flagged as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day. A value of 0 or less turns off the age check in
				// loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_IN_ONE_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation takes precedence over a result, so a playlist loaded before the
					// cancel is dropped and CANCELLED_LOADING is broadcast.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so receivers can fetch it with
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries the reason set by loadPlaylist, such as STALE or NOT_FOUND.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					}
				} else {
					// A missing or empty filename ends here with ERROR_LOADING, and nothing is
					// read.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Works on whatever currentPlaylist holds. With none, the else branch below
				// broadcasts ERROR_EXPANDING with no filename or ID.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.id;
					Playlist expandedPlaylist = null;
					// All four IDs must name string-array resources. The default 0 names none, so a
					// missing ID ends in ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename forces false. A null filename with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Read once so the build step and the reporting step below agree, even if
					// CANCEL arrives in between.
					final boolean skippedByCancel = cancelled;
					if (skippedByCancel) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					} else {
						if (unexpandedPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// Expand files, titles, descriptions and
								// track types into audio items
								expander = new Playlist.PlaylistBuilder(
									unexpandedPlaylist.id,
									unexpandedPlaylist.name);
								if (expander != null) {
									try {
										String [] files = res.getStringArray(
											filesResId);
										String [] titles = res.getStringArray(
											titlesResId);
										String [] descriptions = res.getStringArray(
											descriptionsResId);
										String [] trackTypes = res.getStringArray(
											trackTypesResId);
										// Copy the carried fields so the expanded playlist keeps
										// them.
										expander.description = unexpandedPlaylist.description;
										expander.author = unexpandedPlaylist.author;
										expander.category = unexpandedPlaylist.category;
										expander.version = unexpandedPlaylist.version;
										// A cancel that arrives while addTracks runs is caught by
										// the isCancelled check below, and that check wins over a
										// built playlist.
										expandedPlaylist = expander
												.addTracks(files, titles, descriptions,
														trackTypes).build();
									} catch (Resources.NotFoundException e) {
										// expandedPlaylist stays null, so ERROR_EXPANDING is set and
										// broadcast below.
										e.printStackTrace();
									}
								}
							}
						}
					}
					
					// Order of checks: cancelled before start, cancelled during build, success,
					// then any other failure.
					if (skippedByCancel) {
						// Already reported as cancelled above.
					} else if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the unexpanded playlist, so a later SAVE writes the
							// expanded version.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// Runs after the EXPANDED broadcast, and savePlaylist moves the stored
						// status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves currentPlaylist. If it is null or the filename is missing or empty,
				// savePlaylist reports ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
	 * and leaves the reason in status. The loader is stored in the field before load so CANCEL can
	 * reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the time of this call. With maxAge 86,400,000 and a file
				// modified 90,000,000 ms earlier, age is greater than maxAge, so the result is
				// STALE and readPlaylist is skipped. A lastModified in the future gives a negative
				// age, which is also stale.
				long currentDateTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.isFailed())) {
					long ageMillisecs = currentDateTimeMillisecs - loader.lastModified;
					if (maxAgeMillisecs > 0
							&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				} else if (!loader.isCancelled()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so CANCEL targets this save. onDestroy leaves it alone
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					// Skips the error tail. Rejected input and an IOException both fall through to
					// ERROR_SAVING.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been written yet. valueOf throws IllegalArgumentException
	 * if the stored text is not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_STATUS,
			Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PLAYLIST_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return (result);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call from another thread sees the new value
	 * once this returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_STATUS,
			Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Takes EXTRA_STATUS from the current status, so callers set status first. The filename and ID
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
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
	 * 86,400,000 fits in an int and is widened to long when used as the default max age.
	 */
	private static final int MILLISECONDS_IN_ONE_DAY = 1000 * 60 * 60 * 24;
	
	/**
	 * Name of the preferences file that updateStatus writes and the static readStatus reads.
	 */
	private static final String PREFERENCES_STATUS =
		"com.jaldarel.kumpulan.suara.burung.offline.Audio209668.PlaylistManager";
	static final String PLAYLIST_STATUS = "STATUS";
	
	// IntentService actions
	// Action: load a playlist from a file.
	private static final String PACKAGE =
		"com.jaldarel.kumpulan.suara.burung.offline.Audio209668";
	private static final String ACTION_LOAD = PACKAGE
			+ ".PlaylistManager.action.LOAD";
	// Action: expand the current playlist with tracks from string-array
	// resources.
	private static final String ACTION_EXPAND = PACKAGE
			+ ".PlaylistManager.action.EXPAND";
	// Action: save the current playlist to a file.
	private static final String ACTION_SAVE = PACKAGE
			+ ".PlaylistManager.action.SAVE";
	// Action: cancel any running tasks.
	private static final String ACTION_CANCEL = PACKAGE
			+ ".PlaylistManager.action.CANCEL";
	
	// Intent extras for IntentService actions
	// File name of the playlist
	public static final String EXTRA_FILENAME =
			"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME";
	// Expanding a playlist: string-array resource IDs of files, track titles,
	// descriptions, and track types, respectively.
	public static final String EXTRA_FILES_RES_ID =
			"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Loading a playlist: maximum age in milliseconds
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Show that the playlist was loaded successfully.
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE
			+ ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Show that the playlist could not be loaded.
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE
			+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Show that the playlist was expanded successfully.
	// Used with extra PLAYLIST_ID.
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE
			+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Show that the playlist was saved successfully.
	// Used with extra FILENAME.
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE
			+ ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Show that a task failed or was cancelled.
	// Used with extras STATUS, FILENAME and PLAYLIST_ID.
	public static final String BROADCAST_PLAYLIST_MANAGER_ERROR = PACKAGE
			+ ".PlaylistManager.broadcast.ERROR";
	// Playlist manager status and playlist ID.
	public static final String EXTRA_STATUS =
			"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.PLAYLIST_ID";
}
