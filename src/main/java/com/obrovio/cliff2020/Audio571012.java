/*
 * Runs an audio playlist screen. It obtains a Playlist, either built from resource arrays or
 * loaded and expanded through Audio571012_PlaylistManager, and lists it in a RecyclerView. It
 * binds to AudioService so the play, pause, seek, title and time controls mirror that service's
 * playback. Requests to the playlist manager, AudioService, AudioCacheService and
 * SetRingtoneService go out as startService intents, and their answers come back as local
 * broadcasts handled by the inner receivers. Binding and receiver registration happen in onStart
 * and are undone in onStop, so service-dependent code checks audioService for null. Context-menu
 * actions set sounds after permission steps, share, show track info or manage cached downloads.
 */
package com.obrovio.cliff2020;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio571012 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityState helper = new AndromoActivity.ActivityState();
    /**
     * Set in onCreate; many handlers call recyclerView.getAdapter() directly, so they rely on
     * onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next service connection or adapter refresh starts track 0 if the service is
     * free; both places clear it afterwards, and onCreate resets it to false.
     */
    private boolean needsPlaylistRefresh;
    /**
     * serviceBound is true between onServiceConnected and either onServiceDisconnected or onStop.
     * serviceStarting marks a bindService call that has been issued. onStop unbinds when either is
     * set and clears both, and onStart skips a new bind while either is set.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private ServiceConnection audioConnection;
    /**
     * Self-rescheduling seek-bar updater built in the constructor; refreshPlaybackUi starts it and
     * it stops itself once the service is no longer playing.
     */
    private Runnable progressUpdater;
    /**
     * Wraps the visibility-toggling runnable built in the constructor; it is started when the
     * service is paused on this playlist and halted by stopBlink.
     */
    private Blinker blinker;
    /**
     * The bound AudioService, or null before the first connection and after onDestroy; callers
     * check it for null before use.
     */
    private AudioService audioService;
    private ServiceConnection cacheConnection;
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance when both
     * describe the same list, and by the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Bound AudioCacheService and its flag, set only through cacheConnection; several context-menu
     * actions fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background reconciliation of cache states; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * String resource id of the default title used as the share fallback; -1 until onCreate
     * resolves it through ResourceHelper.
     */
    int defaultTextId;
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    /**
     * Rotation of the default display, recorded at the end of onCreate.
     */
    private int rotation;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, by either onServiceConnected or refreshPlaylistAdapter, and then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Which visibility the next blink tick applies; flipped on every tick.
     */
    private boolean blinkVisible;
    /**
     * Set when the activity retains an instance across a configuration change, and cleared again
     * in onPause.
     */
    private boolean retainedForConfig;
    /**
     * Whether the track arrays describe a playlist the manager must expand. It chooses between
     * load-or-expand and building the playlist directly, and it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh spinner should run while the refresh menu item does not exist yet;
     * onCreateOptionsMenu applies it once the item is created, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item is kept; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefresh;
    /**
     * The refresh menu item, or null when none is shown; startRefreshAnimation and
     * stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle, kept even when the view is absent. It is saved in the
     * bundle and compared with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * activeColor tints enabled controls and the shuffle or repeat indicator when that mode is on,
     * and inactiveColor tints them when off. Both start at the same value until applyToolbarTheme
     * sets them.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Context-menu action (1 ringtone, 2 notification, 3 alarm) and row index waiting on a
     * permission step, or -1 when nothing is pending. They carry the request across the rationale
     * dialog, the system settings screen and the permission callback.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType;
    /**
     * These flags decide which actions onCreateItemContextMenu offers and onContextItemSelected
     * accepts; shareShown decides whether the share item stays in the options menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareShown;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast;
    /**
     * Handler on the thread that constructs the activity; track-info callbacks post their dialog
     * work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Local broadcast receivers. Each is created and registered in onStart only when null, and
     * unregistered and nulled in onStop, so at most one of each is registered while started.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener pendingCacheInfo;

    /**
     * Static flag set to true when the class is loaded.
     */
    private static boolean firstRun;

    static {
        Audio571012.firstRun = true;
    }

    /**
     * Sets the -1 defaults for ids and indexes and builds the two service connections, the blink
     * runnable and the progress runnable. No views are looked up here, since the constructor runs
     * before onCreate.
     */
    public Audio571012() {
        this.defaultTextId = -1;
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.audioConnection = new ServiceConnection() {
            public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
                // Unwraps the binder so the running AudioService can be called directly from this
                // activity.
                Audio571012.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Audio571012.this.serviceBound = true;
                // The UI is refreshed before the playlist reconciliation below, so it first
                // reflects whatever the service was already playing.
                Audio571012.this.refreshPlaybackUi();
                // Resumes the time-text blink when the service was left paused on this same
                // playlist.
                if (Audio571012.this.audioService != null && Audio571012.this.isPlayingCurrentPlaylist() && Audio571012.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio571012.this.blinker != null) {
                    Audio571012.this.blinker.start();
                }
                if (Audio571012.this.playlist != null && Audio571012.this.audioService != null) {
                    final Playlist servicePlaylist = Audio571012.this.audioService.getPlaylist();
                    // Three cases follow. If the service holds a non-empty playlist that isSameAs
                    // ours, ours is replaced by the service's instance and the adapter shows it.
                    // If it holds a different non-empty playlist, that playlist is left untouched.
                    // If it holds none or an empty one, ours is installed. Adopting or installing
                    // a playlist also sets start position 0 and turns autoplay off.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio571012.this.playlist.isSameAs(servicePlaylist)) {
                            Audio571012.this.playlist = servicePlaylist;
                            Audio571012.this.audioService.startPosition = 0;
                            Audio571012.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio571012.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio571012.this.audioService.setPlaylist(Audio571012.this.playlist);
                        Audio571012.this.audioService.startPosition = 0;
                        Audio571012.this.audioService.setAutoPlay(false);
                    }
                    // A requested auto-play row takes precedence over the play-from-start request.
                    // Whichever runs, both requests end up cleared, so a later reconnect does not
                    // replay.
                    if (Audio571012.this.autoPlayTrack >= 0) {
                        Audio571012.this.playTrack(Audio571012.this.autoPlayTrack);
                        Audio571012.this.autoPlayTrack = -1;
                        Audio571012.this.needsPlaylistRefresh = false;
                    } else if (Audio571012.this.needsPlaylistRefresh) {
                        Audio571012.this.playTrack(0);
                        Audio571012.this.needsPlaylistRefresh = false;
                    }
                }
                // Indicators are repainted from the saved preferences, which getShuffleMode and
                // getRepeatMode read first.
                Audio571012.this.updateShuffleIndicator(Audio571012.this.getShuffleMode());
                Audio571012.this.updateRepeatIndicator(Audio571012.this.getRepeatMode());
            }

            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audio571012.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
                Audio571012.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Audio571012.this.cacheBound = true;
                // Tells the cache service which file to use and which cache file to preload as
                // soon as it connects.
                Audio571012.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio571012.this.cacheService.preloadCache("Audio571012_cache.dat");
            }

            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio571012.this.cacheBound = false;
                Audio571012.this.pendingCacheInfo = null;
            }
        };
        this.blinkVisible = false;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.streamType = PlayerType.STREAM;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareShown = true;
        this.toast = null;
        // Each tick shows the current-time text if blinkVisible is true and hides it otherwise,
        // then flips the flag. Starting from false, the ticks apply INVISIBLE, VISIBLE, INVISIBLE
        // and so on. The tick does nothing while the view has not been looked up.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio571012.this.currentTimeView != null) {
                    TextView textView;
                    int visibility;
                    if (Audio571012.this.blinkVisible) {
                        textView = Audio571012.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        textView = Audio571012.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    textView.setVisibility(visibility);
                    Audio571012.this.blinkVisible = !Audio571012.this.blinkVisible;
                }
            }
        });
        // Updates the seek bar and the time text from the service position. It posts itself again
        // after 1000 ms only while the service is playing, so the chain ends by itself on pause or
        // stop. A position of -1 shows 0:00, and without a service or seek bar nothing is posted.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio571012.this.audioService != null) {
                    if (Audio571012.this.seekBar != null) {
                        final int position = Audio571012.this.audioService.getPosition();
                        if (position != -1) {
                            Audio571012.this.seekBar.setProgress(position);
                            Audio571012.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Audio571012.this.seekBar.setProgress(position);
                            Audio571012.this.setCurrentTimeText("0:00");
                        }
                        if (Audio571012.this.audioService.isPlaying()) {
                            Audio571012.this.seekBar.postDelayed(Audio571012.this.progressUpdater, 1000L);
                        }
                    }
                    return;
                }
            }
        };
    }

    /**
     * Builds the share text for one item: the title, then the non-empty artist, album and year in
     * parentheses, separated by commas. For example, title Song, artist A, no album and year 1999
     * give Song (A, 1999), and a title alone gives just Song. Remote items have their uri appended
     * after a space. An item without a title falls back to its uri alone, without the remote
     * suffix, and a null item gives empty text.
     */
    private String describeNowPlaying(final AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        final String withArtist = text + artist;
                        String withAlbum;
                        if (hasAlbum) {
                            withAlbum = withArtist + ", " + album;
                        } else {
                            withAlbum = withArtist;
                        }
                        text = withAlbum;
                        if (hasYear) {
                            text = withAlbum + ", " + year;
                        }
                    } else if (hasAlbum) {
                        final String withAlbum = text + album;
                        text = withAlbum;
                        if (hasYear) {
                            text = withAlbum + ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    nowPlayingText = text + ")";
                } else {
                    nowPlayingText = title;
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // The assembled text is passed through the listening_to format string.
        return this.getString(R.string.listening_to, new Object[]{nowPlayingText});
    }

    /**
     * requestCode is the context-menu request code (1 ringtone, 2 notification, 3 alarm) and
     * trackIndex the track index. Both are stored first so onRequestPermissionsResult and the
     * dialog can finish or cancel the same request.
     */
    private void requestPermissionThenSet(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // When storage write is not granted, a rationale dialog is shown
        // if the platform asks for one; otherwise the system prompt appears directly, using requestCode as
        // the request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // One listener serves both buttons. OK asks for the permission using the
                        // stored request code, so onRequestPermissionsResult can map it back to a
                        // sound type. Cancel or any other button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio571012.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio571012.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio571012.this.pendingRequestCode = -1;
                                Audio571012.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio571012.this.pendingRequestCode = -1;
                                Audio571012.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Dismissing the dialog without pressing a button also clears the pending
                        // request.
                        Audio571012.this.pendingRequestCode = -1;
                        Audio571012.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // The permission is already granted, so the sound is set at once and the pending
            // request is cleared, because no callback will follow.
            switch (requestCode) {
                case 1: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * maxAge is the maximum age in milliseconds passed to the manager. 86400000 ms is 24 hours. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAge) {
        // The manager service is addressed by an explicit component and an action. savePlaylist
        // and expandPlaylist use the same filename extra, so load, save and expand all work on one
        // stored file.
        final Intent intent = new Intent("com.obrovio.cliff2020.Audio571012.PlaylistManager.action.LOAD", null, this, Audio571012_PlaylistManager.class);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", "Audio571012_playlist.json");
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Called with a finished lookup result. The in-flight task and item are cleared first. The
     * dialog work is posted to the handler so it runs on the handler's thread even when the caller
     * is a task callback. Artist, album and year are blanked, so only the title, listener
     * statistics and description can appear.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is discarded before the info dialog (id 2) is
                    // shown.
                    Audio571012.this.removeDialog(3);
                    String trackInfoShoutcast = "";
                    // ListenerStats.empty() counts as no statistics, so passing it shows only the
                    // item's own title and description.
                    final boolean hasStats = listenerStats != null && listenerStats != ListenerStats.empty();
                    final String lineSeparator = System.getProperty("line.separator");
                    if (hasStats) {
                        // When the stream reports a song title, it appears under the item title
                        // after a blank line, for example Station, an empty line, then Current
                        // Song.
                        Audio571012.this.trackInfoTitle = ((listenerStats.getSongTitle().length() > 0) ? (audioItem.title + lineSeparator + lineSeparator + listenerStats.getSongTitle()) : audioItem.title);
                        final String status = getString((listenerStats.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        final String currentListeners = getString(R.string.metadata_current_listeners, new Object[]{listenerStats.currentListeners, listenerStats.uniqueListeners});
                        final String peakListeners = getString(R.string.metadata_peak_listeners, new Object[]{listenerStats.peakListeners});
                        final String maxListeners = getString(R.string.metadata_max_listeners, new Object[]{listenerStats.maxListeners});
                        final String bitrate = getString(R.string.metadata_bitrate, new Object[]{listenerStats.bitrate});
                        final StringBuilder sb = new StringBuilder();
                        // Five lines: online status, current and unique listeners, peak, maximum
                        // and bitrate.
                        sb.append(status).append(lineSeparator).append(currentListeners).append(lineSeparator).append(peakListeners).append(lineSeparator).append(maxListeners).append(lineSeparator).append(bitrate);
                        trackInfoShoutcast = sb.toString();
                    } else {
                        Audio571012.this.trackInfoTitle = audioItem.title;
                    }
                    Audio571012.this.trackInfoShoutcast = trackInfoShoutcast;
                    Audio571012.this.trackInfoArtist = "";
                    Audio571012.this.trackInfoAlbum = "";
                    Audio571012.this.trackInfoYear = "";
                    Audio571012.this.trackInfoDescription = audioItem.description;
                    // Resets the scroll so the dialog opens at the top; onPrepareDialog applies
                    // it.
                    Audio571012.this.trackInfoScrollY = 0;
                    Audio571012.this.showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    Audio571012.this.showDialog(2);
                    Audio571012.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Used by TrackInfoLoadListener and TrackInfoFallbackTask: clears the in-flight task and item,
     * as showTrackInfo does first.
     */
    void hideProgress() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * The info dialog opens scrolled to the top.
     */
    void applyTrackInfoFields() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Nothing to reset before the info dialog is shown.
     */
    void resetTrackInfoState() {
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, repaints the
     * indicator, stores the choice under PLAYLIST_MODE and shows the message if there is one.
     * SHUFFLE reshuffles the local list. The service's list is reshuffled only when there is no
     * local list or its tracks differ from the local one, so a service list with the same tracks
     * is not shuffled a second time. SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference before returning, so the next getShuffleMode call
                // reads the new value.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint to activeColor and keeps whatever drawable is already set.
     * Every other mode resets the shuffle drawable and tints it inactiveColor. A missing view
     * leaves nothing to update.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service gets the mode first, so playback obeys it even when the local playlist is null.
     * The mode is then stored on the local playlist, shown, saved under REPEAT_MODE and announced
     * when a message is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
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
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * activeColor. OFF and any other value show the plain icon in inactiveColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing the dialog without a button reaches the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service is playing this playlist.
     * Otherwise play is shown, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        // Buttons are looked up lazily, so this works whether or not onCreate already found them.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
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
     * Track-info dialog content. showTrackInfo fills these fields, onPrepareDialog copies them
     * into the dialog, and the bundle saves and restores them so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Uri of the last live item whose statistics lookup returned null. hasNewHtml compares against
     * it so that item goes straight to the plain dialog next time. It is saved in the bundle.
     */
    volatile String lastHtml;
    /**
     * True while the info dialog is open. Its OK button or a cancel clears it, and onCreate reads
     * it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * The running info lookup, or null; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; saved as a parcelable so a recreated activity knows a
     * lookup was under way.
     */
    AudioItem trackInfoItem;

    /**
     * True for a non-null uri that differs from lastHtml. For example, if lastHtml is X, asking
     * about X gives false and the dialog skips the statistics lookup.
     */
    private boolean hasNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastHtml);
    }

    /**
     * Needs the bound cache service to turn the stored name into a path; without that service, or
     * with a null or empty name, the answer is false.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Installs newPlaylist in the service, carrying over the service's player state. A service
     * with no playlist simply receives it. If the service's playlist equals the local one, only
     * the state is copied. If it equals neither the local one nor isSameAs newPlaylist, the method
     * returns without touching the service. Otherwise the current index is recovered before
     * installing.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Example: a service list at index 2 whose item matches the service's current
                    // item keeps 2. If they disagree and the current item sits at 5 in
                    // newPlaylist, 5 is applied. If the item is found neither by item nor by uri,
                    // -1 fails isValidIndex and the index is left alone.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state into the new list, which savePlaybackState later
                // stores.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // Start position 0 makes the next play begin at the start of the track.
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty messages.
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

    /**
     * Used when the app may not write system settings. It stores the pending request and explains
     * why the permission is needed. OK opens the system screen for this app's package with request
     * code 50, and onActivityResult resumes from there. Cancel, any other button or dismissal
     * clears the pending request.
     */
    private void requestWriteSettingsThen(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.obrovio.cliff2020"));
                        Audio571012.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio571012.this.pendingRequestCode = -1;
                        Audio571012.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio571012.this.pendingRequestCode = -1;
                        Audio571012.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio571012.this.pendingRequestCode = -1;
                Audio571012.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks the view up only once and keeps it; onStop does not clear this one.
     */
    private void setTotalTimeText(final String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * textColor == -1 means "derive from the toolbar theme". If the theme attribute is missing,
     * activeColor keeps its earlier value. inactiveColor starts equal to activeColor and is muted
     * only when the theme resolves.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor != -1) {
            this.activeColor = textColor;
        } else {
            final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeId));
                this.activeColor = textColor;
            }
        }
        // Example: with a toolbar theme present, activeColor is the theme's foreground and
        // inactiveColor comes from getInactiveColor for that theme and color. Without a theme,
        // both hold the same color.
        this.inactiveColor = this.activeColor;
        final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), this.activeColor);
        }
        // Playback controls, the title and both times take activeColor. Shuffle and repeat start
        // at inactiveColor; updateShuffleIndicator and updateRepeatIndicator repaint them when a
        // mode is on.
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        final TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * trackIndex is a track index and type a sound type (1, 2 or 4). External storage must be "mounted". Live
     * streams are refused, and ringtones are refused on devices without telephony. The actual work
     * is handed to SetRingtoneService together with the playlist folder.
     */
    private void setAsSound(final int trackIndex, final int type) {
        // Setting a sound needs mounted external storage. Each failure path explains itself in a
        // long toast, most of them naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the type.
                        // Its outcome comes back as a RINGTONE_SET or ERROR broadcast, for which
                        // SetRingtoneReceiver is registered.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obrovio.cliff2020.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.obrovio.cliff2020.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.obrovio.cliff2020.SetRingtoneService.RINGTONE_TYPE", type);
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
     * Looks the view up lazily, as setTotalTimeText does; the blinker and stopBlink use the same
     * cached view.
     */
    private void setCurrentTimeText(final String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Moves the local cursor first. Then, when the adapter has an item at that index and the
     * service exists, it installs the local playlist in the service and sends a play intent
     * carrying the index. A missing adapter item or service leaves only the cursor moved.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropped so the next setTrackTitle looks the view up again.
            this.trackTitleView = null;
            // If not yet bound, the same intent is bound with BIND_AUTO_CREATE and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        int nameResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(nameResId);
    }

    /**
     * statusText is stored even when the view is missing, so the text is kept for the bundle and
     * for later comparisons with no_track.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. The intent carries
     * only resource ids and the file name. The playlist's path, expand mode, saved shuffle and
     * repeat modes and owner class therefore go through the manager's current-playlist slot, which
     * is set before the service starts. PlaylistManagerReceiver stops the spinner started here on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.obrovio.cliff2020.Audio571012.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio571012_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio571012/playlist_1010837_622020_571012";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio571012_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571012_track_files);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571012_track_titles);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571012_track_descriptions);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571012_track_types);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", "Audio571012_playlist.json");
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the local playlist. The adapter is created on first use with this activity as click
     * and context-menu listener. Afterwards, the scroll position that savePlaybackState stored
     * under listIndex is restored, with 0 as the default.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio571012));
            } else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending auto-play row is honoured only when the service is stopped, or paused on a
            // different playlist, so a track paused on this list is not restarted. For example,
            // autoPlayTrack 3 with the service paused on this same list plays nothing, yet
            // autoPlayTrack is still reset to -1. Without a pending row, track 0 starts under the
            // same condition, and only if needsPlaylistRefresh is set.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    final boolean playlistMatches = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistMatches)) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else {
                    if (!this.needsPlaylistRefresh) {
                        return;
                    }
                    final boolean playlistMatches = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistMatches)) {
                        this.playTrack(0);
                    }
                }
                this.needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; the scroll position and player
     * state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.obrovio.cliff2020.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved name wins, with OFF when the key is absent. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode. The playlist, service
     * and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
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
     * Same lookup for shuffle: the saved PLAYLIST_MODE wins, with SEQUENTIAL when the key is
     * absent. The other fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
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
     * Stores the first fully visible row, mapping -1 (no fully visible row) to 0. When a playlist
     * exists, it also stores the playlist's player state and current index. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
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
     * True only when the service is bound and holds a playlist that isSameAs the local one; the
     * transport controls, the seek bar and the broadcast handling all branch on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 the write-settings check is skipped, because Settings.System.canWrite exists
     * only from that level.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony, so only a reported PHONE_TYPE_NONE hides the
     * ringtone option and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the item present, the progress layout replaces its view at once; otherwise
     * refreshSpinning remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    /**
     * Clears both the action view and any remembered spin request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshSpinning = false;
    }

    /**
     * Brings the controls in line with the service. The seek bar is looked up on every call
     * because onStop drops it, and without it nothing changes. When the service is on this
     * playlist, the bar is enabled, sized to the duration and positioned, the times are shown with
     * -1 meaning 0:00, and the progress ticker starts if playing. Otherwise every control shows
     * the idle state.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when no view is
                    // cached yet, no text was set, or the text is no_track. A blank or error
                    // message set by a broadcast is therefore kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    this.setCurrentTimeText(time);
                    final int duration = this.audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    this.setTotalTimeText(totalTime);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this list, but the time text
                // follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio571012.this.audioService != null) {
                            if (Audio571012.this.isPlayingCurrentPlaylist()) {
                                Audio571012.this.audioService.seekTo(progress);
                            }
                            Audio571012.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                // Idle state: the title reads no_track, blinking stops and the rows are redrawn.
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The intent names only the file, so the playlist itself is handed over through the manager's
     * current-playlist slot before the service starts. The reply is PLAYLIST_SAVED, which the
     * receiver ignores.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.obrovio.cliff2020.Audio571012.PlaylistManager.action.SAVE", null, this, Audio571012_PlaylistManager.class);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", "Audio571012_playlist.json");
        Audio571012_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Makes the time text visible again so it is not left hidden by the last tick; needs both the
     * blinker and the cached view.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(final int trackIndex) {
        // Negative positions are ignored.
        if (trackIndex < 0) {
            return;
        }
        this.playTrack(trackIndex);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio571012_activity_title);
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
        // Asks the shared helper, passing the material style name.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 comes from requestWriteSettingsThen. If the user granted write settings,
        // the stored request continues to the storage permission step; otherwise it is dropped.
        // The superclass still sees every result.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestPermissionThenSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play installs the local playlist in the service and starts it at the local current
            // index, or at 0 without a playlist. Nothing happens before the service is bound.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // With the service on this list, prev and next go to the service. Otherwise only
                // the local cursor moves and the rows are redrawn, and without a playlist a toast
                // says so.
                if (this.isPlayingCurrentPlaylist()) {
                    final Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    final Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS, then OFF again. Each change is saved and announced by toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the row position and the group id the action. A known group returns true
        // even when its feature flag or preconditions stop it. Unknown groups and an item id of -1
        // go to the superclass.
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            boolean reset = false;
            switch (groupId) {
                case 1: {
                    if (this.ringtoneEnabled) {
                        // Sound actions: without write-settings permission the system settings
                        // screen comes first, then the storage permission; with it, the storage
                        // step runs directly.
                        if (this.canWriteSettings()) {
                            this.requestPermissionThenSet(1, itemId);
                        } else {
                            this.requestWriteSettingsThen(1, itemId);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestPermissionThenSet(2, itemId);
                        } else {
                            this.requestWriteSettingsThen(2, itemId);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestPermissionThenSet(3, itemId);
                        } else {
                            this.requestWriteSettingsThen(3, itemId);
                        }
                        return true;
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        // Share sends plain text through ACTION_SEND. A missing playlist or item
                        // shows a toast, and nothing is sent.
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = this.describeNowPlaying(audioItem);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, new Object[]{ResourceHelper.getTitle(this, this.defaultTextId)});
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 6: {
                    // Track info stores the item and shows the progress dialog; onPrepareDialog
                    // for id 3 starts the lookup.
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                case 18: {
                    // Reset position. For the current track of this list in the service, playback
                    // seeks to 0 and the cached position is cleared. For other tracks only the
                    // cached position is cleared, and only when the cache service is bound. The
                    // rows are redrawn when anything was reset.
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                            }
                            reset = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                            reset = true;
                        }
                        if (reset) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Both play groups simply play the row.
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {
                    // Pause and stop act only when the row is the current track of the list the
                    // service holds.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                        return true;
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                        return true;
                    }
                    break;
                }
                case 11: {
                    // Download then play, for cacheable, non-live items only. A PendingIntent to
                    // AudioService carries the index, playlist id, manager prefix, title and a
                    // second PendingIntent that reloads the saved playlist, so playback can start
                    // once the download completes. Separate IdGenerator request codes keep the two
                    // PendingIntents distinct, because extras alone do not make PendingIntents
                    // differ.
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            final int requestCode = IdGenerator.next();
                            final Playlist playlist = this.playlist;
                            final String itemTitle = audioItem.title;
                            final Intent playIntent = new Intent("com.obrovio.cliff2020.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_MANAGER_PREFIX", Audio571012_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.obrovio.cliff2020.extra.TITLE", itemTitle);
                            }
                            final Intent loadIntent = Audio571012_PlaylistManager.createLoadIntent(this, "Audio571012_playlist.json");
                            playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // Uses the bound cache service when there is one; otherwise starts
                            // AudioCacheService with a DOWNLOAD intent carrying the uri and the
                            // autoplay PendingIntent. A null PendingIntent shows an error toast
                            // instead.
                            if (playPendingIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.obrovio.cliff2020.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                case 12: {
                    // Download only, for cacheable, non-live items, through the bound service or a
                    // DOWNLOAD intent with autoplay off.
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri);
                                return true;
                            }
                            final Intent downloadIntent = new Intent("com.obrovio.cliff2020.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback.
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                case 19: {
                    // Deletes the cached copy, through the bound service or a DELETE intent.
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            final Intent deleteIntent = new Intent("com.obrovio.cliff2020.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        boolean pendingTrackInfo = false;
        // Builds the screen. It inflates the music-controls stub, wires the control buttons to
        // onClick, sets up the list, restores the track-info and menu state from the bundle, reads
        // the auto-play extra, then obtains the playlist. Service binding and receiver
        // registration are left to onStart.
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio571012_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id given in their own layout.
            viewStub.setInflatedId(View.NO_ID);
            // If the stub yields no view, it is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, so adapter changes do not
        // relayout it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultTextId == -1) {
            // Resolved once; the share actions fall back to this title.
            this.defaultTextId = ResourceHelper.getDefaultTitleId(this);
        }
        // Restores what onSaveInstanceState wrote; a saved trackInfoItem means a lookup was in
        // progress when the activity went away.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                pendingTrackInfo = true;
            }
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
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            pendingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack is a row index, used once the playlist and the service are both ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.needsPlaylistRefresh = false;
        // A playlist operation starts only when the manager is idle. An expandable playlist is
        // loaded from the saved file, with max age 0 instead of 24 hours when a track-info dialog
        // is being restored. A plain one is built directly from the track arrays and shown. While
        // the manager is busy, a fresh start only works out the refresh flags, the spinner shows
        // if the manager is expanding, and the result arrives by broadcast.
        if (!Audio571012_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio571012_track_types, R.array.Audio571012_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                this.loadPlaylist((!this.showingTrackInfo && !pendingTrackInfo) ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio571012/playlist_1010837_622020_571012";
                final Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio571012_track_files, R.array.Audio571012_track_titles, R.array.Audio571012_track_descriptions, R.array.Audio571012_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio571012_track_types, R.array.Audio571012_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio571012_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys change media volume while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // Theme-derived colors apply until onToolbarSwatchReady supplies a swatch.
        this.applyToolbarTheme(-1);
    }

    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress dialog
        // shown while info loads. Other ids go to the superclass.
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio571012.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio571012.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes dialog 3,
                // so the next showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio571012.this.trackInfoTask != null) {
                            Audio571012.this.trackInfoTask.cancel(true);
                            Audio571012.this.trackInfoTask = null;
                            Audio571012.this.trackInfoItem = null;
                            Audio571012.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shareShown is set, the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if (this.shareShown) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh is set; a spin requested earlier is
        // applied now that the item exists.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again after a delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the lookup so no result arrives after destruction, then drops the service
        // reference.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // refresh saves the scroll position before expanding. share builds text from the service's
        // now-playing text plus, for remote items, the uri. Without a service track it uses the
        // local current item, and an empty result falls back to the default title. The shuffle
        // entries leave handled false, so the superclass also sees them. The repeat entries count
        // as handled only when a playlist exists.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{title});
                    }
                    final AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeNowPlaying(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{ResourceHelper.getTitle(this, this.defaultTextId)});
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    protected void onPause() {
        // Saves the scroll position and player state whenever the screen leaves the foreground.
        super.onPause();
        this.savePlaybackState();
        this.retainedForConfig = false;
    }

    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs each time a managed dialog is shown. For id 3 it starts the lookup that matches the
        // item's source. For id 2 it copies the stored fields into the dialog and hides each
        // section whose text is null or empty.
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem trackInfoItem = this.trackInfoItem;
                if (trackInfoItem != null) {
                    // Live streams query listener statistics unless this uri's lookup already came
                    // back null. A null result records the uri in lastHtml and shows the plain
                    // dialog.
                    if (trackInfoItem.source.isLive()) {
                        if (this.hasNewHtml(trackInfoItem.uri)) {
                            this.trackInfoItem = trackInfoItem;
                            final ShoutcastInfoTask.ResultListener shoutcastListener = new ShoutcastInfoTask.ResultListener() {
                                public final void onResult(final ListenerStats listenerStats) {
                                    if (listenerStats != null) {
                                        Audio571012.this.showTrackInfo(trackInfoItem, listenerStats);
                                    } else {
                                        Audio571012.this.lastHtml = trackInfoItem.uri;
                                        Audio571012.this.removeDialog(3);
                                        if (Audio571012.this.handler != null) {
                                            Audio571012.this.handler.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    Audio571012.this.showTrackInfo(trackInfoItem, ListenerStats.empty());
                                                }
                                            });
                                        }
                                    }
                                }
                            };
                            final ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(shoutcastListener);
                            this.trackInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{trackInfoItem.uri});
                            return;
                        }
                        // A repeat request for a uri that failed before shows the plain dialog at
                        // once.
                        this.showTrackInfo(trackInfoItem, ListenerStats.empty());
                        return;
                    }
                    this.trackInfoItem = trackInfoItem;
                    // Asset and remote lookups both end in showTrackInfo with empty statistics, so
                    // the dialog shows the item's own title and description.
                    final TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        public final void onTrackInfo(final TrackInfo info) {
                            Audio571012.this.showTrackInfo(trackInfoItem, ListenerStats.empty());
                        }
                    };
                    if (trackInfoItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String uri = trackInfoItem.uri;
                            // The asset path is folder/uri; for example, folder F and uri t.mp3
                            // give F/t.mp3. A null or empty folder leaves the uri alone, and
                            // without a playlist the built-in folder is used.
                            final String folder = this.playlist != null ? this.playlist.folder : "Audio571012/playlist_1010837_622020_571012";
                            String path;
                            if (folder == null || "".equals(folder)) {
                                path = uri;
                            } else {
                                path = folder + "/" + uri;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio571012.this.showTrackInfo(trackInfoItem, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }
                    final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                    this.trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{trackInfoItem.uri});
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio571012.this.removeDialog(3);
                        }
                    });
                }
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
            final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String trackInfoTitle;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    trackInfoTitle = this.trackInfoTitle;
                } else {
                    trackInfoTitle = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(trackInfoTitle);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after layout and restores the saved
                        // offset; it applies only when a description is shown.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio571012.this.trackInfoScrollY);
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
    }

    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes; a repeat mode
        // other than ONE_TRACK or ALL_TRACKS checks the off entry.
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final int itemId = (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem item2 = subMenu.findItem(itemId);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId2 = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId2 = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId2 = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(itemId2);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 match the actions of requestPermissionThenSet. A grant sets the
        // stored row as that sound type, and a denial does nothing. Other codes go to the
        // superclass, and the pending request is cleared in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. After an expansion the manager expands again,
        // and after a save the file is reloaded with a 24-hour age. Other statuses change nothing.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus readStatus = Audio571012_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining an instance; onPause resets the mark.
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(final Bundle bundle) {
        // Writes the keys that onCreate reads back. The info dialog's scroll offset is read from
        // its scroll view and written only while the dialog is showing.
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    protected void onStart() {
        super.onStart();
        // Binds AudioService unless it is already bound or binding, using a START action and
        // BIND_AUTO_CREATE so the service is created if needed. It then registers the three
        // receivers with LocalBroadcastManager, which delivers only broadcasts sent within this
        // process, and refreshes the controls.
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            final Intent intent = new Intent("com.obrovio.cliff2020.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.obrovio.cliff2020.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.obrovio.cliff2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.obrovio.cliff2020.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.obrovio.cliff2020.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.obrovio.cliff2020.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.obrovio.cliff2020.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.obrovio.cliff2020.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.obrovio.cliff2020.Audio571012.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.obrovio.cliff2020.Audio571012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.obrovio.cliff2020.Audio571012.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.obrovio.cliff2020.Audio571012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.obrovio.cliff2020.Audio571012.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // cancels the cache sync, unbinds, unregisters the receivers, and drops the cached title
        // view and seek bar so the next start looks them up again. The blink and the spinner are
        // stopped as well.
        super.onStop();
        if (this.playlistExpandable && !Audio571012_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopBlink();
        this.stopRefreshAnimation();
    }

    /**
     * A toolbarColor of -1 leaves the controls' background unchanged. textColor goes to applyToolbarTheme,
     * where -1 again means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.obrovio.cliff2020.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obrovio.cliff2020.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist-manager results into the screen's playlist and hands them on to the adapter
     * and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // syncService is decided against the old local playlist. It is false without a
            // service, or when the service holds a playlist not the same as ours. That decides
            // whether the new playlist is also pushed straight into the service after
            // syncPlaylistWithService.
            boolean syncService = true;
            if ("com.obrovio.cliff2020.Audio571012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Audio571012_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The saved shuffle and repeat modes override those in the loaded playlist,
                    // which is then reconciled with the service, shown and written back to file.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // Resumes blinking if the service is paused on the loaded list.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && Audio571012.this.blinker != null) {
                        Audio571012.this.blinker.start();
                    }
                }
            } else {
                if ("com.obrovio.cliff2020.Audio571012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No saved playlist could be loaded, so it is rebuilt from the track arrays.
                    expandPlaylist();
                } else {
                    // Handled like a load, without re-saving or the blink check; the spinner stops
                    // even when no playlist came back.
                    if ("com.obrovio.cliff2020.Audio571012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                            syncService = false;
                        }
                        final Playlist.RepeatMode repeatMode2 = getRepeatMode();
                        final Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
                        final Playlist expanded = Audio571012_PlaylistManager.getCurrentPlaylist();
                        if (expanded != null) {
                            Audio571012.this.playlist = expanded;
                            Audio571012.this.playlist.repeatMode = repeatMode2;
                            Audio571012.this.playlist.shuffleMode = shuffleMode2;
                            syncPlaylistWithService(Audio571012.this.playlist);
                            refreshPlaylistAdapter();
                            Audio571012.this.updateShuffleIndicator(getShuffleMode());
                            Audio571012.this.updateRepeatIndicator(getRepeatMode());
                            if (syncService) {
                                Audio571012.this.audioService.setPlaylist(Audio571012.this.playlist);
                                Audio571012.this.audioService.startPosition = 0;
                            }
                        }
                        Audio571012.this.stopRefreshAnimation();
                    } else {
                        if ("com.obrovio.cliff2020.Audio571012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                            return;
                        }
                        // Only a failed expansion stops the spinner; load and save failures are
                        // ignored.
                        if ("com.obrovio.cliff2020.Audio571012.PlaylistManager.broadcast.ERROR".equals(action)) {
                            final String stringExtra = intent.getStringExtra("com.obrovio.cliff2020.PlaylistManager.extra.STATUS");
                            if (stringExtra != null) {
                                switch (PlaylistStatus.valueOf(stringExtra)) {
                                    case ERROR_SAVING:
                                    case ERROR_LOADING: {
                                        return;
                                    }
                                    case ERROR_EXPANDING: {
                                        Audio571012.this.stopRefreshAnimation();
                                        return;
                                    }
                                    default: {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts and ignores all of them while the service
     * is not on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.obrovio.cliff2020.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.obrovio.cliff2020.extra.STATE");
                intent.getIntExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with progress at zero.
                // Playing does a full refresh. Paused shows play and starts blinking. Stopped
                // resets progress and time and blanks the title unless it already reads no_track.
                // Every state ends with the rows redrawn.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (Audio571012.this.statusText != null && !Audio571012.this.statusText.equals(Audio571012.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio571012.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obrovio.cliff2020.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio571012.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.obrovio.cliff2020.extra.SEEK_POSITION", 0);
                    Audio571012.this.seekBar.setProgress(position);
                    Audio571012.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.obrovio.cliff2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While the service is stopped, a non-empty text
                // blanks a title that is not no_track, matching the Stopped handling.
                String nowPlayingText = intent.getStringExtra("com.obrovio.cliff2020.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio571012.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && Audio571012.this.statusText != null && !Audio571012.this.statusText.equals(Audio571012.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.obrovio.cliff2020.broadcast.TRACK_CHANGED".equals(action) && "com.obrovio.cliff2020.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.obrovio.cliff2020.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Reconciles the cache service's per-track state with the files on disk and the current playback.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose fields the background work reads; doInBackground reaches them off the
         * main thread.
         */
        Audio571012 activity;

        CacheSyncTask(final Audio571012 activity) {
            this.activity = activity;
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                final boolean storageReady = NetworkState.isStorageAvailable();
                final boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, each row is compared with
                    // AudioItem.empty().
                    final AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.isCachedFilePresent(cacheItem.filePath))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With a service, queued items start downloading when downloads
                                // are allowed, and a PLAYING or STREAMING state on any row other
                                // than the current one of this list becomes STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of this list takes STREAMING, PLAYING or PAUSED from
                            // the service; a stopped service leaves its state unchanged.
                            if (playingThis && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file check runs, and playback states are
                    // left alone.
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
