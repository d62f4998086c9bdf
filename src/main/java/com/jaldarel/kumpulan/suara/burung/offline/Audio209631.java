/*
 * Drives an audio-list screen: it builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and forwards play, pause, stop, skip, seek, shuffle and repeat requests to
 * AudioService by starting it with action intents, while also binding to it for direct queries.
 * onStart binds AudioService and AudioCacheService and registers three broadcast receivers, and
 * onStop undoes each of those. Playback state comes back through AudioServiceReceiver, which
 * updates the title, seek bar, play/pause buttons and the paused-time blink.
 * PlaylistManagerReceiver swaps in playlists that the manager service has loaded or expanded.
 * Ringtone actions chain a write-settings check, a storage-permission request and
 * SetRingtoneService, and track details come from background lookups shown through managed dialogs
 * 2 and 3.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Acts as its own click listener for the control buttons and as the adapter's track-click and
 * context-menu listener. The adapter reports rows by position, and every handler treats that
 * position as an index into the playlist field.
 */
public class Audio209631 extends
		AndromoActivity implements
		View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
	/**
	 * Static, so all instances share one checker; isParentReachable asks it about this activity
	 * with the key "material".
	 */
	private static AndromoActivity.ActivityChecker parentResolver = new AndromoActivity.ActivityChecker();
	private static boolean firstLaunch = true;
	/**
	 * These request codes are also the context-menu group ids used in onCreateTrackContextMenu and
	 * onContextItemSelected, so changing one means changing both places. They are not ringtone
	 * types: the alarm request is 3, but its ringtone type is 4.
	 */
	private final static int REQUEST_RINGTONE_PERMISSION = 1;
	private final static int REQUEST_NOTIFICATION_PERMISSION = 2;
	private final static int REQUEST_ALARM_PERMISSION = 3;
	/**
	 * Used only as the startActivityForResult code for the system write-settings screen;
	 * onActivityResult matches it to pick up the ringtone flow again once that screen returns.
	 */
	private final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * -1 means not chosen yet; onCreate replaces it with AppColors.getDefault, and share texts
	 * fall back to that colour's name when there is no track text.
	 */
	int appLogoId = -1;
	/**
	 * Together with pendingTrackIndex, this carries a ringtone request across the confirm dialog,
	 * the settings screen and the permission callback; -1 in either field means nothing is
	 * pending, and every cancel, denial or completion resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's own playlist; onServiceConnected may replace it with the service's instance
	 * when the two match, and the playlist-manager broadcasts replace it with a loaded or expanded
	 * one.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True while the track-info dialog is open; it is saved in the instance state so the dialog
	 * comes back after recreation, and onCreate then asks for a playlist load with a max age of 0
	 * instead of a day.
	 */
	boolean showingTrackInfo;
	private int toolbarColor;
	/**
	 * Both colours start as the same translucent white and are replaced by applyToolbarColors;
	 * active tints the controls and enabled modes, inactive tints the shuffle and repeat
	 * indicators when their mode is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing, so onCreate can
	 * restore it and the receivers can compare it with the no_track string.
	 */
	private String statusText;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item; startRefreshAnimation sets
	 * startProgressWhenReady instead when a refresh begins before the menu exists, and the menu
	 * creation then starts it.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is true only for playlists
	 * that the manager can expand.
	 */
	private boolean needRefreshAction;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description in the track-info dialog; saved and restored with the
	 * instance state and applied after the dialog lays out.
	 */
	int trackInfoScrollY;
	/**
	 * Compared with a live item's uri by isDifferentHtml; when they are equal, dialog 3 skips the
	 * network lookup and shows empty metadata. It is saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose details are being fetched; a non-null value after recreation makes onCreate
	 * treat track info as loading. trackInfoTask is the running lookup, which dialog 3's cancel
	 * and onDestroy abort.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Reset to false in onCreate; when true, onServiceConnected and refreshPlaylistView start the
	 * first track and then clear it, so autoplay fires at most once.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingConfiguration;
	/**
	 * True when the resource track list needs the manager to load or expand it; it decides whether
	 * onRestart and onStop talk to the playlist manager.
	 */
	private boolean playlistExpandable;
	private AudioCacheStore pendingLoad;
	/**
	 * These views are looked up lazily and cached. trackTitleView is set to null by playTrackAt
	 * and onStop, which also tells updateSeekBar to fetch the now-playing text again.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * audioServiceStarted is set as soon as a bind is requested, so onStart does not bind a second
	 * time before onServiceConnected has run; onStop clears both flags after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarted = false;
	private boolean cacheBound = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * All feature switches start enabled; the first four gate the context-menu entries and their
	 * handlers, and shareMenuEnabled keeps or removes the share item in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Takes the AudioService instance from the binder and brings the service's playlist and this
	 * screen in line with each other.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			// The binder is expected to be a ServiceBinder holding a reference to the service;
			// audioService must be assigned before updateSeekBar, which reads it.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			audioServiceBound = true;
			updateSeekBar();
			// A service that is already paused when the screen connects gets the blinking time
			// label straight away, matching what the Paused broadcast would do.
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist otherPlaylist = audioService.getPlaylist();
				// An idle service with no tracks takes this playlist without starting playback, so
				// a play request later finds the right list.
				if (otherPlaylist == null || otherPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds an equivalent playlist, the activity adopts
					// the service's object, so current index and player state are shared and the
					// adapter is pointed at that same instance.
					if (playlist.matches(otherPlaylist)) {
						playlist = otherPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(otherPlaylist);
						}
					}
				}
				if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			// Indicators are drawn from the saved preferences, which the mode getters read first,
			// so they match what was last chosen even before any playlist loads.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};
	/**
	 * Binds the cache service and makes it use this screen's own cache file; disconnection clears
	 * the bound flag and any pending load.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheBound = true;
			cacheService
					.switchCache("Audio209631_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoad = null;
		}
	};
	/**
	 * The visibility the time label gets on the next blink tick; onStop leaves the label visible.
	 */
	private boolean blinkOn = false;
	/**
	 * Each tick flips the time label's visibility, making it blink while audio is paused.
	 * Preparing, playing or stopping stops the timer.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	private SeekBar seekBar;
	/**
	 * Created with the activity, so runnables posted to it, such as the track-info display and its
	 * fallbacks, run on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and current-time label and reposts itself every 1000 ms only while
	 * the service reports playing, so pausing or stopping lets it lapse until updateSeekBar
	 * schedules it again. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Cancelled and cleared in onStop so a background pass does not outlive the screen's bindings.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Builds the share text as title plus an optional bracket of album, artist and year joined by
	 * ", ", e.g. title "T", no album, artist "R", year "Y" gives "T (R, Y)". The uri is appended
	 * after a space when the item shows URLs. An item without a title uses its uri instead. The
	 * result is always passed through the listening_to string, so a null item still gives that
	 * string with an empty argument.
	 */
	private String formatTrackTitle(AudioItem audioItem) {
		String formattedTitle = "";
		if (audioItem != null) {
			String itemTitle = audioItem.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String album = audioItem.album;
				String trackArtist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = trackArtist != null
						&& trackArtist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				formattedTitle = itemTitle;
				if (hasAlbum || hasArtist || hasYear) {
					formattedTitle += " (";
					if (hasAlbum) {
						formattedTitle = formattedTitle + album;
						if (hasArtist) {
							formattedTitle = formattedTitle + ", "
									+ trackArtist;
						}
						if (hasYear) {
							formattedTitle = formattedTitle + ", " + year;
						}
					} else {
						if (hasArtist) {
							formattedTitle = formattedTitle + trackArtist;
							if (hasYear) {
								formattedTitle = formattedTitle + ", " + year;
							}
						} else {
							if (hasYear) {
								formattedTitle = formattedTitle + year;
							}
						}
					}
					formattedTitle += ")";
				}
				if (audioItem.showsUrl()) {
					if (formattedTitle.length() > 0) {
						formattedTitle += " ";
					}
					formattedTitle += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					formattedTitle = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, formattedTitle);
	}

	/**
	 * Records the request, then either asks for storage permission, explaining first when the
	 * platform says a rationale is due, or, if it is already granted, sets the sound at once. A
	 * request goes out with permissionType as its code, so onRequestPermissionsResult receives 1,
	 * 2 or 3 and maps it to a ringtone type there.
	 */
	private void requestStoragePermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		// A result other than 0 (PackageManager.PERMISSION_GRANTED) means write access is still
		// missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								// BUTTON1 is the positive (OK) button; the request uses the stored
								// pending type, not the parameter, so a value set before the
								// dialog opened is what gets requested. Cancel or any other button
								// drops the pending request.
								case DialogInterface.BUTTON1:
									ActivityCompat.requestPermissions(
											Audio209631.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
											pendingPermissionType);
									break;
								case DialogInterface.BUTTON2:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
								permissionType);
			}
		} else {
			// Permission is already there: request code 1 becomes ringtone type 1, 2 becomes 2,
			// and 3 (alarm) becomes type 4; any other code does nothing.
			switch (permissionType) {
			case REQUEST_RINGTONE_PERMISSION:
				setRingtoneFromItem(trackIndex, 1);
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				setRingtoneFromItem(trackIndex, 2);
				break;
			case REQUEST_ALARM_PERMISSION:
				setRingtoneFromItem(trackIndex, 4);
			}

			// The request was handled synchronously, so nothing is left pending.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}

		return;
	}

	/**
	 * Asks the playlist manager service to load this screen's saved JSON playlist, passing
	 * maxAgeMillis along; onCreate passes 86400000 (24 hours) or 0, and onRestart 24 hours. The
	 * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.action.LOAD",
				null, this, Audio209631_PlaylistManager.class);
		intent.putExtra(
				"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME",
				"Audio209631_playlist.json");
		intent.putExtra(
				"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	// The track-info helpers' steps: the finished lookup, the dialog's scroll and the pending track.
	void removeTrackInfoRequest() {
		trackInfoTask = null;
	}

	void clearShowTrackInfo() {
		trackInfoScrollY = 0;
	}

	void removeRefreshView() {
		pendingTrack = null;
	}

	/**
	 * Clears the lookup state at once, then posts the UI work to the handler so the dialogs are
	 * touched on the main thread. For a live stream with metadata, the title gets the current song
	 * after two line separators and the stream section lists status, listeners, peak, maximum and
	 * bitrate; otherwise only the track title and description are shown.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastMetadata info) {
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dialog 3 is the "getting track info" progress dialog; removing it rather
					// than dismissing it means the next showDialog(3) prepares it again and starts
					// a new lookup.
					removeDialog(3);

					// Compared by reference with the shared empty metadata object, which is what
					// dialog 3 passes when it skips the lookup for a live item.
					if (info != null && info != ShoutcastMetadata.empty()) {
						String crlf = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = track.title + crlf + crlf + info.getSongTitle();
						} else {
							trackInfoTitle = track.title;
						}
						String status;
						if (info.online != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast = status + crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf + getString(R.string.metadata_max_listeners, info.maxListeners) + crlf + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those three sections of the info dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Showing dialog 2 runs onCreateDialog the first time and onPrepareDialog
					// every time, and the latter copies these fields into the views.
					showDialog(2);
					isDifferentHtml(track.uri);
					return;
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the icon with the inactive tint; SHUFFLE only changes the
	 * tint and keeps whatever icon is set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator =
				findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
		}

		/**
		 * Applies the mode to the activity's playlist and to the service's. The service's copy is
		 * shuffled again only if its order differs from the freshly shuffled local one, so a
		 * service sharing that order is not reshuffled. The mode is then stored under
		 * PLAYLIST_MODE, where getShuffleMode reads it first, and the toast text, if any, is
		 * shown.
		 */
		private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		} else {
			audioPlaylist = null;
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// The same "AudioActivity" preferences file backs getShuffleMode and getRepeatMode; commit
		// writes synchronously, so the next read sees the new mode.
		SharedPreferences settings = getSharedPreferences(
				"com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor preferences = settings.edit();
			if (preferences != null) {
				preferences.putString("PLAYLIST_MODE", shuffleMode.name());
				preferences.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * OFF and unknown values show the plain repeat icon in the inactive tint, ONE_TRACK swaps in
	 * the repeat-one icon, and ALL_TRACKS keeps the plain icon; both enabled modes end up tinted
	 * with activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator =
				findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}

			return;
		}

	}

	/**
	 * Sets the mode on the service and on the activity's playlist, redraws the indicator, persists
	 * it under REPEAT_MODE for getRepeatMode, and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getSharedPreferences(
				"com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor preferences = settings.edit();
			if (preferences != null) {
				preferences.putString("REPEAT_MODE", repeatMode.name());
				preferences.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * One listener serves both OK and Cancel, so callers switch on the button code; dismissing by
	 * back or touching outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(
				message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
		return;
	}

	/**
	 * The pause button is shown, and play hidden, only when showPause is true and the service is
	 * on this playlist; in every other case play is shown, so when both buttons exist exactly one
	 * is visible.
	 */
	private void updateControlButtons(boolean showPause) {
		boolean showButtons = false;
		if (showPause && isPlayingThisPlaylist()) {
			showButtons = true;
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showButtons) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showButtons) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
		return;
	}

	/**
	 * False when the cache service is not bound or the url is empty; otherwise checks the file at
	 * the path the cache service maps the url to.
	 */
	private boolean cacheFileExists(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false, so dialog 3
	 * shows empty metadata for it instead of starting a lookup.
	 */
	private boolean isDifferentHtml(String oldHtml) {
		return oldHtml != null && !oldHtml.equals(lastBadHtml);
	}

	/**
	 * Empty or null messages are ignored; the shared Toast is made once and then only has its text
	 * replaced.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Explains the need, then opens the system MANAGE_WRITE_SETTINGS screen for this package with
	 * request code 50; onActivityResult resumes with requestStoragePermission if the permission
	 * was granted there. Declining clears the pending request.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
		this.pendingPermissionType = permissionType;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
                    case DialogInterface.BUTTON1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.jaldarel.kumpulan.suara.burung.offline"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON2:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
		return;
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView =
					findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
		return;
	}

	/**
	 * A swatch of -1 means none: the active colour comes from the toolbar theme's colour if that
	 * attribute resolves, and otherwise keeps its previous value. The inactive colour is that
	 * colour dimmed through the toolbar theme, or equal to it without one. Controls and labels get
	 * the active colour and both indicators the inactive one; the indicator methods later re-tint
	 * an indicator whose mode is on.
	 */
	private void applyToolbarColors(int swatchColor) {
		int inactiveColor;
		if (swatchColor == -1) {
			int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (attrId != 0) {
				this.activeColor = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, attrId));
			}
		} else {
			this.activeColor = swatchColor;
		}
		inactiveColor = this.activeColor;
		int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (attrId != 0) {
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, attrId), this.activeColor);
		}
		this.inactiveColor = inactiveColor;
		ImageView playView =
				findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView =
				findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title =
				findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.activeColor);
		}
		TextView time =
				findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(this.activeColor);
		}
		ImageView prevView =
				findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView =
				findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator =
				findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator =
				findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime =
				findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.activeColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
	 * and the item is not a live stream, then hands the item, playlist folder and type to
	 * SetRingtoneService; each failed check shows its own long toast. The outcome comes back as a
	 * RINGTONE_SET or ERROR broadcast.
	 */
	private void setRingtoneFromItem(int position, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						// getRingtoneTypeName throws for anything but 1, 2 or 4, so type here must
						// already be the mapped ringtone type, not the request code.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						// Only the phone ringtone (type 1) needs telephony; notification and alarm
						// sounds go ahead on devices without it.
						if (hasPhoneService() || type != 1) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
		return;
	}

	/**
	 * statusText is stored before the view lookup, so the text survives in the saved state even
	 * when the view does not exist yet.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView =
					findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
		return;
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView =
					findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
		return;
	}

	/**
	 * Moves the playlist's current index, reads the row's item from the adapter, hands the
	 * playlist to the service and starts it with the play action and TRACK_INDEX. Nothing is sent
	 * if the adapter has no item there or no service reference exists yet. If the service is not
	 * bound, the same intent binds it and onServiceConnected refreshes the seek bar; otherwise it
	 * is refreshed now.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		TrackListAdapter adapter = (TrackListAdapter)
				recyclerView.getAdapter();
		AudioItem audioItem;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		} else {
			audioItem = null;
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar fetch the service's now-playing
			// text for the new track.
			trackTitleView = null;
			if (!audioServiceBound) {
				audioServiceStarted = true;
				bindService(intent, audioServiceConnection, 1);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to their display names; any other value, including request
	 * code 3, throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
		case 1:
			typeName = getString(R.string.ringtone);
			break;
		case 2:
			typeName = getString(R.string.notification_sound);
			break;
		case 4:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Publishes an empty playlist shell with the saved modes as the manager's current playlist,
	 * then asks the manager to expand it from the track resource arrays and save the result to the
	 * JSON file. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio209631_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio209631/playlist_684964_622955_209631";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio209631_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio209631_track_files);
		intent.putExtra(
				"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio209631_track_titles);
		intent.putExtra(
				"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio209631_track_descriptions);
		intent.putExtra(
				"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio209631_track_types);
		intent.putExtra(
				"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME",
				"Audio209631_playlist.json");
		intent.putExtra(
				"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
		return;
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
	 * to the first row saved by savePlaylistState. With pending autoplay, track 0 starts when the
	 * service is stopped, or paused on another playlist, since && binds tighter than ||.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist,
						 R.layout.audio_list_row_audio209631);
				recyclerView.setAdapter(adapter);
			}
			else {
				TrackListAdapter adapter = (TrackListAdapter)
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// getPreferences is private to this activity, unlike the shared "AudioActivity" file
			// used for modes.
			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				int position = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}
			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(0);
				}
				pendingAutoPlay = false;
			}
		}
		return;
	}

	/**
	 * The saved preference is the primary source and defaults to OFF's name when absent, so the
	 * playlist and service fallbacks apply only when no preferences object is returned. A stored
	 * name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", 0);
		if (settings != null) {
			String modeName = settings.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				}
				else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode: saved PLAYLIST_MODE first (defaulting to SEQUENTIAL),
	 * then playlist, service, and finally SEQUENTIAL; an unknown stored name throws.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", 0);
		if (settings != null) {
			String modeName = settings.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible, e.g. an empty list) saved
	 * as 0, plus the playlist's player state and current track, so refreshPlaylistView can restore
	 * the scroll position. Nothing is saved before the layout manager exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) {
				firstItem = 0;
			}
			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor preferences = settings.edit();
				if (preferences != null) {
					preferences.putInt("listIndex", firstItem);
					if (playlist != null) {
						preferences.putString("playerState", playlist.playerState.name());
						int index = playlist.getCurrentIndex();
						preferences.putInt("currentTrack", index);
					}
					preferences.commit();
				}
			}
		}
		return;
	}

	/**
	 * True whenever the service's playlist matches this one, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before Android M there was no separate write-settings grant, so the check passes
	 * unconditionally there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * Treats a missing TelephonyManager as having phone service; otherwise any phone type other
	 * than 0 counts.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager)
				getSystemService(TELEPHONY_SERVICE);
		boolean hasTelephony = telephony == null || telephony.getPhoneType() != 0;
		return hasTelephony;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it remembers the
	 * request so onCreateOptionsMenu can start it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
		return;
	}

	/**
	 * The deferred flag is cleared even without a menu, so a refresh that already ended does not
	 * start the animation when the menu is created later.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
		return;
	}

	/**
	 * Looks the seek bar up again on each call and enables it only while the service is on this
	 * playlist. With a track loaded it sets max to the duration, shows position and total (-1
	 * shows "0:00"), fetches the title if the title view was reset, and schedules progressUpdater
	 * one second later while playing. It then installs the drag listener and syncs the play/pause
	 * buttons.
	 */
	private void updateSeekBar() {
		seekBar =
				findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service is still on this
						// playlist; programmatic setProgress calls from the updater do not loop
						// back into seekTo.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updateControlButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
		return;
	}

	/**
	 * Publishes the current playlist to the manager and asks it to save the JSON file; the reply
	 * is a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.action.SAVE",
				null, this, Audio209631_PlaylistManager.class);
		intent.putExtra(
				"com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME",
				"Audio209631_playlist.json");
		Audio209631_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		return;
	}

	/**
	 * A negative index, which the adapter can report for a row without a position, is ignored; any
	 * other index starts that track.
	 */
	@Override
	public final void onTrackClick(int index) {
		if (index >= 0) {
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Item ids carry the track index and group ids the action: 6 info, 1 ringtone, 2 notification,
	 * 3 alarm, 4 share. The ringtone entry also needs telephony. An index outside the playlist
	 * gives an empty menu with no header.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasPhoneService()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
		return;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio209631_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names of possible parent screens, read from the activity_000_classes resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared static checker whether a parent screen can be reached under the "material"
	 * key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the write-settings screen's result is handled here; the grant is checked with
	 * canWriteSettings rather than resultCode. If it was granted and a request is pending, the
	 * flow continues with the storage permission; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingPermissionType,
							pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		return;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	/**
	 * Play sends the service the playlist's current index (0 without a playlist) and player type
	 * 0. Prev and next go through the service only when it is on this playlist; otherwise they
	 * just move the local selection and redraw rows without playing. Shuffle toggles between
	 * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist before every play request, so play always
					// acts on the tracks shown here.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex;
					if (playlist != null) {
						currentIndex = playlist.getCurrentIndex();
					} else {
						currentIndex = 0;
					}
					intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					default:
						break;
				}
			}
		}
		return;
	}

	/**
	 * Menu item ids carry the track index and group ids carry the action, as set up in
	 * onCreateTrackContextMenu. For the three ringtone actions the group id is also the permission request code
	 * (1, 2, 3). requestStoragePermission later maps it to the ringtone type (1, 2, 4), so alarm
	 * goes in as 3 and reaches setRingtoneFromItem as 4.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean consumed = false;
		int position = menuItem.getItemId();
		// The item id is the track index; -1 means no track, and such an item is passed straight
		// to the superclass.
		if (position != -1) {
			// Group ids are the ones used when the track context menu is built
			switch (menuItem.getGroupId()) {
			case REQUEST_RINGTONE_PERMISSION:
				// A disabled action is still reported as consumed. With write-settings access the
				// flow goes straight to the storage check; otherwise the settings screen comes
				// first and onActivityResult continues it.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				consumed = true;
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				consumed = true;
				break;
			case REQUEST_ALARM_PERMISSION:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				consumed = true;
				break;
			// Shares the item's formatted title as plain text, falling back to the app-colour
			// phrase; the chooser opens only when an item was found.
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String body = formatTrackTitle(audioItem);
							if (body.length() == 0) {
								body = getString(
										R.string.listening_to,
										AppColors.getColorName(this, appLogoId));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", body);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				consumed = true;
				break;
			// Both branches do the same: remember the item and show dialog 3, whose
			// onPrepareDialog picks live or file lookup.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (!audioItem.source.isLive()) {
							pendingTrack = audioItem;
							showDialog(3);
						} else {
							pendingTrack = audioItem;
							showDialog(3);
						}
					}
				}
				consumed = true;
				break;
			// Group 11 downloads with autoplay and 12 without; a bound cache service is called
			// directly, otherwise AudioCacheService is started with a DOWNLOAD intent. Live and
			// non-downloadable items are skipped.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", true);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				consumed = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				consumed = true;
				break;
			// Cancelling needs the bound cache service; without it the selection is consumed and
			// nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				consumed = true;
				break;
			case 14:
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case 15:
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			// Pause (16) and stop (17) act only when the chosen row is the current track of the
			// playlist the service is playing.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			// Rewinds the track to 0: a current track of the shared playlist is seeked and its
			// cached progress reset, any other track only has its cached progress reset, and rows
			// are redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						updated = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				consumed = true;
				break;
			// Deletes the cached file through the bound service, or through a DELETE intent when
			// it is not bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				consumed = true;
			}
		}
		// Unhandled groups, including ids of -1, go to the superclass.
		return consumed || super.onContextItemSelected(menuItem);
	}

	/**
	 * Sets up controls and the list, restores saved state, then obtains a playlist one of three
	 * ways: wait for a manager already loading or expanding, ask it to load (expandable lists), or
	 * build one directly from the track resource arrays. Colours start from the theme until a
	 * toolbar swatch arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio209631_activity_title);
		ViewStub musicControls =
				findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the id from its own root instead of taking a
			// new one.
			musicControls.setInflatedId(View.NO_ID);
			// If the stub produces no view, the stub itself is hidden.
			View inflatedView = musicControls.inflate();
			if (inflatedView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton =
					findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton =
					findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton =
				findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton =
				findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton =
				findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton =
				findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The layout must provide R.id.recycler; the list is configured without a null check.
		recyclerView =
				findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLogoId == -1) {
			appLogoId = AppColors.getDefault(this);
		}
		boolean isLoadingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending track or open info dialog counts as track info in progress, which
			// sets the load's max age to 0 below.
			isLoadingTrackInfo = pendingTrack != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		pendingAutoPlay = false;
		// When the manager is already busy, its broadcast will deliver the playlist, so only the
		// expandable flag and the refresh animation are set up here.
		if (!Audio209631_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio209631_track_types,
					R.array.Audio209631_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis;
				// 86400000 ms is 24 hours; with track info open or loading, 0 is passed instead.
				if (!showingTrackInfo && !isLoadingTrackInfo) {
					maxAgeMillis = 86400000;
				} else {
					maxAgeMillis = 0;
				}
				startPlaylistLoad(maxAgeMillis);
			} else {
				// Non-expandable lists are built directly from the resource arrays with the saved
				// shuffle and repeat modes, then shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio209631/playlist_684964_622955_209631";
				Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio209631_track_files, R.array.Audio209631_track_titles, R.array.Audio209631_track_descriptions, R.array.Audio209631_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				Playlist.RepeatMode repeatMode = getRepeatMode();
				trackBuilder.repeatMode = repeatMode;
				String ownerName = getClass().getName();
				trackBuilder.className = ownerName;
				Playlist newPlaylist = trackBuilder.build();
				playlist = newPlaylist;
				refreshPlaylistView();
			}
		} else {
			// After recreation the expandable and refresh flags came from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio209631_track_types,
						R.array.Audio209631_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio209631_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(3);
		AdManager.loadAd(this,
				findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)
				getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means no swatch yet, so colours come from the toolbar theme; onToolbarSwatchReady
		// applies the swatch later.
		applyToolbarColors(-1);
		return;
	}

	/**
	 * Dialog 2 is the track-info dialog; its inflated view is kept in trackInfoView so
	 * onPrepareDialog can fill it, and OK or cancel clears showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog whose cancel aborts a running lookup and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(
							trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface d, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface d) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(
					R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrack = null;
								removeDialog(3);
							}
						}
					});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Keeps the share action in the toolbar with its icon, or removes it; keeps the refresh item
	 * only when needRefreshAction is set and starts any refresh animation deferred until now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(
				R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu
					.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels an unfinished lookup and drops the service reference; unbinding has already happened
	 * in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		return;
	}

	/**
	 * Share text priority: the service's now-playing text (unless it is the no_track string) plus
	 * the URL when shown; else the playlist's current item; else the app-colour phrase. Refresh
	 * saves the scroll position before expanding, and repeat items need a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.share: {
			String body = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					body = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.showsUrl()) {
					if (body.length() > 0) {
						body += " ";
					}
					body += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				body = formatTrackTitle(playlist.getCurrentItem());
			}
			if (body.length() == 0) {
				body = getString(R.string.listening_to,
						AppColors.getColorName(this, appLogoId));
			}
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", body);
			startActivity(intent);
			consumed = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			consumed = true;
			break;
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			consumed = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		// Only shows a no-current-track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
        }
		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Scroll position and player state are saved on every pause so refreshPlaylistView can restore
	 * them.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingConfiguration = false;
		return;
	}

	/**
	 * Runs on each showing. For dialog 2 it fills title, artist, album, year, stream and
	 * description, hiding a section's heading, divider and text when its value is empty. For
	 * dialog 3 it starts the lookup for pendingTrack, whose result later reaches showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView =
						trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView =
						trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView =
						trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView =
						trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView =
						trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView =
						trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog has laid out the new
							// text; scrolling earlier would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem audioItem = pendingTrack;
			if (audioItem != null) {
				// A live stream is queried with MetadataLoader unless its uri equals lastBadHtml,
				// in which case empty metadata is shown straight away.
				if (audioItem.source.isLive()) {
					if (isDifferentHtml(audioItem.uri)) {
						pendingTrack = audioItem;
						MetadataLoader.ResultCallback resultCallback = new Audio209631_TrackResultCallback(this, audioItem);
						MetadataLoader metadataLoader = new MetadataLoader(resultCallback);
						trackInfoTask = metadataLoader;
						metadataLoader.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, ShoutcastMetadata.empty());
					}
				} else {
					pendingTrack = audioItem;
					TrackInfoListener assetInfoCallback = new Audio209631_TrackInfoLoadListener(this, audioItem);
					// Asset tracks are opened from the APK under the playlist folder, e.g. folder
					// "sounds" and uri "a.mp3" give "sounds/a.mp3"; other tracks go to
					// LocalInfoTask by uri.
					if (audioItem.isAsset()) {
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(assetInfoCallback);
						trackInfoTask = assetMetadataTask;
						AssetFileDescriptor assetFileDescriptor;
						try {
							String url = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							assetFileDescriptor = getAssets().openFd(url);
							assetMetadataTask.execute(new AssetFileDescriptor[]{
									assetFileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Audio209631_TrackInfoFallback(this, audioItem));
							}
						}
					} else {
						LocalInfoTask localInfoTask = new LocalInfoTask(assetInfoCallback);
						trackInfoTask = localInfoTask;
						localInfoTask.execute(new String[]{audioItem.uri});
					}
				}
			}
			else {
				// No pending track (for example after recreation lost it) posts an error runnable
				// instead of starting a lookup.
				if (handler != null) {
					handler.post(new Audio209631_TrackInfoErrorRunnable(this));
				}
			}
		}
		return;
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the saved modes, with unknown
	 * repeat modes shown as off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu
				.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu submenu = shuffleModeItem.getSubMenu();
			if (submenu != null) {
				MenuItem modeItem;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					modeItem = submenu.findItem(R.id.shuffle_mode_off);
				} else {
					modeItem = submenu.findItem(R.id.shuffle_mode_on);
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu
				.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu submenu = repeatModeItem.getSubMenu();
			if (submenu != null) {
				MenuItem modeItem;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						modeItem = submenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						modeItem = submenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						modeItem = submenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						modeItem = submenu.findItem(R.id.repeat_mode_off);
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 become ringtone types 1, 2 and 4 for the stored track when the
	 * first result is a grant. The pending request is cleared afterwards in every case, including
	 * codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, 1);
				}
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, 2);
				}
				break;
			case REQUEST_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
		return;
	}

	/**
	 * Coming back to an expandable list: an EXPANDED status expands again, a SAVED status reloads
	 * with a 24-hour max age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playlistStatus = Audio209631_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
		return;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		return;
	}

	@Override
	protected void onResume() {
		super.onResume();
		return;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog is showing; every
	 * key here mirrors one read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		return;
	}

	/**
	 * Binds the audio service with a START intent, binds the cache service, and registers the
	 * three receivers, each only if not already done; onStop undoes them. cacheBound takes
	 * bindService's return value, so a failed bind is retried next start. updateSeekBar runs with
	 * whatever service reference exists, and onServiceConnected runs it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!audioServiceBound) {
			if (!audioServiceStarted) {
				audioServiceStarted = true;
				Intent intent = new Intent(
						"com.jaldarel.kumpulan.suara.burung.offline.audio.action.START",
						null, this, AudioService.class);
				intent.putExtra(
						"com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE",
						0);
				bindService(intent, audioServiceConnection, 1);
			}
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 1);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED");
			intentFilter
					.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateSeekBar();
		return;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, then
	 * releases the background task, both bindings and all receivers. Clearing audioServiceStarted
	 * lets the next onStart bind again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio209631_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The blink stops with the time shown, and restarts from onServiceConnected when the
		// service is bound again.
		if (blinkHandler != null) {
			blinkHandler.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		// Dropping cached views makes the next updateSeekBar look them up again and reload the
		// title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		return;
	}

	/**
	 * A swatch of -1 leaves the controls' background alone; the title colour is always passed on,
	 * so it becomes the active tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControlsLayout =
					findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatchTitleColor);
		return;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Brings the cache entries in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Every step reads through this reference, so it must be assigned before the task is
		 * executed.
		 */
		Audio209631 audio;

		CacheSyncTask() {
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rows are redrawn only when the pass changed some cache state and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean dataChanged = (Boolean) result;
			if (!isCancelled() && dataChanged && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * For each playlist item: clears the downloaded flag unless cleanup is enabled and the
		 * file exists, so with cleanup off every downloaded flag is cleared; queues a download for
		 * QUEUED items when auto-download is on; and marks PLAYING or STREAMING items that are not
		 * the service's current track as STOPPED. The current track then gets STREAMING, PLAYING
		 * or PAUSED from the service. Without a service only the downloaded check runs;
		 * cancellation is checked on each item.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dataChanged = false;
			if (audio.playlist != null && audio.cacheService != null) {
				boolean cleanupEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (audio.audioService != null) {
					boolean isPlayingThisPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
					AudioItem audioItem;
					if (isPlayingThisPlaylist) {
						audioItem = audio.audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, an empty item is the comparison
						// target, so isSameTrack does not pick out any row as current.
						audioItem = AudioItem.empty();
					}
					int playlistCount = audio.playlist.size();
					for (int i = 0; i < playlistCount && !isCancelled(); i++) {
						AudioItem playerItem = audio.playlist.getItem(i);
						if (playerItem != null) {
							String url = playerItem.uri;
							boolean itemUrlMatch = playerItem.isSameTrack(audioItem);
							CacheItem.CacheState cacheState;
							if (audio.cacheService.contains(url)) {
								CacheItem cacheItem = audio.cacheService.getItem(url);
								if (cacheItem.downloaded && !(cleanupEnabled && audio.cacheFileExists(url))) {
									audio.cacheService.setDownloaded(url, false);
									dataChanged = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
									if (playerItem.isDownloadable() && !playerItem.source.isLive()) {
										audio.cacheService.download(playerItem.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !itemUrlMatch)) {
									audio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
							if (isPlayingThisPlaylist && itemUrlMatch) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
									audio.cacheService.setStatus(url, cacheState);
									dataChanged = true;
								} else if (audio.audioService.isPaused()) {
									audio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				}
				else {
					int playlistCount = audio.playlist.size();
					for (int i = 0; i < playlistCount && !isCancelled(); i++) {
						AudioItem playerItem = audio.playlist.getItem(i);
						if (playerItem != null) {
							String url = playerItem.uri;
							if (audio.cacheService.contains(url) && audio.cacheService.getItem(url).downloaded
									&& !(cleanupEnabled && audio.cacheFileExists(url))) {
								audio.cacheService.setDownloaded(url, false);
								dataChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(dataChanged);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			return;
		}
	}

	/**
	 * Ignores every broadcast unless the service is on this playlist. A state change updates
	 * title, buttons, time and blink, then redraws all rows; position changes move the bar; text
	 * changes update the title; errors replace the title with the message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.STATE");
					intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlayerState constant name; valueOf throws
					// otherwise.
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
					switch (playerState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlButtons(true);
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updateControlButtons(false);
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared on stop unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updateControlButtons(true);
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updateControlButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					default:
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int pos = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
				}
				else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; while stopped, new text is blanked unless the
					// title already reads no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null &&
								audioService.getState() == AudioService.PlayerState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				}
				else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Takes playlists from the playlist manager: loaded and expanded ones replace the field, a
	 * failed load triggers an expansion, and an ERROR_EXPANDING status stops the refresh
	 * animation; PLAYLIST_SAVED needs nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final boolean resumed;
				final Playlist.RepeatMode repeatMode;
				final Playlist.ShuffleMode shuffleMode;
				Playlist loadedPlaylist;
				// Checked before the field is replaced, so it compares the service's list with the
				// previous playlist: true when the service has no list or was on an equivalent
				// one.
				resumed = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loadedPlaylist = Audio209631_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Saved modes override whatever the loaded file carried, so the user's last
					// choice wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saving right after loading rewrites the JSON file with the applied modes.
					savePlaylist();
					if (resumed) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A service already paused on this list makes the time label blink, as a
					// Paused broadcast would.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinkHandler != null) {
								blinkHandler.start();
							}
						}
					}
				}
			}
			else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean resumed;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist loadedPlaylist;
				resumed = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loadedPlaylist = Audio209631_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (resumed) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation stops even when the manager had no playlist to hand over.
				stopRefreshAnimation();
			}
			else if (!"com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.jaldarel.kumpulan.suara.burung.offline.Audio209631.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS");
				if (statusName == null) {
					return;
				}
				PlaylistStatus playlistStatus = PlaylistStatus
						.valueOf(statusName);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					stopRefreshAnimation();
					break;
				default:
					return;
				}
			}
			return;
		}

		// Hands the new playlist to the service, keeping the track it is currently on
		private void syncServicePlaylist(final Playlist newPlaylist) {
			// If the service holds a list that differs from the current one and does not match the
			// new one, the service is left untouched. Otherwise the new playlist's current index
			// follows the service's track: the old index is kept while it still points at the
			// playing track, else the track is found by item, then by uri. E.g. old index 3 on the
			// playing track keeps 3; if the service moved to a track at 5 in the new list, it
			// becomes 5.
			if (audioService != null && newPlaylist != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null) {
					Playlist.reset();
					if (!oldPlaylist.isEqualTo(playlist)) {
						if (!oldPlaylist.matches(newPlaylist)) {
							return;
						}
						int oldIndex = oldPlaylist.getCurrentIndex();
						if (oldIndex == -1 || !AudioItem.isSameTrack(
								oldPlaylist.getItem(oldIndex),
								audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								oldIndex = newPlaylist.indexOf(currentItem);
								if (oldIndex == -1) {
									oldIndex = newPlaylist.indexOfUri(currentItem.uri);
								}
							}
							else {
								oldIndex = -1;
							}
						}
						// An index of -1 or one past the new list's end leaves the new playlist's
						// current index as loaded.
						if (newPlaylist.isValidIndex(oldIndex)) {
							newPlaylist.setCurrentIndex(oldIndex);
						}
					}
					// The new playlist takes the service's player state so rows show the right
					// playing or paused state.
					newPlaylist.playerState = audioService.getState();
				}
				audioService.setPlaylist(newPlaylist);
				audioService.startIndex = 0;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR".equals(action)) {
			}
			return;
		}
	}
}
