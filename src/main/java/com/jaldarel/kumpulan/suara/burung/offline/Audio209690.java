/*
 * Runs one playlist screen: it builds the track list from resource arrays or has it loaded by
 * Audio209690_PlaylistManager, shows it in a RecyclerView, and sends play, pause, stop, seek, next
 * and previous requests to a bound AudioService, partly as service intents and partly as direct
 * calls. A second bound AudioCacheService handles the per-track download, cancel, progress-reset
 * and delete commands from the context menu. Broadcasts from the playlist manager replace the
 * activity's playlist and pass it to the service. Broadcasts from the audio service drive the seek
 * bar, time labels, title and play/pause buttons. onStart binds both services and registers three
 * receivers, and onStop undoes each of these. Shuffle and repeat choices persist in shared
 * preferences; track info, sharing and setting a track as a system sound run through dialogs,
 * background tasks and runtime-permission round trips that keep their state in fields.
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
import android.media.AudioManager;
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

public class Audio209690 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    /**
     * Static, so every instance shares it. isParentReachable asks it whether a parent of the
     * "material" kind can be reached from this activity.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();
    /**
     * Tint for the shuffle indicator in SEQUENTIAL and the repeat indicator in OFF. applyTheme
     * sets it to a dimmed form of normalColor when the toolbar theme attribute resolves, and to
     * normalColor itself otherwise.
     */
    private int activeColor;
    /**
     * Last non-sentinel swatch colour from onToolbarSwatchReady, painted behind the music
     * controls.
     */
    private int backgroundColor;

    /**
     * Created with the activity, so the Runnables posted to it run on the thread that built the
     * activity. showTrackInfo and the asset error path use it to move dialog work there from task
     * callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated in onCreateDialog for dialog 2 and filled in by onPrepareDialog.
     * onSaveInstanceState also reads its scroll view to save the scroll offset.
     */
    private View trackInfoView;
    /**
     * Cancelled and cleared in onStop. While it runs, its background step reads the activity's
     * playlist and both service fields.
     */
    private Audio209690.CacheSyncTask cacheSyncTask;

    /**
     * The list shown on screen. It is replaced by the playlist manager broadcasts, and by the
     * service's own playlist object when onServiceConnected finds that the two match.
     */
    private Playlist playlist;

    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop. onStart and
     * playTrackAt check it before binding again.
     */
    private boolean serviceBound;
    /**
     * When true, the next service connection or refreshTrackList with a bound service starts track
     * 0 and then clears the flag.
     */
    private boolean needsPlaylistReload;
    /**
     * Scroll offset of the info dialog, saved with the instance state. onPrepareDialog restores it
     * after layout; showTrackInfo resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo* strings are what onPrepareDialog puts into the info dialog. An empty or
     * null value hides that row; the strings are saved and restored so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. Set before showDialog(3), which starts the lookup in
     * onPrepareDialog, and cleared once the result arrives, the lookup is cancelled or the
     * activity is destroyed. It is parcelled under "GettingTrackInfo".
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info lookup, of whichever task type onPrepareDialog chose. Cancelling the progress
     * dialog and onDestroy both cancel it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write from a task thread is seen by the UI thread. hasNewHtml compares a live
     * item's uri with it, and a match skips the network metadata fetch.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe a playlist the manager must expand. It decides whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * When false, onCreateOptionsMenu removes the refresh item, so there is no refresh spinner at
     * all.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show the refresh spinner made before the menu item existed.
     * onCreateOptionsMenu honours it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when the framework asks for a non-configuration instance, which happens during a
     * configuration change, and cleared in every onPause.
     */
    private boolean retainingInstance;
    boolean showingTrackInfo;

    /**
     * The two pending fields carry a set-as-sound request (request code 1, 2 or 3 plus the track
     * index) across permission dialogs and the system settings screen. -1 in either means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Stays -1 until onCreate fills it from AppColors.getDefault. The share fallback passes it to
     * AppColors.getColorName.
     */
    int themeId = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null whenever the menu has no refresh item. showRefreshIndicator and hideRefreshAction both
     * tolerate that.
     */
    private MenuItem refreshMenuItem;
    private Audio209690.PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * One Toast reused by showToast, so each new message replaces the text of the same toast
     * instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Colour for the main controls and labels until applyTheme replaces it with a theme or toolbar
     * colour.
     */
    private int normalColor = 0xdfffffff;

    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved with
     * the instance state and compared with the no_track string by the receivers.
     */
    private String statusText;

    private boolean cacheServiceBound;
    /**
     * Set when a bind to AudioService is issued, before the connection callback arrives, so a
     * second onStart does not bind twice. onStop clears it together with serviceBound.
     */
    private boolean serviceStarted = false;

    /**
     * These flags gate which context-menu entries and which share action are offered.
     * onContextItemSelected checks the first four again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so each is registered at most once per start.
     */
    private Audio209690.SetRingtoneReceiver setRingtoneReceiver;
    private Audio209690.AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheStore cacheClient;

    /**
     * Visibility the next blink tick applies to the current-time label. Each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation read in onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;

    /**
     * Connection for AudioService. On connect it reconciles the activity's playlist with the
     * service's and refreshes every playback widget; on disconnect it only clears serviceBound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance, read with get(). The cast
            // assumes the binder is a ServiceBinder holding an AudioService.
            Audio209690.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio209690.this.serviceBound = true;
            // Runs after audioService is assigned, because updateSeekBar needs the service to
            // enable the bar and read the duration and position.
            Audio209690.this.updateSeekBar();
            // A service that is already paused when bound starts the blinking time label at once,
            // the same as a later Paused broadcast would.
            if (Audio209690.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio209690.this.startBlinking();
            }

            // When the service already holds a non-empty playlist that matches ours, the activity
            // adopts the service's object, so the list shows the service's current track and
            // state. When the service holds no playlist or an empty one, it receives ours. A
            // non-matching, non-empty service playlist is left alone.
            if (Audio209690.this.playlist != null && Audio209690.this.audioService != null) {
                Playlist servicePlaylist = Audio209690.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio209690.this.playlist.matches(servicePlaylist)) {
                        Audio209690.this.playlist = servicePlaylist;
                        // startIndex 0 and auto-play off mean that handing over or adopting the
                        // list does not by itself start playback.
                        Audio209690.this.audioService.startIndex = 0;
                        Audio209690.this.audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) Audio209690.this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio209690.this.audioService.setPlaylist(Audio209690.this.playlist);
                    Audio209690.this.audioService.startIndex = 0;
                    Audio209690.this.audioService.setAutoPlay(false);
                }

                // A reload requested before the service was bound starts track 0 now, and clearing
                // the flag keeps it from happening twice.
                if (Audio209690.this.needsPlaylistReload) {
                    Audio209690.this.playTrackAt(0);
                    Audio209690.this.needsPlaylistReload = false;
                }
            }

            // The indicators are painted from the stored preferences, not from the service, so
            // they show the user's last choice.
            Audio209690.this.updateShuffleIndicator(Audio209690.this.loadShuffleMode());
            Audio209690.this.updateRepeatIndicator(Audio209690.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio209690.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect the service is pointed at this activity's own
     * cache file; on disconnect the bound flag and cacheClient are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio209690.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio209690.this.cacheServiceBound = true;
            // Each playlist screen keeps its cache records in its own file, so it is selected
            // before any cache call from this activity.
            Audio209690.this.audioCacheService.switchCache("Audio209690_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio209690.this.cacheServiceBound = false;
            Audio209690.this.cacheClient = null;
        }
    };

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label is shown when blinkVisible is true and hidden when it is false, then the
            // flag flips, so successive ticks alternate between visible and invisible. Nothing
            // happens before the label has been looked up.
            if (Audio209690.this.currentTimeView != null) {
                if (Audio209690.this.blinkVisible) {
                    Audio209690.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio209690.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio209690.this.blinkVisible = !Audio209690.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. A position of -1 means the service has none;
     * the bar then receives -1 and the label reads 0:00. The runnable posts itself again only
     * while isPlaying() is true, so the loop ends on the first tick after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio209690.this.audioService != null && Audio209690.this.progressBar != null) {
                int pos = Audio209690.this.audioService.getPosition();
                if (pos != -1) {
                    Audio209690.this.progressBar.setProgress(pos);
                    Audio209690.this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    Audio209690.this.progressBar.setProgress(pos);
                    Audio209690.this.setCurrentTimeText("0:00");
                }

                if (Audio209690.this.audioService.isPlaying()) {
                    // Posted through the seek bar view, so the next tick runs on the UI thread.
                    Audio209690.this.progressBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the screen in order: it inflates the controls, wires the buttons and the list,
     * restores saved state, then obtains a playlist. When the playlist manager is idle, an
     * expandable list is requested from it and a fixed list is built here; when the manager is
     * busy, only the refresh state is set up and the manager's broadcast brings the list later.
     * Colours come last, from applyTheme(-1).
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio209690_activity_title);
        // The controls come from a ViewStub that is replaced by R.layout.music_controls. Lookups
        // for play, pause and the others therefore only work after inflate().
        ViewStub musicControls = this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id set in its own file.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not already cached, and each may be missing from the
        // layout, so every use checks for null.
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

        ImageButton prev = this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        this.trackList = this.findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not resize the list itself, so
        // data changes need no new layout of the list view.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        // -1 marks "not chosen yet", so a theme id set before this point is kept.
        if (this.themeId == -1) {
            this.themeId = AppColors.getDefault(this);
        }

        // True when the previous instance was showing track info or waiting for it. The playlist
        // is then reloaded with a max age of 0 instead of one day.
        boolean waitingForTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The key, spelled "LastBad7Html", must match the one written in onSaveInstanceState,
            // or the value comes back null.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            waitingForTrackInfo = this.showingTrackInfo || this.pendingTrackInfoItem != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The restored title is shown at once, before the service connects and broadcasts the
            // now-playing text.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        this.needsPlaylistReload = false;
        // Only an idle manager is asked for a playlist, so a load or expand already in flight is
        // not started twice. Its broadcast then delivers the list.
        if (!Audio209690_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio209690_track_types, R.array.Audio209690_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Passes 0 when track info is showing or pending and 86400000 ms (one day)
                // otherwise, as the MAX_AGE_MILLISECS extra of the LOAD request.
                this.loadPlaylist(this.showingTrackInfo || waitingForTrackInfo ? 0L : 86400000L);
            } else {
                // A non-expandable list is built right here from the four resource arrays, with
                // the stored shuffle and repeat modes, and shown at once with no service round
                // trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio209690/playlist_684964_622955_209690";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio209690_track_files, R.array.Audio209690_track_titles, R.array.Audio209690_track_descriptions, R.array.Audio209690_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.loadShuffleMode();
                trackBuilder.repeatMode = this.loadRepeatMode();
                // The class name recorded in the playlist is this activity's, so the list carries
                // which screen it belongs to.
                trackBuilder.className = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshTrackList();
            }
        } else {
            // On a fresh start, expandability is worked out here because no saved state supplies
            // it. After recreation, the value restored from the bundle is kept.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio209690_track_types, R.array.Audio209690_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // While the manager is expanding, the refresh spinner is shown. If the menu does not
            // exist yet, this only sets startProgressWhenReady.
            if (Audio209690_PlaylistManager.isExpanding(this)) {
                this.showRefreshIndicator();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks applyTheme to take the colours from the toolbar theme attribute.
        this.applyTheme(-1);
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is written only while the info dialog
     * is showing and its scroll view exists; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A Parcelable AudioItem is written only when a lookup is pending, so a null read in
        // onCreate means none was.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Managed dialogs. Id 2 is the track-info dialog and id 3 the indeterminate "getting track
     * info" progress dialog. Either way of closing dialog 2, OK or back, clears showingTrackInfo,
     * so it is not saved as showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup, forgets the
                        // pending item and removes the dialog, so the next showDialog(3) builds a
                        // fresh one and starts a new lookup. When no task is recorded, the dialog
                        // just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio209690.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is about to be shown. For id 2 it copies the trackInfo*
     * strings into the views. For id 3 it starts the lookup for pendingTrackInfoItem, whose result
     * later calls showTrackInfo, which in turn opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Filling is skipped unless the info is meant to be showing and the view was inflated.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // An empty or null title falls back to the track_has_no_title string, so the
                    // title row is never blank.
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Each optional field has a heading, a divider line and a text view that are shown
                // or hidden (GONE) together, so an empty artist, album, year, stream status or
                // description leaves no gap.
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its new text,
                        // when the full content height is known. It is only restored when there is
                        // a description to scroll.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio209690.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // A null pending item cannot be looked up, so the error runnable is posted instead of
            // leaving the spinner up.
            final AudioItem item = this.pendingTrackInfoItem;
            if(item != null) {
                if(item.source.isLive()) {
                    // For a live stream whose uri differs from lastBadHtml, a MetadataLoader
                    // fetches the stream's metadata. When the uri equals lastBadHtml, or is null,
                    // the dialog opens straight away with empty metadata.
                    if (this.hasNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        MetadataLoader loader = new MetadataLoader(new TrackResultCallback(this, item));
                        this.trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    // Non-live tracks read tags through a TrackInfoLoadListener. Assets go through
                    // an AssetMetadataTask fed a file descriptor, and other uris go through a
                    // LocalInfoTask fed the uri string.
                    this.pendingTrackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoLoadListener(this, item);
                    if(item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        this.trackInfoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folderName = this.playlist != null ? this.playlist.folder : null;
                            // Asset path example: folder "sounds" and uri "a.mp3" give
                            // "sounds/a.mp3". A null or empty folder, or no playlist at all,
                            // leaves just "a.mp3".
                            String path = folderName != null && !"".equals(folderName) ? folderName + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task is forgotten and a
                            // TrackInfoFallback for the item is posted, so the user still gets a
                            // response.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        LocalInfoTask localTask = new LocalInfoTask(listener);
                        this.trackInfoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Every start reads the player type, binds AudioService unless it is bound or a bind is
     * already in flight, binds AudioCacheService unless bound, and registers whichever receivers
     * onStop removed. updateSeekBar runs at the end, and it disables the bar until the service has
     * connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            // The START action is carried by the bind intent itself, with a player type of 0.
            // BIND_AUTO_CREATE creates the service if it is not running, and the connection
            // callback arrives later.
            Intent bindIntent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
            this.bindService(bindIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Audio service broadcasts: state, now-playing text, position, track change and error.
        // AudioServiceReceiver ignores all of them unless the service is playing this playlist.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio209690.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Set-ringtone results: success or error from SetRingtoneService.
        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio209690.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error, all handled by
        // PlaylistManagerReceiver.
        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio209690.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.updateSeekBar();
    }

    /**
     * Runs only when returning from stopped. For an expandable playlist it resumes ads and acts on
     * the manager's last status: EXPANDED triggers a new expand, SAVED triggers a load with a
     * one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio209690_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * False for a null uri or one equal to lastBadHtml, true otherwise. Example: with lastBadHtml
     * "x", uri "x" gives false and uri "y" gives true.
     */
    private boolean hasNewHtml(String currentHtml) {
        return currentHtml != null && !currentHtml.equals(this.lastBadHtml);
    }

    /**
     * May be called from a task callback. It clears the task and pending item at once, then posts
     * the dialog work to the handler. The posted step removes the progress dialog, builds the
     * title and stream-status text, blanks artist, album and year so those rows hide, resets the
     * scroll to the top, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio209690.this.removeDialog(3);
                    String CR = System.getProperty("line.separator");
                    // The metadata is compared by reference with ShoutcastMetadata.empty(). A
                    // non-empty song title is placed two line separators below the item title.
                    // Example: item "Stream" with song "Song" gives "Stream", a blank line, then
                    // "Song".
                    if(metadata != null && metadata != ShoutcastMetadata.empty()) {
                        if(metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + CR + CR + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String onlineStatus = metadata.online != 0?Audio209690.this.getString(R.string.metadata_status_online):Audio209690.this.getString(R.string.metadata_status_offline);
                        // The stream block is five lines joined by the system line separator:
                        // online or offline, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        trackInfoShoutcast = onlineStatus + CR + Audio209690.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + CR + Audio209690.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + CR + Audio209690.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + CR + Audio209690.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio209690.this.showDialog(2);
                    Audio209690.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored. Otherwise the tapped
     * row starts playing.
     */
    @Override
    public final void onTrackClick(int position) {
        if(position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position and its group id picks the action in
     * onContextItemSelected: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
     * Info appears only when the item exists. Ringtone also needs a device with telephony. Nothing
     * is added for an invalid position or without a playlist.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need a bound service.
     * Previous and next either steer the service or, when it plays another playlist, move this
     * list's cursor locally and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service is handed this playlist before the play intent, so the
                    // TRACK_INDEX extra refers to this list. With no playlist the index sent is 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, previous only moves the local current
                // index, with nothing played, and the whole list is redrawn to show the new
                // highlight.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE, and anything
                // else becomes SEQUENTIAL.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode each time.
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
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
     * The item id is the track position and the group id chooses the action. Groups 1 to 3 set a
     * system sound, after a round trip to the write-settings screen if needed; 4 shares; 6 shows
     * info; 11 to 13 and 19 drive the cache; 14 and 15 play; 16 and 17 pause and stop; 18 resets
     * progress. Every handled group returns true even when its guard skipped the action. An id of
     * -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int index = item.getItemId();
        if(index != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if(this.ringtoneEnabled) {
                        // Writing system sound settings needs the special write-settings
                        // permission. Without it the request is parked in the pending fields and
                        // the settings screen is offered; onActivityResult resumes from there.
                        if(this.canWriteSettings()) {
                            this.handleSetSoundRequest(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if(this.notificationSoundEnabled) {
                        if(this.canWriteSettings()) {
                            this.handleSetSoundRequest(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if(this.alarmSoundEnabled) {
                        if(this.canWriteSettings()) {
                            this.handleSetSoundRequest(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    if(this.shareEnabled) {
                        Intent sendIntent = null;
                        if(this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(index);
                            if(selected != null) {
                                // Share text for the chosen row, not the playing track. An empty
                                // result is replaced by listening_to formatted with the theme
                                // colour name.
                                String message = this.buildNowPlayingText(selected);
                                if(message.length() == 0) {
                                    message = this.getString(R.string.listening_to, new Object[]{AppColors.getColorName(this, this.themeId)});
                                }

                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    result = true;
                    break;
                // The info lookup is started indirectly: the pending item is recorded, and
                // showDialog(3) makes onPrepareDialog run the lookup behind a progress dialog.
                case 6:
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(index);
                        if(selected != null) {
                            selected.source.isLive();
                            this.pendingTrackInfoItem = selected;
                            this.showDialog(3);
                        }
                    }
                    result = true;
                    break;
                // Group 11 downloads with auto-play, and group 12 downloads without it. Both go
                // straight to the bound cache service, or send a DOWNLOAD intent when it is not
                // bound. They apply only to downloadable, non-live tracks.
                case 11:
                    if(this.playlist != null) {
                        AudioItem songTitle = this.playlist.getItem(index);
                        if(songTitle != null && songTitle.isDownloadable() && !songTitle.source.isLive()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(songTitle.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", songTitle.uri);
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem songTitle = this.playlist.getItem(index);
                        if(songTitle != null && songTitle.isDownloadable() && !songTitle.source.isLive()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(songTitle.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", songTitle.uri);
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing is
                    // sent.
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem songTitle = this.playlist.getItem(index);
                        if(songTitle != null) {
                            this.audioCacheService.cancelDownload(songTitle.uri);
                        }
                    }
                    result = true;
                    break;
                case 14:
                    this.playTrackAt(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 15:
                    this.playTrackAt(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 16:
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track. Auto-play is switched off first.
                    if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    result = true;
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    result = true;
                    break;
                case 18:
                    // Resets a track's saved position to 0. For the service's current track the
                    // player also seeks to 0. The list is redrawn only when something was reset,
                    // which requires either that current-track case or a bound cache service.
                    if(this.audioService != null && this.playlist != null) {
                        boolean useCache = false;
                        if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            }

                            useCache = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            useCache = true;
                        }

                        if(useCache) {
                            RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case 19:
                    // Deletes the cached file, directly through the bound cache service or with a
                    // DELETE intent when it is not bound.
                    if(this.playlist != null) {
                        AudioItem songTitle = this.playlist.getItem(index);
                        if(songTitle != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(songTitle.uri);
                            } else {
                                Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", songTitle.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * The share item is always shown as an action (2 is SHOW_AS_ACTION_ALWAYS) or removed
     * entirely. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested earlier is started now that the item exists. The rest goes to the base class's
     * inflater overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshIndicator();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles menu items. Share sends the service's now-playing text, or else the playlist's
     * current item, with the theme colour name as the last fallback. Refresh saves the list
     * position, then asks the manager to expand. Items not marked handled are also passed to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.share:
                String currentTrack = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title. Example: now-playing
                    // "Song" gives listening_to("Song"), and the item's uri is appended after a
                    // space when showsUrl() is true.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        currentTrack = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (currentTrack.length() > 0) {
                            currentTrack = currentTrack + " ";
                        }
                        currentTrack = currentTrack + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is used only when the
                    // list has a current index (not -1).
                    currentTrack = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if(currentTrack.length() == 0) {
                    currentTrack = this.getString(R.string.listening_to, new Object[]{AppColors.getColorName(this, this.themeId)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", currentTrack);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle choices apply the mode but leave handled false, so the final return also
            // calls super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The repeat choices act only with a playlist present; without one they fall through
            // to super.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Short-circuits, so super is only asked when the item was not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown. Any repeat mode outside the three known ones ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if(shuffleModeSubMenu != null) {
                MenuItem mode = shuffleModeSubMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if(repeatModeSubMenu != null) {
                int checkedId;
                switch(this.loadRepeatMode()) {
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

                MenuItem repeatItem = repeatModeSubMenu.findItem(checkedId);
                if(repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The list scroll position, player state and current index are written on every pause, so
     * refreshTrackList can scroll back to them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding it. Then
     * the sync task is cancelled, both services are unbound and the three receivers unregistered.
     * All of these are redone by onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio209690_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            // Clearing serviceStarted lets the next onStart bind again.
            this.serviceStarted = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The blink stops with the time shown, and restarts from onServiceConnected when the
        // service is bound again.
        this.stopBlinking();

        // Dropping the cached title and seek bar views makes the next updateSeekBar look them up
        // again and rewrite the title from the service.
        this.titleView = null;
        this.progressBar = null;
        this.hideRefreshAction();
    }

    /**
     * Cancels a running info lookup and drops the service reference so no later callback uses
     * them.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio209690_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared checker with the "material" kind.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio209690.activityChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only with a bound service and a local playlist that Playlist.matches says is the
     * service's playlist. Most playback UI and every AudioServiceReceiver update depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Needs a bound cache service and a non-empty uri. The answer is whether a file exists at the
     * path the cache service gives for that uri.
     */
    private boolean cacheFileExists(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    private void startBlinking() {
        // Starts the blink ticks that toggle the current-time label.
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Does nothing until the time label has been looked up. Otherwise it stops the ticks and
        // leaves the label visible, whatever phase the blink was in.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the freshly loaded playlist to the service, carrying over the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only with a bound service and a non-null new list. If the service's playlist equals
        // the old local list, the new list keeps its own index. If it matches neither the old nor
        // the new list, the method returns and the service is left alone. Otherwise the service's
        // index is reused when it still points at the service's current item, and is looked up in
        // the new list otherwise. In every case that reaches the end, the service's state is
        // copied and the service gets the new list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Example: the service list's index 3 no longer holds the service's current
                    // item, and the new list has that item at 5, found by item or else by uri, so
                    // index 5 becomes current. If neither lookup finds it, -1 fails isValidIndex
                    // and the index is not changed.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is reported and the
     * service is on this playlist, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is recorded in statusText even when the title view is missing, so it is saved with
     * the instance state and can be compared later.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if(this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Both time setters look their label up lazily and silently skip a layout without it.
     */
    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The seek bar is looked up again on each call, since onStop nulls it. It is enabled only
     * while the service plays this playlist. Then max is the duration, progress is the position
     * (-1 becomes 0 and "0:00"), the once-a-second updater starts while playing, and the
     * play/pause buttons are refreshed. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        this.progressBar = this.findViewById(R.id.seekbar);
        if(this.progressBar != null) {
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.progressBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.progressBar.setMax(this.audioService.getDuration());
                    if(this.titleView == null) {
                        // The title is rewritten only when the title view has not been cached,
                        // which is the case after onStop or playTrackAt reset it.
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if(position != -1) {
                        this.progressBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.progressBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int time = this.audioService.getDuration();
                    if(time != -1) {
                        this.setTotalTimeText(TimeFormatter.format(time));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if(this.audioService.isPlaying()) {
                        this.progressBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.progressBar.setProgress(0);
                }

                // Only drags by the user seek the player, and only while the service still plays
                // this playlist. The time label follows the drag either way.
                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio209690.this.audioService != null) {
                            if(Audio209690.this.isPlayingThisPlaylist()) {
                                Audio209690.this.audioService.seekTo(progress);
                            }

                            Audio209690.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.progressBar.setEnabled(false);
            }
        }
    }

    /**
     * Reads the name stored under PLAYLIST_MODE in the shared audio preferences, with SEQUENTIAL
     * when the key is missing. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException. When the result is null, it falls back to the local
     * playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the local list and to the service's list, shuffling each when the mode
     * is SHUFFLE. It then repaints the indicator, stores the choice with a synchronous commit, and
     * toasts any non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist playlist = null;
        if(this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }

        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service list is shuffled unless it already has the local list's order, for
            // instance when both are the list just shuffled above, so the two do not end up in
            // different orders.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * SEQUENTIAL, or any other value, sets the shuffle icon tinted with activeColor. SHUFFLE keeps
     * the current icon and tints it with normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = this.findViewById(R.id.indicator_shuffle);
        if(indicatorShuffle != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Same lookup as loadShuffleMode, for the name under REPEAT_MODE, defaulting to OFF. An
     * unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the service and the local list, repaints the indicator, stores the
     * choice under REPEAT_MODE with a synchronous commit, and toasts any non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in activeColor, ONE_TRACK shows the repeat-one icon in
     * normalColor, and ALL_TRACKS shows the repeat icon in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = this.findViewById(R.id.indicator_repeat);
        if(indicatorRepeat != null) {
            switch(repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Each setColorFilter call replaces the previous filter, so the SRC_IN filter
                    // with normalColor on the next line is the one that stays.
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Marks the row current in the local list, then needs both an adapter item at that index and a
     * bound service. The service gets this playlist with auto-play off and a PLAY intent carrying
     * the index. If the service is not yet bound, that same intent is used to bind it, and the
     * connection callback refreshes the UI; otherwise the seek bar is refreshed now.
     */
    private void playTrackAt(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter)this.trackList.getAdapter();
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next updateSeekBar write the new track's
            // title.
            this.titleView = null;
            if(!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Empty and null messages are dropped. The shared toast is created once with empty text and
     * reused afterwards.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Wraps the result in the listening_to format. The title is followed by the non-empty fields
     * among album, artist and year, comma-joined in brackets. Example: "Song" with album "Album",
     * artist "Artist" and no year gives "Song (Album, Artist)". The uri is appended after a space
     * when showsUrl() is true. An item without a title uses its uri, and a null item or empty uri
     * yields an empty inner text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title;
        if(item != null) {
            title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum;
                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }

                boolean hasArtist;
                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }

                boolean hasYear;
                if(year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }

                if(hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if(hasAlbum) {
                        title = title + album;
                        if(hasArtist) {
                            title = title + ", " + artist;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasArtist) {
                        title = title + artist;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if(item.showsUrl()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }

        return this.getString(R.string.listening_to, new Object[]{title});
    }

    /**
     * -1 means "take the colour from the toolbar theme"; any other value is used as is, so an
     * explicit -1, opaque white in ARGB, is read as that sentinel. activeColor becomes a dimmed
     * form of normalColor when the toolbar theme resolves. Then every control and label is tinted,
     * with the shuffle and repeat indicators in activeColor.
     */
    private void applyTheme(int themeColor) {
        if(themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                this.normalColor = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.normalColor = themeColor;
        }

        this.activeColor = this.normalColor;
        int indicatorTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(indicatorTheme != 0) {
            this.activeColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, indicatorTheme), this.normalColor);
        }

        ImageView playImage = this.findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = this.findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = this.findViewById(R.id.track_title);
        if(titleText != null) {
            titleText.setTextColor(this.normalColor);
        }

        TextView currentTimeText = this.findViewById(R.id.time_current);
        if(currentTimeText != null) {
            currentTimeText.setTextColor(this.normalColor);
        }

        ImageView prevImage = this.findViewById(R.id.prev);
        if(prevImage != null) {
            prevImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = this.findViewById(R.id.next);
        if(nextImage != null) {
            nextImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = this.findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null) {
            shuffleImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = this.findViewById(R.id.indicator_repeat);
        if(repeatImage != null) {
            repeatImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = this.findViewById(R.id.time_total);
        if(totalTimeText != null) {
            totalTimeText.setTextColor(this.normalColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background as it is. The primary colour always goes to
     * applyTheme, where -1 again means "read it from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if(swatchColor != -1) {
            this.backgroundColor = swatchColor;
            LinearLayout controlLayout = this.findViewById(R.id.music_controls);
            if(controlLayout != null) {
                controlLayout.setBackgroundColor(this.backgroundColor);
            }
        }

        this.applyTheme(primaryColor);
    }

    /**
     * Maps sound types to their display names: 1 ringtone, 2 notification sound, 4 alarm sound. 3
     * and every other value throw IllegalArgumentException. Callers pass the types setAsSound
     * receives, 1, 2 or 4.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch(type) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                name = this.getString(R.string.alarm_sound);
        }

        return name;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Otherwise a phone type of 0
     * (PHONE_TYPE_NONE) means none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if(Build.VERSION.SDK_INT >= 23) {
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    /**
     * Parks the request, then asks for confirmation. OK (-1, BUTTON_POSITIVE) opens the system
     * write-settings screen for this package with request code 50, handled in onActivityResult.
     * Cancel (-2), any other button or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio209690.this.pendingRequestCode = -1;
                        Audio209690.this.pendingItemIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.jaldarel.kumpulan.suara.burung.offline"));
                        Audio209690.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio209690.this.pendingRequestCode = -1;
                        Audio209690.this.pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio209690.this.pendingRequestCode = -1;
                Audio209690.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Setting a sound also needs external-storage write permission. When it is missing, a
     * rationale dialog or a direct request asks for it, and the request stays parked for
     * onRequestPermissionsResult. When it is granted, request codes map to sound types 1 to 1, 2
     * to 2 and 3 to 4, setAsSound runs, and the pending fields are cleared.
     */
    private void handleSetSoundRequest(int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // A result other than 0 (PERMISSION_GRANTED) means the permission is not held.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -2:
                                Audio209690.this.pendingRequestCode = -1;
                                Audio209690.this.pendingItemIndex = -1;
                                break;
                            case -1:
                                // The parked request code doubles as the permission request code,
                                // so the result comes back to the matching case below.
                                ActivityCompat.requestPermissions(Audio209690.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                Audio209690.this.pendingRequestCode = -1;
                                Audio209690.this.pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch(requestCode) {
                case 1:
                    this.setAsSound(itemIndex, 1);
                    break;
                case 2:
                    this.setAsSound(itemIndex, 2);
                    break;
                case 3:
                    this.setAsSound(itemIndex, 4);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Completes a parked set-as-sound request once storage permission is granted, using the same
     * code-to-type mapping and the parked index. An empty result array, from an interrupted
     * request, or a denial does nothing. The pending fields are cleared in every case, including
     * codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Request 50 is the write-settings screen. If the grant is now held and a request is parked,
     * handleSetSoundRequest runs again, checking storage permission next. Without the grant the
     * parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case 50:
                if(this.canWriteSettings()) {
                    if(this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                        this.handleSetSoundRequest(this.pendingRequestCode, this.pendingItemIndex);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingItemIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Requires mounted external storage ("mounted" is MEDIA_MOUNTED), a playlist and a valid
     * index. Live streams are refused for every type, and a ringtone is refused on devices without
     * telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the type, and
     * reports back through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int index, int type) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem selectedItem = null;
                if(this.playlist.isValidIndex(index)) {
                    selectedItem = this.playlist.getItem(index);
                }

                if(selectedItem != null) {
                    if(selectedItem.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button constant it
     * receives. Dismissing the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the given max age. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers an expand.
     */
    private void loadPlaylist(long millisecsBetweenExpanding) {
        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.action.LOAD", null, this, Audio209690_PlaylistManager.class);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209690_playlist.json");
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecsBetweenExpanding);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.action.SAVE", null, this, Audio209690_PlaylistManager.class);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209690_playlist.json");
        // The playlist is handed over through the manager's static slot before the SAVE intent is
        // sent, so the manager finds it when it handles the request.
        Audio209690_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The playlist placed in the manager's slot carries only the name, expand mode, saved modes
     * and class name; the track resource arrays travel as extras. SAVE_AFTER_EXPANDING asks the
     * manager to write the file afterwards. The application context is used for the intent, and
     * the spinner is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio209690_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio209690/playlist_684964_622955_209690";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        builder.className = this.getClass().getName();
        Audio209690_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209690_track_files);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209690_track_titles);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209690_track_descriptions);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209690_track_types);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209690_playlist.json");
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshIndicator();
    }

    /**
     * With the menu item present, its action view is expanded now and the deferred flag cleared.
     * Otherwise the flag defers the spinner until onCreateOptionsMenu.
     */
    private void showRefreshIndicator() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists, and always cancels any deferred request so it does
     * not reappear when the menu is built.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /** Track-info slot X: the lookup has finished, so no task is running. */
    void hideRefreshIndicator() {
        this.trackInfoTask = null;
    }

    /** Track-info slot Y: a newly shown track info starts at its top. */
    void refreshTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /** Track-info slot Z: no track is waiting for its info any more. */
    void updateTrackViews() {
        this.pendingTrackInfoItem = null;
    }

    /**
     * Stores the first fully visible row (-1, meaning none, becomes 0) in this activity's own
     * preferences, plus the playlist's player state and current index when a list exists. Written
     * with a synchronous commit.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int firstVisibleItemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItemIndex == -1) {
                firstVisibleItemIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The first call creates the adapter, with this activity as context and both listeners; later
     * calls only swap the playlist. The list then scrolls to the row saved by savePlaybackState, 0
     * if none, and a pending reload may start track 0.
     */
    private void refreshTrackList() {
        if(this.trackList != null) {
            if(this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio209690));
            } else {
                TrackListAdapter adapter = (TrackListAdapter)this.trackList.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.needsPlaylistReload && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Playback restarts from the first track only when the service is stopped, or
                // paused on a different playlist. The reload flag is cleared either way.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }

                this.needsPlaylistReload = false;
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
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED replace the activity's list with
     * the manager's current one, reapply the stored modes, sync the service and redraw. LOADED
     * also saves the list and refreshes the seek bar. NOT_LOADED starts an expand. An ERROR
     * broadcast whose status is ERROR_EXPANDING hides the spinner. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the local list is replaced: the service gets the new list
                // directly only if it is bound and holds either no playlist or one matching the
                // old local list. Example: a service playing another screen's list keeps it.
                if(Audio209690.this.audioService == null || Audio209690.this.audioService.getPlaylist() != null && !Audio209690.this.audioService.getPlaylist().matches(Audio209690.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio209690.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio209690.this.loadShuffleMode();
                Playlist playlist = Audio209690_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio209690.this.playlist = playlist;
                    Audio209690.this.playlist.repeatMode = repeatMode;
                    Audio209690.this.playlist.shuffleMode = shuffleMode;
                    Audio209690.this.syncServicePlaylist(Audio209690.this.playlist);
                    Audio209690.this.refreshTrackList();
                    Audio209690.this.updateShuffleIndicator(Audio209690.this.loadShuffleMode());
                    Audio209690.this.updateRepeatIndicator(Audio209690.this.loadRepeatMode());
                    Audio209690.this.savePlaylist();
                    if(updateService) {
                        Audio209690.this.audioService.setPlaylist(Audio209690.this.playlist);
                        Audio209690.this.audioService.startIndex = 0;
                    }

                    Audio209690.this.updateSeekBar();
                    // A load that lands while the service is paused on this list restarts the
                    // blinking time label.
                    if(Audio209690.this.audioService != null && Audio209690.this.isPlayingThisPlaylist() && Audio209690.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio209690.this.startBlinking();
                    }
                }
            } else if("com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio209690.this.expandPlaylist();
            } else if("com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                // Same check as for LOADED, made against the list that is about to be replaced.
                if(Audio209690.this.audioService == null || Audio209690.this.audioService.getPlaylist() != null && !Audio209690.this.audioService.getPlaylist().matches(Audio209690.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio209690.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio209690.this.loadShuffleMode();
                Playlist playlist = Audio209690_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio209690.this.playlist = playlist;
                    Audio209690.this.playlist.repeatMode = repeatMode;
                    Audio209690.this.playlist.shuffleMode = shuffleMode;
                    Audio209690.this.syncServicePlaylist(Audio209690.this.playlist);
                    Audio209690.this.refreshTrackList();
                    Audio209690.this.updateShuffleIndicator(Audio209690.this.loadShuffleMode());
                    Audio209690.this.updateRepeatIndicator(Audio209690.this.loadRepeatMode());
                    if(updateService) {
                        Audio209690.this.audioService.setPlaylist(Audio209690.this.playlist);
                        Audio209690.this.audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager has no playlist to hand over, so a
                // failed expand does not leave it running.
                Audio209690.this.hideRefreshAction();
            } else if(!"com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jaldarel.kumpulan.suara.burung.offline.Audio209690.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name. A name that is not a constant makes
                // valueOf throw.
                String statusName = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio209690.this.hideRefreshAction();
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
     * Mirrors the service's broadcasts onto the controls, but only while the service plays this
     * playlist. State changes, position, now-playing text and error messages each update their own
     * widgets.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are dropped here, so this screen's
            // controls never show its progress.
            if(Audio209690.this.isPlayingThisPlaylist()) {
                if("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.STATE");
                    intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra makes valueOf(null) throw, and a name that is not a
                    // PlayerState does too.
                    switch(AudioService.PlayerState.valueOf(state)) {
                        // Preparing: the pause button shows and the title is taken from the
                        // service before any audio plays, with progress reset to 0.
                        case Preparing:
                            if(Audio209690.this.audioService != null) {
                                Audio209690.this.setTitleText(Audio209690.this.audioService.getNowPlayingText());
                            }
                            Audio209690.this.updatePlayPauseButtons(true);
                            Audio209690.this.stopBlinking();
                            if(Audio209690.this.progressBar != null) {
                                Audio209690.this.progressBar.setProgress(0);
                            }
                            Audio209690.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped: progress resets and play shows. The title is blanked unless it
                        // already reads no_track.
                        case Stopped:
                            if(Audio209690.this.progressBar == null) {
                                Audio209690.this.progressBar = Audio209690.this.findViewById(R.id.seekbar);
                            }
                            if(Audio209690.this.progressBar != null) {
                                Audio209690.this.progressBar.setProgress(0);
                            }
                            Audio209690.this.setCurrentTimeText("0:00");
                            Audio209690.this.updatePlayPauseButtons(false);
                            Audio209690.this.stopBlinking();
                            if(Audio209690.this.statusText != null && !Audio209690.this.statusText.equals(Audio209690.this.getString(R.string.no_track))) {
                                Audio209690.this.setTitleText("");
                            }
                            break;
                        case Playing:
                            // Playing: updateSeekBar sets max and position and starts the
                            // once-a-second updater.
                            Audio209690.this.updateSeekBar();
                            Audio209690.this.updatePlayPauseButtons(true);
                            Audio209690.this.stopBlinking();
                            break;
                        case Paused:
                            Audio209690.this.updatePlayPauseButtons(false);
                            Audio209690.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The whole list is redrawn after every state change so row highlights follow
                    // the player.
                    RecyclerView.Adapter adapter = Audio209690.this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio209690.this.progressBar != null) {
                        // A broadcast without a SEEK_POSITION extra moves the bar to 0.
                        int position = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.SEEK_POSITION", 0);
                        Audio209690.this.progressBar.setProgress(position);
                        Audio209690.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text arriving while the service is
                    // stopped is blanked, unless the title currently reads no_track, so a stopped
                    // player does not show a stale title.
                    if(nowPlayingText != null && nowPlayingText.length() != 0) {
                        if(Audio209690.this.audioService != null && Audio209690.this.audioService.getState() == AudioService.PlayerState.Stopped
                                && Audio209690.this.statusText != null
                                && !Audio209690.this.statusText.equals(Audio209690.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio209690.this.getString(R.string.no_track);
                    }

                    Audio209690.this.setTitleText(nowPlayingText);
                } else if(!"com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR".equals(action)) {
                    // An error broadcast's message replaces the title; one without a message
                    // changes nothing.
                    String errorMessage = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio209690.this.setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist in the background. It reads the
     * activity through its activity field, returns whether any record changed, and redraws the
     * list afterwards when something did.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio209690 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                // The two settings are read once per run. deleteUnplayed holds
                // CacheSettings.isCacheEnabled() and resumeQueued holds
                // CacheSettings.isAutoDownloadEnabled().
                boolean deleteUnplayed = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // one. isCurrent is only acted on together with playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled() before each track, so onStop's cancel stops it
                    // between tracks.
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(currentItem);
                            if(this.activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A record marked downloaded is cleared unless caching is enabled
                                // and the file still exists. Example: downloaded, caching enabled,
                                // file missing, so the record is cleared; with caching disabled it
                                // is always cleared.
                                if(cacheItem.downloaded && !(deleteUnplayed && this.activity.cacheFileExists(uri))) {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only when auto-download is on and the
                                // track is downloadable and not live.
                                if(resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.source.isLive()) {
                                        this.activity.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming(), PAUSED while paused, and
                            // unchanged otherwise.
                            if(playingThisPlaylist && isCurrent) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are reconciled, by
                    // the same rule as above.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            if(this.activity.audioCacheService.contains(uri) && this.activity.audioCacheService.getItem(uri).downloaded
                                    && !(deleteUnplayed && this.activity.cacheFileExists(uri))) {
                                this.activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if(this.activity.playlist != null) {
                    AudioCacheService service = this.activity.audioCacheService;
                }
                changed = false;
            }

            // The result is boxed for the untyped AsyncTask and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // No redraw after cancellation or when nothing changed, and none once the list view is
            // gone.
            if(!this.isCancelled() && changed && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
