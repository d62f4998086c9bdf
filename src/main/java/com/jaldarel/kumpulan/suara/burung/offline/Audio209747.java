/*
 * Shows an audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle and
 * repeat controls, and routes all playback through a bound AudioService and all caching through a
 * bound AudioCacheService. onCreate either builds the playlist from resource arrays or asks
 * Audio209747_PlaylistManager to load, expand or save it as JSON, and PlaylistManagerReceiver
 * adopts the result and reconciles it with the playlist the service already holds. onStart binds
 * both services and registers three broadcast receivers, and onStop saves, unbinds and unregisters
 * them, so the pair must stay balanced. Shuffle and repeat modes live in shared preferences and
 * are copied into both the local and the service playlist. The track context menu drives ringtone
 * setting through a write-settings then storage-permission chain, plus sharing, downloads and a
 * track-info dialog.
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
 * Acts as the click listener for the transport buttons and as the adapter's track-click and
 * context-menu listener, so row and button events from the list end up in this activity's methods.
 */
public class Audio209747 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
   private static boolean sFirstLaunch = true;
   /**
    * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
    * whether the parent screen can be reached.
    */
   private static AndromoActivity.ActivityChecker sharedActivityHelper = new AndromoActivity.ActivityChecker();
   /**
    * Set true when the framework asks to retain a non-configuration instance and back to false in
    * onPause.
    */
   private boolean retainingInstance;
   /**
    * -1 means not yet chosen; onCreate replaces it with AppColors.getDefault, and the share
    * fallback text uses its color name.
    */
   int themeStyle = -1;
   /**
    * Request code of a permission chain in progress: 1 ringtone, 2 notification, 3 alarm, matching
    * the context-menu groups. -1 means nothing pending; it survives the trip to the system
    * write-settings screen and back.
    */
   private int pendingPermissionRequestCode = -1;
   /**
    * Playlist position of the item the pending permission chain will act on, or -1 when nothing is
    * pending.
    */
   private int pendingPermissionAction = -1;
   /**
    * The activity's playlist. It can be replaced by the service's own instance in
    * onServiceConnected when the two match, or by the manager's playlist when a load or expand
    * finishes.
    */
   private Playlist playlist;
   private PlayerType streamType;
   private Toast toast;
   /**
    * Color for play, pause, prev, next, the time labels and the active shuffle or repeat icon;
    * applyToolbarColors recomputes it.
    */
   private int accentColor;
   /**
    * Dimmed version of accentColor used for the shuffle and repeat icons when those modes are off.
    */
   private int iconTintColor;
   /**
    * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
    */
   private boolean playerBound;
   /**
    * Marks a bind request in flight so onStart does not issue a second bindService before the
    * first connects; cleared together with playerBound in onStop.
    */
   private boolean bindStarted;
   private boolean cacheServiceBound;
   private boolean ringtoneMenuEnabled;
   private boolean notificationMenuEnabled;
   private boolean alarmMenuEnabled;
   private boolean shareContextEnabled;
   private boolean shareActionEnabled;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private int toolbarColor;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Self-rescheduling position refresher; it is posted on the seek bar and keeps re-posting only
    * while the service reports playing.
    */
   private Runnable progressUpdater;
   /**
    * Last text written to the track title; saved in the bundle and shown again by onCreate after
    * recreation.
    */
   private String statusText;
   private AudioCacheStore cacheServiceConnection;
   private CacheSyncTask cacheSyncTask;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private boolean blinkVisible;
   private BlinkTimer blinker;
   private MenuItem refreshMenuItem;
   /**
    * When true the options menu keeps the refresh item; it is set only for expandable playlists.
    */
   private boolean needRefreshAction;
   private boolean pendingExpand;
   /**
    * Whether the playlist comes from resources that need expanding through the playlist manager
    * rather than being built directly.
    */
   private boolean playlistExpandable;
   private View trackInfoView;
   /**
    * True while the track-info dialog is meant to be visible; saved so the dialog is reopened
    * after recreation.
    */
   boolean showingTrackInfo;
   /**
    * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied when
    * the dialog is prepared.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose track info is being looked up; saved as a parcelable so a lookup interrupted by
    * recreation can be restarted.
    */
   AudioItem pendingTrackItem;
   TrackInfoTask activeMetadataTask;
   /**
    * URI compared by isNewBadHtml; a live item whose URI equals it skips the network metadata
    * lookup and gets empty metadata instead.
    */
   volatile String lastBadHtml;
   /**
    * Records a request to show the refresh progress made before the menu item existed;
    * onCreateOptionsMenu replays it.
    */
   private boolean startProgressWhenReady;
   private int displayRotation;
   private ServiceConnection playerConnection;
   private ServiceConnection cacheConnection;
   /**
    * Created in the constructor, so it posts to the thread that constructed the activity;
    * showTrackInfo uses it to move dialog work onto that thread.
    */
   private final Handler handler;

   /**
    * Sets defaults and builds the callback objects only; no view or service is touched until
    * onCreate and onStart.
    */
   public Audio209747() {
      this.streamType = PlayerType.STREAM;
      this.toast = null;
      // Both colors keep this starting value until applyToolbarColors runs at the end of onCreate.
      this.accentColor = -536870913;
      this.iconTintColor = -536870913;
      this.playerBound = false;
      this.bindStarted = false;
      this.ringtoneMenuEnabled = true;
      this.notificationMenuEnabled = true;
      this.alarmMenuEnabled = true;
      this.shareContextEnabled = true;
      this.shareActionEnabled = true;
      // Reads the service position once per tick. A position of -1 shows "0:00"; otherwise the
      // text is formatted from the position. The runnable posts itself again after 1000 ms only
      // while isPlaying is true, so a pause or stop ends the loop without any explicit removal,
      // and updateSeekBar starts it again.
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if (Audio209747.this.audioService != null) {
               if (Audio209747.this.seekBar != null) {
                  int position = Audio209747.this.audioService.getPosition();
                  if (position != -1) {
                     Audio209747.this.seekBar.setProgress(position);
                     Audio209747.this.setCurrentTimeText(TimeFormatter.format(position));
                  } else {
                     Audio209747.this.seekBar.setProgress(position);
                     Audio209747.this.setCurrentTimeText("0:00");
                  }

                  if (Audio209747.this.audioService.isPlaying()) {
                     Audio209747.this.seekBar.postDelayed(Audio209747.this.progressUpdater, 1000L);
                  }
               }
            }
         }
      };
      this.blinkVisible = false;
      // Toggles the current time label while playback is paused
      this.blinker = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            if (Audio209747.this.currentTimeView != null) {
               // blinkVisible holds the state to apply on this tick and is then flipped, so ticks
               // alternate VISIBLE and INVISIBLE. INVISIBLE keeps the label's space, so
               // the controls do not shift.
               if (Audio209747.this.blinkVisible) {
                  Audio209747.this.currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  Audio209747.this.currentTimeView.setVisibility(View.INVISIBLE);
               }

               Audio209747.this.blinkVisible = !Audio209747.this.blinkVisible;
            }
         }
      });
      this.handler = new Handler();
      this.displayRotation = -1;
      // Runs when the AudioService bind completes. The service instance is taken from the binder's
      // serviceRef, the seek bar and buttons are refreshed, and the paused-time blink is resumed
      // if the player is already paused.
      this.playerConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio209747.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio209747.this.playerBound = true;
            Audio209747.this.updateSeekBar();
            if (Audio209747.this.audioService.getState() == AudioService.PlayerState.Paused) {
               if (Audio209747.this.blinker != null) {
                  Audio209747.this.blinker.start();
               }
            }

            if (Audio209747.this.playlist != null && Audio209747.this.audioService != null) {
               Playlist servicePlaylist = Audio209747.this.audioService.getPlaylist();
               // If the service already holds a non-empty playlist that matches ours, the activity
               // adopts the service's instance so the current index and state shown are the live
               // ones. If the service has none or an empty one, ours is pushed into it. A
               // non-empty, non-matching service playlist is left alone.
               if (servicePlaylist != null && servicePlaylist.size() != 0) {
                  if (Audio209747.this.playlist.matches(servicePlaylist)) {
                     Audio209747.this.playlist = servicePlaylist;
                     Audio209747.this.audioService.startIndex = 0;
                     Audio209747.this.audioService.setAutoPlay(false);
                     TrackListAdapter adapter = (TrackListAdapter)Audio209747.this.recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  Audio209747.this.audioService.setPlaylist(Audio209747.this.playlist);
                  Audio209747.this.audioService.startIndex = 0;
                  Audio209747.this.audioService.setAutoPlay(false);
               }

               // A deferred auto-start waits for the binding; it plays track 0 and is cleared so
               // it fires once.
               if (Audio209747.this.pendingExpand) {
                  Audio209747.this.playTrackAt(0);
                  Audio209747.this.pendingExpand = false;
               }
            }

            // Indicators are redrawn from the stored preferences, which now also govern the
            // service's playlist.
            Audio209747.this.updateShuffleIndicator(Audio209747.this.getShuffleMode());
            Audio209747.this.updateRepeatIndicator(Audio209747.this.getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio209747.this.playerBound = false;
         }
      };
      // Connection to the cache service; once bound it is pointed at this screen's cache file
      // before any download, delete or progress call from here.
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio209747.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio209747.this.cacheServiceBound = true;
            Audio209747.this.audioCacheService.switchCache("Audio209747_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio209747.this.cacheServiceBound = false;
            Audio209747.this.cacheServiceConnection = null;
         }
      };
   }

   @Override
   public final void onTrackClick(int position) {
      if (position >= 0) {
         this.playTrackAt(position);
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when an item exists at that position; otherwise the
            // header falls back to a generic title.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareContextEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio209747_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared checker with the "material" style name.
      return sharedActivityHelper.isReachable(this, "material");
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
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if (backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout controls = this.findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColors(foregroundColor);
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingPermissionRequestCode != -1 && this.pendingPermissionAction != -1) {
               this.requestStoragePermissionForRingtone(this.pendingPermissionRequestCode, this.pendingPermissionAction);
            }
         } else {
            this.pendingPermissionRequestCode = -1;
            this.pendingPermissionAction = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (this.audioService != null) {
               // The activity's playlist is pushed into the service on every press, then playback
               // is started through a service intent carrying the current index, or 0 with no
               // playlist, and player type 0.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if (id == R.id.prev) {
            // When the service is playing this playlist the service moves tracks; otherwise only
            // the local cursor moves and the rows are redrawn, without starting playback. With no
            // playlist an error toast is shown.
            if (this.isServicePlayingThisPlaylist()) {
               Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            } else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            // Same split as previous: the service advances when it holds this playlist, otherwise
            // the local playlist advances with the MANUAL reason and only the list is redrawn.
            if (this.isServicePlayingThisPlaylist()) {
               Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            } else if (this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with a confirmation toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; for example a
            // press while ONE_TRACK is active selects ALL_TRACKS and shows the repeating-all
            // toast.
            switch(this.getRepeatMode()) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               return;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               return;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               return;
            default:
               return;
            }
         }
      }

   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      if (itemId == -1) {
         return super.onContextItemSelected(menuItem);
      }

      switch(menuItem.getGroupId()) {
      // For ringtone, notification and alarm, a device that can already write settings goes
      // straight to the storage-permission step; otherwise the write-settings screen is requested
      // first and onActivityResult continues the chain.
      case 1:
         if (this.ringtoneMenuEnabled) {
            if (this.canWriteSettings()) {
               this.requestStoragePermissionForRingtone(1, itemId);
            } else {
               this.requestWriteSettingsPermission(1, itemId);
            }
         }
         break;
      case 2:
         if (this.notificationMenuEnabled) {
            if (this.canWriteSettings()) {
               this.requestStoragePermissionForRingtone(2, itemId);
            } else {
               this.requestWriteSettingsPermission(2, itemId);
            }
         }
         break;
      case 3:
         if (this.alarmMenuEnabled) {
            if (this.canWriteSettings()) {
               this.requestStoragePermissionForRingtone(3, itemId);
            } else {
               this.requestWriteSettingsPermission(3, itemId);
            }
         }
         break;
      case 4:
         // Builds a plain-text ACTION_SEND intent from the selected item. An empty text falls back
         // to the listening_to string filled with the theme's color name; a missing item or
         // playlist only shows a toast and no chooser is started.
         if (this.shareContextEnabled) {
            Intent shareIntent;
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if (item != null) {
                  String text = this.getListeningToText(item);
                  String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppColors.getColorName(this, this.themeStyle)) : text;
                  shareIntent = new Intent("android.intent.action.SEND");
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra("android.intent.extra.TEXT", shareText);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  shareIntent = null;
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               shareIntent = null;
            }

            if (shareIntent != null) {
               this.startActivity(shareIntent);
            }
         }
         break;
      // Remembers the item and opens progress dialog 3; onPrepareDialog for id 3 then starts the
      // actual metadata lookup for pendingTrackItem.
      case 6:
         if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
               item.source.isLive();
               this.pendingTrackItem = item;
               this.showDialog(3);
            }
         }
         break;
      // Starts a download with autoplay on. When the cache service is bound it is called directly;
      // otherwise a DOWNLOAD intent with the URI and autoplay extra starts the service. Live
      // streams and non-downloadable items are skipped.
      case 11:
         if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
               if (this.audioCacheService != null) {
                  this.audioCacheService.download(item.uri, false, true);
               } else {
                  Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", item.uri);
                  intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", true);
                  this.startService(intent);
               }

               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
            }
         }
         break;
      // Same as the previous group but with autoplay off, both in the direct call and in the
      // intent extra.
      case 12:
         if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
               if (this.audioCacheService != null) {
                  this.audioCacheService.download(item.uri, false, false);
                  break;
               }

               Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", item.uri);
               intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.AUTOPLAY", false);
               this.startService(intent);
            }
         }
         break;
      // Cancelling needs a bound cache service; there is no intent fallback, so while unbound the
      // selection does nothing.
      case 13:
         if (this.playlist != null && this.audioCacheService != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
               this.audioCacheService.cancelDownload(item.uri);
            }
         }
         break;
      // Groups 14 and 15 both play the track at the selected position.
      case 14:
         this.playTrackAt(itemId);
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
         break;
      case 15:
         this.playTrackAt(itemId);
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
         break;
      // Pause and stop act only when the service holds this playlist and the selected row is its
      // current track, so a menu on another row cannot pause unrelated playback.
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
      // Rewind: for the current track the service seeks to 0 and the cached progress is zeroed;
      // for any other track only the cached progress is zeroed, which needs the cache service. The
      // list is redrawn only when one of these happened.
      case 18:
         if (this.audioService != null && this.playlist != null) {
            boolean changed;
            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               this.audioService.seekTo(0);
               if (this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
               }

               changed = true;
            } else if (this.audioCacheService != null) {
               this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
               changed = true;
            } else {
               changed = false;
            }

            if (changed) {
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         break;
      // Deletes the cached copy directly when bound, or through a DELETE intent to the cache
      // service otherwise.
      case 19:
         if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
               if (this.audioCacheService != null) {
                  this.audioCacheService.deleteCachedFile(item.uri);
                  break;
               }

               Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.FROM_URI", item.uri);
               this.startService(intent);
            }
         }
         break;
      default:
         return super.onContextItemSelected(menuItem);
      }

      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio209747_activity_title);
      // With View.NO_ID the inflated controls keep the id from their own layout. If nothing is
      // inflated, the stub is set to GONE.
      ViewStub stub = this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
      // visibility on every state change.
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

      ImageButton button = this.findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = this.findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = this.findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = this.findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }

      // Rows have a fixed size, so item changes do not force the RecyclerView to remeasure itself.
      this.recyclerView = this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if (this.themeStyle == -1) {
         this.themeStyle = AppColors.getDefault(this);
      }

      boolean trackInfoPending;
      // Restores the track-info dialog, the lookup in progress, the title text and the
      // refresh-menu flags saved by onSaveInstanceState.
      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A lookup counts as pending when an item was being queried or the dialog was open; for
         // example a restored pendingTrackItem with showingTrackInfo false still gives true.
         trackInfoPending = this.pendingTrackItem != null ? true : this.showingTrackInfo;
         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending = false;
      }

      this.pendingExpand = false;
      // When the manager is not already busy, an expandable playlist is loaded from the saved JSON
      // with a maximum age of 86400000 ms, one day, or 0 when track info is being restored; a
      // plain playlist is built straight from the resource arrays and shown at once.
      if (!Audio209747_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio209747_track_types, R.array.Audio209747_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Audio209747/playlist_684964_622955_209747";
            builder = builder.withTracks(this, R.array.Audio209747_track_files, R.array.Audio209747_track_titles, R.array.Audio209747_track_descriptions, R.array.Audio209747_track_types);
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = this.getShuffleMode();
            builder.repeatMode = this.getRepeatMode();
            builder.className = this.getClass().getName();
            this.playlist = builder.build();
            this.refreshAdapter();
         }
      } else {
         // While the manager is already loading or expanding, a fresh launch recomputes the
         // expandable flags, a recreated one keeps the restored values, and the refresh progress
         // is shown if an expansion is running.
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio209747_track_types, R.array.Audio209747_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         if (Audio209747_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      this.setVolumeControlStream(3);
      AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout));
      // The current display rotation is recorded; it stays -1 if no display is returned.
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if (display != null) {
         this.displayRotation = display.getRotation();
      }

      // -1 makes applyToolbarColors take its colors from the toolbar theme.
      this.applyToolbarColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         // Both OK and cancel clear showingTrackInfo, so a closed dialog is not reopened after
         // recreation.
         dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               Audio209747.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               Audio209747.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               // Cancelling the progress only acts when a lookup task exists: the task is
               // cancelled, the pending item dropped, and the dialog removed so the next lookup
               // builds a fresh one.
               if (Audio209747.this.activeMetadataTask != null) {
                  Audio209747.this.activeMetadataTask.cancel(true);
                  Audio209747.this.activeMetadataTask = null;
                  Audio209747.this.pendingTrackItem = null;
                  Audio209747.this.removeDialog(3);
               }
            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareActionEnabled) {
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
            this.showRefreshAction();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (this.activeMetadataTask != null) {
         this.activeMetadataTask.cancel(true);
         this.activeMetadataTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled;
      switch(menuItem.getItemId()) {
      case R.id.share:
         String text = "";
         if (this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null && currentItem.showsUrl()) {
               if (text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.uri;
            }
         } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.getListeningToText(this.playlist.getCurrentItem());
         }

         String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppColors.getColorName(this, this.themeStyle)) : text;
         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(shareIntent);
         handled = true;
         break;
      case R.id.stop:
         if (this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         handled = true;
         break;
      // Saves the scroll position and player state, then re-expands the playlist and shows the
      // refresh progress.
      case R.id.refresh:
         this.savePlaybackState();
         this.expandPlaylist();
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      // The shuffle entries return false, so the superclass also sees them through the final call.
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      // The repeat entries count as handled only when a playlist exists; otherwise the superclass
      // gets them.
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
      }

      // Anything not handled here is passed to the superclass.
      return handled || super.onOptionsItemSelected(menuItem);
   }

   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaybackState();
      this.retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView textView = this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  textView.setText(this.trackInfoTitle);
               } else {
                  textView.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            textView = this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Posted so the saved scroll offset is applied after this prepare pass, once
                     // the new description text is in place.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio209747.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         // Dialog 3 starts the lookup for pendingTrackItem. Live streams use MetadataLoader unless
         // the URI equals lastBadHtml, in which case empty metadata is shown at once. Asset items
         // read an asset file descriptor; other items use LocalInfoTask with the URI. Each task is
         // stored in activeMetadataTask so cancel and onDestroy can stop it.
         final AudioItem item = this.pendingTrackItem;
         if (item != null) {
            if (item.source.isLive()) {
               if (this.isNewBadHtml(item.uri)) {
                  this.pendingTrackItem = item;
                  MetadataLoader shoutcastTask = new MetadataLoader(new Audio209747_TrackResultCallback(this, item));
                  this.activeMetadataTask = shoutcastTask;
                  shoutcastTask.execute(new String[]{item.uri});
               } else {
                  this.showTrackInfo(item, ShoutcastMetadata.empty());
               }
            } else {
               this.pendingTrackItem = item;
               TrackInfoListener listener = new Audio209747_TrackInfoLoadListener(this, item);
               if (item.isAsset()) {
                  AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                  this.activeMetadataTask = assetTask;

                  try {
                     String uri = item.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     // The playlist folder prefixes the asset path when set; for example folder
                     // "f" and URI "a.mp3" open "f/a.mp3", while an empty folder opens "a.mp3".
                     String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                     assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.activeMetadataTask = null;
                     this.pendingTrackItem = null;
                     if (this.handler != null) {
                        this.handler.post(new Audio209747_TrackInfoFallback(this, item));
                     }
                  }
               } else {
                  LocalInfoTask uriTask = new LocalInfoTask(listener);
                  this.activeMetadataTask = uriTask;
                  uriTask.execute(new String[]{item.uri});
               }
            }
         } else if (this.handler != null) {
            this.handler.post(new Audio209747_TrackInfoErrorRunnable(this));
         }
      }

   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            int checkedId;
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               checkedId = R.id.shuffle_mode_off;
            } else {
               checkedId = R.id.shuffle_mode_on;
            }

            menuItem = subMenu.findItem(checkedId);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            int checkedId;
            switch(this.getRepeatMode()) {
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
            }

            menuItem = subMenu.findItem(checkedId);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == 0) {
            this.setAsRingtoneOrSound(this.pendingPermissionAction, 1);
         }
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == 0) {
            this.setAsRingtoneOrSound(this.pendingPermissionAction, 2);
         }
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == 0) {
            this.setAsRingtoneOrSound(this.pendingPermissionAction, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingPermissionRequestCode = -1;
      this.pendingPermissionAction = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.resume();
         PlaylistStatus status = Audio209747_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }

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
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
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

   @Override
   protected void onStart() {
      super.onStart();
      this.streamType = PodcastPreferences.getPlayerType(this);
      if (!this.playerBound && !this.bindStarted) {
         this.bindStarted = true;
         Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
         // The bind intent carries the START action and player type 0; onServiceConnected
         // completes the setup.
         this.bindService(intent, this.playerConnection, 1);
      }
      if (!this.cacheServiceBound) {
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
      }

      IntentFilter filter;
      if (this.audioServiceReceiver == null) {
         filter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED");
         filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED");
         filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED");
         filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if (this.setRingtoneReceiver == null) {
         filter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            this.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if (this.playlistManagerReceiver == null) {
         filter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            this.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      // Refreshes the seek bar with whatever service reference is available now;
      // onServiceConnected refreshes it again once the bind completes.
      this.updateSeekBar();
   }

   @Override
   protected void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Audio209747_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if (this.playerBound) {
         this.unbindService(this.playerConnection);
         this.playerBound = false;
         this.bindStarted = false;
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
      if (this.blinker != null) {
         this.blinker.stop();
         if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
         }
      }

      // Dropping the cached title view makes updateSeekBar reload the now-playing text on the next
      // bind, because it sets the title only when this field is null.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Always returns "audio_event".
    */
   private static String getAnalyticsEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Reads REPEAT_MODE from the shared "AudioActivity" preferences, defaulting to OFF. valueOf
    * throws if the stored name is not a RepeatMode constant. The playlist, service and OFF
    * fallbacks apply only when no preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences preferences = this.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", 0);
      if (preferences != null) {
         repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if (repeatMode == null) {
         if (this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Same scheme as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences preferences = this.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", 0);
      if (preferences != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (shuffleMode == null) {
         if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
    */
   private boolean isNewBadHtml(String uri) {
      return uri != null && !uri.equals(this.lastBadHtml);
   }

   /**
    * True only with a bound cache service and a non-empty URI whose cached file path exists on
    * disk.
    */
   private boolean isCachedFilePresent(String uri) {
      return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
   }

   /**
    * Applies the mode to the service and the local playlist, redraws the indicator and stores the
    * mode with a synchronous commit. Menu callers pass a null message, so no toast is shown for
    * them.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences preferences = this.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", 0);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * The playlist is handed to the manager through its static setter before the SAVE intent
    * starts, because the intent carries only the file name.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.action.SAVE", null, this, Audio209747_PlaylistManager.class);
      intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209747_playlist.json");
      Audio209747_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Stores the first fully visible row, using 0 when none is fully visible, together with the
    * player state and current index in this activity's own preferences; refreshAdapter scrolls
    * back to the stored row.
    */
   private void savePlaybackState() {
      if (this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisible == -1) {
            firstVisible = 0;
         }

         SharedPreferences preferences = this.getPreferences(0);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisible);
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * Asks the manager to load the saved JSON; maxAgeMillis limits how old the saved file may be.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.action.LOAD", null, this, Audio209747_PlaylistManager.class);
      intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209747_playlist.json");
      intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Seeds the manager with an empty playlist carrying the name, modes and class name, then passes
    * the resource ids of the track arrays so the manager builds the tracks. The result is saved
    * after expanding, and the refresh progress is shown until PLAYLIST_EXPANDED or ERROR_EXPANDING
    * arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio209747_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Audio209747/playlist_684964_622955_209747";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.className = this.getClass().getName();
      Audio209747_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209747_track_files);
      intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209747_track_titles);
      intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209747_track_descriptions);
      intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209747_track_types);
      intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.FILENAME", "Audio209747_playlist.json");
      intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshAction();
   }

   /**
    * Expands the refresh action view when the menu item exists; otherwise the request is
    * remembered for onCreateOptionsMenu.
    */
   private void showRefreshAction() {
      if (this.refreshMenuItem != null) {
         MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }

   }

   /** Clears the finished track-info lookup. */
   void hideRefreshIndicator() {
      this.activeMetadataTask = null;
   }

   /** New track info opens scrolled to the top. */
   void refreshTrackInfo() {
      this.trackInfoScrollY = 0;
   }

   /** Clears the item whose track info was asked for. */
   void updateTrackViews() {
      this.pendingTrackItem = null;
   }

   /**
    * Collapses the refresh action view and cancels any remembered request to show it.
    */
   private void hideRefreshAction() {
      if (this.refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * The first call creates the adapter; later calls only swap the playlist. The list then scrolls
    * to the stored row.
    */
   private void refreshAdapter() {
      if (this.recyclerView != null) {
         if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio209747));
         } else {
            TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences preferences = this.getPreferences(0);
         if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         // A deferred auto-start plays track 0 when the service is stopped, or paused on another
         // playlist: the test reads isStopped() || (isPaused() && !isCurrentPlaylist), so a pause
         // on this same playlist is kept.
         if (this.pendingExpand && this.playlist != null && this.audioService != null) {
            boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
               this.playTrackAt(0);
            }

            this.pendingExpand = false;
         }
      }

   }

   /**
    * A color of -1 derives the accent from the toolbar theme attribute, leaving it unchanged if
    * the attribute does not resolve; any other value is used directly. The icon tint is a dimmed
    * accent when the theme resolves, otherwise the accent itself.
    */
   private void applyToolbarColors(int color) {
      if (color == -1) {
         int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (themeResId != 0) {
            this.accentColor = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, themeResId));
         }
      } else {
         this.accentColor = color;
      }

      this.iconTintColor = this.accentColor;
      int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
         this.iconTintColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
      }

      // Play, pause, prev, next and both time labels use the accent; the shuffle and repeat icons
      // use the dimmed tint.
      ImageView imageView = this.findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = this.findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = this.findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(this.accentColor);
      }

      textView = this.findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(this.accentColor);
      }

      imageView = this.findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = this.findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = this.findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = this.findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
      }

      textView = this.findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(this.accentColor);
      }

   }

   /**
    * Reuses one Toast instance, so each new message replaces the previous text rather than
    * creating another toast.
    */
   private void showToast(String message) {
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

   /**
    * Only the exact instance returned by ShoutcastMetadata.empty() counts as empty, because the
    * comparison is by reference. For example, title "R" and song "S" give "R", two line
    * separators, then "S". A non-zero online value reads as online. Artist, album and year are
    * always cleared.
    */
   private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
      if (metadata != null && metadata != ShoutcastMetadata.empty()) {
         String separator = System.getProperty("line.separator");
         if (metadata.getSongTitle().length() > 0) {
            this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
         } else {
            this.trackInfoTitle = item.title;
         }

         this.trackInfoShoutcast = new StringBuilder()
               .append(metadata.online != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline))
               .append(separator)
               .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
               .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
               .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
               .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
      } else {
         this.trackInfoTitle = item.title;
         this.trackInfoShoutcast = "";
      }

      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      // The description comes from the item in both branches, so the dialog hides that section
      // only when the item has none.
      this.trackInfoDescription = item.description;
   }

   /**
    * Clears the lookup state right away, then posts the dialog work to the handler so it runs on
    * that handler's thread whichever thread calls this. The posted work removes the progress
    * dialog before showing dialog 2, scrolled to the top.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
      this.activeMetadataTask = null;
      this.pendingTrackItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio209747.this.removeDialog(3);
               Audio209747.this.fillTrackInfo(item, metadata);
               Audio209747.this.trackInfoScrollY = 0;
               Audio209747.this.showingTrackInfo = true;
               Audio209747.this.showDialog(2);
               Audio209747.this.isNewBadHtml(item.uri);
            }
         });
      }

   }

   /**
    * In both receivers this.playlist already refers to newPlaylist, so the first test compares the
    * service's playlist with the new one. When they differ but match, the service's current index
    * is carried over if it still points at the service's current item; otherwise the current item
    * is searched in newPlaylist by item, then by URI. For example, index 3 holding a different
    * item leads to a search that may find it at 5, and setCurrentIndex(5) follows. An invalid
    * index leaves newPlaylist unchanged.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.reset();
            if (!servicePlaylist.isEqualTo(this.playlist)) {
               if (!servicePlaylist.matches(newPlaylist)) {
                  return;
               }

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

            // The service's player state is copied so the rows show the live state.
            newPlaylist.playerState = this.audioService.getState();
         }

         // Whenever the service and newPlaylist are both non-null and the method did not return
         // early, the service ends up holding newPlaylist with startIndex reset.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   /**
    * Looks the view up lazily and caches it; nothing is shown when the layout lacks the view.
    */
   private void setCurrentTimeText(String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   private void setTotalTimeText(String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }

   /**
    * Also records the text in statusText, so it is saved and shown again after recreation.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if (this.trackTitleView == null) {
         this.trackTitleView = this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }

   }

   /**
    * The local index moves even when nothing plays. Playback starts only when the adapter has an
    * item at that index and the service reference exists; the service receives this playlist
    * first, then a play intent with the index. The cached title view is dropped so the title is
    * re-read, and a missing binding is re-established with the same intent.
    */
   private void playTrackAt(int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
      if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.TRACK_INDEX", index);
         this.startService(intent);
         this.trackTitleView = null;
         if (!this.playerBound) {
            this.bindStarted = true;
            this.bindService(intent, this.playerConnection, 1);
         } else {
            this.updateSeekBar();
         }
      }

   }

   /**
    * Looks the seek bar up again on every call. It is enabled only while the service holds this
    * playlist. Max is the duration; a position or duration of -1 shows "0:00". The progress loop
    * starts only while playing, and the listener seeks only for user drags while the service holds
    * this playlist.
    */
   private void updateSeekBar() {
      this.seekBar = this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isServicePlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               if (this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getPosition();
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTimeText("0:00");
               }

               int duration = this.audioService.getDuration();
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

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if (fromUser && Audio209747.this.audioService != null) {
                     if (Audio209747.this.isServicePlayingThisPlaylist()) {
                        Audio209747.this.audioService.seekTo(progress);
                     }

                     Audio209747.this.setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * Exactly one of play and pause is visible: pause only while playing a track from this
    * playlist, play otherwise.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && this.isServicePlayingThisPlaylist();
      if (this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * SHUFFLE keeps the current drawable and tints it with the accent; every other mode resets the
    * shuffle drawable and uses the dimmed tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton indicator = this.findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         switch(shuffleMode) {
         case SEQUENTIAL:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * ONE_TRACK switches to the repeat-one drawable in the accent color, ALL_TRACKS uses the plain
    * repeat drawable in the accent, and OFF or any other value uses the plain drawable with the
    * dimmed tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView indicator = this.findViewById(R.id.indicator_repeat);
      if (indicator != null) {
         switch(repeatMode) {
         case OFF:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * The local playlist is reshuffled when SHUFFLE is chosen. The service's playlist is reshuffled
    * only when there is no local playlist or its order differs from the local one, so a shared
    * instance, as adopted in onServiceConnected, is shuffled once. The mode is then stored under
    * PLAYLIST_MODE.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(shuffleMode);
      SharedPreferences preferences = this.getSharedPreferences("com.jaldarel.kumpulan.suara.burung.offline.AudioActivity", 0);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Builds the detail suffix from whichever of artist, album and year are non-empty; for example
    * title "T", artist "A" and year "Y" give "T (A, Y)", and only album "B" gives "T (B)". The URI
    * is appended after a space when the item shows its URL. Without a title the URI alone is used,
    * and a null item gives an empty string; the result is always wrapped in listening_to.
    */
   private String getListeningToText(AudioItem item) {
      String text;
      if (item != null) {
         text = item.title;
         if (text != null && text.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               String details = text + " (";
               if (hasArtist) {
                  details = details + artist;
                  if (hasAlbum) {
                     details = details + ", " + album;
                  }

                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (hasAlbum) {
                  details = details + album;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (hasYear) {
                  details = details + year;
               }

               text = details + ")";
            }

            if (item.showsUrl()) {
               if (text.length() > 0) {
                  text = text + " ";
               }

               text = text + item.uri;
            }
         } else {
            String uri = item.uri;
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
    * OK and Cancel share one click listener, which tells them apart by the which argument;
    * dismissing by back or outside touch goes to the cancel listener.
    */
   private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Records the pending chain first, so onRequestPermissionsResult and the rationale callbacks
    * can use it. Without the storage permission, a rationale dialog is shown when the platform
    * asks for one, or the permission is requested directly with the same request code. With the
    * permission granted, the action runs now, with code 3 mapped to type 4, and the pending state
    * is cleared.
    */
   private void requestStoragePermissionForRingtone(int requestCode, int position) {
      this.pendingPermissionRequestCode = requestCode;
      this.pendingPermissionAction = position;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which) {
                  switch(which) {
                  // -1 is DialogInterface.BUTTON_POSITIVE, so only OK requests the permission;
                  // Cancel drops the pending chain.
                  case -1:
                     ActivityCompat.requestPermissions(Audio209747.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio209747.this.pendingPermissionRequestCode);
                     break;
                  default:
                     Audio209747.this.pendingPermissionRequestCode = -1;
                     Audio209747.this.pendingPermissionAction = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  Audio209747.this.pendingPermissionRequestCode = -1;
                  Audio209747.this.pendingPermissionAction = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         switch(requestCode) {
         case 1:
            this.setAsRingtoneOrSound(position, 1);
            break;
         case 2:
            this.setAsRingtoneOrSound(position, 2);
            break;
         case 3:
            this.setAsRingtoneOrSound(position, 4);
         }

         this.pendingPermissionRequestCode = -1;
         this.pendingPermissionAction = -1;
      }

   }

   /**
    * Requires external storage in the "mounted" state and a valid position. Live streams are
    * refused for every type, and type 1, the ringtone, is refused on devices without phone
    * service. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
    */
   private void setAsRingtoneOrSound(int position, int ringtoneType) {
      if ("mounted".equals(Environment.getExternalStorageState())) {
         if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(position)) {
               item = this.playlist.getItem(position);
            }

            if (item != null) {
               if (item.source.isLive()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else if (!this.hasPhoneService() && ringtoneType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.jaldarel.kumpulan.suara.burung.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Only 1, 2 and 4 are valid; any other type throws IllegalArgumentException, and the callers in
    * this class pass only those three.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      String name;
      switch(ringtoneType) {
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
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return name;
   }

   /**
    * Before API 23 there is no runtime write-settings permission, so writing counts as allowed.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * Records the pending chain, then explains why the permission is needed. OK opens the system
    * write-settings screen for this package with request code 50; Cancel or dismissal clears the
    * pending chain.
    */
   private void requestWriteSettingsPermission(int requestCode, int position) {
      this.pendingPermissionRequestCode = requestCode;
      this.pendingPermissionAction = position;
      this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialogInterface, int which) {
            switch(which) {
            case -1:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.jaldarel.kumpulan.suara.burung.offline"));
               Audio209747.this.startActivityForResult(intent, 50);
               break;
            default:
               Audio209747.this.pendingPermissionRequestCode = -1;
               Audio209747.this.pendingPermissionAction = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialogInterface) {
            Audio209747.this.pendingPermissionRequestCode = -1;
            Audio209747.this.pendingPermissionAction = -1;
         }
      });
   }

   /**
    * A missing TelephonyManager counts as having phone service; otherwise any phone type other
    * than 0, PHONE_TYPE_NONE, counts.
    */
   private boolean hasPhoneService() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   /**
    * True when the service holds a playlist matching ours, whether or not audio is currently
    * running.
    */
   private boolean isServicePlayingThisPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
   }

   /**
    * Reconciles cache entries with files on disk and with the player's state in the background,
    * returning whether anything changed so onPostExecute can redraw the rows. The activity field
    * must be set before execute, since doInBackground reads it without checks.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio209747 activity;

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed;
         if (this.activity.playlist != null && this.activity.audioCacheService != null) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (this.activity.audioService != null) {
               boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
               // When the service is on another playlist, a placeholder item stands in for the
               // current item.
               AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;

               // The loop checks isCancelled on every item, so onStop's cancel ends the scan
               // early.
               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     boolean isCurrentItem = item.isSameTrack(currentItem);
                     if (this.activity.audioCacheService.contains(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        // The downloaded flag is cleared when caching is disabled or the cached
                        // file has gone.
                        if (cacheItem.downloaded && !(cacheEnabled && this.activity.isCachedFilePresent(uri))) {
                           this.activity.audioCacheService.setDownloaded(uri, false);
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued downloadable, non-live items are started when auto-download is
                        // on; a stale PLAYING or STREAMING mark on anything other than the current
                        // track of this playlist is reset to STOPPED.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.source.isLive()) {
                              this.activity.audioCacheService.download(item.uri, false, false);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                           this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track is marked STREAMING or PLAYING while playing, or PAUSED
                     // while paused; a stopped player leaves its entry as it was.
                     if (isCurrentPlaylist && isCurrentItem) {
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           } else {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        } else if (this.activity.audioService.isPaused()) {
                           this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a player only the downloaded flags are reconciled.
               int count = this.activity.playlist.size();
               changed = false;

               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (this.activity.audioCacheService.contains(uri) && this.activity.audioCacheService.getItem(uri).downloaded && !(cacheEnabled && this.activity.isCachedFilePresent(uri))) {
                        this.activity.audioCacheService.setDownloaded(uri, false);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            if (this.activity.playlist != null) {
               AudioCacheService service = this.activity.audioCacheService;
            }

            changed = false;
         }

         return new Boolean(changed);
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Ignores every broadcast unless the service holds this playlist, so playback of another
    * playlist never touches these controls. valueOf throws if the state extra is null or not a
    * PlayerState name.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (Audio209747.this.isServicePlayingThisPlaylist()) {
            if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.STATE");
               intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.PLAYER_TYPE", 0);
               switch(AudioService.PlayerState.valueOf(state)) {
               // Preparing shows the upcoming title, switches to the pause button, stops the blink
               // with the time visible and resets progress to zero.
               case Preparing:
                  if (Audio209747.this.audioService != null) {
                     Audio209747.this.setTrackTitle(Audio209747.this.audioService.getNowPlayingText());
                  }

                  Audio209747.this.updatePlayPauseButtons(true);
                  if (Audio209747.this.blinker != null && Audio209747.this.currentTimeView != null) {
                     Audio209747.this.blinker.stop();
                     Audio209747.this.currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if (Audio209747.this.seekBar != null) {
                     Audio209747.this.seekBar.setProgress(0);
                  }

                  Audio209747.this.setCurrentTimeText("0:00");
                  break;
               // Playing re-runs updateSeekBar, which sets the new duration and restarts the
               // progress loop.
               case Playing:
                  Audio209747.this.updateSeekBar();
                  Audio209747.this.updatePlayPauseButtons(true);
                  if (Audio209747.this.blinker != null && Audio209747.this.currentTimeView != null) {
                     Audio209747.this.blinker.stop();
                     Audio209747.this.currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               // Paused shows the play button and starts blinking the current time.
               case Paused:
                  Audio209747.this.updatePlayPauseButtons(false);
                  if (Audio209747.this.blinker != null) {
                     Audio209747.this.blinker.start();
                  }
                  break;
               // Stopped resets progress and time and clears the title, unless it already reads
               // no_track.
               case Stopped:
                  if (Audio209747.this.seekBar == null) {
                     Audio209747.this.seekBar = Audio209747.this.findViewById(R.id.seekbar);
                  }

                  if (Audio209747.this.seekBar != null) {
                     Audio209747.this.seekBar.setProgress(0);
                  }

                  Audio209747.this.setCurrentTimeText("0:00");
                  Audio209747.this.updatePlayPauseButtons(false);
                  if (Audio209747.this.blinker != null && Audio209747.this.currentTimeView != null) {
                     Audio209747.this.blinker.stop();
                     Audio209747.this.currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if (Audio209747.this.statusText != null && !Audio209747.this.statusText.equals(Audio209747.this.getString(R.string.no_track))) {
                     Audio209747.this.setTrackTitle("");
                  }
                  break;
               default:
                  break;
               }

               // Every state change redraws the rows so the per-row state matches the player.
               RecyclerView.Adapter adapter = Audio209747.this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.POSITION_CHANGED".equals(action)) {
               if (Audio209747.this.seekBar != null) {
                  int position = intent.getIntExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.SEEK_POSITION", 0);
                  Audio209747.this.seekBar.setProgress(position);
                  Audio209747.this.setCurrentTimeText(TimeFormatter.format(position));
               }
            } else if ("com.jaldarel.kumpulan.suara.burung.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlaying = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.NOW_PLAYING_TEXT");
               if (nowPlaying != null && nowPlaying.length() != 0) {
                  if (Audio209747.this.audioService != null && Audio209747.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio209747.this.statusText != null && !Audio209747.this.statusText.equals(Audio209747.this.getString(R.string.no_track))) {
                     nowPlaying = "";
                  }
               } else {
                  nowPlaying = Audio209747.this.getString(R.string.no_track);
               }

               Audio209747.this.setTrackTitle(nowPlaying);
            } else if (!"com.jaldarel.kumpulan.suara.burung.offline.broadcast.TRACK_CHANGED".equals(action) && "com.jaldarel.kumpulan.suara.burung.offline.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                  Audio209747.this.setTrackTitle(errorMessage);
               }
            }
         }

      }
   }

   /**
    * Adopts playlists produced by the manager. Whether the service should receive the new playlist
    * is decided before replacing the field, by comparing the service's playlist with the old one.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         boolean updateService = true;
         String action = intent.getAction();
         if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Reads as audioService == null || (servicePlaylist != null &&
            // !servicePlaylist.matches(playlist)): the service is updated only when it exists and
            // either holds no playlist or one matching the old playlist. A true flag therefore
            // implies a non-null service at the later setPlaylist call.
            if (Audio209747.this.audioService == null || Audio209747.this.audioService.getPlaylist() != null && !Audio209747.this.audioService.getPlaylist().matches(Audio209747.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio209747.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio209747.this.getShuffleMode();
            Playlist loaded = Audio209747_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               // The stored modes override whatever the loaded playlist carried, so preferences
               // stay authoritative.
               Audio209747.this.playlist = loaded;
               Audio209747.this.playlist.repeatMode = repeatMode;
               Audio209747.this.playlist.shuffleMode = shuffleMode;
               Audio209747.this.syncServicePlaylist(Audio209747.this.playlist);
               Audio209747.this.refreshAdapter();
               Audio209747.this.updateShuffleIndicator(Audio209747.this.getShuffleMode());
               Audio209747.this.updateRepeatIndicator(Audio209747.this.getRepeatMode());
               // The adopted playlist is saved again right away.
               Audio209747.this.savePlaylist();
               if (updateService) {
                  Audio209747.this.audioService.setPlaylist(Audio209747.this.playlist);
                  Audio209747.this.audioService.startIndex = 0;
               }

               Audio209747.this.updateSeekBar();
               // If this playlist is paused in the service, the time blink resumes.
               if (Audio209747.this.audioService != null && Audio209747.this.isServicePlayingThisPlaylist() && Audio209747.this.audioService.getState() == AudioService.PlayerState.Paused) {
                  if (Audio209747.this.blinker != null) {
                     Audio209747.this.blinker.start();
                  }
               }
            }
         } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist, so it is rebuilt by expansion.
            Audio209747.this.expandPlaylist();
         } else if ("com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same service test as for a loaded playlist; no extra save is issued here because the
            // expand request asked the manager to save after expanding.
            if (Audio209747.this.audioService == null || Audio209747.this.audioService.getPlaylist() != null && !Audio209747.this.audioService.getPlaylist().matches(Audio209747.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio209747.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio209747.this.getShuffleMode();
            Playlist expanded = Audio209747_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
               Audio209747.this.playlist = expanded;
               Audio209747.this.playlist.repeatMode = repeatMode;
               Audio209747.this.playlist.shuffleMode = shuffleMode;
               Audio209747.this.syncServicePlaylist(Audio209747.this.playlist);
               Audio209747.this.refreshAdapter();
               Audio209747.this.updateShuffleIndicator(Audio209747.this.getShuffleMode());
               Audio209747.this.updateRepeatIndicator(Audio209747.this.getRepeatMode());
               if (updateService) {
                  Audio209747.this.audioService.setPlaylist(Audio209747.this.playlist);
                  Audio209747.this.audioService.startIndex = 0;
               }
            }

            // The refresh progress is hidden even when the manager returned no playlist.
            Audio209747.this.hideRefreshAction();
         } else if (!"com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.jaldarel.kumpulan.suara.burung.offline.Audio209747.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only ERROR_EXPANDING hides the refresh progress; other error statuses and
            // PLAYLIST_SAVED cause no change here.
            String status = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.PlaylistManager.extra.STATUS");
            if (status != null) {
               switch(PlaylistStatus.valueOf(status)) {
               case ERROR_EXPANDING:
                  Audio209747.this.hideRefreshAction();
                  break;
               default:
                  break;
               }
            }
         }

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
}
