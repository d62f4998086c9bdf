/*
 * Drives a screen that lists audio tracks and controls their playback through a bound
 * AudioService. An AudioCacheService handles downloads, and a separate playlist manager service
 * loads, expands and saves the track list. The playlist is either built straight from resource
 * arrays in onCreate or requested from the manager, whose answers come back as broadcasts to
 * PlaylistManagerReceiver; either way it ends up in currentPlaylist and the list adapter. onStart
 * binds both services and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so code that talks to a service has to allow for its field being null. Player
 * broadcasts drive the seek bar, time labels, play/pause buttons and a time label that blinks
 * while paused. Track context menus set a track as a ringtone, notification or alarm sound behind
 * storage and settings permissions, share it, or open a track-info dialog that background lookups
 * fill.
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
 * Acts as its own click listener for the transport, shuffle and repeat buttons and as
 * TrackListAdapter's click and context-menu listener. Row taps arrive in onTrackClick, and row
 * long-presses build their menu in onCreateTrackContextMenu, whose choices come back through
 * onContextItemSelected.
 */
public class Audio209740 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener
{
   private static boolean enabled = true;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   private AudioCacheStore loader;
   private Playlist currentPlaylist;

   /**
    * Filled in by cacheConnection once the cache service is bound. Where it is still null, the
    * context-menu download and delete actions send intents to AudioCacheService instead of calling
    * it directly.
    */
   private AudioCacheService cacheService;
   /**
    * Set by cacheConnection and cleared in onStop and onServiceDisconnected. onStop unbinds
    * cacheConnection only while this is true.
    */
   private boolean cacheBound;

   /**
    * Remembers a refresh-spinner request made before the options menu existed. onCreateOptionsMenu
    * starts the spinner when it finds this set, and it is saved across recreation under
    * "StartProgressWhenActionReady".
    */
   private boolean startProgressWhenReady;
   /**
    * The refresh action from the inflated menu, or null when needRefreshAction removed it;
    * startRefreshProgress and stopRefreshProgress expand and collapse its action view.
    */
   private MenuItem refreshMenuItem;

   /**
    * The sound type and track position waiting on a permission answer, with -1 in both meaning
    * nothing is pending. They carry the request across the rationale dialog,
    * onRequestPermissionsResult and onActivityResult, and every path that ends a request resets
    * them to -1.
    */
   private int pendingType = -1;
   private int pendingIndex = -1;

   /**
    * Reread from PodcastPreferences in every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   private Toast toast = null;

   /**
    * Tints for icons and text. applyColors replaces both, and secondaryColor becomes the dimmed
    * tone for shuffle and repeat indicators that are off.
    */
   private int primaryColor = 0xDFFFFFFF;
   private int secondaryColor = 0xDFFFFFFF;

   /**
    * bindRequested is set as soon as bindService is called, and serviceBound only when the
    * connection callback arrives. onStart binds only when both are false, so a second onStart
    * before the callback does not bind again; onStop clears both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   private AudioService audioService;

   /**
    * Gate both the context-menu entries offered per track and the matching actions in
    * onContextItemSelected.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareOptionEnabled = true;

   /**
    * Keys in the SHARED_PREFS_NAME file. The values are the enum constant names, read back with
    * valueOf.
    */
   private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String REPEAT_MODE   = "REPEAT_MODE";

   /**
    * Passed to AudioCacheService.switchCache each time the cache service connects.
    */
   private static final String CACHE_FILENAME = "Audio209740_cache.dat";

   /**
    * Sent with every load, save and expand request to the playlist manager.
    */
   private static final String PLAYLIST_FILENAME = "Audio209740_playlist.json";

   /**
    * Preferences file for the shuffle and repeat modes. The list scroll position and track index
    * go to getPreferences instead, a separate per-activity file.
    */
   private static final String SHARED_PREFS_NAME = "com.jaldarel.kumpulan.suara.burung.offline.AudioActivity";

   /**
    * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
    */
   private static ActivityChecker activityChecker = new ActivityChecker();

   /**
    * Each receiver is created and registered in onStart, then unregistered and nulled in onStop.
    * The null check in onStart keeps a receiver from being registered twice.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * The visibility the next blink tick applies to the current-time label.
    */
   private boolean blinkOn = false;

   /**
    * Created with the activity, so it posts to the thread the activity was built on. The
    * track-info results use it to reach the dialog methods.
    */
   private final Handler handler = new Handler();

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Cancelled and dropped in onStop.
    */
   private CacheSyncTask cacheSyncTask;

   // Shoutcast metadata support
   private View trackInfoView;
   /**
    * True while the track-info dialog (id 2) is open. It is cleared by that dialog's OK button and
    * by cancelling it, and is saved and restored so the dialog contents and scroll survive
    * recreation.
    */
   boolean showingTrackInfo;
   /**
    * -1 until onCreate fills it from AppColors. Its colour name is used in share text when nothing
    * better is known.
    */
   int defaultColor = -1;
   /**
    * Scroll offset of the track-info dialog. It is saved only while the dialog is showing and
    * reset to 0 whenever new info is loaded.
    */
   int trackInfoScrollY;
   /**
    * Filled by setTrackInfo and shown by onPrepareDialog for dialog 2. Empty or null values hide
    * their row, and all six are saved in onSaveInstanceState.
    */
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
   /**
    * The running metadata lookup. It is cancelled when the progress dialog is cancelled and in
    * onDestroy, and cleared when a result arrives.
    */
   TrackInfoTask trackInfoTask;
   /**
    * The item whose info is being fetched. It is saved as a Parcelable, and a non-null value on
    * restore makes onCreate request the playlist with a maximum age of zero.
    */
   AudioItem trackInfoItem;
   /**
    * The uri of a stream whose status lookup failed, compared in shouldFetchMetadata. volatile
    * makes a write from another thread visible to the main thread.
    */
   volatile String lastBadHtml;

   /**
    * True when the track resource arrays need expanding by the playlist manager. It decides
    * whether onRestart and onStop talk to the manager at all.
    */
   private boolean playlistExpandable;
   /**
    * Keeps the refresh item in the options menu; saved and restored with the instance state.
    */
   private boolean needRefreshAction;

   /**
    * When set, the next list refresh or service connection may start track 0, as decided in
    * refreshPlaylistView and onServiceConnected. Each of those clears it afterwards.
    */
   private boolean pendingSync;

   /**
    * The toolbar palette colour last applied to the music controls background.
    */
   private int toolbarColor;

   /**
    * The text last put in the track title, kept so onSaveInstanceState can restore it and so the
    * receiver can tell whether the title shows the no_track placeholder.
    */
   private String statusText;

   /**
    * Rotation of the default display, read in onCreate; -1 until then.
    */
   private int displayRotation = -1;

   /**
    * Started when the player reports Paused, and stopped with the label forced visible on
    * Preparing, Playing, Stopped and in onStop.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         if (currentTimeView != null)
         {
            // Each tick applies blinkOn and then flips it, so the current time alternates between
            // shown and hidden while playback is paused.
            if (blinkOn)
               currentTimeView.setVisibility(View.VISIBLE);
            else
               currentTimeView.setVisibility(View.INVISIBLE);

            blinkOn = blinkOn ? false : true;
         }
      }
   });

   /**
    * Keeps the seek bar and current time in step with the player, one second per run.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null && seekBar != null)
         {
            int msec = audioService.getPosition();

            // A position of -1 is shown as "0:00" beside the bar.
            if (msec != -1)
            {
               seekBar.setProgress(msec);
               setCurrentTime(TimeFormatter.format(msec));
            }
            else
            {
               seekBar.setProgress(msec);
               setCurrentTime("0:00");
            }

            // The runnable reposts itself only while the player is playing. After a pause or stop
            // the chain ends, and updateSeekBar starts it again on the next Playing state.
            if (audioService.isPlaying())
            {
               seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Builds the share text for an item. Its title is followed by whichever of artist, album and
    * year are non-empty, in brackets and separated by commas. For example, title "A", artist "B"
    * and year "D" give "A (B, D)". Without a title, the uri is used.
    */
   private String getListeningText(AudioItem item)
   {
      // With no title, text becomes the uri; with neither title nor uri it stays empty.
      String text = "";
      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear)
            {
               title += " (";
               if (hasArtist)
               {
                  title += artist;
                  if (hasAlbum)
                  {
                     title += ", " + album;
                  }
                  if (hasYear)
                  {
                     title += ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  title += album;
                  if (hasYear)
                  {
                     title += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  title += year;
               }
               title += ")";
            }

            // Items that show their url get the uri appended after a space, for example "A (B, D)
            // " followed by the uri.
            if (item.showsUrl())
            {
               if (title.length() > 0)
               {
                  title += " ";
               }
               title += item.uri;
            }

            text = title;
         }
         else
         {
            String streamUrl = item.uri;
            if (streamUrl != null && streamUrl.length() > 0)
            {
               text = item.uri;
            }
         }
      }

      // The text is placed inside the listening_to string resource, so the result contains that
      // resource's text even when text is empty.
      return getString(R.string.listening_to, text);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // The parent screen class names come from a string-array resource.
      String[] parents = getResources().getStringArray(R.array.activity_000_classes);
      return parents;
   }

   @Override
   protected boolean isParentReachable()
   {
      // The parent counts as reachable only as far as the shared ActivityChecker reports it under
      // the "material" key.
      return activityChecker.isReachable(this, "material");
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio209740_activity_title);
   }

   @Override
   public void onSaveInstanceState(Bundle state)
   {
      // Every key written here is read back in onCreate from savedInstanceState, not in
      // onRestoreInstanceState.
      super.onSaveInstanceState(state);

      // A non-null item means a track-info lookup was under way when the state was saved.
      if (trackInfoItem != null)
      {
         state.putParcelable("GettingTrackInfo", trackInfoItem);
      }

      state.putString("LastBad7Html", lastBadHtml);
      state.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the dialog's scroll view only while that dialog is showing;
      // otherwise the previous trackInfoScrollY is not written.
      if (showingTrackInfo && trackInfoView != null)
      {
         View sv = trackInfoView.findViewById(R.id.scrollview);
         if (sv != null)
         {
            trackInfoScrollY = sv.getScrollY();
            state.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      state.putString("TrackInfoTitle", trackInfoTitle);
      state.putString("TrackInfoAlbum", trackInfoAlbum);
      state.putString("TrackInfoArtist", trackInfoArtist);
      state.putString("TrackInfoYear", trackInfoYear);
      state.putString("TrackInfoShoutcast", trackInfoShoutcast);
      state.putString("TrackInfoDescription", trackInfoDescription);

      // Spinner and menu flags are kept so the refresh action and its progress look the same after
      // recreation.
      state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      state.putBoolean("NeedRefreshAction", needRefreshAction);
      state.putBoolean("PlaylistIsExpandable", playlistExpandable);

      state.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle state)
   {
      super.onRestoreInstanceState(state);
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Reads the saved mode name from the preferences file and turns it back into the enum,
    * defaulting to SEQUENTIAL when nothing was saved.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = null;

      SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
      // Enum.valueOf throws on a name that is not a constant, so the stored string must be one
      // written by setShuffleMode.
      if (prefs != null)
         mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

      // The playlist's mode, then the service's, then SEQUENTIAL apply only when the preferences
      // lookup left mode null.
      if (mode == null)
      {
         if (currentPlaylist != null)
         {
            mode = currentPlaylist.shuffleMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getShuffleMode();
         }
         else
         {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Mirrors getShuffleMode: the saved REPEAT_MODE name, defaulting to OFF.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = null;

      SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
      if (prefs != null)
         mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

      if (mode == null)
      {
         if (currentPlaylist != null)
         {
            mode = currentPlaylist.repeatMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getRepeatMode();
         }
         else
         {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   // A stream whose status page failed before is not asked again
   boolean shouldFetchMetadata(String url)
   {
      // A null url is never fetched, and the one uri stored in lastBadHtml is skipped.
      return url != null && !url.equals(lastBadHtml);
   }

   /**
    * Runs when a stream status lookup finishes. The work is posted to handler so it runs on the
    * activity's thread. It swaps the progress dialog for the info dialog, filled from the metadata
    * and opened scrolled to the top.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastMetadata m)
   {
      trackInfoTask = null;
      trackInfoItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // removeDialog also discards the progress dialog, so onCreateDialog builds a fresh
               // one next time.
               removeDialog(3);
               setTrackInfo(item, m);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               shouldFetchMetadata(item.uri);
            }
         });
      }
   }

   /**
    * Stores the first fully visible row, the player state and the current track index, so
    * refreshPlaylistView can scroll back to the same place. It does nothing before onCreate has
    * made the layout manager.
    */
   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         // NO_POSITION is returned when no row is completely visible, for example while the list
         // is empty, and is stored as 0.
         int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (pos == RecyclerView.NO_POSITION)
            pos = 0;

         // getPreferences is private to this activity and separate from SHARED_PREFS_NAME, which
         // holds the shuffle and repeat modes.
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", pos);

               if (currentPlaylist != null)
               {
                  editor.putString("playerState", currentPlaylist.playerState.name());
                  editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
               }

               // commit writes synchronously, so the position is on disk before onPause returns.
               editor.commit();
            }
         }
      }
   }

   /**
    * An active shuffle takes the primary tint; sequential and any other mode get the dimmed
    * secondary tint and the plain shuffle icon.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
   {
      ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         switch (mode)
         {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            // Shuffle keeps whatever drawable the button already has and only changes its tint.
            case SHUFFLE:
               shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Off uses the plain repeat icon in the dimmed tint, one-track uses the repeat-one icon, and
    * all-tracks uses the plain icon, both of the last two in the primary tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView repeatButton = findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         switch (mode)
         {
            case OFF:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies a shuffle mode to the activity's list and to the service's list, updates the
    * indicator, persists the choice and optionally toasts msg. Callers from the options menu pass
    * null, so no toast appears there.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
   {
      if (currentPlaylist != null)
      {
         // Switching to SHUFFLE reorders the activity's list at once; switching back to SEQUENTIAL
         // only changes the flag here.
         currentPlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
            currentPlaylist.shuffle();
      }

      Playlist audioServicePlaylist = null;
      if (audioService != null)
         audioServicePlaylist = audioService.getPlaylist();

      if (audioServicePlaylist != null)
      {
         audioServicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            // The service's list is reshuffled only when hasSameOrder reports an order different
            // from the activity's freshly shuffled list. When the activity has no list, equals is
            // false and the service's list is always reshuffled.
            boolean equals = currentPlaylist != null ? audioServicePlaylist.hasSameOrder(currentPlaylist) : false;
            if (!equals)
            {
               audioServicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(mode);

      // The mode is saved by name, so getShuffleMode returns it on later launches before any
      // playlist or service exists.
      SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PLAYLIST_MODE, mode.name());
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0)
         showToast(msg);
   }

   /**
    * Sets the repeat mode on the service, then on the activity's list, updates the indicator and
    * persists the mode name. Unlike shuffle, the service receives the mode through its own setter
    * rather than through its playlist.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String msg)
   {
      if (audioService != null)
         audioService.setRepeatMode(mode);

      if (currentPlaylist != null)
         currentPlaylist.repeatMode = mode;

      updateRepeatIndicator(mode);

      SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(REPEAT_MODE, mode.name());
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0)
         showToast(msg);
   }

   /**
    * Checks only that the bound service holds a list matching this screen's list, not whether
    * audio is playing. Every control that should act on the service's playback uses it first.
    */
   private boolean isPlaylistPlaying()
   {
      return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
   }

   /**
    * Builds the control bar, wires the buttons and list, restores saved state, and then either
    * builds the playlist at once or leaves it to the playlist manager, whose broadcast fills the
    * list later.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio209740_activity_title);

      // The music controls are inflated from a ViewStub. NO_ID keeps the inflated root's own id,
      // so R.id.music_controls still finds the layout in onToolbarSwatchReady.
      ViewStub stub = findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(ViewStub.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
      // them on every state change.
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

      recyclerView = findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      // A vertical linear layout; saveListPosition and refreshPlaylistView use it to read and
      // restore the scroll position.
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // defaultColor keeps its first value across calls, since -1 marks it as not yet read.
      if (defaultColor == -1)
      {
         defaultColor = AppColors.getDefault(this);
      }

      boolean needToGetTrackInfo = false;
      // The restore order matters: statusText goes into the title view, which must already be
      // inflated above, and the menu flags must be set before onCreateOptionsMenu runs.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // A non-null restored item means a lookup was interrupted by the recreation.
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         needToGetTrackInfo = trackInfoItem != null;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // pendingSync starts false on every creation.
      pendingSync = false;

      // If the manager is already loading or expanding, for example after a rotation, no new
      // request is sent and the running one delivers its broadcast to the receiver registered in
      // onStart.
      boolean loadedOrExpanding = Audio209740_PlaylistManager.isLoadingOrExpanding(this);
      if (!loadedOrExpanding)
      {
         // Expandable lists are requested from the manager. A list that needs no expansion is
         // built here directly from the title, file, description and type arrays.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio209740_track_types, R.array.Audio209740_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. Zero is passed instead when the
            // track-info dialog was showing or a lookup was pending.
            long max = !showingTrackInfo && !needToGetTrackInfo ? 86400000L : 0L;
            requestPlaylistLoad(max);
         }
         else
         {
            // The builder takes the shuffle and repeat modes from preferences, so a restart keeps
            // the user's last choice.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // expandPlaylist uses the same playlist name, so both paths label the list alike.
            builder.name = "Audio209740/playlist_684964_622955_209740";
            builder = builder.withTracks(this, R.array.Audio209740_track_files,  R.array.Audio209740_track_titles,  R.array.Audio209740_track_descriptions, R.array.Audio209740_track_types);
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.className = getClass().getName();
            currentPlaylist = builder.build();

            // Creates or updates the adapter and restores the saved scroll position.
            refreshPlaylistView();
         }
      }
      else
      {
         // On a fresh start the flags are recomputed; after recreation the restored values are
         // kept.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio209740_track_types, R.array.Audio209740_track_files);
            needRefreshAction = playlistExpandable;
         }

         // Shows the spinner again for an expansion that is still running. If the menu does not
         // exist yet, startRefreshProgress only records the request.
         if (Audio209740_PlaylistManager.isExpanding(this))
         {
            startRefreshProgress();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

      // The display is read through WINDOW_SERVICE; a null default display leaves displayRotation
      // at -1.
      Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null)
         displayRotation = defaultDisplay.getRotation();

      // -1 makes applyColors take the colour from the toolbar theme.
      applyColors(-1);
   }

   /**
    * Shows pause and hides play only when playing is true and the service holds this screen's
    * list. Any other case shows play, so a different screen's playback never shows a pause button
    * here.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      boolean isPlaylistPlaying = playing ? isPlaylistPlaying() : false;

      if (playButton == null)
         playButton = findViewById(R.id.play);
      if (playButton != null)
      {
         if (isPlaylistPlaying)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (isPlaylistPlaying)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * One Toast is created lazily and reused, so a quick series of taps replaces its text rather
    * than queueing several toasts.
    */
   private void showToast(String text)
   {
      if (text != null && text.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (toast != null)
         {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * Returns "audio_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Points the adapter at currentPlaylist, creating the adapter on first use, scrolls to the
    * saved row, and may start playback when a sync is pending.
    */
   private void refreshPlaylistView()
   {
      if (recyclerView != null)
      {
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter == null)
         {
            // The activity is passed as the click and context-menu listener, which routes row
            // events back to onTrackClick and onCreateTrackContextMenu.
            adapter = new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio209740);
            recyclerView.setAdapter(adapter);
         }
         else
         {
            TrackListAdapter trackAdapter = (TrackListAdapter)adapter;
            if (trackAdapter != null)
               trackAdapter.setPlaylist(currentPlaylist);
         }

         // The index comes from saveListPosition and defaults to 0, the top of the list.
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
               layoutManager.scrollToPosition(index);
         }

         // With a pending sync, track 0 starts when the player is stopped, or when it is paused on
         // a different list. A paused player on the same list is left paused.
         if (pendingSync && currentPlaylist != null && audioService != null)
         {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            boolean same = currentPlaylist.matches(audioServicePlaylist);

            boolean autoplay = false;
            if (audioService.isStopped())
            {
               autoplay = true;
            }
            else if (audioService.isPaused() && !same)
            {
               autoplay = true;
            }

            if (autoplay)
            {
               playTrack(0);
            }

            pendingSync = false;
         }
      }
   }

   /**
    * The request codes are the context-menu group numbers passed to setSoundWithPermission: 1
    * ringtone, 2 notification and 3 alarm. They map to the sound types 1, 2 and 4 that
    * getSoundName understands. A denied or empty result sets nothing.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {

         case 1:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
               setTrackAsSound(pendingIndex, 1);
            }
            break;
         }
         case 2:
         {
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
               setTrackAsSound(pendingIndex, 2);
            }
            break;
         }

         case 3:
         {
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
               setTrackAsSound(pendingIndex, 4);
            }
            break;
         }

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // The pending request is cleared after any permission result, including codes handled by the
      // superclass.
      pendingType = -1;
      pendingIndex = -1;
   }

   /**
    * Computes the primary tint from color, or from the toolbar theme when color is -1, derives a
    * dimmed secondary tint, and paints every control. If the theme attribute resolves to 0 with
    * color -1, primaryColor keeps its previous value.
    */
   private void applyColors(int color)
   {
      if (color == -1)
      {
         int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (theme != 0)
         {
            primaryColor = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, theme));
         }
      }
      else
      {
         primaryColor = color;
      }

      // Without a toolbar theme the secondary tint equals the primary, so the indicators show no
      // dimming.
      secondaryColor = primaryColor;
      int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
         secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
      }

      // Each view is looked up on every call because the control bar may not be inflated when
      // colours arrive; missing views are skipped.
      ImageView play = findViewById(R.id.play);
      if (play != null)
         play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      ImageView pause = findViewById(R.id.pause);
      if (pause != null)
         pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      TextView title = findViewById(R.id.track_title);
      if (title != null)
         title.setTextColor(primaryColor);

      TextView time = findViewById(R.id.time_current);
      if (time != null)
         time.setTextColor(primaryColor);

      ImageView prev = findViewById(R.id.prev);
      if (prev != null)
         prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      ImageView next = findViewById(R.id.next);
      if (next != null)
         next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      // The indicators start dimmed here; updateShuffleIndicator and updateRepeatIndicator later
      // give active modes the primary tint.
      ImageView shuffle = findViewById(R.id.indicator_shuffle);
      if (shuffle != null)
         shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

      ImageView repeat = findViewById(R.id.indicator_repeat);
      if (repeat != null)
         repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

      TextView totalTime = findViewById(R.id.time_total);
      if (totalTime != null)
         totalTime.setTextColor(primaryColor);
   }

   /**
    * Asks the playlist manager service to write currentPlaylist to PLAYLIST_FILENAME. The list
    * travels through a static setter rather than the intent, so it must be set before
    * startService.
    */
   protected void requestPlaylistSave()
   {
      Intent i = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.action.SAVE", null, this, Audio209740_PlaylistManager.class);
      i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Audio209740_PlaylistManager.setCurrentPlaylist(currentPlaylist);
      startService(i);
   }

   /**
    * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds for
    * it to apply. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   protected void requestPlaylistLoad(long maxAgeInMilliseconds)
   {
      Intent i = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.action.LOAD", null, this, Audio209740_PlaylistManager.class);
      i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
      startService(i);
   }

   /**
    * Asks the manager to rebuild the playlist from the resource arrays, handing it an empty list
    * with this screen's name and modes. The request sets SAVE_AFTER_EXPANDING, so the
    * PLAYLIST_EXPANDED handler does not save again, unlike the LOADED one.
    */
   private void expandPlaylist()
   {
      // The intent uses the application context; the service started here is not tied to this
      // activity instance.
      Intent i = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio209740_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Audio209740/playlist_684964_622955_209740";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.className = getClass().getName();
      Audio209740_PlaylistManager.setCurrentPlaylist(builder.build());
      i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209740_track_files);
      i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209740_track_titles);
      i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209740_track_descriptions);
      i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209740_track_types);
      i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(i);

      // Shows the spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
      // stopRefreshProgress.
      startRefreshProgress();
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Binds the player and cache services and registers the three receivers. onStop reverses each
    * step, so these two methods must stay paired.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      // Read on every start, so a change made in preferences while the screen was hidden takes
      // effect.
      playerType = PodcastPreferences.getPlayerType(this);

      // Both flags are checked so that a bind already requested but not yet connected is not
      // repeated.
      if (!serviceBound)
      {
         if (!bindRequested)
         {
            bindRequested = true;

            Intent i = new Intent("com.jaldarel.kumpulan.suara.burung.offline.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
         }
      }
      // The cache service is bound whenever cacheBound is false; cacheConnection sets the flag
      // once connected.
      if (!cacheBound)
      {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // The player broadcasts handled by AudioServiceReceiver are state, now-playing text,
      // position, track and error changes.
      if (audioServiceReceiver == null)
      {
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

      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            registerReceiver(ringtoneReceiver, filter);
      }

      if (playlistReceiver == null)
      {
         // These filter actions are the playlist manager's results that PlaylistManagerReceiver
         // handles.
         IntentFilter filter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            registerReceiver(playlistReceiver, filter);
      }

      // The player service may not be connected yet. In that case the bar is disabled here, and
      // onServiceConnected calls updateSeekBar again.
      updateSeekBar();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // The scroll position is saved on every pause, so it survives both rotation and leaving the
      // screen.
      saveListPosition();
      // retaining is true only between onRetainCustomNonConfigurationInstance and the following
      // onPause.
      retaining = false;
   }

   boolean retaining;

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Set when the framework keeps a non-configuration instance, which happens during a
      // configuration change.
      retaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Enables the bar and fills max, position and labels when the service plays this screen's list,
    * and disables it otherwise. It also reattaches the user-seek listener and starts the
    * one-second progress updates while playing.
    */
   private void updateSeekBar()
   {
      // The bar is looked up again on each call because onStop clears the field.
      seekBar = findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlaylistPlaying())
         {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
               // The bar works in milliseconds, so its max is the track duration and its progress
               // the player position.
               seekBar.setMax(audioService.getDuration());

               // The title is pulled from the service only when the view reference was cleared, as
               // after onStop or playTrack; setTrackTitle then looks the view up again.
               if (trackTitleView == null)
                  setTrackTitle(audioService.getNowPlayingText());

               // -1 from getPosition or getDuration is shown as "0:00".
               int msec = audioService.getPosition();
               if (msec != -1)
               {
                  seekBar.setProgress(msec);
                  setCurrentTime(TimeFormatter.format(msec));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               int duration = audioService.getDuration();
               if (duration != -1)
               {
                  setTotalTime(TimeFormatter.format(duration));
               }
               else
               {
                  setTotalTime("0:00");
               }

               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
            {
               seekBar.setProgress(0);
            }

            // A new listener replaces the old one on each call, so repeated updates do not stack
            // listeners.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only user drags seek the player, and only while the service holds this
                  // screen's list. Programmatic setProgress calls from the updater arrive with
                  // fromUser false and are ignored.
                  if (fromUser && audioService != null)
                  {
                     if (isPlaylistPlaying())
                        audioService.seekTo(progress);

                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            // The buttons follow the player's current state after each update.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * The time and title views are looked up once and cached; a missing view silently drops the
    * text.
    */
   private void setCurrentTime(String s)
   {
      if (currentTimeView == null)
         currentTimeView = findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(s);
   }

   private void setTotalTime(String s)
   {
      if (totalTimeView == null)
         totalTimeView = findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(s);
   }

   private void setTrackTitle(String s)
   {
      // statusText is updated even if the title view is missing, so saved state and the receivers
      // still see the latest text.
      statusText = s;

      if (trackTitleView == null)
         trackTitleView = findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(s);
   }

   /**
    * Inflates the options menu. Share is shown as an always-visible action only when
    * shareOptionEnabled is set, and the refresh item is kept only when the playlist can be
    * expanded.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareOptionEnabled)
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

      // Without a refresh action, refreshMenuItem becomes null and later spinner requests are only
      // recorded in startProgressWhenReady.
      if (!needRefreshAction)
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      else
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         // A spinner requested before the menu existed is started now that the refresh item is
         // available.
         if (startProgressWhenReady)
            startRefreshProgress();
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the shuffle and repeat radio items that match the current saved modes every time the
    * menu is about to show.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
      if (modeItem != null)
      {
         Menu modeMenu = modeItem.getSubMenu();
         if (modeMenu != null)
         {
            Playlist.ShuffleMode mode = getShuffleMode();

            // Every mode other than SEQUENTIAL checks the "on" item.
            int modeId = R.id.shuffle_mode_off;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
               modeId = R.id.shuffle_mode_off;
            else
               modeId = R.id.shuffle_mode_on;

            MenuItem item = modeMenu.findItem(modeId);
            if (item != null)
               item.setChecked(true);
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null)
      {
         Menu repeatMenu = repeatItem.getSubMenu();
         if (repeatMenu != null)
         {
            Playlist.RepeatMode mode = getRepeatMode();

            int modeId = R.id.repeat_mode_off;
            switch (mode)
            {
               case OFF:
                  modeId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  modeId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  modeId = R.id.repeat_mode_all;
                  break;
               default:
                  modeId = R.id.repeat_mode_off;
                  break;
            }

            MenuItem item = repeatMenu.findItem(modeId);
            if (item != null)
               item.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handles the toolbar menu. Cases that set handled return true; the shuffle cases leave it
    * false, so the superclass result is returned for them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId())
      {
         case R.id.share:
            String subject = "";

            // Share text comes first from the player's now-playing text, then from the screen's
            // current track, then from the default colour name. For example, a playing title
            // "Bird" gives the listening_to text for "Bird", plus the uri when the item shows its
            // url.
            if (audioService != null && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();
               // The no_track placeholder is not shared as a title.
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
               {
                  subject = getString(R.string.listening_to, title);
               }

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.showsUrl())
               {
                  if (subject.length() > 0)
                  {
                     subject += " ";
                  }
                  subject += currentItem.uri;
               }
            }
            else if (currentPlaylist != null)
            {
               // Without a playing track, the screen's current list item is used, but only when
               // the list has a current index.
               if (currentPlaylist.getCurrentIndex() != -1)
               {
                  AudioItem currentItem = currentPlaylist.getCurrentItem();
                  subject = getListeningText(currentItem);
               }
            }

            // An empty subject falls back to the default colour name inside the listening_to text.
            if (subject.length() == 0)
            {
               subject = getString(R.string.listening_to, AppColors.getColorName(this, defaultColor));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
            startActivity(sendIntent);
            handled = true;
            break;
         // Stop goes through startService with the service's own stop action, not a direct method
         // call.
         case R.id.stop:
            if (audioService != null)
            {
               Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(i);
            }
            handled = true;
            break;
         // Refresh saves the scroll position first so the rebuilt list can return to it, then asks
         // the manager to expand again.
         case R.id.refresh:
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         // Repeat modes change only when a playlist exists; otherwise the item counts as
         // unhandled.
         case R.id.repeat_mode_off:
            if (currentPlaylist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (currentPlaylist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (currentPlaylist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         // This item always shows the no-current-track message.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
      }

      return (handled || super.onOptionsItemSelected(item));
   }

   /**
    * From API 23 (M) changing system sound settings needs the user-granted write-settings
    * permission; older versions grant it with the app.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      else
      {
         return true;
      }
   }

   /**
    * Sends a track to SetRingtoneService as a ringtone, notification or alarm sound. It first
    * requires mounted external storage, a playlist, a valid position and a non-live item. The type
    * values are the ones getSoundName names: 1, 2 and 4.
    */
   private void setTrackAsSound(int position, int type)
   {
      // Every branch that fails here shows a toast naming the sound type, which is why
      // getSoundName must accept the type passed.
      String sounds = android.os.Environment.getExternalStorageState();
      if (android.os.Environment.MEDIA_MOUNTED.equals(sounds))
      {
         if (currentPlaylist != null)
         {
            AudioItem item = null;

            // An invalid position leaves item null and shows the could-not-get-item error.
            if (currentPlaylist.isValidIndex(position))
               item = currentPlaylist.getItem(position);

            if (item != null)
            {
               // Live streams cannot be saved as sounds.
               if (!item.source.isLive())
               {
                  // Ringtones need a device with phone capability; notification and alarm sounds
                  // are allowed anywhere.
                  boolean tryToSet = isPhoneDevice() || type != 1;
                  if (tryToSet)
                  {
                     // The item, the playlist folder and the type go to the service; its
                     // RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                     intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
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
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Any phone type other than NONE counts as a phone, and so does a missing TelephonyManager.
    */
   private boolean isPhoneDevice()
   {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Maps sound types 1, 2 and 4 to their display names. Any other value throws
    * IllegalArgumentException, so callers pass only those three.
    */
   private String getSoundName(int type)
   {
      String soundName = null;

      switch (type)
      {
         case 1:
            soundName = getString(R.string.ringtone);
            break;
         case 2:
            soundName = getString(R.string.notification_sound);
            break;
         case 4:
            soundName = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return soundName;
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean handled = true;

      // The item id is the track's list position, set by menu.add in onCreateTrackContextMenu. The group
      // id selects the action.
      int index = item.getItemId();
      // A -1 item id is treated as not a track entry and passed on to the superclass.
      if (index != -1)
      {
         switch (item.getGroupId())
         {
            // For groups 1 to 3, write-settings access is checked first. Without it the user is
            // sent to the system settings, and the action resumes in onActivityResult.
            case 1:
               if (ringtoneEnabled)
               {
                  if (canWriteSettings())
                     setSoundWithPermission(1, index);
                  else
                     requestWriteSettingsPermission(1, index);
               }
               break;
            case 2:
               if (notificationEnabled)
               {
                  if (canWriteSettings())
                     setSoundWithPermission(2, index);
                  else
                     requestWriteSettingsPermission(2, index);
               }
               break;
            // Group 3 passes 3 here; setSoundWithPermission turns it into sound type 4 for alarms.
            case 3:
               if (alarmEnabled)
               {
                  if (canWriteSettings())
                     setSoundWithPermission(3, index);
                  else
                     requestWriteSettingsPermission(3, index);
               }
               break;
            // Shares the chosen track's listening text, falling back to the default colour name,
            // or shows an error when there is no list or no item.
            case 4:
               if (shareEnabled)
               {
                  Intent intent = null;

                  if (currentPlaylist != null)
                  {
                     AudioItem shareAudioItem = currentPlaylist.getItem(index);
                     if (shareAudioItem != null)
                     {
                        String text = getListeningText(shareAudioItem);
                        if (text.length() == 0)
                        {
                           text = getString(R.string.listening_to, AppColors.getColorName(this, defaultColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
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
                  {
                     startActivity(intent);
                  }
               }
               break;
            // Both live and stored items store the item and open the progress dialog.
            // onPrepareDialog then picks the lookup by item type.
            case 6:
               if (currentPlaylist != null)
               {
                  AudioItem infoItem = currentPlaylist.getItem(index);
                  if (infoItem != null)
                  {
                     if (infoItem.source.isLive())
                     {
                        trackInfoItem = infoItem;
                        showDialog(3);
                     }
                     else
                     {
                        trackInfoItem = infoItem;
                        showDialog(3);
                     }
                  }
               }
               break;
            // Group 11 downloads and starts playback. The bound service gets a third argument of
            // true, and the intent path sends AUTOPLAY true. Only downloadable, non-live items
            // qualify.
            case 11:
               if (currentPlaylist != null)
               {
                  AudioItem cacheItem = currentPlaylist.getItem(index);
                  if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLive())
                  {
                     if (cacheService != null)
                     {
                        cacheService.download(cacheItem.uri, false, true);
                     }
                     else
                     {
                        // Without a bound cache service, the request goes to AudioCacheService as
                        // a DOWNLOAD intent on the application context.
                        Intent i = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", cacheItem.uri);
                        i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", true);
                        startService(i);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;
            // Group 12 is the same download with autoplay false.
            case 12:
               if (currentPlaylist != null)
               {
                  AudioItem cacheItem = currentPlaylist.getItem(index);
                  if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLive())
                  {
                     if (cacheService != null)
                     {
                        cacheService.download(cacheItem.uri, false, false);
                     }
                     else
                     {
                        Intent i = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", cacheItem.uri);
                        i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", false);
                        startService(i);
                     }
                  }
               }
               break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
               if (currentPlaylist != null && cacheService != null)
               {
                  AudioItem cacheItem = currentPlaylist.getItem(index);
                  if (cacheItem != null)
                  {
                     cacheService.cancelDownload(cacheItem.uri);
                  }
               }
               break;
            // Groups 14 and 15 both start playback of the chosen position.
            case 14:
               playTrack(index);

               getEventName();
               getActivityTitleForAnalytics();

               break;
            case 15:
               playTrack(index);

               getEventName();
               getActivityTitleForAnalytics();

               break;
            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing. Both reset startIndex and turn auto-play off before sending the
            // action.
            case 16:
               if (audioService != null && currentPlaylist != null)
               {
                  boolean isCurrentAndPlaying = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
                  if (isCurrentAndPlaying)
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            case 17:
               if (audioService != null && currentPlaylist != null)
               {
                  boolean isCurrentAndPlaying = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
                  if (isCurrentAndPlaying)
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            // Restarts progress for a track. The current playing track is sought to 0 and its
            // cache progress reset; any other track only has its cache progress reset, and then
            // only when the cache service is bound.
            case 18:
               if (audioService != null && currentPlaylist != null)
               {
                  boolean refreshList = false;

                  boolean isCurrentAndPlaying = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
                  if (isCurrentAndPlaying)
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (cacheService != null)
                        cacheService.setProgress(currentPlaylist.getUri(index), 0);
                     refreshList = true;
                  }
                  else if (cacheService != null)
                  {
                     cacheService.setProgress(currentPlaylist.getUri(index), 0);
                     refreshList = true;
                  }

                  // Rows are redrawn so the progress shown for the track changes at once.
                  if (refreshList)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                  }
               }
               break;
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19:
               if (currentPlaylist != null)
               {
                  AudioItem cacheItem = currentPlaylist.getItem(index);
                  if (cacheItem != null)
                  {
                     if (cacheService != null)
                     {
                        cacheService.deleteCachedFile(cacheItem.uri);
                     }
                     else
                     {
                        Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", cacheItem.uri);
                        startService(intent);
                     }
                  }
               }
               break;
            // Unknown groups return false so the superclass can handle them.
            default:
               handled = false;
               break;
         }
      }
      else
      {
         handled = false;
      }

      return handled || super.onContextItemSelected(item);
   }

   /**
    * Expands the refresh action view to show progress. Before the menu exists, it records the
    * request for onCreateOptionsMenu instead.
    */
   private void startRefreshProgress()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }

   /**
    * Collapses the spinner if the item exists and always drops any pending start request.
    */
   private void stopRefreshProgress()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      startProgressWhenReady = false;
   }

   /** Clears the finished track-info lookup. */
   void clearTrackInfo()
   {
      trackInfoTask = null;
   }

   /** New track info opens scrolled to the top. */
   void refreshTrackLabels()
   {
      trackInfoScrollY = 0;
   }

   /** Clears the item whose track info was asked for. */
   void prepareTrackDialog()
   {
      trackInfoItem = null;
   }

   /**
    * Hands newList to the player service while keeping the service's current track and state when
    * they belong to the same list. If the service plays a different list that does not match
    * newList, the method returns and leaves the service alone.
    */
   private void selectPlaylist(Playlist newList)
   {
      if (audioService != null && newList != null)
      {
         Playlist currentAudioServiceList = audioService.getPlaylist();
         if (currentAudioServiceList != null)
         {
            int position = RecyclerView.NO_POSITION;

            Playlist.reset();
            // When the service already holds currentPlaylist, no position needs carrying over and
            // only the state is copied below.
            if (!currentAudioServiceList.isEqualTo(currentPlaylist))
            {
               if (!currentAudioServiceList.matches(newList))
               {
                  return;
               }

               // The service list's own index is trusted only if that entry is the track the
               // service is actually on.
               position = currentAudioServiceList.getCurrentIndex();
               // Otherwise the track is found in newList by item, then by uri. If the service has
               // no current item, or neither lookup succeeds, the index stays NO_POSITION.
               if (position == RecyclerView.NO_POSITION
               || !AudioItem.isSameTrack(currentAudioServiceList.getItem(position), audioService.getCurrentItem()))
               {
                  // Look up the service's current track in the new list,
                  // first by item and then by its uri.
                  AudioItem serviceItem = audioService.getCurrentItem();
                  if (serviceItem != null)
                  {
                     position = newList.indexOf(serviceItem);
                     if (position == RecyclerView.NO_POSITION)
                        position = newList.indexOfUri(serviceItem.uri);
                  }
                  else
                  {
                     position = RecyclerView.NO_POSITION;
                  }
               }

               // Only a valid index is applied, so a missing track leaves newList's own current
               // index as it is.
               if (newList.isValidIndex(position))
                  newList.setCurrentIndex(position);
            }

            // The new list takes the service's player state so the rows show the right play or
            // pause marks.
            newList.playerState = audioService.getState();
         }

         // startIndex is reset to 0 every time a playlist is handed to the service, here and in
         // each other place that calls setPlaylist.
         audioService.setPlaylist(newList);
         audioService.startIndex = 0;
      }
   }

   /**
    * On return to the screen, an expandable list is rebuilt when the manager last reported
    * EXPANDED, or reloaded subject to a one-day age limit when it last reported SAVED.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdManager.resume();

         PlaylistStatus status = Audio209740_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            // Check to see if the playlist needs to be updated
            final int oneDay = 1000 * 60 * 60 * 24; // milliseconds in one day
            // This is the same 86,400,000 ms limit onCreate uses.
            requestPlaylistLoad(oneDay);
         }
      }
   }

   /**
    * Routes control-bar taps. Play, pause and stop go to the player service as intents. Prev and
    * next move the service when it plays this list, or else only the list cursor. Shuffle and
    * repeat cycle their modes with a toast.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int id = view.getId();
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // Play first gives this screen's list to the service, so pressing play always plays
               // this list even if another was loaded.
               audioService.setPlaylist(currentPlaylist);

               audioService.startIndex = 0;
               Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // The track index is the list's current index, or 0 without a list.
               i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
               i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
               startService(i);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(i);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(i);
            }
         }
         else if (id == R.id.prev)
         {
            boolean isPlaylistPlaying = isPlaylistPlaying();
            if (isPlaylistPlaying)
            {
               Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(i);
            }
            else if (currentPlaylist != null)
            {
               // When the service is on another list, prev and next only move the highlighted row;
               // nothing starts playing.
               currentPlaylist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            boolean isPlaylistPlaying = isPlaylistPlaying();
            if (isPlaylistPlaying)
            {
               Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(i);
            }
            else if (currentPlaylist != null)
            {
               currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Shuffle toggles: sequential becomes shuffle and any other mode becomes sequential.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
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
   }

   /**
    * Negative positions, such as an adapter's NO_POSITION, are ignored.
    */
   @Override
   public final void onTrackClick(int position)
   {
      if (position >= 0)
      {
         playTrack(position);

         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Builds a track's context menu. The group id is the action and the item id is the list
    * position, which onContextItemSelected reads back. Ringtone is offered only on phone devices.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position)
   {
      if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
      {
         AudioItem item = currentPlaylist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            // The info entry and the track title in the header are added only when the item
            // exists.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled)
         {
            if (isPhoneDevice())
            {
               menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
         }

         if (notificationEnabled)
         {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled)
         {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled)
         {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Records the request, then asks for external storage write permission when needed, with a
    * rationale dialog if the system suggests one. With the permission already granted it sets the
    * sound right away and clears the pending request.
    */
   private void setSoundWithPermission(int type, int index)
   {
      pendingType = type;
      pendingIndex = index;

      // Each call checks the permission again, so a grant revoked since the last call is caught.
      int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (result != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String prompt = getString(R.string.file_save_permission_request);
            showPermissionDialog(prompt, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialogInterface, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // pendingType is the request code, so onRequestPermissionsResult receives
                        // 1, 2 or 3 and maps them to sound types.
                        ActivityCompat.requestPermissions(Audio209740.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  pendingType = -1;
                  pendingIndex = -1;
               }
            });
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
         }
      }
      else
      {
         // The menu's type 3 becomes sound type 4 here, matching the alarm entry of getSoundName.
         switch (type)
         {
            case 1:
               setTrackAsSound(index, 1);
               break;
            case 2:
               setTrackAsSound(index, 2);
               break;
            case 3:
               setTrackAsSound(index, 4);
               break;
         }

         pendingType = -1;
         pendingIndex = -1;
      }
   }

   /**
    * Explains the need for write-settings access and, on OK, opens the system screen for this
    * package. The answer returns to onActivityResult with request code 50, while pendingType and
    * pendingIndex keep the track.
    */
   private void requestWriteSettingsPermission(int type, int index)
   {
      pendingType = type;
      pendingIndex = index;

      String prompt = getString(R.string.write_settings_permission_request);
      showPermissionDialog(prompt, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialogInterface, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent manageWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  manageWriteSettings.setData(Uri.parse("package:com.jaldarel.kumpulan.suara.burung.offline"));
                  // 50 is the request code onActivityResult checks for.
                  startActivityForResult(manageWriteSettings, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingType = -1;
                  pendingIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialogInterface)
         {
            pendingType = -1;
            pendingIndex = -1;
         }
      });
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case 50:
         {
            // The system screen returns no result that says whether access was granted, so the
            // permission is checked again here.
            boolean setIt = canWriteSettings();
            if (setIt)
            {
               // With access granted, the stored request goes through setSoundWithPermission,
               // which still checks storage permission before setting the sound.
               if (pendingType != -1 && pendingIndex != -1)
               {
                  setSoundWithPermission(pendingType, pendingIndex);
               }
            }
            else
            {
               pendingType = -1;
               pendingIndex = -1;
            }
            break;
         }
         default:
         {
            break;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Shows a message with OK and Cancel buttons. Both buttons use the same listener, which tells
    * them apart by the which argument; a back-press cancel goes to onCancelListener.
    */
   private void showPermissionDialog(String prompt,
                                     DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener onCancelListener)
   {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
   }

   /**
    * Builds the dialogs the first time each id is shown: 2 is the track-info dialog, and 3 is the
    * indeterminate "getting track info" progress dialog.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;

      switch (id)
      {
         case 2:
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.audio_context_menu_track_info)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int i)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialogInterface)
                     {
                        showingTrackInfo = false;
                     }
                  }).create();
            break;
         case 3:
            dialog = new ProgressDialog(this);
            if (dialog != null)
            {
               ProgressDialog pd = (ProgressDialog) dialog;
               pd.setMessage(getString(R.string.getting_track_info));
               pd.setIndeterminate(true);
               pd.setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialogInterface)
                  {
                     // Cancelling the progress dialog cancels the running lookup and removes the
                     // dialog. Without a running task, the dialog is only dismissed.
                     if (trackInfoTask != null)
                     {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                     }
                  }
               });
            }
            break;
         default:
            dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Runs before every show of a managed dialog. For 2 it copies the stored track fields into the
    * view. For 3 it starts the lookup whose result later replaces the progress dialog.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == 2)
      {
         // Fields are filled only while showingTrackInfo is set, so a dialog being restored shows
         // the saved values.
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
               // An empty title shows the track_has_no_title text instead of a blank line.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
               {
                  tv.setText(trackInfoTitle);
               }
               else
               {
                  tv.setText(getString(R.string.track_has_no_title));
               }
            }

            // Each optional field hides its heading, divider line and text together when empty, so
            // no empty rows appear.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            tv = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoArtist);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.GONE);
               if (artistLine != null)
                  artistLine.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            tv = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null)
                  albumLine.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoAlbum);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.GONE);
               if (albumLine != null)
                  albumLine.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            tv = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null)
                  yearLine.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoYear);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.GONE);
               if (yearLine != null)
                  yearLine.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoShoutcast);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            tv = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.VISIBLE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoDescription);
                  tv.setVisibility(View.VISIBLE);

                  // The scroll is restored in a posted runnable because the text must be laid out
                  // before the saved offset can be reached.
                  final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                  if (sv != null)
                  {
                     sv.post(new Runnable()
                     {
                        public void run()
                        {
                           sv.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.GONE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }
         }
      }
      else if (id == 3)
      {
         // Dialog 3 reads its item from trackInfoItem, set by the context-menu info action or
         // restored from saved state.
         final AudioItem item = trackInfoItem;
         if (item != null)
         {
            if (item.source.isLive())
            {
               // Live streams fetch status metadata in the background unless this uri failed
               // before. A stream that failed before shows the item's own title and description at
               // once.
               if (shouldFetchMetadata(item.uri))
               {
                  trackInfoItem = item;
                  // The callback object gets the activity and item, so its result can reach
                  // showTrackInfo and related methods.
                  MetadataLoader metadataLoader = new MetadataLoader(new Audio209740_TrackResultCallback(this, item));
                  trackInfoTask = metadataLoader;
                  metadataLoader.execute(new String[] { item.uri });
               }
               else
               {
                  showTrackInfo(item, ShoutcastMetadata.empty());
               }
            }
            else
            {
               trackInfoItem = item;
               // Stored tracks read tags from an asset file descriptor or, for other sources, from
               // the uri; both report to the same listener.
               final TrackInfoListener listener = new Audio209740_TrackInfoLoadListener(this, item);

               // Asset tracks are read from the APK. A non-empty folder is put in front of
               // the uri, so a folder "audio" and a uri "a.mp3" open "audio/a.mp3".
               if (item.isAsset())
               {
                  trackInfoTask = new AssetMetadataTask(listener);
                  try
                  {
                     String fileName = item.uri;
                     String path = currentPlaylist != null ? currentPlaylist.folder : null;
                     if (path != null && !"".equals(path))
                        fileName = path + "/" + fileName;
                     ((AssetMetadataTask)trackInfoTask).execute(getAssets().openFd(fileName));
                  }
                  catch(IOException e)
                  {
                     e.printStackTrace();
                     trackInfoTask = null;
                     trackInfoItem = null;
                     if (handler != null)
                     {
                        handler.post(new Audio209740_TrackInfoFallback(this, item));
                     }
                  }
               }
               else
               {
                  // Tracks that are not assets go to LocalInfoTask, which receives only the uri.
                  trackInfoTask = new LocalInfoTask(listener);
                  ((LocalInfoTask)trackInfoTask).execute(new String[] { item.uri });
               }
            }
         }
         else
         {
            if (handler != null)
            {
               // With no item to look up, an error runnable is posted instead.
               handler.post(new Audio209740_TrackInfoErrorRunnable(this));
            }
         }
      }
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
    * expanding, cancels the cache sync, unbinds both services and unregisters all three receivers.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if (playlistExpandable)
      {
         boolean savingOrExpanding = Audio209740_PlaylistManager.isSavingOrExpanding(this);
         if (!savingOrExpanding)
            requestPlaylistSave();
      }

      // The sync task works on activity fields, so it is cancelled before the services are
      // unbound.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // bindRequested is cleared with serviceBound so the next onStart binds again.
      if (serviceBound)
      {
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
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

      // Clearing these references makes the next updateSeekBar look them up again and refresh the
      // title from the service.
      trackTitleView = null;
      seekBar = null;

      // Any spinner stops and a pending start is dropped, because the manager's answer will not
      // reach the unregistered receiver.
      stopRefreshProgress();
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // The running lookup is cancelled so its result does not arrive after the activity is
      // destroyed.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;

      audioService = null;
   }

   /**
    * Updates the controls from player broadcasts. Everything is ignored unless the service is
    * playing this screen's list, so another screen's playback leaves this one unchanged.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context c, Intent i)
      {
         final String action = i.getAction();

         boolean isPlaylistPlaying = isPlaylistPlaying();
         if (isPlaylistPlaying)
         {
            if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED".equals(action))
            {
               String stateString = i.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.STATE");
               i.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
               // valueOf throws if the extra holds a name that is not a PlayerState constant.
               AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
               switch (state)
               {
                  // While preparing, the title takes the now-playing text, the pause button shows,
                  // and the time stops blinking and resets to zero.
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

                     setCurrentTime("0:00");
                     break;
                  // Playing refreshes the whole bar, which restarts the one-second progress
                  // updates.
                  case Playing:
                     updateSeekBar();

                     updatePlayPauseButtons(true);

                     if (blinkTimer != null && currentTimeView != null)
                     {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;
                  // Paused shows the play button and starts the blinking time.
                  case Paused:
                     updatePlayPauseButtons(false);

                     if (blinkTimer != null)
                        blinkTimer.start();

                     break;
                  // Stopped resets the bar and time. It clears the title unless the title already
                  // shows the no_track text.
                  case Stopped:
                     if (seekBar == null)
                        seekBar = findViewById(R.id.seekbar);
                     if (seekBar != null)
                        seekBar.setProgress(0);

                     setCurrentTime("0:00");

                     updatePlayPauseButtons(false);

                     if (blinkTimer != null && currentTimeView != null)
                     {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                     break;
               }

               // Rows are redrawn after every state change so the list's play marks follow the
               // player.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED".equals(action))
            {
               // Position broadcasts move the bar and time at once rather than waiting for the
               // next one-second update.
               if (seekBar != null)
               {
                  int position = i.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               // Empty text shows no_track. Non-empty text is dropped while the player is stopped
               // and the title shows something other than no_track.
               String nowPlayingText = i.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.NOW_PLAYING_TEXT");
               if (nowPlayingText == null || nowPlayingText.length() == 0)
                  nowPlayingText = getString(R.string.no_track);
               else
                  if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                     nowPlayingText = "";
               setTrackTitle(nowPlayingText);
            }
            else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR".equals(action))
            {
               // A player error replaces the title with its message; a missing message changes
               // nothing.
               String error = i.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.ERROR_MESSAGE");
               if (error != null)
               {
                  setTrackTitle(error);
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context c, Intent i)
      {
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context c, Intent i)
      {
         final String action = i.getAction();

         if ("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Takes the playlist manager's results. A loaded or expanded list becomes currentPlaylist with
    * the user's saved modes and is offered to the player service. A missing saved list triggers an
    * expansion, and an expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context c, Intent i)
      {
         final String action = i.getAction();

         if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // This is decided before currentPlaylist is replaced, so it compares the service's
            // list with the old list.
            boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));

            // The modes are read first so the new list keeps the user's saved shuffle and repeat
            // choices instead of the ones stored with it.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Load the current playlist from the playlist manager
            Playlist newPlaylist = Audio209740_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               currentPlaylist = newPlaylist;
               currentPlaylist.repeatMode = repeatMode;
               currentPlaylist.shuffleMode = shuffleMode;

               // selectPlaylist runs before the list view refresh so the new list already carries
               // the service's current track and state when the rows are drawn.
               selectPlaylist(currentPlaylist);

               refreshPlaylistView();

               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // Save the newly loaded playlist
               requestPlaylistSave();

               // Only update existing compatible list if the audio service list
               // was null or if it is currently playing the currentPlaylist that
               // was loaded.
               if (updateService)
               {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.startIndex = 0; // reset index
               }

               // The bar is refreshed because isPlaylistPlaying may change with the new list.
               updateSeekBar();

               // A paused player on the new list starts the blinking time, as onServiceConnected
               // does.
               if (audioService != null && isPlaylistPlaying())
               {
                  AudioService.PlayerState state = audioService.getState();
                  if (state == AudioService.PlayerState.Paused)
                  {
                     if (blinkTimer != null)
                        blinkTimer.start();
                  }
               }
            }
         }
         else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved list, so the list is rebuilt from the resource arrays.
            expandPlaylist();
         }
         else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Handled like PLAYLIST_LOADED except that no save is requested, because the expand
            // request asked the manager to save afterwards.
            boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist newPlaylist = Audio209740_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               currentPlaylist = newPlaylist;
               currentPlaylist.repeatMode = repeatMode;
               currentPlaylist.shuffleMode = shuffleMode;

               selectPlaylist(currentPlaylist);

               refreshPlaylistView();

               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (updateService)
               {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.startIndex = 0; // reset index
               }
            }

            // The spinner stops whether or not a list was delivered.
            stopRefreshProgress();
         }
         else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209740.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // Only ERROR_EXPANDING is acted on; other statuses are ignored. valueOf throws on a
            // status name that is not a PlaylistStatus constant.
            String statusString = i.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch(status)
               {
                  case ERROR_EXPANDING:
                  {
                     stopRefreshProgress();
                     break;
                  }

                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Connects the activity to the player service. It takes the service from the binder's
    * reference, refreshes the controls, and shares one playlist object between the screen and the
    * service.
    */
   private final ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;

         updateSeekBar();

         // A paused player starts the blinking time on every connection, which restores the blink
         // that onStop stopped.
         if (audioService.getState() == AudioService.PlayerState.Paused)
         {
            if (blinkTimer != null)
               blinkTimer.start();
         }

         if (currentPlaylist != null && audioService != null)
         {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            // When the service has a non-empty list that matches, the activity adopts the
            // service's own object, so both see the same current index and state.
            if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
            {
               // If the two playlists have the same files and types then
               // take over the audio service playlist.
               if (currentPlaylist.matches(audioServicePlaylist))
               {
                  currentPlaylist = audioServicePlaylist;
                  audioService.startIndex = 0; // reset index
                  audioService.setAutoPlay(false);

                  // The adapter is switched to the adopted list so the rows show the service's
                  // current track.
                  TrackListAdapter trackAdapter = (TrackListAdapter)recyclerView.getAdapter();
                  if (trackAdapter != null)
                     trackAdapter.setPlaylist(audioServicePlaylist);
               }
            }
            else
            {
               // The audio service has no tracks yet, so give it the list from the activity.
               audioService.setPlaylist(currentPlaylist);
               audioService.startIndex = 0; // reset index
               audioService.setAutoPlay(false);
            }

            // A pending sync starts track 0 once the service is known, and then clears itself.
            if (pendingSync)
            {
               playTrack(0);
               pendingSync = false;
            }
         }

         // The indicators are redrawn from the saved modes now that a service is available.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         serviceBound = false;
      }
   };

   /**
    * Binds the cache service and points it at this screen's cache file through switchCache, so
    * downloads and progress are kept per screen.
    */
   private final ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         cacheService.switchCache(CACHE_FILENAME);
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         loader = null;
      }
   };

   /**
    * Reconciles cache records with files on disk and with the player, in the background. It walks
    * every track of currentPlaylist and stops early once cancelled, then redraws the rows in
    * onPostExecute if any record changed.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio209740 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean refreshList = false;

         if (activity.currentPlaylist != null && activity.cacheService != null)
         {
            // When caching is disabled, physicalFileExists stays false, so every record marked
            // downloaded is unmarked below.
            final boolean deleteMissingFiles = CacheSettings.isCacheEnabled();
            final boolean restartDownloads = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
               // When the service plays another list, an empty item is compared instead. Every
               // later check also needs isCurrentAndPlaying, so that comparison never marks an
               // item as playing.
               boolean isCurrentAndPlaying = activity.currentPlaylist.matches(activity.audioService.getPlaylist());

               // Get the currently playing item if the current list is active
               AudioItem currentPlayingItem = isCurrentAndPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int count = activity.currentPlaylist.size();

               for (int i = 0; i < count && !isCancelled(); ++i)
               {
                  AudioItem cacheItem = activity.currentPlaylist.getItem(i);
                  if (cacheItem != null)
                  {
                     String uri = cacheItem.uri;
                     boolean isCurrentPlayingItem = cacheItem.isSameTrack(currentPlayingItem);

                     if (activity.cacheService.contains(uri))
                     {
                        CacheItem itemFromCacheDb = activity.cacheService.getItem(uri);
                        if (itemFromCacheDb.downloaded)
                        {
                           boolean physicalFileExists = false;
                           // A downloaded record is kept only when caching is on, the uri is
                           // non-empty and the file at the service's path exists.
                           if (deleteMissingFiles)
                              physicalFileExists = activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();

                           if (!physicalFileExists)
                           {
                              activity.cacheService.setDownloaded(uri, false);
                              refreshList = true;
                           }
                        }

                        CacheItem.CacheState status = itemFromCacheDb.state;

                        // Queued items restart their download only when auto-download is on and
                        // the item is downloadable and not live.
                        if (restartDownloads && status == CacheItem.CacheState.QUEUED)
                        {
                           if (cacheItem.isDownloadable() && !cacheItem.source.isLive())
                           {
                              activity.cacheService.download(cacheItem.uri, false, false);
                           }
                        }
                        else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                        {
                           // A record left as PLAYING or STREAMING is set to STOPPED unless it
                           // belongs to the track the service is on in this list.
                           if (!isCurrentAndPlaying || !isCurrentPlayingItem)
                           {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                              refreshList = true;
                           }
                        }
                     }

                     // The current track's record follows the player: STREAMING or PLAYING while
                     // it plays, PAUSED while paused.
                     if (isCurrentAndPlaying && isCurrentPlayingItem)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           boolean isStream = activity.audioService.isStreaming();
                           if (isStream)
                           {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                              refreshList = true;
                           }
                           else
                           {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                              refreshList = true;
                           }
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           refreshList = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a player service, only the downloaded flags are checked against the
               // files.
               int maxCount = activity.currentPlaylist.size();

               for (int i = 0; i < maxCount && !isCancelled(); ++i)
               {
                  AudioItem item = activity.currentPlaylist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;

                     if (activity.cacheService.contains(uri))
                     {
                        CacheItem itemFromCacheDb = activity.cacheService.getItem(uri);
                        if (itemFromCacheDb.downloaded)
                        {
                           boolean physicalFileExists = false;
                           if (deleteMissingFiles)
                              physicalFileExists = activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();

                           if (!physicalFileExists)
                           {
                              activity.cacheService.setDownloaded(uri, false);
                              refreshList = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         else
         {
            if (activity.currentPlaylist != null)
            {
               AudioCacheService cache = activity.cacheService;
            }
         }

         // The flag goes to onPostExecute, which redraws the list only if it is true and the task
         // was not cancelled.
         return new Boolean(refreshList);
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean refreshList = (Boolean)result;
         if (!isCancelled())
         {
            if (refreshList && activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled()
      {
      }
   }

   /**
    * Starts playback of index. It marks it current in the list, hands the list to the service and
    * sends the play action with TRACK_INDEX. Nothing happens when the adapter has no item at
    * index.
    */
   private void playTrack(int index)
   {
      if (currentPlaylist != null)
         currentPlaylist.setCurrentIndex(index);

      // The item is taken from the adapter, which shows currentPlaylist, so an index outside the
      // list yields no item.
      TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
      if (item != null)
      {
         if (audioService != null)
         {
            // Auto-play is turned off and startIndex reset before the play intent, as in the other
            // places that hand over a playlist.
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", index);

            // Start playback if it is not already playing
            startService(i);

            // Clearing the title view makes the next updateSeekBar refresh the title from the
            // service.
            trackTitleView = null;

            // Ensure that update progress is running
            if (!serviceBound)
            {
               // If the service is not bound yet, it is bound with the same play intent and
               // updateSeekBar runs from the connection callback; otherwise the bar is refreshed
               // right away.
               bindRequested = true;
               bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
               updateSeekBar();
            }
         }
      }
   }

   /**
    * Fills the track-info fields that onPrepareDialog shows, either from stream metadata or from
    * the item alone. Artist, album and year are always set empty here, so their rows stay hidden.
    */
   void setTrackInfo(AudioItem item, ShoutcastMetadata m)
   {
      // Compared by identity, so only the shared ShoutcastMetadata.empty() instance counts as no
      // metadata.
      if (m != null && m != ShoutcastMetadata.empty())
      {
         // Lines are joined with the platform line separator.
         String lineSeparator = System.getProperty("line.separator");
         StringBuilder sb = new StringBuilder();
         // A non-zero online value is shown as online. The lines that follow each fill one
         // formatted string resource with the matching listener counts and bitrate.
         sb.append(m.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
         sb.append(lineSeparator);
         // Each line fills one formatted string resource, with current and unique listeners
         // sharing a single line.
         sb.append(getString(R.string.metadata_current_listeners, m.currentListeners, m.uniqueListeners));
         sb.append(lineSeparator);
         sb.append(getString(R.string.metadata_peak_listeners, m.peakListeners));
         sb.append(lineSeparator);
         sb.append(getString(R.string.metadata_max_listeners, m.maxListeners));
         sb.append(lineSeparator);
         sb.append(getString(R.string.metadata_bitrate, m.bitrate));
         String statusString = sb.toString();

         // A non-empty song title goes under the item title after a blank line; for example, item
         // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
         if (m.getSongTitle().length() > 0)
         {
            trackInfoTitle = item.title + lineSeparator + lineSeparator + m.getSongTitle();
         }
         else
         {
            trackInfoTitle = item.title;
         }

         trackInfoShoutcast = statusString;

         trackInfoArtist = "";
         trackInfoAlbum = "";
         trackInfoYear = "";

         trackInfoDescription = item.description;
      }
      else
      {
         // Without metadata the status row is cleared too, so only the title and description show.
         trackInfoTitle = item.title;
         trackInfoArtist = "";
         trackInfoAlbum = "";
         trackInfoYear = "";
         trackInfoShoutcast = "";
         trackInfoDescription = item.description;
      }
   }

   /**
    * Receives the toolbar palette colours. A sourceColor other than -1 becomes the music-control
    * background, and color sets the control tints, where -1 means the toolbar theme colour is
    * used.
    */
   @Override
   protected void onToolbarSwatchReady(int sourceColor, int color)
   {
      if (sourceColor != -1)
      {
         toolbarColor = sourceColor;
         LinearLayout musicControls = findViewById(R.id.music_controls);
         if (musicControls != null)
            musicControls.setBackgroundColor(toolbarColor);
      }

      applyColors(color);
   }
}
