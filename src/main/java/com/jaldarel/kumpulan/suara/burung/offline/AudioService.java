/*
 * Owns one MediaPlayer at a time for the bound screen's Playlist and moves it through Preparing,
 * Playing, Paused and Stopped. A screen binds, hands over the playlist with setPlaylist, then
 * sends the action strings from the get…Action methods as start commands. onStartCommand turns
 * them into play, pause or stop, or into a playlist move followed by prepareCurrent. Every track
 * change releases the old player and builds a new one, whose prepareAsync ends in onPrepared; that
 * seeks to startIndex and starts only when autoPlay is set. Each state change is copied into the
 * playlist's playerState and broadcast with the current item.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: bundled tracks from the playlist's assets folder,
 * files and URLs by path. Screens bind to it and send it the actions it hands out; it tells them
 * what happens through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String P = "com.jaldarel.kumpulan.suara.burung.offline.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";

    /** Where (in ms) the next prepared track starts; it is used once, then back to 0. */
    public int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /** Start the track as soon as it is prepared. */
    private boolean autoPlay;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the branches below.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra the index is -1, which play() reads as the current track
            // or the first.
            play(intent.getIntExtra(P + "extra.TRACK_INDEX", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && this.playlist != null) {
            this.playlist.previous();
            prepareCurrent();
        } else if (ACTION_NEXT.equals(action) && this.playlist != null) {
            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
            prepareCurrent();
        }
        // After the system kills the service, it is not recreated to repeat the last command
        // unless commands are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The service keeps its own copy of the repeat mode, so getRepeatMode still answers
            // after the playlist is cleared with null.
            this.repeatMode = playlist.repeatMode;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlayerState.Stopped;
    }

    /** A track is prepared: it plays or is paused. */
    public boolean hasTrack() {
        // A player that is still Preparing does not count, so position, duration and seeking wait
        // until onPrepared has run.
        return this.player != null && (isPlaying() || isPaused());
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && (item.source == AudioItem.TrackType.REMOTE || item.source.isLive());
    }

    public AudioItem getCurrentItem() {
        return this.playlist != null ? this.playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    /** The position in ms, or -1 without a prepared track. */
    public int getPosition() {
        return hasTrack() ? this.player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 without a prepared track. */
    public int getDuration() {
        return hasTrack() ? this.player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            this.player.seekTo(millis);
            // The broadcast carries the requested millis, not the position the player actually
            // settles at.
            sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's mode wins; the service's own field answers only while no playlist is set.
        return this.playlist != null ? this.playlist.repeatMode : this.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        this.repeatMode = mode;
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the track at index (-1: the current one, or the first); resumes it when paused. */
    private void play(int index) {
        if (this.playlist == null || this.playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            // With current index -1 (nothing chosen yet) this plays index 0; with current index 3
            // it plays 3.
            index = Math.max(this.playlist.getCurrentIndex(), 0);
        }
        // autoPlay is set before either branch, so the track that prepareCurrent loads starts as
        // soon as it is ready.
        this.autoPlay = true;
        // Only the same paused track is resumed in place. Any other index, or a stopped or
        // preparing player, goes through a fresh prepare.
        if (isPaused() && this.playlist.isCurrentIndex(index)) {
            this.player.start();
            setState(PlayerState.Playing);
        } else {
            this.playlist.setCurrentIndex(index);
            prepareCurrent();
        }
    }

    private void pause() {
        // autoPlay is cleared even when nothing is playing, so a track that is still preparing
        // ends Paused instead of starting.
        this.autoPlay = false;
        if (isPlaying()) {
            this.player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void prepareCurrent() {
        // Releasing first keeps a single MediaPlayer alive, so callbacks from the old track's
        // player cannot arrive.
        releasePlayer();
        AudioItem item = getCurrentItem();
        // With no playlist or no current entry, the service reports Stopped instead of building a
        // player.
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = this.playlist.folder;
                // Bundled tracks open relative to the playlist's asset folder: folder "birds" with
                // uri "a.mp3" opens "birds/a.mp3". A null or empty folder uses the uri as the
                // whole asset path.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                // The AssetFileDescriptor overload of setDataSource needs API 24. Older versions
                // pass the descriptor with its start offset and length, so only this asset's bytes
                // within the packed file are read.
                if (Build.VERSION.SDK_INT >= 24) {
                    this.player.setDataSource(afd);
                } else {
                    this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                afd.close();
            } else {
                // File, remote and live tracks all reach MediaPlayer as a plain path or URL
                // string.
                this.player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // A failed open leaves no player behind, reports Stopped, and then broadcasts the
            // exception's message as an error.
            releasePlayer();
            setState(PlayerState.Stopped);
            sendError(e.getMessage());
            return;
        }
        // TRACK_CHANGED and the title go out before preparing starts, so listeners learn of the
        // new track while it is still loading.
        setState(PlayerState.Preparing);
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        // prepareAsync returns at once; onPrepared or onError follows later.
        this.player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startIndex is a one-shot offset: 90000 seeks the next prepared track to 1:30, and the
        // reset to 0 makes later tracks start from the beginning.
        if (this.startIndex > 0) {
            mp.seekTo(this.startIndex);
            this.startIndex = 0;
        }
        if (this.autoPlay) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance with COMPLETED moves the playlist on. If it leaves no current item, playback
        // stops; otherwise the next track is prepared, and it starts if autoPlay is still set.
        if (this.playlist != null) {
            this.playlist.advance(Playlist.AdvanceReason.COMPLETED);
        }
        if (getCurrentItem() == null) {
            stop();
        } else {
            prepareCurrent();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Any player error tears the player down and reports Stopped before the error broadcast.
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        stop();
        sendError("MediaPlayer error " + what + "/" + extra);
        return true;
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (this.playlist != null) {
            // This keeps the playlist's playerState equal to the service's state after every
            // change.
            this.playlist.playerState = state;
        }
        // Every change broadcasts the state's enum name, player type 0, and the current item (null
        // when there is none).
        sendBroadcast(newBroadcast("STATE_CHANGED").putExtra(P + "extra.STATE", state.name())
                .putExtra(P + "extra.PLAYER_TYPE", 0).putExtra(P + "extra.CURRENT_ITEM", getCurrentItem()));
    }

    private void sendError(String message) {
        sendBroadcast(newBroadcast("ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
    }

    private Intent newBroadcast(String name) {
        // Broadcast actions are P + "broadcast." + name, for example P +
        // "broadcast.STATE_CHANGED", each with the default category.
        return new Intent(P + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
