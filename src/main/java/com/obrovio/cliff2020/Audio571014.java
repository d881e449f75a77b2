/*
 * Runs a music-player screen that lists one playlist's tracks in a RecyclerView above a control
 * bar with play, pause, previous, next, a seek bar, shuffle and repeat. The activity binds to
 * AudioService for playback and sends it play, pause and stop intents. It gets its playlist either
 * built at once from resource arrays or loaded and expanded by the Audio571014_PlaylistManager
 * service, which answers through local broadcasts that replace the shared `playlist` field and
 * re-sync the service. Most display updates first check isPlayingCurrentPlaylist, so the bar
 * mirrors the service only while it holds a playlist that isSameAs this one. onStart binds and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so these must stay
 * paired.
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

/**
 * Implements View.OnClickListener for the control bar buttons, plus the PlaylistAdapter callbacks
 * for row taps and row context menus. State shared between the service callbacks, broadcast
 * receivers and UI handlers lives in the fields below. Those handlers all run through this one
 * activity instance, so a field set by one, such as pendingAutoPlayTrack, is consumed by whichever
 * of the others runs first with the needed objects present.
 */
public class Audio571014 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Every LOAD, SAVE and EXPAND request sends this name to the playlist manager, and so does
     * createLoadIntent on the online-play path. That way all of them read and write the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio571014_playlist.json";
    /**
     * Set as the path on every PlaylistBuilder made here. onPrepareDialog also uses it as the
     * asset folder when there is no playlist yet.
     */
    private static final String PLAYLIST_NAME = "Audio571014/playlist_1010837_622020_571014";

    /**
     * Ids of the repeat and shuffle submenus and their entries. onPrepareOptionsMenu uses them to
     * tick the entry that matches the saved setting each time the menu is prepared.
     */
    private static final int REPEAT_MODE_RES_ID = R.id.repeat_mode;
    private static final int REPEAT_OFF_ITEM_RES_ID = R.id.repeat_mode_off;
    private static final int REPEAT_ONE_ITEM_RES_ID = R.id.repeat_mode_single;
    private static final int REPEAT_ALL_ITEM_RES_ID = R.id.repeat_mode_all;
    private static final int SHUFFLE_MODE_RES_ID = R.id.shuffle_mode;
    private static final int SHUFFLE_ON_ITEM_RES_ID = R.id.shuffle_mode_on;
    private static final int SHUFFLE_OFF_ITEM_RES_ID = R.id.shuffle_mode_off;

    // Context menu group ids; ringtone, notification and alarm double as permission request codes.
    private static final int RINGTONE_ID = 1;
    private static final int NOTIFICATION_ID = 2;
    private static final int ALARM_ID = 3;
    private static final int SHARE_ID = 4;
    private static final int TRACK_INFO_ID = 6;
    /**
     * The streaming command groups. onContextItemSelected handles each one by reading the track
     * number back from the menu item id and then talking to the cache or audio service.
     */
    private static final int PLAY_ONLINE_ID = 11;
    private static final int CACHE_MEDIA_ID = 12;
    private static final int CANCEL_DOWNLOAD_ID = 13;
    private static final int PLAY_CACHED_ID = 14;
    private static final int PLAY_DOWNLOADED_ID = 15;
    private static final int PAUSE_TRACK_ID = 16;
    private static final int STOP_TRACK_ID = 17;
    private static final int RESTART_TRACK_ID = 18;
    private static final int DELETE_FILE_ID = 19;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. GETTING_TRACK_INFO_DIALOG is
     * the progress dialog shown while a lookup runs. TRACK_INFO_DIALOG shows the result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it before
     * resuming a pending sound request, and its value keeps it apart from the permission request
     * codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one reachability record. isParentReachable
     * consults it.
     */
    private static AndromoActivity.ActivityState parentReachability = new AndromoActivity.ActivityState();

    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It stays null until binding completes,
     * so every use is guarded, and paths that need the service do nothing before then.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled by cacheConnection. When it is null, the context-menu commands send intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a background cache sync never outlives the visible
     * activity.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog sections, filled by showTrackInfo or the TrackInfoListener
     * callback. onPrepareDialog reads it, and it is saved and restored so the dialog shows the
     * same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is non-null only while a lookup is pending. It is
     * saved as a Parcelable so onCreate can tell that a lookup was in progress.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it
     * through this field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last live-stream url whose stats lookup returned null. onPrepareDialog skips a new lookup
     * for that url and shows the plain info at once. It is declared volatile so a write from the
     * lookup callback is visible to other threads.
     */
    volatile String lastBadUrl;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. Only then
     * does onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service exist. onCreate resets
     * it, and onServiceConnected or refreshPlaylistAdapter clears it after use.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, held only when needRefreshAction is true. It is null before
     * onCreateOptionsMenu runs, which is why startRefreshAnimation may have to defer.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that an animation was requested before the menu existed. onCreateOptionsMenu then
     * starts it, and it is kept in the instance state so the request survives rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. onCreate sets it for expandable
     * playlists, and it is restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open. The dialog's OK and cancel handlers clear it, and it is
     * saved so onCreate knows to restore the dialog state.
     */
    boolean showingTrackInfo;
    /**
     * This activity's playlist. A PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast replaces it, and
     * onServiceConnected swaps in the service's own instance when the two are the same playlist,
     * so both then share one object.
     */
    private Playlist playlist;
    private AudioCacheListener cacheClient;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means unset. onCreate fills it from ResourceHelper, and the share actions use it for
     * their fallback text.
     */
    int defaultTextId = -1;
    /**
     * The sound type (1 to 3) and track waiting on a permission grant; -1 means none. Every
     * outcome clears both: a grant, a refusal, the cancel button, or dismissing the dialog.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast created on first use and reused. A new message replaces the text on screen instead
     * of queueing another toast.
     */
    private Toast trackToast = null;
    /**
     * Tints for the control icons. applyToolbarTheme replaces these starting values once the
     * toolbar theme or swatch is known.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * bindService sets serviceBinding and onServiceConnected sets serviceBound. onStart binds only
     * when both are false. onStop unbinds when either is true, so a bind that has not completed is
     * still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the entries that onCreateItemContextMenu adds. onContextItemSelected checks
     * them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether share is shown as an action with an icon or removed.
     */
    private boolean shareInActionBar = true;
    /**
     * Flipped on each blinker tick to alternate the visibility of the current-time text.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the main thread
     * even when a lookup callback arrives on another thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1; // Invalid rotation value.
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is played
     * once both the playlist and the service are present, by whichever of onServiceConnected or
     * refreshPlaylistAdapter runs first with both available.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Connection to AudioService. It reads the service through the binder's serviceRef, refreshes
     * the controls, then reconciles playlists. If the service already holds a non-empty playlist
     * that isSameAs ours, ours is replaced by the service's instance. If the service has none, it
     * gets ours. If it holds another non-empty playlist, both are left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayerControls();

            // Starts the time blink if the service is paused on this playlist when we attach, for
            // example after returning to the screen.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as no playlist, so the service takes
                // this one in the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's object makes its current index and player state
                        // the ones the list shows.
                        playlist = servicePlaylist;
                        // startPosition is reset to 0 and autoplay turned off after each
                        // setPlaylist in this class.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A specific pending track wins over the generic pendingAutoPlay request, and both
                // flags are cleared so the play happens once.
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons come from the saved settings rather than from either playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it records the service and points it at its data
     * files: "audio_cache.dat" as the current file and this activity's own cache file to preload.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Audio571014_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Drops the cache listener together with the binding.
            cacheClient = null;
        }
    };

    /**
     * The Blinker runs this runnable for each tick between start and stop. Each run shows or hides
     * the current-time text, so a paused position flashes.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // The current value of blinkOn sets the visibility and is then inverted, so
                // successive ticks alternate visible and invisible.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time text. It reposts itself every 1000 ms
     * only while the service reports isPlaying, so it stops after a pause or stop, and
     * updatePlayerControls schedules it again.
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

                    String timeString = null;
                    // A position of -1 means the service has none; the text then falls back to
                    // 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);

                    if (audioService.isPlaying())
                    {
                        // Posted through the seek bar view, so it runs on the main thread next to
                        // the other UI updates.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year) url", leaving out empty parts, and wraps it in
     * listening_to. For example, title "Song", artist "Ann", year "1999", no album and isRemote()
     * true for url U give "Song (Ann, 1999) U". With no title, only the url is used. The result
     * always passes through the listening_to format, even when the text stays empty.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String text = "";

        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                text = audioItem.title;

                // The parentheses are added only when at least one of artist, album and year is
                // non-empty. The branches place ", " only between parts that are present, so album
                // "B" with year "2001" and no artist gives "Title (B, 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";

                    if (hasArtist)
                    {
                        text += artist;

                        if (hasAlbum)
                        {
                            text += ", ";
                            text += album;
                        }

                        if (hasYear)
                        {
                            text += ", ";
                            text += year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;

                        if (hasYear)
                        {
                            text += ", ";
                            text += year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }

                    text += ")";
                }

                // Remote items get their uri added after a space, so the shared text points at the
                // stream or file.
                if (audioItem.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";

                    text += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                text = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. Without the grant it
     * shows a rationale dialog whose OK requests the permission, or requests it directly. The
     * request code is the sound type (1 to 3), so onRequestPermissionsResult can map it back and
     * read the track from pendingRequestTrack. With the grant it calls setAsSound with the
     * matching RingtoneManager type and clears the pending request.
     */
    private void setSoundWithPermission(int type, int trackNum)
    {
        pendingRequestType = type;
        pendingRequestTrack = trackNum;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE");

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String message = this.getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Uses the type stored before the dialog opened, so the result
                                    // maps back to the same sound type.
                                    ActivityCompat.requestPermissions(Audio571014.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestType);
                                    break;
                                }
                                // The cancel button and any other button clear the request, so a
                                // later grant is not applied to a stale track.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestTrack = -1;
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
                            pendingRequestTrack = -1;
                        }
                    });
                // The dialog's OK handler issues the request.
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                type);
            // The outcome arrives in onRequestPermissionsResult, which finishes the job.
            return;
        }

        switch (type)
        {
            case RINGTONE_ID:
                setAsSound(trackNum, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_ID:
                setAsSound(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_ID:
                setAsSound(trackNum, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Reached only with the permission already granted; the request is done.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Asks the playlist manager to LOAD the saved playlist file, passing in milliseconds how old
     * the stored copy may be. onCreate and onRestart pass 86400000 ms, which is 24 × 60 × 60 ×
     * 1000, one day. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylistIfStale(long maxCacheTimeMillis)
    {
        Intent intent = new Intent("com.obrovio.cliff2020.Audio571014.PlaylistManager.action.LOAD", null, this,
            Audio571014_PlaylistManager.class);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheTimeMillis);
        startService(intent);
    }

    /**
     * Clears the pending lookup at once. It then posts to the main thread to close the progress
     * dialog, fill the info fields and open TRACK_INFO_DIALOG, because the lookup callbacks may
     * not run on that thread.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Null and the object returned by ListenerStats.empty() (compared by
                    // reference) both take the plain path, which shows only the item title and
                    // description.
                    if (stats != null && stats != ListenerStats.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        // The stream's current song title is appended only when non-empty, after
                        // two line separators, which leave one blank line under the item title.
                        if (stats.getSongTitle().length() > 0)
                            trackInfoTitle += (lineSeparator + lineSeparator + stats.getSongTitle());

                        trackInfoShoutcast = "";

                        // Builds one line per statistic: online or offline status (online is any
                        // non-zero value), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast += getString(stats.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                            stats.peakListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                            stats.maxListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                            stats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stats carry no tag data, so these sections are emptied and onPrepareDialog
                    // hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result always opens scrolled to the top, unlike a restored dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Used by Audio571014TrackInfoLoadedListener and Audio571014ShowTrackInfoRunnable: clears the
     * pending lookup, as showTrackInfo does first.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * The info dialog opens scrolled to the top.
     */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to prepare before the info dialog is shown.
     */
    void prepareTrackInfoDialog()
    {
    }

    /**
     * Tints the shuffle indicator: inactiveColor for SEQUENTIAL and activeColor for SHUFFLE. The
     * default branch covers any other enum value by showing the plain icon in the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int tintColor;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    break;
                case SHUFFLE:
                    tintColor = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this activity's playlist and on the service's playlist, then updates the
     * icon, stores the mode and shows the optional toast. Turning shuffle off only changes the
     * mode; neither list is reordered back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // This works on both the current service playlist (if playing) and the activity playlist.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Turning shuffle on reorders this playlist immediately.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        // When the service holds an object with the same tracks, for example the very instance
        // onServiceConnected adopted, it was already shuffled above and is left alone; any other
        // playlist is shuffled here. With no local playlist the service's list is always shuffled.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Keeps the same playlist from being shuffled twice.
                boolean differentPlaylists =
                    (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true);
                if (differentPlaylists)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // The name is stored under "PLAYLIST_MODE", which getShuffleModeSetting reads back. commit
        // writes synchronously before the toast appears.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The options-menu paths pass null, so they change the mode without a toast.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Shows the repeat-one drawable for ONE_TRACK and the plain repeat drawable otherwise. OFF
     * uses inactiveColor, and ONE_TRACK and ALL_TRACKS use activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int tintColor;

            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tintColor = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, since the service drives what plays next, then on this
     * playlist. It then updates the icon, stores the mode under "REPEAT_MODE" and shows the
     * optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Wires the same click listener to OK and Cancel, and the listener tells them apart by
     * `which`. Dismissing with back or an outside touch does not call onClick, so the cancel
     * listener covers that path.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when the caller asks for
     * it and the service is on this playlist, so a service playing some other list leaves the play
     * button visible here. The buttons are looked up once and kept in fields.
     */
    private void updateControlButtons(boolean showPause)
    {
        showPause = (showPause && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty. Otherwise the service
     * resolves the name to a full path and the file is checked on disk.
     */
    private boolean isCachedFilePresent(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0 &&
            new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * A null url counts as bad. Otherwise it is bad only when it equals the last url whose stats
     * lookup failed.
     */
    private boolean isNotLastBadUrl(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Stores the pending request and asks the user. OK opens the system MANAGE_WRITE_SETTINGS
     * screen for this app's package with request code 50, and onActivityResult rechecks
     * canWriteSettings and continues with setSoundWithPermission. Cancel and dismiss clear the
     * pending request.
     */
    private void requestWriteSettings(int type, int trackNum)
    {
        pendingRequestType = type;
        pendingRequestTrack = trackNum;

        String message = this.getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Send to the permissions request page.
                            Intent permissionsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package: uri makes the settings screen open directly on this
                            // app.
                            permissionsIntent.setData(Uri.parse("package:com.obrovio.cliff2020"));
                            startActivityForResult(permissionsIntent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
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
                    pendingRequestTrack = -1;
                }
            });
    }

    /**
     * Called with a newly loaded or expanded playlist before it is given to the service. If the
     * service holds a list unrelated to the new one, it returns without touching the service. If
     * the service's list differs from ours but isSameAs the new one, the service's current track
     * is found in the new list and made current there, so the playing position in the list carries
     * over. Otherwise the new list takes the service's player state and replaces its playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Both receivers assign the new list to `playlist` before calling, so this
                // compares the service's list with the new one. Equal lists skip the index search.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Find the service's current track in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when the item at that index is
                    // the service's current item. Otherwise, or when it is -1, the item is
                    // searched for.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            // The lookup falls back from the item to its uri. If both fail, index
                            // stays -1, isValidIndex rejects it and the new list keeps its own
                            // current index.
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playing, paused or stopped state, so the
                // rows show the right status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // In this class every setPlaylist call on the service is followed by resetting
            // startPosition to 0.
            audioService.startPosition = 0;
        }
    }

    /**
     * The reused Toast is created with empty text on first use, and the real text is set just
     * before each show. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (trackToast == null)
                trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (trackToast != null)
            {
                trackToast.setText(text);
                trackToast.show();
            }
        }
    }

    /**
     * Sets activeColor from the argument or, for -1, from the toolbar theme's foreground. If there
     * is no toolbar theme, -1 leaves activeColor unchanged. inactiveColor is derived from the
     * theme and activeColor, or equals activeColor without a theme. Play, pause, previous, next
     * and the text views get activeColor. The shuffle and repeat indicators start inactive until
     * updateModeIcons sets their real state.
     */
    private void applyToolbarTheme(int textColor)
    {
        // -1 means no text color was passed, so take it from the toolbar theme.
        if (textColor == -1)
        {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, resId));
                activeColor = textColor;
            }
        }
        else
        {
            activeColor = textColor;
        }

        inactiveColor = activeColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, resId), activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(activeColor);

        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(activeColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream, and a phone radio exists for ringtones; each failure
     * shows its own toast. On success it starts SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type, and the result is broadcast back to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int trackNum, int soundType)
    {
        // Only valid if external storage is mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackNum))
                {
                    audioItem = playlist.getItem(trackNum);
                }

                if (audioItem != null)
                {
                    if (audioItem.source.isLive())
                    {
                        // getSoundTypeName throws for any type other than the three
                        // RingtoneManager types, and this method is only called with those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.obrovio.cliff2020.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.obrovio.cliff2020.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.obrovio.cliff2020.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Makes trackNum current, reads the item through the adapter, gives the service this playlist
     * and sends the play action with TRACK_INDEX. startService keeps the service running beyond
     * the binding. Without an item or a connected service nothing is sent, so early calls depend
     * on pendingAutoPlayTrack to retry.
     */
    private void playTrack(int trackNum)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackNum);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (playlistAdapter != null ? playlistAdapter.getItem(trackNum) : null);

        if (audioItem != null && audioService != null)
        {
            // Make sure the service has the playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Send play message to the service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", trackNum);
            startService(intent);

            // Clearing the cached view makes updatePlayerControls treat the title as unknown and
            // fetch the new now-playing text from the service.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                // When not yet bound, it binds with the same intent and returns;
                // onServiceConnected refreshes the controls once connected.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerControls();
        }
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Gives "audio_event": the lower-cased type followed by the suffix.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localized name for messages. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_ALARM, TYPE_RINGTONE or
     * TYPE_NOTIFICATION.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int nameResId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResId);
    }

    /**
     * statusText is updated even when the view is missing. It is saved in the instance state, and
     * it is compared with the no_track string to decide whether the title needs refreshing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Registers an empty playlist carrying the saved modes as the manager's current one, then
     * sends EXPAND with the resource array ids for files, titles, descriptions and track types. It
     * asks the manager to save once expansion ends. A PLAYLIST_EXPANDED broadcast, or an ERROR
     * broadcast with ERROR_EXPANDING, stops the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.obrovio.cliff2020.Audio571014.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio571014_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_NAME;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.ownerClassName = getClass().getName();
        // The current playlist is set before the EXPAND request is sent.
        Audio571014_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571014_track_files);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571014_track_titles);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio571014_track_descriptions);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio571014_track_types);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist. It
     * restores the scroll position saved under "listIndex" (0 if none). With both a playlist and
     * the service present it then serves a pending auto-play.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio571014));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist. A track already paused on this playlist is
                // not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                {
                    playTrack(pendingAutoPlayTrack);
                }
                // Cleared whether or not the track was played, so it is served once.
                pendingAutoPlayTrack = -1;
            }
            else
            {
                if (!pendingAutoPlay)
                {
                    // Nothing is pending, so the flags are left as they are.
                    return;
                }

                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getAppPreferences()
    {
        // A named preferences file for the repeat and shuffle settings. It differs from
        // getPreferences, which is keyed to this activity class and holds the list position.
        return getSharedPreferences("com.obrovio.cliff2020.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF. Enum.valueOf throws IllegalArgumentException
     * for a stored name that is not a RepeatMode constant. The fallback chain of playlist, then
     * service, then OFF runs only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatModeSetting()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String valueString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(valueString);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatModeSetting for the "PLAYLIST_MODE" key, with SEQUENTIAL as the
     * default and last fallback.
     */
    private Playlist.ShuffleMode getShuffleModeSetting()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String valueString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(valueString);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row under "listIndex" (0 when no row is fully visible), which
     * refreshPlaylistAdapter scrolls back to. With a playlist it also stores its player state name
     * and current index. Without a layout manager nothing is written.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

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

    /**
     * True whenever the service holds a playlist that isSameAs ours, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Writing settings needs an explicit grant from Marshmallow on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        // Earlier releases grant this permission at install, so no check is needed.
        return true;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE means no telephony; a missing manager
     * counts as telephony present. This gates the ringtone menu entry and setAsSound.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item's view with an indeterminate progress layout. When the menu does
     * not exist yet, onCreateOptionsMenu calls this again once the item is found.
     */
    private void startRefreshAnimation()
    {
        boolean startWhenReady;
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startWhenReady = false;
        }
        else
        {
            // The menu is not ready yet, start once it is created.
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Restores the refresh item's normal view and clears the deferred request, so a later menu
     * creation does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call because onStop clears it. Without the service,
     * or with the service on another playlist, the bar shows the idle state: disabled, zero times,
     * "no track", no blink, and the list redrawn. Otherwise the bar is enabled with max set to the
     * duration, the title and times are restored, the progress updater is scheduled while playing,
     * a seek listener is installed and the play or pause button is chosen.
     */
    private void updatePlayerControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updateControlButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched from the service only when the view is unknown, nothing
                    // was shown yet, or "no track" is showing. This keeps an error or blank title
                    // set by the broadcast receiver.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Restore the playing state, and time.
                    int position = audioService.getPosition();
                    String timeCurrentString = null;
                    String timeTotalString = null;
                    // -1 from the service means no position, so the bar and text show zero.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeCurrentString = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeCurrentString = "0:00";
                    }

                    setCurrentTimeText(timeCurrentString);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeTotalString = TimeFormatter.format(duration);
                    } else {
                        timeTotalString = "0:00";
                    }
                    setTotalTimeText(timeTotalString);

                    if (audioService.isPlaying())
                    {
                        // Keep the progress updater going while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // The service has no track, so the bar is enabled but left at zero.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // Change the time as we slide, along with playback location.
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        // fromUser excludes setProgress calls from the updater and from the
                        // broadcasts, which would otherwise seek playback back to where it already
                        // is.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                // The seek bar max is the duration, so progress is passed straight
                                // to seekTo in the same units. The time text follows the thumb
                                // even when the service is on another playlist.
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seeker)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seeker)
                    {
                    }
                });

                updateControlButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Registers this playlist as the manager's current one, then asks it to save to
     * PLAYLIST_FILENAME; the PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.obrovio.cliff2020.Audio571014.PlaylistManager.action.SAVE", null, this,
            Audio571014_PlaylistManager.class);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio571014_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Acts only once the time view has been found. After stopping, it forces the text visible so
     * it is not left hidden mid-blink.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the saved settings, which playlist changes leave untouched.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleModeSetting());
        updateRepeatIcon(getRepeatModeSetting());
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(int trackNum)
    {
        if (trackNum < 0)
            return;

        playTrack(trackNum);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries only for a valid index. Each entry's group id names the action and its item id
     * is the track number, which onContextItemSelected reads back. The info entry needs an item,
     * and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackNum)
    {
        if (playlist != null && playlist.isValidIndex(trackNum))
        {
            AudioItem audioItem = playlist.getItem(trackNum);

            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(TRACK_INFO_ID, trackNum, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
                contextMenu.add(RINGTONE_ID, trackNum, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                contextMenu.add(NOTIFICATION_ID, trackNum, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                contextMenu.add(ALARM_ID, trackNum, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                contextMenu.add(SHARE_ID, trackNum, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio571014_activity_title);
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

    /**
     * Reachability is decided through the shared static record.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the write settings screen; the permission state is checked directly.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                // Both values must still be set; the dialog's cancel paths clear them.
                // setSoundWithPermission then checks the storage permission, so a sound is set
                // only after both grants.
                if (pendingRequestType != -1 && pendingRequestTrack != -1)
                {
                    setSoundWithPermission(pendingRequestType, pendingRequestTrack);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        // super is called for every code, so the base activity still sees results it started.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the service this playlist and plays its current index (0 without a playlist),
     * taking the service over from any other list. Pause and stop go to the service whatever it is
     * playing. Previous and next drive the service only when it is on this playlist; otherwise
     * they move this list's selection locally and redraw without playing. Shuffle toggles on and
     * off, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, from the saved
     * setting.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        // Moving the selection locally lets the next play press start from the
                        // chosen track.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                {
                    if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat:
                {
                    // The cycle reads the saved setting, so it stays in step with the icon and the
                    // menu check marks.
                    Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                    switch (repeatMode)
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
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the track number set in onCreateItemContextMenu.
        int trackNum = menuItem.getItemId();
        // -1 means the item did not come from onCreateItemContextMenu, so the base class handles
        // it.
        if (trackNum == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
            // The sound entries need the write-settings permission first. With it, the request
            // goes on to the storage permission; without it, the user is sent to grant it. true is
            // returned even when the entry is disabled, so the event counts as handled.
            case RINGTONE_ID:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(RINGTONE_ID, trackNum);
                    else
                        requestWriteSettings(RINGTONE_ID, trackNum);
                }
                return true;
            case NOTIFICATION_ID:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(NOTIFICATION_ID, trackNum);
                    else
                        requestWriteSettings(NOTIFICATION_ID, trackNum);
                }
                return true;
            case ALARM_ID:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(ALARM_ID, trackNum);
                    else
                        requestWriteSettings(ALARM_ID, trackNum);
                }
                return true;
            // Builds the shared text from the chosen row, not from what the service is playing,
            // and sends it as plain text with ACTION_SEND. A missing playlist or item shows a
            // toast instead.
            case SHARE_ID:
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null)
                        {
                            String shareText = buildListeningText(audioItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to,
                                    ResourceHelper.getTitle(this, defaultTextId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case TRACK_INFO_ID:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null)
                    {
                        audioItem.source.isLive();
                        // Storing the item before showDialog lets onPrepareDialog start the lookup
                        // for it.
                        gettingTrackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;

            // Streaming menu commands

            case PLAY_ONLINE_ID:
                // Only for cacheable, non-live items. It builds the play intent that AudioService
                // receives once the download can play, carrying the track index, player type,
                // playlist id, the manager's action prefix and the title. It also carries a
                // PendingIntent that reloads the saved playlist. The cache service then downloads
                // with this as its autoplay callback.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        // A fresh request code from IdGenerator keeps each PendingIntent distinct.
                        // PendingIntents are matched on request code and intent but not on extras,
                        // so reusing a code would return an earlier one.
                        int intentId = IdGenerator.next();
                        Playlist callbackList = playlist;
                        String trackTitle = audioItem.title;

                        // Playback intent fired once the download can start playing.
                        Intent onlineIntent = new Intent("com.obrovio.cliff2020.audio.action.PLAY", null, this,
                            AudioService.class);
                        onlineIntent.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", trackNum);
                        onlineIntent.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
                        if (callbackList != null)
                        {
                            onlineIntent.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_ID", callbackList.id);
                        }
                        onlineIntent.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio571014_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            onlineIntent.putExtra("com.obrovio.cliff2020.extra.TITLE", trackTitle);
                        }

                        Intent playlistRequest = Audio571014_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        onlineIntent.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), playlistRequest, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, intentId, onlineIntent, 0);
                        // A null PendingIntent ends the command with an error toast and no
                        // download.
                        if (autoPlayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.obrovio.cliff2020.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(cacheIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Downloads without playing: directly through the bound service, or by intent with
            // AUTOPLAY false.
            case CACHE_MEDIA_ID:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.obrovio.cliff2020.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            // Needs the bound cache service; without it nothing is cancelled.
            case CANCEL_DOWNLOAD_ID:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Both entries call playTrack.
            case PLAY_CACHED_ID:
            case PLAY_DOWNLOADED_ID:
                playTrack(trackNum);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case PAUSE_TRACK_ID:
                // Pause and stop act only when the service is on this activity's playlist and the
                // track is its current one.
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackNum))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case STOP_TRACK_ID:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackNum))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // When the row is the service's current track on this playlist, playback seeks to 0
            // and the cached position is reset. For any other row, only the cached position is
            // reset, so its next play starts at the beginning. The list is redrawn when anything
            // changed.
            case RESTART_TRACK_ID:
                if (audioService != null && playlist != null)
                {
                    boolean refresh = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackNum))
                    {
                        // Switch the time back to zero.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getUri(trackNum), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.getUri(trackNum), 0);
                        refresh = true;
                    }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or by a DELETE intent when the
            // service is not bound.
            case DELETE_FILE_ID:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.obrovio.cliff2020.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up the views, restores the saved dialog and menu state, and reads the auto-play extra.
     * It then picks the playlist source. With the manager idle and an expandable list, it asks for
     * a LOAD. With a fixed list, it builds the playlist from resources and fills the adapter at
     * once. With the manager busy, it waits for its broadcast and resumes the animation if an
     * expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio571014_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated view with the id from its own layout instead of
            // overriding it.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
            {
                // No view was inflated, so the stub is hidden.
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton backButton = (ImageButton) findViewById(R.id.prev);
        if (backButton != null)
        {
            backButton.setOnClickListener(this);
        }

        ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
        if (forwardButton != null)
        {
            forwardButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks defaultTextId as unset.
        if (defaultTextId == -1)
            defaultTextId = ResourceHelper.getDefaultTitleId(this);

        boolean isRetaining = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isRetaining = showingTrackInfo;

            // The key must match the one written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was pending also counts as retaining, so the stored playlist is
            // reloaded with age 0 rather than one day.
            if (gettingTrackInfoItem != null)
                isRetaining = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the last title at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1, the default, means no auto-play track.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        if (!Audio571014_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio571014_track_types,
                R.array.Audio571014_track_files);
            if (playlistExpandable)
            {
                // Show update button
                needRefreshAction = true;

                // Reload the saved playlist, unless track info is being restored.
                loadPlaylistIfStale(!showingTrackInfo && !isRetaining ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_NAME;
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                    R.array.Audio571014_track_files,
                    R.array.Audio571014_track_titles,
                    R.array.Audio571014_track_descriptions,
                    R.array.Audio571014_track_types);
                // Modes come from the saved settings, so a rebuilt list keeps the user's shuffle
                // and repeat choice.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeSetting();
                resourceBuilder.repeatMode = getRepeatModeSetting();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed. After recreation they come from the saved
            // state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio571014_track_types,
                    R.array.Audio571014_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio571014_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume buttons adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Read once here and kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 selects the default toolbar text color.
        applyToolbarTheme(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState,
     * and OK or cancel clears showingTrackInfo. The progress dialog's cancel stops a running task,
     * clears the pending item and removes the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            // true allows the running task to be interrupted.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Shows share as an always-visible action with its icon, or removes it. The refresh item is
     * kept only when needRefreshAction is set, and a deferred animation starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any info lookup and drops the service reference. Unbinding itself happens in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the list position before expanding, so the list returns to the same row. The
     * repeat entries need a playlist and otherwise fall through to super. Share prefers the
     * service's now-playing text; with no service track it uses the selected row, and it ends with
     * the default title when both give nothing. Stop sends the stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean itemSelected = true;

        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
            {
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    itemSelected = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    itemSelected = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    itemSelected = false;
                break;
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    // Start with the current title
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    // Append the current external resource location
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Not playing anything, use the selected list item
                    shareText = buildListeningText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, ResourceHelper.getTitle(this, defaultTextId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemSelected = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemSelected = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                itemSelected = false;
        }

        // If the menu item was not handled then fall back to the default options handler.
        return itemSelected ? true : super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position and playback state on each pause and clears the retain marker set in
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * The info dialog fills each section from the stored fields: heading, divider and text are
     * shown for a non-empty value and set to GONE otherwise, and an empty title becomes
     * track_has_no_title. The progress dialog starts the lookup that fits the item: stats for live
     * streams, the file tags for assets, and a remote read for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Title
                    TextView nameView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (nameView != null)
                    {
                        String trackName = trackInfoTitle;
                        if (trackName == null || trackName.length() == 0)
                            trackName = getString(R.string.track_has_no_title);
                        nameView.setText(trackName);
                    }

                    // Artist
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    // Album
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    // Year
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    // Shoutcast
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    // Description
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the ScrollView
                                // knows its content height. A restored offset of 240 scrolls back
                                // to 240, and a new result scrolls to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
            {
                final AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.source.isLive())
                    {
                        // A url whose stats lookup already failed is not queried again; the item's
                        // plain info is shown at once.
                        if (isNotLastBadUrl(audioItem.uri))
                        {
                            gettingTrackInfoItem = audioItem;

                            ShoutcastInfoTask.ResultListener callback = new ShoutcastInfoTask.ResultListener()
                            {
                                @Override
                                public void onResult(ListenerStats stats)
                                {
                                    // Null stats mean the lookup failed: the url is remembered
                                    // as the last bad one.
                                    if (stats == null)
                                        lastBadUrl = audioItem.uri;
                                    showTrackInfo(audioItem, stats);
                                }
                            };

                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                            trackInfoTask = shoutcastTask;
                            // trackInfoTask is set before execute, so cancelling the progress
                            // dialog can reach the task.
                            shoutcastTask.execute(new String[] { audioItem.uri });
                        }
                        else
                        {
                            showTrackInfo(audioItem, ListenerStats.empty());
                        }
                        break;
                    }

                    gettingTrackInfoItem = audioItem;
                    TrackInfoListener callback = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo remoteInfo)
                        {
                            // The pending state is cleared right away, and the dialog swap is
                            // posted to the main thread through handler.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);

                                        // The remote title is used only when non-empty, otherwise
                                        // the item's own title. Without remoteInfo, album, artist
                                        // and year become empty. With it, its values are used as
                                        // given, and onPrepareDialog hides any null or empty one.
                                        trackInfoTitle = (remoteInfo != null && remoteInfo.title != null &&
                                            remoteInfo.title.length() > 0) ? remoteInfo.title : audioItem.title;
                                        trackInfoAlbum = (remoteInfo != null ? remoteInfo.album : "");
                                        trackInfoArtist = (remoteInfo != null ? remoteInfo.artist : "");
                                        trackInfoYear = (remoteInfo != null ? remoteInfo.year : "");
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            // Asset filename, including the playlist folder if any
                            String urlString = audioItem.uri;
                            // The asset name gets the playlist folder, or PLAYLIST_NAME without a
                            // playlist, as prefix. Folder "music" and uri "a.mp3" give
                            // "music/a.mp3", and an empty folder leaves "a.mp3".
                            String folder = playlist != null ? playlist.folder : PLAYLIST_NAME;
                            String assetName = (folder != null && !"".equals(folder)) ?
                                folder + "/" + urlString : urlString;

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(audioItem, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { audioItem.uri });
                    }
                }
                else
                {
                    // No item to look up, so the progress dialog is removed in a runnable that
                    // runs after this prepare call returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    // Position menu setting check marks to match current state
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(SHUFFLE_MODE_RES_ID);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                // The marks come from the saved settings, so they agree with the indicator icons.
                int shuffleItemId = (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ?
                    SHUFFLE_OFF_ITEM_RES_ID : SHUFFLE_ON_ITEM_RES_ID);

                MenuItem shuffleItem = shuffleMenu.findItem(shuffleItemId);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(REPEAT_MODE_RES_ID);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int repeatItemId = REPEAT_OFF_ITEM_RES_ID;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatItemId = REPEAT_ONE_ITEM_RES_ID;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = REPEAT_ALL_ITEM_RES_ID;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type that setSoundWithPermission passed, and the track comes
     * from pendingRequestTrack. Only the first grant result is checked. The pending request is
     * cleared afterwards in each case, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Only for expandable playlists. When the manager reports EXPANDED it expands again; when it
     * reports SAVED it reloads the stored copy if it is older than one day. Other statuses change
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio571014_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(86400000L);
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key must match what onCreate reads back. The scroll offset is saved only while the info
     * dialog is showing; otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action unless a bind is done or in progress. It
     * registers each of the three local receivers once, guarded by null checks that onStop resets.
     * It then draws the controls, which show the idle state until the connection arrives.
     * LocalBroadcastManager delivers only broadcasts sent inside this app's process.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            // Bind to the audio service.
            serviceBinding = true;

            Intent bindIntent = new Intent("com.obrovio.cliff2020.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Broadcasts from the audio service.
            IntentFilter filter = new IntentFilter("com.obrovio.cliff2020.broadcast.STATE_CHANGED");
            filter.addAction("com.obrovio.cliff2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obrovio.cliff2020.broadcast.POSITION_CHANGED");
            filter.addAction("com.obrovio.cliff2020.broadcast.TRACK_CHANGED");
            filter.addAction("com.obrovio.cliff2020.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Broadcasts from the set ringtone service.
            IntentFilter filter = new IntentFilter("com.obrovio.cliff2020.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obrovio.cliff2020.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Broadcasts from the playlist manager service.
            IntentFilter filter = new IntentFilter("com.obrovio.cliff2020.Audio571014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obrovio.cliff2020.Audio571014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obrovio.cliff2020.Audio571014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obrovio.cliff2020.Audio571014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obrovio.cliff2020.Audio571014.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It
     * cancels the cache task, unbinds the service, unregisters the receivers and clears their
     * fields so onStart registers them again. It also drops cached views so they are found again,
     * and stops the blink and the refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist so the last one played is preserved.
        if (playlistExpandable && !Audio571014_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds a completed connection or one still pending.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these forces fresh lookups, and a title refresh, when onStart calls
        // updatePlayerControls.
        trackTitleView = null;
        seekBar = null;

        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * A color of -1 means no swatch color, and the control bar keeps its background. The text
     * color goes to applyToolbarTheme, where -1 means "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            // Apply the toolbar color to the control bar
            toolbarColor = color;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null)
            {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.obrovio.cliff2020.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.obrovio.cliff2020.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the
     * manager's playlist with the saved modes, sync the service and redraw. PLAYLIST_NOT_LOADED
     * starts an expansion from resources. ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.obrovio.cliff2020.Audio571014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before `playlist` is replaced, because isSameAs must compare against
                // the old list. A service with no playlist counts as following this one. A service
                // on another activity's list does not, so the loaded list is not forced on it.
                boolean playlistServiceIsActive = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Keep the current repeat and shuffle mode settings.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist loadedPlaylist = Audio571014_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The saved settings override any modes stored in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // Saves the merged playlist, with the modes just applied, back to the stored
                    // file.
                    savePlaylist();

                    if (playlistServiceIsActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.obrovio.cliff2020.Audio571014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored copy could be loaded, so the list is built from the resource arrays.
                expandPlaylist();
            }
            else if ("com.obrovio.cliff2020.Audio571014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistServiceIsActive = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Keep the current repeat and shuffle mode settings.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist expandedPlaylist = Audio571014_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    // Unlike the loaded case there is no save here, because expandPlaylist asked
                    // the manager to save after expanding.
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (playlistServiceIsActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.obrovio.cliff2020.Audio571014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist is saved.
            }
            else if ("com.obrovio.cliff2020.Audio571014.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.obrovio.cliff2020.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Enum.valueOf throws for a name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING needs action, since only expansion runs the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Mirrors service broadcasts in the control bar, but only while the service is on this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore messages unless this activity's playlist is the one playing.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.obrovio.cliff2020.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.obrovio.cliff2020.extra.STATE");
                intent.getIntExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a null or unknown state string. Preparing shows pause
                // with a zeroed bar. Stopped zeroes the bar, shows play and blanks the title.
                // Playing refreshes everything, which restarts the progress updater. Paused shows
                // play and starts the blink.
                switch (AudioService.PlaybackState.valueOf(stateStr))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControlButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updateControlButtons(false);

                        stopBlinking();

                        // The title is blanked only when it is not already the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
                        updateControlButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControlButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change so their playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obrovio.cliff2020.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position goes to both the bar and the text, so a seek done elsewhere,
                    // such as from a notification, shows here.
                    int seekPosition = intent.getIntExtra("com.obrovio.cliff2020.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.obrovio.cliff2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.obrovio.cliff2020.extra.NOW_PLAYING_TEXT");

                // Empty text becomes "no track". Non-empty text arriving while the service is
                // stopped and a real title is showing is replaced by an empty title, matching the
                // Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.obrovio.cliff2020.broadcast.TRACK_CHANGED".equals(action))
            {
                // Track changes are handled through the state change events.
            }
            else if ("com.obrovio.cliff2020.broadcast.ERROR".equals(action))
            {
                // Errors replace the title line; a null message changes nothing.
                String errorMessage = intent.getStringExtra("com.obrovio.cliff2020.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and player on a background thread,
     * and reports whether anything changed so onPostExecute can redraw. It reads everything
     * through `activity`, which must be non-null when doInBackground runs.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        Audio571014 activity;

        @Override
        protected final Boolean doInBackground(Object[] objects)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Storage availability decides whether a cached file can count as present;
                // download permission decides whether queued items restart.
                boolean canCache = NetworkState.isStorageAvailable();
                boolean canQueue = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, items are compared against
                    // AudioItem.empty() instead of its current item.
                    AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so the cancel from onStop stops the
                    // loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.isTracked(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached)
                            {
                                // Unpin items whose cached file is gone.
                                if (!(canCache && activity.isCachedFilePresent(cacheItem.filePath)))
                                {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED item is pinned when its file exists, and otherwise
                                // reset to NONE so it no longer claims a download.
                                if (canCache && activity.isCachedFilePresent(cacheItem.filePath))
                                {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // The state comes from the CacheItem fetched before the updates above.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (canQueue && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                // Restart queued downloads
                                if (audioItem.isCacheable() && !audioItem.source.isLive())
                                {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                      cacheState == CacheItem.CacheState.STREAMING) &&
                                     (!isCurrentPlaylist || !isCurrentTrack))
                            {
                                // Item shows as playing but isn't, reset
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // Synchronize the state of the track the service is on.
                        if (isCurrentPlaylist && isCurrentTrack)
                        {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying())
                            {
                                playState = (activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                playState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setItemState(url, playState);
                            updated = true;
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run: pinned items whose file
                    // is missing are unpinned, and DOWNLOADED items are pinned or reset to NONE.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;
                        if (activity.audioCacheService.isTracked(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached)
                            {
                                // The pin is still valid, so nothing changes for this item.
                                if (canCache && activity.isCachedFilePresent(cacheItem.filePath))
                                    continue;

                                activity.audioCacheService.setItemFlag(url, false);
                            }
                            else
                            {
                                // Only DOWNLOADED items without the pin need a file check here.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (canCache && activity.isCachedFilePresent(cacheItem.filePath))
                                {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean updated)
        {
            // Redraws only when the task was not cancelled and something changed, and only if the
            // recycler view still exists.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
