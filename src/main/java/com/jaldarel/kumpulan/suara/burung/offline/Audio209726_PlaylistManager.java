package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands and saves playlist objects when it is started with the
 * appropriate action and extras. The outcome of each request is reported by broadcasts.
 *
 * The current playlist is stored statically and the current status of the PlaylistManager
 * is stored in its shared preferences, so that an activity can check them after it has
 * been recreated.
 */

public class Audio209726_PlaylistManager extends IntentService {
		
	// actions handled by the service
	public static final String ACTION_LOAD
			= "com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND
			= "com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE
			= "com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL
			= "com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.action.CANCEL";
	
	// names of broadcasts sent by playlist manager
	public static final String BROADCAST_PLAYLIST_LOADED
			= "com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
			= "com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED
			= "com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED
			= "com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR
			= "com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.broadcast.ERROR";
	
	// extra carrying the status in broadcasts
	public static final String EXTRA_STATUS = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS";
	
	// extras for loading playlist
	public static final String EXTRA_FILENAME
			= "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS
			= "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// extras for expanding playlist from string array resources
	public static final String EXTRA_PLAYLIST_ID = "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.PLAYLIST_ID";	
	public static final String EXTRA_FILES_RES_ID
			= "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID
			= "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// extra for remembering whether to save after expanding
	public static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// shared preferences file name
	public static final String PREFS_NAME = "com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager";
			
	/**
	 * This is static so that the playlist outlives the service instance, which stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This is only ever set to true, so every later load or expand on this instance reports
	 * cancelled.
	 */
	private volatile boolean cancelled = false;

	public Audio209726_PlaylistManager () {
		super("Audio209726_PlaylistManager");
	}
	    
    static Playlist getCurrentPlaylist() {return currentPlaylist;}
    
	/**
	 * Returns the playlist only when it was read and is fresh enough, and null otherwise. The
	 * status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the loader ends cancelled
	 * without throwing, the status the caller set is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		long now, age;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			// The time is taken before reading, so a slow read does not make the file look older.
			now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				// For example, with a maximum age of 86400000 and a file modified two hours ago,
				// the age is 7200000 and the playlist is FRESH. A lastModified in the future gives
				// a negative age, which is STALE unless the maximum age is non-positive.
				age = now - loader.lastModified;
				// a non-positive maximum age accepts a playlist of any age
				if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else setStatus(PlaylistStatus.STALE);								
			}
			else if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
		} catch (FileNotFoundException x) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException x) {
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
    
	/**
	 * Reads the status of the playlist manager from its shared preferences.
	 * @param appContext - the context whose shared preferences are read
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper appContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN; // default if anything else fails
		
		SharedPreferences settings = appContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
				result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;		
	}
	
	// sets the playlist used by the expand and save actions
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
	
	/**
	 * A null playlist, or a null or empty filename, reports ERROR_SAVING without writing anything.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before writing, so onDestroy leaves a write in progress uncancelled.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} catch (IOException x) {
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * This method is used internally to change the status of the playlist manager
	 * @param status - the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preferences, so a preferences failure still leaves
		// broadcastError reporting this status.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings == null) return;
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) return;
		editor.putString("STATUS", status.name());
		// commit writes synchronously, so the stored status is in place before any broadcast that
		// follows.
		editor.commit();
	}
	
	/**
	 * The broadcast always carries the current status. The filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());    	
    	if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These helpers read the preferences, so they work from an activity with no reference to the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper appContext) {
		return readStatus(appContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = readStatus(appContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = readStatus(appContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {		
		// A save in progress is left to finish, but a load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		if (builder != null && (builder.isPending() || builder.isRunning())) builder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before validation, so a bad request still replaces the previous
			// status.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
														86400000L);
			Playlist playlist = null;
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;				
			}
			 								
			playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation by ACTION_CANCEL, by the loader or by a builder left on this instance
			// reports CANCELLED_LOADING, discarding any playlist that was read.
			if (cancelled || (loader != null && loader.isCancelled())
				|| (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// The current playlist is replaced only on success. A failed load keeps
				    	// the previous one.
				    	setCurrentPlaylist(playlist);
				    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
			    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			}
		}
		
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// This local copy keeps the source fixed even if setCurrentPlaylist runs during the
			// expansion.
			final Playlist partialPlaylist = currentPlaylist;
			if (partialPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = partialPlaylist.id;
			// An absent extra gives id 0, which names no resource, so the expansion ends in
			// ERROR_EXPANDING.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving, while a null filename passes here and later
			// yields ERROR_SAVING.
			final boolean saveAfterExpanding
					= !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, partialPlaylist.id);
				return;
			}						
			else {
				Resources resources = getResources();
				if (resources != null) {
					builder = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.name);
					if (builder != null) {
						try {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// initialise the playlist data in the builder, for use when it is built
							builder.description = partialPlaylist.description;
							builder.author = partialPlaylist.author;
							builder.category = partialPlaylist.category;
							builder.version = partialPlaylist.version;
							playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						} catch (Resources.NotFoundException x) {
							// playlist stays null, so ERROR_EXPANDING is set and broadcast below.
							x.printStackTrace();
						}
					}
				}
			}
			
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else {
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					// EXPANDED is stored and broadcast before any save, which then moves the
					// status through SAVING to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	setCurrentPlaylist(playlist);
				    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) savePlaylist(playlist, filename);
				}
			}
		}
		
		else if (ACTION_SAVE.equals(action)) {
			// This saves whatever playlist the last load, expand or setCurrentPlaylist left.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		}
		
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
			;
		}		
	}

	/**
	 * This runs on the main thread when the intent arrives, whereas onHandleIntent handles intents
	 * one at a time. Because of that, a cancel reaches a request that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// if an intent with an ACTION_CANCEL action is received, cancel immediately
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			if (builder != null) builder.cancel();
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
