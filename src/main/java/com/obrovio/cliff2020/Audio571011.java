/*
 * Shows one fixed playlist of audio tracks, controls playback through a bound AudioService, and
 * mirrors the service's state in a control bar of buttons, seek bar, title and times. A playlist
 * whose resource arrays mark it as expandable is loaded or expanded by
 * Audio571011_PlaylistManager, and PlaylistManagerReceiver installs the result, aligns it with the
 * service's playlist and refreshes the list. Any other playlist is built from the resource arrays
 * in onCreate. The player binding and the three local-broadcast receivers are set up in onStart
 * and released in onStop. AudioServiceReceiver updates the UI only while the service plays this
 * activity's playlist. Scroll position, shuffle and repeat modes persist in SharedPreferences, and
 * context-menu actions go to AudioService, AudioCacheService or SetRingtoneService, with
 * write-settings and storage permission steps before setting a sound.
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

import com.obrovio.cliff2020.AudioService.PlaybackState;
import com.obrovio.cliff2020.CacheItem.CacheState;
import com.obrovio.cliff2020.Playlist.AdvanceReason;
import com.obrovio.cliff2020.Playlist.ExpandMode;
import com.obrovio.cliff2020.Playlist.RepeatMode;
import com.obrovio.cliff2020.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click, item-click and context-menu listener for its own PlaylistAdapter;
 * refreshAdapter passes this instance for all three roles when it creates the adapter.
 */
public class Audio571011 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Tint for active controls. applyThemeColors replaces it with the text color it is given, or
     * with the toolbar theme's foreground color when it gets -1.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive indicators such as shuffle off or repeat off. applyThemeColors derives it
     * from primaryColor through the toolbar theme, and it equals primaryColor when no toolbar
     * theme attribute resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * Last swatch color from onToolbarSwatchReady, used as the background of the music control
     * bar.
     */
    private int toolbarColor;
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. The
     * pending start is consumed once: it is reset to -1 after onServiceConnected or refreshAdapter
     * acts on it, so a later reconnect does not restart the track.
     */
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Text last put in the title view by setTrackTitle. It is saved in the instance state, and
     * updatePlayerUi and the service receiver compare it with the no_track string to decide
     * whether to overwrite the title.
     */
    private String statusText;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager. It
     * selects the load path in onCreate, the file save in onStop and the status check in
     * onRestart, and it survives recreation through the "PlaylistIsExpandable" key.
     */
    private boolean playlistExpandable;
    private static boolean retainedFlag = true;
    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static ActivityState activityState = new ActivityState();

    /**
     * Local broadcast hub. onStart registers all three receivers on it and onStop unregisters
     * them, so each receiver lives only while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * When true and no autoPlayTrack is pending, the first track is played once both the service
     * and the playlist are present, and the flag is then cleared; onCreate resets it to false.
     */
    private boolean resumePending;
    /**
     * Receives the AudioService binding. On connect it refreshes the UI, reconciles the activity's
     * playlist with the one the service holds, and then starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service's onBind result is expected to be a ServiceBinder whose serviceRef holds
            // the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

    		// This runs before the playlists are reconciled, so isPlaylistActive still compares
    		// against the service's current playlist; updatePlayerUi runs again later through
    		// broadcasts and playTrack.
    		updatePlayerUi();

            if (audioService != null)
            {
                // A service paused on this playlist makes the current-time text blink, the same as
                // a Paused state broadcast does.
                if (isPlaylistActive() && audioService.getState() == PlaybackState.Paused)
                {
                    if (blinkTask != null)
                        blinkTask.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // The service already holds a non-empty playlist with the same identity, so
                    // the activity adopts the service's instance. From then on, index changes made
                    // here, such as playTrack's setCurrentIndex, act on the object the service
                    // plays.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Clears the service's start offset and its auto-play flag before any
                        // explicit playTrack call below.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service has no playlist or an empty one, so it receives the activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A track from the launching intent takes precedence over a resume request; both
                // flags are cleared so the start happens once. If playlist is still null, as
                // during an expandable load, autoPlayTrack stays set and refreshAdapter handles it
                // after the load.
                if (autoPlayTrack >= 0)
                {
                	playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                }
                else if (resumePending)
                {
                    playTrack(0);
                    resumePending = false;
                }
            }

    		// Icons follow the stored preferences, not the service, because resolveShuffleMode and
    		// resolveRepeatMode read SharedPreferences first.
    		updateShuffleIcon(resolveShuffleMode());
    		updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean serviceStartRequested;
    private AudioCacheListener fetchConnection;
    /**
     * Receives an AudioCacheService binding, stores the instance used by the cache actions and
     * isDownloaded, and names the cache files the service works with.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Audio571011_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The fetch listener belongs to the lost connection, so it is dropped with it.
            fetchConnection = null;
        }
    };

    private AudioService audioService;
    private boolean serviceBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    /**
     * Blinks the current-time text while playback is paused. Each run flips its visibility; the
     * Paused handlers start it, and stopBlink stops it and leaves the text visible.
     */
    private Blinker blinkTask = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // Alternates visible and invisible on successive runs, starting from visible
                // because blinkState starts false.
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set when showRefreshSpinner is called before the refresh menu item exists;
     * onCreateOptionsMenu then shows the spinner and the flag is cleared. It is saved in the
     * instance state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and it survives recreation.
     */
    private boolean refreshPending;
    /**
     * True keeps the share item always in the action bar; false removes it from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when refreshPending is false. The spinner
     * methods need it to swap the item's action view.
     */
    private MenuItem refreshMenuItem;

    private boolean blinkState = false;
    /**
     * Polls the service position once a second while it plays. It reschedules itself only when
     * isPlaying is true, and it exits without rescheduling once seekBar is null, which onStop
     * arranges.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null || seekBar == null)
                return;

            int progress = audioService.getPosition();
            // A position of -1 means the service has none, so the time text falls back to 0:00.
            if (progress != -1)
            {
                seekBar.setProgress(progress);
                setTimeCurrent(TimeFormatter.format(progress));
            }
            else
            {
                seekBar.setProgress(progress);
                setTimeCurrent("0:00");
            }

            // One repost per run keeps a 1000 ms cycle; when playback pauses or stops the chain
            // ends and updatePlayerUi starts a new one.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * HTML from the last failed listener-stats lookup, saved in the instance state. It is volatile
     * because the lookup's error callback writes it, and that callback hands its UI work to the
     * main thread through handler.
     */
    volatile String lastBadHtml;

    /**
     * Playlist shown in the list. It is null until a load completes for expandable playlists, and
     * after onServiceConnected or syncServicePlaylist it may be the same object the service plays.
     */
    private Playlist playlist;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no swatch was found, so the control bar keeps its layout background.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // A textColor of -1 makes applyThemeColors fall back to the toolbar theme's foreground
        // color.
        applyThemeColors(textColor);
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio571011_activity_title);

        // The controls layout arrives through a ViewStub. If inflation yields no view the stub is
        // hidden, and later lookups of the control ids return null, which every caller checks.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // them on every state change; all the control buttons report to onClick, which dispatches
        // by view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; it is the fallback title for share text when no track text can be built.
        if (defaultTextId == -1)
            defaultTextId = ResourceHelper.getDefaultTitleId(this);

        boolean showTrackInfo = false;
        // Restores the track-info dialog contents, scroll offset, status title and menu flags so
        // the dialogs and menu reappear as they were.
        if (savedInstanceState != null)
        {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means a lookup was running, so track info counts as showing.
            // That sets the playlist load's age limit to 0 below.
            if (pendingTrack != null)
                showTrackInfo = true;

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

            // Both flags feed onCreateOptionsMenu, which decides from them whether the refresh
            // item and its spinner appear.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the intent has no auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;

        // When the playlist manager is idle, an expandable playlist is loaded through it and any
        // other playlist is built here. When the manager is already loading or expanding, only the
        // flags are set, and its broadcast delivers the playlist later.
        if (!Audio571011_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio571011_track_types, R.array.Audio571011_track_files);
            if (playlistExpandable)
            {
                refreshPending = true;

                // Example: with no info dialog open or being restored, maxAge = 24 × 60 × 60 ×
                // 1000 = 86,400,000 ms (one day); otherwise it is 0.
                long maxAge = !showingTrackInfo && !showTrackInfo ? 24 * 60 * 60 * 1000 : 0;
                startPlaylistLoad(maxAge);
            }
            else
            {
                // The direct build takes tracks from the four resource arrays, takes modes from
                // the stored preferences, and records this class as the owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio571011/playlist_1010837_622020_571011";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio571011_track_files, R.array.Audio571011_track_titles, R.array.Audio571011_track_descriptions, R.array.Audio571011_track_types);
                tracksBuilder.expandMode = ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = resolveShuffleMode();
                tracksBuilder.repeatMode = resolveRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();

                this.playlist = tracksBuilder.build();

                // Installs or updates the adapter, restores the scroll position and may start an
                // auto-play track if the service is already bound.
                refreshAdapter();
            }
        }
        else
        {
            // After recreation playlistExpandable and refreshPending come from the saved state, so
            // they are recomputed only on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio571011_track_types, R.array.Audio571011_track_files);
                refreshPending = playlistExpandable;
            }

            // An expansion already running keeps its spinner; this sets progressPending when the
            // menu is not built yet.
            if (Audio571011_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 asks for the toolbar theme's foreground color; onToolbarSwatchReady later calls this
        // again with a swatch text color.
        applyThemeColors(-1);
    }

	/**
	 * Derives primaryColor and secondaryColor and tints the control bar. Icons get an SRC_IN
	 * filter, which replaces their color while keeping their alpha. Shuffle and repeat start with
	 * the inactive tint, and updateShuffleIcon and updateRepeatIcon retint them by mode.
	 */
	private void applyThemeColors(int specifiedTextColor)
    {
        // Any value other than -1 is taken as the text color. With -1 and no toolbar theme
        // attribute, primaryColor keeps its previous value.
        if (specifiedTextColor != -1)
        {
            primaryColor = specifiedTextColor;
        }
        else
        {
            int themeIndex = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeIndex != 0)
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeIndex));
        }

        // secondaryColor starts equal to primaryColor and changes only when the theme attribute
        // resolves to a nonzero resource.
        secondaryColor = primaryColor;
        int themeIndex = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeIndex != 0)
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeIndex), primaryColor);

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(primaryColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(primaryColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected void onStart()
    {
		super.onStart();

        // Read on every start so a preference changed elsewhere takes effect when the activity
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStartRequested prevents a second bindService between this call and
        // onServiceConnected; onStop clears both flags after unbinding.
        if (!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;

            Intent intent = new Intent("com.obrovio.cliff2020.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so every start registers exactly once.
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obrovio.cliff2020.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obrovio.cliff2020.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obrovio.cliff2020.Audio571011.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obrovio.cliff2020.Audio571011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obrovio.cliff2020.Audio571011.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obrovio.cliff2020.Audio571011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obrovio.cliff2020.Audio571011.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

		// Brings the controls up to date with whatever the service is doing while the activity was
		// stopped.
		updatePlayerUi();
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

        // Stores the list scroll position, the playlist's player state and its current index in
        // this activity's preferences.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written to its JSON file on stop, unless the manager is
        // already saving or expanding.
        if (playlistExpandable)
        {
            boolean saving = Audio571011_PlaylistManager.isSavingOrExpanding(this);
            if (!saving)
                savePlaylistFile();
        }

        // The cache reconciliation reads this activity's fields, so it is cancelled before the
        // activity stops.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindService was called whenever either flag is set, so unbinding here balances it even
        // if the connection never completed.
        if (serviceBound || serviceStartRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

    	if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
    		playlistReceiver = null;
    	}

    	// Nulling these makes progressUpdater stop polling and setTrackTitle look the view up
    	// again after restart.
    	trackTitleView = null;
		seekBar = null;

		stopBlink();
		hideRefreshSpinner();
	}

    @Override
    protected void onDestroy()
    {
        // Cancels a running metadata lookup so its callbacks do not post dialogs for a destroyed
        // activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrack = null;
		audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending lookup is saved so onCreate treats track info as showing and the lookup can
        // start again when dialog 3 is prepared.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and restores as 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The menu flags are saved so onCreateOptionsMenu rebuilds the same refresh item and
        // spinner after recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	/**
	 * Shows the current playlist in the list, restores the saved scroll position and then settles
	 * any pending auto-play or resume. It is safe to call repeatedly: the first call creates the
	 * adapter and later calls swap in the new playlist.
	 */
	private void refreshAdapter()
	{
        if (recyclerView == null)
            return;

		if (recyclerView.getAdapter() == null)
        {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio571011));
		}
        else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// listIndex was written by savePlaylistState; 0 means the top of the list.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
        {
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
	    }

        // Pending starts are handled only when both the playlist and the service exist; otherwise
        // they wait for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Start only when the service is idle or paused on another playlist
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
                    playTrack(autoPlayTrack);
                // Cleared even when the service was busy, so a launch request never interrupts
                // playback later. Example: autoPlayTrack 3 while the service plays this playlist
                // leaves it playing and discards 3.
                autoPlayTrack = -1;
            }
            else if (resumePending)
            {
                // Same rule as for autoPlayTrack, but it starts from the first track.
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
                    playTrack(0);
            }
            else
            {
                // Nothing was pending, so there is no flag to clear.
                return;
            }

            resumePending = false;
        }
    }

    /**
     * The manager takes the playlist from its static current-playlist slot rather than from the
     * intent, so that slot is set before the service starts.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.obrovio.cliff2020.Audio571011.PlaylistManager.action.SAVE", null, this, Audio571011_PlaylistManager.class);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", "Audio571011_playlist.json");
        Audio571011_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the playlist file if it is no older than maxAge.
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED outcomes, and NOT_LOADED triggers
     * an expansion.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.obrovio.cliff2020.Audio571011.PlaylistManager.action.LOAD", null, this, Audio571011_PlaylistManager.class);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", "Audio571011_playlist.json");
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows lookup progress; the contents and the lookup
     * itself are set up in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both the OK button and a cancel clear the showing flag, so it is not
                            // restored after recreation.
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
            }

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog abandons the lookup. removeDialog makes
                        // the next showDialog(3) build a fresh dialog and prepare a new lookup.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // The sections are refreshed only while the flag is set. Each optional section
                // hides its heading, divider and text when its value is null or empty, so
                // showTrackInfo can blank artist, album and year for live streams.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutText = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutHeading != null)
                            shoutHeading.setVisibility(View.VISIBLE);

                        if (shoutLine != null)
                            shoutLine.setVisibility(View.VISIBLE);

                        if (shoutText != null)
                        {
                            shoutText.setText(trackInfoShoutcast);
                            shoutText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutHeading != null)
                            shoutHeading.setVisibility(View.GONE);

                        if (shoutLine != null)
                            shoutLine.setVisibility(View.GONE);

                        if (shoutText != null)
                            shoutText.setVisibility(View.GONE);
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descHeading != null)
                            descHeading.setVisibility(View.VISIBLE);

                        if (descLine != null)
                            descLine.setVisibility(View.VISIBLE);

                        if (descText != null)
                        {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the restored offset is applied after the current
                                // layout pass rather than before the text has been measured.
                                scrollView.post(new Runnable()
                                {
                                    @Override 
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descHeading != null)
                            descHeading.setVisibility(View.GONE);

                        if (descLine != null)
                            descLine.setVisibility(View.GONE);

                        if (descText != null)
                            descText.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case 3:
            {
                // Each preparation of dialog 3 starts one lookup for pendingTrack: live items use
                // ShoutcastInfoTask, and other items use AssetInfoTask or RemoteInfoTask. Every
                // path ends by posting either dialog 2 or an error alert to handler.
                final AudioItem item = pendingTrack;
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        // A live stream whose uri is null or equal to lastBadHtml skips the
                        // network lookup and opens the info dialog with empty stats.
                        if (hasNewHtml(item.uri))
                        {
                            pendingTrack = item;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(
                                new ShoutcastInfoTask.ResultListener()
                                {
                                    @Override
                                    public void onResult(final ListenerStats stats)
                                    {
                                        // Callbacks may arrive off the main thread, so only the
                                        // bookkeeping happens here; dialog work is posted to
                                        // handler.
                                        metadataTask = null;
                                        pendingTrack = null;

                                        if (handler != null)
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // A null stats result posts nothing further.
                                                    if (stats != null && handler != null)
                                                        showTrackInfo(item, stats);
                                                }
                                            });
                                    }

                                    @Override
                                    public void onError(String html, int code)
                                    {
                                        metadataTask = null;
                                        pendingTrack = null;

                                        if (handler != null)
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(3);
                                                    showErrorAlertDialog(getString(R.string.shout7_error_cannot_find_7shout));
                                                }
                                            });

                                        // The error HTML is kept for hasNewHtml and saved in the
                                        // instance state.
                                        if (html != null)
                                            lastBadHtml = html;
                                    }
                                });

                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            ListenerStats stats = ListenerStats.empty();
                            showTrackInfo(item, stats);
                        }
                    }
                    else
                    {
                        this.pendingTrack = item;

                        // Shared by the asset and remote lookups. A null info posts the error
                        // alert, and a non-null info fills the dialog fields and opens dialog 2.
                        TrackInfoListener callback = new TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfo(final TrackInfo info)
                                {
                                    pendingTrack = null;
                                    metadataTask = null;

                                    if (info == null && handler != null)
                                        handler.post(
                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(3);
                                                    showErrorAlertDialog(getString(R.string.metadata_error_cannot_get_info));
                                                }
                                            });

                                    if (info != null && handler != null)
                                        handler.post(
                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(3);

                                                    // Missing artist, album and year become empty
                                                    // strings so onPrepareDialog hides those sections; a
                                                    // missing title falls back to the item title.
                                                    trackInfoTitle = info.hasTitle() ? info.title : item.title;
                                                    trackInfoArtist = info.hasArtist() ? info.artist : "";
                                                    trackInfoAlbum = info.hasAlbum() ? info.album : "";
                                                    trackInfoYear = info.hasYear() ? info.year : "";
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;

                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            });
                                }
                            };

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);

                            metadataTask = task;

                            try
                            {
                                String uri = item.uri;
                                // Asset paths are relative to the playlist folder. Example: uri
                                // "track.mp3" in folder "F" opens "F/track.mp3"; an empty folder
                                // leaves the uri unchanged.
                                String folder = playlist != null ? playlist.folder : "Audio571011/playlist_1010837_622020_571011";
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + uri;

                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ex)
                            {
                                // openFd failed, so the lookup never started; the state is cleared
                                // and the error alert posted as a failed lookup would.
                                ex.printStackTrace();

                                metadataTask = null;
                                this.pendingTrack = null;

                                if (handler != null)
                                    handler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);
                                                showErrorAlertDialog(getString(R.string.metadata_error_cannot_get_info));
                                            }
                                        });
                            }
                        }
                        else
                        {
                            // Any non-asset, non-live item is looked up by its uri.
                            RemoteInfoTask task = new RemoteInfoTask(callback);

                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null)
                    handler.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                                showErrorAlertDialog(getString(R.string.metadata_error_cannot_get_info));
                            }
                        });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettingsThenSet uses for the system write-settings
        // screen.
        if (requestCode == 50)
        {
            // With the permission now granted, the stored request continues to the
            // storage-permission step; without it the pending request is dropped.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon, or removed when sharing is
        // off.
        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for playlists that can be refreshed. A spinner requested
        // before the menu was built is shown now.
        if (refreshPending)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The menu item id carries the track position, and the group id selects the action. Groups 1
     * to 4 and 6 are the ones added in onCreateItemContextMenu. A case that breaks out of the switch
     * still reports the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Opens the progress dialog; its onPrepareDialog starts the info lookup for the
                // chosen track.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.source.isLive();
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }

                    return true;
                }

                case 1:
                {
                    // With write-settings access the sound is set right away; otherwise the user
                    // is asked first and the request continues in onActivityResult.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            setAsSoundWithPermission(1, position);
                        else
                            requestWriteSettingsThenSet(1, position);

                        return true;
                    }

                    break;
                }

                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            setAsSoundWithPermission(2, position);
                        else
                            requestWriteSettingsThenSet(2, position);

                        return true;
                    }

                    break;
                }

                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            setAsSoundWithPermission(3, position);
                        else
                            requestWriteSettingsThenSet(3, position);

                        return true;
                    }

                    break;
                }

                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                // The share text is the track's listening_to line; a zero-length
                                // result is replaced by the listening_to line for the default
                                // title.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0)
                                {
                                    String title = ResourceHelper.getTitle(this, defaultTextId);
                                    text = getString(R.string.listening_to, title);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                            return true;
                        }
                    }

                    break;
                }

                // Downloads the track and plays it when the download finishes. The play request
                // travels as a PendingIntent that the cache service fires later.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                        {
                            // Each PendingIntent gets its own IdGenerator code so that the load
                            // and play intents, and those of earlier selections, do not replace
                            // one another.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = audioItem.title;

                            // The play intent names the track index, the playlist id, the
                            // manager's action prefix and the title, and carries a PendingIntent
                            // that loads the saved playlist file.
                            Intent playIntent = new Intent("com.obrovio.cliff2020.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_ID", currentPlaylist.id);

                            String prefix = Audio571011_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if (itemTitle != null && !itemTitle.isEmpty())
                                playIntent.putExtra("com.obrovio.cliff2020.extra.TITLE", itemTitle);

                            Intent loadIntent = Audio571011_PlaylistManager.createLoadIntent(this, "Audio571011_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null)
                            {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true starts the service.
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.obrovio.cliff2020.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }

                    break;
                }

                // Download without playing, for cacheable non-live tracks only.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.obrovio.cliff2020.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }

                            return true;
                        }
                    }

                    break;
                }

                case 13:
                {
                    // Cancelling needs a bound cache service; without one the case falls to break.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }

                    break;
                }

                // Both groups simply play the chosen track.
                case 14:
                case 15:
                {
                    playTrack(position);

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    return true;
                }

                case 16:
                {
                    // Pause applies only when the service plays this playlist and the chosen
                    // position is its current track.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }

                    break;
                }

                // Stop follows the same current-track rule as pause.
                case 17:
                {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }

                    break;
                }

                // Restarts from the beginning. For the current track it seeks the service to 0 and
                // resets the cached position; for another track it resets only the cached
                // position, which needs a bound cache service.
                case 18:
                {
                    boolean refresh = false;

                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // Cache positions are keyed by getUri.
                            if (cacheService != null)
                                cacheService.setPosition(playlist.getUri(position), 0);

                            refresh = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setPosition(playlist.getUri(position), 0);
                            refresh = true;
                        }

                        // The list is redrawn so the reset position shows; without an adapter the
                        // case falls to break.
                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;
                }

                // A bound cache service deletes the file directly; otherwise a DELETE intent
                // starts the service.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }

                            Intent deleteIntent = new Intent("com.obrovio.cliff2020.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }

                    break;
                }

                // Groups not handled here go to the base class.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the ringtone, notification and alarm codes that
        // setAsSoundWithPermission passes with the storage permission request. A denial skips
        // setting the sound.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAsType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAsType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAsType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared on every outcome, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                ShuffleMode mode = resolveShuffleMode();

                // Marks the radio item that matches the stored shuffle mode; any mode other than
                // SEQUENTIAL checks "on".
                item = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode mode = resolveRepeatMode();

                // OFF is the default check, and the switch overrides it for ONE_TRACK and
                // ALL_TRACKS.
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean accepted = false;

        switch (item.getItemId())
        {
            // Repeat choices apply only when a playlist exists; otherwise accepted stays false and
            // the base class sees the item.
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    accepted = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    accepted = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    accepted = true;
                }

                break;
            }

            // Shuffle choices apply the mode but leave accepted false, so
            // super.onOptionsItemSelected also receives the item.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            // Stores the scroll position first, then asks the manager to rebuild the playlist; the
            // spinner runs until the EXPANDED or ERROR broadcast.
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                accepted = true;
                break;
            }

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                accepted = true;
                break;
            }

            case R.id.share:
            {
                String text = "";

                // The service's now-playing text is used unless it is empty or the no_track text.
                // For a remote item the uri follows after a space, and if there is no text the uri
                // stands alone.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            if (text.length() > 0)
                                text += " ";

                            text += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    // Without a playing service, the playlist's current item provides the text.
                    if (playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(audioItem);
                    }
                }

                // Falls back to the listening_to line for the default title.
                if (text.length() == 0)
                {
                    String title = ResourceHelper.getTitle(this, defaultTextId);
                    text = getString(R.string.listening_to, title);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                accepted = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                accepted = true;
                break;
            }
        }

        if (accepted)
            return true;

        return super.onOptionsItemSelected(item);
    }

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
                    // Play hands the activity's playlist to the service and starts its current
                    // index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist, prev and next go to the service;
                // otherwise only the local index moves and the list is redrawn without playback.
                if (isPlaylistActive())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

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
                if (isPlaylistActive())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(AdvanceReason.MANUAL);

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
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode, and
                // toasts the new state.
                ShuffleMode shuffleMode = resolveShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the stored mode.
                RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The item id carries the track position, which onContextItemSelected reads back, and the
        // group id selects the action. Invalid positions get no menu.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a device with telephony, per canSetRingtone.
            if (ringtoneEnabled && canSetRingtone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative indices, such as a click on no row, are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes trackIndex current and asks the service to play it. The local index changes even when
     * nothing plays, which happens when the adapter has no item at that index or the service is
     * not bound.
     */
    private void playTrack(int trackIndex)
{
    if (playlist != null)
        playlist.setCurrentIndex(trackIndex);

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
    // The item comes from the adapter, so an index outside its playlist yields null and no play
    // intent.
    if (item != null && audioService != null)
    {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);

        // Nulling the title view makes updatePlayerUi rewrite the title from the service's
        // now-playing text.
        trackTitleView = null;
        // If the binding was lost, the same intent is used to bind again; onServiceConnected then
        // refreshes the UI.
        if (!serviceBound)
        {
            serviceStartRequested = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updatePlayerUi();
        }
    }
}

    /**
     * Writes the scroll position, player state and current index to this activity's preferences;
     * refreshAdapter reads the scroll position back.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // pauses further.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate for most UI updates: true only when the service exists and holds a playlist with
     * the same identity as the activity's.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From Android M on, writing system settings needs the user's grant; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing manager
     * counts as able to set a ringtone.
     */
    private boolean canSetRingtone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml.
     */
    private boolean hasNewHtml(String uri)
{
    return (uri != null && !uri.equals(lastBadHtml));
}

    /**
     * True when the cache service maps path to a file that exists; a null or empty path, or no
     * bound cache service, gives false.
     */
    private boolean isDownloaded(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Sends the chosen track to SetRingtoneService as the given RingtoneManager type after
     * checking storage, playlist, index, live status and telephony; each failed check shows its
     * own toast.
     */
    private void setAudioAsType(int trackIndex, int type)
{
    // External storage must be mounted; describeType puts the sound kind into the message.
    String state = Environment.getExternalStorageState(); 
    if (!Environment.MEDIA_MOUNTED.equals(state))
    {
        String typeName = describeType(type);
        String message = getString(R.string.unable_to_set_no_external_storage, typeName);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return;
    }

    if (playlist == null)
    {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
    }

    AudioItem item = null;
    // An out-of-range index leaves item null and produces the could_not_get_selected_item toast.
    if (playlist.isValidIndex(trackIndex))
        item = playlist.getItem(trackIndex);

    if (item != null)
    {
        if (!item.source.isLive())
        {
            // Only the ringtone type needs telephony; notification and alarm sounds pass this
            // check.
            if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
                // The service receives the item, the playlist folder for resolving asset paths,
                // and the type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.obrovio.cliff2020.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.obrovio.cliff2020.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.obrovio.cliff2020.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
        else
        {
            String typeName = describeType(type);
            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    else
    {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon and stores the
     * mode under "REPEAT_MODE"; resolveRepeatMode reads it back.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so they get no toast; the indicator button passes a message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the icon
     * and stores the mode under "PLAYLIST_MODE". Switching to SHUFFLE reshuffles the local
     * playlist.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when it is missing from the local list or
            // hasSameTracks reports different tracks, so a copy with the same tracks is not
            // shuffled a second time.
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current drawable and switches only to the active tint.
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
     * OFF and unknown modes show the plain repeat icon with the inactive tint, ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS shows the plain icon with an active tint.
     */
    private void updateRepeatIcon(RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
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
                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(colorPrimary);
                    // The later setColorFilter call replaces the earlier one, so the icon ends up
                    // with primaryColor under SRC_IN.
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
     * The stored preference wins, with OFF as the default name. The playlist, the service and OFF
     * are consulted only when no preferences object is returned.
     */
    private RepeatMode resolveRepeatMode()
    {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as resolveRepeatMode: the stored "PLAYLIST_MODE" with SEQUENTIAL as default, then
     * the playlist, then the service, then SEQUENTIAL.
     */
    private ShuffleMode resolveShuffleMode()
    {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * A named file rather than the per-activity preferences, so the shuffle and repeat modes apply
     * to every instance that opens this name.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.obrovio.cliff2020.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Brings the seek bar, title, times and play/pause buttons in line with the service. When the
     * service is not playing this playlist, everything resets to a no-track display.
     */
    private void updatePlayerUi()
{
    // Looked up on every call because onStop nulls the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
        // The seek bar is enabled only for this playlist; its maximum is the service's duration,
        // in the same units that getPosition and TimeFormatter use.
        if (audioService != null && isPlaylistActive())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is rewritten when the view was dropped, when no status exists, or when
                // it still shows no_track, so an error or other status message is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    String time = TimeFormatter.format(currentPosition);
                    setTimeCurrent(time);
                }
                else
                {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }

                int duration = audioService.getDuration();
                // A duration of -1 means unknown and shows 0:00.
                String time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTimeTotal(time);

                // Starts the once-a-second position poll while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each call. Only user drags seek the service, and the
            // time text follows the drag.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistActive())
                                audioService.seekTo(progress);

                            setTimeCurrent(TimeFormatter.format(progress));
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

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Inactive state: the seek bar is disabled and zeroed, the title shows no_track,
            // blinking stops and the list is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}

    /**
     * Exactly one of play and pause is visible; pause shows only while the service plays this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isCurrentTrack = playing && isPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (isCurrentTrack)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isCurrentTrack)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the refresh item with an indeterminate progress view.
     */
    private void showRefreshSpinner()
{
    if (refreshMenuItem != null)
    {
        MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        progressPending = false;
    }
    else
    {
        // The menu item is not created yet; show the spinner once it is
        progressPending = true;
    }
}

    /**
     * Restores the refresh item's icon and cancels any deferred spinner request.
     */
    private void hideRefreshSpinner()
{
    if (refreshMenuItem != null)
        MenuItemCompat.setActionView(refreshMenuItem, null);
    progressPending = false;
}

    private void stopBlink()
    {
        if (blinkTask != null && timeCurrentView != null)
        {
            blinkTask.stop();
            // The text is forced visible so a blink cycle never leaves it hidden.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the text as statusText even when no title view is found, so the saved state and
     * later comparisons see it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeCurrent(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    private void setTimeTotal(String time)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    /**
     * Reuses one Toast instance, updating its text before each show; empty or null messages show
     * nothing.
     */
    private void showToast(String message)
    {
		if (message != null && message.length() > 0)
        {
	    	if (toast == null)
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

	    	if (toast != null)
	    	{
				toast.setText(message);
				toast.show();
	    	}
		}
	}

    /**
     * The same listener handles OK and Cancel and tells them apart by the button id it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to the foreground, an expandable playlist is refreshed according to the
        // manager's last status: EXPANDED triggers a new expansion and SAVED a load of the saved
        // file.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio571011_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(24 * 60 * 60 * 1000); // 24 hours in milliseconds
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays and save the
     * result to the JSON file. A track-less playlist carrying the owner and modes is placed in the
     * manager's current-playlist slot first.
     */
    private void expandPlaylist()
{
    Intent intent = new Intent("com.obrovio.cliff2020.Audio571011.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio571011_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio571011/playlist_1010837_622020_571011";
    builder.expandMode = ExpandMode.AUTOMATIC;
    builder.shuffleMode = resolveShuffleMode();
    builder.repeatMode = resolveRepeatMode();
    builder.ownerClassName = getClass().getName();

    Audio571011_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571011_track_files);
    intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571011_track_titles);
    intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571011_track_descriptions);
    intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571011_track_types);
    intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", "Audio571011_playlist.json");
    intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    // The spinner stays until PlaylistManagerReceiver sees EXPANDED or ERROR_EXPANDING.
    showRefreshSpinner();
}

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio571011_activity_title);
    }

    /**
     * Yields "audio_event".
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts.
     */
    private String describeType(int type)
    {
        String resultName;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resultName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resultName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                resultName = getString(R.string.alarm_sound);
                break;

            default:
                // Any other type throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return resultName;
    }

    // Aligns the freshly loaded playlist with the one the service is playing
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign newPlaylist to this.playlist first, so the equality check below
        // compares the service's list with the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist))
                {
                    // A service playing some other playlist is left untouched, and the method
                    // returns without handing newPlaylist over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int oldCurrentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item being
                    // played. Otherwise the item is searched in the new list, first as an item and
                    // then by uri.
                    if (oldCurrentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldCurrentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            // Example: the service plays uri U, which sat at index 5 in the old
                            // list and now sits at index 7; indexOf or indexOfUri returns 7, so
                            // the new list resumes at 7.
                            oldCurrentIndex = newPlaylist.indexOf(serviceItem);
                            if (oldCurrentIndex == -1)
                                oldCurrentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else
                        {
                            oldCurrentIndex = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves newPlaylist's own current index.
                    if (newPlaylist.isValidIndex(oldCurrentIndex))
                        newPlaylist.setCurrentIndex(oldCurrentIndex);
                }

                // The new playlist inherits the service's playback state so list rows show it.
                newPlaylist.playerState = audioService.getState();
            }

            // The service receives newPlaylist when it had none, or when its playlist matched this
            // one or the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reconciles the cache service's records for each track with the files on disk and with what
     * the service is playing, in the background. It returns whether any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads every field through it.
         */
        Audio571011 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean invalidated = false;

            if (playlist != null && activity.cacheService != null)
            {
                // Both flags are read once per run, so a change in storage or connectivity during
                // the loop only shows up on the next run.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean unmeteredNetworkAvailable = NetworkState.isDownloadAllowed();

                // With a service present, playback states are reconciled as well as disk state;
                // without one, only the disk checks run.
                if (activity.audioService != null)
                {
                    boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another playlist, an empty item stands in for the
                    // current one so no track here matches it.
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A flagged record keeps its flag only while the storage is available
                                // and its file exists. Without the storage it loses the flag even
                                // if the file is on disk, because downloaded needs both.
                                if (cacheItem.cached)
                                {
                                    boolean downloaded = storageAvailable && activity.isDownloaded(cacheItem.filePath);
                                    if (!downloaded)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        invalidated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    boolean downloaded = storageAvailable && activity.isDownloaded(cacheItem.filePath);
                                    if (downloaded)
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemState(uri, CacheState.NONE);

                                    invalidated = true;
                                }

                                CacheState state = cacheItem.state;
                                // Queued tracks are downloaded only when NetworkState allows
                                // downloads and the track is cacheable and not live.
                                if (unmeteredNetworkAvailable && state == CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                        activity.cacheService.download(item.uri);
                                }
                                else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playlistMatches || !itemIsCurrent))
                                {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // track in play is marked STOPPED.
                                    activity.cacheService.setItemState(uri, CacheState.STOPPED);
                                    invalidated = true;
                                }
                            }

                            // The track in play gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused.
                            if (playlistMatches && itemIsCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemState(uri, CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemState(uri, CacheState.PLAYING);

                                    invalidated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(uri, CacheState.PAUSED);
                                    invalidated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean downloaded = storageAvailable && activity.isDownloaded(cacheItem.filePath);
                                    if (!downloaded)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        invalidated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    boolean downloaded = storageAvailable && activity.isDownloaded(cacheItem.filePath);
                                    if (downloaded)
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheState.NONE);
                                    }

                                    invalidated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed, because this raw AsyncTask returns Object.
            return new Boolean(invalidated);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Cancellation or an unchanged cache skips the redraw.
            boolean invalidated = (Boolean) result;
            if (!isCancelled() && invalidated)
            {
                if (activity.recyclerView != null)
                {
			        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes and align the service; NOT_LOADED starts an expansion;
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.obrovio.cliff2020.Audio571011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Decided before the local playlist is replaced: the service takes the new list if it
            // has none or plays the old local one.
            boolean update = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio571011.this.playlist));
            Playlist playlist;
            ShuffleMode shuffleMode;
            RepeatMode repeatMode;

            repeatMode = resolveRepeatMode();
            shuffleMode = resolveShuffleMode();

            playlist = Audio571011_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
                // The stored preferences override whatever modes the loaded file carried.
                Audio571011.this.playlist = playlist;

                Audio571011.this.playlist.repeatMode = repeatMode;
                Audio571011.this.playlist.shuffleMode = shuffleMode;

                // Keeps the service's current track while it moves to the new list.
                syncServicePlaylist(Audio571011.this.playlist);

                refreshAdapter();

                updateShuffleIcon(resolveShuffleMode());
                updateRepeatIcon(resolveRepeatMode());

                // Writes the loaded playlist back to its file.
                savePlaylistFile();

                if (update)
                {
                    audioService.setPlaylist(Audio571011.this.playlist);
                    audioService.startPosition = 0;
                }

                updatePlayerUi();
                if (audioService != null)
                {
                    // Restarts blinking if the service is paused on the new playlist.
                    if (isPlaylistActive() && audioService.getState() == PlaybackState.Paused)
                    {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }

            }
        }
        else if ("com.obrovio.cliff2020.Audio571011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // No usable saved file, so the playlist is rebuilt from the resources.
            expandPlaylist();
        }
        else if ("com.obrovio.cliff2020.Audio571011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same installation as LOADED, but without saving, because the expansion intent asked
            // the manager to save, and without the UI and blink refresh.
            boolean update = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio571011.this.playlist));
            Playlist playlist;
            ShuffleMode shuffleMode;
            RepeatMode repeatMode;

            repeatMode = resolveRepeatMode();
            shuffleMode = resolveShuffleMode();

            playlist = Audio571011_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
                Audio571011.this.playlist = playlist;

                Audio571011.this.playlist.repeatMode = repeatMode;
                Audio571011.this.playlist.shuffleMode = shuffleMode;

                syncServicePlaylist(Audio571011.this.playlist);

                refreshAdapter();

                updateShuffleIcon(resolveShuffleMode());
                updateRepeatIcon(resolveRepeatMode());

                if (update)
                {
                    audioService.setPlaylist(Audio571011.this.playlist);
                    audioService.startPosition = 0;
                }
            }

            hideRefreshSpinner();
        }
        else if ("com.obrovio.cliff2020.Audio571011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if ("com.obrovio.cliff2020.Audio571011.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String status = intent.getStringExtra("com.obrovio.cliff2020.PlaylistManager.extra.STATUS");
            if (status != null)
            {
                // The status extra must be a PlaylistStatus name; valueOf throws otherwise. Only
                // the expanding error changes the UI.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                switch (playlistStatus)
                {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                }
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

        if ("com.obrovio.cliff2020.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("com.obrovio.cliff2020.SetRingtoneService.ERROR".equals(action))
        {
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
     * Turns AudioService broadcasts into UI updates. Every action is ignored unless the service
     * plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (!isPlaylistActive())
        {
            return;
        }

        if ("com.obrovio.cliff2020.broadcast.STATE_CHANGED".equals(action))
        {
            String state = intent.getStringExtra("com.obrovio.cliff2020.extra.STATE");
            intent.getIntExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
            // The state extra must name a PlaybackState constant.
            PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

            switch (playbackState)
            {
                case Stopped:
                {
                    // Stopped resets position and buttons and stops blinking.
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setTimeCurrent("0:00");

                    updatePlayPauseButtons(false);
                    stopBlink();

                    // A title other than no_track is blanked; no_track stays.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");

                    break;
                }

                // The pause button appears while the track prepares, and the title shows the
                // service's now-playing text.
                case Preparing:
                {
                    if (audioService != null)
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    updatePlayPauseButtons(true);
                    stopBlink();

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setTimeCurrent("0:00");
                    break;
                }

                // Playing refreshes the whole bar, which also restarts the position poll.
                case Playing:
                {
                    updatePlayerUi();
                    updatePlayPauseButtons(true);

                    stopBlink();
                    break;
                }

                // Paused keeps the position on screen and blinks the time.
                case Paused:
                {
                    updatePlayPauseButtons(false);

                    if (blinkTask != null)
                        blinkTask.start();

                    break;
                }
            }

            // Each state change redraws the list so row states follow.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        else if ("com.obrovio.cliff2020.broadcast.POSITION_CHANGED".equals(action))
        {
            if (seekBar != null)
            {
                // A missing position extra moves the bar to 0.
                int seekPos = intent.getIntExtra("com.obrovio.cliff2020.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPos);

                String position = TimeFormatter.format(seekPos);
                setTimeCurrent(position);
            }
        }
        else if ("com.obrovio.cliff2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            String nowPlayingText = intent.getStringExtra("com.obrovio.cliff2020.extra.NOW_PLAYING_TEXT");
            // Empty text shows no_track. When stopped, a non-no_track title is blanked rather than
            // showing stale text.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
            {
                nowPlayingText = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getState() == PlaybackState.Stopped)
            {
                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
            }

            setTrackTitle(nowPlayingText);
        }
        else if ("com.obrovio.cliff2020.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        else if ("com.obrovio.cliff2020.broadcast.ERROR".equals(action))
        {
            // Service errors replace the title with their message.
            String message = intent.getStringExtra("com.obrovio.cliff2020.extra.ERROR_MESSAGE");
            if (message != null)
            {
            setTrackTitle(message);
            }
        }
    }
}

    /**
     * Stores the pending request and asks whether to open the system write-settings screen.
     * Accepting continues in onActivityResult with request code 50; declining or cancelling clears
     * the pending values.
     */
    private void requestWriteSettingsThenSet(final int code, final int position)
{
    this.pendingRequestCode = code;
    pendingTrackIndex = position;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the write-settings page for this package.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obrovio.cliff2020"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, listener, cancelListener);
}

    /**
     * Second step before setting a sound: asks for the storage permission if it is missing, or
     * sets the sound right away. requestCode 1, 2 and 3 select ringtone, notification and alarm.
     */
    private void setAsSoundWithPermission(int requestCode, int position)
{
    this.pendingRequestCode = requestCode;
    pendingTrackIndex = position;

    // Without the permission the request goes to the system, with an explanation dialog first if
    // Android asks for one; the answer arrives in onRequestPermissionsResult with the same code.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
        {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored pendingRequestCode as the permission request
                                // code, which keeps the 1, 2 or 3 mapping.
                                ActivityCompat.requestPermissions(
                                    Audio571011.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingRequestCode);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

            String message = getString(R.string.file_save_permission_request);
            showConfirmDialog(message, listener, cancelListener);
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
    }
    else
    {
        // Permission already granted: the sound is set now and the pending request is cleared.
        switch (requestCode)
        {
            case 1:
            {
                setAudioAsType(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                setAudioAsType(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                setAudioAsType(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
}

    /**
     * Builds the listening_to line as "title (album, artist, year)", leaving out empty parts and
     * the parentheses when all three are empty. Example: title T, artist R, year Y gives "T (R,
     * Y)".
     */
    private String buildNowPlayingText(AudioItem item)
{
    String nowPlayingText = "";

    if (item != null)
    {
        String title = item.title;
        if (title != null && title.length() > 0)
        {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear)
            {
                title += " (";

                if (hasAlbum)
                {
                    title += album;

                    if (hasArtist)
                        title += ", " + artist;

                    if (hasYear)
                        title += ", " + year;
                }
                else if (hasArtist)
                {
                    title += artist;

                    if (hasYear)
                        title += ", " + year;
                }
                else if (hasYear)
                {
                    title += year;
                }

                title += ")";
            }

            nowPlayingText = title;
            // Remote items get their uri after a space, such as "T (R, Y) <uri>".
            if (item.isRemote())
            {
                if (nowPlayingText.length() > 0)
                    nowPlayingText += " ";

                nowPlayingText += item.uri;
            }
        }
        else
        {
            // Without a title the uri alone is used; with neither, the line is formatted with an
            // empty string.
            String uri = item.uri;
            if (uri != null && uri.length() > 0)
                nowPlayingText = item.uri;
        }
    }

    return getString(R.string.listening_to, nowPlayingText);
}

    /**
     * Fills the info dialog for a live stream from listener stats and shows it. The work is posted
     * to handler because callers may run on a task's callback thread.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats)
{
    metadataTask = null;
    pendingTrack = null;
    if (handler != null)
        handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcast = "";
                    // An empty result, compared by reference with ListenerStats.empty(), shows
                    // only the item title and no stats section.
                    if (stats != null && stats != ListenerStats.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        // A current song title is placed two line breaks below the station title.
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;

                        // The stats section has five lines: online status, current and unique
                        // listeners, peak, maximum and bitrate.
                        shoutcast += getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        shoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator;
                        shoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator;
                        shoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners) + separator;
                        shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Live streams have no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
}

    /**
     * Used by TrackInfoLoadedListener and TrackInfoResetRunnable: clears the pending lookup, as
     * showTrackInfo does first.
     */
    void clearTrackInfoLoading()
    {
        metadataTask = null;
        pendingTrack = null;
    }

    /**
     * The info dialog opens scrolled to the top.
     */
    void refreshTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to prepare before the info dialog is shown.
     */
    void prepareTrackInfoView()
    {
    }

    /**
     * Item whose info lookup is pending; it is non-null while dialog 3 works and is saved as a
     * parcelable.
     */
    AudioItem pendingTrack;
    private View trackInfoView;
    /**
     * Running info lookup, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Vertical scroll offset of the info dialog, saved and restored so a recreated dialog reopens
     * at the same place.
     */
    int trackInfoScrollY;
    /**
     * Contents of info dialog 2. Each is saved in the instance state, and the empty ones hide
     * their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 should be shown; it also drops the playlist load's age limit to 0 during
     * onCreate.
     */
    boolean showingTrackInfo;
    /**
     * String resource id of the default title, or -1 until onCreate resolves it.
     */
    int defaultTextId = -1;
    /**
     * Code 1, 2 or 3 and the track position of a sound request waiting for a permission, or -1
     * when none is waiting. They carry the request across dialogs, the settings screen and
     * permission callbacks.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Switches for the ringtone, notification, alarm and share entries in the context menu and
     * their handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Created with the activity, so posted runnables run on the main thread, where dialogs and
     * views may be touched.
     */
    private final Handler handler = new Handler();
}
