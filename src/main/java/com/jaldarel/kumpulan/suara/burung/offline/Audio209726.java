/*
 * Plays a list of tracks through a bound AudioService, lists them in a RecyclerView and mirrors
 * the player's state in a control bar of buttons, seek bar and time labels. onCreate either builds
 * the playlist from resource arrays or asks the Audio209726_PlaylistManager service to load or
 * expand a saved JSON file. In the second case the result comes back as a broadcast to
 * PlaylistManagerReceiver, which installs it, hands it to the player through applyPlaylist and
 * redraws the list. onStart binds the player and cache services and registers the receivers, and
 * onStop undoes each of these, so every service and receiver reference is valid only between the
 * two. Shuffle and repeat choices are stored in the PREF_NAME preferences and read back on each
 * use, and per-track context menu actions go through permission checks, a share intent or an
 * asynchronous track-info lookup shown in managed dialogs.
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
 * The activity itself handles clicks on the control-bar buttons and takes both adapter callbacks,
 * row taps and per-row context menus, so every user action on a track arrives in one of its
 * methods.
 */
public class Audio209726 extends AndromoActivity
        implements View.OnClickListener,
                TrackListAdapter.TrackClickListener,
                TrackListAdapter.TrackMenuListener
{
    // Preference keys
    private static final String PREF_NAME = "com.jaldarel.kumpulan.suara.burung.offline.AudioActivity";

    /**
     * Stored through getPreferences, the activity's own preference file, unlike the two mode keys
     * below, which live in the shared file named by PREF_NAME.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * The value is a ShuffleMode constant name, and the repeat key holds a RepeatMode name; both
     * are turned back into enums with valueOf, so only constant names may be written here.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Dialog IDs

    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Managed dialog ids for showDialog: GET_TRACK_INFO_DIALOG_ID is the indeterminate progress
     * dialog that starts a lookup in onPrepareDialog, and TRACK_INFO_DIALOG_ID shows the finished
     * result.
     */
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    // Playlist file name

    private static final String PLAYLIST_FILE = "Audio209726_playlist.json";

    // Cache file name

    private static final String CACHE_FILE = "Audio209726_cache.dat";

    private static boolean defaultFlag = true;

    /**
     * One shared static checker, used by isParentReachable to test whether the parent screen can
     * be reached with the "material" theme.
     */
    private static AndromoActivity.ActivityChecker themeHelper = new AndromoActivity.ActivityChecker();

    // Toolbar colors
    private int toolbarColor;

    /**
     * -1 means not resolved yet; onCreate fills it once, and the share actions pass it to
     * AppColors.getColorName for the fallback message.
     */
    int defaultColor = -1;

    // Pending permission request code and the track it applies to
    private int pendingRequestCode = -1;
    /**
     * The code is one of the PERMISSIONS_WRITE_* constants and the type is the track index handed
     * on to setAsSound; -1 in both means no request is waiting for the settings screen or a
     * permission answer.
     */
    private int pendingRequestType = -1;

    //
    // Broadcast receivers
    //

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a null field means it is not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    //
    //
    //

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onStart for the five player broadcasts; the state switch below shows
            // which of them change the control bar.
            final String action = intent.getAction();

            // Every player broadcast is dropped unless the service is playing this screen's
            // playlist, so playback started from another list leaves this control bar alone.
            if (isPlayingThisPlaylist()) {
                if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED".equals(action)) {
                    final String typeName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.STATE");
                    @SuppressWarnings("unused")
                    final int playerType = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws if the STATE extra is missing or is not a PlayerState
                    // name, so the service must always send one.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(typeName);
                    switch (state)
                    {
                        // A new track is loading: the title comes from the service, the pause
                        // button shows, and the seek bar and elapsed time restart at zero before
                        // any POSITION_CHANGED arrives.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // In the paused state the play button returns and the elapsed time starts
                        // blinking; stopBlinking in the other states ends it with the time
                        // visible.
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        // updateSeekBar re-reads duration and position from the service and, while
                        // playing, schedules progressUpdater for the once-a-second refresh.
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                        // Progress goes back to 0:00, and the title is blanked unless it already
                        // shows the no-track text.
                        case Stopped:
                            resetProgress();
                            updatePlayButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");  // this wipes rather than setting it to "No track"
                            break;
                        default:
                            break;
                    }

                    // After any state change every row is rebound, so rows that reflect the
                    // player's state match it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position uses the same units as the seek bar's maximum, which
                    // updateSeekBar sets from the service's getDuration.
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no-track string; otherwise, with the
                    // service stopped, the title is blanked instead of showing the new text.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                text = "";  // this wipes rather than setting it to "No track"
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                }
                else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR".equals(action)) {
                    // Only a present error message replaces the title; a broadcast without one
                    // keeps the current title.
                    String text = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.ERROR_MESSAGE");
                    if (text != null)
                        setTrackTitle(text);
                }
            }
        }
    }

    //
    //
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Loading finished: the manager's static current playlist replaces this screen's list,
            // but the repeat and shuffle modes saved in preferences override whatever the file
            // held.
            if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: with && binding tighter than ||, the
                // service is left alone when it is unbound or already holds a different non-null
                // playlist, and is updated when it holds none or one that matches.
                boolean updateService = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio209726_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    // From here on the playlist field is the loaded list, so applyPlaylist below
                    // compares the service's list against the new one.
                    playlist = loadedList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylist keeps the service's current track selected in the new list
                    // when both lists match, copies the player state into it and hands it to the
                    // service.
                    applyPlaylist(playlist);

                    refreshList();
                    refreshModes();

                    // The merged list, with the preference modes applied, is written back through
                    // the manager so the next load returns the same modes.
                    savePlaylistFile();

                    // When the service was playing this list or had none, it receives the new
                    // instance and restarts its start index at 0.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null) {
                        // If the service sits paused on this list, the elapsed time blinks again,
                        // as it does after a Paused broadcast.
                        if (isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused)
                            startBlinking();
                    }
                }
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file could not be loaded, so the list is rebuilt from the resource
                // arrays through expandPlaylist, which ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load except for the save, because expandPlaylist already asked
                // the manager to save after expanding.
                boolean updateService = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio209726_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    refreshList();
                    refreshModes();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner is collapsed whether or not a playlist came back.
                hideRefreshAction();
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast without a STATUS extra is ignored; one with a
                // non-PlaylistStatus name makes valueOf throw.
                String statusName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        // Only a failed expansion stops the spinner; other error statuses leave
                        // the screen unchanged.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //
    //
    //

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onStart for the two outcome broadcasts of SetRingtoneService, which
            // setAsSound starts; both are accepted and nothing on screen changes.
            final String action = intent.getAction();

            if ("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action required
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR".equals(action)) {
                // No action required
            }
        }
    }

    //
    //
    //

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /*********************
     * Activity Handlers *
     *********************/

    // Private member data
    private String                  statusText;
    /**
     * Set when playerConnection connects and dropped only in onDestroy, so it can be non-null
     * while unbound after onStop; callers null-check it because it stays null until the first bind
     * completes.
     */
    private AudioService            audioService;
    protected LinearLayoutManager   layoutManager;
    private TextView                titleView;
    private TextView                totalTimeView;
    private ImageButton             pauseButton;
    private ImageButton             playButton;
    private SeekBar                 seekBar;
    private TextView                currentTimeView;
    protected RecyclerView          recyclerView;
    /**
     * The list shown here; onServiceConnected may replace it with the service's own instance,
     * after which changes to one are changes to both.
     */
    private Playlist                playlist;
    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * onStop saves the file and onRestart reloads it.
     */
    private boolean                 playlistExpandable;
    /**
     * serviceBound turns true only once the connection is made; serviceStarting turns true as soon
     * as bindService is issued, so onStart does not bind a second time before that.
     */
    private boolean                 serviceBound = false;
    private boolean                 serviceStarting = false;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept; null means spinner requests
     * must wait in progressPending.
     */
    private MenuItem                refreshItem;
    /**
     * A spinner request made before the menu existed; onCreateOptionsMenu replays it through
     * showRefreshIcon.
     */
    private boolean                 progressPending;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists and saved
     * across recreation.
     */
    private boolean                 needsRefresh;
    /**
     * When true, the next refreshList or service connection starts playback at track 0; onCreate
     * clears it.
     */
    private boolean                 refreshPending;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu and the handlers behind them.
     */
    private boolean                 ringtoneEnabled = true;
    private boolean                 notificationEnabled = true;
    private boolean                 alarmEnabled = true;
    private boolean                 shareEnabled = true;
    private boolean                 shareVisible = true;
    /**
     * Starting colours that applyColors replaces in onCreate; tintColor is the dimmed variant used
     * for inactive shuffle and repeat icons.
     */
    private int                     accentColor = -536870913;
    private int                     tintColor = -536870913;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType              playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick successive messages replace each other's text
     * instead of queueing up.
     */
    private Toast                   toast = null;
    /**
     * Bound to the thread that constructs the activity; lookup callbacks post the dialog work
     * through it.
     */
    private final Handler           handler = new Handler();

    // Track Info dialog
    boolean                         showingTrackInfo;
    /**
     * Inflated in onCreateDialog; onSaveInstanceState reads the scroll position of its scroll
     * view.
     */
    private View                    trackInfoView;
    /**
     * These strings are filled by setTrackInfo and saved across recreation, so onPrepareDialog can
     * rebuild the track-info dialog without a new lookup.
     */
    String                          trackInfoTitle;
    String                          trackInfoAlbum;
    String                          trackInfoArtist;
    String                          trackInfoYear;
    /**
     * Vertical scroll of the dialog's description; zero whenever a new result is shown, restored
     * after layout in onPrepareDialog.
     */
    int                             trackInfoScrollY;
    String                          trackInfoShoutcast;
    String                          trackInfoDescription;

    // Track Info
    AudioItem                       pendingItem;
    /**
     * The running lookup; onDestroy and cancelling the progress dialog cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask                   pendingTask;
    /**
     * Compared with a live item's uri by isNewHtml: an equal uri skips the network lookup and
     * shows the dialog with empty metadata.
     */
    volatile String                 lastBadHtml;

    // Cache Store
    private AudioCacheStore         cacheTask;

    /**
     * Analytics label for this screen, taken from its title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio209726_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent class names come from a resource array instead of being fixed in code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" theme name.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Inflates audio_main, whose music_controls stub onCreate then inflates into the control bar.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Views must exist before anything else here: the controls stub is inflated and its
        // buttons wired first, then saved state is read, then the playlist source is chosen.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio209726_activity_title);

        final ViewStub  viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated control bar keep the id from its own layout root; if
            // inflation yields nothing, the stub is hidden.
            viewStub.setInflatedId(View.NO_ID);
            View  inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        // Buttons are looked up once and cached; a layout without one is tolerated because every
        // use is null-checked.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton buttonPrev = findViewById(R.id.prev);
        if (buttonPrev != null)
            buttonPrev.setOnClickListener(this);

        ImageButton buttonNext = findViewById(R.id.next);
        if (buttonNext != null)
            buttonNext.setOnClickListener(this);

        ImageButton buttonShuffle = findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null)
            buttonShuffle.setOnClickListener(this);

        ImageButton buttonRepeat = findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null)
            buttonRepeat.setOnClickListener(this);

        // audio_main must contain R.id.recycler: it is used here and in several handlers without a
        // null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still at the -1 sentinel.
        if (defaultColor == -1) {
            defaultColor = AppColors.getDefault(this);
        }

        boolean  restoringTrackInfo = false;

        // restoringTrackInfo becomes true when the info dialog was open or a lookup was in
        // progress, and that choice decides the playlist file's maximum age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is shown straight away, before the service reconnects and sends fresh
            // text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // The spinner request and refresh action survive recreation, so a rebuilt menu shows
            // the same state.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create, so a restart at track 0 never carries over from a previous
        // instance.
        refreshPending = false;

        // If the playlist manager is running, don't create a new playlist.

        boolean bnPlaylistManagerIsRunning = Audio209726_PlaylistManager.isLoadingOrExpanding(this);

        // Only when the manager is idle does this screen start a load or build a list; otherwise
        // its pending result arrives later as a broadcast.
        if (!bnPlaylistManagerIsRunning) {
            // Decided from the track types and files arrays; an expandable list is never built
            // here but always comes from the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio209726_track_types, R.array.Audio209726_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                // Load saved playlist contents.  The maximum age (one day) is not
                // applied while track info is being shown.

                long  expirationMillis = (!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
                // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the receiver
                // registered in onStart; for example, a normal start passes 86400000 ms, while one
                // restoring track info passes 0.
                loadPlaylistFile(expirationMillis);
            }
            else {
                //
                // Create the playlist here.
                //

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name is used by expandPlaylist, so lists built either way carry one
                // identity.
                builder.name = "Audio209726/playlist_684964_622955_209726";

                // withTracks returns the builder whose fields are set next, loaded from the four
                // track resource arrays.
                Playlist.PlaylistBuilder sourceBuilder = builder.withTracks(this,
                        R.array.Audio209726_track_files,
                        R.array.Audio209726_track_titles,
                        R.array.Audio209726_track_descriptions,
                        R.array.Audio209726_track_types);

                // Modes come from preferences, so a rebuilt list starts with the user's last
                // shuffle and repeat choice.
                sourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                sourceBuilder.shuffleMode = getShuffleMode();
                sourceBuilder.repeatMode = getRepeatMode();
                sourceBuilder.className = getClass().getName();

                // The list exists before the service connects; onServiceConnected then passes it
                // on or swaps in the service's matching instance.
                playlist = sourceBuilder.build();

                refreshList();
            }
        }
        else {
            // On a fresh create the expandable flag is derived again; on recreation the saved
            // value is kept.
            if (savedInstanceState == null)
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio209726_track_types, R.array.Audio209726_track_files);

            // A running expansion shows the spinner at once, or when the menu is created if it
            // does not exist yet.
            if (Audio209726_PlaylistManager.isExpanding(this))
                showRefreshIcon();
        }

        //
        // Let the volume buttons control the music stream.
        //

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Bind the local ads layout
        //

        LinearLayout  adLayout = findViewById(R.id.contentAdLayout);
        // The ad container is handed to AdManager right after the content is in place.
        AdManager.loadAd(this, adLayout);

        //
        // Keep track of the display rotation.
        //

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation is read once here; displayRotation stays -1 when no display is returned.
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyColors to derive the accent from the toolbar theme; onToolbarSwatchReady
        // later repeats the call with a swatch colour.
        applyColors(-1);
    }

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only when a lookup is in progress; onCreate treats a restored item as an
        // unfinished lookup.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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

        // Spinner, refresh action, expandable flag and title are stored so onCreate can rebuild
        // the same screen state.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change restart; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system write-settings screen: if the right was granted, the waiting
        // request goes on to the storage check; otherwise it is dropped.
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    saveAfterPermission(pendingRequestCode, pendingRequestType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        // Any lookup in flight is cancelled so its callback finds no pending item; unbinding
        // itself already happened in onStop.
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // The reference is kept through onStop and dropped only here.
        audioService = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved on every pause so refreshList can scroll back to the first fully visible row.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read again each start, as the preference may have changed while the screen was stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and BIND_AUTO_CREATE creates the player service if it is
        // not running; serviceStarting blocks a second bind until the connection arrives or onStop
        // resets it.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);

            // The connection callback is asynchronous, so audioService may still be null when
            // updateSeekBar runs at the end of this method.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start when not already bound; its connection
        // switches it to this screen's cache file.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only if onStop removed them; CATEGORY_DEFAULT is added to each
        // filter as well.
        if (audioServiceReceiver == null) {
            IntentFilter  intentFilter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter  intentFilter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }

        // If the service has not connected yet, this only disables the seek bar; the connection
        // callback runs it again with the service present.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        //
        // Save playlist contents if any
        //

        if (playlistExpandable) {
            // The save is skipped while the manager is saving or expanding, so this screen does
            // not start a second write of the same file.
            if (!Audio209726_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        //
        // Cancel any running CacheSyncTask.
        //

        if (cacheSyncTask != null) {
            // A cache sync still running is cancelled so it does not update rows after the screen
            // stops.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both binding flags so the next onStart binds again; the audioService
        // reference itself stays.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Both cached views are dropped, so the next setTrackTitle or updateSeekBar looks them up
        // again; a null titleView also makes updateSeekBar re-read the title from the service.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressPending, so a stopped screen carries no stale
        // spinner request.
        hideRefreshAction();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists check the manager on return; lists built from resources need
        // no reload.
        if (playlistExpandable) {
            AdManager.resume();

            // EXPANDED repeats the expansion and SAVED reloads the file with a one-day limit; any
            // other status leaves the current list untouched.
            PlaylistStatus status = Audio209726_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                // One day
                long  expirationMillis = 86400000L;
                loadPlaylistFile(expirationMillis);
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is bound, a playlist exists and matches the service's
        // playlist; most UI updates depend on this test.
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the write-settings right is granted at install time, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony; only PHONE_TYPE_NONE returns
        // false, which hides the ringtone entry and blocks setting a ringtone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void stopBlinking()
    {
        // Called on Preparing, Playing and Stopped: the blink stops and the current time view is
        // made visible so a blink doesn't leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            // Nothing happens while currentTimeView is still null, because setCurrentTime has not
            // looked it up yet.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        // Called on Paused: the current time blinks.
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void showRefreshIcon()
    {
        // With the menu item present the action view expands now; otherwise progressPending
        // remembers the request for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared in both cases, so a spinner request made before the menu existed is cancelled
        // too.
        progressPending = false;
    }

    /** The finished lookup's task is dropped. */
    void hideRefreshIcon()
    {
        pendingTask = null;
    }

    /** The new track info opens at the top. */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /** No item is waiting for track info any more. */
    void prepareTrackInfoDialog()
    {
        pendingItem = null;
    }

    private void setTrackTitle(String title)
    {
        // The text is recorded even when no title view exists, so onSaveInstanceState keeps it and
        // onCreate can restore it.
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String time)
    {
        // Each of these setters looks its view up lazily and does nothing if the layout lacks it.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void resetProgress()
    {
        // Unlike updateSeekBar, this reuses the cached seek bar and looks it up only when none is
        // cached.
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    private void updateSeekBar()
    {
        // The seek bar is looked up on every call because onStop nulls the cached field.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Only playback of this screen's playlist enables seeking; otherwise the bar stays
            // disabled and shows nothing.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum equals the service's duration, and POSITION_CHANGED positions
                    // use the same units, so progress maps directly to the track position.
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    // While playing, progressUpdater runs 1000 ms later and then reposts itself
                    // for as long as the service keeps playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only touches by the user seek the service; setProgress calls from
                        // broadcasts and progressUpdater report fromUser false, so they never send
                        // a seek back.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                // A list not owned by the service shows a disabled bar, and its play and pause
                // buttons are left as they are.
                seekBar.setEnabled(false);
            }
        }
    }

    private void applyColors(int color)
    {
        // -1 derives the accent from the theme behind the toolbar_theme attribute, keeping the
        // current accent when that attribute resolves to 0; any other value becomes the accent as
        // given.
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = color;
        }

        // The tint starts equal to the accent and becomes its dimmed form when the toolbar theme
        // resolves; shuffle and repeat use it to look inactive.
        tintColor = accentColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // Play, pause, previous, next and the three text labels take the accent; only the two mode
        // indicators get the tint.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        // A -1 background leaves the control bar's colour unchanged, while the foreground goes to
        // applyColors, where -1 again means the theme colour.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        // Re-tints every control with the swatch's foreground colour.
        applyColors(fgColor);
    }

    static boolean isPlayerTrackCached(Audio209726 activity, String uri)
    {
        // Static and given the activity so CacheSyncTask can call it; true only with a bound cache
        // service, a non-empty uri and a file that exists at the cache path the service gives for
        // it.
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getFilePath(uri)).exists();
    }

    private void updatePlayButtons(boolean playing)
    {
        // Exactly one of play and pause is visible: pause only when playback is on and the service
        // is playing this list, play in every other case.
        final boolean paused = (playing && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (paused)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (paused)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void expandPlaylist()
    {
        // Ask the playlist manager to expand the embedded playlist.

        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio209726_PlaylistManager.class);

        //

        Playlist.PlaylistBuilder  builder = new Playlist.PlaylistBuilder(this);
        // The manager starts from an empty list that carries this screen's name and modes; the
        // resource ids sent below give it the tracks to expand.
        builder.name = "Audio209726/playlist_684964_622955_209726";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // A static slot that the PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers read back through
        // getCurrentPlaylist.
        Audio209726_PlaylistManager.setCurrentPlaylist(builder.build());

        //

        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209726_track_files);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209726_track_titles);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209726_track_descriptions);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209726_track_types);

        // After expanding, the manager is asked to save to the same file that loadPlaylistFile
        // reads.
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The service works asynchronously; the spinner stays until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status collapses it.
        startService(intent);

        showRefreshIcon();
    }

    private void loadPlaylistFile(long maxCacheAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second triggers
        // expandPlaylist.
        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.action.LOAD", null, Audio209726.this, Audio209726_PlaylistManager.class);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The maximum file age in milliseconds: 86400000 normally, 0 while track info is being
        // restored.
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
        startService(intent);
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209726.PlaylistManager.action.SAVE", null, Audio209726.this, Audio209726_PlaylistManager.class);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The list to save goes through the static slot, so it must be set before the service is
        // started.
        Audio209726_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshList()
    {
        if (recyclerView != null) {
            // The adapter is created once; later calls only swap its playlist, so row state such
            // as scroll position is kept.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio209726));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scrolls to the first fully visible row that saveListPosition stored, or to row 0 if
            // none was stored.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            //

            if (refreshPending && playlist != null && audioService != null) {
                // A pending restart plays track 0 when the service is stopped, or when it is
                // paused on a different playlist; a service playing or paused on this list is left
                // alone.
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
            // as with an empty list, and that is stored as 0.
            int  listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // Player state and current index are stored under their own keys alongside
                        // the scroll index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    private void refreshModes()
    {
        // Icons are redrawn from the stored preferences, not from the playlist's own fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode  shuffleMode = null;

        // A missing key reads as SEQUENTIAL; a stored name that is not a ShuffleMode constant
        // makes valueOf throw.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        // Reached only when the preferences object is null, since valueOf either returns a
        // constant or throws.
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE only recolours the button with the accent and keeps its current drawable;
            // every other mode resets the drawable and uses the dimmed tint.
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            // Turning shuffle on reorders the local list right away; turning it off only changes
            // the mode field.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The audio service may or may not be currently playing

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        // The service's list is shuffled only when hasSameOrder reports that its order differs
        // from the local list.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean matches = false;
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        matches = true;
                    }
                }
                if (!matches) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // The choice is saved, so getShuffleMode and future playlists use it.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Same lookup as getShuffleMode, with OFF as the default and a throw for a name that is
        // not a RepeatMode constant.
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
            if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK gets the repeat-one drawable, ALL_TRACKS the plain repeat drawable, both
            // in the accent; OFF and any other mode use the dimmed tint.
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service takes the mode through its setter, while the local list's field is assigned
        // directly, so both follow the new mode even when they are different objects.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private void showMessageDialog(
            String messageString,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and switches on the button id it receives.
        new AlertDialog.Builder(this)
                .setMessage(messageString)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettings(int code, int type)
    {
        // The request is remembered before the dialog opens, because the answer arrives later in
        // onActivityResult.
        pendingRequestCode = code;
        pendingRequestType = type;

        String  msg = getString(R.string.write_settings_permission_request);

        showMessageDialog(
                msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user grants this package the
                                // right to change settings; the result returns with request code
                                // ACTION_MANAGE_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jaldarel.kumpulan.suara.burung.offline"));
                                startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
                                break;
                            // Declining or dismissing forgets the request, so a later
                            // onActivityResult does nothing.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    private void saveAfterPermission(int code, int type)
    {
        // Stored again because onActivityResult also reaches this point after the settings screen,
        // and the permission callbacks read these fields.
        pendingRequestCode = code;
        pendingRequestType = type;

        // External storage write permission is checked next; if it is missing, the result arrives
        // in onRequestPermissionsResult with the PERMISSIONS_WRITE_* code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a dialog explains the request
            // before the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String  msg = getString(R.string.file_save_permission_request);

                showMessageDialog(
                        msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio209726.this,
                                                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                // No explanation needed, so the system prompt appears right away with the code as
                // its request code.
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
            }
        } else {
            // Permission already held: the code maps to a RingtoneManager type, for example
            // PERMISSIONS_WRITE_ALARM gives TYPE_ALARM, and the stored track index picks the
            // track.
            switch (code)
            {
                case PERMISSIONS_WRITE_RINGTONE:
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_WRITE_NOTIFICATION:
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_WRITE_ALARM:
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is finished once setAsSound has been started.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // pendingRequestType holds the track index at this point; an empty grantResults array,
        // such as from an interrupted request, counts as a denial.
        switch (requestCode)
        {
            case PERMISSIONS_WRITE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_WRITE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_WRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending fields are cleared after every result, including codes passed on to super.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    private String getTypeName(int ringtoneType)
    {
        String typeName;
        // Only the three RingtoneManager types have a label, and any other value throws, so
        // callers pass only those types.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private void setAsSound(int position, int ringtoneType)
    {
        // External storage must be mounted before anything else is checked; otherwise a toast
        // names the sound type and nothing is started.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist != null) {
            // An out-of-range index gives a null item and the could-not-get-item toast, not an
            // exception.
            AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
            if (item != null) {
                // Live streams cannot become sounds, and ringtones also require telephony; every
                // failure shows a toast naming the reason.
                if (item.source.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // SetRingtoneService receives the item, the playlist folder and the sound
                    // type, and reports back through SetRingtoneReceiver's two actions.
                    Intent startIntent = new Intent(this, SetRingtoneService.class);
                    startIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_ITEM", item);
                    startIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    startIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(startIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions are ignored; any other position goes straight to playTrackAt.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int contextIndex)
    {
        // Every entry uses the track index as its item id and a MENU_GROUP_* value as its group,
        // which is how onContextItemSelected recovers both.
        if (playlist != null && playlist.isValidIndex(contextIndex)) {
            AudioItem item = playlist.getItem(contextIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is offered only when the row has an item; a null item still
                // gets the sound and share entries under a generic title.
                menu.add(MENU_GROUP_TRACK_INFO, contextIndex, Menu.NONE, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, the same test setAsSound applies.
            if (ringtoneEnabled && hasTelephony())
                menu.add(MENU_GROUP_RINGTONE, contextIndex, Menu.NONE,  R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, contextIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(MENU_GROUP_ALARM, contextIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(MENU_GROUP_SHARE, contextIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem  item)
    {
        boolean handled = false;

        // The item id is the track index set in onCreateTrackContextMenu, and -1 skips all handling.
        final int contextIndex = item.getItemId();
        // The item id carries the track index set in onCreateTrackContextMenu.
        if (contextIndex != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    // With the write-settings right already held, the flow goes straight to the
                    // storage check; otherwise the settings screen is requested first and
                    // onActivityResult resumes it.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveAfterPermission(PERMISSIONS_WRITE_RINGTONE, contextIndex);
                        } else {
                            requestWriteSettings(PERMISSIONS_WRITE_RINGTONE, contextIndex);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveAfterPermission(PERMISSIONS_WRITE_NOTIFICATION, contextIndex);
                        } else {
                            requestWriteSettings(PERMISSIONS_WRITE_NOTIFICATION, contextIndex);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveAfterPermission(PERMISSIONS_WRITE_ALARM, contextIndex);
                        } else {
                            requestWriteSettings(PERMISSIONS_WRITE_ALARM, contextIndex);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_SHARE: {
                    if (shareEnabled) {
                        // The share intent is built only when the track is found; a missing
                        // playlist or track shows a toast and starts nothing.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(contextIndex);
                            if (track != null) {
                                String message = buildTrackLabel(track);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, AppColors.getColorName(this, defaultColor));

                                // A plain-text ACTION_SEND leaves the choice of target app to the
                                // system chooser.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_TRACK_INFO: {
                    // An unknown index or missing playlist does nothing, but the group still
                    // counts as handled.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(contextIndex);
                        if (track != null) {
                            track.source.isLive();
                            // onPrepareDialog for the progress dialog reads pendingItem to start
                            // the lookup, so it must be set before showDialog.
                            pendingItem = track;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(contextIndex);
                        if (track != null) {
                            // Only downloadable tracks that are not live streams are fetched.
                            if (track.isDownloadable() && !track.source.isLive()) {
                                if (cacheService != null) {
                                    // The bound call passes true as its last argument where the
                                    // intent path sets AUTOPLAY to true; the plain download group
                                    // passes false on both paths.
                                    cacheService.download(track.uri, false, true);
                                } else {
                                    Intent serviceIntent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", track.uri);
                                    serviceIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(contextIndex);
                        if (track != null) {
                            if (track.isDownloadable() && !track.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, false);
                                } else {
                                    Intent serviceIntent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", track.uri);
                                    serviceIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    // Cancelling needs a bound cache service; no intent fallback exists for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(contextIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(contextIndex);
                        if (track != null) {
                            // Deletion works bound or unbound: unbound it starts AudioCacheService
                            // with the DELETE action and the track's uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", track.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_CLEAR_BOOKMARK: {
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        // Only when this row is the service's current track of this list does the
                        // player rewind to 0 with autoplay off.
                        boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(contextIndex);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            changed = true;
                        }
                        if (cacheService != null) {
                            // The saved cache progress for this uri is reset to 0 separately, so
                            // the bookmark clears even when the track is not playing.
                            cacheService.setProgress(playlist.getUri(contextIndex), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_PAUSE: {
                    // Pause and stop act only on the service's current track of this list; other
                    // rows do nothing.
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(contextIndex);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // The pause is sent as a service intent with the service's own pause
                            // action, like the pause button.
                            Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(contextIndex);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_LISTENING_TO: {
                    // This group and MENU_GROUP_PLAY both start the chosen track through
                    // playTrackAt.
                    playTrackAt(contextIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                }
                case MENU_GROUP_PLAY: {
                    playTrackAt(contextIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                }
                default:
                    break;
            }
        }

        if (!handled)
            return super.onContextItemSelected(item);

        return true;
    }

    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The options menu is inflated fresh, then trimmed: share is removed or forced into the
        // toolbar, and refresh is kept only for expandable playlists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keeping the item lets a spinner request made before the menu existed be replayed now.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending)
                showRefreshIcon();

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Submenu checks are set before each display from the stored modes, not from the playlist.
        MenuItem  menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int subMenuId = 0;
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    subMenuId = R.id.shuffle_mode_off;
                else
                    subMenuId = R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(subMenuId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu  subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int subMenuId = 0;
                Playlist.RepeatMode mode = getRepeatMode();
                // Each repeat mode checks its own item, and anything unknown checks off.
                switch (mode) {
                    case OFF:
                        subMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        subMenuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(subMenuId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";

                // If the audio service has a track, get the info from it.
                if (audioService != null && audioService.hasTrack()) {
                    // With a track loaded in the service, even from another playlist, the share
                    // text uses its now-playing text, except the no-track string.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);

                    // Append the URL if the track shows it
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The track's uri is added after a space when the item allows showing it.
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                }

                // Otherwise get the info from the playlist
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's selected item is used, but only when
                    // the current index is not -1.
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildTrackLabel(currentItem);
                }

                // With nothing to describe, the message falls back to listening_to with the
                // default colour's name.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppColors.getColorName(this, defaultColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop: {
                // Stop is sent as a service intent with the service's own stop action; without a
                // service the item is still handled.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first, so the refreshed list scrolls back to the same
                // row.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes are taken only with a playlist; without one the item goes on to
            // super.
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
            case R.id.goto_current_track:
                // This item always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    //

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's list to the service, even if another list was loaded, and
            // starts at the list's current index, or 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int  playPosition = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", playPosition);
                    intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop send the service's own actions, whichever list it is playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.next) {
                // While the service plays this list it moves to the next track itself; otherwise
                // only the local cursor moves and rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL marks this as a user step in the list.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE, showing a toast with the new
                // state.
                Playlist.ShuffleMode  mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode  mode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at
                // each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName  name, final IBinder  service) {
            // The binder holds a reference to the service instance, which serviceRef.get()
            // returns.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Each connection switches the shared cache service to this screen's cache file.
            cacheService.switchCache(Audio209726.CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(final ComponentName  name) {
            // Only the flag is reset; cacheService keeps its last reference.
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * cacheBound is true from connection until onStop unbinds or the service disconnects.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    //

    private ServiceConnection  playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName  name, final IBinder  service) {
            // The player binder works like the cache one, through serviceRef.get().
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The bar is rebuilt now that the service is known, since onStart's call ran without
            // it.
            updateSeekBar();

            // Connecting to a paused service starts the blink, as a Paused broadcast does.
            if (audioService.getState() == AudioService.PlayerState.Paused)
                startBlinking();

            //

            if (playlist != null && audioService != null) {
                // An empty or missing service list gets this screen's list, with autoplay off so
                // it only loads.
                Playlist  servicePlaylist = audioService.getPlaylist();
                // A matching list is replaced by the service's own instance, and a different
                // non-empty list is left playing untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // From here on, shuffle, index changes and the adapter all act on the
                    // service's own list.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A requested restart starts track 0 now that the service exists.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Icons are redrawn last, after the modes may have been applied to the adopted list.
            refreshModes();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Group ids of the context menu entries; each must be unique because onContextItemSelected
     * switches on the group and takes the track index from the item id.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    /**
     * Download, playback and bookmark groups are handled in onContextItemSelected, though
     * onCreateTrackContextMenu adds only the first five groups.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
    private static final int MENU_GROUP_LISTENING_TO = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_CLEAR_BOOKMARK = 18;

    /**
     * Used both as request codes for requestPermissions and as pendingRequestCode values;
     * saveAfterPermission and onRequestPermissionsResult map them to RingtoneManager types.
     */
    private static final int PERMISSIONS_WRITE_RINGTONE = 1;
    private static final int PERMISSIONS_WRITE_NOTIFICATION = 2;
    private static final int PERMISSIONS_WRITE_ALARM = 3;

    /**
     * Request code for the write-settings screen; onActivityResult matches it.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

    private void applyPlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new list; a service without a list just
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist  currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // The static reset runs before the lists are compared.
                Playlist.reset();

                //
                // Keep the service's current track selected in the new playlist.
                //

                if (!currentPlaylist.isEqualTo(playlist)) {
                    // A service playing a different playlist keeps its own list, and the method
                    // returns without handing over the new one.
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service list's index is kept only when its item is the track the service
                    // is actually on; otherwise the track is searched for in the new list.
                    int  currentTrackNumber = currentPlaylist.getCurrentIndex();
                    if (currentTrackNumber == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(currentTrackNumber), audioService.getCurrentItem())) {
                        AudioItem  currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // The search tries the item first and then its uri: if the service's
                            // track sits at position 4 of the new list, the new list's current
                            // index becomes 4.
                            currentTrackNumber = newPlaylist.indexOf(currentTrack);
                            if (currentTrackNumber == -1)
                                currentTrackNumber = newPlaylist.indexOfUri(currentTrack.uri);
                        } else
                            currentTrackNumber = -1;
                    }

                    // Don't try to set a new track number if it's off the end
                    if (newPlaylist.isValidIndex(currentTrackNumber)) {
                        // An index of -1, or one past the new list's end, leaves the new list's
                        // current index as it was.
                        newPlaylist.setCurrentIndex(currentTrackNumber);
                    }
                }

                // Take over the player state from the service

                newPlaylist.playerState = audioService.getState();
            }

            // Hand the playlist to the service

            audioService.setPlaylist(newPlaylist);
            // The service now owns the new list and restarts its start index at 0.
            audioService.startIndex = 0;
        }
    }

    private void playTrackAt(int position)
    {
        // The current index is set first, so the list given to the service already points at the
        // chosen track.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter at the same position; a missing adapter or item leaves
        // the call doing nothing beyond that index change.
        final AudioItem  item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                // Playing a row always hands this list to the service, replacing any other list,
                // with autoplay off.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                // The track index goes in the play intent, so the service starts exactly this row.
                startIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", position);

                startService(startIntent);

                // Dropping the cached title view makes the next updateSeekBar read the now-playing
                // text again.
                titleView = null;

                // audioService can be non-null while unbound, after onStop or a disconnect; then
                // the service is bound again with the same play intent, and the connection
                // callback refreshes the bar.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else
                    updateSeekBar();
            }
        }
    }

    // Timer for track time blinking
    private boolean blinkVisible = false;
    /**
     * Each tick of the timer flips the elapsed-time view between visible and invisible;
     * startBlinking and stopBlinking start and stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks before the view is looked up are ignored and do not flip the state.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater stops reposting itself once the service stops playing or the seek bar is
            // dropped in onStop.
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

                    // Keep firing if we're still playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private boolean retainingInstance;

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata meta)
    {
        // Called by the lookup callbacks; clearing the pending state first means a later onDestroy
        // or cancel has nothing to cancel.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog changes are posted to the handler's thread, so this method can be called
            // from a worker thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // creates it again.
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    setTrackInfo(item, meta);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String html)
    {
        // Only a non-null uri different from lastBadHtml counts as new; null always returns false.
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    private String buildTrackLabel(AudioItem item)
    {
        // Returns listening_to around the label: the title, then in brackets the artist, album and
        // year that are present, comma-separated; for example title T, artist R and album L give
        // "T (R, L)".
        String  trackOut = "";

        if (item != null) {
            String  trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String  trackOrgText = item.artist;
                String  trackAlbumText = item.album;
                String  trackYearText = item.year;

                boolean bTrackHasOrgText = false;
                if (trackOrgText != null && trackOrgText.length() > 0) {
                    bTrackHasOrgText = true;
                }

                boolean bTrackHasAlbumText = false;
                if (trackAlbumText != null && trackAlbumText.length() > 0) {
                    bTrackHasAlbumText = true;
                }

                boolean bTrackHasYear = false;
                if (trackYearText != null && trackYearText.length() > 0) {
                    bTrackHasYear = true;
                }

                // Without artist the bracket starts at the album, and with only a year it holds
                // just the year; with none of the three, no bracket is added.
                trackOut = trackTitle;
                if (bTrackHasOrgText || bTrackHasAlbumText || bTrackHasYear) {
                    trackOut += " (";
                    if (bTrackHasOrgText) {
                        trackOut += trackOrgText;
                        if (bTrackHasAlbumText) {
                            trackOut += ", " + trackAlbumText;
                        }
                        if (bTrackHasYear) {
                            trackOut += ", " + trackYearText;
                        }
                    }
                    else if (bTrackHasAlbumText) {
                        trackOut += trackAlbumText;
                        if (bTrackHasYear) {
                            trackOut += ", " + trackYearText;
                        }
                    }
                    else {
                        trackOut += trackYearText;
                    }
                    trackOut += ")";
                }
                // Tracks that show their url get it after a space, even after the bracket.
                if (item.showsUrl()) {
                    if (trackOut.length() > 0)
                        trackOut += " ";
                    trackOut += item.uri;
                }
            }
            else {
                // A track without a title is described by its uri alone, or by an empty label when
                // it has none.
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0)
                    trackOut = item.uri;
            }
        }

        return getString(R.string.listening_to, trackOut);
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // Empty or null messages show nothing; the single Toast is created on first use and
            // reused afterwards.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastMetadata meta)
    {
        // With real metadata the title gains the song title after a blank line, and a five-line
        // block of status, listener counts and bitrate is built.
        if (meta != null && meta != ShoutcastMetadata.empty()) {
            String trackTitleText;

            final String lineSeparator = System.getProperty("line.separator");
            // An empty song title leaves only the track title.
            if (meta.getSongTitle().length() > 0)
                trackTitleText = item.title + lineSeparator + lineSeparator + meta.getSongTitle();
            else
                trackTitleText = item.title;

            trackInfoTitle = trackTitleText;

            // Each line comes from a formatted string resource; online is treated as a flag where
            // any non-zero value means online.
            trackInfoShoutcast =
                    (meta.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                            getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, meta.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, meta.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, meta.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // The description comes from the item whether or not metadata was found.
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and reused until removeDialog, while
        // onPrepareDialog runs before each showing.
        Dialog dialog = null;

        switch (id) {
            case GET_TRACK_INFO_DIALOG_ID: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup, forgets the item and
                        // removes the dialog, so the next request builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case TRACK_INFO_DIALOG_ID: {
                // The layout is inflated once per dialog creation and kept in trackInfoView for
                // onPrepareDialog and the scroll save.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Closing by OK or cancel clears the flag, so the dialog is no
                                // longer recorded as open on recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // The info dialog is filled only while showingTrackInfo is true; the flag is set by
        // showTrackInfo just before showDialog.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView  trackTitle = this.trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        trackTitle.setText(this.trackInfoTitle);
                    else
                        trackTitle.setText(getString(R.string.track_has_no_title));
                }

                // Every section follows one rule: heading, divider line and text are shown
                // together when their string is non-empty and hidden together otherwise.
                View trackOrgHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View trackOrgLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView trackOrgText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (trackOrgHeading != null)
                        trackOrgHeading.setVisibility(View.VISIBLE);
                    if (trackOrgLine != null)
                        trackOrgLine.setVisibility(View.VISIBLE);
                    if (trackOrgText != null) {
                        trackOrgText.setText(this.trackInfoArtist);
                        trackOrgText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackOrgHeading != null)
                        trackOrgHeading.setVisibility(View.GONE);
                    if (trackOrgLine != null)
                        trackOrgLine.setVisibility(View.GONE);
                    if (trackOrgText != null)
                        trackOrgText.setVisibility(View.GONE);
                }

                View trackAlbumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View trackAlbumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView trackAlbumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (trackAlbumHeading != null)
                        trackAlbumHeading.setVisibility(View.VISIBLE);
                    if (trackAlbumLine != null)
                        trackAlbumLine.setVisibility(View.VISIBLE);
                    if (trackAlbumText != null) {
                        trackAlbumText.setText(this.trackInfoAlbum);
                        trackAlbumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackAlbumHeading != null)
                        trackAlbumHeading.setVisibility(View.GONE);
                    if (trackAlbumLine != null)
                        trackAlbumLine.setVisibility(View.GONE);
                    if (trackAlbumText != null)
                        trackAlbumText.setVisibility(View.GONE);
                }

                View trackYearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View trackYearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView trackYearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (trackYearHeading != null)
                        trackYearHeading.setVisibility(View.VISIBLE);
                    if (trackYearLine != null)
                        trackYearLine.setVisibility(View.VISIBLE);
                    if (trackYearText != null) {
                        trackYearText.setText(this.trackInfoYear);
                        trackYearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackYearHeading != null)
                        trackYearHeading.setVisibility(View.GONE);
                    if (trackYearLine != null)
                        trackYearLine.setVisibility(View.GONE);
                    if (trackYearText != null)
                        trackYearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                // The metadata block is empty for items without metadata, so its whole section
                // hides.
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out and measured.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG_ID) {
            // Opening the progress dialog starts the lookup: each showing with a pending item
            // starts one task, and pendingTask tracks it for cancelling.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams load metadata from the network unless their uri equals lastBadHtml,
                // in which case the dialog appears at once with empty metadata.
                if (item.source.isLive()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;

                        MetadataLoader loader = new MetadataLoader(new Audio209726_TrackResultCallback(this, item));
                        pendingTask = loader;
                        loader.execute(new String[] {item.uri});

                    } else
                        showTrackInfo(item, ShoutcastMetadata.empty());

                } else {
                    this.pendingItem = item;

                    // Non-live tracks share one listener and differ only in how the file is read:
                    // assets through a descriptor, everything else by uri.
                    TrackInfoListener callback = new Audio209726_TrackInfoLoadListener(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        pendingTask = task;

                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and uri: folder audio with
                            // uri a.mp3 opens audio/a.mp3, and a null or empty folder opens a.mp3
                            // alone.
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and a
                            // fallback runnable is posted in place of a lookup.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio209726_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Other tracks are read by LocalInfoTask from their uri.
                        LocalInfoTask infoTask = new LocalInfoTask(callback);
                        pendingTask = infoTask;
                        infoTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed and a toast is shown.
                if (handler != null) {
                    // With no pending item, an error runnable is posted in place of a lookup.
                    handler.post(new Audio209726_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //
    // Brings the cache state of the playlist's items in line with the player
    //

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * doInBackground and onPostExecute use this field without a null check, so it must be set
         * before execute.
         */
        Audio209726 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            // Without a playlist or bound cache service the task reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once, before the loop.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, tracks are compared against an empty item,
                    // so none of them counts as current.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation before each track and stops early once
                    // cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameTrack(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A downloaded flag is cleared unless caching is on and the file
                                // exists; with caching off, for example, a track marked downloaded
                                // loses the flag even if its file is still there.
                                if (cacheItem.downloaded && !(cacheEnabled && isPlayerTrackCached(activity, url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With automatic downloads on, queued tracks that are downloadable
                                // and not live are fetched; the else means a queued entry skips
                                // the stale-status check.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    // A playing or streaming status left over on a track that is
                                    // not the service's current one goes back to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this list then takes the service's live state,
                            // STREAMING or PLAYING while playing and PAUSED while paused; a
                            // stopped service leaves it unchanged.
                            if (playingThis && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only stale downloaded flags are corrected.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded
                                    && !(cacheEnabled && isPlayerTrackCached(activity, url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Runs on the main thread; rows are redrawn only when the task was not cancelled and
            // changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
