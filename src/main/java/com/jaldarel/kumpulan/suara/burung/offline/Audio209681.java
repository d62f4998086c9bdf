/*
 * An Android activity that shows one playlist of audio tracks with play, pause, previous, next,
 * shuffle and repeat controls and a seek bar. In onStart it binds a playback service and a cache
 * service and registers receivers for player, ringtone and playlist-manager broadcasts, and onStop
 * undoes all of it. The playlist is either built directly from resource arrays or, when
 * expandable, loaded, expanded and saved through a playlist manager service whose answers come
 * back as broadcasts. A per-track context menu opens a track-info dialog, shares a track, or sets
 * it as ringtone, notification or alarm sound after a write-settings and storage permission flow.
 * Shuffle and repeat modes persist in shared preferences and are mirrored into both the local
 * playlist and the service's copy.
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
 * Serves as click listener for the control buttons and as the adapter's row-click and context-menu
 * listener, so taps on list rows arrive in onTrackClick and onCreateTrackContextMenu.
 */
public class Audio209681 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable passes this activity and the "material" key to
     * it.
     */
    private static AndromoActivity.ActivityChecker defaultHelper = new AndromoActivity.ActivityChecker();

    /**
     * Set by onToolbarSwatchReady when it receives a real colour, and used there to paint the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText" and compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;
    /**
     * Filled from the binder in playerConnection.onServiceConnected and dropped in onDestroy; it
     * is null before the first bind completes, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection's connect callback until onStop unbinds or the service
     * disconnects; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop so no cache pass outlives the visible activity.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Inflated the first time dialog 2 is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, restored by a posted scrollTo once the description is
     * laid out and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Contents of dialog 2, saved and restored across recreation; a null or empty value hides that
     * section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3; it is parcelled under "GettingTrackInfo" so
     * a recreated activity knows a lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml: a live item whose uri equals this value skips the metadata fetch.
     * Declared volatile, so a write from any thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * When true the playlist comes from the playlist manager service by load or expand requests
     * instead of being built inline in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate; refreshList and onServiceConnected start track 0 when it is true
     * and then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set while a configuration change is retaining state and cleared again in the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; showRefreshAction and
     * hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu shows it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills dialog
     * 2 only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. It can be swapped for the service's own copy when the
     * two match, or for the manager's loaded or expanded playlist.
     */
    private Playlist playlist;
    private AudioCacheStore cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet chosen; onCreate replaces it with the default from AppColors, and share
     * texts use its colour name as a last-resort message.
     */
    int accentColor = -1;
    /**
     * Refreshed from podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is created lazily and reused, so each new message updates the same toast's text.
     */
    private Toast toast = null;
    /**
     * Recomputed by applyTheme: the background colour tints play, pause, previous, next and the
     * text labels, while the text colour is a dimmed variant used for shuffle and repeat when they
     * are off.
     */
    private int themeBackgroundColor = 0xdfffffff;
    private int themeTextColor = 0xdfffffff;
    /**
     * serviceStarted marks a bind already requested, so onStart and playTrack do not bind twice
     * before onServiceConnected sets serviceBound; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean allowRingtones = true;
    private boolean allowNotifications = true;
    private boolean allowAlarms = true;
    private boolean allowShare = true;
    private boolean shareInOverflow = true;
    /**
     * Flipped by the blinker on each tick; a true value makes the next tick show the current-time
     * label and a false one hides it.
     */
    private boolean indicatorsBlink = false;
    /**
     * Created with the no-argument constructor, so posted runnables run on the looper of the
     * thread that built the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls stub is inflated before buttons are looked up, the
        // RecyclerView is set up before any playlist is shown, and saved state is read before the
        // playlist decision, because that decision depends on restored flags.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio209681_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The stub is swapped for the music_controls layout, whose views (play, pause, seek
            // bar, time labels) are found by id later.
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            // With no inflated view the stub is hidden so no empty space is reserved for controls.
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updateControlVisibility toggles them on
        // every state change; the other buttons only need their click listener.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so it can skip re-measuring when items
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppColors.getDefault(this);

        // Restore state
        boolean trackInfoPending = false;
        // Restores the track-info dialog data, title text and refresh flags written by
        // onSaveInstanceState; the keys must match those written there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An open dialog or an unfinished lookup counts as pending, and below it makes the
            // playlist reload ignore the file's age.
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title is re-shown at once so the control bar is not blank until the service
            // reports its state.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // When the manager is already busy, no new request is sent; its result still reaches
        // PlaylistManagerReceiver once onStart registers it.
        if (Audio209681_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start the flags come from the resource arrays; after recreation they were
            // already restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio209681_track_types, R.array.Audio209681_track_files);
            }
            if (Audio209681_PlaylistManager.isExpanding(this)) {
                showRefreshAction();  // Show progress indicator
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio209681_track_types, R.array.Audio209681_track_files);

            if (playlistExpandable) {
                // Reload without age limit while track info is being shown or fetched
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                needRefreshAction = true;
                // The LOAD request is answered by PLAYLIST_LOADED, or by PLAYLIST_NOT_LOADED which
                // makes the receiver expand the playlist afresh.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the persisted shuffle and repeat modes, and shown straight away.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio209681/playlist_684964_622955_209681";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.withTracks(this,
                        R.array.Audio209681_track_files,
                        R.array.Audio209681_track_titles,
                        R.array.Audio209681_track_descriptions,
                        R.array.Audio209681_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }

        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyTheme to take its colour from the toolbar theme; onToolbarSwatchReady
        // calls it again once a real colour is known.
        applyTheme(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio209681_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return defaultHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels any track-info lookup and drops the item and service references held by this
     * instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        // The list position and current track are written before the activity may be killed in the
        // background.
        super.onPause();
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return; an EXPANDED status triggers a fresh
        // expand, SAVED a load with the same age limit used in onCreate, and any other status
        // nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio209681_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000;  // 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Lets onPause tell a configuration change apart; it is cleared again at the end of
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        // The key spelling "LastBad7Html" must stay identical to the one read in onCreate.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is up and its view exists; otherwise
        // the last stored trackInfoScrollY is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binding, receivers and the seek bar are all set up here and torn down in onStop, so they
        // exist only while the activity is visible.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the playback service if it is not running; serviceStarted stops
        // a second bind until onStop clears the flags.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so a start after a stop registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // On the first start the service is not bound yet, so this leaves the seek bar disabled;
        // onServiceConnected calls it again with the service present.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is written only when the manager is not already saving or expanding, so two
        // writes of the same file are not started together.
        if (playlistExpandable && !Audio209681_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbinding resets serviceStarted too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Cleared so the next title update and updateSeekBar look the views up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress and forgets any pending request to show it.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareInOverflow is true the share item is forced onto the toolbar with the share
        // icon; otherwise it is removed altogether.
        if (shareInOverflow) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; progress requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the persisted shuffle mode: SEQUENTIAL checks "off",
        // any other value checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = shuffleMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                // Repeat mode maps OFF, ONE_TRACK and ALL_TRACKS to their items, and any other
                // value to "off".
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = repeatMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // consumed starts true; branches that set it false let super.onOptionsItemSelected handle
        // the item as well.
        boolean consumed = true;

        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_on) {
            // Shuffle items return false, so the base class also sees them; a null message means
            // no toast is shown.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items count as handled only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                consumed = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                consumed = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                consumed = false;
            }
        } else if (id == R.id.refresh) {
            // Saves first, then expandPlaylist sends the EXPAND request and shows progress.
            savePlaylistState();  // Save first position and playlist path
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            // The share text comes from the service's now-playing text when it has a track;
            // otherwise from the playlist's current item; otherwise a fallback naming the accent
            // colour.
            String message = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // A title equal to the no_track string is not shared. For example, a title
                // "Kutilang" and a track that shows its URL "u" give the listening_to text for
                // "Kutilang" followed by a space and "u".
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }

                AudioItem track = audioService.getCurrentItem();
                if (track != null && track.showsUrl()) {
                    if (message.length() > 0)
                        message += " ";
                    message += track.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = listeningToText(playlist.getCurrentItem());
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        AppColors.getColorName(this, accentColor));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Sends the service's own stop action to it by startService with an explicit
                // component.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else {
            consumed = false;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched;
        // onPrepareDialog fills them each time they are shown.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialoginterface, int i) {
                                // Both OK and cancel clear showingTrackInfo, so a later recreation
                                // does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the lookup and removes the cached dialog;
                // removeDialog runs only while a lookup is still set.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Runs every time dialog 2 or 3 is shown, including when a managed dialog is shown again
        // after recreation, so a restored pendingTrackItem restarts its lookup here.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Without the flag or the inflated view the dialog keeps whatever it showed
                // before.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView textView;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title still shows the track_has_no_title text instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = null;
                View line = null;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream info and description follow one rule: a non-empty
                // value shows its heading, divider line and text, while null or empty hides all
                // three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the newly set text has been laid
                        // out; scrolling at once would land on the old layout.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            break;

            case 3: {
                // The item comes from pendingTrackItem, set by the context menu or restored from
                // the bundle.
                final AudioItem item = pendingTrackItem;
                if (item == null) {
                    // With no item the error runnable is posted instead of starting a lookup.
                    if (handler != null) {
                        handler.post(new Audio209681_TrackInfoErrorRunnable(this));
                    }
                } else if (item.source.isLive()) {
                    // A live stream is queried only when its uri differs from lastBadHtml;
                    // otherwise the dialog opens at once with empty stream metadata.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataLoader task = new MetadataLoader(new Audio209681_TrackResultCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    // Non-live items show the file's own tags and no stream section.
                    pendingTrackItem = item;
                    TrackInfoListener listener = new Audio209681_TrackInfoLoadListener(this, item);

                    // Assets open as a file descriptor under the playlist folder; with folder
                    // "birds" and uri "a.mp3" the path is "birds/a.mp3", and a null or empty
                    // folder leaves "a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                path = playlist.folder + "/" + item.uri;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio209681_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Non-asset local items are read by LocalInfoTask straight from their uri.
                        LocalInfoTask task = new LocalInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the item is passed to the base class.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        // The group id picks the action and the item id is the track index, as set by menu.add in
        // onCreateTrackContextMenu. Groups 1–3 map to ringtone, notification and alarm.
        int id = item.getGroupId();
        boolean consumed = true;

        switch (id) {
            case 1:
                // When the app may write system settings the flow goes straight to the storage
                // permission step; otherwise the settings permission is asked first, and
                // onActivityResult continues with the storage step.
                if (allowRingtones) {
                    if (canWriteSettings())
                        handleStoragePermission(1, itemId);
                    else
                        handleSettingsPermission(1, itemId);
                }
                break;

            case 2:
                if (allowNotifications) {
                    if (canWriteSettings())
                        handleStoragePermission(2, itemId);
                    else
                        handleSettingsPermission(2, itemId);
                }
                break;

            case 3:
                if (allowAlarms) {
                    if (canWriteSettings())
                        handleStoragePermission(3, itemId);
                    else
                        handleSettingsPermission(3, itemId);
                }
                break;

            case 4:
                // Shares the selected track's listening_to text, or the accent-colour fallback
                // when that text is empty; a missing item or playlist shows an error toast
                // instead.
                if (allowShare) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String message = listeningToText(selected);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to,
                                        AppColors.getColorName(this, accentColor));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: {
                // Stores the chosen track and shows the progress dialog, whose onPrepareDialog
                // starts the info lookup.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        selected.source.isLive();
                        pendingTrackItem = selected;
                        showDialog(3);
                    }
                }
            }
            break;

            case 11: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Only downloadable, non-live tracks are downloaded; the bound cache service
                    // is called directly, and otherwise a DOWNLOAD intent starts it. The third
                    // argument matches the AUTOPLAY extra used in the unbound case.
                    if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;

            case 12: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            case 13: {
                // A download can be cancelled only through a bound cache service; with none bound
                // the item is ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
            }
            break;

            case 14: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 16: {
                // Pause acts only when the chosen row is the current index of the playlist the
                // service is playing.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case 17: {
                // Stop uses the same check as pause, so other rows cannot stop unrelated playback.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case 18: {
                // For the current track the service seeks to 0 and the cached progress is reset;
                // for other tracks only the cached progress is reset, and only when the cache
                // service is bound.
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        updated = true;
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        updated = true;
                    }

                    // Rows show saved progress, so the list is redrawn after any reset.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            case 19: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent starts the service to do it.
                            audioCacheService.deleteCachedFile(selected.uri);
                        } else {
                            Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            default:
                consumed = super.onContextItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are ignored, so a click outside a valid row does nothing.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The group ids added here are what onContextItemSelected switches on, and the item id
        // carries the row index.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add a menu item for each possible ringtone type
            if (allowRingtones && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotifications) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarms) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the activity's playlist to the service and starts at its
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
                    intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist it moves the track itself; otherwise
                // only the local cursor moves and the list is redrawn.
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast with the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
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
                        break;
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles player broadcasts only while the service's playlist matches this one, so playback of
     * another playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.STATE");
                    intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);

                    // The STATE extra must carry an exact PlayerState name; a missing or unknown
                    // name makes valueOf throw.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops the blink and
                        // resets the position to 0:00.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updateControlVisibility(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        // Stopped resets the bar and time, shows the play button, stops blinking
                        // and blanks the title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updateControlVisibility(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updateControlVisibility(false);
                            if (blinker != null)
                                blinker.start();
                            break;

                        // Playing re-reads duration and position and restarts the once-a-second
                        // progress polling through updateSeekBar.
                        case Playing:
                            updateSeekBar();
                            updateControlVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }

                    // Rows show the playing state, so the list is redrawn after every state
                    // change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same units as the bar's maximum, which
                        // updateSeekBar sets from the service's duration.
                        int position = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.NOW_PLAYING_TEXT");

                    // An empty text shows no_track; a real text is blanked while the player is
                    // stopped and a real title is already shown.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTrackTitle(text);
                } else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title line; without a message nothing
                    // changes.
                    String text = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.ERROR_MESSAGE");
                    if (text != null)
                        setTrackTitle(text);
                }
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

            if (!"com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results of the load, expand and save requests sent by loadPlaylist, expandPlaylist
     * and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The user's modes are read before the playlist is replaced, because the loaded
                // file carries its own modes.
                Playlist.RepeatMode origRepeatMode = getRepeatMode();
                Playlist.ShuffleMode origShuffleMode = getShuffleMode();

                // Computed against the old playlist before it is replaced: the service counts as
                // playing this list when it has no playlist or its playlist matches.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Get the loaded playlist
                Playlist tempList = Audio209681_PlaylistManager.getPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = origRepeatMode;  // Restore user's repeat mode
                    playlist.shuffleMode = origShuffleMode;  // Ditto shuffle

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded playlist is written back through the manager right after
                    // it is shown.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save, since the expand request itself asked
                // the manager to save afterwards.
                Playlist.RepeatMode origRepeatMode = getRepeatMode();
                Playlist.ShuffleMode origShuffleMode = getShuffleMode();

                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Get the expanded playlist
                Playlist tempList = Audio209681_PlaylistManager.getPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = origRepeatMode;  // Restore user's repeat mode
                    playlist.shuffleMode = origShuffleMode;  // Ditto shuffle

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden whether or not the expanded playlist was available.
                hideRefreshAction();
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must carry an exact PlaylistStatus name; only
                    // ERROR_EXPANDING hides the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    // Hands a freshly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist the new one is simply handed over. Otherwise, a
        // playlist that neither equals nor matches the service's is not handed over at all.
        if (audioService != null && newPlaylist != null) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                Playlist.reset();
                if (!oldServicePlaylist.isEqualTo(playlist)) {
                    if (!oldServicePlaylist.matches(newPlaylist))
                        return;

                    // The service's own index is kept when it still points at the playing item;
                    // otherwise the playing item is searched in the new list, first as an item and
                    // then by uri. For example, old index 3 while the service now plays an item
                    // found at 5 in the new list gives index 5.
                    int index = oldServicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSameTrack(oldServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state, so rows show the right
                // play or pause status.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Runs on a background thread and reconciles cache records with the playlist and the player,
     * returning whether any record changed. Its activity field must be set before execute, and
     * cancellation is checked before each track.
     */
    final class CacheCheckTask extends AsyncTask<Void, Void, Boolean> {
        Audio209681 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoRemove = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // A playlist the service is not playing uses an empty item, so no track counts
                    // as current.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    boolean isCurrent;
                    for (int i = 0; i < len; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;

                        String url = track.uri;
                        isCurrent = track.isSameTrack(currentItem);

                        if (activity.audioCacheService.contains(url)) {
                            CacheItem item = activity.audioCacheService.getItem(url);
                            if (item.downloaded) {
                                // fileExists is true only with the cache setting on and the file
                                // present on disk; with the setting off every downloaded entry is
                                // marked not downloaded.
                                boolean fileExists = autoRemove && activity.audioCacheService != null &&
                                        url != null && url.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(url)).exists();

                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = item.state;
                            // Queued entries start downloading when auto-download is on and the
                            // track is downloadable and not live.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.source.isLive()) {
                                    activity.audioCacheService.download(track.uri, false, false);
                                }
                            } else {
                                // A PLAYING or STREAMING record left on any track other than the
                                // one now playing is reset to STOPPED.
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaying || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Make sure status icon is correct
                        if (isPlaying && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else { // audioService == null
                    // Without a service only the downloaded-file check runs, since no track can be
                    // current.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;

                        String url = track.uri;

                        if (activity.audioCacheService.contains(url)) {
                            CacheItem item = activity.audioCacheService.getItem(url);
                            if (item.downloaded) {
                                boolean fileExists = autoRemove && activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists();

                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour, and the controls keep their current background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyTheme(textColor);
    }

    private void applyTheme(int textColor) {
        // -1 picks the toolbar theme's colour; any other value is used as the colour itself.
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeBackgroundColor = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            themeBackgroundColor = textColor;
        }

        // The text colour starts equal to the background colour and is dimmed only when the
        // toolbar theme resolves.
        themeTextColor = themeBackgroundColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeTextColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeId),
                    themeBackgroundColor);
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(themeBackgroundColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(themeBackgroundColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(themeBackgroundColor);

        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(themeBackgroundColor);

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(themeBackgroundColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(themeBackgroundColor, PorterDuff.Mode.SRC_IN);

        // Set shuffle and repeat icon color
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);

        TextView timeView = findViewById(R.id.time_total);
        if (timeView != null)
            timeView.setTextColor(themeBackgroundColor);
    }

    private boolean isNewHtml(String source) {
        // False for a null source and for the uri last recorded in lastBadHtml; true for any other
        // string.
        return source != null && !source.equals(lastBadHtml);
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to read the playlist file if it is younger than maxAge milliseconds;
        // the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.action.LOAD", null,
                this, Audio209681_PlaylistManager.class);
        // The same file name is used by savePlaylist and expandPlaylist, so they read and write
        // one file.
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209681_playlist.json");
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.action.SAVE", null,
                this, Audio209681_PlaylistManager.class);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209681_playlist.json");
        // The playlist is handed over through the manager's static setter before the SAVE request
        // is started.
        Audio209681_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, which means no row is fully visible, is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            // These preferences are private to this activity and are read back by refreshList for
            // the scroll position; commit writes them synchronously.
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The player state and current track are stored only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Builds an empty playlist shell with this screen's name, modes and class; the manager
        // fills it from the four resource arrays named in the extras.
        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209681.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio209681_PlaylistManager.class);

        // Create a new dynamic playlist, don't load from file
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio209681/playlist_684964_622955_209681";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio209681_PlaylistManager.setPlaylist(playlistBuilder.build());

        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio209681_track_files);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio209681_track_titles);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio209681_track_descriptions);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio209681_track_types);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209681_playlist.json");
        // Asks the manager to write the result to the playlist file once expanding finishes.
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void showRefreshAction() {
        // Before the menu exists the request is remembered, and onCreateOptionsMenu shows progress
        // once the item is there.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The first call creates the adapter with this activity as click and menu listener;
            // later calls only swap its playlist, so rows keep their views.
            if (adapter == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio209681));
            } else {
                TrackListAdapter tlAdapter = (TrackListAdapter) adapter;
                if (tlAdapter != null)
                    tlAdapter.setPlaylist(playlist);
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                // Scrolls to the row saved by savePlaylistState, or to 0 when none was saved.
                int listIndex = pref.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play starts track 0 when the service is stopped, or paused on a different
                // playlist; the flag is then cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void updateSeekBar() {
        // Looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service is playing this playlist; otherwise it is
            // disabled and left alone.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, and positions from the service and
                    // from broadcasts share its units.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    // A position or duration of -1 shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Polling starts only while playing; progressUpdater keeps rescheduling itself
                    // each second until playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags seek, and only on this playlist's playback; updates set
                        // in code do not feed back into the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }
                });

                updateControlVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the bar and time each second and stops rescheduling once the service is no longer
     * playing; a Playing broadcast restarts it through updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Toggles the current-time label each tick while paused; callers make the label visible again
     * after stopping it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (indicatorsBlink) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                indicatorsBlink = !indicatorsBlink;
            }
        }
    });

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service instance, which is read directly here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            // A service found paused starts blinking right away.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no or an empty playlist gets this one without starting
                    // playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already plays a matching playlist, the activity adopts
                        // the service's copy so current index and state agree on both sides.
                        if (playlist.matches(servicePlaylist)) {
                            // Playlists are the same
                            // Update the local copy to keep it in sync with the service's copy
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators are redrawn from the persisted modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file.
            audioCacheService.switchCache("Audio209681_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    private void playTrack(int index) {
        // The cursor moves even if the service is missing, so the list marks the chosen track.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);

        // Playback starts only when the adapter has an item at that index and the service is
        // bound.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next update looks the title view up again.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is reused to bind, and
            // onServiceConnected then refreshes the seek bar.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                // Service Bound will call updateSeekbar() after setting the playlist
            } else {
                updateSeekBar();
            }
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata shoutcastInfo) {
        // The lookup is over, so its task and item are dropped before the dialog is shown.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // The dialog work runs in a runnable posted to handler, whichever thread calls this
            // method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // ShoutcastMetadata.empty() is compared by reference; any other object is
                    // treated as real stream data.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        ShoutcastMetadata info = shoutcastInfo;
                        // A stream song title is appended under the track title after two line
                        // separators; without one the track title stands alone.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream section lists, one per line, online or offline status,
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so those sections stay
                    // hidden and only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Reset scroll position
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** The finished lookup's task is dropped. */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /** The new track info opens at the top. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /** No item is waiting for track info any more. */
    void refreshTrackInfoDialog() {
        pendingTrackItem = null;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Return true if the device has any telephony services
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getTypeName(int type) {
        String typeName;

        // Only the alarm, notification and ringtone types have names; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private void setTrackTitle(String text) {
        statusText = text;
        // The view lookup is cached; statusText keeps the text even when no title view exists.
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private String listeningToText(AudioItem item) {
        String message = "";
        String title = "";
        String artist = "";
        String album = "";
        String year = "";

        if (item != null) {
            title = item.title;
            // With a title, any of artist, album and year are added in brackets. For example title
            // "Kutilang", artist "A", no album, year "2010" gives "Kutilang (A, 2010)"; with none
            // of the three it is just the title.
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    message = title + " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum)
                            message += ", " + album;
                        if (hasYear)
                            message += ", " + year;
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear)
                            message += ", " + year;
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = title;
                }

                // Tracks that show their URL get a space and the uri appended.
                if (item.showsUrl()) {
                    if (message.length() > 0)
                        message += " ";
                    message += item.uri;
                }
            } else {
                // Without a title the uri is used instead, or "" when it is also empty.
                String url = item.uri;
                title = "";
                if (url != null && url.length() > 0)
                    title = item.uri;
                message = title;
            }
        } else {
            message = "";
        }

        // Every result, including the empty one, is wrapped in the listening_to string.
        return getString(R.string.listening_to, message);
    }

    private void updateControlVisibility(boolean forPlaying) {
        // The pause button shows only when playing and the service is playing this playlist;
        // otherwise play shows.
        boolean isCurrent = forPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            // The local list is reshuffled only when switching to SHUFFLE; SEQUENTIAL changes just
            // the mode.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled only when no local list exists or its order
                // differs from the local one.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored under "PLAYLIST_MODE" in shared preferences that getShuffleMode reads.
        SharedPreferences prefs = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            // The service, the local playlist and the indicator all receive the new mode, and it
            // is stored under "REPEAT_MODE".
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to SEQUENTIAL when nothing is stored; a stored name that is not a
            // ShuffleMode constant makes valueOf throw.
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }

        // The playlist, service and SEQUENTIAL fallbacks are reached only when no preferences
        // object is returned.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode
            // constant makes valueOf throw.
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            // SHUFFLE uses the full control colour and keeps the current icon; other modes use the
            // shuffle icon with the dimmed colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    icon.setColorFilter(themeBackgroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            // OFF is dimmed; ONE_TRACK uses the repeat-one icon in full colour; ALL_TRACKS uses
            // the plain repeat icon in full colour.
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(themeBackgroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(themeBackgroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The toast is created once with empty text and afterwards only its text is replaced
            // before each show.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android M writing settings needs no runtime grant, so this is always true there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    private void handleSettingsPermission(final int requestCode, final int typeToSet) {
        // The action code (1 ringtone, 2 notification, 3 alarm) and the track index in the second
        // argument are kept for onActivityResult.
        pendingRequestCode = requestCode;
        pendingActionType = typeToSet;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Opens the system screen where the user can let this package
                                // write settings; its result comes back under request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jaldarel.kumpulan.suara.burung.offline"));
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling forgets the pending action, so a later
                                // result does nothing.
                                pendingRequestCode = -1;
                                pendingActionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingActionType = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the grant is checked again; if granted, the pending
        // action moves on to the storage step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingActionType != -1) {
                    handleStoragePermission(pendingRequestCode, pendingActionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingActionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The second argument carries the track index, not a ringtone type; the code 1, 2 or 3 decides
     * the type.
     */
    private void handleStoragePermission(final int requestCode, final int typeToSet) {
        pendingRequestCode = requestCode;
        pendingActionType = typeToSet;

        // Without storage permission the system dialog is requested with the same code, after an
        // explanation dialog when the platform asks for one; onRequestPermissionsResult continues
        // with that code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio209681.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingActionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingActionType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With permission already granted, the sound is set at once and the pending state
            // cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(pendingActionType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(pendingActionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(pendingActionType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingActionType = -1;
        }
    }

    /**
     * -1 means no action is waiting for a permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingActionType = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code picks the type, and the stored index picks the track; a denial does
        // nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingActionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingActionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingActionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // Pending state is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingActionType = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonCallback,
                                   DialogInterface.OnCancelListener dismissCallback) {
        // One listener serves both buttons and tells them apart by the button id; the cancel
        // listener covers back-button dismissal.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonCallback)
                .setNegativeButton(android.R.string.cancel, buttonCallback)
                .setOnCancelListener(dismissCallback)
                .create()
                .show();
    }

    private void setAsRingtone(int index, int type) {
        // External storage must be mounted; otherwise a toast naming the sound type is shown.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and shows the could-not-get-item toast.
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    // Live streams cannot be set, and ringtones need telephony; each case shows
                    // its own toast.
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
}
