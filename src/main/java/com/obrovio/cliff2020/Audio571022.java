/*
 * Runs a screen that lists a playlist of audio tracks and drives a bound AudioService by sending
 * it intents for play, pause, stop, previous and next. The playlist is either built straight from
 * resource arrays or loaded and expanded by Audio571022_PlaylistManager, whose local broadcasts
 * replace the activity's playlist and hand it to the service. Broadcasts from AudioService update
 * the seek bar, time labels, title and play/pause buttons, but only while the service holds this
 * playlist. Shuffle and repeat modes are stored in shared preferences and copied into both the
 * local and the service playlist. Context menu items set a track as a ringtone, notification or
 * alarm sound after permission checks, share it, manage its cached download, or open a track info
 * dialog that background tasks fill.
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
 * A simple audio-playing activity.
 */
public class Audio571022 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Context menu groups; the first three double as permission request codes.
	private static final int GROUP_RINGTONE = 1;
	/**
	 * Each request code is reused as the key that onRequestPermissionsResult switches on, so these
	 * three values must stay distinct from other codes passed to requestPermissions.
	 */
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	/**
	 * GROUP_DETAILS is tested before the switch in onContextItemSelected, so it never reaches a
	 * switch case; it opens the progress dialog that starts the track info lookup.
	 */
	private static final int GROUP_DETAILS = 6;
	/**
	 * Groups 11 to 19 are also handled in onContextItemSelected; like the groups above, each reads
	 * the menu item's id as the playlist track index.
	 */
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_RESUME = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESTART = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. Showing
	 * DIALOG_GETTING_TRACK_INFO starts the lookup in onPrepareDialog, and DIALOG_TRACK_INFO then
	 * shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Resource id of the fallback title used in share text. -1 means not yet resolved; onCreate
	 * fills it in from ResourceHelper.
	 */
	int defaultTextId = -1;
	/**
	 * When true, onCreateOptionsMenu keeps the share action and pins it to the toolbar; otherwise
	 * it removes that item.
	 */
	private boolean showShareAction = true;

	/**
	 * needRefresh keeps the refresh action in the options menu and is set only for expandable
	 * playlists. refreshAnimating records a spinner request made before the menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean needRefresh;
	private boolean refreshAnimating;
	private MenuItem refreshMenuItem;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in each onPause.
	 */
	private boolean retainedForConfig;
	/**
	 * Each flag both adds its context menu item in onCreateItemContextMenu and is checked again
	 * when that item is selected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True when the track arrays must be expanded by the playlist manager. The playlist is then
	 * loaded from, and saved to, Audio571022_playlist.json, and this flag is kept in the saved
	 * instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Info dialog state is kept in fields and in the saved state, so onPrepareDialog can refill a
	 * dialog that is recreated after a configuration change. An empty string hides its section.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A non-null pendingItem means onPrepareDialog for the progress dialog must start a lookup for
	 * this item. pendingTask holds the running lookup so it can be cancelled from the dialog or in
	 * onDestroy.
	 */
	AudioItem pendingItem;
	private boolean cacheBound;
	TrackInfoTask pendingTask;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * Uri of the last live stream whose statistics lookup returned null; hasNewHtml compares
	 * against it so that stream is not queried again. Declared volatile, so a write from any
	 * thread is visible to later reads.
	 */
	volatile String lastBadHtml;

	/**
	 * The activity's own playlist. playerConnection may replace it with the service's instance
	 * when both hold the same playlist; changes made through either reference then affect the same
	 * object.
	 */
	private Playlist playlist;
	private AudioCacheListener cacheStatusListener;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, with -1 meaning none.
	 * It is played as soon as both the playlist and the service are available, in
	 * onServiceConnected or refreshPlaylistAdapter. autoPlayPending asks for track 0 in the same
	 * way.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * bindRequested is set when bindService is called, before the connection arrives. This keeps
	 * onStart from binding twice and lets onStop unbind even if the connection never completed.
	 */
	private boolean playerBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	/**
	 * Visibility that the next blink tick applies to the elapsed time; it flips on every tick.
	 */
	private boolean blinkVisible = false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Receives the bound AudioService. On connect it refreshes the controls, then reconciles
	 * playlists: if the service already holds the same non-empty playlist, the activity adopts the
	 * service's object; if the service has none or an empty one, the activity's playlist is handed
	 * over. A different non-empty service playlist is left alone. Any pending autoplay then
	 * starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			playerBound = true;
			updatePlaybackUi();
			// A playlist that is already paused in the service makes the elapsed time blink, just
			// as a Paused broadcast would.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// In this class a reset of startPosition to 0 and of autoplay to false
						// goes with each hand-over of a playlist to the service.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// The track from the intent takes priority over autoPlayPending, and both are
				// cleared so autoplay runs once. While playlist is still null this block is
				// skipped, and refreshPlaylistAdapter handles autoplay once loading finishes.
				if(autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only playerBound is cleared here; audioService keeps its reference until onDestroy
			// sets it to null.
			playerBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it stores the service and asks it to set its
	 * current file and preload its cache file. On disconnect it also drops the cache status
	 * listener.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadCache("Audio571022_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStatusListener = null;
		}
	};

	// Toggles the current time display while playback is paused.
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// currentTimeView is set only after setCurrentTimeText has run, so ticks before that
			// change nothing.
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * statusText is updated even when the view is not found, so the title still reaches the saved
	 * state. The view is looked up lazily because onStop and playTrackAt clear trackTitleView.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	/**
	 * Looks up the elapsed time label lazily and keeps it in currentTimeView, which the blinker
	 * and stopBlinking also use.
	 */
	private void setCurrentTimeText(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	/**
	 * onColor tints active controls and offColor tints inactive mode indicators. applyThemeColors
	 * recomputes both from the toolbar theme or from a palette swatch.
	 */
	private int toolbarColor;
	private int onColor = 0xdfffffff;
	private int offColor = 0xdfffffff;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * A swatch of -1 means the toolbar theme's foreground color is used, and the previous onColor
	 * is kept if the theme attribute resolves to 0; any other value is used as given. offColor
	 * then comes from the theme's inactive color for onColor, or equals onColor when there is no
	 * theme. Transport buttons and texts get onColor, while shuffle and repeat start with offColor
	 * until their update methods recolor them.
	 */
	private void applyThemeColors(int swatchColor) {
		ImageView view = null;
		TextView textView = null;
		
		if(swatchColor == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(resId != 0) {
				onColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, resId));
	        }
		} else {
			onColor = swatchColor;
		}
		
		offColor = onColor;
		
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(resId != 0) {
			offColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, resId), onColor);
		}
		
		view = (ImageView) findViewById(R.id.play);
		if(view != null) {
			view.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if(view != null) {
			view.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(onColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(onColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if(view != null) {
			view.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if(view != null) {
			view.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if(view != null) {
			view.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if(view != null) {
			view.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(onColor);
		}
	}
	
	/**
	 * Created while the activity is constructed, so it posts to the main looper. The track info
	 * callbacks use it to run dialog work there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service: it copies the position into the seek bar and the elapsed text, and
	 * reposts itself after 1000 ms only while the service reports playing, so the loop ends by
	 * itself on pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if(audioService == null) {
				return;
			}
			if(seekBar == null) {
				return;
			}
			
			int position = audioService.getPosition();
			if(position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if(audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Looks up the total time label lazily and sets its text when found.
	 */
	private void setTotalTimeText(String time) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Builds the "listening to" text used for sharing. With a title, any non-empty artist, album
	 * and year are appended in parentheses, separated by commas in that order, and a remote item
	 * adds its uri after a space. Without a title the uri is used. Example: title Song, no artist,
	 * album A, year 1999 gives Song (A, 1999).
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if(hasArtist) {
						details = details + artist;
						if(hasAlbum) {
							details = details + ", " + album;
						}
						if(hasYear) {
							details = details + ", " + year;
						}
					} else if(!hasAlbum) {
						if(hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if(hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// The title is non-empty in this branch, so the ternary always adds the space
				// before the uri.
				if(item.isRemote()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// A null item, or one with neither title nor uri, formats the resource with an empty
		// string.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Applies the mode to the activity's playlist and, separately, to the service's playlist,
	 * reshuffling each one when switching to SHUFFLE. The service playlist is reshuffled only when
	 * there is no local playlist or hasSameTracks reports a difference. The mode is stored under
	 * PLAYLIST_MODE, which getShuffleMode reads back, and an optional toast confirms the change.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if(playlist != null) {
					if(!audioServicePlaylist.hasSameTracks(playlist)) {
						audioServicePlaylist.shuffle();
					}
				} else {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = getSettingsPrefs();
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the value is on disk before the toast is shown.
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE changes only the tint, to onColor, and keeps whatever drawable is set; every other
	 * mode resets the drawable and tints it with offColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			switch(shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Repeat mode reaches the service through its setter and the local playlist as a plain field,
	 * then is stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = getSettingsPrefs();
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF both use the plain repeat
	 * drawable and differ only in tint. In ALL_TRACKS the second setColorFilter replaces the
	 * first, so onColor is what shows.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			switch(repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Redraws both indicators from the stored modes, not from the playlist fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Mode settings use a fixed preferences file name, while listIndex and player state go to
	 * getPreferences, whose file belongs to this activity.
	 */
	private SharedPreferences getSettingsPrefs() {
		return getSharedPreferences("com.obrovio.cliff2020.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default, so while preferences are available the result is
	 * never null, and the playlist and service fallbacks run only if getSharedPreferences returns
	 * null. valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSettingsPrefs();
		Playlist.RepeatMode repeatMode = null;
		if(prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(repeatMode == null) {
			if(playlist != null) {
				return playlist.repeatMode;
			}
			if(audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getSettingsPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if(prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(shuffleMode == null) {
			if(playlist != null) {
				return playlist.shuffleMode;
			}
			if(audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Replaces the refresh action with an indeterminate progress view. If the menu item doesn't
	 * exist yet, refreshAnimating records the request and onCreateOptionsMenu replays it.
	 */
	private void startRefreshing() {
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Restores the plain refresh action and clears any recorded request for a spinner.
	 */
	private void stopRefreshing() {
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshAnimating = false;
	}

	private void startBlinking() {
		if(blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Stops the blinker only once the time label is known, and makes the label visible whatever
	 * state the last tick left it in.
	 */
	private void stopBlinking() {
		if(blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the seek bar and elapsed text back to zero, looking the bar up if onStop cleared it.
	 */
	private void resetProgress() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True for a non-null uri other than the last stream whose lookup failed; null never counts as
	 * new.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Resolves the cache path through the cache service and checks that the file exists on disk.
	 * It returns false when the service is missing or the path is null or empty.
	 */
	private boolean isCachedFileExisting(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Creates the adapter on first use, with this activity as click and context menu listener, or
	 * hands the playlist to the existing one. It then restores the saved scroll position and runs
	 * any pending autoplay. Autoplay starts only when the service is stopped, or paused on a
	 * different playlist, so a track already playing or paused here is not interrupted; the
	 * request is cleared either way.
	 */
	private void refreshPlaylistAdapter() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio571022));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// listIndex is written by savePlaybackState; it is 0 when nothing has been saved.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if(settings != null) {
			final int listIndex = settings.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Without a playlist or service nothing is cleared, so the autoplay request waits for
		// onServiceConnected.
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if(autoPlayPending) {
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	} 

	// Hands the given playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// Both callers pass playlist itself, so this equality test compares the service's
			// playlist with the new one. When they differ but isSameAs matches, the current track
			// is carried over. A service playlist that doesn't match at all returns early and is
			// not replaced. The player state is copied whenever the service has a playlist.
			if(servicePlaylist != null) {
				Playlist.prepare();
				if(!servicePlaylist.isEqualTo(playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service index is 3, but the item there is no longer the
					// service's current item, so that item is looked up in newPlaylist by
					// identity, then by uri; if it is found at 5, index 5 is set. A result of -1
					// or out of range leaves newPlaylist's index unchanged.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Group and track waiting for a permission answer; the group is GROUP_RINGTONE,
	 * GROUP_NOTIFICATION or GROUP_ALARM, and -1 means none. Both are cleared on denial, on cancel,
	 * or after the action runs.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	
	/**
	 * Checks everything before handing the work to SetRingtoneService: external storage must be
	 * mounted, the playlist and track must exist, live streams are refused, and a ringtone needs
	 * telephony. The service receives the item, the playlist folder and the RingtoneManager type;
	 * SetRingtoneReceiver is registered for its result broadcasts.
	 */
	private void setRingtone(int track, int type) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				final AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
				if(item != null) {
					if(item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.obrovio.cliff2020.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.obrovio.cliff2020.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.obrovio.cliff2020.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws, so callers must pass
	 * one of these three constants.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch(type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Second permission stage, after write-settings: the file write needs WRITE_EXTERNAL_STORAGE.
	 * When it is missing, the group number becomes the request code, optionally after a rationale
	 * dialog, and onRequestPermissionsResult maps it back. When it is granted, the group maps
	 * straight to a type and the pending fields are cleared. Example: GROUP_ALARM, which is 3,
	 * becomes TYPE_ALARM.
	 */
	private void setAudioAsType(int type, int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio571022.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
				return;
			}
		} else {
			// A group other than the three sound groups matches no case, and only the pending
			// fields are cleared.
			switch(type) {
				case GROUP_RINGTONE:
					setRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case GROUP_NOTIFICATION:
					setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case GROUP_ALARM:
					setRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	/**
	 * Asks the user to open the system screen that grants this package write-settings access. The
	 * answer returns through onActivityResult with WRITE_SETTINGS_REQUEST, which checks again and
	 * continues with the stored group and track.
	 */
	private void requestWriteSettingsPermission(int type, int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionsIntent.setData(Uri.parse("package:com.obrovio.cliff2020"));
						startActivityForResult(permissionsIntent, WRITE_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Lower-casing the literal gives audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
	 * that track.
	 */
	@Override
	public final void onItemClick(int position) {
		if(position < 0) {
			return;
		}
		
		// Start playing 
		playTrackAt(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item's id is the track position, which onContextItemSelected reads back as the track
	 * number, and the group selects the action. Track info is offered only for a non-null item,
	 * the ringtone entry only on devices with telephony, and an invalid position adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_DETAILS, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneMenuEnabled && hasTelephony()) {
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled) {
				menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled) {
				menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Id -1 is not a track item, so the superclass handles it. Every handled group consumes the
	 * selection even when nothing could be done. Ringtone, notification, alarm and share break out
	 * of the switch only when disabled or, for share, when no intent was built, and then reach the
	 * final return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackNumber = item.getItemId();
		if(trackNumber == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if(groupId == GROUP_DETAILS) {
			if(playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackNumber);
				if(audioItem != null) {
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch(groupId) {
			case GROUP_RINGTONE:
				if(ringtoneMenuEnabled) {
					// Write-settings is checked first; setAudioAsType then checks storage
					// permission, so a sound can need two separate grants.
					if(canWriteSettings()) {
						setAudioAsType(GROUP_RINGTONE, trackNumber);
					} else {
						requestWriteSettingsPermission(GROUP_RINGTONE, trackNumber);
					}
					return true;
				}
				break;
			case GROUP_NOTIFICATION:
				if(notificationMenuEnabled) {
					if(canWriteSettings()) {
						setAudioAsType(GROUP_NOTIFICATION, trackNumber);
					} else {
						requestWriteSettingsPermission(GROUP_NOTIFICATION, trackNumber);
					}
					return true;
				}
				break;
			case GROUP_ALARM:
				if(alarmMenuEnabled) {
					if(canWriteSettings()) {
						setAudioAsType(GROUP_ALARM, trackNumber);
					} else {
						requestWriteSettingsPermission(GROUP_ALARM, trackNumber);
					}
					return true;
				}
				break;
			case GROUP_SHARE:
				if(shareMenuEnabled) {
					Intent sendMessageIntent = null;
					if(playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackNumber);
						if(audioItem != null) {
							// The default title is used only if the formatted description comes
							// back empty.
							String shareText = describeItem(audioItem);
							if(shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ResourceHelper.getTitle(this, defaultTextId));
							}
							sendMessageIntent = new Intent(Intent.ACTION_SEND);
							sendMessageIntent.setType("text/plain");
							sendMessageIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(sendMessageIntent != null) {
						startActivity(sendMessageIntent);
						return true;
					}
				}
				break;
			// Wraps a PLAY intent for AudioService, and a playlist load intent, in PendingIntents
			// and passes them to the cache service's downloadFile call. Each PendingIntent gets
			// its own request code from IdGenerator, so it does not match an earlier one with the
			// same intent. Without a bound cache service, the same request goes out as a DOWNLOAD
			// intent with AUTOPLAY true.
			case GROUP_DOWNLOAD_AND_PLAY:
				if(playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackNumber);
					if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						int requestCode = IdGenerator.next();
						String title = audioItem.title;
						Intent play = new Intent("com.obrovio.cliff2020.audio.action.PLAY", null, this, AudioService.class);
						play.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", trackNumber);
						play.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
						if(playlist != null) {
							play.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_ID", playlist.id);
						}
						play.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_MANAGER_PREFIX", Audio571022_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty()) {
							play.putExtra("com.obrovio.cliff2020.extra.TITLE", title);
						}
						Intent loadIntent = Audio571022_PlaylistManager.createLoadIntent(this, "Audio571022_playlist.json");
						play.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, play, 0);
						if(autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if(audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent download = new Intent("com.obrovio.cliff2020.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.obrovio.cliff2020.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY", true);
							download.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(download);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// Download only: nothing starts playback afterwards. Live streams and items that
			// cannot be cached are skipped silently.
			case GROUP_DOWNLOAD:
				if(playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackNumber);
					if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						if(audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent download = new Intent("com.obrovio.cliff2020.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.obrovio.cliff2020.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY", false);
							startService(download);
						}
					}
				}
				return true;
			// Acts only while the cache service is bound; download and delete fall back to intents
			// instead.
			case GROUP_CANCEL_DOWNLOAD:
				if(playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(trackNumber);
					if(audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			// Play and resume both go through playTrackAt, which restarts the service on that
			// track.
			case GROUP_PLAY:
			case GROUP_RESUME:
				playTrackAt(trackNumber);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the track is current in the playlist the service is
			// playing, and the command is sent to the service's own class as an intent.
			case GROUP_PAUSE:
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackNumber)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			case GROUP_STOP:
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackNumber)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			// If the track is current in the service, playback seeks to 0 and the cached resume
			// position is reset. For any other track only the cached position is reset, which
			// needs the cache service. The list is redrawn when anything changed.
			case GROUP_RESTART:
				if(audioService != null && playlist != null) {
					boolean changed = false;
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackNumber)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUri(trackNumber), 0);
						}
						changed = true;
					} else if(audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUri(trackNumber), 0);
						changed = true;
					}
					if(changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Removes the cached copy through the bound service, or through a DELETE intent when
			// it is not bound.
			case GROUP_DELETE:
				if(playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackNumber);
					if(audioItem != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent delete = new Intent("com.obrovio.cliff2020.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.obrovio.cliff2020.extra.FROM_URI", audioItem.uri);
							startService(delete);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the controls, restores the saved state, then chooses where the playlist comes from.
	 * If the manager is already loading or expanding, the activity only waits for its broadcast.
	 * Otherwise an expandable playlist is loaded from the saved JSON with a one-day maximum age
	 * (86400000 ms), or 0 when the info dialog is being restored; a non-expandable one is built
	 * directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio571022_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of the stub's
			// id.
			musicControlsStub.setInflatedId(View.NO_ID);
			if(musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells the RecyclerView that content changes do not change its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(defaultTextId == -1) {
			defaultTextId = ResourceHelper.getDefaultTitleId(this);
		}

		// True when the info dialog was showing or a lookup was under way; it only chooses the
		// maximum cache age passed to loadPlaylist.
		boolean trackInfoWanted;
		if(savedInstanceState != null) {
			trackInfoWanted = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoWanted;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) {
				trackInfoWanted = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			// Restoring refreshAnimating lets onCreateOptionsMenu start the spinner again once the
			// menu exists.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoWanted = false;
		}

		Intent intent = getIntent();
		if(intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		// Only the intent's track can trigger autoplay on creation.
		autoPlayPending = false;

		if(!Audio571022_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio571022_track_types, R.array.Audio571022_track_files);
			if(playlistExpandable) {
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !trackInfoWanted ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio571022/playlist_1010837_622020_571022";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio571022_track_files, R.array.Audio571022_track_titles, R.array.Audio571022_track_descriptions, R.array.Audio571022_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Manager busy: expandability is computed here only on a fresh start, since otherwise
			// it was restored above. The spinner shows only during expansion, not during a plain
			// load.
			if(savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio571022_track_types, R.array.Audio571022_track_files);
			}
			if(Audio571022_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}
		// -1 selects the theme's foreground color until onToolbarSwatchReady delivers a swatch.
		applyThemeColors(-1);
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged. The icon color goes to
	 * applyThemeColors, where -1 again means the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
		if(swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(iconColor);
	}

	/**
	 * The body is empty and doesn't call super, so nothing runs when the user leaves.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
        // Loads the content ad again into the same layout as onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Saves the list position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackState();

		retainedForConfig = false;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is, together with the playlist's player
	 * state name and current index, in this activity's private preferences. refreshPlaylistAdapter
	 * reads listIndex back.
	 */
	private void savePlaybackState() {
		if(layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null) {
					editor.putInt("listIndex", listIndex);
					
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service's playlist matches this one by isSameAs, whatever the playback state.
	 * Many UI updates and both receivers depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * When coming back from stopped, an expandable playlist is refreshed according to the
	 * manager's stored status: EXPANDED starts a new expansion and SAVED reloads the file with a
	 * one-day maximum age. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if(playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio571022_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the info dialog fields, the failed-stream uri and the playlist flags. The dialog's
	 * scroll offset is saved only while it is showing; otherwise the key is missing and restores
	 * as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService with BIND_AUTO_CREATE and registers three local receivers: playback
	 * events, ringtone results and playlist manager results. Each receiver is created only when
	 * absent, matching its removal in onStop. updatePlaybackUi runs before the binding completes,
	 * using whatever audioService reference remains, and onServiceConnected refreshes the UI
	 * again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if(!playerBound && !bindRequested) {
			bindRequested = true;
			// The START action and PLAYER_TYPE 0 travel with the bind intent.
			Intent startIntent = new Intent("com.obrovio.cliff2020.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.obrovio.cliff2020.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.obrovio.cliff2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.obrovio.cliff2020.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.obrovio.cliff2020.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.obrovio.cliff2020.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.obrovio.cliff2020.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.obrovio.cliff2020.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.obrovio.cliff2020.Audio571022.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.obrovio.cliff2020.Audio571022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.obrovio.cliff2020.Audio571022.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.obrovio.cliff2020.Audio571022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.obrovio.cliff2020.Audio571022.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}
	
	/**
	 * Looks up the seek bar again on each call. When the service is playing this playlist and has
	 * a track, the bar's max becomes the duration and both time texts come from the service, and
	 * polling restarts while it plays. Otherwise every control returns to an idle state with the
	 * no_track title and the list is redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if(seekBar != null) {
			if(audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// trackTitleView is null after onStop or playTrackAt, which forces the
					// service's now-playing text into the title.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					} 
				} else {
					seekBar.setProgress(0);
				}

				// Installed again on every call. A drag by the user seeks the service only while
				// it plays this playlist, but the elapsed text follows the thumb whenever the
				// service is known.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Play and pause get opposite visibility; pause shows only when the caller reports playing and
	 * the service also holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying &= isPlayingThisPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The intent carries only the file name, so the playlist object reaches the manager through
	 * the static setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent save = new Intent("com.obrovio.cliff2020.Audio571022.PlaylistManager.action.SAVE", null, this, Audio571022_PlaylistManager.class);
		save.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", "Audio571022_playlist.json");
		Audio571022_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saved on stop only when the playlist is expandable, unless the manager is saving or
		// expanding (expanding saves by itself).
		if(playlistExpandable && !Audio571022_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Teardown mirrors onStart: the cache sync is cancelled, the player is unbound even if the
		// connection is still pending, and the three receivers are unregistered.
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(playerBound || bindRequested) {
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}

		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cleared so that setTrackTitle and updatePlaybackUi look these views up again after a
		// restart.
		trackTitleView = null;
		seekBar = null;

		stopBlinking();
		stopRefreshing();
	}

	/**
	 * Cancels any info lookup with interruption allowed, and drops the service reference before
	 * the superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
	 * Previous and next go to the service only while it plays this playlist; otherwise they move
	 * the local index and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			final int id = v.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					play.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					play.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
					startService(play);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
			} else if(id == R.id.prev) {
				if(isPlayingThisPlaylist()) {
					Intent prev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prev);
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(next);
				} else if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				switch(getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes
	 * PlaylistManagerReceiver call expandPlaylist.
	 */
	private void loadPlaylist(long cacheMaxAge) {
		Intent load = new Intent("com.obrovio.cliff2020.Audio571022.PlaylistManager.action.LOAD", null, this, Audio571022_PlaylistManager.class);
		load.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", "Audio571022_playlist.json");
		load.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAge);
		startService(load);
	}
	
	/**
	 * Gives the manager a playlist built without adding the resource tracks, carrying the current
	 * modes and owner class, then has it expand the four resource arrays and save the result to
	 * the JSON file. PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING, stops the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.obrovio.cliff2020.Audio571022.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio571022_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio571022/playlist_1010837_622020_571022";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio571022_PlaylistManager.setCurrentPlaylist(builder.build());
		expand.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571022_track_files);
		expand.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571022_track_titles);
		expand.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571022_track_descriptions);
		expand.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571022_track_types);
		expand.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", "Audio571022_playlist.json");
		expand.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		startRefreshing();
	}

	/**
	 * Moves the local current index first, then plays only if the adapter has an item at that
	 * position and the service reference exists. If the binding isn't live, the PLAY intent is
	 * also used to bind and onServiceConnected refreshes the UI; otherwise the UI is refreshed at
	 * once.
	 */
	private void playTrackAt(int position) {
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", position);
			startService(play);

			// Clearing the cached view makes updatePlaybackUi take the new track's now-playing
			// text.
			trackTitleView = null;

			if(!playerBound) {
				bindRequested = true;
				bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Finishes a live stream lookup. It clears the pending lookup immediately, then does the
	 * dialog work on the handler's main thread: it removes the spinner and fills the fields.
	 * Artist, album and year are always empty for streams, and the listener section is empty and
	 * hidden unless statistics arrived.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats result) {
		pendingTask = null;
		
		pendingItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Empty statistics are recognised by identity with ListenerStats.empty(). A
					// nonzero online field shows as online.
					if(result != null && result != ListenerStats.empty()) {
						String newLine = System.getProperty("line.separator");

						// Example: item title Radio and song title Tune give Radio, a blank line,
						// then Tune. An empty song title leaves just the item title.
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title;
						
						// Five lines: online or offline, current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";

					trackInfoAlbum = "";

					trackInfoYear = "";

					trackInfoDescription = item.description;

					// A new result always opens at the top, unlike a restored dialog.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Tag result for asset and remote files. Like showTrackInfo, it clears the pending lookup,
	 * then on the main thread removes the spinner, copies the tag fields and shows the info dialog
	 * without a listener section.
	 */
	private void showTrackTags(final AudioItem item, final TrackInfo tags) {
		pendingTask = null;

		pendingItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Without tags, the title falls back to the item's own title, and artist,
					// album and year stay empty, so their sections are hidden. The item's title is
					// also used when the tags have no title.
					if(tags != null) {
						trackInfoTitle = tags.hasTitle() ? tags.title : item.title;
						trackInfoArtist = tags.artist;
						trackInfoAlbum = tags.album;
						trackInfoYear = tags.year;
					} else {
						trackInfoTitle = item.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
					}
					trackInfoShoutcast = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Used by Audio571022TrackInfoLoadedListener and Audio571022ShowTrackInfoRunnable: clears the
	 * pending lookup, as showTrackInfo does first.
	 */
	void clearTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * The info dialog opens scrolled to the top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing to prepare before the info dialog is shown.
	 */
	void prepareTrackInfoDialog() {
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog. The info layout is
	 * kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach its views.
	 * Closing the info dialog by OK or by cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
			case DIALOG_TRACK_INFO: 
				{
					LayoutInflater factory = LayoutInflater.from(this);
					trackInfoView = factory.inflate(R.layout.audio_track_info, null);

					dialog = new AlertDialog.Builder(this)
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
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				{
					ProgressDialog progress = new ProgressDialog(this);
					progress.setMessage(getString(R.string.getting_track_info));
					progress.setIndeterminate(true);
					progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cleanup runs only while a lookup is active. Removing the dialog
							// makes the next request build a fresh one.
							if(pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}});
					dialog = progress;
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs before every show, so it both refreshes the info dialog and starts lookups. In the info
	 * dialog each of the artist, album, year, listener and description sections is shown only with
	 * non-empty text. The title falls back to track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if(id == DIALOG_TRACK_INFO) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, and it is restored only
						// when a description is present.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == DIALOG_GETTING_TRACK_INFO) {
			// Chooses the lookup. A live stream queries listener statistics unless its uri is the
			// last one that failed, which shows empty statistics at once. An asset is read from
			// the app's assets under the playlist folder, and anything else is fetched by uri.
			// Each callback ends in showTrackInfo or showTrackTags, which remove the spinner.
			final AudioItem item = pendingItem;
			if(item != null) {
				if(item.source.isLive()) {
					if(hasNewHtml(item.uri)) {
						pendingItem = item;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(stats -> {
							if(stats == null) {
								// A null result marks this uri as failed, so opening its info
								// again skips the query.
								lastBadHtml = item.uri;
							}
							showTrackInfo(item, stats);
						});
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ListenerStats.empty());
					}
					return;
				}
				pendingItem = item;
				if(item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(tags -> showTrackTags(item, tags));
					pendingTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : "Audio571022/playlist_1010837_622020_571022";
						// Example: folder Audio571022/playlist_1010837_622020_571022 and uri a.mp3
						// give Audio571022/playlist_1010837_622020_571022/a.mp3. An empty or null
						// folder leaves the uri unchanged.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
					} catch(IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if(handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, null);
								}
							});
						}
					}
					return;
				}
				RemoteInfoTask uriTask = new RemoteInfoTask(tags -> showTrackTags(item, tags));
				pendingTask = uriTask;
				uriTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item there is nothing to fetch; the removal is posted so it runs
			// after onPrepareDialog returns.
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or
	 * outside-touch cancels go to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
	        .setPositiveButton(android.R.string.ok, listener)
	        .setNegativeButton(android.R.string.cancel, listener)
	        .setOnCancelListener(cancelListener)
	        .create()
	        .show();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio571022_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// activityState is static, so every instance of this activity shares it.
		return activityState.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * Returning from the write-settings screen, the stored request continues if access is now
	 * granted and is forgotten otherwise. Every result, including this one, also reaches the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == WRITE_SETTINGS_REQUEST) {
			if(canWriteSettings()) {
				if(pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setAudioAsType(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request codes are the group constants from setAudioAsType. A grant calls setRingtone
	 * with the matching type and the stored track. The pending fields are cleared for every code,
	 * including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case GROUP_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case GROUP_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case GROUP_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Below API 23 (M) there is no separate write-settings grant, so this reports true.
	 */
	private boolean canWriteSettings() {
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Share is pinned or removed according to showShareAction. Refresh stays only when needRefresh
	 * is set, and a spinner requested earlier starts now that its menu item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if(needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh); 
			if(refreshAnimating) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false); 
	}

	/**
	 * Refresh saves the list position and expands the playlist again. The shuffle items never set
	 * handled, so they also reach the superclass. The repeat items count as handled only when a
	 * playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch(item.getItemId()) {
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				// This item only ever shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The service's now-playing text comes first, with the uri added for remote items.
			// Next comes the description of the local current track. The default title is used
			// only if both are empty.
			case R.id.share:
				{
					String shareText = "";
					if(audioService != null && audioService.hasTrack()) {
						String trackTitle = audioService.getNowPlayingText();
						if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, trackTitle);
						}
						AudioItem audioItem = audioService.getCurrentItem();
						if(audioItem != null && audioItem.isRemote()) {
							if(shareText.length() > 0) {
								shareText += " ";
							}
							shareText += audioItem.uri;
						}
					} else if(playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = describeItem(playlist.getCurrentItem());
					}
					if(shareText.length() == 0) {
						shareText = getString(R.string.listening_to, ResourceHelper.getTitle(this, defaultTextId));
					}
					Intent sendMessageIntent = new Intent(Intent.ACTION_SEND);
					sendMessageIntent.setType("text/plain");
					sendMessageIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(sendMessageIntent);
				}
				handled = true;
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}
		if(!handled) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the submenu items that match the stored modes. Any repeat mode other than ONE_TRACK
	 * and ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleModeItem != null) {
			SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
			if(shuffleMenu != null) {
				MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeItem != null) {
			SubMenu repeatMenu = repeatModeItem.getSubMenu();
			if(repeatMenu != null) {
				int itemId = R.id.repeat_mode_off;
				switch(getRepeatMode()) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatItem = repeatMenu.findItem(itemId);
				if(repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the toast already on screen
	 * instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Request code for the write-settings screen, passed to startActivityForResult and checked in
	 * onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Ignores null or empty messages and creates the shared toast on first use.
	 */
	private void showToast(String message) {
		if((message != null) && (message.length() > 0)) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean defaultEnabled = true;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Supplies audio_main as the layout whose views onCreate looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

	/**
	 * Registered in onStart for RINGTONE_SET and ERROR; its onReceive takes no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED replace the activity's playlist with the
	 * manager's current one, apply the stored modes, sync it to the service, and rebuild the list
	 * and indicators. LOADED also saves it back and refreshes the playback controls, while
	 * EXPANDED stops the spinner. NOT_LOADED falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.obrovio.cliff2020.Audio571022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service is updated only if it has
				// no playlist or one that matches the old local playlist.
				boolean updateService = true;
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio571022_PlaylistManager.getCurrentPlaylist();
				if(loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// Saved straight away, so the manager's file reflects the modes that were just
					// applied.
					savePlaylist();
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if("com.obrovio.cliff2020.Audio571022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if("com.obrovio.cliff2020.Audio571022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio571022_PlaylistManager.getCurrentPlaylist();
				if(expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshing();
				return;
			}
			// An action equal to ERROR can't also be PLAYLIST_SAVED, so only ERROR reaches this
			// body; SAVED gets no handling.
			if(!"com.obrovio.cliff2020.Audio571022.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.obrovio.cliff2020.Audio571022.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.obrovio.cliff2020.PlaylistManager.extra.STATUS");
				if(status != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a status
					// name it doesn't know. Only ERROR_EXPANDING needs action, which is stopping
					// the refresh spinner.
					switch(PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							stopRefreshing();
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
	 * Ignores every broadcast while the service isn't playing this playlist. STATE_CHANGED updates
	 * the buttons, blinking and progress for each state and redraws the list. POSITION_CHANGED
	 * moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlayingThisPlaylist()) {
				return;
			}
			if("com.obrovio.cliff2020.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.obrovio.cliff2020.extra.STATE");
				// valueOf throws for a missing or unknown state name.
				switch(AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopped blanks a real title but leaves the no_track text in place.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updatePlaybackUi also restarts the one-second progress polling.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if("com.obrovio.cliff2020.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position = intent.getIntExtra("com.obrovio.cliff2020.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if("com.obrovio.cliff2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.obrovio.cliff2020.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text is blanked while the service is
				// stopped and a real title is showing, matching the Stopped case above.
				if(nowPlaying != null && nowPlaying.length() != 0) {
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
				return;
			}
			// TRACK_CHANGED is registered but not handled here; only ERROR reaches the body.
			if(!"com.obrovio.cliff2020.broadcast.TRACK_CHANGED".equals(action)
					&& "com.obrovio.cliff2020.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.obrovio.cliff2020.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache state of each playlist track in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Runs on a worker thread and reads the activity's fields directly. For each tracked
		 * track, a cached flag whose file is gone, or whose storage is unreadable, is cleared. A
		 * DOWNLOADED item without the flag gets it if the file exists and otherwise falls back to
		 * NONE. Queued downloads then resume when allowed, and stale PLAYING or STREAMING states
		 * become STOPPED. Returns whether anything changed.
		 */
		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed = false;
			if(playlist != null && audioCacheService != null) {
				boolean storageReadable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if(audioService != null) {
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When another playlist is playing, every track is compared against
					// AudioItem.empty(). The PLAYING or STREAMING reset below then applies to
					// every such track, whatever isCurrent says.
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// The cancellation check is made before each track, so cancel(true) in onStop
					// ends the loop early.
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if(track == null) {
							continue;
						}
						String uri = track.uri;
						boolean isCurrent = track.isSameAs(currentItem);
						if(audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if(cacheItem.cached) {
								if(!(storageReadable && isCachedFileExisting(cacheItem.filePath))) {
									audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if(storageReadable && isCachedFileExisting(cacheItem.filePath)) {
									audioCacheService.setItemFlag(uri, true);
								} else {
									audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// Queued downloads are resumed only while NetworkState allows
							// downloading. Live streams and items that are not cacheable are never
							// queued, even when their status says QUEUED.
							if(downloadAllowed && status == CacheItem.CacheState.QUEUED) {
								if(track.isCacheable() && !track.source.isLive()) {
									audioCacheService.download(track.uri);
								}
							} else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
								audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track's state follows the player even if the track isn't
						// tracked yet. A track that is neither playing nor paused is skipped
						// without counting as a change.
						if(playingThisPlaylist && isCurrent) {
							if(audioService.isPlaying()) {
								audioCacheService.setItemState(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							} else if(audioService.isPaused()) {
								audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
							} else {
								continue;
							}
							changed = true;
						}
					}
				} else {
					int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if(track == null) {
							continue;
						}
						String uri = track.uri;
						if(audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if(cacheItem.cached) {
								if(storageReadable && isCachedFileExisting(cacheItem.filePath)) {
									continue;
								}
								audioCacheService.setItemFlag(uri, false);
							} else {
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if(storageReadable && isCachedFileExisting(cacheItem.filePath)) {
									audioCacheService.setItemFlag(uri, true);
								} else {
									audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws the list only when something changed and the task
		 * wasn't cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean changed) {
			if(!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
