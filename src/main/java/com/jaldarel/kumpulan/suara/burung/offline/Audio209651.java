/*
 * Shows an audio playlist as a list with play, pause, skip, shuffle and repeat controls, and
 * drives playback through a bound AudioService, with an AudioCacheService bound alongside for
 * download state. The playlist is built straight from resource arrays, or, when it is expandable,
 * loaded or expanded by Audio209651_PlaylistManager, which replies with broadcasts that
 * PlaylistManagerReceiver turns into the playlist field and passes to the player.
 * AudioServiceReceiver turns player broadcasts into seek bar, button, title and blinking-time
 * updates. Context-menu entries set a track as a system sound after permission steps, share it, or
 * open a track-info dialog filled by background tasks.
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
 * The activity passes itself to TrackListAdapter as the click and menu listener, so row taps
 * arrive in onTrackClick and long-presses in onCreateTrackContextMenu, while the control buttons
 * registered in onCreate arrive in onClick.
 */
public class Audio209651 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener,
            TrackListAdapter.TrackMenuListener {

    /**
     * -1 means not yet resolved; onCreate fills it from AppColors.getDefault only in that case.
     */
    int defaultColor = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which the platform calls during a
     * configuration change, and set back to false in every onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, the next onServiceConnected or refreshTrackList starts track 0. onCreate clears
     * it, and both of those paths clear it again after starting playback.
     */
    private boolean refreshPending;
    /**
     * Holds the system-sound request across the permission round trips: 1 is ringtone, 2 is
     * notification and 3 is alarm, with -1 meaning none pending. The code doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound type was asked
     * for.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting to become a system sound. It is the menu item id from
     * the context menu, and -1 means none pending.
     */
    private int pendingRequestGroup = -1;
    private static boolean firstLaunch = true;
    private int toolbarColor;
    /**
     * Static, so all instances of this screen share one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced by the stored preference at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null until onCreateOptionsMenu finds the refresh item. Spinner requests made before then are
     * remembered in startProgressWhenReady and replayed when the menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private Toast toast = null;
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Starting tint only. applyThemeColors, called at the end of onCreate, replaces both tints
     * before the controls are drawn with them.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceBinding marks a bind
     * that has been requested, so onStart and playTrackAt do not issue a second bindService call
     * while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore serviceCallback;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * These four flags gate the context-menu entries for ringtone, notification, alarm and share,
     * and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the share action stays in the options menu or is removed in
     * onCreateOptionsMenu.
     */
    private boolean shareMenuEnabled = true;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Blink phase, flipped on each tick of the blinker.
     */
    private boolean blinkOn = false;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance-state bundle and compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Display rotation captured once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created while the activity object is constructed on the main thread, so runnables posted to
     * it run on the UI thread. This lets track-info results coming from background tasks touch
     * dialogs.
     */
    private final Handler handler = new Handler();
    private CacheStateTask cacheStateTask;
    /**
     * True while the track-info dialog (id 2) is meant to be visible. It is cleared by the
     * dialog's OK and cancel handlers and saved across recreation so the dialog content can be
     * rebuilt.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * Parcelable so a recreated activity still knows a lookup was in progress.
     */
    AudioItem pendingTrackInfoItem;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener and bitrate summary built by applyTrackInfo for live streams; empty for
     * other items.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the track-info description, saved on rotation and restored by a post
     * after onPrepareDialog lays the dialog out.
     */
    int trackInfoScrollY;
    /**
     * Uri that hasChangedHtml compares against. A live item with this uri is shown without
     * fetching station metadata. Written only from the restored bundle, and read from other
     * threads, hence volatile.
     */
    volatile String lastBadHtml;

    /**
     * Connection for the player. After binding it reconciles the two playlists: if the service
     * already plays a list that matches ours, the service's instance (with its position) replaces
     * ours in the field and the adapter; if the service has no list, ours is handed to it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, so binding returns a ClassCastException here if
            // the service hands back any other binder type.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // The seek bar update runs right after the service reference is set, because
            // updateSeekBar reads audioService and isPlayingPlaylist.
            serviceBound = true;
            updateSeekBar();
            // A service found paused on connect makes the time start blinking at once, matching
            // what the Paused broadcast would do.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over resets startIndex to 0 and turns autoplay off, so
                        // setting a playlist never starts playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-start request saved earlier; it plays the first track now that a service
                // exists to play it.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Mode icons are refreshed after binding because getShuffleMode and getRepeatMode can
            // fall back to the service's modes.
            refreshModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it points the service at this screen's own
     * cache file, so download and progress state is kept per screen.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio209651_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            serviceCallback = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    // INVISIBLE rather than GONE, so the time keeps its space and the
                    // controls do not shift while it blinks.
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Self-rescheduling ticker: each run copies the player position to the seek bar and time
     * label, and reposts itself 1000 ms later only while the service reports playing. When
     * playback stops, the chain ends until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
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

    /**
     * Makes the given playlist the service's playlist while keeping the service's place in it. If
     * the service's list is this screen's list, the index is kept as is. If it only matches the
     * new list, the current index is carried over, and if it matches neither, the method returns
     * without handing anything over.
     */
    private void adoptPlaylist(final Playlist playlist) {
        if (this.audioService == null || playlist == null) {
            return;
        }
        final Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.reset();
            // Identity check against the field. When the service already holds the screen's list,
            // the index lookup is skipped and only the player state is copied.
            if (!servicePlaylist.isEqualTo(this.playlist)) {
                if (!servicePlaylist.matches(playlist)) {
                    return;
                }
                int currentIndex = servicePlaylist.getCurrentIndex();
                // The service's own current index is trusted only if it still points at the item
                // the service is actually playing. Otherwise the playing item is searched for in
                // the new list, first by item and then by uri. Example: the service plays item X,
                // which the new list holds at index 5, so 5 becomes the new current index.
                if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = playlist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = playlist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // A -1 from both lookups fails isValidIndex, so the new list keeps whatever index
                // it already had.
                if (playlist.isValidIndex(currentIndex)) {
                    playlist.setCurrentIndex(currentIndex);
                }
            }
            // Copying the state lets savePlaybackState record whether the list was playing or
            // paused.
            playlist.playerState = this.audioService.getState();
        }
        // Reached when the service had no playlist or when the lists matched. startIndex is reset
        // so the service does not jump to an old start position.
        this.audioService.setPlaylist(playlist);
        this.audioService.startIndex = 0;
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog shows in dialog 2. ShoutcastMetadata.empty() is
     * compared by reference, so only that exact instance (or null) takes the plain branch.
     */
    private void applyTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        if (info != null && info != ShoutcastMetadata.empty()) {
            // Example: title "Station" with song "Tune" gives "Station", two line separators, then
            // "Tune". An empty song title leaves just the item title.
            final String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // Five lines, each from a string resource: online or offline status (any nonzero
            // online counts as online), current and unique listeners, peak listeners, max
            // listeners and bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // rows for every item shown through this path.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Builds the share text for an item, wrapped in the listening_to string. Example: title "T",
     * artist "A", album "B", no year gives "T (A, B)". Title "T" with only a year "Y" gives "T
     * (Y)". If showsUrl is true, a space and the uri follow. A null item gives the wrapper around
     * an empty string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part appears only when at least one of artist, album or year
                // is non-empty, and the parts are joined with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear) {
                    String titleWithDetails = text + " (";
                    if (hasArtist) {
                        titleWithDetails = titleWithDetails + artist;
                        if (hasAlbum) {
                            titleWithDetails = titleWithDetails + ", " + album;
                        }
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    } else if (hasAlbum) {
                        titleWithDetails = titleWithDetails + album;
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    } else if (hasYear) {
                        titleWithDetails = titleWithDetails + year;
                    }
                    text = titleWithDetails + ")";
                }
                if (item.showsUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // With no title, the uri alone is used, whether or not showsUrl is set, and an
                // empty uri gives an empty string.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Below API 23 the write-settings right is granted at install time, so no runtime check is
     * made. From 23 on, Settings.System.canWrite reports whether the user has allowed it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays. A shell
     * playlist holding name, modes and owning class is placed in the manager's static slot first,
     * then the EXPAND intent carries the array ids and the file to save into. The spinner started
     * here is stopped when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio209651_PlaylistManager.class);
        final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Audio209651/playlist_684964_622955_209651";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio209651_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio209651_track_files);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio209651_track_titles);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio209651_track_descriptions);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio209651_track_types);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME",
                "Audio209651_playlist.json");
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    private static String getAnalyticsEventKey() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the saved repeat mode from a named preferences file, kept apart from the per-activity
     * preferences that hold the list position. An absent key gives OFF. Enum.valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Fallback order when no mode was read: the local playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key, with SEQUENTIAL as default and
     * final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", 0);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Maps a sound type to its display name for error toasts. requestSaveAction and
     * onRequestPermissionsResult translate request codes 1, 2 and 3 into types 1, 2 and 4. Any
     * other value throws.
     */
    private String getSoundTypeName(final int type) {
        String name;
        switch (type) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * True only for a non-null value that differs from lastBadHtml, so a null uri always counts
     * as unchanged.
     */
    private boolean hasChangedHtml(final String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Phone type 0 is the platform's
        // value for a device without a phone radio, which is what hides the ringtone entry and
        // blocks setting a ringtone.
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * A uri is cached only when the cache service is bound and the file at the path the service
     * maps it to exists on disk. An unbound service or an empty uri gives false.
     */
    private boolean isCachedFile(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * True when the service's playlist matches this screen's list. Controls and broadcasts are
     * ignored unless this holds, so another screen's playback does not drive this screen's UI.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Starts playback of one track. The local current index moves first, then the playlist is
     * handed to the service and a play intent carries the index. If the adapter has no item at
     * that index or no service is bound, only the index changes.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next updateSeekBar fetch the now-playing
            // text, since it sets the title only when this view is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Binds with the play intent when no connection exists yet; flag 1 creates the
                // service if needed. onServiceConnected then updates the seek bar.
                this.bindService(intent, this.serviceConnection, 1);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void refreshModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Builds the adapter on first use and later just swaps its playlist, then scrolls back to the
     * row saved as "listIndex" by savePlaybackState (0 if none). A pending auto-start plays track
     * 0 when the player is idle.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist,
                        R.layout.audio_list_row_audio209651));
            } else {
                final TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                final boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
                // Reads as stopped, or paused on a different list. Example: the service is paused
                // on this same list, so nothing restarts, while a pause on another screen's list
                // starts track 0 here.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrackAt(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Second step of setting a system sound: needs external storage write permission. When it is
     * not granted (0 is the granted value), the user either sees a rationale dialog first or gets
     * the system prompt directly, and the answer arrives in onRequestPermissionsResult under
     * pendingRequestCode. When it is already granted, the sound is set now and the pending pair
     * cleared.
     */
    private void requestSaveAction(final int pendingRequestCode, final int pendingRequestGroup) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestGroup = pendingRequestGroup;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showChoiceDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // showChoiceDialog wires this listener to both buttons: -1 is the positive
                        // (OK) button, which opens the system prompt, and -2 the negative one,
                        // which drops the request.
                        switch (which) {
                            case -2:
                                Audio209651.this.pendingRequestCode = -1;
                                Audio209651.this.pendingRequestGroup = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio209651.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio209651.this.pendingRequestCode);
                                break;
                            default:
                                Audio209651.this.pendingRequestCode = -1;
                                Audio209651.this.pendingRequestGroup = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio209651.this.pendingRequestCode = -1;
                        Audio209651.this.pendingRequestGroup = -1;
                    }
                });
            }
            else {
                // The system prompt's result comes back to onRequestPermissionsResult with this
                // request code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // Request code to sound type mapping: 1 gives type 1, 2 gives type 2, 3 gives type 4.
            switch (pendingRequestCode) {
                case 1:
                    this.setSystemSound(pendingRequestGroup, 1);
                    break;
                case 2:
                    this.setSystemSound(pendingRequestGroup, 2);
                    break;
                case 3:
                    this.setSystemSound(pendingRequestGroup, 4);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRequestGroup = -1;
        }
    }

    /**
     * First step when the app may not change system settings: a dialog explains the need, and OK
     * opens the system write-settings screen for this package under request code 50.
     * onActivityResult then continues with requestSaveAction if the right was given. Cancel, back
     * or dismiss clears the pending request.
     */
    private void requestWriteSettings(final int pendingRequestCode, final int pendingRequestGroup) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestGroup = pendingRequestGroup;
        this.showChoiceDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2:
                        Audio209651.this.pendingRequestCode = -1;
                        Audio209651.this.pendingRequestGroup = -1;
                        break;
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.jaldarel.kumpulan.suara.burung.offline"));
                        Audio209651.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        Audio209651.this.pendingRequestCode = -1;
                        Audio209651.this.pendingRequestGroup = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio209651.this.pendingRequestCode = -1;
                Audio209651.this.pendingRequestGroup = -1;
            }
        });
    }

    /**
     * Looks the seek bar up if it was cleared by onStop, so a Stopped broadcast still resets it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Saves the first fully visible row so refreshTrackList can scroll back. When no row is fully
     * visible, the position reported is -1 and 0 is saved instead. commit writes synchronously, so
     * the value is on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Sends the playlist to the manager service for saving to the JSON file. The list itself
     * travels through the manager's static setter; the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.action.SAVE", null, this, Audio209651_PlaylistManager.class);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209651_playlist.json");
        Audio209651_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The view is looked up lazily because onStop does not clear it but the controls stub may
     * inflate late. A missing view makes the call do nothing.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local list, the icon and the
     * saved preference. A null or empty message skips the toast, which the options-menu path uses.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on the local list and on the service's list. Turning shuffle on
     * reorders the local list, and reorders the service's list only when it does not already have
     * the same order as the local one, so a list shared by both is not shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(mode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Final step of setting a system sound. Checks in order: external storage mounted, playlist
     * present, index valid, item not a live stream, and for ringtones a telephony radio. Each
     * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setSystemSound(final int index, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up lazily like the current-time view; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Always records the text, even if no title view exists yet, so it can be saved and restored.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * The same click listener serves OK and Cancel; callers tell them apart by the which argument.
     * Back or outside touch goes to the cancel listener.
     */
    private void showChoiceDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * One Toast is reused, so a new message replaces the one showing rather than queueing behind
     * it. Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // The track-info helpers' steps: the finished lookup, the dialog's scroll and the pending item.
    static void resetTrackInfo(final Audio209651 a) {
        a.trackInfoTask = null;
    }

    static void refreshTrackInfoViews(final Audio209651 a) {
        a.trackInfoScrollY = 0;
    }

    static void prepareTrackInfoDialog(final Audio209651 a) {
        a.pendingTrackInfoItem = null;
    }

    /**
     * Ends a track-info lookup: the task and pending item are cleared at once, and the dialog work
     * is posted to the main-thread handler so it can be called from background results. The
     * progress dialog 3 is discarded before dialog 2 opens at the top of its scroll.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio209651.this.removeDialog(3);
                    Audio209651.this.applyTrackInfo(item, info);
                    Audio209651.this.trackInfoScrollY = 0;
                    Audio209651.this.showingTrackInfo = true;
                    Audio209651.this.showDialog(2);
                    Audio209651.this.hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Blinking is the paused-state cue on the current-time label.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Asks the manager service to load the saved playlist JSON, passing the accepted age in
     * milliseconds. 86400000 ms is 24 hours. A PLAYLIST_NOT_LOADED reply makes the receiver expand
     * the playlist from the resources instead.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.action.LOAD",
                null, this, Audio209651_PlaylistManager.class);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME",
                "Audio209651_playlist.json");
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The spinner is the refresh item's expanded action view. If the options menu does not exist
     * yet, the request is remembered and onCreateOptionsMenu starts the spinner once the item is
     * found.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Leaves the label visible whatever phase the blink was in. Nothing happens if the time view
     * was never found.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also clears any remembered request, so a menu built later does not start a spinner.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Computes the tints and applies them to the controls. A color of -1 means use the toolbar
     * theme's color. The dimmed inactive tint goes to the shuffle and repeat indicators, and
     * updateShuffleIcon and updateRepeatIcon switch them to the active tint when a mode is on.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeTint = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.activeTint = color;
        }
        this.inactiveTint = this.activeTint;
        final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveTint = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeId), this.activeTint);
        }
        final ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeTint);
        }
        final TextView currentView = this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeTint);
        }
        final ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeTint);
        }
    }

    /**
     * The pause button replaces play only when the service is playing and playing this screen's
     * list; any other case shows play.
     */
    private void updatePlayButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the active tint,
     * and ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Syncs the seek bar with the service. It is enabled only while the service plays this list.
     * With a track loaded, max is the duration and progress the position, with -1 shown as "0:00",
     * and the progress ticker starts if playing. The title is filled only when no title view is
     * cached.
     */
    private void updateSeekBar() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Replaced on every call, and only user drags (fromUser) reach the service, so the
                // setProgress calls from the ticker and broadcasts do not trigger seeks. A drag
                // while another list is playing only moves the label.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio209651.this.audioService != null) {
                            if (Audio209651.this.isPlayingPlaylist()) {
                                Audio209651.this.audioService.seekTo(progress);
                            }
                            Audio209651.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {}
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint; other modes reset
     * the icon and dim it.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Negative indices, such as a row no longer bound to a position, are ignored.
     */
    @Override
    public final void onTrackClick(final int index) {
        if (index >= 0) {
            this.playTrackAt(index);
            getAnalyticsEventKey();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Item ids carry the playlist index and group ids the action: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected switches on the group. Example: a
     * long-press on row 7 with telephony gives (group 1, id 7), which later calls
     * requestSaveAction(1, 7) or requestWriteSettings(1, 7).
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio209651_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio209651.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen. If the right is now granted and a
     * request is pending, the flow moves on to the storage-permission step; otherwise the pending
     * pair is cleared.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestGroup != -1) {
                    this.requestSaveAction(this.pendingRequestCode, this.pendingRequestGroup);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRequestGroup = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the list to the service and starts the current index (0 without a playlist).
     * Pause and stop go straight to the service. Prev and next ask the service when it plays this
     * list; otherwise they only move the local index and redraw the rows. Shuffle toggles and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventKey();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context-menu actions by group id, with the item id as the playlist index. Groups
     * 1 to 3 go through the write-settings step when needed, then the storage step, and end in
     * setSystemSound. Groups 11 to 19 are download, play, pause, stop, rewind and delete actions.
     * An item id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSaveAction(1, itemId);
                        break;
                    }
                    this.requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSaveAction(2, itemId);
                        break;
                    }
                    this.requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSaveAction(3, itemId);
                        break;
                    }
                    this.requestWriteSettings(3, itemId);
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppColors.getColorName(this, this.defaultColor));
                            }
                            // Shares plain text with any app that accepts ACTION_SEND.
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.source.isLive();
                        // The lookup itself starts in onPrepareDialog for dialog 3, which reads
                        // this pending item.
                        this.pendingTrackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            // 11 downloads with autoplay and 12 without, both for downloadable, non-live items.
            // Without a bound cache service, an intent carrying the uri and autoplay flag is
            // started instead.
            case 11:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, true);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", true);
                            this.startService(downloadIntent);
                        }
                        getAnalyticsEventKey();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, false);
                            break;
                        }
                        final Intent downloadIntent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
                this.playTrackAt(itemId);
                getAnalyticsEventKey();
                this.getActivityTitleForAnalytics();
                break;
            case 15:
                this.playTrackAt(itemId);
                getAnalyticsEventKey();
                this.getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only on the row that is current in the list the service
            // is playing; other rows are ignored.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Rewind: for the current track the player seeks to 0, and in all cases with a cache
            // service the stored progress for the uri is reset. Rows redraw only when something
            // changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else {
                        changed = false;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly through the bound service, or through a DELETE
            // intent when it is unbound.
            case 19:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.uri);
                            break;
                        }
                        final Intent deleteIntent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the screen in a fixed order: inflate the controls, wire buttons and list, restore
     * saved state, then pick the playlist source. If the manager service is busy, this waits for
     * its broadcast. If the list is expandable, a load is started; otherwise the list is built
     * from resources and shown at once.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio209651_activity_title);
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = AppColors.getDefault(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            final boolean showing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            // True when a lookup or the info dialog was in progress before recreation.
            trackInfoPending = this.pendingTrackInfoItem != null ? true : showing;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        this.refreshPending = false;
        if (!Audio209651_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio209651_track_types, R.array.Audio209651_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A fresh screen accepts a saved list up to 86400000 ms (24 hours) old; with track
                // info in progress the age passed is 0.
                this.startPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // Built from the resource arrays directly, with the saved shuffle and repeat
                // modes, and shown without waiting for any service.
                final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Audio209651/playlist_684964_622955_209651";
                final Playlist.PlaylistBuilder withTracks = expander.withTracks(this,
                        R.array.Audio209651_track_files,
                        R.array.Audio209651_track_titles,
                        R.array.Audio209651_track_descriptions,
                        R.array.Audio209651_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.className = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshTrackList();
            }
        }
        else {
            // Manager busy: a fresh start still works out whether the refresh action is needed,
            // while a restored start keeps the bundle values. The spinner resumes if an expansion
            // is running.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio209651_track_types, R.array.Audio209651_track_files);
            }
            if (Audio209651_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // Stream 3 is the platform's music stream, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info sheet; its view is kept in trackInfoView so onPrepareDialog can
     * fill it. OK and cancel both mark it closed. Dialog 3 is the indeterminate "getting info"
     * spinner; cancelling it stops the running task and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio209651.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio209651.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio209651.this.trackInfoTask != null) {
                            Audio209651.this.trackInfoTask.cancel(true);
                            Audio209651.this.trackInfoTask = null;
                            Audio209651.this.pendingTrackInfoItem = null;
                            Audio209651.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with the share icon, or removed entirely when
        // sharing is off.
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed starts here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancelling the lookup means AsyncTask calls onCancelled instead of onPostExecute, so no
     * result reaches this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Handles options items; unhandled ones fall through to the superclass. Share prefers the
     * service's now-playing text unless it is the no_track string, adding the uri for items that
     * show it, then the local current item, then a colour-name fallback. Shuffle items report
     * unhandled after acting, so the superclass also sees them. Refresh saves the list position
     * and expands again.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        int handled;
        if (itemId != R.id.share) {
            if (itemId != R.id.stop) {
                if (itemId != R.id.shuffle_mode_on) {
                    if (itemId != R.id.shuffle_mode_off) {
                        if (itemId != R.id.repeat_mode_off) {
                            if (itemId != R.id.repeat_mode_single) {
                                if (itemId != R.id.repeat_mode_all) {
                                    if (itemId != R.id.goto_current_track) {
                                        if (itemId != R.id.refresh) {
                                            handled = 0;
                                        }
                                        else {
                                            this.savePlaybackState();
                                            this.expandPlaylist();
                                            getAnalyticsEventKey();
                                            this.getActivityTitleForAnalytics();
                                            handled = 1;
                                        }
                                    }
                                    else {
                                        // This entry always answers with the no_current_track
                                        // toast.
                                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                                        handled = 1;
                                    }
                                }
                                else {
                                    if (this.playlist != null) {
                                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                                        handled = 1;
                                    }
                                    else {
                                        handled = 0;
                                    }
                                }
                            }
                            else if (this.playlist != null) {
                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                                handled = 1;
                            }
                            else {
                                handled = 0;
                            }
                        }
                        else if (this.playlist != null) {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                            handled = 1;
                        }
                        else {
                            handled = 0;
                        }
                    }
                    else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                        handled = 0;
                    }
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = 0;
                }
            }
            else {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
            }
        }
        else {
            String shareText = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
                final String currentTitle = this.audioService.getNowPlayingText();
                if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                    shareText = this.getString(R.string.listening_to, currentTitle);
                }
                final AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.showsUrl()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + currentItem.uri;
                }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }
            final String text = shareText.length() == 0
                    ? this.getString(R.string.listening_to, AppColors.getColorName(this, this.defaultColor)) : shareText;
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            this.startActivity(intent);
            handled = 1;
        }
        return handled != 0 || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving on every pause keeps the list position when the screen is left or killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time a managed dialog is shown, so the fields are copied into the views again
        // on every display.
        if (id == 2) {
            // Each info row has a heading, a line and a text. All three are hidden (GONE)
            // when the value is null or empty, so no empty headings appear.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog lays out its text;
                            // scrolling earlier would be limited by a view not yet measured.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio209651.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        else if (id == 3) {
            // The fetch depends on the source. Live streams use MetadataLoader, assets open a
            // file descriptor, and everything else reads the uri locally. The task is stored in
            // trackInfoTask so cancelling dialog 3 can stop it.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live item whose uri equals lastBadHtml is not fetched again and is shown
                    // with empty station info; a null uri takes the same path.
                    if (this.hasChangedHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        final MetadataLoader task = new MetadataLoader(new Audio209651_TrackResultCallback(this, item));
                        this.trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        this.showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                else {
                    this.pendingTrackInfoItem = item;
                    final TrackInfoListener listener = new Audio209651_TrackInfoLoadListener(this, item);
                    if (item.isAsset()) {
                        final AssetMetadataTask task = new AssetMetadataTask(listener);
                        this.trackInfoTask = task;
                        try {
                            final String uri = item.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null
                            // or empty folder opens the uri as given.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // dialog shows the item's own title and description.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio209651_TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else {
                        final LocalInfoTask task = new LocalInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Audio209651_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus to match the saved modes each time
     * the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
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
                final MenuItem checkedItem = repeatMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 match requestSaveAction. A grant (first result 0) sets the sound
     * for the saved index as type 1, 2 or 4. Denied or empty results do nothing, and the pending
     * pair is cleared either way.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSystemSound(this.pendingRequestGroup, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSystemSound(this.pendingRequestGroup, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSystemSound(this.pendingRequestGroup, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestGroup = -1;
    }

    /**
     * Only expandable playlists react: an expanded list is expanded again, and a saved one is
     * reloaded if no older than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio209651_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog shows; otherwise the
     * stored value is not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with a START intent, skipped while a bind is already pending or bound, and
     * binds the cache service, recording the result of bindService. Each receiver is created and
     * registered only when its field is null, and onStop nulls them, so each start registers one
     * of each. The seek bar is synced at the end.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, 1);
        }
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.updateSeekBar();
    }

    /**
     * Undoes onStart: the playlist is saved unless the manager is already saving or expanding, the
     * cache scan stops, both services unbind and all three receivers unregister. Cached views are
     * dropped so the next start looks them up in the current layout.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio209651_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The blink stops with the time shown, and restarts from onServiceConnected when the
        // service is bound again.
        this.stopBlinking();
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A color of -1 means no swatch color, so the controls keep their background; the tints are
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, final int primaryColor) {
        if (color != -1) {
            this.toolbarColor = color;
            final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED take the manager's current playlist,
     * re-apply the saved modes, adopt it into the service and refresh the list. LOADED also saves
     * it and restores seek bar and blinking, and EXPANDED stops the spinner. NOT_LOADED falls back
     * to expanding. ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean updateService = true;
            final String action = intent.getAction();
            if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Checked before the field is replaced, so the service's list is compared with the
                // previous local list. The service is updated only if it exists and holds no list
                // or a matching one. This also guarantees audioService is non-null in the
                // updateService branch.
                if (Audio209651.this.audioService == null
                        || Audio209651.this.audioService.getPlaylist() != null && !Audio209651.this.audioService.getPlaylist().matches(Audio209651.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio209651.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio209651.this.getShuffleMode();
                final Playlist loaded = Audio209651_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio209651.this.playlist = loaded;
                    Audio209651.this.playlist.repeatMode = repeatMode;
                    Audio209651.this.playlist.shuffleMode = shuffleMode;
                    Audio209651.this.adoptPlaylist(Audio209651.this.playlist);
                    Audio209651.this.refreshTrackList();
                    Audio209651.this.refreshModeIcons();
                    Audio209651.this.savePlaylist();
                    if (updateService) {
                        Audio209651.this.audioService.setPlaylist(Audio209651.this.playlist);
                        Audio209651.this.audioService.startIndex = 0;
                    }
                    Audio209651.this.updateSeekBar();
                    if (Audio209651.this.audioService != null && Audio209651.this.isPlayingPlaylist()
                            && Audio209651.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio209651.this.startBlinking();
                    }
                }
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio209651.this.expandPlaylist();
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio209651.this.audioService == null
                        || Audio209651.this.audioService.getPlaylist() != null && !Audio209651.this.audioService.getPlaylist().matches(Audio209651.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio209651.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio209651.this.getShuffleMode();
                final Playlist expanded = Audio209651_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio209651.this.playlist = expanded;
                    Audio209651.this.playlist.repeatMode = repeatMode;
                    Audio209651.this.playlist.shuffleMode = shuffleMode;
                    Audio209651.this.adoptPlaylist(Audio209651.this.playlist);
                    Audio209651.this.refreshTrackList();
                    Audio209651.this.refreshModeIcons();
                    if (updateService) {
                        Audio209651.this.audioService.setPlaylist(Audio209651.this.playlist);
                        Audio209651.this.audioService.startIndex = 0;
                    }
                }
                Audio209651.this.stopRefreshSpinner();
            }
            else if (!"com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.jaldarel.kumpulan.suara.burung.offline.Audio209651.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // PlaylistStatus.valueOf throws on a name that is not one of its constants; a
                // missing status extra is skipped.
                final String status = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio209651.this.stopRefreshSpinner();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies player broadcasts only while the service plays this screen's list. STATE_CHANGED
     * updates title, buttons, blink and rows. POSITION_CHANGED moves the seek bar.
     * NOW_PLAYING_TEXT_CHANGED sets the title. ERROR shows the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio209651.this.isPlayingPlaylist()) {
                if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.STATE");
                    intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf with a null STATE extra throws NullPointerException, and an
                    // unknown name throws IllegalArgumentException.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        case Preparing:
                            if (Audio209651.this.audioService != null) {
                                Audio209651.this.setTrackTitle(Audio209651.this.audioService.getNowPlayingText());
                            }
                            Audio209651.this.updatePlayButtons(true);
                            Audio209651.this.stopBlinking();
                            if (Audio209651.this.seekBar != null) {
                                Audio209651.this.seekBar.setProgress(0);
                            }
                            Audio209651.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio209651.this.resetProgress();
                            Audio209651.this.updatePlayButtons(false);
                            Audio209651.this.stopBlinking();
                            // After a stop the title is blanked unless it already shows no_track.
                            if (Audio209651.this.statusText != null
                                    && !Audio209651.this.statusText.equals(Audio209651.this.getString(R.string.no_track))) {
                                Audio209651.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio209651.this.updateSeekBar();
                            Audio209651.this.updatePlayButtons(true);
                            Audio209651.this.stopBlinking();
                            break;
                        case Paused:
                            Audio209651.this.updatePlayButtons(false);
                            Audio209651.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    final RecyclerView.Adapter adapter = Audio209651.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio209651.this.seekBar != null) {
                        final int position = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.SEEK_POSITION", 0);
                        Audio209651.this.seekBar.setProgress(position);
                        Audio209651.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text arriving while stopped is
                    // blanked unless the title shows no_track, so a stopped player does not bring
                    // back an old title.
                    if (text != null && text.length() != 0) {
                        if (Audio209651.this.audioService != null && Audio209651.this.audioService.getState() == AudioService.PlayerState.Stopped
                                && Audio209651.this.statusText != null
                                && !Audio209651.this.statusText.equals(Audio209651.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = Audio209651.this.getString(R.string.no_track);
                    }
                    Audio209651.this.setTrackTitle(text);
                }
                else if (!"com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR".equals(action)) {
                    final String message = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio209651.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheStateTask extends AsyncTask {
        /**
         * The task reads all its state through this reference from the background thread, so it
         * must be set before execute is called.
         */
        Audio209651 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, the items are compared with AudioItem.empty(),
                    // so no item here counts as current.
                    final AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded is reset when caching is off or the
                                // file is gone from disk.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFile(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items start
                                // downloading. Otherwise a PLAYING or STREAMING mark on an item
                                // that is not the current one is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped.
                            if (isCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flags are checked against the disk.
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded && !(cacheEnabled && activity.isCachedFile(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    final AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            // The flag tells onPostExecute whether any cache record changed and the rows need
            // redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // Runs on the UI thread. A cancelled scan or one that changed nothing leaves the list
            // as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
