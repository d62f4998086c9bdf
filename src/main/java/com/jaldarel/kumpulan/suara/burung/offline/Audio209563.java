/*
 * Drives an audio track-list screen: it builds or loads a playlist, shows it in a RecyclerView,
 * and sends play, pause, seek, shuffle and repeat commands to a bound AudioService through start
 * intents and direct calls. Player and playlist-manager events come back as broadcasts to inner
 * receivers, which refresh the seek bar, title, play/pause buttons and list rows. The activity's
 * playlist and the service's playlist are kept in step by matches() checks, and controls act on
 * the service only when both hold the same playlist. Binding and receiver registration happen in
 * onStart and are undone in onStop. Context-menu actions pass through write-settings and storage
 * permission steps before a track is set as a ringtone, notification or alarm sound.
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
 * context-menu listener, which is why refreshList passes this three times to TrackListAdapter.
 */
public class Audio209563 extends AndromoActivity implements android.view.View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener
{
    // Reconciles the cache state of every track with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Activity whose playlist, services and list the task reads and updates; doInBackground
         * dereferences it without a null check, so it must be set before execute.
         */
        Audio209563 activity;

        @Override
        protected final Object doInBackground(Object params[])
        {
            // Set to true whenever any cache entry is rewritten, so onPostExecute knows whether
            // the list needs redrawing.
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // A downloaded flag is kept only when this setting is on and the cached file
                // exists; if either condition fails, the flag is cleared below.
                boolean removeUnused = CacheSettings.isCacheEnabled();
                // When on, entries left in the QUEUED state are handed back to the cache service
                // for download.
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // Track states are taken from the player only when it holds this same
                    // playlist; otherwise AudioItem.empty() is what each list item is compared
                    // against.
                    boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The cancellation check on every pass lets the cancel(true) in onStop end the
                    // scan early instead of finishing the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String uri = audioitem.uri;
                            boolean isCurrent = audioitem.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheitem = activity.cacheService.getItem(uri);
                                // Example: with caching on and the file present, the flag stays;
                                // with caching off, or the file gone from disk, the entry is
                                // marked not downloaded and changed becomes true.
                                if (cacheitem.downloaded && !(removeUnused && activity.isCachedFilePresent(uri)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheitem.state;
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Live sources and items that are not downloadable stay
                                    // queued, with no download call.
                                    if (audioitem.isDownloadable() && !audioitem.source.isLive())
                                    {
                                        activity.cacheService.download(audioitem.uri, false, false);
                                    }
                                } else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrent))
                                {
                                    // A track marked playing or streaming that is not the player's
                                    // current item, or whose playlist the player does not hold, is
                                    // reset to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status is then overwritten from the live player
                            // state, so it wins over anything set above for the same uri in this
                            // pass.
                            if (playlistPlaying && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    // Streaming playback gets its own STREAMING status; any other
                                    // playback is marked PLAYING.
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if (activity.audioService.isPaused())
                                {
                                    // Paused is checked only when not playing; a stopped or
                                    // preparing player leaves the status unchanged.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a connected player, only the downloaded flags are reconciled and
                    // play states are left as stored.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String uri = audioitem.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded && !(removeUnused && activity.isCachedFilePresent(uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                // With no playlist or no cache service, nothing is compared and the list is not
                // refreshed.
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object backgroundResult)
        {
            Boolean result = (Boolean)backgroundResult;
            // The adapter is redrawn only when the scan changed something and the task was not
            // cancelled, so a scan that onStop cancelled never touches the list.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the player broadcasts registered in onStart; every event is ignored unless the
     * service holds this activity's playlist, so playback of another list does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlaylistPlaying())
            {
                if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.STATE");
                    intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
                    // The STATE extra must carry a PlayerState constant name; valueOf maps it to
                    // the branch that updates buttons, blinking and seek bar.
                    switch (AudioService.PlayerState.valueOf(state))
                    {
                    // A track about to start: show its title and the pause button, stop blinking,
                    // and zero the position before POSITION_CHANGED events arrive.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The title is cleared unless it already shows the no-track text, so that text
                    // survives a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateSeekBar reloads duration and position and restarts the one-second
                        // progress loop while playing.
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and makes the current time blink until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;

                    default:
                        break;
                    }
                    // Every state change redraws the rows so that per-row play marks follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position is in the same units as the seek bar maximum taken from
                        // getDuration, so it can be set directly and formatted for the label.
                        int position = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else
                if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no-track string; a non-empty text is
                    // blanked when the player is stopped and the title is not already the no-track
                    // string, matching the Stopped branch.
                    if (text != null && text.length() != 0)
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    } else
                    {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else
                if (!"com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED".equals(action) && "com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR".equals(action))
                {
                    // Only ERROR reaches here; TRACK_CHANGED is registered but takes no action. A
                    // null message leaves the title unchanged.
                    String message = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Handles results from Audio209563_PlaylistManager; the playlist itself is read from the
     * manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The service adopts the new playlist only when it is connected and either has no
            // playlist or holds one matching the current list; a null service clears this flag, so
            // the audioService calls guarded by it never run unconnected.
            boolean adoptPlaylist = true;
            String action = intent.getAction();
            if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    adoptPlaylist = false;
                }
                // Modes come from preferences rather than from the loaded file, so the user's
                // latest shuffle and repeat choices override what was stored with the playlist.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loaded = Audio209563_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // Runs after the field is replaced, because syncServicePlaylist compares the
                    // service's playlist with this field.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // A loaded playlist is written straight back, so the stored copy carries the
                    // current modes.
                    savePlaylist();
                    if (adoptPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // After loading, a paused service that plays this playlist brings back the
                    // blinking time display.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            } else
            if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be loaded, so it is built from the resource arrays by
                // expanding instead.
                expandPlaylist();
            } else
            if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption rule as for a loaded playlist; an expanded list is not saved here,
                // because expandPlaylist asks the manager to save after expanding.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist expanded = Audio209563_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (adoptPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner is collapsed even when no expanded playlist is available.
                hideRefreshAction();
            } else
            if (!"com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has an effect: it ends the refresh spinner that
                // expandPlaylist started.
                String status = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    private static boolean isFirstLaunch = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; receivers compare it with the no-track string, and
     * onSaveInstanceState stores it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and again on connection, so onStop
     * unbinds whenever binding was accepted, even before the callback arrived.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop so a running scan does not outlive the screen.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Values for track info dialog 2: filled by showTrackInfo, saved in onSaveInstanceState and
     * restored in onCreate so the dialog survives recreation; the scroll offset keeps the
     * description position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; non-null means a lookup is
     * in progress, and it is parcelled across recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's uri before its metadata is fetched; a live item whose uri equals
     * it gets empty metadata without a lookup.
     */
    volatile String lastErrorHtml;
    /**
     * Whether the track arrays need expanding by the playlist manager; decides between loading or
     * expanding and building the playlist directly, and gates the work in onRestart and the save
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once both the playlist and the service are ready;
     * onCreate resets it to false.
     */
    private boolean pendingScrollToTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-spinner request made before the options menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list's playlist; it may be a separate object from the service's playlist, or the very
     * same instance after onServiceConnected adopts the service copy.
     */
    private Playlist playlist;
    private AudioCacheStore pendingInfoRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Accent colour id, used only to name the colour in a fallback share text; -1 means the
     * default is resolved in onCreate.
     */
    int themeAccentId;
    /**
     * Request code of a pending sound change (1 ringtone, 2 notification, 3 alarm), or -1 when
     * nothing is pending.
     */
    private int permissionRequestCode;
    /**
     * Holds the track position that setAsSound receives once permission is granted, or -1 when
     * nothing is pending.
     */
    private int pendingSoundType;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Tint for enabled controls; inactiveColor is a dimmed form used for shuffle and repeat when
     * they are off. applyThemeColors replaces both.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceStarted marks a bind
     * already requested, so onStart does not bind twice while a connection is pending.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    /**
     * Decide which context-menu entries are added and acted on; all start true and nothing in this
     * class changes them.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Next visibility the blink runnable gives the current-time label; it flips on every tick.
     */
    private boolean pendingAnimationVisible;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the one in
     * showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinker;
    private Runnable progressUpdater;

    /**
     * Field defaults; the -1 values mean unset: no accent resolved, no pending permission request
     * and no recorded rotation.
     */
    public Audio209563()
    {
        themeAccentId = -1;
        permissionRequestCode = -1;
        pendingSoundType = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        serviceStarted = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        pendingAnimationVisible = false;
        displayRotation = -1;
        // Connection to AudioService; the binder carries a reference from which the service
        // instance is read directly.
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The service comes from serviceRef.get(); the state check right after assumes it
                // is non-null.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                serviceBound = true;
                updateSeekBar();
                if (audioService.getState() == AudioService.PlayerState.Paused)
                {
                    startBlinking();
                }
                // Reconciles playlists on connect: adopt the service's copy if it matches, or give
                // the service this playlist if it has none or an empty one.
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A non-empty service playlist that does not match is left alone, so playback
                    // of another list continues.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        // A matching service playlist replaces the local one, so both sides share
                        // one object and keep the service's current index and order.
                        if (playlist.matches(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else
                    {
                        // An empty or missing service playlist takes this one, with autoplay
                        // turned off.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    if (pendingScrollToTrack)
                    {
                        playTrackAt(0);
                        pendingScrollToTrack = false;
                    }
                }
                updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // Only the bound flag drops; audioService keeps its reference until onDestroy
                // clears it.
                serviceBound = false;
            }

        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // switchCache selects this screen's cache file by name; a different name would
                // point the cache service at a different file.
                cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheServiceBound = true;
                cacheService.switchCache("Audio209563_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheServiceBound = false;
                // A pending info request belongs to the lost connection, so it is dropped.
                pendingInfoRequest = null;
            }

        };
        // Toggles the current time label while playback is paused.
        blinker = new BlinkTimer(new Runnable() {

            @Override
            public final void run()
            {
                // The time label is looked up lazily, so ticks before it exists do nothing.
                if (currentTimeView != null)
                {
                    if (pendingAnimationVisible)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    pendingAnimationVisible = !pendingAnimationVisible;
                }
            }

        });
        // Polls the service once a second while playing: each run sets progress and label, then
        // reposts itself only if still playing, so pausing or stopping ends the loop.
        progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int position = audioService.getPosition();
                        // A position of -1 still goes to the seek bar, where setProgress clamps it
                        // to the minimum, while the label shows 0:00.
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }

        };
    }

    /**
     * Builds the share sentence for one track: the title, then album, artist and year in
     * parentheses joined by commas, then the uri if the item shows it. Example: title T, no album,
     * artist A, year Y gives "T (A, Y)", which is then placed into listening_to.
     */
    private String getShareText(AudioItem audioitem)
    {
        String text;
        if (audioitem != null)
        {
            text = audioitem.title;
            if (text != null && text.length() > 0)
            {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String year = audioitem.year;
                boolean hasAlbum;
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                } else
                {
                    hasAlbum = false;
                }
                boolean hasArtist;
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                } else
                {
                    hasArtist = false;
                }
                boolean hasYear;
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                } else
                {
                    hasYear = false;
                }
                if (hasAlbum || hasArtist || hasYear)
                {
                    String titleWithDetails = text + " (";
                    if (hasAlbum)
                    {
                        titleWithDetails = titleWithDetails + album;
                        if (hasArtist)
                        {
                            titleWithDetails = titleWithDetails + ", " + artist;
                        }
                        if (hasYear)
                        {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    } else
                    if (hasArtist)
                    {
                        titleWithDetails = titleWithDetails + artist;
                        if (hasYear)
                        {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    } else
                    if (hasYear)
                    {
                        titleWithDetails = titleWithDetails + year;
                    }
                    text = titleWithDetails + ")";
                }
                // The uri is appended only when a title exists; without a title the uri alone is
                // used.
                if (audioitem.showsUrl())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + audioitem.uri;
                }
            } else
            {
                // Untitled items fall back to their uri, and with no uri to an empty string, so
                // the text passed on is never null.
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = audioitem.uri;
                } else
                {
                    text = "";
                }
            }
        } else
        {
            text = "";
        }
        // Every case, including an empty text, is wrapped in the listening_to format.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request code and position first, because a granted permission comes back later
     * through onRequestPermissionsResult or the dialog, which read these fields. Request codes 1,
     * 2 and 3 map to sound types 1, 2 and 4, the numbers getSoundTypeName names ringtone,
     * notification and alarm.
     */
    private void checkStoragePermissionAndSetSound(int requestCode, int position)
    {
        permissionRequestCode = requestCode;
        pendingSoundType = position;
        // A result other than 0 (PERMISSION_GRANTED) means storage write access is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // After an earlier refusal the user is asked first: OK (BUTTON_POSITIVE, -1) requests
            // the permission with the stored code, while Cancel (BUTTON_NEGATIVE, -2) or a back
            // press clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        switch (which)
                        {
                        case -2:
                            permissionRequestCode = -1;
                            pendingSoundType = -1;
                            break;

                        case -1:
                            ActivityCompat.requestPermissions(Audio209563.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, permissionRequestCode);
                            break;

                        default:
                            permissionRequestCode = -1;
                            pendingSoundType = -1;
                            break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                    }

                });
            } else
            {
                // First request: the answer arrives in onRequestPermissionsResult with this
                // requestCode.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
            }
        } else
        {
            // Permission is already held: set the sound now and clear the pending pair, since no
            // callback will follow.
            switch (requestCode)
            {
            case 1:
                setAsSound(position, 1);
                break;

            case 2:
                setAsSound(position, 2);
                break;

            case 3:
                setAsSound(position, 4);
                break;

            default:
                break;
            }
            permissionRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the result returns as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. onCreate passes 86400000
     * ms (24 hours) or 0 as the maximum age.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.action.LOAD", null, this, Audio209563_PlaylistManager.class);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209563_playlist.json");
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a finished lookup: clears the in-progress markers at once and posts the dialog work
     * to the UI thread, where progress dialog 3 is removed and info dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioitem, final ShoutcastMetadata shoutcastmetadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // Shoutcast details are built only for real metadata; the shared empty()
                    // instance, compared by reference, means none was obtained.
                    if (shoutcastmetadata != null && shoutcastmetadata != ShoutcastMetadata.empty())
                    {
                        // Example: title T with song title S gives T, two line separators, then S
                        // as the dialog title.
                        if (shoutcastmetadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioitem.title + separator + separator + shoutcastmetadata.getSongTitle();
                        } else
                        {
                            trackInfoTitle = audioitem.title;
                        }
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each from its format string.
                        trackInfoShoutcast = (new StringBuilder()).append(shoutcastmetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(separator).append(getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastmetadata.currentListeners), Integer.valueOf(shoutcastmetadata.uniqueListeners))).append(separator).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastmetadata.peakListeners))).append(separator).append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastmetadata.maxListeners))).append(separator).append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastmetadata.bitrate))).toString();
                    } else
                    {
                        trackInfoTitle = audioitem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for info shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioitem.description;
                    // New info starts scrolled to the top; only a recreated dialog keeps a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses an already created dialog, so onPrepareDialog, not
                    // onCreateDialog, fills in these fields each time.
                    showDialog(2);
                    differsFromLastErrorHtml(audioitem.uri);
                }

            });
        }
    }

    /**
     * SHUFFLE only retints the current drawable; SEQUENTIAL and any other value set the shuffle
     * drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shufflemode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shufflemode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to both playlists, repaints the icon, stores the mode name under
     * PLAYLIST_MODE for getShuffleMode, and shows a toast when a message is given (menu calls pass
     * null).
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shufflemode;
            // The service copy is reshuffled only when its order differs from the local list's, so
            // when both fields hold the same object, already shuffled above, it is not shuffled
            // twice.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shufflemode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", 0);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit writes synchronously, so the next getShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF and any other value use the plain repeat drawable with the inactive tint; ONE_TRACK
     * switches to the repeat-one drawable; ALL_TRACKS uses the plain drawable with the active
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatmode)
    {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatmode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service gets the mode through its setter while the local playlist field is set directly;
     * the name is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIcon(repeatmode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", 0);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back presses and touches outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * The pause button is shown and play hidden only when playing is true and the service holds
     * this playlist; otherwise play is shown. Both views are looked up once and cached.
     */
    private void updatePlayPauseVisibility(boolean playing)
    {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False with no cache service or an empty uri; otherwise the cache service supplies the file
     * path and the file's existence on disk decides.
     */
    private boolean isCachedFilePresent(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True for any non-null value not equal to lastErrorHtml; while lastErrorHtml is null, every
     * non-null value differs.
     */
    private boolean differsFromLastErrorHtml(String html)
    {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult then continues with the storage check once the setting is granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        permissionRequestCode = requestCode;
        pendingSoundType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch (which)
                {
                case -2:
                    permissionRequestCode = -1;
                    pendingSoundType = -1;
                    break;

                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.jaldarel.kumpulan.suara.burung.offline"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    permissionRequestCode = -1;
                    pendingSoundType = -1;
                    break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                permissionRequestCode = -1;
                pendingSoundType = -1;
            }

        });
    }

    // Hands the loaded playlist to the player service, keeping the current track where the service already plays it.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // A null service or playlist does nothing.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();
                // When the service already holds the field playlist, which the receivers set to
                // newPlaylist before calling, no index needs carrying over.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service playlist that does not match the new one belongs to other
                    // playback; returning here leaves the service untouched.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is trusted only if its item is the track actually
                    // playing; otherwise the playing item is found in the new list by item, then
                    // by uri. Example: playing item at 3 in the old list and at 5 in the new one
                    // gives current index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the player state, so later saves and UI checks reflect
                // what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused, so rapid toggles replace the shown text instead of queueing
            // several toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means the active colour is derived from the toolbar theme; any other value is
     * used as given. inactiveColor starts equal to it and is dimmed when a toolbar theme exists.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                activeColor = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat are set to the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon set the tint for the actual mode the next time they run.
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid position, then not a live
     * stream and, for ringtone type 1, a phone radio. Only then is SetRingtoneService started with
     * the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int soundType)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioitem;
                if (playlist.isValidIndex(position))
                {
                    audioitem = playlist.getItem(position);
                } else
                {
                    audioitem = null;
                }
                if (audioitem != null)
                {
                    // Live streams cannot be set as a sound; the toast names the requested type
                    // through getSoundTypeName.
                    if (audioitem.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else
                    if (!hasTelephony() && soundType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playback at a list position: marks it current, gives the service this playlist with
     * autoplay off, and sends the play action with TRACK_INDEX. Needs recyclerView set; nothing is
     * sent if the adapter has no item there or the service is not connected.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter tracklistadapter = (TrackListAdapter)recyclerView.getAdapter();
        if ((tracklistadapter != null ? (AudioItem)tracklistadapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again, and
            // updateSeekBar then reloads the now-playing text.
            trackTitleView = null;
            // This bind runs only with audioService still set but unbound, after a disconnect or
            // after onStop unbound it; it reconnects with the same play intent.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, playerConnection, 1);
            } else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always returns audio_event; callers discard the value.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only 1, 2 and 4 are valid and anything else throws IllegalArgumentException, so callers must
     * pass the mapped sound type, never request code 3.
     */
    private String getSoundTypeName(int type)
    {
        String name;
        switch (type)
        {
        case 1:
            name = getString(R.string.ringtone);
            break;

        case 2:
            name = getString(R.string.notification_sound);
            break;

        case 4:
            name = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Stores the text in statusText even when the view is missing, so it is saved and restored
     * across recreation.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Seeds the manager's current playlist with a builder-made playlist carrying name, modes and
     * class name, then sends the resource array ids so the manager builds the tracks and saves
     * after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR, with the refresh spinner
     * running meanwhile.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio209563_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio209563/playlist_684964_622955_209563";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio209563_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209563_track_files);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209563_track_titles);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209563_track_descriptions);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209563_track_types);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209563_playlist.json");
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
     * the list position savePlaybackState stored under listIndex.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio209563));
            } else
            {
                TrackListAdapter tracklistadapter = (TrackListAdapter)recyclerView.getAdapter();
                if (tracklistadapter != null)
                {
                    tracklistadapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null)
            {
                int listIndex = sharedpreferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingScrollToTrack && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Starts the first track only when the player is stopped, or paused on another
                // playlist, so ongoing playback of this list is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(0);
                }
                pendingScrollToTrack = false;
            }
        }
    }

    /**
     * The preference is read first, with OFF as the stored default; the playlist, service and OFF
     * fallbacks are reached only when getSharedPreferences returns null. A stored name that is not
     * a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", 0);
        if (sharedpreferences != null)
        {
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatmode == null)
        {
            if (playlist != null)
            {
                repeatmode = playlist.repeatMode;
            } else
            if (audioService != null)
            {
                repeatmode = audioService.getRepeatMode();
            } else
            {
                repeatmode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatmode;
    }

    /**
     * Same lookup order as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", 0);
        if (sharedpreferences != null)
        {
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shufflemode == null)
        {
            if (playlist != null)
            {
                shufflemode = playlist.shuffleMode;
            } else
            if (audioService != null)
            {
                shufflemode = audioService.getShuffleMode();
            } else
            {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shufflemode;
    }

    /**
     * Records the first fully visible row (-1, when none is fully visible, becomes 0) under
     * listIndex, plus the player state and current track when a playlist exists. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The player state is stored by its enum name; currentTrack is -1 when the
                        // playlist has no current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying()
    {
        // The gate for most UI updates: true only when a service is connected and its playlist
        // matches this one.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 no special permission is needed to write system settings, so this returns
        // true there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking()
    {
        // Stopping also forces the label visible, since a blink tick may have left it hidden.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        // A null TelephonyManager counts as having telephony; otherwise any phone type other than
        // 0 (PHONE_TYPE_NONE) does.
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    /**
     * If the menu item does not exist yet, the request is deferred through startProgressWhenReady
     * and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again, since onStop drops it. It is enabled only while this
     * playlist is the service's; then maximum, position, total time and the progress loop come
     * from the service, and the change listener is attached again.
     */
    private void updateSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The maximum is the track duration, so positions from getPosition and from
                    // the user share its units and go straight to seekTo.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else
                    {
                        setTotalTimeText("0:00");
                    }
                    // Posting here starts the one-second progressUpdater loop, which keeps
                    // reposting while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; progress set from code reports fromUser as false,
                        // so POSITION_CHANGED updates never seek back into the player.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                });
                // audioService is non-null here because this branch required it.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is published through the manager's static current playlist before the intent
     * goes out, since the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.action.SAVE", null, this, Audio209563_PlaylistManager.class);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209563_playlist.json");
        Audio209563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Menu item ids carry the track position and group ids the action (1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 info), which onContextItemSelected switches on.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioitem = playlist.getItem(position);
            if (audioitem != null)
            {
                menu.setHeaderTitle(audioitem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, matching the refusal
            // in setAsSound otherwise.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio209563_activity_title);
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

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 50 is the code requestWriteSettingsPermission used; on return the setting is checked
        // again, and if granted the stored request continues to the storage permission step,
        // otherwise the pending pair is cleared.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingSoundType != -1)
                {
                    checkStoragePermissionAndSetSound(permissionRequestCode, pendingSoundType);
                }
            } else
            {
                permissionRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands this playlist to the service and asks it to start at the list's current
            // index, or 0 without a playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else
            if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else
            if (id == R.id.prev)
            {
                // With the service on this playlist, the service changes track; otherwise only the
                // local current index moves and the rows are redrawn, without starting playback.
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes, reading the stored mode rather than the playlist
                // field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else
            if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
                switch (repeatmode)
                {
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
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        // The item id is the track position set in onCreateTrackContextMenu; -1 means no position
        // and goes to the superclass.
        int itemId = menuitem.getItemId();
        boolean handled;
        if (itemId != -1)
        {
            switch (menuitem.getGroupId())
            {
            case 1:
                if (ringtoneMenuEnabled)
                {
                    // Writing system settings is needed first; when it is missing,
                    // requestWriteSettingsPermission asks, and onActivityResult resumes with
                    // checkStoragePermissionAndSetSound.
                    if (canWriteSettings())
                    {
                        checkStoragePermissionAndSetSound(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermissionAndSetSound(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermissionAndSetSound(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;

            case 4:
                if (shareMenuEnabled)
                {
                    Intent intent;
                    if (playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if (audioitem != null)
                        {
                            String shareText = getShareText(audioitem);
                            // An empty share text falls back to listening_to with the accent
                            // colour's name.
                            String text = shareText.length() == 0 ? getString(R.string.listening_to, AppColors.getColorName(this, themeAccentId)) : shareText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null)
                    {
                        // pendingTrackInfoItem is set before showDialog(3) because onPrepareDialog
                        // reads it to start the lookup.
                        audioitem.source.isLive();
                        pendingTrackInfoItem = audioitem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 11 to 19 act on the cache and player: 11 downloads with autoplay set, 12
            // without, 13 cancels, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes.
            // With no connected cache service, download and delete go as intents to
            // AudioCacheService.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null && audioitem.isDownloadable() && !audioitem.source.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioitem.uri, false, true);
                        } else
                        {
                            Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", audioitem.uri);
                            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null && audioitem.isDownloadable() && !audioitem.source.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioitem.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", audioitem.uri);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null)
                    {
                        cacheService.cancelDownload(audioitem.uri);
                    }
                }
                break;

            case 14:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop apply only when the service holds this playlist and the chosen
                // row is its current track.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean updated;
                    // Rewinding the playing track seeks the player to 0; for any other track only
                    // the progress stored in the cache is reset.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else
                    if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        updated = true;
                    } else
                    {
                        updated = false;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioitem.uri);
                            break;
                        }
                        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", audioitem.uri);
                        startService(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
            }
            // Any matched group returns true, even when its action was skipped.
            handled = true;
        } else
        {
            handled = super.onContextItemSelected(menuitem);
        }
        return handled;
    }

    /**
     * Builds the controls from a view stub, wires the buttons and creates the list, then restores
     * dialog and status state from the bundle. It then chooses how to get the playlist: ask the
     * manager to load or expand it, build it directly from resources, or, while the manager is
     * already busy, wait for its broadcast.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio209563_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls)
            // later finds the inflated LinearLayout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // recyclerView is used without null checks from here on, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeAccentId == -1)
        {
            themeAccentId = AppColors.getDefault(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null)
        {
            // restoringTrackInfo is true when the info dialog was showing or a lookup was in
            // progress.
            boolean wasShowing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastErrorHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackInfoItem != null ? true : wasShowing;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        pendingScrollToTrack = false;
        // When the manager is neither loading nor expanding, the source is decided afresh;
        // otherwise its pending broadcast will deliver the playlist.
        if (!Audio209563_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio209563_track_types, R.array.Audio209563_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A maximum age of 86400000 ms, 24 hours, is passed normally; 0 is passed when the
                // info dialog was showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else
            {
                // Tracks that need no expanding are built synchronously from the resource arrays
                // with the stored modes, and the list is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio209563/playlist_684964_622955_209563";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio209563_track_files, R.array.Audio209563_track_titles, R.array.Audio209563_track_descriptions, R.array.Audio209563_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else
        {
            if (bundle == null)
            {
                // Without a bundle the expandable flags cannot be restored, so they are computed
                // here.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio209563_track_types, R.array.Audio209563_track_files);
            }
            if (Audio209563_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 derives the colours from the toolbar theme; onToolbarSwatchReady applies its colour
        // later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 an indeterminate progress while info loads; both are
     * managed dialogs, so showDialog, removeDialog and onPrepareDialog drive them.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // OK and cancel both clear showingTrackInfo, so the dialog is not reopened after
            // recreation.
            dialog = (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }).create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling the progress dialog cancels the lookup and removes dialog 3, so a
                    // fresh one is built next time.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                // 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar.
                menuitem.setShowAsAction(2);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only while a refresh action is needed; a deferred spinner
        // request is replayed now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Drops the service reference that onStop left after unbinding; the connection callback
        // sets it again on a new bind.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        // A value of 0 lets the superclass also handle the item; the shuffle cases return 0 even
        // after acting.
        int handled;
        switch (menuitem.getItemId())
        {
        case R.id.share:
            String shareText = "";
            // With a loaded service track, the share text uses the now-playing text (unless it is
            // the no-track string) plus the uri when shown; otherwise the playlist's current item
            // is described by getShareText.
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.showsUrl())
                {
                    if (shareText.length() > 0)
                    {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + audioitem.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                shareText = getShareText(playlist.getCurrentItem());
            }
            String text = shareText.length() == 0 ? getString(R.string.listening_to, AppColors.getColorName(this, themeAccentId)) : shareText;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            handled = 1;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = 1;
            break;

        case R.id.refresh:
            // The list position is saved before expanding, so refreshList can scroll back after
            // PLAYLIST_EXPANDED.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = 1;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = 0;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = 0;
            break;

        case R.id.repeat_mode_off:
            // Repeat choices need a playlist; without one they fall through to the superclass.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = 1;
                break;
            }
            handled = 0;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = 1;
                break;
            }
            handled = 0;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = 1;
                break;
            }
            handled = 0;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = 1;
            break;

        default:
            handled = 0;
            break;
        }
        return handled != 0 || super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here makes the list position available to refreshList on the next start.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills each section, hiding its heading, line and text when the value is empty.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    } else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // the restored offset needs content to move within.
                            scrollview.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else
        if (id == 3)
        {
            // Preparing dialog 3 starts a lookup: live items use MetadataLoader on the uri, asset
            // items read an AssetFileDescriptor, and other items use LocalInfoTask. The task is
            // kept in trackInfoTask so cancelling the dialog can stop it.
            final AudioItem audioitem = pendingTrackInfoItem;
            if (audioitem != null)
            {
                if (audioitem.source.isLive())
                {
                    // A live uri equal to lastErrorHtml skips the lookup and shows the info with
                    // empty metadata.
                    if (differsFromLastErrorHtml(audioitem.uri))
                    {
                        pendingTrackInfoItem = audioitem;
                        MetadataLoader loader = new MetadataLoader(new Audio209563_TrackResultCallback(this, audioitem));
                        trackInfoTask = loader;
                        loader.execute(new String[] {
                            audioitem.uri
                        });
                    } else
                    {
                        showTrackInfo(audioitem, ShoutcastMetadata.empty());
                    }
                } else
                {
                    pendingTrackInfoItem = audioitem;
                    TrackInfoListener callback = new Audio209563_TrackInfoLoadListener(this, audioitem);
                    if (audioitem.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String uri = audioitem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty: folder f and uri a.mp3 open f/a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                            });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the in-progress markers are cleared
                            // and a fallback runnable for the item is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio209563_TrackInfoFallback(this, audioitem));
                            }
                        }
                    } else
                    {
                        LocalInfoTask localTask = new LocalInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(new String[] {
                            audioitem.uri
                        });
                    }
                }
            } else
            if (handler != null)
            {
                // With no pending item, an error runnable is posted through the handler.
                handler.post(new Audio209563_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null)
            {
                MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int checkedId;
                switch (repeatmode)
                {
                case OFF:
                    checkedId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    checkedId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem checkedItem = repeatSubmenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, and pendingSoundType supplies
        // the track position. The pending pair is cleared in every case.
        switch (requestCode)
        {
        case 1:
            // A denied permission, or an empty result array from an interrupted request, does
            // nothing.
            if (grantResults.length > 0 && grantResults[0] == 0)
            {
                setAsSound(pendingSoundType, 1);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == 0)
            {
                setAsSound(pendingSoundType, 2);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == 0)
            {
                setAsSound(pendingSoundType, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Returning to a stopped screen: if the manager last expanded the playlist it expands
        // again; if it last saved, the playlist is reloaded with a 24-hour maximum age.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio209563_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set on a configuration change and reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastErrorHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the
        // previously stored value is kept.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted blocks a second bind while an earlier one is still connecting; flag value
        // 1 is BIND_AUTO_CREATE, which creates the service if needed.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, 1);
        }
        if (!cacheServiceBound)
        {
            // The return value of bindService, not the callback, sets the flag, so onStop unbinds
            // whenever binding was accepted.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
        }
        // Receivers are registered only if absent; onStop unregisters and nulls each one, so every
        // start is paired with one stop.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentfilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209563.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentfilter);
            }
        }
        // Refreshes the controls at once, in case the service is still connected from a previous
        // start.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Playlists that need expanding are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio209563_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blink stops with the time shown, and restarts from onServiceConnected when the
        // service is bound again.
        stopBlinking();
        // Cached views are dropped so that the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
    {
        // -1 means no swatch colour; the controls background keeps its colour, but the control
        // tints are still reapplied.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout linearlayout = findViewById(R.id.music_controls);
            if (linearlayout != null)
            {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
