/*
 * Shows a list of audio tracks from a Playlist and drives a bound AudioService with start-service
 * intents, then mirrors the playback state it broadcasts in the seek bar, time labels, title and
 * play/pause buttons. The playlist comes from one of two places. Non-expandable playlists are
 * built straight from the track resource arrays. Expandable ones are loaded, expanded and saved by
 * Audio209746_PlaylistManager, which reports back through broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers the receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so service and broadcast work
 * happens only between those two calls. Shuffle and repeat modes live in a shared-preferences file
 * and are pushed into both the activity's and the service's playlist, while the per-track context
 * menu runs ringtone, share, track-info and cache actions.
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

public class Audio209746 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    /**
     * The receiver fields are non-null only between registration in onStart and unregistration in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheStore cacheListener;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and restored into the
     * title view in onCreate, and it is compared with R.string.no_track to decide whether a stop
     * or a stopped player blanks the title.
     */
    private String statusText;
    /**
     * -1 means not yet chosen; onCreate replaces it with AppColors.getDefault, and share actions
     * use its colour name as fallback text.
     */
    int accentColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. It is null until onCreate builds it or the playlist manager
     * delivers one, and it can be replaced by the service's matching instance in
     * onServiceConnected, so the code that reads it checks for null.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy; onStop unbinds
     * but leaves this reference set.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    /**
     * onStart binds only when both flags are false. serviceStarted is set before bindService
     * returns, so a second onStart before the connection arrives does not bind again; onStop
     * resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceStarted = false;
    /**
     * When true, the next refreshAdapter or audio-service connection starts track 0 and then
     * clears it; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Records a request to show the refresh spinner made before the refresh menu item existed;
     * onCreateOptionsMenu honours it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It chooses between the
     * manager-driven load, expand and save path and the playlist built inline in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * -1 means nothing is pending. The pair carries the ringtone request code and the track
     * position across the rationale dialog, the system permission request and the write-settings
     * screen, and each outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated mode toggles replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private static boolean firstRun = true;
    private int toolbarColor;
    /**
     * Starting tints only; applyToolbarTheme, run at the end of onCreate and again from
     * onToolbarSwatchReady, replaces both.
     */
    private int toolbarTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * The refresh menu item while the menu contains it. It is null before the menu is built or
     * when the item was removed, and then spinner requests are deferred through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * These flags gate both the context-menu entries in onCreateTrackContextMenu and the matching
     * handlers in onContextItemSelected; shareVisible separately controls the toolbar share
     * action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Flipped on each blink tick to alternate the current-time label between hidden and shown.
     */
    private boolean blinkOn = false;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track-info dialog. It is inflated in onCreateDialog and filled in
     * onPrepareDialog, and onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset and texts shown in the track-info dialog. They are all written to the saved
     * state and read back in onCreate, so a dialog restored after recreation shows the same
     * content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. A non-null value in the saved state tells onCreate
     * that a lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup; it is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml with a stream URI; when they are equal, onPrepareDialog skips the
     * network lookup and shows empty metadata. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is up; its OK and cancel listeners clear it, and
     * showTrackInfo sets it.
     */
    boolean showingTrackInfo;
    private int lastRotation = -1;
    /**
     * Static, so the reachability checker is shared by all instances of this activity.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();
    /**
     * Shared-preferences file for the shuffle and repeat modes. The list index, player state and
     * current track go to the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.jaldarel.kumpulan.suara.burung.offline.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The first three codes serve both as ActivityCompat.requestPermissions codes and as
     * pendingRequestCode values, and each maps to one RingtoneManager type in checkStorageAndSet
     * and onRequestPermissionsResult. The value 50 is used only for the write-settings screen
     * opened with startActivityForResult.
     */
    private static final int REQUEST_CODE_MODIFY_AUDIO_SETTINGS = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    private static final int REQUEST_CODE_MODIFY_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed showDialog/onCreateDialog mechanism; they are a separate namespace from
     * the request codes, so sharing the value 2 does not collide.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * 24 × 60 × 60 × 1000 = 86400000, the age limit passed to loadPlaylistIfStale in the normal
     * case.
     */
    private static final long DAY_MILLIS = 86400000;
    /**
     * Created on the thread that constructs the activity, the main thread, and used to post
     * track-info dialog changes back to it.
     */
    private final Handler handler = new Handler();

    // Makes the current time blink while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTime has looked up the time view. Because blinkOn
            // starts false, the first tick hides the time and the second shows it again.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private static String getAnalyticsEventName() {
        // Produces "audio_event" by lower-casing the type name and appending a suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio209746_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls are inflated from the stub and wired first, then the list is set up, saved
        // state is restored, and finally the playlist path is chosen; the playlist branch reads
        // the restored flags, so that order matters.
        super.onCreate(savedInstanceState);
        // Becomes true when the saved state holds an item whose track info was still being
        // fetched.
        boolean isShowingTrackInfo = false;

        setToolbarTitle(R.string.Audio209746_activity_title);
        // View.NO_ID lets the inflated controls keep the id from their own layout, so
        // R.id.music_controls still finds them in onToolbarSwatchReady.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            // An empty inflation result hides the stub so no blank space is left for the controls.
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The lazy lookup matches the pattern in updatePlayPauseButtons, which can also fill these
        // fields.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio209746.this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio209746.this);
        }
        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio209746.this);
        }
        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio209746.this);
        }
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(Audio209746.this);
        }
        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(Audio209746.this);
        }
        // No null check is made here, so audio_main must contain R.id.recycler; later code also
        // calls recyclerView.getAdapter() without checking.
        recyclerView = findViewById(R.id.recycler);
        // The rows do not change the list's own size, so RecyclerView can skip re-measuring itself
        // when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio209746.this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppColors.getDefault(this);
        }
        // Every key read here must match the key written in onSaveInstanceState, including the
        // unusual "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Showing the saved text at once gives the title bar content before the service
            // reconnects and sends its own text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // When the manager is already loading, nothing new is started here and the outcome arrives
        // later as a broadcast to PlaylistManagerReceiver.
        if (!Audio209746_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio209746_track_types, R.array.Audio209746_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // The manager receives a zero age limit when a track-info dialog or lookup was
                // active at save time, and DAY_MILLIS otherwise.
                if (showingTrackInfo || isShowingTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = DAY_MILLIS;
                }
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved shuffle and repeat modes and is shown at once; no manager is
                // involved, and onStop saves only expandable playlists.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio209746/playlist_684964_622955_209746";
                Playlist.PlaylistBuilder playlistBuilder = builder.withTracks(this,
                        R.array.Audio209746_track_files,
                        R.array.Audio209746_track_titles,
                        R.array.Audio209746_track_descriptions,
                        R.array.Audio209746_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.className = Audio209746.this.getClass().getName();
                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flag is recomputed, because no saved state supplied
            // it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio209746_track_types,
                        R.array.Audio209746_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the spinner is requested now; without a menu item yet
            // it is deferred through startProgressWhenReady.
            if (Audio209746_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this,
                findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take its colours from the toolbar theme;
        // onToolbarSwatchReady may later replace them with swatch colours.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is refreshed each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service
            // if needed, and audioService stays null until onServiceConnected runs asynchronously.
            Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.audio.action.START", null,
                    Audio209746.this, AudioService.class);
            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binding is tracked separately through cacheBound and cacheConnection.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The service receiver listens for five actions. Its onReceive ignores all of them
            // unless the service is playing this activity's playlist.
            IntentFilter intentFilter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // The manager receiver covers loaded, not-loaded, saved, expanded and error broadcasts
        // from Audio209746_PlaylistManager.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // On a first start audioService is usually still null here, so this disables the seek bar
        // until onServiceConnected calls updateSeekBar again.
        updateSeekBar();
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
    protected void onPause() {
        super.onPause();
        // Each pause stores the first fully visible row and the playlist's state and index, so
        // refreshAdapter can scroll back later.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only expandable playlists are saved, and not when the manager is already saving one.
        if (playlistExpandable) {
            if (!Audio209746_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // Cancelling the sync task makes its onPostExecute skip the list redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        // Dropping the cached views forces fresh lookups; a null trackTitleView also makes the
        // next updateSeekBar set the title from the service's now-playing text.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists are refreshed on restart: an EXPANDED status triggers a new
        // expansion, SAVED triggers a load limited to one day, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio209746_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops an unfinished track-info lookup so it does not call back into a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a lookup is pending; its presence makes onCreate pass a zero age limit
        // on recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        View scrollView;
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is showing and its view exists;
        // otherwise no value is saved and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The setShowAsAction call is made twice with the same value, so the share icon ends up
        // shown as an always-visible action either way.
        if (shareVisible) {
            MenuItem menuShare = menu.findItem(R.id.share);
            if (menuShare != null) {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuShare != null) {
                    menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists that need it, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes on to the superclass's three-argument overload with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked sub-items are recomputed from the saved modes each time the menu opens, so
        // they follow changes made with the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    // Any mode outside the three known values shows as "off".
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                // When the service has a track, the text is the listening_to string around its
                // now-playing title unless that title is empty or the no-track text, and the
                // item's URI is appended when showsUrl() is true. For a title T and a shown URI U
                // the result is listening_to(T) followed by a space and U.
                String musicText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            musicText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUrl()) {
                            if (musicText.length() > 0) {
                                musicText = musicText + " ";
                            }
                            musicText = musicText + currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        musicText = describeItem(currentItem);
                    }
                }
                // The colour-name fallback is used when neither branch produced any text, for
                // example when the service title is the no-track text and no URL is shown, or when
                // there is no playlist or no current index.
                if (musicText.length() == 0) {
                    musicText = getString(R.string.listening_to,
                            AppColors.getColorName(Audio209746.this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, musicText);
                startActivity(intent);
                break;
            }
            // Stopping goes through a start-service intent carrying the service's own stop action,
            // not through a direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio209746.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // refreshAdapter can scroll back to it.
                savePreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // The mode is applied but handled stays false, so the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Without a playlist the repeat mode is not applied, and the item falls through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // This option always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id carries the track position, because onCreateTrackContextMenu adds each entry
        // with the position as its id; -1 goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            // The group id picks the action and matches the groups added in onCreateTrackContextMenu: 1
            // ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
            switch (item.getGroupId()) {
                case 1:
                    // If the app may already write system settings, the flow goes straight to the
                    // storage-permission check. Otherwise a dialog leads to the write-settings
                    // screen, and onActivityResult resumes with the stored request code and
                    // position.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStorageAndSet(REQUEST_CODE_MODIFY_AUDIO_SETTINGS, position);
                        } else {
                            showWriteSettingsDialog(REQUEST_CODE_MODIFY_AUDIO_SETTINGS, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStorageAndSet(REQUEST_CODE_SET_NOTIFICATION, position);
                        } else {
                            showWriteSettingsDialog(REQUEST_CODE_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStorageAndSet(REQUEST_CODE_SET_ALARM, position);
                        } else {
                            showWriteSettingsDialog(REQUEST_CODE_SET_ALARM, position);
                        }
                    }
                    break;
                case 4:
                    // Shares the description of the long-pressed row and not of the current track;
                    // a missing item or playlist gives an error toast and no intent.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String musicText = describeItem(audioItem);
                                if (musicText.length() == 0) {
                                    musicText = getString(R.string.listening_to,
                                            AppColors.getColorName(Audio209746.this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, musicText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The live check's result is not used; the item is stored and the
                            // progress dialog shown, and onPrepareDialog starts the actual lookup
                            // for pendingTrackItem.
                            audioItem.source.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // Group 11 queues a download with autoplay, through the bound cache service
                    // or, when it is not bound, through a DOWNLOAD intent with the same URI and
                    // AUTOPLAY extra. Live or non-downloadable items are skipped.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.source.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true);
                                    } else {
                                        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // Group 12 is the same download without autoplay; the third download argument
                    // mirrors the AUTOPLAY extra of the intent fallback.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.source.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; with no binding nothing
                    // happens.
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the pressed row.
                case 14:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause, and stop below, are sent only when this row is the service's current
                    // track in this playlist; for other rows the item does nothing.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                            if (playingThisTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                        Audio209746.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                            if (playingThisTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null,
                                        Audio209746.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                            // Rewinding the playing row seeks the service to 0 and resets the
                            // cached progress. For any other row only the cached progress is
                            // reset, which needs the bound cache service; the list is redrawn when
                            // either happened.
                            boolean needRefresh = false;
                            if (playingThisTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                }
                                needRefresh = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                    needRefresh = true;
                                }
                            }
                            if (needRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file through the bound service, or with a DELETE intent
                    // when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the row saved by savePreferences (0 if none). A pending refresh then starts track 0 when the
     * service is stopped, or when it is paused on a different playlist: the && binds tighter than
     * ||.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new TrackListAdapter(this, this, this,
                        playlist,
                        R.layout.audio_list_row_audio209746));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name defaults to OFF. The later fallbacks to the playlist, the service and
        // OFF are used only when no preferences object is returned, and a stored name that is not
        // a RepeatMode constant makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString(PREF_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the full
     * toolbar tint; OFF shows the plain icon in the dimmed tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // The toolbar tint set here is the filter that stays on the indicator,
                    // replacing the primary colour set just before.
                    indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the activity's playlist, redraws the indicator, and
     * stores the mode with a synchronous commit. Menu selections pass a null message, so only
     * indicator taps show a toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Mirrors getRepeatMode: the stored name defaults to SEQUENTIAL, and the same fallback
        // chain and valueOf behaviour apply.
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Our playlist is shuffled first. The service's playlist is shuffled separately only when
     * hasSameOrder says it differs, so a shared list is not shuffled twice.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only switching to SHUFFLE reorders the list; switching back to SEQUENTIAL changes
            // only the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no playlist of its own the activity has nothing to compare with, so the
                // service's playlist is always shuffled in that case.
                boolean diffPlaylists = true;
                if (playlist != null) {
                    diffPlaylists = !servicePlaylist.hasSameOrder(playlist);
                }
                if (diffPlaylists) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The new mode is committed synchronously so the next getPlaylistMode, including the
        // indicator tap that reads it, sees it at once.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                // Shuffle on only recolours the current icon; shuffle off resets the icon and dims
                // it.
                case SHUFFLE:
                    indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // -1 means no row is completely visible and is stored as 0. With row 7 as the first
            // fully visible row, listIndex becomes 7 and refreshAdapter later scrolls to position
            // 7.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences settings = Audio209746.this.getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisible);
                    // Player state and current index are written only when a playlist exists;
                    // otherwise older values remain in the preferences.
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int componentId = v.getId();
            if (componentId == R.id.play) {
                if (audioService != null) {
                    // Play gives the service this activity's playlist and the playlist's current
                    // index, which may be -1 when no row is selected, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio209746.this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (componentId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio209746.this, audioService.getClass());
                    startService(intent);
                }
            } else if (componentId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio209746.this, audioService.getClass());
                    startService(intent);
                }
            } else if (componentId == R.id.prev) {
                // While the service is playing this playlist, prev and next are sent to the
                // service; otherwise only the local selection moves and the list is redrawn,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            Audio209746.this, audioService.getClass());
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
            } else if (componentId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio209746.this, audioService.getClass());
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
            } else if (componentId == R.id.indicator_shuffle) {
                // The indicator toggles between the two shuffle modes and shows a toast for the
                // new one.
                Playlist.ShuffleMode currentMode = getPlaylistMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (componentId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Tapping cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                switch (currentMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The service counts as playing this playlist only when its playlist matches the
        // activity's; the broadcast receiver, the seek bar and the transport buttons all depend on
        // this check.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is taken from the reference held in the binder; the seek bar, the
            // blinking and the playlist hand-over below all need it, so it is set first.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // Inside this block the local variable playlist shadows the field, so the activity's
            // playlist is written as Audio209746.this.playlist.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // A service with no tracks receives this activity's playlist without autoplay. If
                // the service already holds a matching playlist, the activity adopts the service's
                // instance so both share the same index and state, and the adapter is pointed at
                // it.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio209746.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (Audio209746.this.playlist.matches(playlist)) {
                        Audio209746.this.playlist = playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the saved modes after the playlist may have been
            // swapped.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Points the cache service at this activity's own cache file name.
            cacheService.switchCache("Audio209746_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts for any other playlist are ignored entirely, so the controls reflect only
            // playback of this playlist.
            if (isPlayingThisPlaylist()) {
                if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.STATE");
                    intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                    switch (playerState) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the position to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stop blanks the title unless it is the no-track text, so that
                            // message stays visible.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows the play button and makes the current time blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws every row so its playing indicator follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is missing.
                        int seekPosition = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track text. A non-empty text arriving while the
                    // service is stopped blanks the title unless it currently shows the no-track
                    // text.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlayerState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Errors are shown in the title line instead of a toast.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The current index is set before the service receives the playlist, so the service
            // starts from the tapped row.
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // The item is read through the adapter; when it yields no item, nothing is sent to the
        // service.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio209746.this, audioService.getClass());
                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar show the service's
                // now-playing text.
                trackTitleView = null;
                // When not bound, the same play intent is used to bind, and onServiceConnected
                // then refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.action.SAVE", null,
                Audio209746.this, Audio209746_PlaylistManager.class);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209746_playlist.json");
        // The playlist is handed to the manager through its static setter before the SAVE intent
        // is sent, so it is in place when the request is handled.
        Audio209746_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio209746_PlaylistManager.class);
        // The manager expands an empty named playlist carrying the current modes from the resource
        // arrays and saves it afterwards; the result comes back as a PLAYLIST_EXPANDED broadcast,
        // which stops the spinner.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio209746/playlist_684964_622955_209746";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = Audio209746.this.getClass().getName();
        Audio209746_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209746_track_files);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209746_track_titles);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209746_track_descriptions);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209746_track_types);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209746_playlist.json");
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void updateSeekBar() {
        // The seek bar is looked up again because onStop clears the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is enabled only while the service plays this playlist; otherwise the bar is
            // disabled and left as it is.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same units as getPosition.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, shown as 0:00; a duration of -1 is
                    // likewise shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // While playing, a poll one second later keeps the bar moving between position
                    // broadcasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek; the setProgress calls from broadcasts and polling
                        // pass fromTouch as false, so they do not send the player back to where it
                        // already is.
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Syncs the play/pause buttons to the service's current playing state each time
                // the bar is refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Resets the bar and the time label to the start, looking the bar up if onStop had cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping needs the time view; it is then forced visible so blinking never ends with the
        // time hidden.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so it is still saved and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs one second after it is posted and reposts itself while the service reports
            // playing; it stops when playback stops or when onStop clears seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // ProgressBar clamps the -1 to 0, so the bar and the label both show the
                        // start.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Shows stream track info for the Audio209746_TrackResultCallback. */
    static void onShoutcastMetadataLoaded(Audio209746 a, AudioItem item, ShoutcastMetadata metadata) {
        // showTrackInfo clears the lookup fields at once and posts the dialog change to the
        // main-thread handler.
        a.showTrackInfo(item, metadata);
    }

    /** Clears the finished track-info lookup. */
    static void cancelWaitCursor(Audio209746 a) {
        a.trackInfoTask = null;
    }

    /** New track info opens scrolled to the top. */
    static void loadTrackInfoArtwork(Audio209746 a) {
        a.trackInfoScrollY = 0;
    }

    /** Clears the item whose track info was asked for. */
    static void startWaitCursor(Audio209746 a) {
        a.pendingTrackItem = null;
    }

    private void stopRefreshSpinner() {
        // The spinner is the expanded action view of the refresh item; collapsing it also clears
        // any deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startRefreshSpinner() {
        // Without the menu item the request is only remembered, and onCreateOptionsMenu starts the
        // spinner once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as a device without a phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean result;
        // Settings.System.canWrite exists from API 23; earlier versions grant the right through
        // the manifest, so the result is true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private static boolean isCachedFile(Audio209746 activity, String url) {
        // Static so CacheSyncTask can call it from its background thread. It is true only with a
        // bound cache service, a non-empty URL and an existing file at the service's path for that
        // URL.
        return activity.cacheService != null && url != null && url.length() > 0
                && new File(activity.cacheService.getFilePath(url)).exists();
    }

    private void checkStorageAndSet(int requestCode, int itemIndex) {
        // The request is recorded first so the dialog listeners and onRequestPermissionsResult can
        // finish it later.
        pendingRequestCode = requestCode;
        pendingRequestValue = itemIndex;
        if (ContextCompat.checkSelfPermission(Audio209746.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a dialog explains the request and OK
            // asks for the permission; otherwise the request is made directly. Either way the
            // answer arrives in onRequestPermissionsResult with the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio209746.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio209746.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                };
                showPermissionDialog(message, dialogListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio209746.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already granted, the ringtone is set immediately and the pending
            // values are cleared; unknown codes set nothing.
            switch (requestCode) {
                case REQUEST_CODE_MODIFY_AUDIO_SETTINGS:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    private void showWriteSettingsDialog(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingRequestValue = itemId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user allows this package to change
                        // system settings; the outcome returns to onActivityResult with code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jaldarel.kumpulan.suara.burung.offline"));
                        startActivityForResult(intent, REQUEST_CODE_MODIFY_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        };
        showPermissionDialog(message, dialogListener, cancelListener);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons use the same listener, which tells them apart by the which argument;
        // dismissing with back goes to the cancel listener, which clears the pending request.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code from the settings screen is not used; canWriteSettings is checked again
        // instead, and the flow continues with the stored request code and position.
        if (requestCode == REQUEST_CODE_MODIFY_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    checkStorageAndSet(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean hasPermission;
        switch (requestCode) {
            case REQUEST_CODE_MODIFY_AUDIO_SETTINGS:
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied. For example, a granted code 2 sets the row in pendingRequestValue as the
                // notification sound.
                hasPermission = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (hasPermission) {
                    setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                hasPermission = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (hasPermission) {
                    setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                hasPermission = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (hasPermission) {
                    setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after every result, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    private String getTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used by this activity have labels; any
                // other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    private void setRingtoneFromItem(int itemId, int ringtoneType) {
        String extStorage = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage, a playlist and a valid row. Live streams
        // are refused, and a ringtone is refused on devices without telephony; notification and
        // alarm sounds are still allowed there.
        if (Environment.MEDIA_MOUNTED.equals(extStorage)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        String type = getTypeLabel(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, type);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean invalidRingtone = !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE;
                        if (invalidRingtone) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist folder and the type, and
                            // reports back with broadcasts that SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String type = getTypeLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, type);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void applyToolbarTheme(int color) {
        // -1 means take the tint from the toolbar theme; any other value, such as the swatch's
        // body text colour, is used directly.
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, themeId);
                toolbarTint = ThemeUtils.getThemeColor(themeContext);
            }
        } else {
            toolbarTint = color;
        }
        // The inactive tint starts equal to the full tint and is then dimmed through the toolbar
        // theme when one resolves.
        inactiveTint = toolbarTint;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, themeId);
            inactiveTint = ThemeUtils.getDimmedColor(themeContext, toolbarTint);
        }
        ImageView playButton = this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(toolbarTint);
        }
        TextView timeText = this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(toolbarTint);
        }
        ImageView prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the dimmed tint; the indicator updates switch them to the
        // full tint when a mode is active.
        ImageView shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(toolbarTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // -1 means the swatch gave no colour, so the control bar keeps its background; the text
        // colour is applied either way, with -1 falling back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(bodyTextColor);
    }

    private boolean isNewHtml(String html) {
        // True only for a non-null URI that differs from lastBadHtml; null counts as not new.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once per id and reused until removeDialog, while
        // onPrepareDialog fills them each time they are shown.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running lookup and removes the
                        // dialog so a fresh one is created next time; with no task, nothing is
                        // cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The dialog is filled only while showingTrackInfo is set; each optional section's
            // heading, line and text are shown together when its value is non-empty and hidden
            // together otherwise.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title is replaced by the no-title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll position is restored after layout has measured the
                                // new text; this happens only when a description is present.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing this dialog is what starts the lookup, using the item stored before
            // showDialog was called.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                boolean isStream = item.source.isLive();
                if (isStream) {
                    // For a stream whose URI equals lastBadHtml, empty metadata is shown at once
                    // instead of starting MetadataLoader.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataLoader metadataLoader = new MetadataLoader(new Audio209746_TrackResultCallback(this, item));
                        trackInfoTask = metadataLoader;
                        metadataLoader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener localCallback = new Audio209746_TrackInfoLoadListener(this, item);
                    // Asset files are opened from the playlist folder when it is non-empty; with
                    // folder "sounds" and URI "a.mp3" the name becomes "sounds/a.mp3". Other local
                    // files are read by LocalInfoTask from the URI.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(localCallback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor assetFile = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{assetFile});
                        } catch (IOException ioe) {
                            // A missing asset clears the lookup state and posts the fallback
                            // runnable instead of leaving the progress dialog waiting.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio209746_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        LocalInfoTask localTask = new LocalInfoTask(localCallback);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // With no pending item, an error runnable is posted.
                    handler.post(new Audio209746_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses the action as its group id and the row position as its item id, which
        // onContextItemSelected decodes. Track info is offered only for a real item, and ringtone
        // only on devices with telephony.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        if (metadata != null) {
            // The metadata is compared by reference with ShoutcastMetadata.empty(), so only that
            // exact object counts as empty.
            if (metadata != ShoutcastMetadata.empty()) {
                String crlf = System.getProperty("line.separator");
                // A non-empty song title is placed after the item title with two line separators
                // between them.
                if (metadata.getSongTitle().length() > 0) {
                    trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
                } else {
                    trackInfoTitle = item.title;
                }
                String onlineLabel;
                if (metadata.online != 0) {
                    onlineLabel = getString(R.string.metadata_status_online);
                } else {
                    onlineLabel = getString(R.string.metadata_status_offline);
                }
                // The stream block has five lines: online or offline status, current and unique
                // listeners, peak, maximum and bitrate.
                String listenersLabel = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                String peakLabel = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                String maxLabel = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                String bitrateLabel = getString(R.string.metadata_bitrate, metadata.bitrate);
                trackInfoShoutcast = onlineLabel + crlf + listenersLabel + crlf + peakLabel + crlf + maxLabel + crlf + bitrateLabel;
            } else {
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
            }
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked, so those sections stay hidden in the dialog;
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // The lookup fields are cleared at once, while the dialog switch runs on the handler.
        // There the progress dialog is removed, the fields are filled, the scroll is reset and the
        // flag is set before showDialog, which onPrepareDialog needs.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; later calls only replace the text and show it again.
            if (toast == null) {
                toast = Toast.makeText(Audio209746.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && artist.length() > 0;
                boolean hasAlbum = (album != null) && album.length() > 0;
                boolean hasYear = (year != null) && year.length() > 0;
                // The optional parts follow the title in parentheses, comma-separated. For title
                // T, artist A, no album and year Y the text is "T (A, Y)", and the URI is appended
                // after a space when showsUrl() is true.
                message = title;
                if (hasArtist || hasAlbum || hasYear) {
                    message = title + " (";
                    if (hasArtist) {
                        message = message + artist;
                        if (hasAlbum) {
                            message = message + ", " + album;
                        }
                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            message = message + album;
                            if (hasYear) {
                                message = message + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                message = message + year;
                            }
                        }
                    }
                    message = message + ")";
                }
                if (item.showsUrl()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + item.uri;
                }
            } else {
                // With no title, the URI alone is used when it is non-empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message = item.uri;
                }
            }
        }
        // The result is always passed through the listening_to string, even when it is empty.
        message = getString(R.string.listening_to, message);
        return message;
    }

    private void loadPlaylistIfStale(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file, passing maxAgeMillis as its age limit;
        // a not-loaded reply makes the receiver expand the playlist instead.
        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.action.LOAD", null,
                this, Audio209746_PlaylistManager.class);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209746_playlist.json");
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and while the service plays this playlist; in
        // every other case the play button shows.
        boolean showStop = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showStop) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showStop) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The flag is true when the service has no playlist or its playlist matches the
                // current one. Without a service it stays false, which also keeps the later
                // audioService calls from running.
                boolean playlistChanged = false;
                if (audioService != null) {
                    playlistChanged = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }
                // The modes are read before the playlist is replaced and then forced onto the
                // loaded copy, so saved preferences win over the modes stored in the file.
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio209746_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;
                    // restorePosition runs after the field has been set to the loaded copy, and it
                    // also hands that copy to the service when one is bound.
                    restorePosition(Audio209746.this, playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again straight away.
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved playlist exists, a fresh expansion is started.
                expandPlaylist();
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistChanged = false;
                if (audioService != null) {
                    playlistChanged = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio209746_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;
                    restorePosition(Audio209746.this, playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The expansion path does not save here, because the EXPAND intent already
                    // asks the manager to save after expanding.
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209746.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only an expansion error stops the spinner; other error statuses are ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Keeps the service's current track selected when its playlist is replaced by a reloaded copy
    private static void restorePosition(
            Audio209746 activity,
            Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist.
        if (activity.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // Callers set the activity's playlist to the new copy before calling, so this
                // compares the service's playlist with newPlaylist itself. When they differ and do
                // not match, the method returns before handing anything to the service.
                if (!servicePlaylist.isEqualTo(activity.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item is still the service's current
                    // track; otherwise the current item is searched in the new copy, first as an
                    // item and then by URI. If index 3 no longer holds the playing track but the
                    // track is found at 5, the new copy's current index becomes 5.
                    if (serviceIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(serviceIndex), activity.audioService.getCurrentItem())) {
                        AudioItem serviceItem = activity.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new copy takes over the service's player state whenever the service had a
                // playlist.
                newPlaylist.playerState = activity.audioService.getState();
            }
            // The service receives the new copy even when it had no playlist before.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.startIndex = 0;
        }
    }

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from a background thread.
         */
        Audio209746 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            if (activity.playlist != null) {
                if (activity.cacheService != null) {
                    // Cache settings are read once per run.
                    boolean removeDownloadFiles = CacheSettings.isCacheEnabled();
                    boolean downloadQueuedItems = CacheSettings.isAutoDownloadEnabled();
                    if (activity.audioService != null) {
                        boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                        // For another playlist, rows are compared against AudioItem.empty()
                        // instead of the service's item.
                        AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        int playlistSize = activity.playlist.size();
                        for (int i = 0; i < playlistSize; i++) {
                            // Checked once per row, so cancelling in onStop ends the loop at the
                            // next row.
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.uri;
                                boolean samePlayingItem = item.isSameTrack(playingItem);
                                if (activity.cacheService.contains(url)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(url);
                                    if (cacheItem.downloaded) {
                                        // The downloaded flag is cleared unless isCacheEnabled() is
                                        // on and the cached file still exists. With isCacheEnabled()
                                        // off, every downloaded flag is cleared.
                                        if (!removeDownloadFiles || !isCachedFile(activity, url)) {
                                            activity.cacheService.setDownloaded(url, false);
                                            cacheChanged = true;
                                        }
                                    }
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // With auto-download on, queued rows are downloaded, except
                                    // live or non-downloadable items.
                                    if (downloadQueuedItems && cacheState == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable()) {
                                            if (!item.source.isLive()) {
                                                activity.cacheService.download(item.uri, false, false);
                                            }
                                        }
                                    } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        // A row still marked playing or streaming is set to
                                        // STOPPED unless it is the service's current track in this
                                        // playlist.
                                        if (!samePlaylist || !samePlayingItem) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            cacheChanged = true;
                                        }
                                    }
                                }
                                // The service's current row is marked STREAMING, PLAYING or PAUSED
                                // from the service state; a stopped service leaves the row's state
                                // unchanged.
                                if (samePlaylist && samePlayingItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            cacheChanged = true;
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            cacheChanged = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a service only the downloaded flags are checked, by the same
                        // rule as above.
                        int playlistSize = activity.playlist.size();
                        for (int i = 0; i < playlistSize; i++) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.uri;
                                if (activity.cacheService.contains(url)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(url);
                                    if (cacheItem.downloaded) {
                                        if (!removeDownloadFiles || !isCachedFile(activity, url)) {
                                            activity.cacheService.setDownloaded(url, false);
                                            cacheChanged = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (activity.playlist != null) {
                        AudioCacheService cacheService = activity.cacheService;
                    }
                }
            }
            // The result tells onPostExecute whether any cache entry changed.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean success = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled()) {
                if (success) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
