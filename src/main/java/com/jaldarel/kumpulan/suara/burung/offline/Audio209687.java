/*
 * Shows a bundled list of audio tracks with a control bar and drives playback through a bound
 * AudioService and per-track cache state through a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or, when expandable, loaded or expanded by the
 * Audio209687_PlaylistManager service, which answers with broadcasts that PlaylistManagerReceiver
 * turns into a new playlist, then syncs it into the audio service. Player state reaches
 * AudioServiceReceiver as broadcasts that update the seek bar, play and pause buttons, title text
 * and the blinking time label. Services are bound and receivers registered in onStart and released
 * in onStop, so the service fields can be null in between. The track context menu leads to sound
 * setting behind two permission steps, sharing, caching and a track info dialog filled by
 * background metadata tasks, while shuffle and repeat modes persist in shared preferences.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.widget.AdapterView;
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
 * The activity is its own click listener for the control buttons and the adapter's listener for
 * row clicks and row context menus, so all user input arrives through methods of this class.
 */
public class Audio209687 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * These three request codes also select the sound type in handleSetSound, whose switch tests
     * the literals 1, 2 and 3, and in onRequestPermissionsResult, so their values must stay 1, 2
     * and 3 and distinct.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission;
     * onActivityResult looks for exactly this value to resume the waiting sound request.
     */
    private static final int WRITE_SETTINGS = 50;

    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();
    private int toolbarColor;

    /**
     * Ids for the managed dialogs: showDialog with one of them reaches onCreateDialog once and
     * onPrepareDialog on every show, which is where the loading dialog starts the metadata fetch.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Bundle key for lastUrl; the string is only a key and must stay the same between saving in
     * onSaveInstanceState and reading in onCreate.
     */
    private static final String LAST_URL_KEY = "LastBad7Html";
    private static final String TRACK_INFO_VISIBLE_KEY = "ShowingTrackInfo";
    private static final String PROGRESS_INDETERMINATE_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String EXPANDABLE_PLAYLIST_KEY = "PlaylistIsExpandable";
    /**
     * -1 marks "not set yet"; onCreate replaces it with the default accent color, whose name is
     * used as share text when no track can be described.
     */
    int accentColor = -1;
    /**
     * The six trackInfo strings are the text shown in the track info dialog; showTrackInfo fills
     * them, onPrepareDialog reads them and they are saved across recreation so a reopened dialog
     * shows the same text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is in progress, and it is saved
     * as a parcelable so a recreated activity reopens the loading dialog for it.
     */
    AudioItem pendingTrack;
    /**
     * isNewUrl compares against this value; a live item whose uri equals it skips the metadata
     * fetch and shows empty metadata instead.
     */
    volatile String lastUrl;
    /**
     * True while the info dialog should be visible; cleared by its OK button or cancel, and
     * together with pendingTrack it makes onCreate ask for a fresh playlist load.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState to fill the
     * dialog and capture its scroll offset.
     */
    private View trackInfoView;
    /**
     * The running metadata task, if any; cancelled when the loading dialog is cancelled or the
     * activity is destroyed, and set to null by showTrackInfo once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Whether the refresh item stays in the options menu; true only for expandable playlists, and
     * saved so recreation keeps the menu the same.
     */
    private boolean needRefresh;
    /**
     * The list shown in the recycler; onServiceConnected may swap it for the service's own
     * instance, and the playlist broadcasts replace it with the manager's result.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Last text passed to setTitleText, kept even when no title view exists so it can be saved and
     * restored.
     */
    private String statusText;
    /**
     * Together with pendingRingtoneType this holds a sound request while the user passes
     * permission dialogs or the settings screen; -1 in either means nothing waits.
     * pendingRingtoneType actually carries the playlist position, not a ringtone type.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Null until the service connects and again after onDestroy; most handlers test it before use.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while registered, so onStart registers only when null
     * and onStop unregisters and nulls them, preventing double registration.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * normalIconColor tints the play, pause, previous and next buttons and the time and title
     * texts; activeIconColor tints the shuffle and repeat indicators in their inactive state.
     * applyToolbarColor recomputes both.
     */
    private int normalIconColor = -536870913;
    private int activeIconColor = -536870913;
    /**
     * Records a request to show the refresh spinner made before the menu item existed;
     * onCreateOptionsMenu applies it once the item is found, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    private MenuItem refreshItem;
    /**
     * serviceBound is set on connection; serviceBinding is set as soon as bindService is called,
     * so onStart does not bind a second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheStore pendingPlayTask;
    private CacheCheckTask cacheCheckTask;
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * When true, the next refreshList with a bound service, or the next service connection, starts
     * playback at track 0; onCreate clears it.
     */
    private boolean refreshPending;
    private boolean blinkVisible = false;
    /**
     * A Handler built without a looper posts to the thread that constructs the activity, the main
     * thread, so runnables posted here may touch views.
     */
    private final Handler handler = new Handler();
    private boolean retainingInstance;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int displayRotation = -1;
    /**
     * Once connected, switchCache points the cache service at this activity's own cache file, so
     * cache state is kept separately per list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // Unwraps the service from the binder's serviceRef; the cast requires
            // AudioCacheService's binder to be a ServiceBinder.
            cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio209687_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            pendingPlayTask = null;
        }
    };
    /**
     * Each timer tick toggles the current time label, so two ticks make one blink; the tick timing
     * lives inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {

            @Override
            public final void run() {
                // Before the time label has been looked up the tick does nothing; otherwise it
                // shows the label when blinkVisible is true and then flips the flag.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }

        }
    );
    /**
     * Polls the player position once a second while playing; it reposts itself only while
     * isPlaying is true, so it ends on its own when playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the bar then gets -1,
                    // which a progress bar clamps to its minimum, and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Brings the cache state of every playlist item in line with the files and the player.
    @SuppressWarnings("unused")
    final class CacheCheckTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Must be assigned before execute, since doInBackground and onPostExecute read the
         * activity's fields through it without a null check.
         */
        Audio209687 activity;

        /**
         * Runs on a worker thread. With a bound audio service it checks downloaded files and
         * reconciles each item's cache state with the player; without one it only checks
         * downloaded files. Returns true when any cache entry was changed.
         */
        @Override
        protected final Boolean doInBackground(final Object... args) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // With caching off, verifyDownloaded is false, so every entry marked downloaded is
                // cleared; for example an item downloaded earlier becomes not downloaded after
                // caching is disabled.
                boolean verifyDownloaded = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, the empty item stands in as
                    // current, so no row of this list is treated as the current track.
                    AudioItem currentItem = ( isPlaylistMatch ) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every item so onStop's cancel ends the scan
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileCheckDownloaded = verifyDownloaded && activity.hasCachedFile(url);
                                    if (!fileCheckDownloaded) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Auto download resumes queued items, skipping live sources and
                                // items that are not downloadable; a playing or streaming state
                                // left on an item that is no longer current is reset to STOPPED.
                                if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                                || status == CacheItem.CacheState.STREAMING)
                                           && ( !isPlaylistMatch || !isCurrent ))
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache state is copied from the player: STREAMING
                            // or PLAYING while playing, PAUSED when paused; a stopped player
                            // leaves it unchanged.
                            if (isPlaylistMatch && isCurrent) {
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
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileCheckDownloaded = verifyDownloaded && activity.hasCachedFile(url);
                                    if (!fileCheckDownloaded) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled, which
         * avoids redrawing after the activity stopped.
         */
        @Override
        protected final void onPostExecute(final Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    @SuppressWarnings("unused")
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    @SuppressWarnings("unused")
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Receives the manager's results for load, expand, save and error, registered in onStart, so
     * results that arrive while the activity is stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service takes the new list only if
                // it has no list or its list matches the one shown now, so a different playlist
                // already playing is left in the service.
                boolean syncPlaylists = ( audioService != null );
                if (syncPlaylists) {
                    Playlist current = audioService.getPlaylist();
                    syncPlaylists = ( current == null || current.matches(playlist) );
                }
                // The saved modes are read first and written onto the loaded list, so the user's
                // stored shuffle and repeat choice overrides what the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getCurrentPlaylist hands over the playlist the manager produced. A null result leaves
                // the current playlist, list and service untouched.
                Playlist playlistTemp = Audio209687_PlaylistManager.getCurrentPlaylist();
                if (playlistTemp != null) {
                    playlist = playlistTemp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // sync runs before refreshList so the new list already has the service's
                    // current index and player state when the adapter draws it; savePlaylist then
                    // writes it back through the manager.
                    sync(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (syncPlaylists) {
                        audioService.setPlaylist(playlist);
                        // startIndex is reset to 0 after each setPlaylist here, as it is after
                        // every other setPlaylist call in this class.
                        audioService.startIndex = 0;
                    }
                    // The seek bar is refreshed for the new list, and a paused player restarts the
                    // blinking time label, which updateSeekBar does not do by itself.
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list was found, so the list is expanded from the resource arrays
                // instead; that answer arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case except that no save is sent from here, because
                // expandPlaylist already asked the manager to save after expanding, and the
                // refresh spinner is hidden whether or not a playlist came back.
                boolean syncPlaylists = ( audioService != null );
                if (syncPlaylists) {
                    Playlist current = audioService.getPlaylist();
                    syncPlaylists = ( current == null || current.matches(playlist) );
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistTemp = Audio209687_PlaylistManager.getCurrentPlaylist();
                if (playlistTemp != null) {
                    playlist = playlistTemp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    sync(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (syncPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant; only ERROR_EXPANDING has an effect, stopping the spinner.
                String statusCode = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.STATE");
                    intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
                    // The state extra must name an AudioService.PlayerState constant; valueOf
                    // throws on null or on an unknown name.
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        // Preparing shows the now-playing text, the pause button and a zeroed,
                        // steady time display.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // On stop the title is blanked unless it already shows the no-track
                        // string, which is left in place.
                        case Stopped:
                            resetSeekBar();
                            updatePlayButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // recyclerView is set in onCreate and used here without a check; the list is
                    // redrawn after every state change so rows can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no-track string; real text while the
                    // player is stopped and the title shows something other than no-track is
                    // blanked, for example a stale title after stop.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTitleText(text);
                } else if (!"com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }

    }

    /**
     * On connection the seek bar, blinking and mode icons are brought in line with the service,
     * and the two playlists are reconciled.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // If the service holds a non-empty list that matches ours, the activity adopts the
            // service's instance so both share one current index and state; if the service holds
            // none or an empty one, it gets ours. A non-matching non-empty service list leaves
            // both as they are.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A playback request that waited for the connection is carried out now and cleared
                // so it runs once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only serviceBound is cleared; serviceBinding stays as it was, so onStart will not
            // bind again until onStop resets both.
            serviceBound = false;
        }

    };

    // Called when the activity is first created.
    @Override
    public void onCreate(final Bundle state) {
        // Views are looked up right after super.onCreate, so the layout must already be set by
        // then.
        super.onCreate(state);

        setToolbarTitle(R.string.Audio209687_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id from its own layout file.
            musicControls.setInflatedId(View.NO_ID);
            View controlsLayout = musicControls.inflate();
            if (controlsLayout == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayButtons toggles their
        // visibility on every state change; the other buttons only need a listener.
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

        // The layout must contain R.id.recycler: this and several other places use recyclerView
        // without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppColors.getDefault(this);
        }

        // Restores dialog and title state; startWhenReady is true when a track info fetch was in
        // progress or the info dialog was open.
        boolean startWhenReady = false;
        if (state != null) {
            showingTrackInfo = state.getBoolean(TRACK_INFO_VISIBLE_KEY);
            lastUrl = state.getString(LAST_URL_KEY);
            pendingTrack = state.getParcelable(TRACK_INFO_GETTING_TRACK_INFO_KEY);
            startWhenReady = ( pendingTrack != null ) || showingTrackInfo;
            trackInfoTitle = state.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = state.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = state.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = state.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = state.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = state.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = state.getBoolean(PROGRESS_INDETERMINATE_KEY);
            needRefresh = state.getBoolean(REFRESH_ACTION_KEY);
            playlistExpandable = state.getBoolean(EXPANDABLE_PLAYLIST_KEY);
        }

        refreshPending = false;
        // While the manager is still loading or expanding from a previous instance, no new request
        // is sent; its broadcast will deliver the playlist.
        boolean isLoading = Audio209687_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio209687_track_types, R.array.Audio209687_track_files
            );
            if (playlistExpandable) {
                needRefresh = true;
                // maxAge is sent as MAX_AGE_MILLISECS: 0 when the info dialog is being restored,
                // otherwise 86400000 ms, which is one day.
                long maxAge = ( showingTrackInfo || startWhenReady ) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built at once from the track resource arrays, with the
                // saved modes and this class name, and shown without waiting for any broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio209687/playlist_684964_622955_209687";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio209687_track_files, R.array.Audio209687_track_titles, R.array.Audio209687_track_descriptions, R.array.Audio209687_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start with a load in progress, expandability is still computed so the
            // refresh item appears; after recreation the restored values are kept. playlist stays
            // null until a broadcast arrives.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio209687_track_types, R.array.Audio209687_track_files
                );
                needRefresh = playlistExpandable;
            }
            // Only expansion shows the spinner; a plain load in progress does not.
            if (Audio209687_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the icon color from the toolbar theme until a real
        // toolbar swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * The refresh item is kept only when needRefresh is true; a spinner request recorded earlier
     * in progressWhenReady is applied once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // The share text prefers the service's now-playing text and shown URL, then the
            // selected playlist item, then a fallback naming the accent color; for example title
            // "Song" with a shown URL "u" gives the listening_to text for "Song" followed by " u".
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                String text = ( message.length() == 0 )
                    ? getString(R.string.listening_to, AppColors.getColorName(this, accentColor)) : message;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // Stop is sent as an intent with the service's stop action rather than a direct call;
            // without a service the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The scroll position is saved before the list is expanded again so refreshList can
            // return to it when the new list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // These two leave handled false, so super.onOptionsItemSelected also receives the item
            // after the mode has been changed.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The repeat items change the mode only when a playlist exists; otherwise they fall
            // through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // This item always shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // Play hands the whole playlist to the service and asks it to start at the
                // selected index; getCurrentIndex can be -1 when nothing is selected. Without a
                // bound service the tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass()
                    );
                    int selection = ( playlist != null ) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(
                        "com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", selection
                    );
                    intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list the step goes to the service; otherwise only
                // the local selection moves and the list is redrawn, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getPrevAction(), null, this, audioService.getClass()
                    );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast errorMessage = Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG
                    );
                    errorMessage.show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass()
                    );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast errorMessage = Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG
                    );
                    errorMessage.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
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

    @Override
    public final void onTrackClick(final int position) {
        // Negative positions, such as a row clicked while its position is unknown, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio209687_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The string "material" is passed as is to the shared parent checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list's scroll position and the player state are written to preferences each time the
        // activity leaves the front.
        savePosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(final int dominantColor, final int textColor) {
        // -1 means no dominant color was found, so the control bar keeps its background while icon
        // colors still follow textColor.
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Builds "title (artist, album, year)" with only the present parts, adds the uri when the item
     * shows URLs and wraps it in listening_to; for example title "Song", artist "Band", album
     * "Live" gives "Song (Band, Live)". Without a title the uri alone is used.
     */
    private String describeTrack(final AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ( artist != null && artist.length() > 0 );
                boolean hasAlbum = ( album != null && album.length() > 0 );
                boolean hasYear = ( year != null && year.length() > 0 );
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (item.showsUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventPrefix() {
        String className = "Audio".toLowerCase();
        return className + "_event";
    }

    /**
     * The central test for "the service is playing this activity's list"; receivers, buttons and
     * the seek bar all depend on it.
     */
    private boolean isPlayingPlaylist() {
        return ( audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist())
        );
    }

    /**
     * Below API 23 there is no write-settings permission, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true );
    }

    /**
     * Without a TelephonyManager the device is assumed to have a phone; otherwise PHONE_TYPE_NONE
     * means no phone, which hides the ringtone menu item and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            hasPhone = ( type != TelephonyManager.PHONE_TYPE_NONE );
        }
        return hasPhone;
    }

    /**
     * A file counts as cached only when the cache service is bound, the url is non-empty and the
     * file at the service's path exists.
     */
    private boolean hasCachedFile(final String url) {
        return cacheService != null && url != null && url.length() > 0
            && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Asks the manager to load the list from its JSON file; the answer is a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.action.LOAD", null, this, Audio209687_PlaylistManager.class);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209687_playlist.json");
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A fresh playlist with only name, modes and class is put in the manager's static holder
     * before the intent starts; the intent carries the resource ids to fill it from and asks the
     * manager to save afterwards. The spinner stays until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio209687_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio209687/playlist_684964_622955_209687";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio209687_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209687_track_files);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209687_track_titles);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209687_track_descriptions);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209687_track_types);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209687_playlist.json");
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Prepares a new playlist before the service receives it: if the service's list is not the one
     * shown, the new list takes the service's current track and player state, and a service list
     * that does not match the new one is left untouched.
     */
    private void sync(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.reset();
                // Callers assign playlist before calling, so here playlist is usually newPlaylist
                // itself; the index search runs only when the service's list differs from it.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // If the service's list index does not point at the track the service is
                    // playing, the track is searched in the new list by item, then by uri; for
                    // example a track at index 4 in the service list found at index 2 in the new
                    // list selects 2.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's selection as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list, or its list equals the shown one, or matches
            // the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The manager reads the playlist from its static holder, so the holder is set before the SAVE
     * intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.action.SAVE", null, this, Audio209687_PlaylistManager.class
        );
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209687_playlist.json");
        Audio209687_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, with 0 when none is fully visible; commit
            // writes synchronously so the value is there before the activity stops.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }
                    editor.commit();
                }

            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * position savePosition stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new TrackListAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio209687
                    )
                );
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int selection = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(selection);
                }
            }
            // A waiting playback request starts track 0 only if the player is stopped or is paused
            // on a different list, so a paused track of this list is not restarted.
            if (refreshPending && playlist != null && audioService != null) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || ( audioService.isPaused() && !matches )) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Both methods clear progressWhenReady once the item is handled; showRefreshAction sets it
     * when the item does not exist yet so the menu can show the spinner later.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The time label is left visible after stopping, whatever the blink phase was; nothing happens
     * before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The pause button replaces the play button only while playing and while the service plays
     * this list, so another list's playback shows play.
     */
    private void updatePlayButtons(final boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even without a title view, so the text survives recreation through
     * onSaveInstanceState.
     */
    private void setTitleText(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop clears the field. It is enabled
     * only while the service plays this list; then it gets the track's duration as maximum, the
     * current position, the total time, a once-a-second poll while playing and the user seek
     * listener.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enabled = ( audioService != null && isPlayingPlaylist());
            seekBar.setEnabled(enabled);
            if (enabled) {
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed here only when no title view is cached; playTrackAt
                    // and onStop clear the field so the next call writes the now-playing text.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // User drags always update the time label but seek the player only while
                        // the service plays this list.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String position = TimeFormatter.format(progress);
                            setCurrentTimeText(position);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                });
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // After the settings screen, a granted permission resumes the stored request through
        // handleSetSound, which moves on to the storage permission; a refusal drops it.
        if (requestCode == WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    handleSetSound(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shuffles the activity's list and the service's list. The second shuffle is skipped when
     * hasSameOrder reports both already in one order, as when the activity adopted the service's
     * own instance in onServiceConnected. Turning shuffle off only changes the mode; the order
     * stays as it is.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            boolean shuffle = true;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    shuffle = !serviceList.hasSameOrder(playlist);
                }
                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE in the shared preferences file that getShuffleMode reads, so
        // the choice survives restarts and applies to every playlist load.
        String SHUFFLE_MODE = "PLAYLIST_MODE";
        SharedPreferences preferences = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString(SHUFFLE_MODE, modeName);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * The service is told directly, the local list gets the mode, and the choice is stored under
     * REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String REPEAT_MODE = "REPEAT_MODE";
                String modeName = mode.name();
                editor.putString(REPEAT_MODE, modeName);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * The stored name defaults to OFF; valueOf throws if a stored name is not a RepeatMode
     * constant. The fallbacks to the playlist, the service and OFF run only when no preferences
     * object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        String REPEAT_KEY = "REPEAT_MODE";
        SharedPreferences preferences = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeTemp = preferences.getString(REPEAT_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeTemp);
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
     * Same rules as getRepeatMode with SEQUENTIAL as the default; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String SHUFFLE_KEY = "PLAYLIST_MODE";
        SharedPreferences preferences = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeTemp = preferences.getString(SHUFFLE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeTemp);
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
     * Each entry's item id is the row position and its group id is the action, which
     * onContextItemSelected decodes; the ringtone entry appears only on devices with a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the row position set in onCreateTrackContextMenu; INVALID_POSITION
        // goes straight to super.
        final int position = menuItem.getItemId();
        AudioItem item = null;

        boolean handled = false;
        if (position != AdapterView.INVALID_POSITION) {
            int groupId = menuItem.getGroupId();

            switch (groupId) {
                // Each sound action first needs write-settings permission: with it, handleSetSound
                // continues to the storage permission; without it, the request is stored and the
                // settings screen offered.
                case 1:  // set ringtone
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            handleSetSound(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                        }
                    }

                    handled = true;
                    break;
                case 2: // set notification sound
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            handleSetSound(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
                        }
                    }

                    handled = true;
                    break;
                case 3: // set alarm sound
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            handleSetSound(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
                        }
                    }

                    handled = true;
                    break;
                case 4: // share
                    // A missing item or playlist shows a toast and no share sheet opens.
                    if (allowShare) {
                        String message;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String description = describeTrack(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppColors.getColorName(this, accentColor));
                                }
                                message = description;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast noItem = Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                                );
                                noItem.show();
                            }
                        } else {
                            Toast noList = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            noList.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    handled = true;
                    break;
                case 6: // show track info
                    // Stores the item and opens the loading dialog; the fetch itself starts in
                    // onPrepareDialog for GETTING_TRACK_INFO_DIALOG_ID.
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            boolean isLiveStream = item.source.isLive();
                            pendingTrack = item;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }

                    handled = true;
                    break;
                // Live and non-downloadable items are skipped; a bound cache service is called
                // directly, otherwise a DOWNLOAD intent starts it, and the third download argument
                // matches the AUTOPLAY extra of that intent.
                case 11:  // cache the file
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                    "com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class
                                );
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                    }

                    handled = true;
                    break;
                // Same as group 11 but with autoplay off in both paths.
                case 12:  // download the file to internal storage
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                    "com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class
                                );
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                // Cancelling needs a bound cache service; with none the action does nothing.
                case 13:  // stop caching
                    if (playlist != null && cacheService != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }

                    handled = true;
                    break;
                case 14:  // open (play)
                    playTrackAt(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                case 15:  // Audio activity open
                    playTrackAt(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                case 16:  // pause current
                    if (audioService != null && playlist != null) {
                        boolean playerTrackMatch = playlist.matches(audioService.getPlaylist());
                        // Pause, stop and rewind act only when the service plays this playlist and
                        // the chosen row is the current track.
                        boolean currentTrackMatch = playerTrackMatch && playlist.isCurrentIndex(position);
                        if (currentTrackMatch) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass()
                            );
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;
                case 17:  // stop current
                    if (audioService != null && playlist != null) {
                        boolean playerTrackMatch = playlist.matches(audioService.getPlaylist());
                        boolean currentTrackMatch = playerTrackMatch && playlist.isCurrentIndex(position);
                        if (currentTrackMatch) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass()
                            );
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;
                // The current track of this list seeks to 0 and has its cached progress reset; any
                // other row only has its cached progress reset, which needs a bound cache service.
                // The list is redrawn when either happened.
                case 18: // jump to start
                    if (audioService != null && playlist != null) {
                        boolean serviceSpecifiedTrack = false;
                        boolean playerTrackMatch = playlist.matches(audioService.getPlaylist());
                        boolean currentTrackMatch = playerTrackMatch && playlist.isCurrentIndex(position);
                        if (currentTrackMatch) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String url = playlist.getUri(position);
                                cacheService.setProgress(url, 0);
                            }
                            serviceSpecifiedTrack = true;
                        } else if (cacheService != null) {
                            String url = playlist.getUri(position);
                            cacheService.setProgress(url, 0);
                            serviceSpecifiedTrack = true;
                        }
                        if (serviceSpecifiedTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                // A bound cache service deletes the file directly; otherwise a DELETE intent
                // starts the service to do it.
                case 19:  // delete file
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent(
                                    "com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class
                                );
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Each granted code sets the matching sound type for the position in pendingRingtoneType;
        // the pending pair is cleared afterwards in every case, granted or not.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Stores the request, then checks storage permission: granted runs the action now; otherwise
     * the system prompt appears, preceded by an explanation dialog when the system says a
     * rationale should be shown. The answer comes back through onRequestPermissionsResult.
     */
    private void handleSetSound(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowPermissionDialog = ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowPermissionDialog) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                    message,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingRequestCode, read when OK is pressed,
                                    // so the code must still be set then; cancel and dismiss clear
                                    // the stored pair.
                                    ActivityCompat.requestPermissions(
                                        Audio209687.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode
                                    );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }

                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }

                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode
                );
            }
        } else {
            // The literals match the three request-code constants; the pending pair is cleared
            // right after the sound is set.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid position, a non-live
     * item, and a phone for ringtones; each failure shows a toast naming the sound type. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(final int position, final int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast notAvailable = Toast.makeText(
                            this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG
                        );
                        notAvailable.show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast noPhone = Toast.makeText(
                            this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
                        );
                        noPhone.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast noItem = Toast.makeText(
                        this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                    );
                    noItem.show();
                }
            } else {
                Toast noPlaylist = Toast.makeText(
                    this, R.string.error_no_playlist, Toast.LENGTH_LONG
                );
                noPlaylist.show();
            }
        } else {
            Toast noStorage = Toast.makeText(
                this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG
            );
            noStorage.show();
        }
    }

    /**
     * The stored pair waits across the system settings screen opened for this package;
     * onActivityResult with WRITE_SETTINGS picks it up again.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.jaldarel.kumpulan.suara.burung.offline"));
                            startActivityForResult(settingsIntent, WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }

            },
            new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }

            }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(final int type) {
        String typeName = "";
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0; the serviceBinding flag
        // keeps a second onStart from binding while the first connection is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
            bindService(intent,
                serviceConnection,
                Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers are registered each start and removed each stop, so broadcasts sent
        // while the activity is stopped are never delivered here.
        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, intentFilter);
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

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209687.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // At this point the service is usually not connected yet, so the seek bar starts disabled
        // until onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's last status decides: EXPANDED starts a new expansion,
        // SAVED reloads with the one-day age limit, any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio209687_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running metadata task is cancelled and the service reference dropped so later
        // callbacks find nothing to use.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    private boolean isNewUrl(final String url) {
        // A null url is never new; any other url is new unless it equals lastUrl.
        boolean newUrl = ( url != null && !url.equals(lastUrl) );
        return newUrl;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            // The info dialog's OK and cancel clear showingTrackInfo, which stops onCreate and
            // onSaveInstanceState treating it as open.
            case TRACK_INFO_DIALOG_ID:  // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface inf, final int which) {
                        showingTrackInfo = false;
                    }

                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface inf) {
                        showingTrackInfo = false;
                    }

                })
                .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:  // in progress
                // An indeterminate progress dialog; cancelling it stops the fetch and removes the
                // dialog so the next showDialog builds a fresh one.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface inf) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }

                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The info dialog gets its title, or a no-title text, and for artist, album, year, the
     * trackInfoShoutcast text and description shows heading, line and text only when that field is
     * non-empty, hiding all three otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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

                            // Posted so the scroll runs after the dialog has been laid out; an
                            // immediate scroll would find no content height yet.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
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
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                // Live items fetch fresh metadata only for a new url; for the same url the dialog
                // opens with empty metadata.
                if (item.source.isLive()) {
                    if (isNewUrl(item.uri)) {
                        pendingTrack = item;
                        MetadataLoader loader = new MetadataLoader(new Audio209687_TrackResultCallback(this, item));
                        metadataTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingTrack = item;
                    TrackInfoListener infoListener = new Audio209687_TrackInfoLoadListener(this, item);
                    // Asset items are opened from the APK's assets, prefixed by the playlist
                    // folder when one is set; for example folder "sounds" and uri "a.mp3" open
                    // "sounds/a.mp3". Other items go to LocalInfoTask by uri.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
                        metadataTask = assetTask;
                        try {
                            AssetManager am = this.getAssets();
                            String folder = playlist != null ? playlist.folder : null;
                            String url = item.uri;
                            String fileName = url;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = am.openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                Runnable updateTask = new Audio209687_TrackInfoFallback(this, item);
                                handler.post(updateTask);
                            }
                        }
                    } else {
                        LocalInfoTask localTask = new LocalInfoTask(infoListener);
                        metadataTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, an error runnable is posted instead of starting any fetch.
                if (handler != null) {
                    Runnable updateTask = new Audio209687_TrackInfoErrorRunnable(this);
                    handler.post(updateTask);
                }
            }
        }
    }

    /**
     * May be called from a task callback; all view and dialog work is posted to the main-thread
     * handler, while the task and pending item are cleared at once.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            Runnable updateTask = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    String newLine = System.getProperty("line.separator");
                    String listeners = "";
                    String status = "";
                    // Empty metadata is recognised by identity with the shared empty object or by
                    // null; then only the item title and no extra text are shown.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title goes below the item title after a blank line; the
                        // status line and listener counts and bitrate form the trackInfoShoutcast
                        // text, one line each.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        status = ( metadata.online != 0 ) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);
                        listeners += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
                        listeners += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
                        listeners += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
                        listeners += getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = status + newLine + listeners;
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those rows; the scroll offset starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewUrl(item.uri);
                }
            };
            handler.post(updateTask);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is running; onCreate reads its presence as
        // "reopen the fetch".
        if (pendingTrack != null) {
            outState.putParcelable(TRACK_INFO_GETTING_TRACK_INFO_KEY, pendingTrack);
        }
        outState.putString(LAST_URL_KEY, lastUrl);
        outState.putBoolean(TRACK_INFO_VISIBLE_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only when it is showing; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(PROGRESS_INDETERMINATE_KEY, progressWhenReady);
        outState.putBoolean(REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(EXPANDABLE_PLAYLIST_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on every stop unless the manager is already saving or
        // expanding, which would write it anyway.
        if (playlistExpandable && !Audio209687_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // Unbinding and unregistering here pair with onStart; both flags are reset so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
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
        // Cached views are dropped so the next setTitleText and updateSeekBar look them up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * -1 takes the icon color from the toolbar theme, any other value is used as given; the
     * indicator color is a dimmed form of it whenever a toolbar theme is set.
     */
    private void applyToolbarColor(final int colorValue) {
        if (colorValue == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                normalIconColor = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            normalIconColor = colorValue;
        }
        activeIconColor = normalIconColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeIconColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, theme), normalIconColor);
        }
        ImageView button;
        button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(normalIconColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(normalIconColor);
        }
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(normalIconColor);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens, so the checks follow changes made with the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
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
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmed indicator color, SHUFFLE keeps the icon and
     * uses the full color, so the full color marks an active mode.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton modeindicatorButton = findViewById(R.id.indicator_shuffle);
        if (modeindicatorButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    modeindicatorButton.setImageDrawable(shuffleIcon);
                    modeindicatorButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

                    break;
                case SHUFFLE:
                    modeindicatorButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    Drawable sequentialIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    modeindicatorButton.setImageDrawable(sequentialIcon);
                    modeindicatorButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon in full color, ALL_TRACKS
     * the repeat icon in full color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView modeindicatorView = findViewById(R.id.indicator_repeat);
        if (modeindicatorView != null) {
            switch (mode) {
                case OFF:
                    Drawable offIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    modeindicatorView.setImageDrawable(offIcon);
                    modeindicatorView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ONE_TRACK:
                    Drawable oneTrackIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    modeindicatorView.setImageDrawable(oneTrackIcon);
                    modeindicatorView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ALL_TRACKS:
                    Drawable allTracksIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    modeindicatorView.setImageDrawable(allTracksIcon);
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    modeindicatorView.setColorFilter(color);
                    modeindicatorView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    Drawable defaultIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    modeindicatorView.setImageDrawable(defaultIcon);
                    modeindicatorView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Supplies the audio_main layout, which must hold the recycler, the controls stub and the ad
     * layout looked up in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * One toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0 ) {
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
     * The selection moves even without a service; playback starts only when the adapter returns an
     * item and the service is bound. Clearing titleView makes the next updateSeekBar write the new
     * now-playing text.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = ( adapter != null ) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass()
            );
            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            // If the service is not bound yet, it is bound with the play intent and the seek bar
            // waits for onServiceConnected; otherwise the seek bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

}
