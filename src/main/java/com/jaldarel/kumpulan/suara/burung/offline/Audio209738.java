/*
 * Shows a playlist of audio tracks with transport controls, kept in step with a bound player
 * (AudioService) and a bound download cache (AudioCacheService). The list is built from resource
 * arrays in onCreate or, when expandable, loaded and expanded by Audio209738_PlaylistManager,
 * whose broadcasts PlaylistManagerReceiver turns into a new list for the player. Player broadcasts
 * to AudioServiceReceiver drive the seek bar, times, play/pause buttons and blink timer, but only
 * while the player holds a matching list. Row menus start playback, sharing, downloads, track-info
 * dialogs or permission-gated ringtone requests. Bindings and receivers span onStart to onStop,
 * and shuffle and repeat modes persist in SharedPreferences.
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
import java.util.Map;

/**
 * Acts as the click listener for the music-control buttons and as the TrackListAdapter callback
 * for row taps and row context menus, so one instance handles all user input for both the list and
 * the controls.
 */
public class Audio209738 extends AndromoActivity implements View.OnClickListener,
                                                   TrackListAdapter.TrackClickListener,
                                                   TrackListAdapter.TrackMenuListener
{

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the "material" key.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

    /**
     * Ids for the managed dialogs. The wait dialog is shown first and its onPrepareDialog starts
     * the lookup; showTrackInfo later removes it and shows the info dialog, and removeDialog makes
     * the next showDialog create the wait dialog again.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Request types for ringtone, notification and alarm sounds. They double as the request codes
     * passed to ActivityCompat.requestPermissions, so onRequestPermissionsResult can switch on the
     * code to pick the RingtoneManager type.
     */
    private final static int RINGTONE_MENU = 1;
    private final static int NOTIFICATION_MENU = 2;
    private final static int ALARM_MENU = 3;

    private final static String METADATA_ALBUM = "Album";
    private final static String METADATA_ARTIST = "Artist";
    private final static String METADATA_DESCRIPTION = "Description";
    private final static String METADATA_TITLE = "Title";
    private final static String METADATA_YEAR = "Year";

    /**
     * Last toolbar swatch colour, applied as the music-controls background in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared with the no_track string to decide whether a stop or new now-playing
     * text blanks the title.
     */
    private String status;
    /**
     * Player obtained through the binder in onServiceConnected; null until then and after
     * onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * The three receivers are non-null only while registered: onStart creates and registers them,
     * onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Tracks whether cacheConnection is bound, so onStart binds at most once per stop and onStop
     * unbinds only when bound.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation of cache records; onStop cancels it so its loop stops at the next
     * item.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Restored from the TrackInfoScrollY key and reapplied after layout in onPrepareDialog, so a
     * recreated dialog reopens at the same place.
     */
    int trackInfoScrollY;               // scroll position of the track info dialog
    /**
     * Texts shown by the track-info dialog. onPrepareDialog hides a section's heading, line and
     * text whenever its string is null or empty, and all six survive recreation through the saved
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Also saved as a Parcelable; a restored value makes onCreate load the playlist with a maximum
     * age of 0.
     */
    AudioItem pendingTrack;             // track for which details are being retrieved
    /**
     * Running lookup behind the wait dialog; cancelled when that dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write from any thread is seen by the UI thread. isNewHtml treats a
     * URL equal to it as not new, and it is kept across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the resource arrays need the manager service; the list
     * then comes from Audio209738_PlaylistManager, is saved in onStop, and is reloaded or
     * re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next place that sees both a playlist and a bound player (onServiceConnected or
     * refreshTrackList) starts track 0 and clears it.
     */
    private boolean refreshPending;
    /**
     * Set while a configuration instance is being retained and cleared again in the next onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, non-null only when the options menu was built with needRefreshAction set;
     * showRefreshIndicator expands its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh indicator made before refreshMenuItem existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Cleared when the dialog's OK button is pressed or the dialog is cancelled; onPrepareDialog
     * fills the info view only while it is set.
     */
    boolean showingTrackInfo;           // true when user requested track info and we are showing it
    /**
     * This screen's list. It is compared with the player's list through matches() to tell whether
     * the player is playing these tracks, and on binding it may be replaced by the player's own
     * matching instance.
     */
    private Playlist playlist;
    private AudioCacheStore cacheInfoTask;

    /**************************************************************************************************************************************************************
     * COMPONENTS THAT ARE USED TO DISPLAY AND/OR SET ATTRIBUTES FOR UI ELEMENTS
     *************************************************************************************************************************************************************/

    private SeekBar seekBar;
    private TextView currentTimeView;         // showing the current time portion of the track
    private TextView totalTimeView;           // showing the total time of the track
    private TextView titleView;               // showing the name of the track that is currently being played (or other information)
    /**
     * Looked up lazily because the controls come from an inflated stub; updatePlayPauseButtons
     * keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means unset; onCreate replaces it with AppColors.getDefault. Its colour name fills the
     * share text when no track label is available.
     */
    int accentColor = -1;
    /**
     * Ringtone request waiting on a permission step, as a request type and a row index; -1 in both
     * means none. The two are set and cleared together.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Starting values; applyThemeColors replaces primaryColor when the toolbar theme attribute
     * resolves or a font colour is given, and derives secondaryColor from it.
     */
    private int primaryColor = 0xDFFFFFFF;          // text, primary icons and active mode indicators
    private int secondaryColor = 0xDFFFFFFF;        // inactive mode indicators

    /**
     * serviceStarting marks a bind request still waiting for onServiceConnected, so onStart does
     * not bind twice; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Gate the matching context-menu entries and their actions in onContextItemSelected;
     * shareActionVisible decides whether the toolbar share item is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Visibility the next blink tick applies to the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created without a Looper argument, so it posts to the thread that constructed the activity;
     * used to run dialog work after background lookups.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to the player. On connect it aligns this screen's list with the player's list and
     * refreshes the controls; on disconnect it only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service instance, so later calls go straight
            // to the service object.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A player already paused when the screen binds gets the blinking time at once,
            // matching the Paused broadcast handling.
            if (audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            // Aligns the two lists: a non-empty player list that matches ours is adopted so both
            // sides share one instance; an empty or missing player list is replaced by ours; a
            // non-empty list that does not match is left playing untouched.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Re-use the playlist that the service is already playing
                        playlist = servicePlaylist;
                        // Start index 0 and autoplay off, so adopting a list on binding never
                        // starts playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Rows now read the player's instance, so its current index and state show
                        // in the list.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Deferred start requested before the player was bound; it runs only once a list
                // is present.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Icons are refreshed from the stored modes after every bind, whichever list the
            // player holds.
            updateShuffleIcon(loadPlaylistMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache; on connect it points the service at this screen's cache
     * data file, so later lookups use this playlist's records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio209738_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag and cacheInfoTask are reset here; cacheService keeps its last
            // reference.
            cacheBound = false;
            cacheInfoTask = null;
        }
    };

    // Makes the current time blink while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // BlinkTimer runs this at its own interval between start() and stop(). A stop can land on
        // the invisible half, so each stop in this class is followed by forcing the time view
        // visible.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Applies the current flag and then flips it, so ticks alternate visible and
                // invisible; stop does not reset the flag, so the next blink may begin on either
                // half.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time, then reposts itself with a one-second delay only
     * while the player reports playing, so the loop ends on pause or stop and updateSeekBar starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the player has no position yet; the time text then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio209738.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, the non-empty album, artist and year follow
     * in brackets, comma separated: title "Song", album "", artist "Band", year "1999" gives "Song
     * (Band, 1999)". If showsUrl() is true, a space and the URI are appended. Without a title the
     * URI alone is used, and a null item gives "". The label is then always wrapped by the
     * listening_to string, so the result carries that text even for an empty label.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String label = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                label = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    label += " (";
                    if (hasAlbum)
                    {
                        label += album;
                        if (hasArtist)
                            label += ", "+artist;
                        if (hasYear)
                            label += ", "+year;
                    }
                    else if (hasArtist)
                    {
                        label += artist;
                        if (hasYear)
                            label += ", "+year;
                    }
                    else if (hasYear)
                    {
                        label += year;
                    }
                    label += ")";
                }
                if (item.showsUrl())
                {
                    if (label.length() > 0)
                        label += " ";
                    label += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                label = item.uri;
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Second permission step for setting a sound. The pending type and index are stored first, so
     * a permission result arriving later still knows the row. Without WRITE_EXTERNAL_STORAGE it
     * shows a rationale dialog when Android asks for one, or requests the permission directly, and
     * the result lands in onRequestPermissionsResult; with the permission it sets the sound at
     * once.
     */
    private void requestSaveToStorage(int requestType, int itemIndex)
    {
        // Can we save files to external storage?
        pendingRequestType = requestType;
        pendingRequestIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int button)
                            {
                                // showConfirmDialog hands this listener to both buttons, so the
                                // button id picks the branch; only OK keeps the pending request
                                // alive for the permission result.
                                switch (button)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, which lets
                                        // onRequestPermissionsResult pick the sound type.
                                        ActivityCompat.requestPermissions(Audio209738.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestType
                                        );
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestType);
            }
        }
        else
        {
            // Maps the request type to a RingtoneManager type; an unknown type does nothing, and
            // the pending request is cleared either way.
            switch (requestType)
            {
                case RINGTONE_MENU:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_MENU:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the allowed age
     * in milliseconds; its answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * onCreate passes 86400000 (24 hours) or 0, and onRestart passes 86400000.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.action.LOAD", null, this, Audio209738_PlaylistManager.class);
        loadIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209738_playlist.json");
        loadIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Result entry for a finished lookup, taking the track and its stream metadata. The task and
     * pending track are cleared at once, and the dialog work is posted to the handler so it runs
     * on the handler's thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    String nl = System.getProperty("line.separator");
                    // Stream details are shown only when metadata is present and is not the object
                    // returned by ShoutcastMetadata.empty(), compared by reference.
                    if (metadata != null && metadata != ShoutcastMetadata.empty())
                    {
                        // With a current song the title becomes the track title, two line breaks,
                        // then the song title, e.g. "Radio", a blank line, then "Now Playing".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title+nl+nl+metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners, then bitrate, joined with the system line
                        // separator.
                        trackInfoShoutcast = (metadata.online != 0?getString(R.string.metadata_status_online):getString(R.string.metadata_status_offline))+nl+
                                             getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)+nl+
                                             getString(R.string.metadata_peak_listeners, metadata.peakListeners)+nl+
                                             getString(R.string.metadata_max_listeners, metadata.maxListeners)+nl+
                                             getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides their sections;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info opens scrolled to the top, and the flag lets onPrepareDialog fill
                    // the view before the dialog shows.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; with lastBadHtml null every
     * non-null URL counts as new, and a null URL never does.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty URL whose cache path exists on disk.
     */
    private boolean cacheFileExists(String url)
    {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Reconciles cache records with disk contents and with the player's state on a background
     * thread, reading the enclosing activity's fields. The loop checks isCancelled on each item,
     * so a cancel from onStop stops it early, and onPostExecute redraws the rows only when some
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Enclosing activity whose playlist, services and recycler the task reads; it must be set
         * before execute.
         */
        Audio209738 activity;           // enclosing activity

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // doCleanup mirrors whether the cache is enabled, autoQueue whether queued items
                // may download on their own.
                boolean doCleanup = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the player holds another list, currentItem is the empty item and
                    // playingCurrent is false, so the player-state branch below is skipped for
                    // every row.
                    boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrent?activity.audioService.getCurrentItem():AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i=0; i<count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Has the file been deleted?
                                if (cacheItem.downloaded && !(doCleanup && activity.cacheFileExists(url)))
                                {
                                    activity.cacheService.setDownloaded(url, false);
                                    updated = true;
                                }
                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // With auto download on, a queued item starts downloading without
                                // autoplay, unless it is live or not downloadable.
                                if (autoQueue && itemStatus == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLive())
                                        activity.cacheService.download(item.uri, false, false);
                                }
                                else if (itemStatus == CacheItem.CacheState.PLAYING ||
                                        itemStatus == CacheItem.CacheState.STREAMING)
                                {
                                    // Is nothing playing?
                                    if (!playingCurrent || !isCurrent)
                                    {
                                        // A record left as playing or streaming is stopped once
                                        // the player is no longer on that track of this list.
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The player's current track in this list takes its state from the
                            // player: streaming or playing while playing, paused while paused;
                            // other states leave the record as it is.
                            if (playingCurrent && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the missing-file check runs, under the same rule as
                    // above.
                    int count = activity.playlist.size();
                    for (int i=0; i<count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            // Has the file been deleted?
                            if (activity.cacheService.contains(url) &&
                                    activity.cacheService.getItem(url).downloaded &&
                                    !(doCleanup && activity.cacheFileExists(url)))
                            {
                                activity.cacheService.setDownloaded(url, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                if (activity.cacheService == null)
                {
                }
            }
            // Boxed so onPostExecute can unbox it from the raw Object result.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            // A cancelled task never redraws the rows, even if records changed.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

    }

    /**
     * Registered in onStart for the ringtone service's result actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }

    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces this screen's
     * list, takes the stored shuffle and repeat modes, and is passed to the player; a missing
     * saved list triggers an expansion; an expansion error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Computed before the swap: true when the player has no list or holds one matching the
            // list being replaced, meaning the new list should go to the player.
            boolean playingCurrent = false;
            String action = intent.getAction();
            if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)))
                {
                    playingCurrent = true;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playlistMode = loadPlaylistMode();
                // The manager hands the list back through a static getter; null leaves the current
                // list in place.
                Playlist newPlaylist = Audio209738_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Modes come from preferences, overwriting whatever the loaded list carried,
                    // so the user's last choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // updateAudioServicePlaylist carries the player's current track over to the
                    // new list before the rows are rebuilt.
                    updateAudioServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadPlaylistMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded list is written back through the manager; the expanded path skips
                    // this because the expand request already asks the manager to save.
                    savePlaylist();
                    if (playingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused player on this list restarts the blink after the list swap.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)))
                {
                    playingCurrent = true;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playlistMode = loadPlaylistMode();
                Playlist newPlaylist = Audio209738_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    updateAudioServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadPlaylistMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (playingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Expansion finished, so the refresh indicator is collapsed whether or not a list
                // arrived.
                hideRefreshAction();
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra carries a PlaylistStatus name; only ERROR_EXPANDING changes the
                // screen, by hiding the refresh indicator.
                String s_status = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS");
                if (s_status != null)
                {
                    PlaylistStatus s = PlaylistStatus.valueOf(s_status);
                    switch (s)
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * Applies player broadcasts to the controls. Everything is ignored unless the player holds a
     * list matching this screen's, so playback started from another list leaves these controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.STATE");
                intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state))
                {
                    // Preparing already shows the pause button and resets the time to 0:00 before
                    // the first position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it already shows the no_track text.
                        if (status != null && !status.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // Playing re-reads duration and position and restarts the one-second
                        // progress loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so their icons follow the player;
                // recyclerView is expected to be set by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position comes in the SEEK_POSITION extra, 0 when missing.
                    int position = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // player is stopped and the title is not already no_track, so a stale track name
                // does not reappear after a stop.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        status != null && !status.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged.
                String error_message = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.ERROR_MESSAGE");
                if (error_message != null)
                    setTrackTitle(error_message);
            }
        }

    }

    /**
     * Row tap: negative indexes are ignored, others start playback of that row.
     */
    @Override
    public final void onTrackClick(int index)
    {
        if (index >= 0)
        {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. Each entry uses the row index as its item id and the action as
     * its group id, which is how onContextItemSelected reads them back. Track info is offered only
     * for a real item, the ringtone entry only with phone service, and the other entries follow
     * their enable flags.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio209738_activity_title);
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
        // Names of parent activities, read from a string-array resource.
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

    /**
     * Back from the system write-settings screen. The outcome is read from canWriteSettings rather
     * than resultCode; on success the pending request continues to the storage step, otherwise it
     * is dropped. super runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                // WRITE_SETTINGS granted: continue with the pending request to save the file
                if (pendingRequestType != -1 && pendingRequestIndex != -1)
                    requestSaveToStorage(pendingRequestType, pendingRequestIndex);
            }
            else
            {
                // User refused to provide write_settings permission
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches control buttons by view id. Prev and next move the player when it holds this
     * screen's list; otherwise they only move this list's current index and redraw the rows,
     * without starting playback.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int view_id = v.getId();
            if (view_id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this list to the player and asks for its current index, or 0
                    // without a list; pause and stop need a bound player and do nothing without
                    // one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", playlist != null?playlist.getCurrentIndex():0);
                    intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (view_id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (view_id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (view_id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (view_id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (view_id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between the two modes using the stored mode, not the playlist's
                // field.
                Playlist.ShuffleMode mode = loadPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (view_id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each new
                // mode in a toast.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context-menu actions. The item id carries the row index and the group id the action; an item
     * id of -1 goes straight to the base class. Handled groups return true whether or not their
     * checks let the action run.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemIndex = menuItem.getItemId();
        boolean consumed = false;
        if (itemIndex != -1)
        {
            consumed = true;
            switch (menuItem.getGroupId())
            {
                // Sound entries run the WRITE_SETTINGS step first when it is missing, then the
                // storage step, then setTrackAsSound.
                case 1:     // set as ringtone
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestSaveToStorage(RINGTONE_MENU, itemIndex);
                        else
                            requestWriteSettingsPermission(RINGTONE_MENU, itemIndex);
                    }
                    break;
                case 2:     // set as notification sound
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestSaveToStorage(NOTIFICATION_MENU, itemIndex);
                        else
                            requestWriteSettingsPermission(NOTIFICATION_MENU, itemIndex);
                    }
                    break;
                case 3:     // set as alarm sound
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestSaveToStorage(ALARM_MENU, itemIndex);
                        else
                            requestWriteSettingsPermission(ALARM_MENU, itemIndex);
                    }
                    break;
                case 4:     // share
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null)
                            {
                                // If the label were empty, the accent colour's name would fill the
                                // listening_to text instead.
                                String label = buildTrackLabel(item);
                                if (label.length() == 0)
                                    label = getString(R.string.listening_to, AppColors.getColorName(this, accentColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, label);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Track info only records the row and shows the wait dialog; onPrepareDialog
                // starts the actual lookup.
                case 6:     // track info
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            item.source.isLive();
                            pendingTrack = item;
                            showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                    break;
                // Download with autoplay, for downloadable non-live tracks. A bound cache service
                // is called directly; otherwise a DOWNLOAD intent starts it with the URI and
                // AUTOPLAY true. The third download argument takes the same value as AUTOPLAY here
                // and in the plain download case.
                case 11:    // download and play
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isDownloadable() && !item.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:    // download
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isDownloadable() && !item.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent path for it.
                case 13:    // cancel download
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:    // play track
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:    // play track
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the player's list,
                // which must match this screen's list.
                case 16:    // pause track
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:    // stop track
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewind. On the player's current track it seeks to 0 and zeroes the cached
                // progress; on any other row it only zeroes the cached progress, which needs a
                // bound cache. Rows are redrawn only when something changed.
                case 18:    // rewind track
                    if (audioService != null &&
                            playlist != null)
                    {
                        boolean doResetRecycler = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            doResetRecycler = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                                doResetRecycler = true;
                            }
                        }
                        if (doResetRecycler)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Delete goes to the bound cache directly, or through a DELETE intent when
                // unbound.
                case 19:    // delete file
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(item.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the base class.
                default:
                    consumed = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else
        {
            consumed = super.onContextItemSelected(menuItem);
        }
        return consumed;
    }

    /**
     * The music controls stub must be inflated before the buttons can be found. With
     * View.NO_ID as the inflated id, the inflated layout keeps its own ids such as
     * R.id.music_controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Controls are wired before any list exists; lookups that find no view leave that control
        // without a listener.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio209738_activity_title);

        // Add playback control UI
        ViewStub stub = findViewById(R.id.music_controls);
        // The stub may be absent from the layout; a stub that inflates to nothing is hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recyclerView is used without a null check here and in several handlers, so audio_main
        // must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        // Fixed size means adapter changes do not resize the recycler itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppColors.getDefault(this);

        // trackInfoPending marks a recreated activity that had a lookup running or the info dialog
        // open.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // Each value here was written by onSaveInstanceState under the same key.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title through setTrackTitle also restores status.
            status = savedInstanceState.getString("StatusText");
            if (status != null)
                setTrackTitle(status);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }
        // The playlist source is chosen here. If the manager is already loading or expanding,
        // nothing new starts and its broadcast will deliver the list. Otherwise an expandable list
        // is loaded through the manager (maximum age 0 when track info is involved, else
        // 86400000), and a plain list is built from the resource arrays and shown at once.
        refreshPending = false;
        if (!Audio209738_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio209738_track_types, R.array.Audio209738_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Direct build: the file, title, description and type arrays give the tracks, and
                // the stored modes are applied before build.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio209738/playlist_684964_622955_209738";
                Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this, R.array.Audio209738_track_files,
                        R.array.Audio209738_track_titles,
                        R.array.Audio209738_track_descriptions,
                        R.array.Audio209738_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadPlaylistMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        else
        {
            // A fresh start while the manager is busy still needs the flags; a recreated activity
            // got them from the bundle.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio209738_track_types, R.array.Audio209738_track_files);
            // Shows the indicator only for an expansion in progress, not for a plain load.
            if (Audio209738_PlaylistManager.isExpanding(this))
                showRefreshIndicator();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 means no font colour yet, so colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs. The info dialog clears showingTrackInfo on OK or cancel; the
     * wait dialog, when cancelled with a lookup running, stops it, forgets the track and removes
     * itself so the next request builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int button)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case DIALOG_WAIT_FOR_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Keeps the share item always visible with its icon, or removes it.
        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, storing it and replaying a
        // pending indicator; otherwise it is removed and refreshMenuItem stays null.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshIndicator();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // Only the track-info lookup is cancelled here; bindings and receivers are released in
        // onStop.
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean consumed = false;
        switch (menuItem.getItemId())
        {
            // Share text. With a player track, the now-playing text is wrapped in listening_to
            // unless it is empty or the no_track string, and the URI is appended when the item
            // shows it, after a space. Otherwise the current row's label is used. An empty result
            // falls back to the accent colour's name.
            case R.id.share:
            {
                String msg = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title == null)
                        title = "";
                    else
                    {
                        if (title.length() == 0 || title.equals(getString(R.string.no_track)))
                            title = "";
                        else
                            title = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl())
                    {
                        if (title.length() > 0)
                            title += " ";
                        title += currentItem.uri;
                    }
                    msg = title;
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    msg = buildTrackLabel(playlist.getCurrentItem());
                }
                consumed = true;
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppColors.getColorName(this, accentColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;
            }
            case R.id.stop:
                consumed = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The list scroll position is saved before re-expanding, so refreshTrackList can
            // restore it.
            case R.id.refresh:
                consumed = true;
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries count as handled only when a playlist exists; otherwise the base
            // class also sees them.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // This entry only shows a toast.
            case R.id.goto_current_track:
                consumed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
        if (!consumed)
            consumed = super.onOptionsItemSelected(menuItem);
        return consumed;
    }

    @Override
    protected void onPause()
    {
        // Saving the scroll row here lets refreshTrackList restore it next time.
        super.onPause();
        savePlaybackPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills the dialogs just before they show. For the info dialog each section is shown only
        // with non-empty text. For the wait dialog it starts the lookup that fits the track:
        // stream metadata for live items, asset metadata for bundled files, LocalInfoTask for
        // other URIs.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A null or empty title shows the track_has_no_title string.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                    else
                    {
                        textView.setText(trackInfoTitle);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out; only a
                        // shown description restores the saved offset.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                                { @Override public final void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_WAIT_FOR_TRACK_INFO)
        {
            final AudioItem item = pendingTrack;
            // With no pending track there is nothing to look up, handled at the end.
            if (item != null)
            {
                // Live items fetch stream metadata from the URI unless isNewHtml rejects it, in
                // which case the dialog opens at once with empty metadata.
                if (item.source.isLive())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingTrack = item;
                        MetadataLoader loader = new MetadataLoader(new Audio209738_TrackResultCallback(this, item));
                        trackInfoTask = loader;
                        loader.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                else
                {
                    pendingTrack = item;
                    TrackInfoListener callback = new Audio209738_TrackInfoLoadListener(this, item);
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String fileName = item.uri;
                            String folderPath = playlist != null ? playlist.folder : null;
                            // Assets open from the playlist folder: folder "sounds" and URI
                            // "a.mp3" give "sounds/a.mp3"; a null or empty folder uses the URI
                            // alone.
                            String fileSpec = folderPath != null && !"".equals(folderPath) ? folderPath+"/"+fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileSpec) });
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened clears the lookup and posts the
                            // fallback, which receives the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new Audio209738_TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Non-asset, non-live items are looked up by URI.
                        LocalInfoTask jsoupTask = new LocalInfoTask(callback);
                        trackInfoTask = jsoupTask;
                        jsoupTask.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // Nothing to retrieve: post a Runnable to get rid of the dialog.
                if (handler != null)
                {
                    handler.post(new Audio209738_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is shown; an unknown repeat mode checks OFF.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                int mode_id;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    mode_id = R.id.shuffle_mode_off;
                else
                    mode_id = R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(mode_id);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int mode_id;
                switch (repeatMode)
                {
                    case OFF:
                        mode_id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        mode_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mode_id = R.id.repeat_mode_all;
                        break;
                    default:
                        mode_id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(mode_id);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Result of the storage permission request; the request code is the sound type stored by
        // requestSaveToStorage, and the row comes from pendingRequestIndex. The pending request is
        // cleared in every case, default included.
        switch (requestCode)
        {
            case RINGTONE_MENU:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_MENU:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_MENU:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // For manager-backed lists, a status of EXPANDED re-runs the expansion and SAVED reloads
        // with a 24-hour maximum age; other statuses change nothing, and plain lists skip this.
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio209738_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration instance is being retained; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys here must match those read in onCreate. The dialog scroll is read from the live
        // view only while the info dialog is shown; otherwise no scroll value is written and
        // onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", status);
    }

    @Override
    protected void onStart()
    {
        // Binds both services with BIND_AUTO_CREATE and registers the three receivers, each
        // guarded so a repeated onStart does not bind or register twice. updateSeekBar at the end
        // refreshes the controls from whatever player reference is held.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // This intent is only used for binding; playback starts through the separate play
            // intents.
            Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding has no pending flag, only cacheBound, which becomes true on connect.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        IntentFilter audioFilter;
        if (audioReceiver == null)
        {
            audioFilter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, audioFilter);
        }
        if (ringtoneReceiver == null)
        {
            audioFilter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, audioFilter);
        }
        if (playlistReceiver == null)
        {
            audioFilter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, audioFilter);
        }
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        // Undoes onStart. An expandable list is saved unless the manager is already saving or
        // expanding. Clearing titleView and seekBar makes the next updateSeekBar look them up
        // again and refresh the title, and the refresh indicator is collapsed.
        super.onStop();
        if (playlistExpandable && !Audio209738_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink stops with the time shown, and restarts from onServiceConnected when the
        // service is bound again.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultFontColor)
    {
        // -1 means no swatch; then only the colours are reapplied with the given font colour.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(defaultFontColor);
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

    /**************************************************************************************************************************************************************
     * METHODS THAT UPDATE THE SEEKBAR CONTROLS
     *************************************************************************************************************************************************************/

    private void updateSeekBar()
    {
        // Re-finds the seek bar on each call and enables it only when the player holds this list.
        // With a track it sets the maximum to the duration, the title when titleView is unset, the
        // position (-1 shows 0) and the total time, and starts the progress loop while playing.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // The total time uses the same rule as the position: -1 shows 0:00.
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only on this list; the time text follows the
                        // thumb immediately.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // Gate used across the screen: true only when both lists exist and matches() says the
        // player holds this screen's list.
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**************************************************************************************************************************************************************
     * METHODS THAT UPDATE THE PLAY AND PAUSE BUTTONS TO REFLECT THE CURRENT PLAYER STATE
     *************************************************************************************************************************************************************/

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only while playing this list; otherwise play shows, so exactly one of the
        // two is visible.
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**************************************************************************************************************************************************************
     * METHODS THAT UPDATE THE SHUFFLE AND REPEAT BUTTONS TO REFLECT THE CURRENT MODE
     *************************************************************************************************************************************************************/

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // Active shuffle keeps the current drawable and takes the primary tint; any other mode
        // resets the drawable and takes the secondary tint.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this list and to the player's list. Turning shuffle on shuffles both,
     * except that the player's list is left alone when it already has the same order as this one.
     * The mode is committed under PLAYLIST_MODE as its enum name, read back by loadPlaylistMode,
     * and a non-empty message shows as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist))        // avoid shuffling the same playlist twice
                    audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repeat-one uses its own drawable; active modes take the primary tint, OFF and unknown modes
     * the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the player and this list, updates the icon, commits it under REPEAT_MODE
     * and shows any message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**************************************************************************************************************************************************************
     * METHODS THAT WORK WITH THE CURRENT PLAYLIST AND PLAYLIST MANAGER SERVICE
     *************************************************************************************************************************************************************/

    private Playlist.RepeatMode loadRepeatMode()
    {
        // Reads the repeat mode stored by setRepeatMode, defaulting to OFF's name when nothing is
        // stored. Without a preferences object it falls back to the playlist's mode, then the
        // player's, then OFF.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
            {
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadPlaylistMode()
    {
        // Reads the shuffle mode stored by setShuffleMode, defaulting to SEQUENTIAL's name.
        // Without a preferences object it falls back to the playlist's mode, then the player's,
        // then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            {
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Hands a new list to the player while keeping its place. If the player holds a list not equal
     * to this one, it must at least match, or the player is left untouched. The current index
     * comes from the player's list when it points at the player's item; otherwise that item is
     * searched in the new list by item, then by URI. E.g. player index -1 with its item at
     * position 4 of a list of at least five makes 4 current. Then the list goes to the player.
     */
    private void updateAudioServicePlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.reset();
                if (!audioPlaylist.isEqualTo(this.playlist))
                {
                    // A different list in the player stops here, without handing over the new
                    // list.
                    if (!audioPlaylist.matches(playlist))
                        return;
                    int audioPlaylistIndex = audioPlaylist.getCurrentIndex();
                    if (audioPlaylistIndex == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(audioPlaylistIndex), audioService.getCurrentItem()))
                    {
                        // couldn't use index to determine currently-playing track
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null)
                        {
                            audioPlaylistIndex = playlist.indexOf(audioServiceItem);
                            if (audioPlaylistIndex == -1)
                                audioPlaylistIndex = playlist.indexOfUri(audioServiceItem.uri);
                        }
                        else
                            audioPlaylistIndex = -1;
                    }
                    // An index outside the new list leaves its current index unchanged.
                    if (playlist.isValidIndex(audioPlaylistIndex))
                        playlist.setCurrentIndex(audioPlaylistIndex);
                }
                // The player's state is recorded on the list, and savePlaybackPosition later
                // stores it by name.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Starts expansion: a template list with this screen's name, class and stored modes goes to
     * the manager, and the intent names the four resource arrays and the JSON file and asks for a
     * save afterwards. The reply is a PLAYLIST_EXPANDED or ERROR broadcast, with the refresh
     * indicator shown meanwhile.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio209738_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio209738/playlist_684964_622955_209738";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadPlaylistMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        // The template is passed through a static setter, so it is set before startService.
        Audio209738_PlaylistManager.setPlaylist(builder.build());
        expandIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209738_track_files);
        expandIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209738_track_titles);
        expandIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209738_track_descriptions);
        expandIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209738_track_types);
        expandIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209738_playlist.json");
        expandIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshIndicator();
    }

    /**************************************************************************************************************************************************************
     * METHODS THAT UPDATE THE UI OF THIS ACTIVITY
     *************************************************************************************************************************************************************/

    private void applyThemeColors(int defaultFontColor)
    {
        // Tints the controls. -1 takes the primary colour from the toolbar theme when that
        // attribute resolves, else keeps the current one; any other value is used as is.
        // secondaryColor comes from ThemeUtils.getDimmedColor of the primary when the theme
        // resolves, else equals it. Shuffle and repeat start on the secondary tint, and their
        // update methods retint active modes. Locals shadow the view fields, which stay unchanged.
        if (defaultFontColor == -1)
        {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                primaryColor = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        else
        {
            primaryColor = defaultFontColor;
        }
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(primaryColor);
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(primaryColor);
    }

    private void setTrackTitle(String text)
    {
        // Stores the text in status before touching the view, so it is saved even when the title
        // view is missing.
        status = text;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        // Cached after the first lookup; while the view is absent the text is dropped.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        // Same lazy lookup as the current time; while the view is absent the text is dropped.
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void savePlaylist()
    {
        // The list is handed over statically before the SAVE intent starts, so the manager writes
        // this list to the JSON file.
        Intent saveIntent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209738.PlaylistManager.action.SAVE", null, this, Audio209738_PlaylistManager.class);
        saveIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209738_playlist.json");
        Audio209738_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    private static String getEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase()+"_event";
    }

    /**
     * Display name for a RingtoneManager type, used in toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType)
    {
        String typeName;
        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        return typeName;
    }

    /**
     * One listener serves both buttons, so it must switch on the button id; dismissing without a
     * button goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sends a track to SetRingtoneService with its folder and type. It needs mounted external
     * storage, a valid index and a non-live item; a ringtone also needs phone service, while
     * notification and alarm sounds do not. Each failure shows a toast, and the service's outcome
     * arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int itemIndex, int ringtoneType)
    {
        String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves this list to the index and asks the player to play it, but only when the adapter has
     * an item there and a player reference exists. Clearing titleView lets updateSeekBar refresh
     * the title; if the binding was lost, the same play intent binds again and onServiceConnected
     * refreshes the controls.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // TRACK_INDEX carries the tapped row's index.
            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    /**
     * Creates the adapter on first use, else swaps its list, then scrolls to the row saved by
     * savePlaybackPosition, 0 if none.
     */
    private void refreshTrackList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio209738));
            }
            else
            {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // listIndex is written by savePlaybackPosition in onPause and before a refresh.
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean playingCurrentList = playlist.matches(audioService.getPlaylist());
                // A stopped player, or one paused on another list, starts this list at track 0;
                // one playing or paused on this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList))
                    playTrackAt(0);
                refreshPending = false;
            }
        }
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so this gives true.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?Settings.System.canWrite(this):true;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having phone service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * First permission step for setting a sound. OK opens the system screen that lets this package
     * modify settings, returning through onActivityResult with the write-settings request code;
     * Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int itemIndex)
    {
        pendingRequestType = requestType;
        pendingRequestIndex = itemIndex;

        // Can we modify settings (including ringtone)?
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jaldarel.kumpulan.suara.burung.offline"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise the request is
     * remembered in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Collapses the action view when present and clears any remembered request either way.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /** Clears the finished track-info lookup. */
    void hideRefreshIndicator()
    {
        trackInfoTask = null;
    }

    /** New track info opens scrolled to the top. */
    void updateTrackInfoText()
    {
        trackInfoScrollY = 0;
    }

    /** Clears the track whose details were asked for. */
    void clearTrackInfoState()
    {
        pendingTrack = null;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playlist's player
     * state name and its current index in this activity's preferences; refreshTrackList reads
     * listIndex back.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

}
