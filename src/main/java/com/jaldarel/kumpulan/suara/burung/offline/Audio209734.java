/*
 * Shows one list of audio tracks and controls their playback through a bound AudioService, with a
 * seek bar, time labels, play, pause, next, previous, shuffle and repeat controls. The playlist is
 * either built at once from four resource arrays or loaded and expanded by the
 * Audio209734_PlaylistManager service, whose results come back as broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * broadcast receivers, and onStop undoes each of these, so all UI updates from the service arrive
 * between those two calls. The playlist, audioService and cacheService fields are shared by the
 * receivers, the menu handlers and CacheSyncTask. Shuffle and repeat modes are stored in a shared
 * preferences file and copied onto both the local and the service playlist. Ringtone, notification
 * and alarm actions pass through a permission chain that carries its request in pendingRequestCode
 * and pendingRingtoneType across dialogs and activity results.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and also the TrackListAdapter's
 * click and context menu listener; refreshTrackList passes this for all three roles when it
 * creates the adapter.
 */
public class Audio209734 extends AndromoActivity
		implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
	private static boolean defaultEnabled = true;
	/** Current Playlist. */
	private Playlist playlist;
	/** Track list. */
	protected RecyclerView trackList;
	/** Linear layout manager for track list. */
	protected LinearLayoutManager layoutManager;
	/** Checker. */
	private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();
	/** Default value used for sharing. */
	int defaultColor = -1;
	/** Pending permissions request. */
	private int pendingRequestCode = -1;
	/** Track index for the pending permissions request. */
	private int pendingRingtoneType = -1;
	/** Player type. */
	private PlayerType playerType = PlayerType.STREAM;
	/** Color for theme. */
	private int swatchColor;
	/** Toast. */
	private Toast toast = null;
	/** Color to use for active buttons. */
	private int activeColor = 0xdfffffff;
	/** Color to use for inactive buttons. */
	private int inactiveColor = 0xdfffffff;
	/** Toolbar menu item for refresh. */
	private MenuItem refreshItem;
	/** True to start refresh progress when able. */
	private boolean startProgressWhenReady;
	/** True if refresh action is needed in the options menu. */
	private boolean needRefreshAction;

	/**
	 * Cached seek bar view. onStop sets it to null, and updatePlayerControls or resetSeekBar look
	 * it up again. Its max is set to the service's duration, so its progress uses the same units
	 * as getPosition and seekTo.
	 */
	private SeekBar seekBar;
	/** Current time current display. */
	private TextView timeCurrent;
	/** Current time total display. */
	private TextView timeTotal;
	/** Current track information display. */
	private TextView trackTitle;
	/**
	 * Play and pause buttons take turns: updatePlayPauseButtons shows exactly one of them,
	 * whichever view it finds.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/** Audio service interface. */
	private boolean serviceBound = false;
	/**
	 * Set when a bind is issued from onStart or playTrack, so onStart does not issue a second bind
	 * while the first connection is still pending. onStop resets it only when serviceBound is
	 * true.
	 */
	private boolean serviceStarting = false;
	/**
	 * Taken from the binder in onServiceConnected. onServiceDisconnected only clears serviceBound,
	 * so this reference stays set until onDestroy sets it to null.
	 */
	private AudioService audioService;
	/** Shared preferences key for repeat mode. */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/** Shared preferences key for playlist mode. */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	/** True to show ringtone set option. */
	private boolean ringtoneEnabled = true;
	/** True to show notification set option. */
	private boolean notificationEnabled = true;
	/** True to show alarm set option. */
	private boolean alarmEnabled = true;
	/** True to show share option. */
	private boolean shareEnabled = true;
	/** True to show share action. */
	private boolean shareActionEnabled = true;

	/** BroadcastReceiver for AudioService. */
	private AudioServiceReceiver audioReceiver;
	/** BroadcastReceiver for SetRingtoneService. */
	private SetRingtoneReceiver ringtoneReceiver;
	/** BroadcastReceiver for PlaylistManager service. */
	private PlaylistManagerReceiver playlistReceiver;
	/** Flag to indicate whether blink of time current display is on. */
	private boolean blinkVisible = false;
	/** Playing handler. */
	private final Handler handler = new Handler();
	/** Display rotation. */
	private int displayRotation = -1;

	/**
	 * Called when service is connected.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		/**
		 * Called when service is connected.
		 * @param name The component name of the service that has been connected
		 * @param service The service that is running
		 */
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {

			// The service instance is read from the binder's serviceRef; the cast requires the
			// service to return a ServiceBinder from its onBind.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// This must follow the assignment of audioService, because updatePlayerControls
			// disables the seek bar when audioService is null or isPlayingThisPlaylist is false.
			updatePlayerControls();

			// A service already paused at connect time gets the blinking time display at once,
			// matching what a Paused broadcast would do.
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// Reconciles the two playlists. If the service holds a non-empty playlist that matches
			// ours, this activity adopts the service's instance; if the service holds none or an
			// empty one, ours is handed over. A non-empty service playlist that does not match is
			// left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.matches(servicePlaylist)) {
						// Adopting the service's object means both sides now refer to one
						// Playlist, so current index and player state changed by the service show
						// up here without copying.
						playlist = servicePlaylist;
						// startIndex and the resume flag are reset whenever this activity hands
						// over or adopts a playlist. The same pair recurs in playTrack and in the
						// pause and stop context actions.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter trackListAdapter = (TrackListAdapter) trackList.getAdapter();
						if (trackListAdapter != null) {
							trackListAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A deferred play request starts from track 0 once a playlist and a service are
				// both available, and the flag is cleared so it runs only once.
				if (pendingPlay) {
					playTrack(0);
					pendingPlay = false;
				}
			}

			// The indicators are redrawn after the bind because the shuffle and repeat getters can
			// fall back on the service's modes when preferences are unavailable.
			updateShuffleIndicator(getShuffleModePref());
			updateRepeatIndicator(getRepeatModePref());
		}

		/**
		 * Called when service is disconnected.
		 * @param name The component name of the service that has been disconnected
		 */
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; the next onStart sees serviceBound false and binds again.
			serviceBound = false;
		}
	};

	/**
	 * Called when cache service is connected.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		/**
		 * Called when service is connected.
		 * @param name The component name of the service that has been connected
		 * @param service The service that is running
		 */
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {

			// The cache service instance is read from the same ServiceBinder type as the audio
			// service.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Points the cache service at this activity's own cache file name, so cache state is
			// kept per activity.
			cacheService.switchCache("Audio209734_cache.dat");
		}

		/**
		 * Called when service is disconnected.
		 * @param name The component name of the service that has been disconnected
		 */
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// The cacheService reference is kept, but onStart rebinds on the next start because
			// cacheBound is false.
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/** Is cache service attached? */
	private boolean cacheBound;
	private AudioCacheStore cacheLoader;
	/** Cache service. */
	private AudioCacheService cacheService;
	/**
	 * Background cache sync job. onStop cancels it and clears the field, and its loops stop early
	 * once isCancelled is true.
	 */
	private CacheSyncTask cacheSyncTask;

	/** Timer to cause blinking of time current display. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each timer tick flips the label between visible and invisible; nothing happens until
			// timeCurrent has been looked up by setTimeCurrent.
			if (timeCurrent != null) {
				if (blinkVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Runnable to update progress. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Refreshes the seek bar and time label from the service, then schedules itself again
			// one second later while the service is playing. Pausing or stopping ends the chain,
			// and updatePlayerControls starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// getPosition returns -1 when there is no position. The seek bar is then given
					// -1, which ProgressBar clamps to its minimum, and the label shows 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeCurrent("0:00");
					}

					if (audioService.isPlaying()) {
						// The delay is posted on the seek bar view. After onStop sets the seekBar
						// field to null, the next run finds it null and stops rescheduling.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Returns the Activity title to be used by Analytics.
	 * @return The Activity title to be used by Analytics
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		// The analytics title is the same string resource that onCreate uses for the toolbar
		// title.
		return getString(R.string.Audio209734_activity_title);
	}

	/**
	 * Returns the Activity type to be used by Analytics.
	 * @return The Activity type to be used by Analytics
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns whether this Activity handles the custom window color.
	 * @return False
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Returns the event name to be used by Analytics.
	 * @return The event name to be used by Analytics
	 */
	private static String getEventName() {
		// Builds "audio_event": "Audio" lower-cased gives "audio", and then "_event" is appended.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gets the name of the ringtone type
	 * @param type Ringtone type
	 * @return The name of the ringtone type
	 */
	private String getRingtoneTypeName(final int type) {
		// Maps the three RingtoneManager types to display strings for the toasts in setAsRingtone.
		// Any other value throws IllegalArgumentException. The callers pass only TYPE_RINGTONE,
		// TYPE_NOTIFICATION or TYPE_ALARM.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Returns the parent class names.
	 * @return The parent class names
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource, so navigation targets are
		// configured in resources and not in code.
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns true for detail activities.
	 * @return False
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Is the parent activity reachable?
	 * @return True if the parent activity is reachable
	 */
	@Override
	protected boolean isParentReachable() {
		// activityChecker is static, so one checker is shared by all instances of this activity;
		// the string "material" is passed to it unchanged.
		return activityChecker.isReachable(this, "material");
	}

	/**
	 * Returns true if a Toolbar is desired in this Activity.
	 * @return True if a Toolbar is desired in this Activity
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called when user is leaving the activity.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Called when the back button is pressed.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Checks for permission to write to shared storage.
	 * @param requestCode The application-specific request code to match
	 * @param ringtoneType Index of the track
	 */
	private void checkStoragePermission(final int requestCode, final int ringtoneType) {
		// The pair is stored first because both the rationale dialog and the system permission
		// result arrive later and read it back. The second argument is a track index;
		// setAsRingtone later receives it as its index.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without WRITE_EXTERNAL_STORAGE, the code either explains first or asks at once; the
		// ringtone is set only after a grant arrives in onRequestPermissionsResult.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Android returns true here when the user has denied this permission before without
			// choosing not to be asked again, so a confirm dialog comes first.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode (1, 2 or 3) becomes the request code,
										// so onRequestPermissionsResult can tell which sound type
										// was asked for.
										ActivityCompat.requestPermissions(Audio209734.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									// showConfirmDialog attaches this same listener to both
									// buttons, so the cancel button arrives here and drops the
									// pending request.
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;

									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								// Dismissing with back or an outside tap also drops the pending
								// request, so onActivityResult and onRequestPermissionsResult find
								// no stale track to act on.
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission is already held, so the code acts at once. Codes 1, 2 and 3 mean
			// ringtone, notification and alarm, the same numbers that onContextItemSelected
			// passes. For example, checkStoragePermission(2, 5) sets track 5 as the notification
			// sound.
			switch (requestCode) {
				case 1:
					setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;

				default:
			}

			// Clears the pair after acting directly, so a later settings result cannot repeat the
			// action.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Called when permissions request completes.
	 * @param requestCode The app request code
	 * @param permissions The permissions to request
	 * @param grantResults The results of the permissions request
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions,
			final int[] grantResults) {
		// Codes 1 to 3 belong to this activity's storage requests; each one, on grant, sets the
		// track saved in pendingRingtoneType as the matching sound. Any other code goes to the
		// superclass.
		switch (requestCode) {
			case 1:
				// Ringtone
				// If request is canceled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				// Notification sound
				// If request is canceled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// Alarm sound
				// If request is canceled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending pair is cleared after every result, whether granted or denied, including
		// codes handed to the superclass.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Sets the ringtone.
	 * @param index Track index in the playlist
	 * @param ringtoneType Ringtone type
	 */
	private void setAsRingtone(final int index, final int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, index valid, item not
		// live, and telephony available when the type is a call ringtone. The first check that
		// fails shows a long toast and nothing is sent to the service.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;

			if (playlist != null) {
				// An out-of-range index leaves audioItem null, which leads to the
				// could-not-get-selected-item toast.
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						// Live stream: Can't set a ringtone for a live stream
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasCellularService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// Start the service that sets the sound
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts loading the saved playlist.
	 * @param maxAge Maximum age of the saved playlist in milliseconds
	 */
	private void startPlaylistLoad(final long maxAge) {
		// Asks the playlist manager to load this activity's saved JSON playlist, no older than
		// maxAge. onCreate passes 0 when restoring a track-info lookup and DAY_IN_MILLIS
		// (86,400,000 ms) otherwise. PlaylistManagerReceiver handles the LOADED and NOT_LOADED
		// actions.
		Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.action.LOAD",
				null, this, Audio209734_PlaylistManager.class);
		intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME",
				"Audio209734_playlist.json");
		intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Sets the time total display.
	 * @param time Time
	 */
	private void setTimeTotal(final String time) {
		// The view is looked up lazily. If the layout lacks it, the field stays null and the call
		// does nothing.
		if (timeTotal == null) {
			timeTotal = findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}

	/**
	 * Sets the track title display.
	 * @param text Title text
	 */
	private void setTrackTitle(final String text) {
		// statusText is updated even when the view is missing, because onSaveInstanceState saves
		// it and onCreate restores the title from it.
		statusText = text;
		if (trackTitle == null) {
			trackTitle = findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(text);
		}
	}

	/**
	 * Is playing this playlist?
	 * @return True if playing this playlist
	 */
	private boolean isPlayingThisPlaylist() {
		// True only when a service is bound, a playlist exists and the two playlists match.
		// Broadcast handling, the seek bar and the prev/next buttons use this to ignore playback
		// of other playlists.
		return (audioService != null)
				&& (playlist != null)
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Plays the specified track.
	 * @param index Track index
	 */
	private void playTrack(final int index) {
		// Moves the local cursor first, then takes the track from the adapter to confirm the index
		// exists. The playlist goes to the service before the play intent, so the TRACK_INDEX
		// extra refers to this playlist. Nothing happens while audioService is still null.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem track = null;
		TrackListAdapter trackListAdapter = (TrackListAdapter) trackList.getAdapter();
		if (trackListAdapter != null) {
			track = (AudioItem) trackListAdapter.getItem(index);
		}

		if ((track != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updatePlayerControls refill the title from the
			// service's now-playing text, since it sets the title only when trackTitle is null.
			trackTitle = null;

			// If not yet bound, the play intent is reused for the bind, and onServiceConnected
			// then updates the controls; otherwise the controls are refreshed at once.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * Returns repeat mode preference.
	 * @return Repeat mode preference
	 */
	private Playlist.RepeatMode getRepeatModePref() {
		// Reads the stored mode name from the preferences file that setRepeatMode writes, with OFF
		// as the default. Enum.valueOf never returns null and throws on an unknown name, so the
		// playlist, service and OFF fallback is reached only when getSharedPreferences returns
		// null.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sp = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity",
				Context.MODE_PRIVATE);
		if (sp != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sp.getString(REPEAT_MODE_KEY,
					Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			repeatMode = (playlist != null) ? playlist.repeatMode : (
					(audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}

		return repeatMode;
	}

	/**
	 * Returns shuffle mode preference.
	 * @return Shuffle mode preference
	 */
	private Playlist.ShuffleMode getShuffleModePref() {
		// Same scheme as getRepeatModePref, using PLAYLIST_MODE_KEY with SEQUENTIAL as the
		// default; setShuffleMode writes the key.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sp = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity",
				Context.MODE_PRIVATE);
		if (sp != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString(PLAYLIST_MODE_KEY,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			shuffleMode = (playlist != null) ? playlist.shuffleMode : (
					(audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}

		return shuffleMode;
	}

	/**
	 * Constructs the "listening to" text for a track.
	 * @param item AudioItem to be described
	 * @return The "listening to" text
	 */
	private String formatNowPlaying(final AudioItem item) {
		// Builds "title (album, artist, year)", leaving out empty parts and their commas. For
		// example, title "T", no album, artist "R" and year "Y" give "T (R, Y)". An item without a
		// title uses its URI instead.
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				text = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				// Items whose showsUrl is true get their URI appended after a space, so shared
				// text carries the link.
				if (item.showsUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// With no title and an empty URI, text stays "" and only the listening_to template
				// is returned.
				String trackUrl = item.uri;
				if ((trackUrl != null) && (trackUrl.length() > 0)) {
					text = item.uri;
				}
			}
		}

		// The result is always passed through the listening_to format string, including when text
		// is empty.
		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Starts blinking the time current display.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stops blinking the time current display and shows it.
	 */
	private void stopBlinking() {
		// Stops only when timeCurrent has been looked up. The label is then forced visible, so it
		// is not left hidden halfway through a blink.
		if ((blinkTimer != null) && (timeCurrent != null)) {
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the seek bar and the time current display.
	 */
	private void resetSeekBar() {
		// Unlike the progress runnable, this looks up the seek bar itself if needed, so a Stopped
		// broadcast can reset it after onStart.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * BroadcastReceiver for Audio Service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Receive broadcasts from Audio Service and respond accordingly.
		 * @param context Context
		 * @param intent Intent
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so another playlist's playback never changes these controls.
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.STATE");
					intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlayerState constant, since valueOf throws
					// otherwise.
					switch (AudioService.PlayerState.valueOf(state)) {
						// Preparing: the title comes from the service, the pause button shows at
						// once, and progress is reset before the track is known.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							break;

						// Stopped: the bar and label return to zero and the title is cleared,
						// unless it already shows the no_track text.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if ((statusText != null)
									&& !(statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle("");
							}
							break;

						// Playing: updatePlayerControls sets the max and total time from the new
						// duration and restarts the once-per-second progress loop.
						case Playing:
							updatePlayerControls();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						// Paused: the play button returns and the current time starts blinking
						// until playback resumes or stops.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;

						default:
							break;
					}

					// Rows are redrawn after any state change so the list can show the playing,
					// paused or stopped marks.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter.format(seekPosition));
					}
				} else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string. A stopped service blanks the
					// title unless it already reads no_track.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					} else if ((audioService != null)
							&& (audioService.getState() == AudioService.PlayerState.Stopped)
							&& (statusText != null)
							&& !(statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}

					setTrackTitle(nowPlayingText);
				} else if (!"com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED".equals(action)
						&& "com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * BroadcastReceiver for the SetRingtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Receive broadcasts from the SetRingtone service.
		 * @param context Context
		 * @param intent Intent
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (!"com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Updates the player controls.
	 */
	private void updatePlayerControls() {
		// The seek bar is looked up on every call so this also works after onStop has cleared the
		// field. It stays disabled when no service is bound or the service plays another playlist.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				// With a track loaded, the max becomes the duration. Both the position and the
				// duration use -1 for unknown, and each is then shown as 0:00.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is filled only when the cached view was cleared, as after
					// playTrack or onStop, so an error text set by a broadcast is not overwritten.
					if (trackTitle == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeCurrent(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTimeTotal(TimeFormatter.format(total));
					} else {
						setTimeTotal("0:00");
					}

					// Starts the progress loop; each call made while playing posts one more
					// delayed update.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. A user drag seeks the service only while
				// this playlist is playing, but the time label follows the thumb in every case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar,
							final int progress,
							final boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setTimeCurrent(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				// Buttons follow the service's play state, and updatePlayPauseButtons further
				// requires this playlist to be the one playing.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current track.
	 * @param newPlaylist Loaded playlist
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Hands a loaded playlist to the service while keeping the track the service is on. When
		// called from PlaylistManagerReceiver, the playlist field already refers to newPlaylist,
		// so the isEqualTo check below compares the service's playlist with the new one. If the
		// service holds a different playlist (matches false), the method returns without
		// touching the service.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// When the service's playlist already equals the local field, index recovery is
				// skipped and only the player state and hand-over below are done.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Keeps the service's index if it still points at the track being played;
					// otherwise the current item is searched in the new playlist, first as an item
					// and then by URI. For example, if the current item was at index 3 and now
					// sits at index 7 of the new list, the current index becomes 7.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1)
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// A search that found nothing gives -1, which isValidIndex rejects, so the new
					// playlist keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist records the service's player state, so the track list can show
				// the right mark once it is handed over.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist, an equal one or a matching one; a
			// non-matching service playlist returned earlier without a hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * BroadcastReceiver for the PlaylistManager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Receive broadcasts from the PlaylistManager service and respond accordingly.
		 * @param context Context
		 * @param intent Intent
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the old playlist. A service holding no playlist counts as the same.
				boolean serviceHadSamePlaylist = (audioService != null) && (
						(audioService.getPlaylist() == null)
						|| audioService.getPlaylist().matches(playlist));
				// Modes are read from preferences first so the user's choices override those
				// stored in the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				// The manager passes the loaded playlist through a static slot rather than in the
				// broadcast; when the slot is null, nothing changes.
				Playlist loadedPlaylist = Audio209734_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleModePref());
					updateRepeatIndicator(getRepeatModePref());

					// A playlist that was just loaded is written back at once through
					// savePlaylist.
					savePlaylist();
					// When the service held the old playlist, or none, it gets the new one even if
					// syncServicePlaylist returned early.
					if (serviceHadSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Controls are refreshed after the hand-over, so isPlayingThisPlaylist
					// compares against the new playlist.
					updatePlayerControls();
					if ((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getState() == AudioService.PlayerState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When no saved playlist can be loaded, the playlist is rebuilt from the resource
				// arrays through expandPlaylist.
				expandPlaylist();
			} else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as the LOADED branch except for the save; expandPlaylist passes
				// SAVE_AFTER_EXPANDING to the manager. The spinner stops even when no playlist was
				// returned.
				boolean serviceHadSamePlaylist = (audioService != null) && (
						(audioService.getPlaylist() == null)
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				Playlist loadedPlaylist = Audio209734_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleModePref());
					updateRepeatIndicator(getRepeatModePref());

					if (serviceHadSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// has an effect: it stops the refresh spinner that expandPlaylist started.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Shows either the play or the pause button.
	 * @param playing True if playing
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		// A playing flag counts only for this playlist, so while another playlist plays, the play
		// button stays visible here.
		boolean isPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Initialize fields used for all instances.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The music controls are inflated from the ViewStub before any button lookup, because the
		// play, pause, prev, next, shuffle and repeat views are found only after inflation.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio209734_activity_title);

		int layoutStub = R.id.music_controls;
		ViewStub stub = findViewById(layoutStub);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id given in its own layout rather than taking
			// an id from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// trackList is used here and in the receivers without a null check, so the layout set by
		// setContentView must contain R.id.recycler.
		trackList = findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// defaultColor feeds AppColors.getColorName when share text would otherwise be empty.
		if (defaultColor == -1) {
			defaultColor = AppColors.getDefault(this);
		}

		// See if this is a restart
		boolean autoplay = false;
		// On re-creation, a saved trackInfoItem means a track-info lookup was in progress;
		// autoplay then becomes true and forces a fresh playlist load with maxAge 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			autoplay = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}
		pendingPlay = false;

		// A new request starts only if the manager is not already loading or expanding. Otherwise
		// the refresh flags are restored and the spinner resumes if an expansion is running, and
		// its broadcast delivers the playlist.
		if (!Audio209734_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio209734_track_types, R.array
							.Audio209734_track_files);
			if (playlistExpandable) {
				// Start loading or updating the playlist
				needRefreshAction = true;
				// On a normal launch maxAge is DAY_IN_MILLIS, so a saved playlist up to 86,400,000
				// ms old is reused.
				startPlaylistLoad(showingTrackInfo || autoplay ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				builder.name = "Audio209734/playlist_684964_622955_209734";
				// A playlist that cannot be expanded is built here directly from the files,
				// titles, descriptions and track types arrays, with modes from preferences, and no
				// manager request is made.
				Playlist.PlaylistBuilder trackBuilder = builder
						.withTracks(this, R.array.Audio209734_track_files,
								R.array.Audio209734_track_titles,
								R.array.Audio209734_track_descriptions,
								R.array.Audio209734_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleModePref();
				trackBuilder.repeatMode = getRepeatModePref();
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();

				refreshTrackList();
			}
		} else {
			// On re-creation these flags were restored from the bundle above, so they are
			// recomputed only on a first launch.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio209734_track_types, R.array
								.Audio209734_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio209734_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad
		AdManager.loadAd(this, findViewById(R
				.id.contentAdLayout));

		// Remember the current display rotation
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// The argument -1 tells applyThemeColors to derive the active color from the toolbar
		// theme.
		applyThemeColors(-1);
	}

	/**
	 * Apply theme colors to views.
	 * @param newColor New color
	 */
	private void applyThemeColors(final int newColor) {
		// -1 is the sentinel for using the toolbar theme color, so an opaque white argument
		// (0xFFFFFFFF, also -1) is treated the same way. If the theme attribute resolves to 0,
		// activeColor keeps its earlier value, which starts as 0xdfffffff.
		if (newColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = newColor;
		}

		// The inactive color starts equal to the active one and is dimmed only when a toolbar
		// theme resolves.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat icons start in the inactive color; updateShuffleIndicator and
		// updateRepeatIndicator recolor them to show the current mode.
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Sets the layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Cancels background asynchronous operations.
	 */
	@Override
	protected void onDestroy() {
		// Cancels a running track-info task so it does not report back after the activity is gone.
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// Dropping the reference here, not in onServiceDisconnected, is the point where the
		// service reference ends.
		audioService = null;
	}

	/**
	 * Called when the activity resumes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called when Activity loses focus.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll position, player state and current track each time the activity pauses,
		// so refreshTrackList can scroll back to the row later.
		saveListIndex();

		retainingInstance = false;
	}

	/**
	 * Retain instance when Activity is stopped for a configuration change.
	 * @return Retained instance data
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set during a configuration change and cleared again in onPause.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called when the activity is being re-initialized from a previously saved state.
	 * @param savedInstanceState the data most recently supplied in {@link #onSaveInstanceState}
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the state of the activity.
	 * @param outState Bundle in which to place your saved state
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// trackInfoItem is saved only while a lookup is pending; on restore its presence sets
		// autoplay in onCreate.
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}
		outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the track-info dialog is
		// open; otherwise trackInfoScrollY is not saved.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Called when Activity becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start with the START action; BIND_AUTO_CREATE makes Android create the
		// service if it is not running. serviceStarting blocks a second bind until onStop.
		if (!serviceBound && !serviceStarting) {

			serviceStarting = true;
			Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound separately, and its connection switches it to this activity's
		// cache file.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered at most once per start; onStop unregisters it and sets the
		// field to null so the next onStart registers it again.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED");
			filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// This runs before the new connection completes, so it uses any audioService reference
		// left from an earlier connection, or disables the seek bar when there is none.
		updatePlayerControls();
	}

	/**
	 * Called when Activity is no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// If saving or expanding playlist, don't save
		if (playlistExpandable) {
			if (!Audio209734_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding pairs with the bind in onStart or playTrack; both flags are reset so the next
		// onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blink stops with the time shown, and restarts from onServiceConnected when the
		// service is bound again.
		stopBlinking();

		// Clearing the view references makes the next start look them up again, and makes
		// updatePlayerControls refill the title.
		trackTitle = null;
		seekBar = null;

		// The refresh spinner stops when the activity is hidden; onCreateOptionsMenu can start it
		// again from startProgressWhenReady.
		stopRefreshAnimation();
	}

	/**
	 * Restarts the Activity and refreshes the playlist if needed.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// On return, an expanded playlist is expanded again and a saved one is reloaded if older
		// than a day; other statuses leave the playlist as it is.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus playlistStatus = Audio209734_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// Expand automatically
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Load, refreshing if older than a day
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Creates options menu.
	 * @param menu Options menu
	 * @return True
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item is always shown in the toolbar with the share
		// icon; otherwise it is removed.
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept in a field so startRefreshAnimation and stopRefreshAnimation
		// can expand or collapse its action view. A start requested before the menu existed is
		// carried out here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Responds to selection of options menu.
	 * @param item Options menu item
	 * @return True if handled, otherwise whatever super returns
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		Intent intent;

		switch (item.getItemId()) {
			// This option only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
				// Share text comes from the first source available: the service's now-playing text
				// plus the item URI when showsUrl is true, then the playlist's current item, and
				// finally the listening_to string with the default color's name.
				String shareText = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String description = audioService.getNowPlayingText();
					if ((description != null) && (description.length() > 0)
							&& !description.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, description);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.showsUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareText = formatNowPlaying(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							AppColors.getColorName(this, defaultColor));
				}

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first so it survives the list being rebuilt after
				// expansion.
				saveListIndex();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// The shuffle choices leave handled false, so the superclass also receives the item
			// after the mode is set.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat choices count as handled only when a playlist exists; otherwise the item goes
			// to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent stopService = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopService);
				}
				handled = true;
				break;

			default:
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Save list index in preferences.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			// The first fully visible row is stored; when none is fully visible (NO_POSITION), row
			// 0 is stored instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Refresh the track list.
	 */
	private void refreshTrackList() {
		if (trackList != null) {
			// The adapter is created only once, with this activity for all three listener roles;
			// later calls only swap its playlist.
			if (trackList.getAdapter() == null) {
				TrackListAdapter trackListAdapter = new TrackListAdapter(this, this,
						this, playlist, R.layout.audio_list_row_audio209734);
				trackList.setAdapter(trackListAdapter);
			} else {
				TrackListAdapter trackListAdapter = (TrackListAdapter) trackList.getAdapter();
				if (trackListAdapter != null) {
					trackListAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				// Scrolls back to the row saved by saveListIndex, or to row 0 if none was saved.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending play starts track 0 only when the service is stopped, or is paused on
			// another playlist. The flag is cleared only once a service is present, so a call made
			// before binding leaves the request pending.
			if (pendingPlay && (playlist != null)) {
				if (audioService != null) {
					boolean samePlaylist = playlist
							.matches(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
					pendingPlay = false;
				}
			}
		}
	}

	/**
	 * Checks the menu items of the current shuffle and repeat modes.
	 * @param menu Options menu
	 * @return Whatever super returns
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// The submenu checks follow the stored preferences, not the playlist, so they
				// match what the indicators show.
				int itemId = getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId;

				Playlist.RepeatMode repeatMode = getRepeatModePref();
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						itemId = R.id.repeat_mode_off;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Save playlist data.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.action.SAVE",
				null, this, Audio209734_PlaylistManager.class);
		intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME",
				"Audio209734_playlist.json");
		// The playlist is handed to the manager through its static slot before the SAVE intent
		// starts, because the intent carries only the file name.
		Audio209734_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts expanding the playlist.
	 */
	private void expandPlaylist() {
		// The intent uses the application context. A playlist holding only the name, modes and
		// class name goes in the static slot, while the four resource array ids travel as extras
		// for the manager to fill it.
		Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209734.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio209734_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio209734/playlist_684964_622955_209734";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleModePref();
		builder.repeatMode = getRepeatModePref();
		builder.className = getClass().getName();
		Audio209734_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio209734_track_files);
		intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio209734_track_titles);
		intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio209734_track_descriptions);
		intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio209734_track_types);
		intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME",
				"Audio209734_playlist.json");
		intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// If the menu has not been created yet, this only sets startProgressWhenReady, and
		// onCreateOptionsMenu shows the spinner later.
		startRefreshAnimation();
	}

	/**
	 * Response to track selected.
	 * @param trackIndex Index of selected track within file list
	 */
	@Override
	public final void onTrackClick(final int trackIndex) {
		// Negative indices, such as RecyclerView.NO_POSITION, are ignored.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * A context item's group id selects the action and its item id carries the track index.
	 * onCreateTrackContextMenu adds groups 1, 2, 3, 4 and 6; onContextItemSelected also handles
	 * groups 11 to 19.
	 */
	private static final int RINGTONE_ITEM_GROUP_ID = 1;
	private static final int NOTIFICATION_ITEM_GROUP_ID = 2;
	private static final int ALARM_ITEM_GROUP_ID = 3;
	private static final int SHARE_ITEM_GROUP_ID = 4;
	private static final int TRACK_INFO_ITEM_GROUP_ID = 6;
	private static final int DOWNLOAD_NOW_ITEM_GROUP_ID = 11;
	private static final int DOWNLOAD_LATER_ITEM_GROUP_ID = 12;
	private static final int CANCEL_DOWNLOAD_ITEM_GROUP_ID = 13;
	private static final int PLAY_STREAM_ITEM_GROUP_ID = 14;
	private static final int PLAY_CACHE_ITEM_GROUP_ID = 15;
	private static final int PAUSE_ITEM_GROUP_ID = 16;
	private static final int STOP_ITEM_GROUP_ID = 17;
	private static final int RESET_ITEM_GROUP_ID = 18;
	private static final int DELETE_ITEM_GROUP_ID = 19;

	/**
	 * Creates a context menu when long touch is detected on a list item.
	 * @param menu The context menu that is being built
	 * @param trackIndex Position of the selected track within the list of tracks
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu,
			final int trackIndex) {
		// Without a playlist, or for an index outside it, the menu gets no items.
		if (playlist != null) {
			if (!playlist.isValidIndex(trackIndex)) {
				return;
			}
		} else {
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(TRACK_INFO_ITEM_GROUP_ID, trackIndex, Menu.NONE,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone option is offered only on devices with telephony, matching the check
		// setAsRingtone applies to call ringtones.
		if (ringtoneEnabled && hasCellularService()) {
			menu.add(RINGTONE_ITEM_GROUP_ID, trackIndex, Menu.NONE,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(NOTIFICATION_ITEM_GROUP_ID, trackIndex, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(ALARM_ITEM_GROUP_ID, trackIndex, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(SHARE_ITEM_GROUP_ID, trackIndex, Menu.NONE,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Called when a context menu item is selected.
	 * @param item Context menu item
	 * @return True if handled, otherwise whatever super returns
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Item ids are the track indices set in onCreateTrackContextMenu. An id of -1, and any unknown
		// group, goes to super. Known groups return true even when their option is turned off.
		int trackIndex = item.getItemId();
		Intent intent;

		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case RINGTONE_ITEM_GROUP_ID:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							// WRITE_SETTINGS is checked before storage. Without it the user is
							// sent to system settings first, and onActivityResult resumes the
							// chain with the same code and track.
							checkStoragePermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;

				case NOTIFICATION_ITEM_GROUP_ID:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;

				case ALARM_ITEM_GROUP_ID:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;

				case SHARE_ITEM_GROUP_ID:
					if (shareEnabled) {
						// The chosen track is shared using the formatNowPlaying text; a missing
						// playlist or item shows a toast and nothing is sent.
						String shareText = "";
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								shareText = formatNowPlaying(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											AppColors.getColorName(this, defaultColor));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							} else {
								intent = null;
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							intent = null;
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case TRACK_INFO_ITEM_GROUP_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.source.isLive();
							// trackInfoItem must be set before showDialog, because onPrepareDialog
							// for the progress dialog reads it to start the lookup.
							trackInfoItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					break;

				case DOWNLOAD_NOW_ITEM_GROUP_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Only downloadable, non-live items can be queued. A bound cache service
						// is called directly; otherwise a DOWNLOAD intent starts the service. The
						// third argument, true for download now, matches the AUTOPLAY extra of the
						// intent.
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case DOWNLOAD_LATER_ITEM_GROUP_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case CANCEL_DOWNLOAD_ITEM_GROUP_ID:
					// Cancelling needs a bound cache service; there is no intent fallback here.
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case PLAY_STREAM_ITEM_GROUP_ID:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case PLAY_CACHE_ITEM_GROUP_ID:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case PAUSE_ITEM_GROUP_ID:
					// Pause and stop act only on the row that is the current track of the playlist
					// the service is playing.
					if ((audioService != null)
							&& (playlist != null)
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case STOP_ITEM_GROUP_ID:
					if ((audioService != null)
							&& (playlist != null)
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case RESET_ITEM_GROUP_ID:
					if ((audioService != null)
							&& (playlist != null)) {
						// For the track that is playing, the reset seeks to 0 and also zeroes its
						// cached progress; for any other track only the cached progress is zeroed,
						// which needs a bound cache service.
						boolean isPlaying = playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex);

						boolean playlistChanged = false;
						if (isPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(
										playlist.getUri(trackIndex),
										0);
							}

							playlistChanged = true;
						} else if (cacheService != null) {
							cacheService.setProgress(
									playlist.getUri(trackIndex),
									0);
							playlistChanged = true;
						}
						if (playlistChanged) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case DELETE_ITEM_GROUP_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// The cached file is deleted through the bound service, or through a
							// DELETE intent when none is bound.
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Called when user returns from system settings.
	 * @param requestCode Request code
	 * @param resultCode Result code
	 * @param data The intent containing the data
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode,
			final Intent data) {
		// Code 50 is the code that requestWriteSettingsPermission uses to open system settings.
		// Once writing is allowed, the storage-permission step runs for the saved request;
		// otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1) {
					if (pendingRingtoneType != -1) {
						checkStoragePermission(pendingRequestCode, pendingRingtoneType);
					}
				}
			} else {
				// Permission not granted: drop the pending request
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Check whether the app may write system settings.
	 * @return True if WRITE_SETTINGS permission was granted
	 */
	private boolean canWriteSettings() {
		// Before API 23 (M), WRITE_SETTINGS is granted at install time, so no runtime check is
		// made.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Start refresh progress.
	 */
	private void startRefreshAnimation() {
		// Without a menu item the start is deferred through startProgressWhenReady, which
		// onCreateOptionsMenu consumes.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stop refresh progress.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Display the current playback time.
	 * @param time Current time
	 */
	private void setTimeCurrent(final String time) {
		if (timeCurrent == null) {
			timeCurrent = findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	/**
	 * Whether cellular service is supported.
	 * @return True if cellular service is supported
	 */
	private boolean hasCellularService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having service; only PHONE_TYPE_NONE counts as
		// none.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Dialog id for track info.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Dialog id for getting track info.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Key used to save whether showing track info.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	/**
	 * Key used to save the last bad HTML value.
	 */
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	/**
	 * Key used to save item for which track info is being obtained.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	/**
	 * Key to use for track info title.
	 */
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	/**
	 * Key to use for track info artist.
	 */
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	/**
	 * Key to use for track info album.
	 */
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	/**
	 * Key to use for track info year.
	 */
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	/**
	 * Key to use for track info Shoutcast.
	 */
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	/**
	 * Key to use for track info description.
	 */
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	/**
	 * Key to use for track info scroll Y.
	 */
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	/**
	 * Key used to save whether refresh progress started.
	 */
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	/**
	 * Key to use for saving whether action refresh available.
	 */
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	/**
	 * Key used to save playlist is expandable flag.
	 */
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	/**
	 * Key used to save current status text.
	 */
	private static final String STATUS_TEXT_KEY = "StatusText";

	/** Status text. */
	private String statusText;
	/** True while the track info dialog is shown. */
	boolean showingTrackInfo;
	/** Value compared against a track's URI before loading stream metadata. */
	volatile String lastBadHtml;
	/** Track info texts. */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/** AsyncTask for track info. */
	TrackInfoTask trackInfoTask;
	/** AudioItem for track info. */
	AudioItem trackInfoItem;
	/** Scroll y position of track info. */
	int trackInfoScrollY;
	/** Dialog view. */
	private View trackInfoView;
	/** True if playlist is expandable. */
	private boolean playlistExpandable;
	/** True if Activity is stopped for a configuration change or retained instance. */
	private boolean retainingInstance;
	/** True to start playback when possible. */
	private boolean pendingPlay;

	/**
	 * Creates dialogs.
	 * @param id ID of dialog to create
	 * @return <code>Dialog</code> instance
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {

		// These are managed dialogs: showDialog creates them once and removeDialog discards them,
		// so the next show builds them again.
		switch (id) {
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				Dialog dialog =
						new android.support.v7.app.AlertDialog.Builder(this)
								.setTitle(R.string.audio_context_menu_track_info)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(final DialogInterface dialog, final int which) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(final DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
								.create();

				return dialog;

			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog pDialog = new ProgressDialog(this);
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and removes the dialog, so a
				// later request builds it again; without a task, the dialog only closes.
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});

				return pDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Prepare dialog for display.
	 * @param id ID of dialog to prepare
	 * @param dialog <code>Dialog</code> instance
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each field is shown with its heading and divider line, or all three are hidden when the
		// text is empty. The title instead falls back to a no-title string.
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView = trackInfoView
							.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView = trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = trackInfoView
							.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView = trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = trackInfoView
							.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = trackInfoView
							.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = trackInfoView
							.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new description text
								// has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// Starts the fetch for trackInfoItem. Live streams load stream metadata unless the URI
			// equals lastBadHtml, in which case empty metadata is shown at once.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.source.isLive()) {
					if (isNewHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						MetadataLoader metadataLoader = new MetadataLoader(new Audio209734_TrackResultCallback(this, audioItem));

						trackInfoTask = metadataLoader;
						metadataLoader.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, ShoutcastMetadata.empty());
					}
				} else {
					trackInfoItem = audioItem;
					TrackInfoListener trackInfoCallback = new Audio209734_TrackInfoLoadListener(this, audioItem);
					// Asset paths are the playlist folder plus "/" plus the item URI. For example,
					// folder "a" and URI "b.mp3" open "a/b.mp3"; with no folder the URI alone is
					// used.
					if (audioItem.isAsset()) {
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(
								trackInfoCallback);
						trackInfoTask = assetMetadataTask;
						try {
							String trackUrl = audioItem.uri;
							String baseUrl = playlist != null ? playlist.folder : null;
							String fileName = (baseUrl != null) && !("".equals(baseUrl))
									? (baseUrl + "/" + trackUrl)
									: trackUrl;
							assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							// The fallback is posted to the handler, so it runs after this method has
							// returned.
							if (handler != null) {
								handler.post(new Audio209734_TrackInfoFallback(this, audioItem));
							}
						}
					} else {
						// Items that are not assets are read by LocalInfoTask using the URI as
						// given.
						LocalInfoTask localInfoTask = new LocalInfoTask(trackInfoCallback);
						trackInfoTask = localInfoTask;
						localInfoTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With no item to describe, an error runnable is posted instead of starting a
				// lookup.
				if (handler != null) {
					handler.post(new Audio209734_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/** Shows stream track info for the Audio209734_TrackResultCallback. */
	static void showTrackInfo(final Audio209734 a, final AudioItem item, final ShoutcastMetadata metadata) {
		a.showTrackInfo(item, metadata);
	}

	/** Clears the finished track-info lookup. */
	static void resetTrackInfo(final Audio209734 a) {
		a.trackInfoTask = null;
	}

	/** New track info opens scrolled to the top. */
	static void updateTrackInfoViews(final Audio209734 a) {
		a.trackInfoScrollY = 0;
	}

	/** Clears the item whose track info was asked for. */
	static void refreshTrackInfo(final Audio209734 a) {
		a.trackInfoItem = null;
	}

	/**
	 * Formats and shows track information.
	 * @param item Track item
	 * @param metadata Shoutcast metadata instance
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		// The task and item are cleared at once so the lookup counts as finished even before the
		// posted UI work runs.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					// Missing metadata, or the shared empty() instance, shows just the item title
					// and no stream block.
					if ((metadata == null) || (metadata == ShoutcastMetadata.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						// A non-empty song title goes under the item title after a blank line,
						// giving "item title", an empty line, then "song title".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline
									+ newline
									+ metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// An online value of 0 shows as offline, and any other value as online.
						trackInfoShoutcast
							= (metadata.online != 0 ?
									getString(R.string.metadata_status_online)
									: getString(R.string.metadata_status_offline))
							+ newline
							+ getString(R.string.metadata_current_listeners,
									metadata.currentListeners,
									metadata.uniqueListeners)
							+ newline
							+ getString(R.string.metadata_peak_listeners,
									metadata.peakListeners)
							+ newline
							+ getString(R.string.metadata_max_listeners,
									metadata.maxListeners)
							+ newline
							+ getString(R.string.metadata_bitrate,
									metadata.bitrate);
					}

					// Stream info has no artist, album or year, so those sections are cleared and
					// onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					// A new info dialog opens scrolled to the top, then the managed TRACK_INFO
					// dialog is shown and filled by onPrepareDialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Returns true if the specified URI differs from the last bad HTML value.
	 * @param title URI of current item
	 * @return True if the URI is non-null and differs from the last bad HTML value
	 */
	private boolean isNewHtml(final String title) {
		// A null URI returns false, so a live item without a URI shows empty metadata rather than
		// starting a lookup.
		return (title != null) && !(title.equals(lastBadHtml));
	}

	/**
	 * Returns true if the cached file for the URI exists.
	 * @param uri Track URI
	 * @return True if the cached file exists
	 */
	private boolean isCachedFilePresent(final String uri) {
		// Needs a bound cache service and a non-empty URI; the file checked is the one getFilePath
		// returns for that URI.
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Updates the shuffle indicator.
	 * @param shuffleMode Shuffle mode
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorShuffleButton
				= findViewById(R.id.indicator_shuffle);
		if (indicatorShuffleButton != null) {
			// SEQUENTIAL resets the icon and dims it; SHUFFLE only switches to the active color
			// and keeps the current drawable.
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicatorShuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffleButton.setColorFilter(
							inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicatorShuffleButton.setColorFilter(
							activeColor,
							PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorShuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffleButton.setColorFilter(
							inactiveColor,
							PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Called when a Button has been clicked.
	 * @param v Button that has been clicked
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();
			// Play hands the playlist to the service and starts at the playlist's current index,
			// or at 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					playIntent.putExtra(
							"com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0
					);
					playIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent stopService = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopService);
				}
			} else if (id == R.id.prev) {
				// When this playlist is playing, prev and next go to the service; otherwise only
				// the local cursor moves and the list is redrawn to show it.
				if (isPlayingThisPlaylist()) {
					final Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, using the stored
				// preference as the current state.
				if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
				// with a toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Applies the toolbar swatch colors.
	 * @param color Background color of the music controls, or -1
	 * @param restoredColor Color for the controls
	 */
	@Override
	protected void onToolbarSwatchReady(final int color,
			final int restoredColor) {
		// -1 leaves the controls background as it is; restoredColor goes to applyThemeColors,
		// where -1 again means using the toolbar theme color.
		if (color != -1) {
			swatchColor = color;

			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColors(restoredColor);
	}

	/**
	 * Sets the shuffle mode and shows an optional Toast message.
	 * @param shuffleMode Shuffle mode
	 * @param message Shuffle message
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		// The mode is set on both the local and the service playlist. The local one is shuffled on
		// every switch to SHUFFLE.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled again only when hasSameOrder reports a
				// different order from the local playlist, or when there is no local playlist.
				if ((playlist != null) ? !(servicePlaylist.hasSameOrder(playlist))
						: true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Persisting the mode makes getShuffleModePref, the menu checks and later playlist
				// loads use it.
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Display Toast message.
	 * @param message Toast message
	 */
	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
			// One Toast is created and reused, so quick repeated taps replace its text instead of
			// queueing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Updates repeat icon.
	 * @param repeatMode Repeat mode
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView repeatImageView = findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			switch (repeatMode) {
				case OFF:
					repeatImageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;

				// ONE_TRACK is the only mode that uses the repeat-one icon; OFF uses the plain
				// icon in the dimmed color.
				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImageView.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(
							ThemeUtils.resolveColor(Audio209734.this,
									R.attr.colorPrimary));
					repeatImageView.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatImageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Sets the repeat mode and shows an optional Toast message.
	 * @param repeatMode Repeat mode
	 * @param message Repeat message
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		// Repeat mode goes to the service and the local playlist and is persisted under
		// REPEAT_MODE_KEY, mirroring setShuffleMode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Request write settings permission.
	 * @param requestCode Permission request code
	 * @param ringtoneType Index of the track
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
		// The pair is stored before the dialog because onActivityResult reads it after the user
		// returns from settings.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system page where the user can allow this package to
								// modify system settings; its result comes back as request code
								// 50.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.jaldarel.kumpulan.suara.burung.offline"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;

							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Show confirm dialog.
	 * @param message Confirm message
	 * @param yes Listener to call when a button is clicked
	 * @param cancel Listener to call when the dialog is cancelled
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener yes,
			final DialogInterface.OnCancelListener cancel) {
		// Both buttons share the yes listener, which tells them apart by the which argument;
		// cancel handles back and outside taps.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, yes)
				.setNegativeButton(android.R.string.cancel, yes)
				.setOnCancelListener(cancel)
				.create()
				.show();
	}

	/** AudioCacheService receiver. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Receive broadcasts from Audio Cache Service.
		 * @param context Context
		 * @param intent Intent
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * owner must be assigned before execute, because doInBackground and onPostExecute read the
		 * activity through it.
		 */
		Audio209734 owner;

		/**
		 * Synchronize cache status with current state.
		 * @param params None
		 * @return True if any state changed
		 */
		@Override
		protected final Object doInBackground(final Object... params) {
			boolean cacheChanged = false;
			// Runs off the main thread. For each playlist item it clears the downloaded flag when
			// caching is off or the file is missing, re-queues QUEUED downloads when auto-download
			// is on, and corrects the state of the current and stale items.
			if ((owner.playlist != null) && (owner.cacheService != null)) {
				boolean retainCache = CacheSettings.isCacheEnabled();
				boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean isPlayingThisPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is used as the current
					// item, so no row counts as current.
					AudioItem current = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int n = owner.playlist.size();
					for (int index = 0; (index < n) && !isCancelled(); index++) {
						AudioItem audioItem = owner.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean currentItem = audioItem.isSameTrack(current);
							if (owner.cacheService.contains(uri)) {
								CacheItem status = owner.cacheService.getItem(uri);
								// A downloaded flag stays only when caching is enabled and the
								// file is still on disk.
								if (status.downloaded && !(retainCache && owner.isCachedFilePresent(uri))) {
									owner.cacheService.setDownloaded(uri, false);
									cacheChanged = true;
								}
								CacheItem.CacheState cacheState = status.state;
								if (resumeDownloads
										&& (cacheState == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable()) {
										if (!audioItem.source.isLive()) {
											owner.cacheService.download(audioItem.uri, false, false);
										}
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING)
										|| (cacheState == CacheItem.CacheState.STREAMING))
										&& (!isPlayingThisPlaylist || !currentItem)) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and no change otherwise.
							if (isPlayingThisPlaylist && currentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the downloaded flags are checked; playback
					// states are left as they are.
					int n = owner.playlist.size();
					for (int index = 0; (index < n) && !isCancelled(); index++) {
						AudioItem audioItem = owner.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (owner.cacheService.contains(uri)
									&& owner.cacheService.getItem(uri).downloaded
									&& !(retainCache && owner.isCachedFilePresent(uri))) {
								owner.cacheService.setDownloaded(uri, false);
								cacheChanged = true;
							}
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService service = owner.cacheService;
				}
			}
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean cacheChanged = (Boolean) result;
			// The list is redrawn only when some state changed and the task was not cancelled.
			if (!isCancelled() && cacheChanged && (owner.trackList != null)) {
				RecyclerView.Adapter adapter = owner.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
