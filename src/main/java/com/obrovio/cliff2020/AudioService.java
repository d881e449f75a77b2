/*
 * Owns one MediaPlayer and one held Playlist, with start commands, MediaPlayer callbacks and
 * handler posts all running on the main thread. A PLAY for a playlist it does not hold is parked
 * in pendingPlaylistId until a playlist manager calls onPlaylistLoaded or onPlaylistExpanded,
 * which post the hand-over back to this thread. Every track change goes through startTrack and
 * every end through stop or fail. Every state change goes through setState, which manages the
 * foreground notification, the position ticker and the STATE_CHANGED broadcast.
 */
package com.obrovio.cliff2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The player. Screens bind to it and start it with explicit intents; it plays the playlist handed
 * to it with one MediaPlayer and announces its state, position, now-playing text and errors
 * through local broadcasts (CATEGORY_DEFAULT). While it plays, a notification reopens the screen
 * whose playlist plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.obrovio.cliff2020.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * When absent this reads as -1, which play treats as the current track or the first.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * A PendingIntent asking the playlist's manager to load it; sent only when the requested
     * playlist is not held.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the static hooks that playlist managers call from their workers. */
    private static volatile AudioService instance;

    /** Offset in ms at which the next prepared track starts when auto-play is on; then reset to 0. */
    public int startPosition;
    private boolean autoPlay;
    private Playlist playlist;
    /**
     * Null when stopped; play compares it with the requested item to choose between resuming and
     * restarting.
     */
    private AudioItem currentItem;
    /** The playlist that the current track came from. */
    private Playlist currentPlaylist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer. getPosition, getDuration and seekTo
     * check it, so they never query a player that is still preparing.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /** A PLAY request for a playlist not held yet: its id and track index. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /** Broadcasts the position once per second while playing. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The ticker stops itself once the state leaves Playing, so pausing needs no explicit
            // removal.
            if (state == PlaybackState.Playing) {
                sendPosition(player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published after handler is created, since handOver posts to instance.handler.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a late hand-over finds no service and does nothing instead of posting
        // to a dying one.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY without a playlist id, or for the playlist already held, plays directly.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist's manager loads it and hands it over through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                try {
                    // Without a load intent the request stays parked until some manager hands over
                    // a playlist with that id.
                    if (load != null)
                        load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the parked request, so a later hand-over will
                    // not start playback.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Ignored unless playing; a pause during Preparing still lets onPrepared start the
            // track.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next returns false the command changes nothing, and the current track goes on.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                startTrack(playlist.getCurrentItem());
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack(playlist.getCurrentItem());
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /** Called by a playlist manager, on its worker thread, after it read a playlist from file. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by a playlist manager, on its worker thread, after it expanded a playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** A waiting PLAY request for this playlist's id takes the playlist and plays its track. */
    private static void handOver(final Playlist playlist) {
        // Read once, so the posted runnable uses the service that existed at posting time.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // An empty playlist, or one whose id does not match the parked id, is ignored
                    // and leaves the request parked.
                    if (playlist.size() > 0 && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        // Example: a PLAY for index 3 of a playlist not held sends the load
                        // intent; when the manager reports that playlist, this line plays index 3.
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * Plays a track of the held playlist; -1 means the current one, or the first. The loaded track
     * resumes when paused and goes on when it is already playing or preparing.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        if (index < 0)
            index = Math.max(playlist.getCurrentIndex(), 0);
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        playlist.setCurrentIndex(index);
        // Both the item and the playlist must match; the same uri in another playlist restarts
        // from the beginning.
        if (player != null && item.isSameAs(currentItem) && playlist.isSameAs(currentPlaylist)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(item);
    }

    /** Prepares a track asynchronously: an asset from the playlist folder, anything else by URL. */
    private void startTrack(AudioItem item) {
        releasePlayer();
        currentItem = item;
        // Recorded so play can still tell a resume from a restart after setPlaylist replaces the
        // held playlist.
        currentPlaylist = playlist;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // Example: folder music and uri a.mp3 give music/a.mp3; a null or empty folder
                // leaves a.mp3.
                if (playlist.folder != null && !"".equals(playlist.folder))
                    path = playlist.folder + "/" + path;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (Exception e) {
            // Any exception while opening the asset or setting the source ends playback with an
            // ERROR broadcast, before the state ever becomes Preparing.
            fail();
            return;
        }
        // Preparing leaves the foreground state as it was; the two broadcasts that follow let
        // screens refresh the track and title.
        setState(PlaybackState.Preparing);
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Zeroed whether or not it was used, so a value set while auto-play is off is dropped at
        // the next prepare.
        if (autoPlay && startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Goes on by the playlist's repeat mode, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
            startTrack(playlist.getCurrentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** The current track can't play: stop and say so. */
    private void fail() {
        // Read before stop clears currentItem; afterwards the message would name no track.
        String title = getNowPlayingText();
        stop();
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state, but the service keeps running while screens are still
        // bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (handler != null)
            handler.removeCallbacks(positionUpdater);
        if (player != null)
            player.release();
        player = null;
        // Reset so that position and duration read -1 until the next onPrepared.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (state == PlaybackState.Playing) {
            // The notification is posted again on every Playing, so its title follows track
            // changes.
            startForeground(NOTIFICATION_ID, buildNotification());
            // Removed before posting so only one ticker runs, even when Playing is set twice in a
            // row.
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        } else if (state != PlaybackState.Preparing) {
            // Paused keeps the notification (false) and Stopped removes it (true); Preparing skips
            // this branch and changes nothing.
            stopForeground(state == PlaybackState.Stopped);
        }
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name()).putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    /** Shows the track title; a tap reopens the screen whose class name is the playlist id. */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Requires a held playlist whose id is the class name of an activity in this app.
        Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification updates the extras
        // of the same PendingIntent.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getNowPlayingText())
            .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
            .setOngoing(true)
            .build();
    }

    private void sendPosition(int ms) {
        send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only swaps the reference; the loaded track and currentPlaylist stay until the next
        // startTrack.
        this.playlist = playlist;
    }

    /** Whether a prepared track starts at startPosition, a saved position, instead of at 0. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track plays over the network. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** A track is loaded or prepared. */
    public boolean hasTrack() {
        // Also true while preparing, unlike the -1 from getPosition.
        return player != null;
    }

    /** Milliseconds; -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds; -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Ignored until prepared; the broadcast reports the requested ms, not a position read back
     * from the player.
     */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            sendPosition(ms);
        }
    }

    /** The current track, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or "" without one. */
    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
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
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
