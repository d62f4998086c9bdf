/*
 * Drives a screen that lists one fixed playlist of audio tracks and plays them through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and cached files. The playlist
 * comes straight from resource arrays or, when it is expandable, from a separate playlist manager
 * service that loads, expands and saves it and answers with broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes that, so broadcast UI updates arrive only while the activity is started. Shuffle and
 * repeat modes live in one shared-preferences file and are pushed into both the local playlist and
 * the service's playlist. Long-press menus lead to ringtone setting behind a write-settings and
 * storage permission chain, sharing, track info dialogs and cache actions.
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
 * Acts as its own click listener for the control buttons and as the adapter's track click and
 * context-menu listener, so user input funnels into onClick, onTrackClick,
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio209668 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener
{
    //
    // Private state
    //

    /** UI controls */
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so savePosition can read the first fully visible row and refreshList can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It is replaced wholesale when the manager broadcasts a
     * loaded or expanded playlist, and onServiceConnected may swap in the service's own matching
     * playlist object, after which both sides share one instance.
     */
    private Playlist playlist;
    /**
     * Registered in onStart and unregistered in onStop; null means not registered, which the null
     * checks in onStart rely on to avoid registering twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Same lifecycle as playlistReceiver: created and registered in onStart only when null,
     * unregistered and set back to null in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver; // receiver of events from AudioService
    /**
     * Set in onServiceConnected and set to null only in onDestroy; onServiceDisconnected and
     * onStop do not clear it, so it can still reference the service while unbound.
     */
    private AudioService audioService; // the audio service object
    
    /**
     * Set in cacheConnection's onServiceConnected; the menu actions fall back to starting the
     * service by intent while this is null.
     */
    private AudioCacheService cacheService; // the audio cache service object
    private AudioCacheStore cacheLoader; // cleared when the AudioCacheService object disconnects
    /**
     * Set in cacheConnection's callbacks and cleared in onStop after unbinding; onStart binds
     * again only while it is false.
     */
    private boolean cacheBound; // whether or not the AudioCacheService object is bound
    private CacheStateTask cacheStateTask; // cancelled when the activity stops

    /**
     * Looked up again by updateSeekBar and set to null in onStop, so a view reference from before
     * a restart is not kept.
     */
    private SeekBar seekBar; // the seek bar, if available
    /**
     * Set to null in onStop and in playTrack; updateSeekBar treats null as a sign the title still
     * has to be set from the service.
     */
    private TextView trackTitleView; // the track title view, if available
    private TextView currentTimeView; // the current time view, if available
    private TextView totalTimeView; // the total time view, if available
    private ImageButton playButton; // the play button
    private ImageButton pauseButton; // the pause button
    private SetRingtoneReceiver ringtoneReceiver;
    
    // Action bar state
    private boolean needRefresh; // if the playlist is expandable and the refresh action is shown
    /**
     * Covers the gap where showRefreshItem runs before onCreateOptionsMenu has created the refresh
     * action; onCreateOptionsMenu then calls showRefreshItem again. hideRefreshItem clears it.
     */
    private boolean startProgressWhenReady; // if the progress should be shown once the refresh action exists
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the playlist is
     * not expandable and the item is removed.
     */
    private MenuItem refreshItem; // the refresh action, if visible
    
    // Handle Android M permissions
    private int pendingRingtoneType = -1; // permission request code waiting for a result
    /**
     * Paired with pendingRingtoneType: both are set together and reset to -1 together on every
     * denial, cancel and completed result.
     */
    private int pendingTrackIndex = -1; // track waiting for a permission result

    private static boolean enabled = true;
    /**
     * Reused by showToast so each new message replaces the text of a single Toast instead of
     * stacking several.
     */
    private Toast toast=null; // any Toast we are currently showing

    /**
     * -1 means not chosen yet, in which case onCreate takes AppColors.getDefault; the share
     * actions also use it to name the fallback text.
     */
    int appColor = -1;

    /**
     * Holds this fixed starting value until applyColors replaces it from the theme or from the
     * toolbar swatch; the icon setters tint active indicators with it.
     */
    private int textColor = -536870913; // the color used for text and controls
    /**
     * Starts equal to the text color value and is replaced by applyColors with a dimmed form of
     * the text color when the theme provides one; inactive shuffle and repeat indicators use it.
     */
    private int accentColor = -536870913; // the color used for inactive mode indicators
    /**
     * Set by onToolbarSwatchReady from its first argument and used as the music controls'
     * background color.
     */
    private int swatchColor; // the background color of the music controls

    // Context menu configuration
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled, these flags gate both which items onCreateTrackContextMenu
     * adds and whether onContextItemSelected acts on them; shareAsAction instead decides in
     * onCreateOptionsMenu whether the toolbar share action is shown or removed.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();
    /**
     * Turns true in onServiceConnected and false in onServiceDisconnected or after unbinding in
     * onStop; onStart and playTrack bind only while it is false.
     */
    private boolean serviceBound = false; // whether or not the AudioService object is bound
    /**
     * Guards onStart against a second bindService while a bind is still in flight; it is cleared
     * only in onStop after an unbind, not on connection.
     */
    private boolean serviceBinding = false; // whether or not the AudioService object is binding

    // Previous state stuff for track info
    int trackInfoScrollY; // the scroll position of the track info text, if any
    String trackInfoTitle; // the track info dialog title, if any (save state)
    String trackInfoAlbum; // the track info dialog album string, if any (save state)
    String trackInfoArtist; // the track info dialog artist string, if any (save state)
    String trackInfoYear; // the track info dialog year string, if any (save state)
    String trackInfoShoutcast; // the track info dialog Shoutcast string, if any (save state)
    String trackInfoDescription; // the track info dialog description string, if any (save state)
    /**
     * Set when showTrackInfo opens the dialog and cleared by the dialog's OK and cancel handlers;
     * onPrepareDialog fills the dialog only while it is true, and it is saved across recreation.
     */
    boolean showingTrackInfo; // if we are showing track info
    /**
     * Set when the track info menu item is chosen and read by onPrepareDialog to start the lookup.
     * It is cleared when the result is shown, when an asset cannot be opened and when the progress
     * dialog is cancelled; onSaveInstanceState saves it only while non-null, so a recreated
     * activity restarts a lookup that was still running.
     */
    AudioItem pendingItem; // the last item for showing track info, if any
    /**
     * The running lookup task, cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared when the result is shown.
     */
    TrackInfoTask trackInfoTask; // the track info task, if any
    /**
     * isNewBadHtml compares a stream URI with it: a live item whose URI equals it skips the
     * metadata fetch in onPrepareDialog and shows the dialog with empty Shoutcast data.
     */
    volatile String lastBadHtml; // saved and restored with the instance state
    /**
     * Inflated once in onCreateDialog and refilled on each show by onPrepareDialog;
     * onSaveInstanceState reads its scroll view's position.
     */
    private View trackInfoView; // the custom track info view, if any

    /**
     * True when the resource arrays describe an expandable playlist; it decides whether onStop
     * saves and onRestart reloads or re-expands through the playlist manager.
     */
    private boolean playlistExpandable; // save state
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retaining; // save state
    
    // For blinking the time
    private boolean blinkOn = false; // whether the blinkHandler shows the current time (true) or makes it invisible (false)
    /**
     * Each run flips the current-time view between visible and invisible. BlinkTimer's start and
     * stop bracket the paused state, and the callers set the view visible again after stop so the
     * time is not left hidden.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Toggle the visibility of the currentTimeView when the handler runs this method
            if (currentTimeView != null)
            {
                // blinkOn starts false, so the first run hides the time, the second shows it, and
                // so on while the timer runs.
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        } // run
    });

    /**
     * Written by setTrackTitle even when no title view exists, so onSaveInstanceState can carry
     * the text across recreation; the receiver compares it with the no_track string.
     */
    private String statusText; // current track title or status/error message, saves across rotations

    /**
     * Replaced in onStart with the player type from PodcastPreferences.
     */
    private PlayerType playbackType = PlayerType.STREAM;

    // Setup to update seek bar
    private final Handler handler = new Handler();
    /**
     * Stays -1 when onCreate gets no display; otherwise holds the display's rotation constant.
     */
    private int rotation = -1;

    /**
     * Polls the service once a second while it plays. Each run refreshes the seek bar and the time
     * text, then reposts itself only if the service is still playing, so the loop ends by itself
     * on pause or stop; updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // Update the seek bar, if it exists
                if (seekBar != null)
                {
                    // -1 means the service reports no position; the time text then shows 0:00.
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posted through the seek bar view, so the next run happens on the UI
                        // thread; once onStop sets seekBar to null, the check above stops the
                        // loop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        } // run
    };

    //
    // Private methods
    //

    private void setCurrentTime(String time)
    {
        // Finds the view on first use and caches it; a layout without the view makes this a no-op.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    } // setCurrentTime

    private void setTotalTime(String time)
    {
        // Same lazy lookup as setCurrentTime; with no such view the text is dropped.
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    } // setTotalTime

    private void setTrackTitle(String title)
    {
        // Stored before the view lookup, so the text survives rotation even when the title view is
        // missing.
        statusText = title;

        // Update the track title if the view is available
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    } // setTrackTitle

    /**
     * Syncs the seek bar, time labels, title and play/pause buttons with the bound service, but
     * only when the service is playing this activity's playlist; otherwise the bar is disabled so
     * the user cannot seek audio from another playlist. It runs after binding, from onStart, after
     * playTrack and on the Playing broadcast, and starts progressUpdater while playing.
     */
    private void updateSeekBar()
    {
        // Update the seek bar if the audio playing currently is from the playlist
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // isPlayingOurPlaylist also requires a local playlist, so before any playlist is
            // loaded the bar stays disabled.
            if ((audioService != null) && (isPlayingOurPlaylist()))
            {
                seekBar.setEnabled(true);

                // With no track loaded, the bar is only reset to 0 and the time labels keep their
                // text.
                if (audioService.hasTrack())
                {
                    // Update seek bar max
                    seekBar.setMax(audioService.getDuration());

                    // Display the track title if needed
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // Get the seek position
                    int seekPosition;
                    seekPosition = audioService.getPosition();

                    // Example: a position of 65000 goes to the bar as is and TimeFormatter renders
                    // the time text; -1 resets the bar to 0 and the text to 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Get the total time for the file, if available
                    int totalTime;
                    totalTime = audioService.getDuration();

                    // -1 means the duration is unknown and is shown as 0:00, while the bar's max
                    // was already set to that same value above.
                    if (totalTime != -1)
                        setTotalTime(TimeFormatter.format(totalTime));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Make sure the progress bar is reset
                    seekBar.setProgress(0);
                }

                // Update the progress bar if it is moved
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
                    {
                        // If the user moved the progress bar, seek to the new position
                        // when our audio is playing
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingOurPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // Resynced here because the service may have changed state while the activity was
                // not receiving broadcasts.
                updatePlayPause(audioService.isPlaying());
            }
            else
            {
                // Disable seeking
                seekBar.setEnabled(false);
            }
        }
    } // updateSeekBar

    /**
     * Set the playlist mode icon.
     * 
     * @param mode the new playback mode
     */
    private void setShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton;

        // Update the icon
        shuffleButton = findViewById(R.id.indicator_shuffle);
        // SHUFFLE keeps the current drawable and tints it with the full text color; SEQUENTIAL and
        // any other mode reset the shuffle drawable and tint it with the dimmer accent color, so
        // brightness is the only on/off cue.
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    } // setShuffleIcon

    /**
     * Set the playlist shuffle mode.
     * 
     * @param mode the new playback mode
     * @param message a Toast message for feedback, or null if no message should be displayed
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // The local playlist is reshuffled first so the service's playlist can be compared with
        // its new order below.
        if (playlist != null)
        {
            // Update the current mode for the playlist we get when we start the service
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        // The service's playlist gets the mode even when it is not this activity's playlist.
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            // Update the current mode for the service
            servicePlaylist.shuffleMode = mode;
            // Shuffle the service playlist unless it already has our playlist's order
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service already holds the local playlist's order, a second shuffle
                // would make the list and the service disagree, so it is left alone; with no local
                // playlist there is nothing to match and it is shuffled.
                boolean shuffleServicePlaylist; // flag that indicates if the service playlist should be shuffled
                if (playlist != null)
                    shuffleServicePlaylist = !servicePlaylist.hasSameOrder(playlist);
                else
                    shuffleServicePlaylist = true;
                if (shuffleServicePlaylist)
                    servicePlaylist.shuffle();
            }
        }

        // Update the mode icon
        setShuffleIcon(mode);

        // Save the shuffle mode so it will be applied the next
        // time we start the program
        SharedPreferences settings = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        // loadShuffleMode reads this same file and key, so the saved value decides what the next
        // indicator tap toggles from and what the options menu checks.
        if (settings != null)
        {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a loadShuffleMode that follows right away sees
                // the new mode.
                ed.commit();
            }
        }

        // The options menu passes null, so only the indicator tap shows a toast.
        if ((message != null) && (message.length() > 0))
            showToast(message);
    } // setShuffleMode

    private void setRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatButton;

        // Update the icon
        repeatButton = findViewById(R.id.indicator_repeat);
        // OFF uses the plain repeat drawable in the accent color, ONE_TRACK switches to the
        // repeat-one drawable in the text color, and ALL_TRACKS uses the plain drawable in the
        // text color.
        if (repeatButton != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    } // setRepeatIcon

    /**
     * Set the repeat mode in the audio service and the
     * playlist and then set the icon.
     *
     * @param mode the new repeat mode
     * @param message a Toast message for feedback, or null if no message should be displayed
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Update the repeat mode in the audio service, if it is running
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Update the repeat mode for the playlist, if there is one
        if (playlist != null)
            playlist.repeatMode = mode;

        // Update the mode icon
        setRepeatIcon(mode);

        // Save the new repeat mode so it will be applied the next
        // time we start the program
        SharedPreferences settings = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        // Stored under REPEAT_MODE in the file loadRepeatMode reads, so onClick's cycle and
        // onPrepareOptionsMenu's check marks follow the saved value.
        if (settings != null)
        {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        // Null from the options menu means no toast; the indicator tap passes a message.
        if ((message != null) && (message.length() > 0))
            showToast(message);
    } // setRepeatMode

    private void updatePlayPause(boolean playing)
    {
        boolean showPause;
        ImageView playButtonImg;
        ImageView pauseButtonImg;

        // Show the pause button only if the AudioService is playing
        // and it is the selected playlist
        showPause = playing && isPlayingOurPlaylist();

        // Make sure that we have the correct buttons
        if (playButton == null)
        {
            // Looked up lazily because the controls come from the inflated ViewStub; a missing
            // button is simply skipped below.
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        playButtonImg = playButton;
        pauseButtonImg = pauseButton;

        // Show only the correct button
        if (playButtonImg != null)
        {
            if (showPause)
                playButtonImg.setVisibility(View.GONE);
            else
                playButtonImg.setVisibility(View.VISIBLE);
        }
        if (pauseButtonImg != null)
        {
            if (showPause)
                pauseButtonImg.setVisibility(View.VISIBLE);
            else
                pauseButtonImg.setVisibility(View.GONE);
        }
    } // updatePlayPause

    /**
     * Ask the playlist manager service to expand the playlist
     * from the resource arrays and save it afterwards.
     */
    private void expandPlaylist()
    {
        // Builds an empty playlist with the saved modes and parks it in the manager as the current
        // playlist before the EXPAND intent starts. The resource array IDs in the extras tell the
        // manager where the tracks come from, and SAVE_AFTER_EXPANDING asks it to write the JSON
        // file afterwards; PLAYLIST_EXPANDED later hands the result to PlaylistManagerReceiver.
        Intent intent;

        // Create the intent to expand the playlist
        intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209668.PlaylistManager.action.EXPAND",
                            null,
                            getApplicationContext(),
                            Audio209668_PlaylistManager.class);

        // Create a new playlist with the correct playback modes
        {

            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

            // The same name is used when onCreate builds the playlist directly from the resource
            // arrays.
            builder.name = "Audio209668/playlist_684964_622955_209668";
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = loadShuffleMode();
            builder.repeatMode = loadRepeatMode();
            builder.className = getClass().getName();
            // Set before startService, so the playlist is in place when the manager handles the
            // intent.
            Audio209668_PlaylistManager.setCurrentPlaylist(builder.build());
        }

        // Put the extras with resource IDs into the intent
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209668_track_files);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209668_track_titles);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209668_track_descriptions);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209668_track_types);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209668_playlist.json");
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(intent);

        // Show the refresh action as progress
        showRefreshItem();

    } // expandPlaylist

    /**
     * Load the saved playlist.
     * @param maxAgeMilliseconds the maximum age of the playlist, in
     *                           milliseconds, that can be loaded
     *                           from the saved file
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Only asks the manager to read the saved JSON file. The answer arrives as
        // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver answers with
        // expandPlaylist.
        Intent intent;

        // Load the playlist
        intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209668.PlaylistManager.action.LOAD", null, this, Audio209668_PlaylistManager.class);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209668_playlist.json");
        // onCreate passes 0 here when track info is showing or pending, and the one-day value
        // otherwise; onRestart always passes one day.
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);

    } // loadPlaylist

    /**
     * Save the playlist so that it can be restored between
     * sessions.
     */
    private void savePlaylist()
    {
        // The manager saves the playlist held by setCurrentPlaylist, so the activity's playlist is
        // placed there right before the SAVE intent.
        Intent intent;

        // Save the playlist in the service
        intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209668.PlaylistManager.action.SAVE", null, this, Audio209668_PlaylistManager.class);
        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209668_playlist.json");
        Audio209668_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    } // savePlaylist

    private boolean isPlayingOurPlaylist()
    {
        // False whenever either side is missing, no bound service or no local playlist; much of
        // the UI uses this to ignore service state that belongs to another playlist.
        boolean isOurPlaylist = false;

        if (audioService != null)
        {
            if (playlist != null)
            {
                Playlist activePlaylist;
                activePlaylist = audioService.getPlaylist();
                isOurPlaylist = playlist.matches(activePlaylist);
            }
        }

        return isOurPlaylist;
    } // isPlayingOurPlaylist

    private String ringtoneTypeName(int ringtoneType)
    {
        String ringtoneName;

        // Only the three RingtoneManager types are accepted and any other value throws; every
        // caller here passes one of those three.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneName;
    } // ringtoneTypeName

    /**
     * Build the "listening to" text for an item: its title with any artist,
     * album and year in parentheses, followed by its URI for shareable items.
     */
    private String describeItem(AudioItem item)
    {
        // Example: title Dawn Song with an empty artist, album Field and year Y gives Dawn Song
        // (Field, Y); with only a year it gives Dawn Song (Y). A shareable item then gets a space
        // and its URI appended. With no title the URI alone is used, and with neither the text is
        // empty, still wrapped in the listening_to string.
        String text;

        if (item != null)
        {
            text = item.title;
            if ((text != null) && (text.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = text + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.showsUrl())
                {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    text = item.uri;
                else
                    text = "";
            }
        }
        else
        {
            text = "";
        }

        return getString(R.string.listening_to, text);
    } // describeItem

    /**
     * Set the track at the given position as a ringtone, notification or alarm sound.
     * @param position the index of the track in the playlist
     * @param type the RingtoneManager type
     */
    private void setAsRingtone(int position, int type)
    {
        // Only set it if external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // After the mounted-storage check, the checks run in order: a playlist exists, the
            // position is valid, the item is not a live stream, and for the ringtone type the
            // device has a phone. Each failure shows its own long toast.
            if (playlist != null)
            {
                AudioItem item = null;

                // Get the AudioItem for the selected position
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null)
                {
                    // Live sources cannot be saved as a sound file, so they are refused with the
                    // sound type's name in the message.
                    boolean isStream = item.source.isLive();
                    if (isStream)
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // If there is a phone, proceed, otherwise show a toast message
                        boolean hasPhone = hasPhone();
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on devices without a phone.
                        if (!hasPhone && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // SetRingtoneService does the work and reports through the
                            // RINGTONE_SET and ERROR actions that SetRingtoneReceiver listens for;
                            // it also gets the playlist folder, which onPrepareDialog prepends to
                            // asset paths too.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    } // setAsRingtone

    private void applyColors(int themeColor)
    {
        // Use the toolbar theme's text color if no color was given
        if (themeColor == -1)
        {
            int titleTextColorId;
            titleTextColorId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (titleTextColorId != 0)
                textColor = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, titleTextColorId));
        }
        else
            textColor = themeColor;
        // The accent starts equal to the text color and becomes a dimmed form of it when the
        // toolbar theme attribute resolves.
        accentColor = textColor;
        int accentColorId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (accentColorId != 0)
            accentColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, accentColorId), textColor);

        // Update colors for the play/pause buttons
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        // Update colors of the track title text field
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(textColor);

        // Update colors of the "Current time" text field
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(textColor);

        // Update colors of prev/next buttons
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        // Update colors of shuffle and repeat "buttons"
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Update colors of the "Total time" text field
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(textColor);
    } // applyColors

    private static String eventName()
    {
        // Yields audio_event.
        return "Audio".toLowerCase() + "_event";
    } // eventName

    /**
     * Updates the cache state of the playlist's tracks in the background.
     */
    final class CacheStateTask extends AsyncTask
    {
        /**
         * The activity whose playlist, cacheService and audioService the background pass reads; it
         * must be assigned before execute, because doInBackground dereferences it at once.
         */
        Audio209668 owner;

        @Override
        protected final void onCancelled()
        {
        } // onCancelled

        /**
         * Runs on the UI thread; the list is redrawn with notifyDataSetChanged only when the
         * background pass changed some state and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean stateChanged;
            Boolean changedResult;
            changedResult = (Boolean)result;
            // result is the Boolean built at the end of doInBackground.
            stateChanged = changedResult;
            if (!isCancelled() && stateChanged)
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        } // onPostExecute

        /**
         * Runs off the UI thread and walks every playlist track, stopping early when cancelled.
         * For tracks the cache service knows, it clears the downloaded flag when the file is gone,
         * requeues queued tracks when auto-download is on and resets PLAYING or STREAMING marks on
         * tracks that are not the service's current one. The service's current track then gets
         * PLAYING, STREAMING or PAUSED, and the returned Boolean tells whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean notifyTracks;

            notifyTracks = false;

            if ((owner.playlist != null) && (owner.cacheService != null))
            {
                boolean downloadOnCacheClear;
                boolean expireCache;
                AudioItem serviceItem;
                downloadOnCacheClear = CacheSettings.isAutoDownloadEnabled();
                expireCache = CacheSettings.isCacheEnabled();
                if (owner.audioService != null)
                {
                    boolean servicePlaylistSame;
                    // When the service plays another playlist, the empty item is compared instead;
                    // thisTrackIsService only matters together with servicePlaylistSame below, so
                    // no track here is treated as current then.
                    servicePlaylistSame = owner.playlist.matches(owner.audioService.getPlaylist());
                    if (servicePlaylistSame)
                        serviceItem = owner.audioService.getCurrentItem();
                    else
                        serviceItem = AudioItem.empty();
                    int trackCount;
                    trackCount = owner.playlist.size();
                    int i;
                    i = 0;
                    while ((i < trackCount) && !isCancelled())
                    {
                        AudioItem item;
                        item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri;
                            boolean thisTrackIsService;
                            uri = item.uri;
                            thisTrackIsService = item.isSameTrack(serviceItem);

                            // Tracks the cache service has never seen are skipped here but can
                            // still get a playback status below.
                            if (owner.cacheService.contains(uri)) // if we already are keeping track of it or have it on disk
                            {
                                CacheItem cacheItem;
                                cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) // if downloaded
                                {
                                    boolean fileExists;
                                    // When CacheSettings.isCacheEnabled() is false, or the URI is
                                    // empty, fileExists stays false and the downloaded flag is
                                    // cleared.
                                    if (expireCache && (owner.cacheService != null) && (uri != null) && (uri.length() > 0))
                                    {
                                        File file;
                                        file = new File(owner.cacheService.getFilePath(uri));
                                        fileExists = file.exists();
                                    }
                                    else
                                        fileExists = false;
                                    if (!fileExists) // file no longer usable
                                    {
                                        owner.cacheService.setDownloaded(uri, false); // set state back to not downloaded
                                        notifyTracks = true;
                                    }
                                }
                                CacheItem.CacheState cacheState;
                                cacheState = cacheItem.state;

                                // Requeued with download(uri, false, false), the same arguments
                                // the queue-download menu action uses.
                                if (downloadOnCacheClear && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    // Put it back in the queue
                                    if (item.isDownloadable() && !item.source.isLive())
                                        owner.cacheService.download(item.uri, false, false);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING)
                                      || (cacheState == CacheItem.CacheState.STREAMING)) // if playing or streaming
                                {
                                    // A PLAYING or STREAMING mark left on any other track is reset
                                    // to STOPPED, so only the service's current track keeps an
                                    // active mark.
                                    if (!servicePlaylistSame || !thisTrackIsService) // not the current track in the service
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        notifyTracks = true;
                                    }
                                }
                            }
                            // Runs whether or not the cache service knew the URI, so the current
                            // track gets its status from the service's live state.
                            if (servicePlaylistSame && thisTrackIsService) // if it is the current track in the service
                            {
                                // A stopped service sets nothing, so a stale mark on the current
                                // track stays until playback resumes or another track becomes
                                // current.
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        notifyTracks = true;
                                    }
                                    else // now playing
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        notifyTracks = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) // if paused
                                {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    notifyTracks = true;
                                }
                            }
                        }
                        i++;
                    }
                }
                else
                {
                    // Without a bound audio service only stale downloaded flags are corrected;
                    // playback marks are left as they are.
                    int trackCount;
                    trackCount = owner.playlist.size();
                    int i;
                    i = 0;
                    while ((i < trackCount) && !isCancelled())
                    {
                        AudioItem item;
                        item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri;
                            uri = item.uri;

                            if (owner.cacheService.contains(uri)) // if we already are keeping track of it or have it on disk
                            {
                                CacheItem cacheItem;
                                cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) // if downloaded
                                {
                                    boolean fileExists;
                                    if (expireCache && (owner.cacheService != null) && (uri != null) && (uri.length() > 0))
                                    {
                                        File file;
                                        file = new File(owner.cacheService.getFilePath(uri));
                                        fileExists = file.exists();
                                    }
                                    else
                                        fileExists = false;
                                    if (!fileExists) // file no longer usable
                                    {
                                        owner.cacheService.setDownloaded(uri, false); // set state back to not downloaded
                                        notifyTracks = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
            }

            // Return a value
            return new Boolean(notifyTracks);

        } // doInBackground

    } // CacheStateTask inner class

    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only a device reporting
        // PHONE_TYPE_NONE is phoneless, which hides the ringtone menu item and blocks the ringtone
        // type in setAsRingtone.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    } // hasPhone

    private void refreshList()
    {
        // Attaches the adapter the first time and afterwards only swaps its playlist, then scrolls
        // back to the row savePosition stored.
        if (recyclerView != null)
        {
            // Load or reset the adapter
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio209668));
            else
            {
                TrackListAdapter adapter;
                adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scroll to the last position
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            // getPreferences is this activity's own file, separate from the shared file with the
            // modes; listIndex defaults to row 0.
            if (settings != null)
            {
                // Go to the last row we were at
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // Start playing
            if (pendingScroll && (playlist != null) && (audioService != null))
            {
                // With pendingScroll set, track 0 starts when the service is stopped, or paused on
                // another playlist; pendingScroll is cleared whatever happened, and
                // onServiceConnected covers the case where the service connects later.
                boolean playingOurPlaylist;
                playingOurPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingOurPlaylist))
                    playTrack(0);
                pendingScroll = false; // always turn off the pending scroll
            }
        }
    } // refreshList

    /**
     * Play the specified index from the current playlist.
     * @param index
     */
    private void playTrack(int index)
    {
        // recyclerView must already exist, since its adapter is read without a null check. The
        // local current index moves even without a service, but nothing plays unless the adapter
        // has an item at index and audioService is non-null.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // Change to the correct track and start playing
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);

        if ((item != null) && (audioService != null))
        {
            // The service gets our playlist, and startIndex and auto-resume are cleared,
            // before the play intent is sent. The intent's TRACK_INDEX therefore refers to this
            // playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio209668.this, audioService.getClass());
            intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar set the title from the service
            // again.
            trackTitleView = null;

            // Bind the AudioService service
            if (!serviceBound)
            {
                // When not yet bound, the play intent itself is used to bind and
                // onServiceConnected refreshes the seek bar; when already bound, the seek bar is
                // refreshed at once.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }

    } // playTrack

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // Try to get the saved repeat mode
        SharedPreferences settings = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        // The saved name defaults to OFF; valueOf throws on a name that is not a RepeatMode and
        // never returns null, so the fallback chain below runs only if settings is null.
        if (settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) // if we still don't have a mode from shared preferences,
        {
            // Get the mode from the playlist or the service if there is one, otherwise use the default

            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    } // loadRepeatMode

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // Try to get the saved shuffle mode
        SharedPreferences settings = getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", Context.MODE_PRIVATE);
        // Same scheme as loadRepeatMode: PLAYLIST_MODE defaults to SEQUENTIAL, an unknown name
        // throws, and the fallback runs only without settings.
        if (settings != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) // if we still don't have a mode from shared preferences,
        {
            // Get the mode from the playlist or the service if there is one, otherwise use the default

            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    } // loadShuffleMode

    private void savePosition()
    {
        // Nothing is saved until onCreate has set up the layout manager.
        if (layoutManager != null)
        {
            // Save the scroll position
            int topListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so row 0 is stored instead.
            if (topListIndex == -1)
                topListIndex = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", topListIndex);
                    // The player state and current index are stored only when a playlist exists;
                    // the list index is stored either way.
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    } // savePosition

    private void showRefreshItem()
    {
        // Expanding the refresh action view is what shows progress; before onCreateOptionsMenu has
        // found the item, the request is remembered and replayed there.
        if (refreshItem != null)
        {
            MenuItem menuItem = refreshItem;
            MenuItemCompat.expandActionView(menuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;

    } // showRefreshItem

    private boolean canWriteSettings()
    {
        boolean writeAllowed;

        // Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= 23)
            writeAllowed = Settings.System.canWrite(this);
        else
            writeAllowed = true;

        return writeAllowed;
    } // canWriteSettings

    @Override
    protected void onToolbarSwatchReady(int isBrightSwatch, int opaqueColor)
    {
        // Change the background color of the music controls
        if (isBrightSwatch != -1)
        {
            swatchColor = isBrightSwatch;

            // Update the music controls background color
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(swatchColor);
        }

        // Update the colors of the views
        applyColors(opaqueColor);

    } // onToolbarSwatchReady

    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata track_result)
    {
        // Cleared before posting, so a later cancel of the progress dialog finds no task to
        // cancel.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // Lookup results may arrive off the UI thread, so the dialog work is posted to the
            // handler created with the activity.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String title;
                    String shoutcastStatus;

                    // Dismiss the progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Format the shoutcast text if we got one
                    String lineTerminator;
                    lineTerminator = System.getProperty("line.separator");
                    // ShoutcastMetadata.empty() is compared by reference, so only that exact object
                    // counts as no result.
                    if ((track_result != null) && (track_result != ShoutcastMetadata.empty()))
                    {
                        if (track_result.getSongTitle().length() > 0)
                            title = item.title + lineTerminator + lineTerminator + track_result.getSongTitle();
                        else
                            title = item.title;
                        shoutcastStatus = "";
                        // Any non-zero online value reads as online.
                        if (track_result.online != 0)
                            shoutcastStatus += getString(R.string.metadata_status_online);
                        else
                            shoutcastStatus += getString(R.string.metadata_status_offline);
                        // Each listener figure and the bitrate get their own line after the status
                        // line.
                        shoutcastStatus += lineTerminator
                                + getString(R.string.metadata_current_listeners, track_result.currentListeners,
                                                                                 track_result.uniqueListeners) + lineTerminator
                                + getString(R.string.metadata_peak_listeners, track_result.peakListeners) + lineTerminator
                                + getString(R.string.metadata_max_listeners, track_result.maxListeners) + lineTerminator
                                + getString(R.string.metadata_bitrate, track_result.bitrate);
                    }
                    else // if we got no track result or the empty one
                    {
                        title = item.title;
                        shoutcastStatus = "";
                    }
                    trackInfoTitle = title;
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections for every lookup result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastStatus;
                    trackInfoDescription = item.description;

                    // Show the track info dialog
                    trackInfoScrollY = 0; // start at top
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which fills the views from the fields
                    // set above.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }

    } // showTrackInfo

    /** The stream result from Audio209668_TrackResultCallback. */
    static void handleTrackInfoResult(Audio209668 a, AudioItem item, ShoutcastMetadata result)
    {
        // showTrackInfo clears trackInfoTask and pendingItem and posts the dialog to the UI
        // handler.
        a.showTrackInfo(item, result);
    }

    /** The finished lookup's task is dropped. */
    static void finishTrackInfoLookup(Audio209668 a)
    {
        // The progress dialog's cancel listener then has no task to cancel.
        a.trackInfoTask = null;
    }

    /** The new track info opens at the top. */
    static void applyTrackInfo(Audio209668 a)
    {
        // onPrepareDialog scrolls the description to trackInfoScrollY, so 0 opens it at the top.
        a.trackInfoScrollY = 0;
    }

    /** No item is waiting for track info any more. */
    static void prepareTrackInfoDialog(Audio209668 a)
    {
        // With pendingItem null, onSaveInstanceState stores no GettingTrackInfo entry, so a
        // recreated activity does not restart the lookup.
        a.pendingItem = null;
    }

    private boolean isNewBadHtml(String audioUrl)
    {
        // A null lastBadHtml makes every non-null URI new, and a null URI is never new.
        return (audioUrl != null) && !audioUrl.equals(lastBadHtml);
    } // isNewBadHtml(String)

    private void setBackgroundForBlink(final int ringtoneType, final int position)
    {
        // Explain why the permission to write settings is needed and,
        // if the user agrees, open the system settings screen for it

        pendingRingtoneType = ringtoneType;
        // Keeps the request code and row, then offers the system write-settings screen; the result
        // returns to onActivityResult under MY_PERMISSIONS_REQUEST_WRITE_SETTINGS, which resumes
        // through setRingtoneWithPermission.
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent;
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package URI opens the settings entry for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:" + "com.jaldarel.kumpulan.suara.burung.offline"));
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                    }
                        break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // Both OK and Cancel reach this listener, so the negative button clears the
                    // pending pair here; any other button clears it too.
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;

                default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;

                } // switch
            } // onClick
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Denied
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            } // onCancel
        });
    } // setBackgroundForBlink

    private void setRingtoneWithPermission(int requestCode, int position)
    {
        // Stored first so the rationale dialog and onRequestPermissionsResult can pick the request
        // up later.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;

        // With write-settings access settled, the second gate is storage write permission; a grant
        // leads straight to setAsRingtone below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the system suggests a rationale, the request is shown only after the user
            // agrees in the confirm dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Explain why the permission is needed before asking for it
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRingtoneType still holds requestCode, which becomes the
                            // request code seen by onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(Audio209668.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                            break;

                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        } // switch
                    } // onClick
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Denied
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    } // onCancel
                });
            }
            else
            {
                // The result returns to onRequestPermissionsResult under the same code, where the
                // row comes from pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else
        {
            // Codes 1 to 3 select ringtone, notification and alarm; any other code sets nothing
            // but still clears the pending pair.
            switch (requestCode)
            {
                case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }

    } // setRingtoneWithPermission

    private void showToast(String message)
    {
        // Null or empty messages are ignored. The Toast is created once and later only has its
        // text replaced, so rapid taps update a single toast.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null) // keep at most one toast
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    } // showToast

    private void showConfirmDialog(String message, DialogInterface.OnClickListener click_listener,
                                                    DialogInterface.OnCancelListener cancel_listener)
    {
        // OK and Cancel share one click listener, which tells them apart by the which argument;
        // back or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, click_listener)
                .setNegativeButton(android.R.string.cancel, click_listener)
                .setOnCancelListener(cancel_listener)
                .create()
                .show();
    } // showConfirmDialog

    /**
     * Hand the given playlist to the audio service, keeping the service's
     * current track selected in it when the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new playlist. Callers have already set the
        // playlist field to newPlaylist, so isEqualTo compares the service's playlist with that.
        // When they differ and the service's playlist does not match the new one, the method
        // returns early and the service keeps its own playlist.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise the item is looked up in newPlaylist by indexOf, then by
                    // URI. Only a valid index is applied, so a failed lookup leaves newPlaylist's
                    // index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's player state is copied whether or not the index changed.
                newPlaylist.playerState = audioService.getState();
            }
            // With no service playlist at all, newPlaylist is handed over with no index or state
            // copied. startIndex is cleared in every case that reaches here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    } // syncServicePlaylist

    /**
     * On connection it takes the service object, refreshes the seek bar and the paused blink, then
     * reconciles playlists: a non-empty matching service playlist replaces the local one and the
     * adapter's, while a missing or empty one receives the local playlist. A set pendingScroll
     * then starts track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get the service object
            ServiceBinder binder = (ServiceBinder)service;
            // The binder carries a reference to the service object itself, so the calls below go
            // straight to its methods.
            audioService = (AudioService)binder.serviceRef.get();

            // Update the connection state
            serviceBound = true;

            // Runs before the reconciliation below, so isPlayingOurPlaylist is judged against the
            // local playlist as it was before connecting.
            updateSeekBar();

            // Restore state
            if (audioService.getState() == AudioService.PlayerState.Paused)
            {
                // Resumes the paused-state blink that onStop halted.
                if (blinkHandler != null)
                    blinkHandler.start();
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist activePlaylist;
                activePlaylist = audioService.getPlaylist();
                if ((activePlaylist != null) && (activePlaylist.size() != 0))
                {
                    if (playlist.matches(activePlaylist))
                    {
                        // From here the activity and the service share one playlist object, so
                        // index changes made by either side show in both.
                        playlist = activePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter;
                        // recyclerView is read without a null check, so onCreate must have set it
                        // before any connection.
                        adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(activePlaylist);
                    }
                }
                else
                {
                    // Hands over the local playlist when the service has none or an empty one;
                    // autoplay is switched off, so nothing starts playing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (pendingScroll)
                {
                    playTrack(0);
                    pendingScroll = false;
                }
            }

            // Update the shuffle and repeat icons
            setCurrentPlaylistState();

        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Update the connection state
            serviceBound = false;

        } // onServiceDisconnected
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get the service object
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();

            // Update the connection state
            cacheBound = true;

            // Points the cache service at this activity's cache file as soon as it connects.
            cacheService.switchCache("Audio209668_cache.dat");

        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Update the connection state
            cacheBound = false;
            // Only the connection flag and cacheLoader are cleared; cacheService keeps its
            // reference.
            cacheLoader = null;

        } // onServiceDisconnected
    };

    private void setCurrentPlaylistState() {
        // Icons come from the saved preferences rather than from the playlist objects, so they
        // show what the next indicator tap toggles from.
        setShuffleIcon(loadShuffleMode());
        setRepeatIcon(loadRepeatMode());
    } // setCurrentPlaylistState

    //
    // Interface implementations
    //

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions are ignored; any other position goes to playTrack, which checks the
        // item itself.
        if (position >= 0)
        {
            // Play the track
            playTrack(position);
            // Analytics
            String eventName;
            String activityTitle;
            eventName = eventName();
            activityTitle = getActivityTitleForAnalytics();
        }

    } // onTrackClick

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each item's group ID selects the action in onContextItemSelected and its item ID carries
        // the row position. Track info appears only when the row has an item, and the ringtone
        // item also needs a phone.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            // Try to get the AudioItem for the position that was longpressed
            AudioItem item;
            item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT_MENU, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Show the available options depending on the context menu configuration
            if (ringtoneEnabled && hasPhone())
                menu.add(SET_RINGTONE_CONTEXT_MENU, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(SET_NOTIFICATION_CONTEXT_MENU, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(SET_ALARM_CONTEXT_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(SHARE_TRACK_CONTEXT_MENU, position, 0, R.string.audio_context_menu_share);
        }

    } // onCreateTrackContextMenu

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String activityTitle;
        activityTitle = getString(R.string.Audio209668_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String activityTitle;
        activityTitle = "Audio";
        return activityTitle;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    } // getHandleCustomWindowColor

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    } // isDetailActivity

    @Override
    protected boolean isParentReachable()
    {
        boolean isParentReachable = activityChecker.isReachable(this, "material");
        return isParentReachable;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // Only the write-settings request is handled: the ringtone chain resumes when access is
        // now granted and both pending values are set, and they are cleared when it is not. Every
        // result still reaches the superclass.
        case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS:
            // Continue setting the sound if writing settings is now allowed
            if (canWriteSettings())
            {
                // Allowed
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
            }
            else
            {
                // Denied
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

    } // onBackPressed

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id;
            id = view.getId();

            // Play hands the local playlist to the service, clears its startIndex and starts the
            // current index, or 0 without a playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Reassigning the playlist on each tap makes TRACK_INDEX refer to the local
                    // list even if the service was playing something else.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Analytics
                    String eventName;
                    String activityTitle;
                    eventName = eventName();
                    activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop reach whatever the service is playing, even another playlist.
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // A true isPlayingOurPlaylist guarantees a non-null audioService, so the intent
                // can be built; otherwise only the local current index moves and the list is
                // redrawn.
                if (isPlayingOurPlaylist())
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingOurPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    // MANUAL is the reason passed when the user steps forward without the service.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The saved mode, not the playlist field, decides the toggle, so the indicator
                // works before any playlist is loaded.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // The cycle goes OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode)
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

    } // onClick

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Every recognised group leaves this true, even when a check inside skips the work.
        boolean handled = true;

        // Dispatch on which context menu item was clicked
        int position = item.getItemId(); // audio item row
        // Item ids are the row positions set in onCreateTrackContextMenu. -1 means the item did not come
        // from a track row.
        if (position != -1) // menu was for an audio item
        {
            switch (item.getGroupId())
            {
                case SET_RINGTONE_CONTEXT_MENU: // ringtone
                    if (ringtoneEnabled)
                    {
                        // Write-settings access comes first; without it setBackgroundForBlink asks
                        // for it, and the storage check follows from onActivityResult.
                        if (canWriteSettings())
                            setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
                        else
                            setBackgroundForBlink(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    }
                    break;

                case SET_NOTIFICATION_CONTEXT_MENU: // notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
                        else
                            setBackgroundForBlink(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
                    }
                    break;

                case SET_ALARM_CONTEXT_MENU: // alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_SET_ALARM, position);
                        else
                            setBackgroundForBlink(MY_PERMISSIONS_REQUEST_SET_ALARM, position);
                    }
                    break;

                case SHARE_TRACK_CONTEXT_MENU: // share

                    // For share, share the selected track if there is one
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;

                        // Show the Android share sheet to share the selected track
                        if (playlist != null)
                        {
                            AudioItem saveItem = playlist.getItem(position);
                            if (saveItem != null)
                            {
                                String itemText = describeItem(saveItem);
                                if (itemText.length() == 0)
                                    itemText = getString(R.string.listening_to, AppColors.getColorName(this, appColor));
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }

                    break;

                case TRACK_INFO_CONTEXT_MENU: // track info

                    // For track info, first show "Getting track info..." then when we get it
                    // show the track info dialog

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            boolean itemIsStream = audioItem.source.isLive();
                            // onPrepareDialog reads pendingItem when showDialog prepares the
                            // progress dialog, so it must be set before showDialog.
                            pendingItem = audioItem;

                            // Show the progress dialog
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;

                case DOWNLOAD_CONTEXT_MENU: // download

                    if (playlist != null)
                    {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) // there is something to download
                        {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent starts the service with the URI and AUTOPLAY true.
                            // The queue action below uses false in both places.
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, true);
                            else
                            {
                                // Start the service that will download the file
                                Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            // Analytics
                            String eventName;
                            String activityTitle;
                            eventName = eventName();
                            activityTitle = getActivityTitleForAnalytics();
                        }
                    }

                    break;

                case QUEUE_DOWNLOAD_CONTEXT_MENU: // queue download

                    if (playlist != null)
                    {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) // there is something to download
                        {
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, false);
                            else
                            {
                                // Start the service that will download the file
                                Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;

                case CANCEL_CONTEXT_MENU: // cancel

                    if (playlist != null)
                    {
                        // Cancelling needs a bound cache service; unlike download and delete,
                        // there is no intent fallback.
                        if (cacheService != null)
                        {
                            AudioItem audioItem;
                            audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }

                    break;

                case SHOW_CONTEXT_MENU: // Show

                    // The Show and Info groups both just play the row.
                    playTrack(position);

                    // Analytics
                    String eventName;
                    String activityTitle;
                    eventName = eventName();
                    activityTitle = getActivityTitleForAnalytics();

                    break;

                case INFO_CONTEXT_MENU: // Info

                    playTrack(position);

                    // Analytics
                    eventName = eventName();
                    activityTitle = getActivityTitleForAnalytics();

                    break;

                case PLAY_CONTEXT_MENU: // pause

                    if (audioService != null)
                    {
                        boolean serviceIsOurs;
                        serviceIsOurs = (playlist != null) && playlist.matches(audioService.getPlaylist());
                        // Acts only when the row is the current track of our playlist in the
                        // service; the service's startIndex and autoplay are cleared before the
                        // pause intent.
                        if (serviceIsOurs && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Pause the track
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                                    audioService.getClass()));
                        }
                    }

                    break;

                case STOP_CONTEXT_MENU: // stop

                    if (audioService != null)
                    {
                        boolean serviceIsOurs;
                        serviceIsOurs = (playlist != null) && playlist.matches(audioService.getPlaylist());
                        // Same condition as the pause action: only the current track of our
                        // playlist in the service is stopped.
                        if (serviceIsOurs && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Stop the track
                            startService(new Intent(audioService.getStopAction(), null, this,
                                                    audioService.getClass()));
                        }
                    }

                    break;

                case SEEK_TO_START_CONTEXT_MENU: // Seek to start

                    if ((audioService != null) && (playlist != null))
                    {
                        boolean cacheServiceUpdated;

                        // When the row is the service's current track, the service seeks to 0. A
                        // bound cache service gets progress 0 for the row's URI in either branch,
                        // and the list is redrawn only when something was updated.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            // The track is the current one in the service, so seek it
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(position), 0);
                            cacheServiceUpdated = true;
                        }
                        else if (cacheService != null)
                        {
                            // Save the cache seek-to-start value
                            cacheService.setProgress(playlist.getUri(position), 0);
                            cacheServiceUpdated = true;
                        }
                        else
                            cacheServiceUpdated = false;

                        // Update the list display
                        if (cacheServiceUpdated)
                        {
                            RecyclerView.Adapter adapter;
                            adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;

                case DELETE_CONTEXT_MENU: // delete

                    if (playlist != null)
                    {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Deletes through a bound cache service, or with a DELETE intent that
                            // starts the service.
                            if (cacheService != null)
                                cacheService.deleteCachedFile(audioItem.uri);
                            else
                            {
                                Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DELETE", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;

                default:
                    // Groups not listed here return the superclass's answer directly, skipping the
                    // handled flag.
                    return super.onContextItemSelected(item);
            } // switch on group ID
        }
        else
        {
            // Could not determine the position
            handled = super.onContextItemSelected(item);
        }

        // Return an indication of whether we handled the call to this method
        return handled;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the music controls and wires the buttons, then restores saved state and fills
        // the list. The playlist comes straight from the resource arrays, or from the playlist
        // manager when it is expandable, whose broadcast fills the list later. When the manager is
        // already busy, only the refresh flags are set.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio209668_activity_title);

        // Setup UI for interaction
        ViewStub musicControlsLayout = findViewById(R.id.music_controls);
        if (musicControlsLayout != null)
        {
            musicControlsLayout.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever ID the inflated layout's root has instead of overriding it.
            musicControlsLayout.setInflatedId(View.NO_ID);
            View view;
            view = musicControlsLayout.inflate();
            if (view == null)
                musicControlsLayout.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton;
        imageButton = findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // The recycler must exist in the layout: playTrack, onServiceConnected and the receivers
        // use it without null checks.
        recyclerView = findViewById(R.id.recycler);

        // Set an RecyclerView.LayoutManager to position the items
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Chooses the default app color only when none is set yet.
        if (appColor == -1)
            appColor = AppColors.getDefault(this);

        // Restore state that changes during the life of the activity
        boolean trackInfoPending = false; // true if track info is shown or was being fetched
        if (savedInstanceState != null) // we were rotated or killed and recreated
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes, LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item marks the lookup as unfinished, which both
            // onSaveInstanceState and the max-age choice below depend on.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;

            // Restore all the track info strings we may have displayed
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Restore the track info scroll y value
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title text is shown at once, before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        // Starts false; refreshList and onServiceConnected start track 0 only when it is true.
        pendingScroll = false;

        // Refresh the list
        if (!Audio209668_PlaylistManager.isLoading(this))
        {
            // Decided from the track types and files arrays; the result also steers onStop and
            // onRestart.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio209668_track_types,
                                                         R.array.Audio209668_track_files);

            // If we have a playlist we can load,
            if (playlistExpandable)
            {
                // Indicate that we need to refresh because it may not have loaded
                needRefresh = true;

                // Try to load it
                long maxAgeMilliseconds = 86400000; // 86,400,000 milliseconds is one day
                if (showingTrackInfo || trackInfoPending)
                {
                    maxAgeMilliseconds = 0;
                }
                loadPlaylist(maxAgeMilliseconds);
            }
            else // there is no playlist to load
            {
                // Fill the playlist with the contents of the resource arrays
                {
                    Playlist.PlaylistBuilder builder;
                    builder = new Playlist.PlaylistBuilder(this);

                    // Must match the name expandPlaylist gives its builder.
                    builder.name = "Audio209668/playlist_684964_622955_209668";
                    builder = builder
                        .withTracks(this, R.array.Audio209668_track_files,
                                  R.array.Audio209668_track_titles,
                                  R.array.Audio209668_track_descriptions,
                                  R.array.Audio209668_track_types);
                    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                    builder.shuffleMode = loadShuffleMode();
                    builder.repeatMode = loadRepeatMode();
                    builder.className = getClass().getName();
                    playlist = builder.build();
                }

                refreshList();
            }
        }
        else
        {
            // The playlist manager is loading the playlist; on a new session
            // remember whether it is expandable and needs the refresh action
            if (savedInstanceState == null)
            {
                // A new session recomputes the flags; a recreated activity keeps the values
                // restored above.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio209668_track_types,
                                                             R.array.Audio209668_track_files);
                needRefresh = playlistExpandable;
            }

            // Show the refresh action as progress if it is not showing already
            if (Audio209668_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }

        }
        // Allow the user to control the volume with the hardware volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        // Get the rotation if possible
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 forces the theme's toolbar text color until onToolbarSwatchReady supplies one.
        applyColors(-1); // force use of theme color

    } // onCreate(Bundle)

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Creates the two managed dialogs once; their contents are filled on each show by
        // onPrepareDialog.
        switch (id)
        {
            case DIALOG_TRACK_INFO: // track info dialog
                {
                    // Create the layout to display
                    trackInfoView = LayoutInflater.from(this)
                                                  .inflate(R.layout.audio_track_info, null);

                    // Use that layout in a dialog
                    dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.audio_context_menu_track_info)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // Clearing the flag on OK or cancel stops a later
                                    // onPrepareDialog from refilling it and keeps it from being
                                    // restored after recreation.
                                    showingTrackInfo = false;

                                } // onClick
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;

                                } // onCancel
                            })
                            .create();
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: // progress dialog
                {
                    // Create the dialog
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog stops a running lookup and forgets the
                    // pending item, so no result dialog follows.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancel the task, if there is one, and dismiss the dialog
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        } // onCancel
                    });

                    dialog = progressDialog;
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;

    } // onCreateDialog

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater;
        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure the action items

        if (shareAsAction)
        {
            MenuItem menuItem; // optional action item

            menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else // remove it
        {
          menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a progress request that came
        // earlier is replayed once it exists.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // Show the progress if it was requested before the action existed
            if (startProgressWhenReady)
                showRefreshItem();
        }
        else // remove it
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);
        return result;

    } // onCreateOptionsMenu

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stops a running lookup and drops the service reference; unbinding already happened in
        // onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

    } // onDestroy

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean menuItemHandled;

        // Handle the action for each item
        switch (item.getItemId())
        {
            case R.id.stop:

                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                menuItemHandled = true;
                break;

            case R.id.repeat_mode_off:

                // Repeat items do nothing without a playlist and then fall through to the
                // superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menuItemHandled = true;
                }
                else
                    menuItemHandled = false;
                break;

            case R.id.repeat_mode_single:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuItemHandled = true;
                }
                else
                    menuItemHandled = false;
                break;

            case R.id.repeat_mode_all:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuItemHandled = true;
                }
                else
                    menuItemHandled = false;
                break;

            case R.id.shuffle_mode_on:

                // The shuffle mode is applied, but false is reported, so the superclass still sees
                // the item.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                menuItemHandled = false;
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                menuItemHandled = false;
                break;

            case R.id.refresh:

                // The scroll position is saved before the playlist is re-expanded, so refreshList
                // can return to the same row.
                savePosition();
                expandPlaylist();
                // Analytics
                String eventName;
                String activityTitle;
                eventName = eventName();
                activityTitle = getActivityTitleForAnalytics();
                menuItemHandled = true;
                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                menuItemHandled = true;
                break;

            case R.id.share:

                // Show the Android share sheet to share the currently-playing track
                {
                    String itemText = "";
                    // The share text prefers the service's now-playing text plus a shareable URI,
                    // then the local current item, and then a fallback naming the app color.
                    if ((audioService != null) && audioService.hasTrack())
                    {
                        String currentTitle = audioService.getNowPlayingText();
                        // The no_track text is what shows when nothing plays, so it is not shared.
                        if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(getString(R.string.no_track)))
                        {
                            itemText = getString(R.string.listening_to, currentTitle);
                        }
                        AudioItem currentItem;
                        currentItem = audioService.getCurrentItem();
                        if ((currentItem != null) && currentItem.showsUrl())
                        {
                            if (itemText.length() > 0)
                                itemText += " ";
                            itemText += currentItem.uri;
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        itemText = describeItem(playlist.getCurrentItem());
                    }
                    if (itemText.length() == 0)
                        itemText = getString(R.string.listening_to, AppColors.getColorName(this, appColor));
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                    startActivity(sendIntent);
                }

                menuItemHandled = true;
                break;

            // Any other menu item action
            default:
                menuItemHandled = false;
        } // switch on item ID

        // Return an indication of whether we handled the menu action
        if (!menuItemHandled)
            menuItemHandled = super.onOptionsItemSelected(item);
        return menuItemHandled;

    } // onOptionsItemSelected

    @Override
    protected void onPause()
    {
        // Save state
        super.onPause();
        // Saved on every pause, so refreshList can scroll back after the playlist reloads.
        savePosition();
        retaining = false;

    } // onPause

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // For the info dialog, each section (artist, album, year, Shoutcast, description) has
            // a heading, a divider line and a text view, shown only when its text is non-empty and
            // hidden otherwise.
            case DIALOG_TRACK_INFO: // track info dialog
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        // Update the dialog's contents
                        TextView view;
                        view = trackInfoView.findViewById(R.id.title_text);
                        if (view != null)
                        {
                            // An empty or null title falls back to the track_has_no_title string.
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                view.setText(trackInfoTitle);
                            else
                                view.setText(getString(R.string.track_has_no_title));
                        }
                        View headingView;
                        View lineView;
                        headingView = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        view = trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (view != null)
                            {
                                view.setText(trackInfoArtist);
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (view != null)
                                view.setVisibility(View.GONE);
                        }
                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        view = trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (view != null)
                            {
                                view.setText(trackInfoAlbum);
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (view != null)
                                view.setVisibility(View.GONE);
                        }
                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        view = trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (view != null)
                            {
                                view.setText(trackInfoYear);
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (view != null)
                                view.setVisibility(View.GONE);
                        }
                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        view = trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (view != null)
                            {
                                view.setText(trackInfoShoutcast);
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (view != null)
                                view.setVisibility(View.GONE);
                        }
                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        view = trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (view != null)
                            {
                                view.setText(trackInfoDescription);
                                view.setVisibility(View.VISIBLE);

                                // Only the description branch restores the scroll position, since
                                // it is the section that sets the scroll view's long text.
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // Posted so the scroll runs after the new text has been laid
                                    // out.
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Set the scroll position
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }

                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (view != null)
                                view.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the lookup that fits the item: a metadata fetch for a live stream, an asset
            // task for packaged files, or a local task otherwise.
            case DIALOG_GETTING_TRACK_INFO: // progress dialog
                {
                    final AudioItem item;
                    item = pendingItem;
                    if (item != null)
                    {
                        // Start a worker task to get the track information
                        if (item.source.isLive())
                        {
                            // A live URI equal to lastBadHtml skips the fetch and shows the dialog
                            // with empty Shoutcast data.
                            if (isNewBadHtml(item.uri))
                            {
                                pendingItem = item;

                                MetadataLoader task = new MetadataLoader(new Audio209668_TrackResultCallback(this, item));
                                trackInfoTask = task;
                                task.execute(new String[]{item.uri});
                            }
                            else
                                showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                        else
                        {
                            pendingItem = item;

                            // Create a callback to show the result when it comes in,
                            // which will occur if we do not cancel the task
                            TrackInfoListener callback = new Audio209668_TrackInfoLoadListener(this, item);

                            // Start the task
                            if (item.isAsset())
                            {
                                AssetMetadataTask task = new AssetMetadataTask(callback);
                                trackInfoTask = task;
                                AssetFileDescriptor afd;
                                try
                                {
                                    String filepath = item.uri;
                                    // Example: folder sounds and URI a.mp3 open sounds/a.mp3; a
                                    // null or empty folder opens a.mp3 as is.
                                    if ((playlist != null) && (playlist.folder != null))
                                    {
                                        if (!"".equals(playlist.folder))
                                            filepath = playlist.folder + "/" + filepath;
                                    }
                                    // openFd throws an IOException for a missing asset or one
                                    // stored compressed. The catch clears the task and shows the
                                    // item's own title and description.
                                    afd = getAssets().openFd(filepath);
                                    task.execute(new AssetFileDescriptor[]{afd});
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    if (handler != null)
                                    {
                                        // Shows the item's own information after the failed open,
                                        // posted to the UI handler.
                                        handler.post(new Audio209668_TrackInfoFallback(this, item));
                                    }
                                }
                            }
                            else
                            {
                                LocalInfoTask localTask = new LocalInfoTask(callback);
                                trackInfoTask = localTask;
                                localTask.execute(new String[]{item.uri});
                            }

                        }
                    }
                    else
                    {
                        if (handler != null)
                        {
                            // With no pending item, an error runnable is posted instead of
                            // starting a lookup.
                            handler.post(new Audio209668_TrackInfoErrorRunnable(this));
                        }
                    }
                }
                break;

            default:
                break;
        }

    } // onPrepareDialog(int, Dialog)

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the menu items for the current configuration

        // Shuffle mode
        {
            Playlist.ShuffleMode shuffleMode;
            MenuItem menuItem;
            menuItem = menu.findItem(R.id.shuffle_mode);
            if (menuItem != null)
            {
                SubMenu subMenu;
                subMenu = menuItem.getSubMenu();
                if (subMenu != null)
                {
                    MenuItem submenuItem;
                    shuffleMode = loadShuffleMode();
                    // Any mode other than SEQUENTIAL checks the shuffle-on item.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        submenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                    else
                        submenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                    if (submenuItem != null)
                        submenuItem.setChecked(true);
                }
            }
        }
        // Repeat mode
        {
            Playlist.RepeatMode repeatMode;
            MenuItem menuItem;
            menuItem = menu.findItem(R.id.repeat_mode);
            if (menuItem != null)
            {
                SubMenu subMenu;
                subMenu = menuItem.getSubMenu();
                if (subMenu != null)
                {
                    MenuItem submenuItem;
                    repeatMode = loadRepeatMode();
                    // Modes other than ONE_TRACK and ALL_TRACKS check the off item.
                    switch (repeatMode)
                    {
                        case ONE_TRACK:
                            submenuItem = subMenu.findItem(R.id.repeat_mode_single);
                            break;
                        case ALL_TRACKS:
                            submenuItem = subMenu.findItem(R.id.repeat_mode_all);
                            break;
                        default:
                            submenuItem = subMenu.findItem(R.id.repeat_mode_off);
                    }
                    if (submenuItem != null)
                        submenuItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;

    } // onPrepareOptionsMenu

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Set the sound if the storage permission was granted
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                // An empty grantResults, which Android delivers when the request is interrupted,
                // counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // The row comes from pendingTrackIndex, saved when the request was made.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_REQUEST_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Both pending values are cleared after every request code, including those passed to the
        // superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;

    } // onRequestPermissionsResult

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are touched: EXPANDED re-expands, SAVED reloads from disk with
        // the one-day limit, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.resume();

            // Expand or reload the playlist depending on what the manager did last
            PlaylistStatus status;
            status = Audio209668_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload from disk
                long maxAgeMilliseconds = 86400000; // 86,400,000 milliseconds is one day
                loadPlaylist(maxAgeMilliseconds);
            }

        }

    } // onRestart

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Everything is done in onCreate

    } // onRestoreInstanceState

    @Override
    protected void onResume()
    {
        super.onResume();

    } // onResume

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Remember that the system might be rotating
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save state that you changed during the life of the activity
        if (pendingItem != null) // if we want to show track info when the task finishes
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo); // flag to allow restoring the showing dialog
        // The scroll position is written only while the info dialog shows; otherwise no entry is
        // saved and onCreate restores 0.
        if (showingTrackInfo)
        {
            // Save the scroll position as of now
            if (trackInfoView != null)
            {
                View scrollView;
                scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    } // onSaveInstanceState

    @Override
    protected void onStart()
    {
        super.onStart();

        // Refreshed on each start from the stored preferences.
        playbackType = PodcastPreferences.getPlayerType(this);

        // Bind the AudioService service
        if (!serviceBound)
        {
            // Binds with a START intent unless a bind is already done or pending; serviceBinding
            // stays true until onStop unbinds.
            if (!serviceBinding)
            {
                serviceBinding = true;
                Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } // if service is not binding, bind it

        } // if service is not bound, bind it

        // Bind the AudioCacheService service
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Add track state change and progress receivers
        if (audioServiceReceiver == null)
        {
            // Listen for "playing/paused/stopped track" etc. events
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Add the ringtone set receiver
        if (ringtoneReceiver == null)
        {
            // Listen for "ringtone set" events
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        } // if ringtone receiver does not exist

        // Add playlist manager loaded/not loaded
        if (playlistReceiver == null)
        {
            // Listen for "playlist loaded/not loaded" events
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209668.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209668.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209668.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        } // if playlist receiver does not exist

        // Update the seek bar if needed
        updateSeekBar();

    } // onStart

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist if it is not being saved already
        if (playlistExpandable && !Audio209668_PlaylistManager.isSaving(this))
            savePlaylist();

        // Stop looking for cache state changes while stopped
        if (cacheStateTask != null)
        {
            // The background cache pass is cancelled and dropped; its onPostExecute skips the
            // redraw once cancelled.
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbind the AudioService service
        if (serviceBound)
        {
            // Unbinding resets both flags, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unbind the AudioCacheService service
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Remove track state change and progress receivers
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Remove ringtone set event receiver
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Remove the loaded/not loaded event receiver
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink stops with the time shown, and restarts from onServiceConnected when the
        // service is bound again.
        if (blinkHandler != null)
        {
            blinkHandler.stop();
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Forgets cached views so the next start looks them up afresh.
        trackTitleView = null;
        seekBar = null;

        // Hide the progress/refresh action
        hideRefreshItem();

    } // onStop

    private void hideRefreshItem()
    {
        // Collapsing the action view ends the progress display.
        if (refreshItem != null)
        {
            MenuItem menuItem = refreshItem;
            MenuItemCompat.collapseActionView(menuItem);
        }
        // Cleared even when no refresh item exists, so a later onCreateOptionsMenu does not show
        // progress.
        startProgressWhenReady = false;

    } // hideRefreshItem

    @Override
    protected void onUserLeaveHint()
    {
    } // onUserLeaveHint

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    } // setContentView

    /**
     * Only read and cleared in the shown code; refreshList and onServiceConnected start track 0
     * only when it is true.
     */
    boolean pendingScroll; // if we should start playing the first track once the service and playlist are ready

    /**
     * Managed dialog IDs passed to showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2; // track info dialog
    private static final int DIALOG_GETTING_TRACK_INFO = 3; // in-progress indicator

    //
    // Context menu group IDs used to select the context menu added when
    // the user long-presses an item in the list.
    //

    private static final int SET_RINGTONE_CONTEXT_MENU = 1; // set the track as the ringtone
    /**
     * Each group ID must stay distinct, because onContextItemSelected switches on it.
     */
    private static final int SET_NOTIFICATION_CONTEXT_MENU = 2; // set the track as the notification sound
    private static final int SET_ALARM_CONTEXT_MENU = 3; // set the track as the alarm sound
    private static final int SHARE_TRACK_CONTEXT_MENU = 4; // share the track
    private static final int TRACK_INFO_CONTEXT_MENU = 6; // show the track information
    private static final int DOWNLOAD_CONTEXT_MENU = 11; // download and play the track
    private static final int QUEUE_DOWNLOAD_CONTEXT_MENU = 12; // queue a download of the track
    private static final int CANCEL_CONTEXT_MENU = 13; // cancel the track's download
    private static final int SHOW_CONTEXT_MENU = 14; // play the track
    private static final int INFO_CONTEXT_MENU = 15; // play the track
    private static final int PLAY_CONTEXT_MENU = 16; // pause the current track
    private static final int STOP_CONTEXT_MENU = 17; // stop the current track
    private static final int SEEK_TO_START_CONTEXT_MENU = 18; // seek the track to its start
    private static final int DELETE_CONTEXT_MENU = 19; // the user wants to delete the downloaded track

    /**
     * 1 to 3 serve both as runtime permission request codes and as values of pendingRingtoneType,
     * where -1 means nothing pending; the write-settings code 50 comes back through
     * onActivityResult.
     */
    static private final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    static private final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    static private final int MY_PERMISSIONS_REQUEST_SET_ALARM = 3;
    static private final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     * STATE_CHANGED drives the buttons, blink and time and then redraws the list; POSITION_CHANGED
     * moves the seek bar; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows its message as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            action = intent.getAction();

            // Check that the service is playing our playlist
            if (isPlayingOurPlaylist())
            {
                if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED".equals(action))
                {
                    // Configure the audio state
                    AudioService.PlayerState newPlayerState;
                    {
                        String playerState;
                        playerState = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.STATE");
                        intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
                        // valueOf throws on a missing or unknown state name.
                        newPlayerState = AudioService.PlayerState.valueOf(playerState);

                        // Update the UI based on the new state
                        switch (newPlayerState)
                        {
                            // Preparing resets the bar and time to zero and shows the pause button
                            // before playback actually begins.
                            case Preparing :
                                // Change the title to the now playing track
                                if (audioService != null)
                                    setTrackTitle(audioService.getNowPlayingText());

                                // Show the pause button
                                updatePlayPause(true);

                                // Stop blinking the "current time"
                                if (blinkHandler != null)
                                {
                                    if (currentTimeView != null)
                                    {
                                        blinkHandler.stop();
                                        currentTimeView.setVisibility(View.VISIBLE);
                                    }
                                }
                                if (seekBar != null)
                                    seekBar.setProgress(0);
                                setCurrentTime("0:00");

                                break;

                            // Stopped resets the bar, shows play, stops the blink and empties the
                            // title unless it already shows no_track.
                            case Stopped :
                                if (seekBar == null)
                                    seekBar = findViewById(R.id.seekbar);
                                if (seekBar != null)
                                    seekBar.setProgress(0);
                                setCurrentTime("0:00");

                                updatePlayPause(false);

                                // Stop blinking the "current time"
                                if (blinkHandler != null)
                                {
                                    if (currentTimeView != null)
                                    {
                                        blinkHandler.stop();
                                        currentTimeView.setVisibility(View.VISIBLE);
                                    }
                                }

                                // Clear the track title unless it shows "no track"
                                if ((statusText != null)
                                        && !statusText.equals(getString(R.string.no_track)))
                                    setTrackTitle("");

                                break;

                            // Playing refreshes the whole seek bar, which also restarts the
                            // once-a-second updater.
                            case Playing :
                                // Update the seek bar if needed
                                updateSeekBar();

                                // Show the pause button
                                updatePlayPause(true);

                                // Stop blinking the "current time"
                                if (blinkHandler != null)
                                {
                                    if (currentTimeView != null)
                                    {
                                        blinkHandler.stop();
                                        currentTimeView.setVisibility(View.VISIBLE);
                                    }
                                }

                                break;

                            // Paused shows play and starts the time blinking until another state
                            // stops it.
                            case Paused :

                                updatePlayPause(false);

                                // Blink the "current time"
                                if (blinkHandler != null)
                                    blinkHandler.start();

                                break;

                            default:
                                break;
                        }
                    } // block for the new audio state

                    // Update the UI
                    {
                        RecyclerView.Adapter adapter;
                        // The list is redrawn after every state change so the rows show the new
                        // state.
                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } // block to update the UI
                }
                else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Update the seek bar with the new position
                    if (seekBar != null)
                    {
                        int audioPosition;
                        // A missing position reads as 0.
                        audioPosition = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(audioPosition);
                        setCurrentTime(TimeFormatter.format(audioPosition));
                    }
                }
                else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Get the text
                    String nowPlayingText;
                    nowPlayingText = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.NOW_PLAYING_TEXT");

                    // Example: non-empty text while the service is stopped becomes an empty title,
                    // unless the current title is the no_track text; empty or missing text becomes
                    // the no_track text.
                    if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
                    {
                        // When stopped, clear the title unless it shows "no track"
                        if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                                && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            nowPlayingText = "";
                    }
                    else
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR".equals(action))
                {
                    // Show the error message
                    String errorMessage;
                    // A missing message leaves the title unchanged.
                    errorMessage = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            } // if AudioService is playing our playlist

        } // onReceive
    } // AudioServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
        	    
    } // AudioCacheServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();

            if ("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR".equals(action))
            {
            }

        } // onReceive

    } // SetRingtoneReceiver

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the saved modes, sync it into the service and refresh the list and icons;
     * LOADED also saves it and resumes a paused blink, EXPANDED hides the progress action.
     * NOT_LOADED falls back to expanding, and ERROR with ERROR_EXPANDING hides the progress
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            // Set to false below when there is no service, or when the service holds a playlist
            // that does not match the old local one; the check runs before the playlist field is
            // replaced.
            boolean wasPlayingOurPlaylist = true;
            action = intent.getAction();

            if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) // playlist entries are loaded
            {
                // Only hand the playlist to a service without one or with the same playlist
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                    wasPlayingOurPlaylist = false;

                // Modes come from the saved preferences, so they override whatever modes the
                // loaded playlist carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = null;
                newPlaylist = Audio209668_PlaylistManager.getCurrentPlaylist();

                // A null current playlist means nothing is adopted and the list keeps its old
                // playlist.
                if (newPlaylist != null) // if it still exists
                {
                    // Show the new playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the playlists
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Update the shuffle and repeat icons
                    setCurrentPlaylistState();

                    // Writes the adopted playlist, with the saved modes applied, back through the
                    // manager.
                    savePlaylist();
                    if (wasPlayingOurPlaylist)
                    {
                        // Reached only when audioService is non-null, since wasPlayingOurPlaylist
                        // is false without a service; the service gets the new playlist even when
                        // syncServicePlaylist returned early.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the seek bar and blink the time if our playlist is paused
                    updateSeekBar();
                    // The blink restarts only when the service is paused on our playlist.
                    if ((audioService != null) && (isPlayingOurPlaylist())
                        && (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        if (blinkHandler != null)
                            blinkHandler.start();
                    }
                }
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Try to expand the playlist
                expandPlaylist();
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { // playlist entries were expanded

                // Only hand the playlist to a service without one or with the same playlist
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                    wasPlayingOurPlaylist = false;

                // Same adoption steps as PLAYLIST_LOADED, without the save and the blink restart.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = null;

                newPlaylist = Audio209668_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) // if it still exists
                {
                    // Show the new playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the playlists
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Update the shuffle and repeat icons
                    setCurrentPlaylistState();

                    if (wasPlayingOurPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the progress/refresh action
                hideRefreshItem();
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209668.PlaylistManager.broadcast.ERROR".equals(action)) { // playlist manager encountered an error
                String statusString = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws on a status name that PlaylistStatus does not define.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(statusString);
                    switch (managerStatus)
                    {
                        case ERROR_EXPANDING: // could not expand

                            // Hide the progress/refresh action
                            hideRefreshItem();

                            break;

                        default:
                            break;
                    }
                }
            }

        } // onReceive

    } // PlaylistManagerReceiver

}
