/*
 * Runs the screen for one audio playlist: a RecyclerView track list, a player bar with a seek bar,
 * play/pause/prev/next buttons and shuffle/repeat indicators, and a per-track context menu.
 * Playback happens in AudioService, which is bound in onStart and unbound in onStop; commands go
 * to it as intents and its state comes back as local broadcasts to AudioServiceReceiver, plus the
 * progressUpdater polling loop. The playlist is either built straight from resource arrays in
 * onCreate, or loaded and expanded by Audio571013_PlaylistManager, which hands the result over
 * through a static slot and announces it with PLAYLIST_* broadcasts to PlaylistManagerReceiver.
 * Shuffle and repeat choices are kept in SharedPreferences and copied into both the local playlist
 * and the service's playlist. Context menu actions open a track info dialog filled by async tasks,
 * set a track as a ringtone through permission prompts, share text, or drive AudioCacheService.
 */
package com.obrovio.cliff2020;

import android.Manifest;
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
 * Activity that is also the click listener for its own control buttons and the item-click and
 * context-menu listener for PlaylistAdapter. Most state sits in fields that are shared by
 * lifecycle callbacks, the broadcast receivers and the service connections. LocalBroadcastManager
 * receivers and ServiceConnection callbacks run on the main thread, so these fields are touched
 * there, apart from the reads made by PlaylistCacheTask.doInBackground.
 */
public class Audio571013 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the audio service's local broadcasts. onStart registers it for STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR, and onStop unregisters
     * it. Each branch below works out what the player bar should show for one action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistActive())
            {
                // Broadcasts are only handled while this activity's playlist
                // is the audio service's playlist.
                return;
            }
            if ("com.obrovio.cliff2020.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.obrovio.cliff2020.extra.STATE");
                intent.getIntExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
                // stateText must be a PlaybackState name; valueOf throws on null or an unknown
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                // Each state sets the play/pause buttons and the blinking of the elapsed-time
                // text. updatePlayPauseButtons(true) only shows Pause when isPlaylistActive holds,
                // and the guard above has already checked that.
                switch (state)
                {
                    // A new track is being prepared, so the bar is reset to 0:00 and the service's
                    // now-playing text is shown. Pause stays visible so the user can stop the
                    // preparing track.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it may need to be looked up again here before
                        // it can be reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the "no track" text. That
                        // way a "no track" message set by updatePlayerUi survives the Stopped
                        // broadcast.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // updatePlayerUi reads the duration, position and title from the service
                        // and posts progressUpdater, because isPlaying is now true. This restarts
                        // the one-second position polling.
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows Play and starts the blinker, which flips the elapsed-time
                        // view between visible and invisible on each tick until stopBlinking runs.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update the "playing" indicator on the list.
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                // The adapter draws the "playing" marker from playback state, so every state
                // change redraws all rows.
                if (rvAdapter != null)
                {
                    rvAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.obrovio.cliff2020.broadcast.POSITION_CHANGED".equals(action))
            {
                // POSITION_CHANGED carries the position in the same units that seekBar.setMax got
                // from getDuration, so it is used as the seek-bar progress as it is.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.obrovio.cliff2020.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.obrovio.cliff2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String npText = intent.getStringExtra("com.obrovio.cliff2020.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the "no track" string, so the title line
                // is never left holding an old track's name.
                if (npText == null || npText.length() == 0)
                {
                    npText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    AudioService.PlaybackState playbackState
                            = audioService.getState();
                    // While stopped, a new non-empty text is blanked unless the title is currently
                    // "no track". This matches the Stopped branch above, so a stopped player shows
                    // either nothing or "no track".
                    if (playbackState == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                npText = "";
                            }
                        }
                    }
                }
                setTrackTitle(npText);
            }
            else if ("com.obrovio.cliff2020.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.obrovio.cliff2020.extra.ERROR_MESSAGE");
                // Error messages replace the track title. A broadcast without a message leaves the
                // title as it was.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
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
     * Receives Audio571013_PlaylistManager broadcasts. LOADED and EXPANDED both adopt the playlist
     * the manager left in its static getCurrentPlaylist slot. NOT_LOADED falls back to expanding
     * from the resource arrays, and ERROR only matters for failed expansions, which must stop the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.obrovio.cliff2020.Audio571013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before `playlist` is replaced, because it compares the service's
                // playlist with the old one. The service counts as "ours" when it has no playlist
                // at all, or when its playlist isSameAs the playlist this activity showed before
                // the load.
                boolean playlistServiceIsActive =
                        (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                // The saved modes are read first and forced onto the loaded playlist, so the
                // user's latest shuffle and repeat choice wins over whatever the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loaded = Audio571013_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist keeps the service's current track selected in the new
                    // playlist when the two match. The explicit setPlaylist below then also covers
                    // the case where the service had no playlist.
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Asks the playlist manager to save the adopted playlist, which now carries
                    // the saved modes.
                    savePlaylist();
                    if (playlistServiceIsActive)
                    {
                        audioService.setPlaylist(playlist);
                        // startPosition is reset each time the service gets a new playlist, so the
                        // next play starts at the beginning of the track.
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    // After the load, a paused service that is using this playlist gets its
                    // blinking elapsed time back, as in onServiceConnected.
                    if ((audioService != null) && isPlaylistActive() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.obrovio.cliff2020.Audio571013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, for example one older than the max age passed to
                // startPlaylistLoad. Expanding rebuilds it and starts the refresh spinner, and the
                // result comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.obrovio.cliff2020.Audio571013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean playlistServiceIsActive =
                        (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loaded = Audio571013_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (playlistServiceIsActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist was delivered, so the spinner started by
                // expandPlaylist is stopped in every case.
                stopRefreshAnimation();
            }
            else if ("com.obrovio.cliff2020.Audio571013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.obrovio.cliff2020.Audio571013.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra(
                        "com.obrovio.cliff2020.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a PlaylistStatus constant, so the STATUS extra must be one of its names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Nothing to do.
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expansion started the refresh animation, so it is the
                            // only error that needs to stop it.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Set from the podcast preferences in onStart().
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * The activity's current playlist. It is null until it is built in onCreate or delivered by
     * the playlist manager. It is replaced by the service's own copy in onServiceConnected when
     * both are the same playlist.
     */
    private Playlist playlist;
    /**
     * Used to register and unregister all three receivers. It is set in onCreate, before onStart
     * first needs it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers it only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Whether the options menu keeps its Refresh item. It is set true for expandable playlists in
     * onCreate and survives restarts through the "NeedRefreshAction" instance-state key.
     */
    private boolean needRefresh;
    /**
     * True when the track arrays describe a playlist that the manager must expand. Only then does
     * onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistIsExpandable;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks it for
     * null, because it stays null until the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private boolean cacheBound;
    private AudioCacheListener pendingRequest;
    /**
     * Permission request code (1 to 3) and playlist index of a pending "set as sound" request,
     * held while a permission dialog or the system write-settings screen is open. -1 means nothing
     * is pending. Every path that finishes or abandons the request resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * audioBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested is set as soon as bindService is called, so onStart does not bind a second
     * time while a connection is still pending, and onStop unbinds even if the connection never
     * arrived.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * Asks onServiceConnected or refreshPlaylistAdapter to start the first track once both the
     * playlist and the service exist. onCreate clears it, and whichever of those two methods uses
     * it clears it again.
     */
    private boolean startPlaybackPending;

    // for animating the blinking "current play position" timer
    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the elapsed-time view and flips blinkVisible, so with a view
     * present the text alternates between visible and invisible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second. It reposts itself only while isPlaying is true, so
     * the loop ends by itself when playback pauses or stops. updatePlayerUi restarts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position, and then the text shows
                    // "0:00" rather than a formatted negative time.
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
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tint for active and inactive controls. applyThemeColors, called from onCreate and
     * onToolbarSwatchReady, overwrites both starting values from the toolbar theme.
     */
    private int onColor = 0xdfffffff;
    private int offColor = 0xdfffffff;
    /**
     * String resource id of the default title used in share text when no track text is available.
     * It is -1 until onCreate looks it up through ResourceHelper.
     */
    int defaultTextId = -1;

    /**
     * Created in onCreate. Several methods call recyclerView.getAdapter() without a null check, so
     * they depend on onCreate having set it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The Refresh menu item, or null when the menu has not been created or the item was removed
     * because needRefresh is false.
     */
    private MenuItem refreshMenuItem;
    private int toolbarColor;

    /**
     * The text last passed to setTrackTitle. The receivers and updatePlayerUi compare it with the
     * "no track" string to decide whether to overwrite the title. It is kept across restarts under
     * "StatusText".
     */
    private String statusText;
    /**
     * Set when a refresh spinner is requested before the Refresh menu item exists.
     * onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean startProgressWhenReady;

    private boolean shareMenuEnabled = true;

    /**
     * Set in onRetainCustomNonConfigurationInstance when the instance is being retained, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The AsyncTask that is fetching track info. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared by showTrackInfo and clearTrackInfo.
     */
    TrackInfoTask pendingTask;
    volatile String lastBadHtml; // Html that is equal to this will not be re-shown.
    /**
     * True while the track info dialog should be shown. The dialog's OK and cancel handlers clear
     * it, and onPrepareDialog shows nothing while it is false.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY; // Scroll position for track info dialog.
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo sets them, onPrepareDialog shows them, and
     * onSaveInstanceState/onCreate carry them across restarts so the dialog can be rebuilt.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose info is being fetched. It is set before the progress dialog is shown,
     * because onPrepareDialog reads it to start the fetch. A non-null value restored in onCreate
     * means a fetch was still running before the restart.
     */
    AudioItem gettingTrackItem;

    private static boolean debugEnabled = true;
    /**
     * Shared across instances. It is used only by isParentReachable to check whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityState helper = new AndromoActivity.ActivityState();
    /**
     * One reused Toast, so quick taps on the shuffle or repeat toggle replace the message instead
     * of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Returns the share text for the specified track.
     *
     * @param item The AudioItem for the track.
     *
     * @return The "listening to" text built from the track's title,
     * artist, album, year and, for remote tracks, its URI.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String npText = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Builds "title (artist, album, year)" and leaves out missing parts and their
                // commas. For example title "Song", artist "A", no album and year "1999" give
                // "Song (A, 1999)". With only an album, "X", the result is "Song (X)".
                String detailsText = title;
                if (hasArtist || hasAlbum || hasYear)
                {
                    detailsText += " (";
                    if (hasArtist)
                    {
                        detailsText += artist;
                        if (hasAlbum)
                        {
                            detailsText += ", " + album;
                        }
                        if (hasYear)
                        {
                            detailsText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        detailsText += album;
                        if (hasYear)
                        {
                            detailsText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        detailsText += year;
                    }
                    detailsText += ")";
                }
                npText += detailsText;

                // Remote tracks also get their URI after a space, so the shared text points to the
                // stream or file.
                if (item.isRemote())
                {
                    if (npText.length() > 0)
                    {
                        npText += " ";
                    }

                    npText += item.uri;
                }
            }
            else
            {
                // A track with no title is shared by its URI alone, without the parenthesised
                // details.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    npText += item.uri;
                }
            }
        }

        // The text is wrapped in the listening_to format string even when it is empty, so for a
        // null item the result is that format filled with an empty string.
        return getString(R.string.listening_to, npText);
    }

    /**
     * Returns "audio_event", built from the activity type in lower case.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the display name for the given sound type.
     *
     * @param soundType Ringtone type, RingtoneManager.TYPE_*, but one at a time.
     *
     * @return The name of the sound type.
     *
     * @throws IllegalArgumentException if {@code soundType} is not a valid
     *         RingtoneManager.TYPE_* constant.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Initiates setting the ringtone for one of the tracks.
     *
     * Live streams cannot be used as a ringtone, notification sound
     * or alarm sound.
     *
     * @param trackIndex index of the track to set as
     *        ringtone/notification/alarm sound.
     *
     * @param type Ringtone type to set the sound for.
     */
    private void startSetRingtone(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();

        // Each failure path shows a long toast that says why. Only the final else branch reaches
        // SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    // Live streams have no finished file to use as a sound, so they are refused
                    // for every sound type.
                    if (item.source.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service gets the track, the playlist's folder and the
                        // RingtoneManager type. Success and errors come back as RINGTONE_SET and
                        // ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obrovio.cliff2020.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obrovio.cliff2020.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.obrovio.cliff2020.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets a track as a sound.
     *
     * This first checks whether permission to write external
     * storage is available. If it is not available, this will
     * call requestPermissions() to request permission.
     *
     * @param type Permission request code for the desired sound type.
     *
     * @param trackIndex Index in the current playlist of the track to
     * use as the specified sound type.
     */
    private void setAsSound(int type, int trackIndex)
    {
        // Stored first, because the dialog buttons, onRequestPermissionsResult and
        // onActivityResult all run later and need to know which track and sound type were asked
        // for.
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, the user first sees the explanation
            // dialog. Its OK button then makes the real permission request with the same request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio571013.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestType);
                                        break;
                                    default:
                                    // Any button other than OK, including Cancel, drops the
                                    // pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // The request code is the sound type (1 to 3), which is how
                // onRequestPermissionsResult knows which RingtoneManager type to set once
                // permission is granted.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type);
            }
        }
        else
        {
            // Permission is already granted, so the request code is mapped to a RingtoneManager
            // type and handled at once. Codes that are not a sound type do nothing.
            switch (type)
            {
                case PERMISSION_REQUEST_SAVE_FILE_FOR_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SAVE_FILE_FOR_NOTIFICATION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SAVE_FILE_FOR_ALARM:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used both as permission request codes and as the "sound type" values passed between
     * setAsSound, requestWriteSettings and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_SAVE_FILE_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SAVE_FILE_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SAVE_FILE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Playlist index from the starting intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first has both a playlist and the service
     * plays it and resets the value to -1, so it is used at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the
            // AudioService. get() may return null, so the later steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            // The UI is refreshed at once, so a track that is already playing shows its title,
            // duration and position as soon as the screen connects.
            updatePlayerUi();

            if ((audioService != null) && isPlaylistActive())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // When the service already holds a non-empty copy of the same playlist, the activity
            // switches to that copy so that the current index and shuffle order match the service.
            // When the service has no tracks, it gets this activity's playlist.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a different non-empty playlist, neither branch runs and
                // that playlist is left playing.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Use the audio service's copy of this playlist.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (plAdapter != null) {
                            plAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A track asked for by the starting intent takes priority over
                // startPlaybackPending. Both flags are cleared, so only one track starts.
                if (autoPlayTrack >= 0)
                {
                    // Play the track requested by the starting intent.
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    // Start with the first track.
                    playTrack(0);

                    startPlaybackPending = false;
                }
            }

            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is told which cache file to use and asked to preload the
            // activity's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Audio571013_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item carries the track position as its item id and the action as its group id.
     * onContextItemSelected reads both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            // Invalid positions get no menu items at all.
            if (playlist.isValidIndex(position) == false)
            {
                return;
            }
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, so phone-less devices are not offered an
            // action that startSetRingtone would refuse.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(MENU_GROUP_ADVANCED_SUBMENU_ID_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(MENU_GROUP_ADVANCED_SUBMENU_ID_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(MENU_GROUP_ADVANCED_SUBMENU_ID_ALARM, position, 0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(MENU_GROUP_ADVANCED_SUBMENU_ID_SHARE, position, 0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Gets the SharedPreferences to use for this activity.
     * @return The SharedPreferences object to use.
     */
    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this named preferences file. The list scroll position
        // and player state go to the activity's own getPreferences file.
        return getSharedPreferences("com.obrovio.cliff2020.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio571013_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        boolean handleIt = false;

        return handleIt;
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

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared ActivityState whether the parent screen for the "material" style is
        // reachable from here.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The preference defaults to OFF, and Enum.valueOf never returns null; it throws on a name
     * that is not a constant. So the fallback chain below only runs when getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatModeStr = prefs.getString(PREF_KEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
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

    /**
     * Same pattern as getSavedRepeatMode, with SEQUENTIAL as the default. A stored name that is
     * not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleModeStr = prefs.getString(PREF_KEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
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
     * statusText is updated even when the view cannot be found yet, so later comparisons with "no
     * track" see the intended text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        // The view is looked up lazily and cached. playTrack and onStop clear the cache so that
        // the next call finds the current view.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * The view is looked up on every call instead of being cached.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicatorButton;
        indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorButton != null)
        {
            // Set the icon resource, and set the color filter
            // to onColor or offColor.
            switch (mode)
            {
                case SEQUENTIAL:
                    // Deliberate fall-through!
                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE only changes the tint and keeps whatever icon is already set. SEQUENTIAL
                // and any other value set the shuffle icon and the off tint.
                case SHUFFLE:
                    indicatorButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicatorButton;
        indicatorButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorButton != null)
        {
            switch (mode)
            {
                default:
                    // Deliberate fall-through!
                case OFF:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK switches to the repeat-one icon. OFF, ALL_TRACKS and any other value
                // use the plain repeat icon.
                case ONE_TRACK:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary);
                    indicatorButton.setColorFilter(primaryColor);
                    // This SRC_IN filter is the one left in effect, so ALL_TRACKS shows onColor,
                    // the same as ONE_TRACK.
                    indicatorButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Exactly one of Play and Pause is visible. Pause is shown only when the caller passes true
     * and the service is using this playlist, so a service playing another playlist shows Play
     * here.
     */
    private void updatePlayPauseButtons(boolean updateVisibilities)
    {
        boolean showPause = false;

        if (updateVisibilities && isPlaylistActive())
        {
            showPause = true;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets a new shuffle mode, and saves
     * the state to SharedPreferences.
     * @param newMode The new shuffle mode.
     * @param msg [Optional] Toast message to display. null means no toast message.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            // Turning shuffle on reshuffles the local playlist each time. Turning it off only
            // changes the mode.
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    // When the service's playlist has the same tracks as the local one, it is not
                    // shuffled a second time. A different service playlist gets its own shuffle,
                    // and with no local playlist it is shuffled unconditionally.
                    if (!servicePlaylist.hasSameTracks(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String newModeStr = newMode.name();
                editor.putString(PREF_KEY_PLAYLIST_MODE, newModeStr);
                // commit writes synchronously, so getSavedShuffleMode reads the new value at once,
                // as the next shuffle toggle in onClick does.
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }

    /**
     * Sets a new repeat mode, and saves
     * the state to SharedPreferences.
     *
     * @param newMode The new repeat mode.
     *
     * @param msg [Optional] Toast message to display. null means no toast message.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg)
    {
        if (audioService != null)
        {
            // The service gets the new mode through its setter, while the local playlist field is
            // set directly. Both are kept in step with the saved preference.
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_KEY_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is remembered so refreshPlaylistAdapter can scroll back
            // to it. When no row is fully visible, 0 is stored.
            int oldFirstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (oldFirstVisible == RecyclerView.NO_POSITION)
            {
                oldFirstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_KEY_LIST_INDEX, oldFirstVisible);
                    if (playlist != null)
                    {
                        // The player state and current index are saved only when a playlist
                        // exists, but the list index is saved either way.
                        editor.putString(PREF_KEY_PLAYER_STATE, playlist.playerState.name());
                        int selectedTrack = playlist.getCurrentIndex();
                        editor.putInt(PREF_KEY_CURRENT_TRACK, selectedTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.obrovio.cliff2020.Audio571013.PlaylistManager.action.SAVE", null, this,
                Audio571013_PlaylistManager.class);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME",
                "Audio571013_playlist.json");
        // Order matters: the playlist goes into the manager's static slot before the SAVE intent
        // is sent, because the intent itself carries only the file name.
        Audio571013_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the playlist using the current repeat and shuffle modes.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.obrovio.cliff2020.Audio571013.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio571013_PlaylistManager.class);

        // The builder creates a playlist with the folder path, the AUTOMATIC expand mode and the
        // saved modes. The manager gets it through the static slot, while the track resource
        // arrays travel in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio571013/playlist_1010837_622020_571013";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio571013_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio571013_track_files);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio571013_track_titles);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio571013_track_descriptions);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio571013_track_types);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME",
                "Audio571013_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
        // stopRefreshAnimation.
        startRefreshAnimation();
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis The maximum age, in milliseconds, of the
     * saved playlist. 24 * 60 * 60 * 1000 = the number of
     * milliseconds in a day.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "com.obrovio.cliff2020.Audio571013.PlaylistManager.action.LOAD", null,
                this, Audio571013_PlaylistManager.class);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME",
                "Audio571013_playlist.json");
        // onCreate passes one day (24*60*60*1000 = 86,400,000 ms) normally, and 0 when it is
        // restoring track info.
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands a newly loaded or expanded playlist to the audio service,
     * keeping the service's current track selected when both playlists
     * match.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist isEqualTo the activity's current playlist, no index
                // mapping is needed. Otherwise a service playlist that is not isSameAs the new one
                // makes the method return without giving the service anything.
                if (servicePlaylist.isEqualTo(playlist) == false)
                {
                    if (servicePlaylist.isSameAs(newPlaylist) == false)
                    {
                        return;
                    }
                    // The service playlist's own index is trusted only while its item at that
                    // index is the item the service is playing. Otherwise the playing item is
                    // searched for in the new playlist, first as an item and then by URI, and -1
                    // means it was not found.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if ((currentTrack == -1) ||
                        (AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                           audioService.getCurrentItem()) == false))
                    {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(curItem);
                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(curItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    // The found index is applied only when it is valid in the new playlist. For
                    // example, index 3 in a five-track playlist is kept, while -1 leaves the new
                    // playlist's own selection.
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Runs whenever the service had a playlist, so the adapter can show the service's
                // playing, paused or stopped state on the new list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updatePlayerUi()
    {
        // Looked up on every call, because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlaylistActive())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the service's now-playing text only when nothing
                    // useful is shown: no view yet, no text, or the "no track" string. An error
                    // message set earlier stays.
                    if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        String npText = audioService.getNowPlayingText();
                        setTrackTitle(npText);
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    // getDuration returns -1 for streams with no fixed length, and those show a
                    // total time of "0:00".
                    int mediaDuration = audioService.getDuration();

                    // If mediaDuration is -1, the stream does
                    // not have a finite duration.
                    String mediaDurationText;
                    if (mediaDuration != -1)
                    {
                        mediaDurationText = TimeFormatter.format(mediaDuration);
                    }
                    else
                    {
                        mediaDurationText = "0:00";
                    }
                    setTotalTimeText(mediaDurationText);

                    // Starts the one-second polling loop. progressUpdater stops rescheduling
                    // itself once isPlaying turns false.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every update. User drags seek the service only
                // while it is playing this playlist, but the elapsed-time text follows the drag
                // whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlaylistActive())
                                {
                                    audioService.seekTo(progress);
                                }
                                String timeString = TimeFormatter.format(progress);
                                setCurrentTimeText(timeString);
                            }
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

                // Pause appears only if the service is playing and, inside updatePlayPauseButtons,
                // this playlist is the active one.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Clear the seekbar, the track title, and the time indicators.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null)
                {
                    rvAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // The index is set on the local playlist first, because that playlist is then handed
            // to the service as the one to play.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;

        if (plAdapter != null)
        {
            item = plAdapter.getItem(position);
        }
        // Without an adapter item or a bound service nothing is started. Only the local selection
        // has changed.
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                // The play action carries the track index. The same intent is reused for
                // bindService when no binding exists yet.
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", position);
                startService(intent);

                // Ensure that we update the screen.
                trackTitleView = null;

                // If no binding exists, binding with this intent lets onServiceConnected refresh
                // the UI later. With a binding, the UI is refreshed now.
                if (!audioBound)
                {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Called when a track info fetch finishes. The work is posted to handler, which was created
     * with the activity on the main thread, so the dialog changes run there whatever thread the
     * caller is on.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats stats)
    {
        pendingTask = null; // Task is complete.
        gettingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Until this method is called, the
                    // progress dialog will be shown.
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);

                    String shoutcast;
                    // Stats equal to ListenerStats.empty() by reference, or null, mean there is no
                    // stream metadata, so only the playlist title is shown.
                    if ((stats == null) || (stats == ListenerStats.empty()))
                    {
                        trackTitle = audioItem.title;
                        shoutcast = "";
                    }
                    else
                    {
                        String newline = System.getProperty("line.separator");

                        // With a song title from the stream, the dialog title becomes the playlist
                        // title, a blank line and the song title.
                        if (stats.getSongTitle().length() > 0)
                        {
                            trackTitle = audioItem.title + newline + newline + stats.getSongTitle();
                        }
                        else
                        {
                            trackTitle = audioItem.title;
                        }

                        shoutcast = "";

                        // The stream block lists, one per line, online or offline status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        String streamStatusStr = getString((stats.online != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += streamStatusStr + newline;

                        String listenerStr = getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners);
                        shoutcast += listenerStr + newline;

                        String peakStr = getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        shoutcast += peakStr + newline;

                        String maxStr = getString(R.string.metadata_max_listeners, stats.maxListeners);
                        shoutcast += maxStr + newline;

                        String bitrateStr = getString(R.string.metadata_bitrate, stats.bitrate);
                        shoutcast += bitrateStr;
                    }

                    trackShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for every track shown through this method.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog ends up in onPrepareDialog, which copies these fields into the
                    // dialog view.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Used by AudioTrackInfoListener and Audio571013ShowTrackInfoRunnable: clears the pending
     * fetch, as showTrackInfo does first.
     */
    void clearTrackInfo()
    {
        pendingTask = null;
        gettingTrackItem = null;
    }

    /**
     * The info dialog opens scrolled to the top.
     */
    void lookForShoutcastInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to reset before the info dialog is shown.
     */
    void resetTrackInfoDialog()
    {
    }

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, and the item id
     * carries the track position. onCreateItemContextMenu adds groups 1 to 4 and 6.
     */
    private static final int MENU_GROUP_PLAY_ID = 11;
    private static final int MENU_GROUP_DOWNLOAD_ID = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD_ID = 13;
    private static final int MENU_GROUP_SELECT_ID = 14;
    private static final int MENU_GROUP_SELECT_ALT_ID = 15;
    private static final int MENU_GROUP_PAUSE_ID = 16;
    private static final int MENU_GROUP_STOP_ID = 17;
    private static final int MENU_GROUP_RESET_POSITION_ID = 18;
    private static final int MENU_GROUP_DELETE_FILE_ID = 19;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_ADVANCED_SUBMENU_ID_SHARE = 4;
    private static final int MENU_GROUP_ADVANCED_SUBMENU_ID_ALARM = 3;
    private static final int MENU_GROUP_ADVANCED_SUBMENU_ID_NOTIFICATION = 2;
    private static final int MENU_GROUP_ADVANCED_SUBMENU_ID_RINGTONE = 1;

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
     */
    static final int DIALOG_PROGRESS_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (REQUEST_WRITE_SETTINGS == requestCode)
        {
            // Returning from the system write-settings screen. If writing is now allowed, the
            // stored request is retried through setAsSound, which may still ask for storage
            // permission. Otherwise the pending request is dropped.
            if (canWriteSettings())
            {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
                {
                    setAsSound(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Play hands the local playlist to the service and plays its current index.
                // Without a playlist the index falls back to 0.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int currentTrackIndex = 0;
                    if (playlist != null)
                    {
                        currentTrackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist, Previous and Next are commands to the
                // service. Otherwise they only move the local selection and redraw the list,
                // without starting playback.
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if (rvAdapter != null)
                        {
                            rvAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if (rvAdapter != null)
                        {
                            rvAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the saved preference instead of playlist.shuffleMode, so it
                // stays correct even when no playlist is loaded.
                Playlist.ShuffleMode currentMode = getSavedShuffleMode();
                String msg;
                Playlist.ShuffleMode newMode;
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newMode, msg);
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode currentMode = getSavedRepeatMode();
                String msg;
                Playlist.RepeatMode newMode;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (currentMode)
                {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, msg);
                        break;

                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, msg);
                        break;

                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, msg);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu. -1 marks an item that
        // is not a track action and goes to the superclass.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        AudioItem trackItem;
        switch (item.getGroupId())
        {
            case Audio571013.MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        trackItem.source.isLive();
                        // The track is stored before the progress dialog is shown, because
                        // onPrepareDialog for that dialog reads gettingTrackItem to choose and
                        // start the fetch task.
                        gettingTrackItem = trackItem;
                        showDialog(DIALOG_PROGRESS_TRACK_INFO);
                    }
                }
                break;

            case Audio571013.MENU_GROUP_ADVANCED_SUBMENU_ID_RINGTONE:
                if (ringtoneEnabled)
                {
                    // On Android 6.0 and later, setting a sound also needs the system
                    // write-settings grant. Without it, requestWriteSettings sends the user to the
                    // settings screen and onActivityResult retries.
                    boolean canWrite = canWriteSettings();
                    if (canWrite)
                    {
                        setAsSound(PERMISSION_REQUEST_SAVE_FILE_FOR_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettings(PERMISSION_REQUEST_SAVE_FILE_FOR_RINGTONE, position);
                    }
                }
                break;

            case Audio571013.MENU_GROUP_ADVANCED_SUBMENU_ID_NOTIFICATION:
                if (notificationEnabled)
                {
                    boolean canWrite = canWriteSettings();
                    if (canWrite)
                    {
                        setAsSound(PERMISSION_REQUEST_SAVE_FILE_FOR_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettings(PERMISSION_REQUEST_SAVE_FILE_FOR_NOTIFICATION, position);
                    }
                }
                break;

            case Audio571013.MENU_GROUP_ADVANCED_SUBMENU_ID_ALARM:
                if (alarmEnabled)
                {
                    boolean canWrite = canWriteSettings();
                    if (canWrite)
                    {
                        setAsSound(PERMISSION_REQUEST_SAVE_FILE_FOR_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettings(PERMISSION_REQUEST_SAVE_FILE_FOR_ALARM, position);
                    }
                }
                break;

            case Audio571013.MENU_GROUP_ADVANCED_SUBMENU_ID_SHARE:
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem pendingItem = playlist.getItem(position);
                        if (pendingItem != null)
                        {
                            String npText = buildNowPlayingText(pendingItem);
                            // If the built text is empty, the default title from defaultTextId is
                            // shared instead.
                            if (npText.length() == 0)
                            {
                                npText = getString(R.string.listening_to,
                                        ResourceHelper.getTitle(this, defaultTextId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, npText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case Audio571013.MENU_GROUP_PLAY_ID:
                if (playlist != null)
                {
                    trackItem = playlist.getItem(position);
                    // Only cacheable, non-live tracks can be downloaded and then played.
                    if ((trackItem != null) && trackItem.isCacheable()
                            && (trackItem.source.isLive() == false))
                    {
                        // The play and load PendingIntents each get a fresh request code from
                        // IdGenerator. PendingIntents with the same request code and an equal
                        // intent would otherwise be merged into one.
                        int requestCode = IdGenerator.next();
                        Playlist currPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent;
                        playIntent = new Intent(
                                "com.obrovio.cliff2020.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
                        if (currPlaylist != null)
                        {
                            playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_ID", currPlaylist.id);
                        }
                        playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio571013_PlaylistManager.getActionPrefix());
                        if ((title != null) && (title.isEmpty() == false))
                        {
                            playIntent.putExtra("com.obrovio.cliff2020.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for the manager's load
                        // action on the same playlist file, together with the playlist id and the
                        // manager's action prefix.
                        Intent loadIntent = Audio571013_PlaylistManager.createLoadIntent(this,
                                "Audio571013_playlist.json");
                        playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // Download the track and play it when the download is done.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(
                                        trackItem.uri, false, true,
                                        playPendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.obrovio.cliff2020.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY", true);
                                intent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case Audio571013.MENU_GROUP_DOWNLOAD_ID:
                if (playlist != null)
                {
                    trackItem = playlist.getItem(position);
                    if ((trackItem != null) && trackItem.isCacheable()
                            && (trackItem.source.isLive() == false))
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(trackItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.obrovio.cliff2020.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case Audio571013.MENU_GROUP_CANCEL_DOWNLOAD_ID:
            {
                // Cancelling needs the bound cache service. There is no intent fallback here as
                // there is for download and delete.
                if (playlist != null && audioCacheService != null)
                {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }

            case Audio571013.MENU_GROUP_SELECT_ID:
            case Audio571013.MENU_GROUP_SELECT_ALT_ID:
            {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case Audio571013.MENU_GROUP_PAUSE_ID:
            {
                // Pause and Stop act only when the service is playing this playlist and the menu's
                // track is its current track.
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(position)))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case Audio571013.MENU_GROUP_STOP_ID:
            {
                if ((audioService != null) && (playlist != null) &&
                   (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrent(position)))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case Audio571013.MENU_GROUP_RESET_POSITION_ID:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    // For the playing track the service seeks to 0 and the cached position is
                    // cleared. For any other track only the cached position is cleared, and that
                    // needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if (rvAdapter != null)
                        {
                            rvAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case Audio571013.MENU_GROUP_DELETE_FILE_ID:
            {
                if (playlist != null)
                {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.obrovio.cliff2020.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when a guard stopped the action, so the
        // superclass never sees those items.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio571013_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            // The controls layout is inflated into the stub before any button lookup, because
            // play, pause and the other controls live in that layout.
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the id from their own layout instead
            // of taking the stub's.
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(Audio571013.this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(Audio571013.this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(Audio571013.this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(Audio571013.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTextId == -1)
        {
            defaultTextId = ResourceHelper.getDefaultTitleId(this);
        }

        // True if track info was being shown or fetched before the restart.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // The track info state is restored first, because it decides below whether the saved
            // playlist may be reused.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running before the restart also counts as restoring track
            // info.
            if (gettingTrackItem != null)
            {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The intent's "AutoPlayTrack" extra picks a track to play once the playlist and
            // service are ready. -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // fixed playlist is built here from the resource arrays. When the manager is busy, its
        // broadcasts deliver the playlist once onStart has registered the receiver.
        if (Audio571013_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio571013_track_types,
                    R.array.Audio571013_track_files);
            if (playlistIsExpandable)
            {
                this.needRefresh = true;

                if (!showingTrackInfo && !restoringTrackInfo)
                {
                    // Normal start: a saved playlist up to one day old (86,400,000 ms) is
                    // accepted. While track info is being restored, 0 is passed instead.
                    this.startPlaylistLoad(24L * 60L * 60L * 1000L);
                }
                else
                {
                    this.startPlaylistLoad(0L);
                }
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio571013/playlist_1010837_622020_571013";
                // Non-expandable playlists are built at once from the four parallel track arrays
                // and shown without involving the playlist manager.
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio571013_track_files,
                        R.array.Audio571013_track_titles,
                        R.array.Audio571013_track_descriptions,
                        R.array.Audio571013_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getSavedShuffleMode();
                tracksBuilder.repeatMode = getSavedRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The playlist manager is already loading or expanding the playlist.
            if (savedInstanceState == null)
            {
                // After a restart these flags were already restored from the bundle. Only a fresh
                // start recomputes them.
                needRefresh = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio571013_track_types,
                        R.array.Audio571013_track_files);
            }

            // Only an expansion shows the refresh spinner, so a plain load in progress starts
            // none.
            if (Audio571013_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defDisplay = wm.getDefaultDisplay();
        if (defDisplay != null)
        {
            lastRotation = defDisplay.getRotation();
        }

        // -1 tells applyThemeColors to take the "on" color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Created with the activity on the main thread. showTrackInfo and onPrepareDialog post their
     * UI work through it.
     */
    private final Handler handler = new Handler();

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch (id)
        {
            // Managed dialogs are created once per id and reused until removeDialog. Cancelling
            // stops the fetch and removes the dialog, so the next request builds a fresh one and
            // runs onPrepareDialog again.
            case Audio571013.DIALOG_PROGRESS_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                });

                result = dialog;
                break;
            }

            case Audio571013.DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills the
                // dialog through it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    private int lastRotation = -1; // Last rotation, if any.

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // Show the Share action as a toolbar button, or remove it.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // With sharing enabled, Share always shows as a toolbar button with the share
                // icon.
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

        // Refresh stays only for expandable playlists. A spinner requested before the menu existed
        // starts now that the item is known.
        if (needRefresh == false)
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running track info task is cancelled so that it does not report to a destroyed
        // activity. The service reference is dropped as well.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        gettingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        boolean handled = false;

        switch (id)
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Expand the playlist, updating the playlist RecyclerView
                // when the playlist is ready.
                handled = true;
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // scroll back to it when PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.repeat_mode_off:
                // Repeat choices from the menu are taken only when a playlist exists. Otherwise
                // handled stays false and the superclass gets the item.
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.shuffle_mode_off:
                // The shuffle cases leave handled false, so super.onOptionsItemSelected also runs
                // for them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.share:
            {
                handled = true;
                String npText = "";
                // The track the service holds is shared first, using its now-playing text unless
                // that is empty or "no track", plus the URI for remote items. Otherwise the local
                // playlist's selected track is shared.
                if (audioService != null && audioService.hasTrack())
                {
                    // Share the track that the audio service is playing.
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                        && trackTitle.equals(getString(R.string.no_track)) == false)
                    {
                        npText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (npText.length() > 0)
                        {
                            npText += " ";
                        }
                        npText += currentItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    int curTrackIndex = playlist.getCurrentIndex();
                    if (curTrackIndex != -1)
                    {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        npText = buildNowPlayingText(selectedItem);
                    }
                }
                // With nothing to share, the text falls back to the default title, so the share
                // sheet always gets some text.
                if (npText.length() == 0)
                {
                    npText = getString(R.string.listening_to, ResourceHelper.getTitle(this, defaultTextId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, npText);
                this.startActivity(intent);
                break;
            }

            default:
                break;
        }

        boolean result;

        if (handled)
        {
            result = true;
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and player state are saved every time the screen leaves the
        // foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills in the track info dialog, or starts fetching the track
     * info before the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // A managed dialog can be re-prepared after it was dismissed, so nothing is filled in
            // unless the dialog is meant to be showing and its view exists.
            if ((showingTrackInfo == false) || (trackInfoView == null))
            {
                return; // Track Info is not to be displayed.
            }

            // Set the Title.
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                String title;
                if ((trackTitle == null) || (trackTitle.length() == 0))
                {
                    title = getString(R.string.track_has_no_title);
                }
                else
                {
                    title = trackTitle;
                }
                titleText.setText(title);
            }

            View heading;
            View divider;
            TextView text;

            heading = trackInfoView.findViewById(R.id.artist_heading);
            divider = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section, with its heading, divider and text, is shown only when its
            // field is non-empty and hidden otherwise. The same pattern repeats for album, year,
            // stream info and description.
            if ((trackArtist != null) && (trackArtist.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackAlbum != null) && (trackAlbum.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackYear != null) && (trackYear.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackDescription != null) && (trackDescription.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The restore scroll is posted so it runs after layout, when the
                        // description's height is known. It returns to the position saved in
                        // onSaveInstanceState, or to 0 for a new dialog.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null)
                {
                    divider.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_PROGRESS_TRACK_INFO)
        {
            // The progress dialog starts the fetch. Live streams use ShoutcastInfoTask, assets use
            // AssetInfoTask, and anything else uses RemoteInfoTask. Each task reports back to
            // showTrackInfo through its listener.
            final AudioItem pendingItem = gettingTrackItem;
            if (pendingItem != null)
            {
                if (pendingItem.source.isLive())
                {
                    // A stream whose URI equals lastBadHtml skips the fetch and shows the playlist
                    // info at once with empty stats.
                    if (isNewHtml(pendingItem.uri))
                    {
                        gettingTrackItem = pendingItem;
                        ShoutcastInfoListener listener =
                                new ShoutcastInfoListener(this, pendingItem);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    }
                    else
                    {
                        showTrackInfo(pendingItem, ListenerStats.empty());
                    }
                    return;
                }

                gettingTrackItem = pendingItem;
                AudioTrackInfoListener listener = new AudioTrackInfoListener(this, pendingItem);
                if (pendingItem.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try
                    {
                        String filename = pendingItem.uri;
                        // Asset names are read relative to the playlist folder. For example uri
                        // "track.mp3" in folder "music" opens "music/track.mp3". A null or empty
                        // folder leaves the name unchanged.
                        String folder = playlist != null ? playlist.folder : "Audio571013/playlist_1010837_622020_571013";
                        if ((folder != null) && ("".equals(folder) == false))
                        {
                            filename = folder + "/" + filename;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        pendingTask = null;
                        gettingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(pendingItem, ListenerStats.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                RemoteInfoTask task = new RemoteInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{pendingItem.uri});
            }
            else
            {
                // The task was canceled.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Radio items in the shuffle and repeat submenus are checked from the saved
                // preferences, matching the player-bar indicators.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int selectedId;
                selectedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(selectedId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int selectedId;
                switch (repeatMode)
                {
                    default:
                        // Deliberate fall-through.
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(selectedId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the sound type stored by setAsSound, and the track comes from
        // pendingTrackIndex. An empty grantResults array means the request was cancelled.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_SAVE_FILE_FOR_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_SAVE_FILE_FOR_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_SAVE_FILE_FOR_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed on to the superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * If the playlist is expandable, this reloads or re-expands it.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            AdManager.onActivityRestart();
            // A playlist last expanded is expanded again, and a saved one is loaded with a one-day
            // (86,400,000 ms) max age. Any other status starts nothing.
            PlaylistStatus status = Audio571013_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 24L * 60L * 60L * 1000L;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a fetch in progress is saved, so onCreate can tell that track info must be
        // restored.
        if (gettingTrackItem != null)
        {
            // We are waiting for track info.
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while it is showing.
        // Otherwise onCreate gets the default of 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // These keys match the ones onCreate reads back.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            // The Toast is created once and only its text changes afterwards.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Determines whether HTML text is new.
     * @param html The new html text.
     * @return true if this is new Html text, and false otherwise.
     */
    private boolean isNewHtml(String html)
    {
        // null is never new. Any other string is new unless it equals lastBadHtml, the value
        // onPrepareDialog checks before fetching stream info.
        return (html != null) && (html.equals(lastBadHtml) == false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent audioIntent;

        // The player type is read from the podcast preferences each time the screen starts.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already connecting. onStop clears both flags, so each
        // start after a stop binds again.
        if (audioBound == false && bindRequested == false)
        {
            bindRequested = true;
            audioIntent = new Intent(
                    "com.obrovio.cliff2020.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obrovio.cliff2020.broadcast.STATE_CHANGED");
            filter.addAction("com.obrovio.cliff2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obrovio.cliff2020.broadcast.POSITION_CHANGED");
            filter.addAction("com.obrovio.cliff2020.broadcast.TRACK_CHANGED");
            filter.addAction("com.obrovio.cliff2020.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obrovio.cliff2020.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obrovio.cliff2020.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obrovio.cliff2020.Audio571013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obrovio.cliff2020.Audio571013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obrovio.cliff2020.Audio571013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obrovio.cliff2020.Audio571013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obrovio.cliff2020.Audio571013.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the current service state at once, or the empty "no track" state while the service
        // is still connecting.
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving or expanding.
        if (playlistIsExpandable &&
            (Audio571013_PlaylistManager.isSavingOrExpanding(this) == false))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection never arrived, then resets
        // both flags so onStart binds again.
        if (audioBound || bindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped, so the next update looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopBlinking();
        stopRefreshAnimation();
    }

    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The first call creates the adapter with this activity as click and context-menu
        // listener. Later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter plAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio571013);
            recyclerView.setAdapter(plAdapter);
        }
        else
        {
            PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (plAdapter != null)
            {
                plAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls back to the first row saved by savePlaybackState, or to the top when nothing
            // was saved.
            int oldFirstVisible = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(oldFirstVisible);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                // Play the requested track unless the service is
                // already playing this playlist.
                boolean weArePlaying =
                        playlist.isSameAs(audioService.getPlaylist());
                if (   audioService.isStopped() ||
                    (audioService.isPaused() && (weArePlaying == false)))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (startPlaybackPending == false)
            {
                // Nothing was requested, so startPlaybackPending is left as it is.
                return;
            }
            else
            {
                // Start the player going again, with the first
                // track, if any.
                boolean weArePlaying =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && (weArePlaying == false)))
                {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and Cancel. It tells them apart by the which argument, and
        // closing the dialog any other way goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * REPEAT_MODE and PLAYLIST_MODE are stored in the getPrefs file. The other keys go to the
     * activity's getPreferences file.
     */
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor)
    {
        // -1 means no primary color. Then the music controls keep their background, but the text
        // and icon colors are still applied.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout musicControlLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null)
            {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    private void applyThemeColors(int bodyTextColor)
    {
        // Pick the "on" color from the toolbar theme unless a color was given.
        if (bodyTextColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                bodyTextColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
                onColor = bodyTextColor;
            }
        }
        else
        {
            onColor = bodyTextColor;
        }

        // Set the off color.
        offColor = onColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            offColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeId), onColor);
        }

        ImageView imageButton;
        TextView textView;

        imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null)
        {
            imageButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null)
        {
            imageButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(onColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(onColor);
        }

        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start with the off tint. updateShuffleIndicator and
        // updateRepeatIndicator later apply the tint for the current modes.
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(onColor);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stops the "Refresh" menu item's progress animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Removing the action view puts the plain Refresh icon back. The pending-start flag is
            // cleared too, so a menu created later shows no spinner.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Starts the "Refresh" menu item's progress animation, or remembers
     * to start it once the menu item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopBlinking()
    {
        // The blinker may have left the view invisible, so it is made visible again after
        // stopping. Nothing happens while the view has not been looked up yet.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tells whether the audio service is using this activity's playlist.
     */
    private boolean isPlaylistActive()
    {
        // The gate for most service commands and broadcasts: the service must hold a playlist that
        // isSameAs this activity's playlist.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean cacheFileExists(String fileName)
    {
        // Resolves the name through the cache service's file path and checks that the file exists
        // on disk. It is false without a cache service or with an empty name.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void requestWriteSettings(int type, int trackIndex)
    {
        // Stored before the dialog, because the decision arrives through onActivityResult with
        // REQUEST_WRITE_SETTINGS after the system screen closes.
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system "modify system settings" screen for this app's
                                // package.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obrovio.cliff2020"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        boolean result;

        // The write-settings permission is granted by the user only from Android 6.0 on. Older
        // versions count as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a reported phone type of
        // NONE returns false.
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The empty body keeps the superclass's onUserLeaveHint from running.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Brings the cache service's entries for the playlist's tracks in line
     * with the cached files and the player state.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist, services and
         * cacheFileExists from the background thread.
         */
        Audio571013 activity;

        @Override
        protected final Object doInBackground(Object[] notUsed)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Without a playlist or cache service nothing is checked and the result is false.
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // With a service bound, the cached flags and play states are brought in line
                    // with the files on disk and the player. The current item counts only when the
                    // service is using this playlist; otherwise AudioItem.empty() stands in.
                    boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistActive ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = activity.playlist.size();
                    changed = false;
                    for (int ii = 0; (ii < numTracks) && (isCancelled() == false); ++ii)
                    {
                        AudioItem trackItem = activity.playlist.getItem(ii);
                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Cached items whose file is gone or whose storage is unavailable
                                // lose their cached flag. DOWNLOADED items that are not yet
                                // flagged get the flag if the file exists, and otherwise fall back
                                // to NONE.
                                if (cacheItem.cached)
                                {
                                    if ((storageAvailable && activity.cacheFileExists(cacheItem.filePath)) == false)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when downloads are allowed and the
                                // track is cacheable and not live. A track still marked PLAYING or
                                // STREAMING that is no longer the service's current track becomes
                                // STOPPED.
                                if (downloadAllowed &&
                                        (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (trackItem.isCacheable() &&
                                            (trackItem.source.isLive() == false))
                                    {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!playlistActive || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setItemState(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track takes STREAMING or PLAYING while playing
                            // and PAUSED while paused. In any other service state it is left
                            // unchanged.
                            if (playlistActive && isCurrentTrack)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the cached flags are checked, using the same rules as
                    // above, and play states are left alone.
                    int numTracks = activity.playlist.size();
                    changed = false;
                    for (int ii = 0; (ii < numTracks) && (isCancelled() == false); ++ii)
                    {
                        AudioItem trackItem = activity.playlist.getItem(ii);
                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filePath))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The Boolean tells onPostExecute whether any cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object changedObject)
        {
            Boolean boolObject = (Boolean) changedObject;
            // Rows are redrawn only when something changed, the task was not cancelled and the
            // list still exists.
            if (!isCancelled() && boolObject.booleanValue() && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop, so it does not keep working for a stopped screen.
     */
    private PlaylistCacheTask cacheTask;
}
