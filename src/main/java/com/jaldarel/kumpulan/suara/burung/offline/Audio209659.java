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
 * Receives its own control-button clicks through onClick and, via the TrackListAdapter callback
 * interfaces, row taps through onTrackClick and row long-press menus through
 * onCreateTrackContextMenu.
 */
public class Audio209659 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    /**
     * Request codes 1 to 3 name which sound a pending request will set; ensureStoragePermission
     * and onRequestPermissionsResult each map them back to the matching RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
    /**
     * Passed to startActivityForResult for the system write-settings screen, so its answer comes
     * through onActivityResult rather than onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Dialog ids for showDialog; onCreateDialog builds the dialog for each id once and
     * onPrepareDialog fills it every time it is shown.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Group ids for track context-menu items; onContextItemSelected switches on the group id, so
     * these must stay distinct from Menu.FIRST through Menu.FIRST + 3 (1 to 4), which carry the
     * ringtone, notification, alarm and share actions.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_STREAM = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int MENU_GROUP_PLAY_EXCLUSIVELY = 14;
    private static final int MENU_GROUP_PLAY_CONTINUOUSLY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;
    // Age limit for the cached playlist: one day.
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    private static boolean sIsFirstRun = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static ActivityChecker sActivityChecker = new ActivityChecker();
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity; showTrackInfo and onPrepareDialog use it to run track-info UI steps later on
     * that thread.
     */
    private final Handler mHandler = new Handler();
    // UI variables
    int mDefaultTint = -1;
    // Members that don't need to be saved and restored
    private AudioServiceReceiver mServiceReceiver;
    /**
     * The receivers are created and registered in onStart only while the field is null, and
     * unregistered then nulled in onStop, so each is registered at most once per start.
     */
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    /**
     * Set true by onServiceConnected and false by onServiceDisconnected or onStop; onStart only
     * binds when both this and mServiceBinding are false.
     */
    private boolean mServiceBound = false;
    /**
     * The lookup started by onPrepareDialog; cancelled by the progress dialog's cancel listener
     * and by onDestroy, and nulled by showTrackInfo once a result arrives.
     */
    TrackInfoTask mTrackInfoTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog to fill it and by onSaveInstanceState to capture its scroll.
     */
    private View mTrackInfoView;
    // Members that need to be saved and restored
    private boolean mNeedsRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean mRetainingInstance;
    // UI components
    protected RecyclerView mRecyclerView;
    /**
     * Also used by saveListPosition and refreshTrackList to store and restore the first visible
     * row.
     */
    protected LinearLayoutManager mLayoutManager;
    /**
     * Holds the refresh item only while onCreateOptionsMenu keeps that action; null otherwise,
     * which makes startRefreshAnimation defer.
     */
    private MenuItem mRefreshMenuItem;
    /**
     * Records a refresh animation asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found, and it is saved across recreation.
     */
    private boolean mStartProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; set for playlists built by the playlist manager and
     * saved across recreation.
     */
    private boolean mNeedRefreshAction;
    /**
     * True while the track info dialog is meant to be shown; cleared by its OK button or by
     * cancel, and saved so onCreate can tell a track info dialog is being restored.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows; replaced by the service's matching instance in
     * onServiceConnected and by the manager's playlist in PlaylistManagerReceiver, so code must
     * re-read the field rather than keep an old reference.
     */
    private Playlist mPlaylist;
    /**
     * Last vibrant swatch color from onToolbarSwatchReady, used as the music controls' background.
     */
    private int mToolbarColor;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;
    private TextView mTitleView;
    /**
     * Last text given to setTrackTitle; saved in onSaveInstanceState so the title line survives
     * recreation, and compared with the no_track string when playback stops.
     */
    private String mStatusText;
    /**
     * URL of the last live stream whose metadata lookup is treated as failed; isNewHtml compares
     * against it, and it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and dropped in onStop so a background sync does not keep running after the cache
     * service is unbound.
     */
    private CacheSyncTask mCacheSyncTask;
    /**
     * One Toast reused by showToast so that quick successive messages replace each other's text.
     */
    private Toast mToast = null;
    /**
     * Starting colors for the controls; applyThemeColors overwrites both, and the indicators use
     * mActiveColor when a mode is on and mInactiveColor when it is off.
     */
    private int mActiveColor = -536870913;
    private int mInactiveColor = -536870913;
    /**
     * Polls the service once a second while it plays, moving the seek bar and current-time label;
     * it stops rescheduling as soon as the service is not playing or onStop has nulled mSeekBar.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (mAudioService != null) {
                if (mSeekBar != null) {
                    int position = mAudioService.getPosition();
                    // A position of -1 from the service shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        mSeekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // If the service is still playing, check again in one second.
                    if (mAudioService.isPlaying()) {
                        // Posting on the seek bar ties the repeat to that view; updateSeekBar
                        // posts the same runnable when it finds the service playing.
                        mSeekBar.postDelayed(mProgressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Set when a bind to the audio service is requested from onStart or playTrack, and cleared in
     * onStop when the service was bound; keeps onStart from asking for a second bind while one is
     * pending.
     */
    private boolean mServiceBinding = false;
    /**
     * Pending sound request carried across the permission dialog or the system settings screen; -1
     * in either field means nothing is pending, and the paths that finish or abandon a request set
     * both back to -1.
     */
    private int mPermissionRequestCode = -1;
    private int mPendingTrackIndex = -1;
    /**
     * Switches for the four context-menu entries; onCreateTrackContextMenu adds an entry only when
     * its flag is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean mShowRingtoneItem = true;
    private boolean mShowNotificationItem = true;
    private boolean mShowAlarmItem = true;
    private boolean mShowShareItem = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean mShowShareAction = true;
    /**
     * Next visibility the blink timer applies to the current-time label: true shows it, false
     * hides it; flipped on every tick.
     */
    private boolean mBlinkState = false;
    /**
     * Display rotation captured near the end of onCreate.
     */
    private int mDisplayRotation = -1;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * Nulled in onStop; updateSeekBar looks it up again each time it runs.
     */
    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    /**
     * True when the playlist comes from the playlist manager rather than being built directly from
     * the arrays; it decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean mPlaylistExpandable;
    /**
     * Track whose info is being fetched; set before showDialog(DIALOG_GETTING_TRACK_INFO), saved
     * as a Parcelable in onSaveInstanceState, and cleared when the lookup ends or is cancelled.
     */
    AudioItem mGettingTrackInfo;
    /**
     * Texts shown in the track info dialog; showTrackInfo fills them, onPrepareDialog copies them
     * into the views and hides any empty section, and they are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, captured in onSaveInstanceState and reapplied
     * by onPrepareDialog after layout.
     */
    int mTrackInfoScrollY;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore mActiveTask;

    /**
     * Flashes the current-time label while paused; each tick applies mBlinkState and then flips
     * it, so the label alternates between visible and invisible until stopBlinking leaves it
     * visible.
     */
    private BlinkTimer mBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (mCurrentTimeView != null) {
                if (mBlinkState) {
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                } else {
                    mCurrentTimeView.setVisibility(View.INVISIBLE);
                }
                mBlinkState = !mBlinkState;
            }
        }
    });
    /**
     * Service instance taken from the binder in onServiceConnected; null until the first
     * connection and again after onDestroy, so callers check it or go through
     * isPlayingThisPlaylist, which does.
     */
    private AudioService mAudioService;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Runs on each bind: takes the service object, brings the seek bar and buttons up to date,
        // resumes the pause blink, reconciles the local playlist with the service's, and redraws
        // the shuffle and repeat indicators from the stored modes.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef yields the service object
            // itself, so later calls go straight to it.
            mAudioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            mServiceBound = true;
            updateSeekBar();
            if (mAudioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if ((mPlaylist != null) && (mAudioService != null)) {
                Playlist servicePlaylist = mAudioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist
                // starting at index 0 without autoplay.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equivalent playlist, its instance replaces
                    // mPlaylist so both sides share one current index and player state; a playlist
                    // that does not match is left alone.
                    if (mPlaylist.matches(servicePlaylist)) {
                        // Use the service's instance of the same playlist.
                        mPlaylist = servicePlaylist;
                        mAudioService.startIndex = 0;
                        mAudioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance as well, so the rows and
                        // the service read the same object.
                        TrackListAdapter adapter = (TrackListAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending refresh starts the first track once the service is there;
                // refreshTrackList leaves the flag set when the service was still missing.
                if (mNeedsRefresh) {
                    playTrack(0);
                    mNeedsRefresh = false;
                }
            }
            // The indicators are redrawn from the stored modes, which getShuffleMode and
            // getRepeatMode read from preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            mServiceBound = false;
        }
    };
    /**
     * Set from bindService's return value in onStart and cleared in onStop or on disconnect;
     * mCacheService itself stays null until the connection callback runs.
     */
    private boolean mCacheServiceBound;
    private AudioCacheService mCacheService;
    /**
     * Connection to the cache service; on connect it switches the service to this screen's cache
     * file name before any cache call is made from here.
     */
    private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            mCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            mCacheServiceBound = true;
            mCacheService.switchCache("Audio209659_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            mCacheServiceBound = false;
            mActiveTask = null;
        }
    };

    /**
     * Row taps with a negative position, such as RecyclerView's NO_POSITION of -1, are ignored;
     * any other position starts that row through playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Colors the controls: a tint of -1 means take the color from the toolbar theme, anything else
     * is used as is; the shuffle and repeat indicators get the dimmed inactive color and are
     * recolored later by updateShuffleIndicator and updateRepeatIndicator.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // A theme attribute that resolves to 0 leaves mActiveColor at its previous value.
            if (toolbarTheme != 0) {
                mActiveColor = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            mActiveColor = tintColor;
        }
        // Without a toolbar theme the inactive color equals the active one, so on and off
        // indicators look the same.
        mInactiveColor = mActiveColor;
        int toolbarPopupTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarPopupTheme != 0) {
            mInactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarPopupTheme), mActiveColor);
        }

        // Each lookup is null-checked, so a layout without one of these views is skipped rather
        // than failing.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTextView = findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(mActiveColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(mActiveColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(mActiveColor);
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts; any other value throws
     * IllegalArgumentException, and the callers here only pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Checks the request and hands the real work to SetRingtoneService: external storage must be
     * mounted, a playlist must exist, the index must be valid, the track must not be a live
     * stream, and a ringtone also needs telephony. Each failed check shows its own toast instead
     * of starting the service.
     */
    private void setTrackAsSound(int trackId, int ringtoneType) {
        // If the external media is available...
        String externalStorageStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageStatus)) {
            // Get the currently selected AudioItem
            AudioItem selectedItem;
            if (mPlaylist != null) {
                // An index the playlist rejects ends at the could-not-get-item toast.
                if (mPlaylist.isValidIndex(trackId)) {
                    selectedItem = mPlaylist.getItem(trackId);
                } else {
                    selectedItem = null;
                }

                if (selectedItem == null) {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // Devices without telephony may still set notification and alarm sounds;
                        // only the ringtone type is refused there.
                        if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intentToFire = new Intent(this, SetRingtoneService.class);

                            // The item, the playlist's folder and the type travel as extras; the
                            // service's outcome comes back as a RINGTONE_SET or ERROR broadcast to
                            // SetRingtoneReceiver.
                            intentToFire.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intentToFire.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                            intentToFire.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intentToFire);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * A missing TelephonyManager counts as phone capable; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the text in mStatusText before touching the view, so it is saved even when the title
     * view is not found; the view is looked up lazily and cached until playTrack or onStop drops
     * it.
     */
    private void setTrackTitle(String title) {
        mStatusText = title;
        if (mTitleView == null) {
            mTitleView = findViewById(R.id.track_title);
        }
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    /**
     * Builds a row's long-press menu: every entry's item id is the row index and its group id is
     * the action, which onContextItemSelected decodes. Nothing is added for an invalid index; the
     * track info entry needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (mPlaylist != null && mPlaylist.isValidIndex(index)) {
            AudioItem item = mPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (mShowRingtoneItem && isPhoneCapable()) {
                menu.add(Menu.FIRST, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (mShowNotificationItem) {
                menu.add(Menu.FIRST + 1, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (mShowAlarmItem) {
                menu.add(Menu.FIRST + 2, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (mShowShareItem) {
                menu.add(Menu.FIRST + 3, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Marks the row current in mPlaylist, then, only if the adapter yields an item and the service
     * is connected, hands the playlist to the service and sends a play intent carrying the row
     * index. Without a connected service only the current index changes.
     */
    private void playTrack(int trackNum) {
        AudioItem selectedItem;

        if (mPlaylist != null) {
            // setCurrentIndex comes first, so the row is marked even when nothing can be played
            // yet.
            mPlaylist.setCurrentIndex(trackNum);
        }
        // The item comes from the adapter rather than mPlaylist; with no adapter set yet nothing
        // is played.
        TrackListAdapter adapter = (TrackListAdapter) mRecyclerView.getAdapter();
        selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(trackNum) : null;

        if (selectedItem != null) {
            if (mAudioService != null) {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.startIndex = 0;
                mAudioService.setAutoPlay(false);

                // The intent names the service's own play action and class, so startService
                // delivers the command whether or not the service is already bound.
                Intent intentToFire = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                intentToFire.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", trackNum);
                startService(intentToFire);

                // Set mTitleView to null here.  Otherwise, it could be out-of-date.
                mTitleView = null;

                // Binding with the same intent leads to onServiceConnected, which syncs the UI; a
                // service that is already bound only needs the seek bar refreshed.
                if (!mServiceBound) {
                    mServiceBinding = true;
                    bindService(intentToFire, mServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Null and empty text are ignored; one Toast is created on first use and reused, so a newer
     * message replaces the text of one still on screen.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (mToast == null) mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (mToast != null) {
                mToast.setText(text);
                mToast.show();
            }
        }
    }

    /**
     * Redraws the shuffle button: SHUFFLE only recolors it to the active color, while SEQUENTIAL
     * and any other mode also reset the icon and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and, separately, to the service's playlist, then
     * redraws the indicator, stores the mode name under PLAYLIST_MODE and shows the optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        // The service may hold this same instance, adopted in onServiceConnected, or a different
        // copy, so both fields are updated.
        Playlist servicePlaylist = (mAudioService != null) ? mAudioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when there is no local playlist or its order
                // differs from the local one, so a copy already in the local order is not
                // reshuffled.
                if ((mPlaylist == null) || !servicePlaylist.hasSameOrder(mPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // The same preferences file is read by getShuffleMode and getRepeatMode; commit writes
        // synchronously, so the next read sees the new mode.
        SharedPreferences settings = this.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Redraws the repeat button: ONE_TRACK gets the repeat-one icon, ALL_TRACKS the plain repeat
     * icon in the active color, and OFF or anything else the plain icon in the inactive color, so
     * ALL_TRACKS and OFF differ only by color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, redraws the indicator and stores the
     * name under REPEAT_MODE for getRepeatMode; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = this.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays: a shell playlist
     * with the name and current modes is published through setCurrentPlaylist, then the EXPAND
     * intent names the arrays and the JSON file to save into. The refresh animation runs until
     * PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // Start the playlist manager to expand the playlist; it broadcasts PLAYLIST_EXPANDED when done.
        Intent intentToFire = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio209659_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio209659/playlist_684964_622955_209659";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        // Published before startService so the manager finds the shell when it handles the EXPAND
        // intent.
        Audio209659_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Pass resource array IDs for the playlist
        intentToFire.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209659_track_files);
        intentToFire.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209659_track_titles);
        intentToFire.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209659_track_descriptions);
        intentToFire.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209659_track_types);

        // Pass a JSON Filename
        intentToFire.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209659_playlist.json");

        // ask the playlist manager to save the playlist after expanding it
        intentToFire.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intentToFire);
        startRefreshAnimation();
    }

    private void setCurrentTimeText(String time) {
        if (mCurrentTimeView == null) mCurrentTimeView = findViewById(R.id.time_current);
        if (mCurrentTimeView != null) mCurrentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (mTotalTimeView == null) mTotalTimeView = findViewById(R.id.time_total);
        if (mTotalTimeView != null) mTotalTimeView.setText(time);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Always returns "audio_event": "Audio" lower-cased plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the playlist saved in the JSON file, passing an age limit; the
     * answer is a PLAYLIST_LOADED broadcast or PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver call expandPlaylist. onCreate passes 0 while track info is shown or
     * restored, onRestart the one-day limit.
     */
    private void loadPlaylistFromCache(long maxAgeInMilliseconds) {
        Intent loadPlaylistIntent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.action.LOAD", null, this, Audio209659_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209659_playlist.json");
        loadPlaylistIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(loadPlaylistIntent);
    }

    /**
     * Shows mPlaylist: the first call creates the adapter and later calls swap its playlist; the
     * list then scrolls to the row saved under listIndex by saveListPosition, and a pending
     * refresh may start track 0.
     */
    private void refreshTrackList() {
        if (mRecyclerView != null) {
            if (mRecyclerView.getAdapter() == null) {
                mRecyclerView.setAdapter(
                        new TrackListAdapter(
                                this, this, this, mPlaylist, R.layout.audio_list_row_audio209659
                        )
                );
            } else {
                TrackListAdapter adapter = (TrackListAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                }
            }

            // getPreferences is this activity's own file, separate from the shared file that holds
            // the play modes.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (mLayoutManager != null) mLayoutManager.scrollToPosition(listIndex);
            }

            if (mNeedsRefresh) {
                if (mPlaylist != null) {
                    if (mAudioService != null) {
                        final boolean same = mPlaylist.matches(mAudioService.getPlaylist());
                        // Track 0 is started only when the service is stopped, or paused on a
                        // different playlist; a paused track of this same playlist, or anything
                        // playing, is left untouched.
                        boolean okToUpdate = mAudioService.isStopped() || (mAudioService.isPaused() && !same);
                        if (okToUpdate) {
                            playTrack(0);
                        }
                        // The flag is cleared only once a service was there to ask; without one it
                        // stays set for onServiceConnected.
                        mNeedsRefresh = false;
                    }
                }
            }
        }
    }

    /**
     * True when the service's playlist matches this screen's, whether or not audio is playing at
     * the moment; the controls use it to decide whether commands go to the service.
     */
    private boolean isPlayingThisPlaylist() {
        return (mAudioService != null) && (mPlaylist != null) && (mPlaylist.matches(mAudioService.getPlaylist()));
    }

    /**
     * Re-finds the seek bar each time because onStop nulls it. When the service is on this
     * playlist the bar is enabled, its range set to the track duration, the time labels and
     * buttons synced and polling started while playing; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        mSeekBar = findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if ((mAudioService != null) && isPlayingThisPlaylist()) {
                mSeekBar.setEnabled(true);
                if (mAudioService.hasTrack()) {
                    mSeekBar.setMax(mAudioService.getDuration());
                    // The title is refreshed from the service only when mTitleView was dropped by
                    // playTrack or onStop, so text set since then is kept.
                    if (mTitleView == null) setTrackTitle(mAudioService.getNowPlayingText());
                    // Re-sync the time values and update the SeekBar if playing.
                    int position = mAudioService.getPosition();
                    // -1 means the service has no position yet; the bar and label show zero.
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        mSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = mAudioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        // If the service is still playing, check again in one second.
                        mSeekBar.postDelayed(mProgressUpdater, 1000L);
                    }
                } else {
                    // With no track loaded the bar stays enabled but at zero.
                    mSeekBar.setProgress(0);
                }

                // Listen for changes in the SeekBar thumb position.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Change the current time display as the user drags the thumb.
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags act here: they seek the service when it is on this
                        // playlist and always move the time label, while setProgress calls from
                        // code are ignored.
                        if (fromUser && (mAudioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                mAudioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    // Ignore thumb touches.
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {}
                });

                // The buttons follow the service's playing state, filtered again through
                // isPlayingThisPlaylist.
                updatePlayPauseButtons(mAudioService.isPlaying());
            } else {
                mSeekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes mPlaylist through setCurrentPlaylist, then asks the manager to write it to the
     * JSON file; PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED answer.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.action.SAVE", null, this, Audio209659_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209659_playlist.json");
        Audio209659_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(savePlaylistIntent);
    }

    // The track-info helpers' steps: the finished lookup, the dialog's scroll and the pending item.
    void resetTrackInfo() {
        mTrackInfoTask = null;
    }

    void refreshTrackInfoViews() {
        mTrackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        mGettingTrackInfo = null;
    }

    /**
     * Clears the task fields at once, while the dialog work is posted to mHandler to run on its
     * looper's thread. The posted step closes the progress dialog, fills the trackInfo fields from
     * the item and the stream metadata, and shows the info dialog, whose onPrepareDialog copies
     * those fields into views.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        mTrackInfoTask = null;
        mGettingTrackInfo = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog dismisses the progress dialog and discards it, so the next
                    // request builds a new one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // ShoutcastMetadata.empty() is compared by reference, so only that instance or null
                    // counts as no metadata here.
                    if ((metadata == null) || (metadata == ShoutcastMetadata.empty())) {
                        // No metadata: show only the item's title.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        StringBuilder sb;
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after a blank line:
                        // "Station" and "Song" give "Station", two line separators, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Create the Shoutcast ShoutcastMetadata string to show in trackInfoView:
                        sb = new StringBuilder();

                        // Any non-zero online value counts as online.
                        if (metadata.online != 0) {
                            sb.append(getString(R.string.metadata_status_online));
                        } else {
                            sb.append(getString(R.string.metadata_status_offline));
                        }
                        sb.append(newLine);

                        // Each statistic is a formatted string resource on its own line; the
                        // bitrate line is the last and ends without a separator.
                        sb.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)).append(newLine);

                        sb.append(getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)).append(newLine);

                        sb.append(getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)).append(newLine);

                        sb.append(getString(R.string.metadata_bitrate,
                                metadata.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }

                    // Clear all the text then set the description from the current AudioItem:
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The scroll resets so the new description starts at the top.
                    mTrackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which reads the fields set just above, so
                    // they have to be assigned first.
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveOnClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveOnClickListener)
                .setNegativeButton(android.R.string.cancel, positiveOnClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending request, then asks the user to open the system screen that grants
     * WRITE_SETTINGS. OK launches that screen and leaves the request pending for onActivityResult;
     * Cancel, any other button or dismissal drops it.
     */
    private void ensureWriteSettingsPermission(int requestCode, int trackIndex) {
        mPermissionRequestCode = requestCode;
        mPendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPermissionRequestCode = -1;
                                mPendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Let the user grant the permission on the system settings screen.
                                Intent changeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app directly
                                // instead of a general list.
                                changeSettingsIntent.setData(Uri.parse("package:com.jaldarel.kumpulan.suara.burung.offline"));
                                startActivityForResult(changeSettingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                // The result arrives in onActivityResult.
                                break;
                            default:
                                mPermissionRequestCode = -1;
                                mPendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        mPermissionRequestCode = -1;
                        mPendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second step of setting a sound: stores the pending request and, if WRITE_EXTERNAL_STORAGE is
     * missing, asks for it, with an explanation dialog first when Android suggests one, leaving
     * the rest to onRequestPermissionsResult. If the permission is already held it sets the sound
     * at once and clears the pending request.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        mPermissionRequestCode = requestCode;
        mPendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted. Check if a rationale should be explained.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The explanation dialog's OK passes mPermissionRequestCode, which equals
                // requestCode at this point.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        mPermissionRequestCode = -1;
                                        mPendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio209659.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mPermissionRequestCode
                                        );
                                        // onRequestPermissionsResult will be called when the response is received.
                                        break;
                                    default:
                                        mPermissionRequestCode = -1;
                                        mPendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                mPermissionRequestCode = -1;
                                mPendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, just request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted. Set the sound directly.
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND_PERMISSION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared here because no permission callback follows on this path.
            mPermissionRequestCode = -1;
            mPendingTrackIndex = -1;
        }
    }

    /**
     * Below API 23 (Marshmallow) WRITE_SETTINGS needs no runtime grant, so it counts as held.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * If the refresh menu item exists its action view is expanded now; otherwise the request is
     * remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.expandActionView(mRefreshMenuItem);
            mStartProgressWhenReady = false;
        } else {
            mStartProgressWhenReady = true;
        }
    }

    /**
     * Shows one of play and pause: pause only while the service is playing this screen's playlist,
     * so playback from another screen leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean serviceIsPlaying) {
        boolean playing = (serviceIsPlaying && isPlayingThisPlaylist());

        if (mPlayButton == null) mPlayButton = findViewById(R.id.play);
        if (mPlayButton != null) {
            if (playing) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (playing) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null never counts as new; any other URL counts as new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String currentHtml) {
        // True if the URL differs from the last one that failed.
        return (currentHtml != null) && (!currentHtml.equals(lastBadHtml));
    }

    /**
     * Also clears the deferred flag so a later onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        mStartProgressWhenReady = false;
    }

    private void startBlinking() {
        if (mBlinkTimer != null) {
            mBlinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stops only when the label is known, and then leaves it visible so a pause that ends
        // mid-blink cannot leave the time hidden.
        if (mBlinkTimer != null && mCurrentTimeView != null) {
            mBlinkTimer.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Matches the given playlist's current track to the one the service is playing, then hands it to the service.
    private void syncWithServicePlaylist(Playlist playlist) {
        // Nothing happens without both a service and a playlist.
        if (mAudioService != null && playlist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // If the service already holds this exact playlist, no index matching is needed.
                if (!servicePlaylist.isEqualTo(mPlaylist)) {
                    // An unrelated service playlist ends the method here, before setPlaylist
                    // below, so the service keeps its own list.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if its item at that index is the
                    // service's current item; otherwise the current item is looked up in the new
                    // playlist, first as an item and then by URI, giving -1 if absent. Example:
                    // the service plays the URI of row 5 while its index says 2, so row 5 becomes
                    // current.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), mAudioService.getCurrentItem())) {
                        AudioItem localAudioItem = mAudioService.getCurrentItem();
                        if (localAudioItem != null) {
                            index = playlist.indexOf(localAudioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(localAudioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or any other rejected index leaves the playlist's own current index as it
                    // was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state.
                playlist.playerState = mAudioService.getState();
            }
            // Also reached when the service had no playlist at all; the new playlist is handed
            // over starting at index 0.
            mAudioService.setPlaylist(playlist);
            mAudioService.startIndex = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio209659_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sActivityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen is handled here: the grant is re-checked with
     * canWriteSettings rather than read from resultCode, and a granted pending request moves on to
     * the storage permission step. Every code, this one included, is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // WRITE_SETTINGS permission has been granted. If a request is pending, continue it.
                    if (mPermissionRequestCode != -1 && mPendingTrackIndex != -1) {
                        ensureStoragePermission(mPermissionRequestCode, mPendingTrackIndex);
                    }
                } else {
                    // WRITE_SETTINGS permission has not been granted. Reset the pending request.
                    mPermissionRequestCode = -1;
                    mPendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes the control buttons by view id. Play, pause and stop go to the service as intents;
     * previous and next go to the service only when it is on this playlist and otherwise just move
     * the local cursor; shuffle toggles and repeat cycles its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (mAudioService != null) {
                    // The service gets this playlist before the play intent, which carries the
                    // playlist's current index, or 0 when there is no playlist.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startIndex = 0;

                    Intent intentToFire = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                    intentToFire.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX",
                            ((mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0));
                    intentToFire.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
                    startService(intentToFire);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (mAudioService != null) {
                    Intent i = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (mAudioService != null) {
                    Intent i = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(mAudioService.getPrevAction(), null, this, mAudioService.getClass());
                    startService(i);
                } else {
                    // Without the service on this list, previous and next only move the
                    // highlighted row; the whole adapter is redrawn because both the old and the
                    // new row change.
                    if (mPlaylist != null) {
                        mPlaylist.previous();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
                    startService(i);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String toastMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
                } else {
                    String toastMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        String repeatOneMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatOneMessage);
                        break;
                    case ONE_TRACK:
                        String repeatAllMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatAllMessage);
                        break;
                    case ALL_TRACKS:
                        String repeatOffMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, repeatOffMessage);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the action of a track context-menu entry. Sound entries go through the write-settings
     * step first when that permission is missing, otherwise straight to the storage step; download
     * and delete fall back to intents when the cache service is not bound, while cancel needs it
     * bound; pause, stop and reset only touch the service when the row is its current track of
     * this playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        AudioItem selectedItem;
        // onCreateTrackContextMenu stores the track index as the item id and the action as the group id.
        // An id of -1 is passed on to super.
        int trackNum = item.getItemId();
        if (trackNum != -1) {
            switch(item.getGroupId()) {
                case (Menu.FIRST):
                    if (mShowRingtoneItem) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_RINGTONE_PERMISSION, trackNum);
                        } else {
                            ensureWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, trackNum);
                        }
                    }
                    // Marked handled even when the entry's flag is off, so super never receives
                    // these groups.
                    handled = true;
                    break;
                case (Menu.FIRST + 1):
                    if (mShowNotificationItem) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, trackNum);
                        } else {
                            ensureWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, trackNum);
                        }
                    }
                    handled = true;
                    break;
                case (Menu.FIRST + 2):
                    if (mShowAlarmItem) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_ALARM_SOUND_PERMISSION, trackNum);
                        } else {
                            ensureWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, trackNum);
                        }
                    }
                    handled = true;
                    break;
                case (Menu.FIRST + 3):
                    if (mShowShareItem) {
                        // Share the selected AudioItem
                        Intent sendIntent = null;
                        if (mPlaylist != null) {
                            AudioItem audioItem = mPlaylist.getItem(trackNum);
                            if (audioItem != null) {
                                // The share text is the formatted now-playing line for that row;
                                // if it comes out empty, a listening_to string built from the
                                // default tint's color name is used instead.
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) nowPlaying = Audio209659.this.getString(R.string.listening_to, AppColors.getColorName(Audio209659.this, mDefaultTint));

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;

                case (MENU_GROUP_TRACK_INFO):
                    if (mPlaylist != null) {
                        selectedItem = mPlaylist.getItem(trackNum);
                        if (selectedItem != null) {
                            selectedItem.source.isLive();
                            // Only records the item and shows the progress dialog; onPrepareDialog
                            // for that dialog picks and starts the lookup.
                            mGettingTrackInfo = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                case (MENU_GROUP_DOWNLOAD_AND_STREAM):
                    if (mPlaylist != null) {
                        selectedItem = mPlaylist.getItem(trackNum);
                        // Only downloadable, non-live items are fetched.
                        if ((selectedItem != null) &&
                                selectedItem.isDownloadable() &&
                                (!selectedItem.source.isLive())) {

                            if (mCacheService != null) {
                                // The bound service is called directly; without it the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                                mCacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent intentToFire = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intentToFire.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", selectedItem.uri);
                                intentToFire.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", true);
                                startService(intentToFire);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                case (MENU_GROUP_DOWNLOAD_ONLY):
                    if (mPlaylist != null) {
                        selectedItem = mPlaylist.getItem(trackNum);
                        if ((selectedItem != null) &&
                                selectedItem.isDownloadable() &&
                                (!selectedItem.source.isLive())) {

                            if (mCacheService != null) {
                                // Same as download-and-stream, with the last argument and the
                                // AUTOPLAY extra both false.
                                mCacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent intentToFire = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intentToFire.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", selectedItem.uri);
                                intentToFire.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", false);
                                startService(intentToFire);
                            }
                        }
                    }
                    handled = true;
                    break;

                case (MENU_GROUP_DOWNLOAD_CANCEL):
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (mPlaylist != null && mCacheService != null) {
                        selectedItem = mPlaylist.getItem(trackNum);
                        if (selectedItem != null) {
                            mCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Both play groups start the row the same way, through playTrack.
                case (MENU_GROUP_PLAY_EXCLUSIVELY):
                    playTrack(trackNum);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case (MENU_GROUP_PLAY_CONTINUOUSLY):
                    playTrack(trackNum);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case (MENU_GROUP_PAUSE):
                    if (mAudioService != null) {
                        // Pause and stop act only when the service is on this playlist and the row
                        // is its current track, so they never touch another playlist's playback or
                        // another row.
                        if (mPlaylist != null && mPlaylist.matches(mAudioService.getPlaylist())) {
                            if (mPlaylist.isCurrentIndex(trackNum)) {
                                mAudioService.startIndex = 0;
                                mAudioService.setAutoPlay(false);

                                Intent i = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                                startService(i);
                            }
                        }
                    }

                    handled = true;
                    break;

                case (MENU_GROUP_STOP):
                    if (mAudioService != null) {
                        if (mPlaylist != null && mPlaylist.matches(mAudioService.getPlaylist())) {
                            if (mPlaylist.isCurrentIndex(trackNum)) {
                                mAudioService.startIndex = 0;
                                mAudioService.setAutoPlay(false);

                                Intent i = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                                startService(i);
                            }
                        }
                    }

                    handled = true;
                    break;

                case (MENU_GROUP_RESET):
                    // Restart the track from the beginning.
                    if (mAudioService != null && mPlaylist != null) {
                        boolean changed = false;
                        // On the service's current track the service seeks to 0 and the stored
                        // progress is zeroed; on any other row only the stored progress is zeroed,
                        // and that needs the cache service.
                        if (mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(trackNum)) {
                            mAudioService.startIndex = 0;
                            mAudioService.setAutoPlay(false);
                            mAudioService.seekTo(0);
                            if (mCacheService != null) {
                                mCacheService.setProgress(mPlaylist.getUri(trackNum), 0);
                            }
                            changed = true;
                        } else if (mCacheService != null) {
                            mCacheService.setProgress(mPlaylist.getUri(trackNum), 0);
                            changed = true;
                        }
                        // Rows are redrawn only if something was reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }

                    handled = true;
                    break;

                case (MENU_GROUP_DELETE_FILE):
                    if (mPlaylist != null) {
                        selectedItem = mPlaylist.getItem(trackNum);
                        if (selectedItem != null){
                            if (mCacheService != null) {
                                mCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intentToFire = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intentToFire.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", selectedItem.uri);
                                startService(intentToFire);
                            }
                        }
                    }
                    handled = true;
                    break;
            } // switch(item.getGroupId())
        } // if trackNum != -1

        // Items not handled above, including those with id -1, fall through to super.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Wires the control bar and list, restores saved track-info and refresh state, and then
     * obtains the playlist: from the manager's cached JSON when the tracks are expandable, built
     * directly from the resource arrays otherwise, or left to the manager's broadcasts when it is
     * already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio209659_activity_title);
        // The music controls are inflated from a stub; a null result hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        if (mPlayButton == null) mPlayButton = findViewById(R.id.play);
        if (mPlayButton != null) mPlayButton.setOnClickListener(this);
        if (mPauseButton == null) mPauseButton = findViewById(R.id.pause);
        if (mPauseButton != null) mPauseButton.setOnClickListener(this);
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        mRecyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that item changes do not alter its own size, so
        // it can skip relayouts of itself.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // -1 means not set yet; the app's default color replaces it.
        if (mDefaultTint == -1) {
            mDefaultTint = AppColors.getDefault(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key names must match those written in onSaveInstanceState, including
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or an open info dialog both count as restoring track info.
            restoringTrackInfo = (mGettingTrackInfo != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the current status text, for example "no track selected".
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) setTrackTitle(mStatusText);

            mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // No refresh is pending on a new instance; refreshTrackList and onServiceConnected only
        // start track 0 while this is true.
        mNeedsRefresh = false;

        // When the manager is not already loading, the playlist source is chosen here; otherwise
        // its broadcasts will deliver the playlist.
        if (!Audio209659_PlaylistManager.isLoading(this)) {
            final boolean hasResources = Playlist.isExpandable(this,
                    R.array.Audio209659_track_types, R.array.Audio209659_track_files);

            mPlaylistExpandable = hasResources;
            if (mPlaylistExpandable) {
                mNeedRefreshAction = true;
                // Max age 0 is passed while track info is shown or restored, the one-day limit
                // otherwise; the result arrives as a broadcast handled by PlaylistManagerReceiver.
                loadPlaylistFromCache(((!showingTrackInfo && !restoringTrackInfo) ? PLAYLIST_MAX_AGE_MILLISECS : 0L));
            } else {
                // Non-expandable tracks are built synchronously from the four resource arrays,
                // with modes from preferences, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio209659/playlist_684964_622955_209659";
                builder = builder.withTracks(this,
                        R.array.Audio209659_track_files,
                        R.array.Audio209659_track_titles,
                        R.array.Audio209659_track_descriptions,
                        R.array.Audio209659_track_types
                );
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                mPlaylist = builder.build();

                refreshTrackList();
            }
        } else {
            // A fresh start while the manager is busy still needs to know whether the refresh
            // action applies; after recreation those flags came from the saved state.
            if (savedInstanceState == null) {
                final boolean result = Playlist.isExpandable(this,
                        R.array.Audio209659_track_types, R.array.Audio209659_track_files);

                mPlaylistExpandable = result;
                mNeedRefreshAction = mPlaylistExpandable;
            }

            // An expansion already running resumes the refresh animation, deferred until the menu
            // exists if need be.
            if (Audio209659_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mDisplayRotation = display.getRotation();
        }
        // -1 derives the control colors from the toolbar theme; onToolbarSwatchReady may recolor
        // them later.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once; the activity keeps it until removeDialog, and
     * onPrepareDialog refreshes its contents on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and discards the dialog so
                // the next request builds a new one; with no task running it does nothing.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mGettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_SHOW_TRACK_INFO:
                // The inflated view is kept in mTrackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(mTrackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing with OK or by cancel clears the flag that
                            // onSaveInstanceState writes.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the toolbar menu, keeps or removes the share action by mShowShareAction and the
     * refresh action by mNeedRefreshAction, and captures the refresh item so startRefreshAnimation
     * can expand it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (mShowShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (mNeedRefreshAction) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh animation asked for before the menu existed starts now.
            if (mStartProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Dropping the reference makes startRefreshAnimation defer instead of touching a
            // removed item.
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels an unfinished track-info lookup and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mGettingTrackInfo = null;
        mAudioService = null;
    }

    /**
     * Handles the toolbar actions; unhandled ids, and the shuffle items whose handled stays false,
     * also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                // With a track loaded in the service, the share text uses its now-playing text
                // unless that is empty or equals the no_track string, then appends the item URI
                // when the item shows URLs; otherwise the local playlist's current item is
                // formatted instead.
                if (mAudioService != null && mAudioService.hasTrack()) {
                    String trackName = mAudioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(mPlaylist.getCurrentItem());
                }
                // An empty result falls back to a listening_to string built from the default
                // tint's color name.
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppColors.getColorName(this, mDefaultTint)) : nowPlaying;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first because refreshTrackList scrolls back to it
                // once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Handled is left false so super also receives the shuffle items.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items need a playlist; without one they go to super.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position that refreshTrackList restores later.
        saveListPosition();
        mRetainingInstance = false;
    }

    /**
     * Runs before each showDialog. For the info dialog it copies the trackInfo fields into the
     * views; for the progress dialog it starts the lookup that fits the track's kind, whose result
     * leads to showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && (mTrackInfoView != null)) {
                TextView titleTextView = mTrackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the track_has_no_title text.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = mTrackInfoView.findViewById(R.id.artist_text);
                // Each optional section, from artist down to description, shows its heading, rule
                // and text together when the text is non-empty and hides all three with GONE
                // otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = mTrackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = mTrackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = mTrackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = mTrackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll runs in a posted runnable so the text is laid out before
                        // scrolling to mTrackInfoScrollY.
                        final ScrollView scrollView = mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem trackItem = mGettingTrackInfo;
            if (trackItem != null) {
                // Live streams get network metadata unless their URL equals lastBadHtml, in which
                // case empty metadata is shown straight away; other tracks are read from assets or
                // from their local uri.
                if (trackItem.source.isLive()) {
                    // A stream URL equal to lastBadHtml is not fetched again, and the dialog
                    // shows the item title alone.
                    if (isNewHtml(trackItem.uri)) {
                        // Fetch the stream metadata for this station.
                        mGettingTrackInfo = trackItem;
                        // The loader is kept in mTrackInfoTask so the dialog's cancel and
                        // onDestroy can stop it.
                        MetadataLoader task = new MetadataLoader(new Audio209659_TrackResultCallback(this, trackItem));
                        mTrackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    } else {
                        // ShoutcastMetadata.empty() is the exact reference showTrackInfo checks
                        // for, so only the item title is shown.
                        showTrackInfo(trackItem, ShoutcastMetadata.empty());
                    }
                } else {
                    mGettingTrackInfo = trackItem;
                    TrackInfoListener listener = new Audio209659_TrackInfoLoadListener(this, trackItem);

                    // Assets are opened by path relative to the playlist folder: folder sounds and
                    // uri robin.mp3 give sounds/robin.mp3, while a null or empty folder uses the
                    // uri alone.
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        mTrackInfoTask = assetTask;
                        try {
                            String assetPath = trackItem.uri;
                            String assetsFolder = (mPlaylist != null) ? mPlaylist.folder : null;
                            if ((assetsFolder != null) && (!"".equals(assetsFolder))) {
                                assetPath = assetsFolder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and a
                            // fallback runnable for the item is posted.
                            e.printStackTrace();
                            mTrackInfoTask = null;
                            mGettingTrackInfo = null;
                            if (mHandler != null) {
                                mHandler.post(new Audio209659_TrackInfoFallback(this, trackItem));
                            }
                        }
                    } else {
                        // Tracks that are neither live nor assets are read from their uri by
                        // LocalInfoTask.
                        LocalInfoTask localInfoTask = new LocalInfoTask(listener);
                        mTrackInfoTask = localInfoTask;
                        localInfoTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                if (mHandler != null) {
                    // With no item to look up, an error runnable is posted instead.
                    mHandler.post(new Audio209659_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the appropriate check box depending on the current shuffle and repeat mode.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) subMenuItem.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(resId);
                if (subMenuItem != null) subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request: on a grant it sets the pending track as the sound for
     * that request code. The pending fields are cleared afterwards in every case, including a
     * denial and codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // mPendingTrackIndex was stored by ensureStoragePermission before the request
                    // went out.
                    setTrackAsSound(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear the permission request parameters.
        mPermissionRequestCode = -1;
        mPendingTrackIndex = -1;
    }

    /**
     * For manager-built playlists, resumes ads and resyncs with the manager's last status:
     * EXPANDED starts a new expansion, SAVED a reload with the one-day limit, and any other status
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mPlaylistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio209659_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that the activity is being recreated for a configuration change.
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back under the same keys; the pending item is written only when
     * non-null and the dialog scroll only while the info dialog is showing, so onCreate's default
     * of 0 applies otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mGettingTrackInfo != null) outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position, so we can restore it when we reshow the description.
        if (showingTrackInfo && (mTrackInfoView != null)) {
            final View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save whether we need an animation for the refresh action.
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);

        // Save the last status text.
        outState.putString("StatusText", mStatusText);
    }

    /**
     * Binds the audio and cache services and registers the three broadcast receivers, each only if
     * not already done, then syncs the seek bar; onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mPlayerType = PodcastPreferences.getPlayerType(this);

        // Bind the service if it's not already bound
        if (!mServiceBound && !mServiceBinding) {
            mServiceBinding = true;
            Intent audioServiceIntent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
            // finishes the setup.
            bindService(audioServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!mCacheServiceBound) {
            // The flag takes bindService's return value, so it is true as soon as binding starts,
            // before mCacheService is set in the connection callback.
            mCacheServiceBound = bindService(new Intent(this, AudioCacheService.class), mCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receiver to listen for updates from the service
        if (mServiceReceiver == null) {
            IntentFilter serviceFilter =
                    new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR");
            // Broadcasts are matched by action and the default category.
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mServiceReceiver = new AudioServiceReceiver();
            if (mServiceReceiver != null) registerReceiver(mServiceReceiver, serviceFilter);
        }

        // Register the receiver to listen for updates from the SetRingtoneService
        if (mSetRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) registerReceiver(mSetRingtoneReceiver, ringtoneFilter);
        }

        // Register the receiver to listen for updates from the playlist manager
        if (mPlaylistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) registerReceiver(mPlaylistManagerReceiver, playlistManagerFilter);
        }

        // If the service is not connected yet the bar is disabled here, until onServiceConnected
        // calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves a manager-built playlist unless a save is running, cancels the cache
     * sync, unbinds both services, unregisters the receivers, stops the blink and refresh
     * animation and drops the cached title and seek bar views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mPlaylistExpandable && (!Audio209659_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        // Unbind the service
        if (mServiceBound) {
            unbindService(mServiceConnection);
            mServiceBound = false;
            mServiceBinding = false;
        }
        if (mCacheServiceBound) {
            unbindService(mCacheServiceConnection);
            mCacheServiceBound = false;
            // mCacheService is nulled with the unbind so later code sees no cache service.
            mCacheService = null;
        }

        if (mServiceReceiver != null) {
            unregisterReceiver(mServiceReceiver);
            mServiceReceiver = null;
        }

        if (mSetRingtoneReceiver != null) {
            unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }

        if (mPlaylistManagerReceiver != null) {
            unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // The blink stops with the time shown, and restarts from onServiceConnected when the
        // service is bound again.
        stopBlinking();

        // Dropping mSeekBar also ends the mProgressUpdater loop, which checks it on each run, and
        // both views are looked up again after a restart.
        mTitleView = null;
        mSeekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Called with the toolbar palette: a vibrant color other than -1 paints the control bar, and
     * the text color tints the controls, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            mToolbarColor = vibrantColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(mToolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Formats a track for sharing as its title followed by whichever of artist, album and year are
     * present in parentheses, then the URI when the item shows URLs, all wrapped in the
     * listening_to string. Example: title Robin, no artist, album Birds gives "Robin (Birds)".
     * Without a title the URI alone is used; a null item gives empty info text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        String info = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                info = audioItem.title;
                String artist = audioItem.artist;
                hasArtist = (artist != null) && (artist.length() > 0);
                String album = audioItem.album;
                hasAlbum = (album != null) && (album.length() > 0);
                String year = audioItem.year;
                hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    info += " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            info += album;
                            if (hasYear) {
                                info += ", " + year;
                            }
                        } else {
                            // we know that hasYear is true here
                            info += year;
                        }
                    }
                    info += ")";
                }
                // Append the URI if the item wants it shown.
                if (audioItem.showsUrl()) {
                    if (info.length() > 0) info += " ";
                    info += audioItem.uri;
                }
            } else {
                // If there's no title, just show the URI if available.
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    info = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Reads the mode name stored under REPEAT_MODE, OFF when none is stored. valueOf throws on a
     * name that is not a RepeatMode and never returns null, so the playlist and service fallbacks
     * below apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = this.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()
                    )
            );
        }

        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                repeatMode = mAudioService.getRepeatMode();
            }
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Reads the mode name stored under PLAYLIST_MODE, SEQUENTIAL when none is stored; as with
     * getRepeatMode, an unknown name throws and the fallbacks apply only without a preferences
     * object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = this.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString(
                            "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()
                    )
            );
        }

        if (shuffleMode == null) {
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                shuffleMode = mAudioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex for refreshTrackList, 0 when no row is
     * fully visible, plus the playlist's player state name and current index when a playlist
     * exists.
     */
    private void saveListPosition() {
        if (mLayoutManager != null) {
            int firstVisibleTrack = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleTrack == RecyclerView.NO_POSITION) {
                firstVisibleTrack = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleTrack);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playerState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that SetRingtoneService
     * sends after setTrackAsSound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies: a loaded or expanded playlist replaces mPlaylist and is
     * synced with the service and shown; a missing cached playlist starts an expansion; an
     * ERROR_EXPANDING status stops the refresh animation; PLAYLIST_SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True if the service is running and has no playlist or the same one.
                boolean same = true;
                // same is worked out against the old mPlaylist before it is replaced: true only
                // with a connected service whose playlist is absent or matches. Being false
                // without a service also keeps the setPlaylist call below from running.
                if (mAudioService == null
                        || (mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().matches(mPlaylist))) {
                    same = false;
                }

                // Restore the existing repeat and shuffle modes after loading the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result from the manager leaves everything as it was.
                Playlist result = Audio209659_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    mPlaylist = result;
                    // The loaded playlist takes the modes from preferences, not the ones stored
                    // with it.
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(mPlaylist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged playlist is written back to the JSON file.
                    savePlaylist();
                    if (same) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                    }
                    // The seek bar and buttons follow the new playlist, and a service paused on it
                    // restarts the blink.
                    updateSeekBar();
                    if (mAudioService != null && isPlayingThisPlaylist()
                            && mAudioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cached copy, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // True if the service is running and has no playlist or the same one.
                boolean same = true;
                if (mAudioService == null
                        || (mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().matches(mPlaylist))) {
                    same = false;
                }

                // Restore the existing repeat and shuffle modes after loading the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist result = Audio209659_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    mPlaylist = result;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(mPlaylist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (same) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if (!"com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jaldarel.kumpulan.suara.burung.offline.Audio209659.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the service's broadcasts to the controls, but only while the service is on this
     * screen's playlist, so broadcasts about another playlist change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.STATE");
                    intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold a PlayerState name; valueOf throws on null or any
                    // other text.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                    switch(state) {
                        // Preparing shows pause, the new track's title and a zeroed time.
                        case Preparing:
                            if (mAudioService != null) {
                                setTrackTitle(mAudioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (mSeekBar != null) mSeekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped zeroes the bar and shows play; the title is blanked unless it
                        // already shows the no_track text.
                        case Stopped:
                            if (mSeekBar == null) {
                                mSeekBar = findViewById(R.id.seekbar);
                            }
                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((mStatusText != null) && (!mStatusText.equals(Audio209659.this.getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing re-syncs the seek bar, which also starts the once-a-second
                        // progress polling.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows play and starts blinking the time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    } // switch(state)
                    // Rows are redrawn after every state change so they reflect the new state.
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (mSeekBar != null) {
                        final int position = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.SEEK_POSITION", 0);
                        mSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; non-empty text turns blank while the
                    // service is stopped, unless the title already shows no_track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = (Audio209659.this.getString(R.string.no_track));
                    } else if ((mAudioService != null) && (mAudioService.getState() == AudioService.PlayerState.Stopped)
                            && (mStatusText != null) && (!mStatusText.equals(Audio209659.this.getString(R.string.no_track)))) {
                        // Playback has stopped, so show blank text.
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR".equals(action)) {
                    // An ERROR broadcast's message replaces the title; TRACK_CHANGED needs no
                    // action here.
                    String errorString = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.ERROR_MESSAGE");
                    if (errorString != null) setTrackTitle(errorString);
                }
            }
        }
    }

    // Syncs the cache state of the playlist's items with the audio service.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields from the
         * background thread.
         */
        Audio209659 activity;

        /**
         * Walks the playlist and brings the cache records in line with the files on disk and with
         * playback, returning whether any record changed so onPostExecute can redraw the list.
         * Each loop checks isCancelled, so onStop's cancel ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // When caching is disabled fileExists is always false below, so every entry marked
            // downloaded is reset to not downloaded.
            boolean autoDelete = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if ((activity.mPlaylist != null) && (activity.mCacheService != null)) {
                if (activity.mAudioService != null) {
                    // Service-side checks apply only when the service plays this playlist;
                    // otherwise AudioItem.empty() is compared in place of the service's item.
                    final boolean currentTabIsPlaying = activity.mPlaylist.matches(activity.mAudioService.getPlaylist());
                    AudioItem currentAudioItem = (currentTabIsPlaying) ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.mPlaylist.size();
                    for(int i = 0; (i < n) && (!isCancelled()); ++i) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            final boolean currentAudioItemIsPlaying = item.isSameTrack(currentAudioItem);
                            // Only items the cache service already tracks are checked against
                            // their files and queue state.
                            if (activity.mCacheService.contains(fileName)) {
                                CacheItem cacheItem = activity.mCacheService.getItem(fileName);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (autoDelete &&
                                                          (activity.mCacheService != null) &&
                                                          (fileName != null) &&
                                                          (fileName.length() > 0) &&
                                                          (new File(activity.mCacheService.getFilePath(fileName))).exists());
                                    if (!fileExists) {
                                        activity.mCacheService.setDownloaded(fileName, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, queued downloadable non-live items start
                                // downloading; a record marked PLAYING or STREAMING for an item no
                                // longer being played becomes STOPPED.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (!item.source.isLive())) {
                                        activity.mCacheService.download(item.uri, false, false);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) &&
                                        ((!currentTabIsPlaying) || (!currentAudioItemIsPlaying))) {
                                    // This item is no longer the one being played.
                                    activity.mCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The item being played gets STREAMING, PLAYING or PAUSED to match the
                            // service, whether or not the cache already tracked it.
                            if (currentTabIsPlaying && currentAudioItemIsPlaying) {
                                // Match the cache state to the service's playback state.
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        activity.mCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.mCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.mAudioService.isPaused()) {
                                    activity.mCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // AudioService is not bound, so only check the downloaded files.
                    int n = activity.mPlaylist.size();
                    // Without a service only the downloaded flags are checked.
                    for(int i = 0; (i < n) && (!isCancelled()); ++i) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.mCacheService.contains(fileName) && activity.mCacheService.getItem(fileName).downloaded) {
                                boolean fileExists = (autoDelete &&
                                                      (activity.mCacheService != null) &&
                                                      (fileName != null) &&
                                                      (fileName.length() > 0) &&
                                                      (new File(activity.mCacheService.getFilePath(fileName))).exists());
                                if (!fileExists) {
                                    activity.mCacheService.setDownloaded(fileName, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.mPlaylist != null) {
                    AudioCacheService cacheService = activity.mCacheService;
                }
                changed = false;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the main thread only if the task was not cancelled and reported a
         * change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && changed && (activity.mRecyclerView != null)) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
