/*
 * Runs a playlist screen: a RecyclerView of tracks above a controls bar that drives AudioService
 * through intents and a bound connection. The playlist is either built straight from resource
 * arrays or requested from Audio571018_PlaylistManager, which loads, expands and saves a JSON file
 * and answers with local broadcasts. Player state changes also arrive as local broadcasts and are
 * applied by the inner receivers. onCreate builds views and starts the playlist, onStart binds the
 * player and registers receivers, and onStop undoes both, so those two must stay paired. Shuffle
 * and repeat modes persist in shared preferences, and a per-track context menu offers info,
 * sharing, caching and system sounds.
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
 * Audio player activity. Shows the playlist together with the music controls bar and
 * talks to {@link AudioService} and {@link AudioCacheService}.
 */
public class Audio571018 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/** How long the saved playlist file must be considered valid, in milliseconds. */
	private static final long PLAYLIST_EXPIRATION_TIME_MILLISECS = 86400000L; // 24 hours

	/** All audio activities share the same activity type. */
	private static final String SHARED_ACTIVITY_TYPE = "Audio";

	/**
	 * Dialog ids for showDialog and onCreateDialog. The progress dialog is shown first, and
	 * onPrepareDialog starts the metadata lookup for pendingTrack. When the lookup's result
	 * arrives, the progress dialog is removed and DIALOG_TRACK_INFO takes its place.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	//
	// Private statics
	//

	private static boolean sEnabled = true;
	
	/** Helper object for determining whether the parent activity is available. */
	private static ActivityState sParentChecker = new ActivityState();
	
	//
	// Private constants	
	//
	
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. Each key pairs with
	 * the field of the matching meaning, so renaming a key here changes both sides at once, but a
	 * state saved under the old string would then read back as default values.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String PROGRESS_ACTIVE = "StartProgressWhenActionReady";
	private static final String NEED_PROGRESS = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	//
	// Private data
	//

    /** Resource used for the share text when nothing is playing. -1 means not looked up yet. */
    int shareTitleId = -1;
    /** Toolbar color. */
    private int toolbarColor;

	/** Broadcast manager to receive messages from {@link AudioService}. */
	private LocalBroadcastManager localBroadcastManager;

	/** Track title from the audio service or static message. */
	private String statusText;

	/** The bound audio service, or null. */
	private AudioService audioService;
	/** True if the audio cache service is bound. */
	private boolean cacheBound;
	/** The bound audio cache service, or null. */
	private AudioCacheService audioCacheService;
	
	/** Recyclerview holding the list of available audio items. */
	protected RecyclerView recyclerView;
	
	/** Layout management for the recyclerview. */
	protected LinearLayoutManager layoutManager;
	
    /** Pending permission request. -1 means no pending request. */
	private int pendingPermissionType = -1;
	
	/** Track index for the pending permission request. */
	private int pendingTrackIndex = -1;
	
	/** Track for which info is to be retrieved. */
	AudioItem pendingTrack;
	/** Async task to get track info. */
	TrackInfoTask trackInfoTask;
	/** If true the track info dialog is on display (perhaps in the background.) */
	boolean showingTrackInfo;
	/** URL of the last stream whose metadata could not be retrieved. */
	volatile String lastBadHtml;
	/** View for the track info dialog.*/
	private View trackInfoView;
	/** Content of the title field for the track info dialog. */
	String trackInfoTitle;
	/** Content of the album field for the track info dialog. */
	String trackInfoAlbum;
    /** Content of the artist field for the track info dialog. */
	String trackInfoArtist;
    /** Content of the year field for the track info dialog. */
	String trackInfoYear;
    /** Content of the shoutcast field for the track info dialog. */
	String trackInfoShoutcast;
    /** Content of the description field for the track info dialog. */
	String trackInfoDescription;
    /** Saved scroll Y position of the track info dialog. */
	int trackInfoScrollY;
	
	/** True if the playlist is expandable. */
	private boolean playlistExpandable;
	
	/** Play first track as soon as data is available. @see #setupAdapter() */
	private boolean resumeFromStart;
	
	/** Set when the activity instance is being retained or paused. */
	private boolean retainingInstance;
	
	/** The menu item to refresh the playlist, or null. */
	private MenuItem refreshItem;
	/** True if the refresh indicator should be visible. */
	private boolean progressActive;
	/** True if the refresh action should be displayed. */
	private boolean needRefreshAction;

	/** The loaded playlist, or null if not loaded yet. */
	private Playlist playlist;
	
	private AudioCacheListener serviceHelper;
	
	/** SeekBar that controls/displays the audio progress, or null if not found yet. */
	private SeekBar seekBar;
	/** Display current seek position in MM:SS format, or null if not found yet. */
	private TextView currentTimeView;
	/** Display total time in MM:SS format, or null if not found yet. */
	private TextView totalTimeView;
	/** Display track name, or null if not found yet. */
	private TextView titleView;
	/** Play button, or null if not found yet. */
	private ImageButton playButton;
	/** Pause button, or null if not found yet. */
	private ImageButton pauseButton;
	
	/**
	 * Refreshed from PodcastPreferences in every onStart, so the initial STREAM value only holds
	 * until the activity first starts.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	
	/** Short lived popup toast for the shuffle/repeat buttons. */
	private Toast toast = null;
	
	/** @see #applyThemeColors(int) */
	private int activeTint = 0xDFFFFFFF;
	/** @see #applyThemeColors(int) */
	private int dimTint = 0xDFFFFFFF;
	
	/** True if audio service is currently bound to this activity. */
	private boolean serviceBound = false;
	/** True if an explicit bind request is in progress. */
	private boolean bindRequested = false;
	
	/** Controls whether or not the 'Set Ringtone' menu item will be displayed. */
	private boolean ringtoneMenuEnabled = true;
	/** Controls whether or not the 'Set Notification Sound' menu item will be displayed. */
	private boolean notificationMenuEnabled = true;
	/** Controls whether or not the 'Set Alarm Sound' menu item will be displayed. */
	private boolean alarmMenuEnabled = true;
	/** Controls whether or not the 'Share...' menu item will be displayed. */
	private boolean shareMenuEnabled = true;
	/** Controls whether or not the 'Share...' action button will be displayed. */
	private boolean shareActionEnabled = true;

    /** Playlist manager broadcast receiver. @see PlaylistManagerReceiver */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** Set ringtone broadcast receiver. @see SetRingtoneReceiver */
    private SetRingtoneReceiver ringtoneReceiver;
	/** Audio service broadcast receiver. @see AudioServiceReceiver */
	private AudioServiceReceiver audioServiceReceiver;

	/** Task that syncs the cache states with the playlist. */
	private CacheSyncTask cacheSyncTask;

	/** Toggled by the blinker to show or hide the current time. */
    private boolean titleBlinkOn = false;
    
    /**
     * Constructed with the activity, so it posts to the main looper. Track info listeners, which
     * may run off the UI thread, post through it before touching dialogs or fields shown in views.
     */
    private final Handler handler = new Handler();

    /** Current display rotation state. */
    private int rotation = -1;
    
    /** If not -1 start playing item at this position after load and/or bind. */
    private int autoPlayTrack = -1;

    /**
     * Service connection for the audio player.
     */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs on the main thread when bindService from onStart or playTrackAt completes. It
		// reconciles this activity's playlist with whatever the service already holds, then starts
		// any playback requested before the service was available.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The binder carries a reference to the service rather than the service itself. The
			// null checks on audioService below cover the case where get() yields nothing.
			audioService = (AudioService) ((ServiceBinder)rawBinder).serviceRef.get();
			serviceBound = true;
			// Done before the playlist hand-over so the bar at once reflects the service, which
			// may be playing a playlist that is not this one.
			updateControls();
			
			// A paused service on this playlist is signalled by blinking the current time, the
			// same test PlaylistManagerReceiver applies after a load.
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			// Both the service and a loaded playlist are needed. If the playlist arrives later,
			// PlaylistManagerReceiver and setupAdapter do the same reconciliation instead.
			if (playlist != null && audioService != null) {
				Playlist nowPlaying = audioService.getPlaylist();

				if (nowPlaying != null && nowPlaying.size() != 0) {
					// When the service is already on the same playlist, the activity adopts the
					// service's instance so both share one current index and state, and the
					// adapter is pointed at it. A different, non-empty service playlist is left
					// untouched here.
					if (playlist.isSameAs(nowPlaying)) {
						playlist = nowPlaying;
						// Every hand-over in this class resets the start position to zero and
						// turns auto play off, here as well as in playTrackAt and the pause, stop
						// and restart menu actions.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(nowPlaying);
						}
					}
				}
				else {
					// An empty or missing service playlist is replaced by this activity's playlist
					// without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A track index from the launching intent wins over resumeFromStart, and both are
				// cleared so the request plays only once. playTrackAt replaces the service
				// playlist with this one, so this also switches away from another playlist.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					resumeFromStart = false;
				}
				else if (resumeFromStart) {
					playTrackAt(0);
					resumeFromStart = false;
				}
			}
			
			// Update the shuffle/repeat indicators
		    updateModeIndicators();
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName classname) {
			// Only the flag is cleared; audioService keeps its reference, so calls after a
			// disconnect still reach the old object.
			serviceBound = false;
		}
	};

    /**
     * Service connection for the audio cache service
     */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// Names the cache service's working file, then preloads this activity's own cache
			// file. Both names are fixed strings, so several activities using the same service
			// share the first name.
			audioCacheService = (AudioCacheService) ((ServiceBinder)rawBinder).serviceRef.get();
			cacheBound = true;
			
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Audio571018_cache.dat");
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName classname) {
			// Clearing serviceHelper together with the flag keeps the two from outliving the
			// connection.
			cacheBound = false;
			serviceHelper = null;
		}
	};

	/** Blink the current time so the user can see that playback is paused. */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        // Each tick flips the current time between visible and invisible. The tick rate comes from
        // Blinker, and stopTitleBlink forces the view back to visible so a stop never leaves it
        // hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /** Updates the seek bar position and current playback time once a second. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A position of -1 means the service has none. The label then shows 0:00, while the
            // seek bar is given the -1 directly.
            if (audioService != null && seekBar != null) {
	            final int position = audioService.getPosition();
		        if (position != -1) {
		            seekBar.setProgress(position);
		            setCurrentTime(TimeFormatter.format(position));
		        }
		        else {
			        seekBar.setProgress(position);
		            setCurrentTime("0:00");
		        }
		            
		        // Rescheduling only while playing lets the loop end by itself after a pause or
		        // stop. updateControls posts it again once playback resumes.
		        if (audioService.isPlaying()) {
			        // Do it again in 1 second
			        seekBar.postDelayed(progressUpdater, 1000);
		        }
            }
        }
    };

	/**
	 * Builds the share text for one item as title plus an optional parenthesised album, artist and
	 * year joined by commas, then the URI for remote items. For example, title "Song", album "LP",
	 * no artist and year "1999" give "Song (LP, 1999)". Without a title the URI alone is used and
	 * no link is appended. The result is always passed through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String message = "";
		
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
				boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
				boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
	
				message = audioItem.title;
				
				if (hasAlbum || hasArtist || hasYear) {
					message += " (";
					
					if (hasAlbum) {
						message += audioItem.album;
						
						if (hasArtist) {
							message += ", " + audioItem.artist;
						}
						if (hasYear) {
							message += ", " + audioItem.year;
						}
					}
					else if (hasArtist) {
						message += audioItem.artist;
						
						if (hasYear) {
							message += ", " + audioItem.year;
						}
					}
					else if (hasYear) {
						message += audioItem.year;
					}
					
					message += ")"; 
				}
				
				// Append the link for shareable items
				if (audioItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					
					message += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				message = audioItem.uri;
			}
		}
		
		return getString(R.string.listening_to, message);
	}

	//
	// For Write External Storage run-time permissions
	//
	
	private void startSetAsSound(int type, int position) {
		pendingPermissionType = type;
		pendingTrackIndex = position;
		
		if (ContextCompat.checkSelfPermission(Audio571018.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the request is only made after the user
			// confirms it in a dialog; otherwise it is made at once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio571018.this,
			       		Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user and request the permission if confirmed
				DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                switch (which) {
		                    case DialogInterface.BUTTON_NEGATIVE:
			                    pendingPermissionType = -1;
			                    pendingTrackIndex = -1;
		                        break;

		                    // The stored type doubles as the request code, matching the cases of
		                    // onRequestPermissionsResult.
		                    case DialogInterface.BUTTON_POSITIVE:
		                    	ActivityCompat.requestPermissions(Audio571018.this,
		                    			new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                    			pendingPermissionType);
				                break;

		                	default:
		                		pendingPermissionType = -1;
		                		pendingTrackIndex = -1;
		                		break;
		                }
		            }
		        };
		        
				// Dismissing the dialog without pressing a button drops the pending request, the
				// same as Cancel.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
                		pendingPermissionType = -1;
                		pendingTrackIndex = -1;
					}
				};
		    	
		    	showConfirmDialog(getString(R.string.file_save_permission_request), confirmListener, cancelListener);
			}
			else {
	            ActivityCompat.requestPermissions(Audio571018.this,
	            		new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			// Wait for the user to respond
			return;
		}
		
        // With the permission already granted, the sound is set immediately and the pending fields
        // are cleared below. An unknown type just clears them.
        switch (type) {
        	case 1: {
        		setAsSound(position, RingtoneManager.TYPE_RINGTONE);
        		break;
        	}
        	
            case 2: {
            	setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
	            break;
            }
            
            case 3: {
            	setAsSound(position, RingtoneManager.TYPE_ALARM);
            	break;
            }

            default: {
            	break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
	}

	/**
	 * Answers requests made by startSetAsSound, using the track index it stored, since the
	 * callback carries only the type. An empty grant array means the request was cancelled and
	 * nothing is set. Every path, including requests passed to the superclass, clears the pending
	 * fields afterwards, so a later result cannot reuse them.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	    	case 1: {
	    		// If request is cancelled, the result arrays are empty.
	    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
            	break;
	    	}
	
        	case 2: {
	    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
        		break;
        	}
        
        	case 3: {
	    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
        		break;
	        }

	    	default: {
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    			break;
    		}
	    }
	    
	    pendingPermissionType = -1;
	    pendingTrackIndex = -1;
	}

	//
	//  Private methods
	//
	
	/** Load the saved playlist file, or expand it if it is older than the given age. */
	private void loadPlaylist(long maxAgeMillisecs) {
		// Asks the playlist manager to load the saved file; it replies with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver turns into an adapter update or an
		// expansion. A max age of 0 is passed from onCreate when track info was on display, and
		// PLAYLIST_EXPIRATION_TIME_MILLISECS otherwise.
		Intent intent = new Intent("com.obrovio.cliff2020.Audio571018.PlaylistManager.action.LOAD", null,
				Audio571018.this, Audio571018_PlaylistManager.class);
		intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", "Audio571018_playlist.json");
		intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		
		startService(intent);
	}

	/**
	 * Fills the track info fields from the item and the optional listener stats.
	 * Album, artist and year are cleared.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		// Stats are compared by reference with ListenerStats.empty(), so only a real result adds
		// the stream's song title under the item title, separated by a blank line. The Shoutcast
		// text then lists status, current and unique listeners, peak, maximum and bitrate, one per
		// line.
		if (stats != null && stats != ListenerStats.empty()) {
			final String newline = System.getProperty("line.separator");

			trackInfoTitle = (stats.getSongTitle().length() > 0 ? 
				item.title + newline + newline + stats.getSongTitle() :
				item.title);
            trackInfoShoutcast = getString(stats.online != 0 ?
        			R.string.metadata_status_online :
        			R.string.metadata_status_offline) + newline +
        		getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline + 
       			getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline +
       			getString(R.string.metadata_max_listeners, stats.maxListeners) + newline +
       			getString(R.string.metadata_bitrate, stats.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
        // Live streams carry no tags, so album, artist and year are always blanked here and their
        // sections are hidden by onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
	}

	/** Show the track info dialog for the given item on the UI thread. */
	void showTrackInfoAsync(final AudioItem item, final ListenerStats stats) {
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		            showTrackInfo(item, stats);

					// Scroll to very top
					trackInfoScrollY = 0;
					
		            showingTrackInfo = true;
	            	showDialog(DIALOG_TRACK_INFO);
		            isNewHtml(item.uri);
				}
        	});
    	}
	}

	/**
	 * Used by Audio571018TrackInfoLoadedListener and Audio571018ShowTrackInfoRunnable: clears the
	 * pending lookup, as showTrackInfoAsync does first.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrack = null;
	}

	/** The info dialog opens scrolled to the top. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** Nothing to prepare before the info dialog is shown. */
	void prepareTrackInfoDialog() {
	}
	
	/**
	 * SEQUENTIAL shows the plain shuffle icon dimmed and SHUFFLE keeps the current icon with the
	 * active tint. Any other value is drawn dimmed and returns early, so the shared tint call is
	 * skipped.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		int tint;
		
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
		    switch (shuffleMode) {
		    	case SEQUENTIAL: {
		    		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    		tint = dimTint;
			    	break;
		    	}
		    	
		    	case SHUFFLE: {
		    		tint = activeTint;
			    	break;
		    	}
		    	
		    	default: {
		    		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    		indicator.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
		    		return;
		    	}
		    }
			indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Sets the mode on both this activity's playlist and the service's playlist, turning shuffle
	 * on by generating a new order. The service copy is reshuffled only when there is no local
	 * playlist or hasSameTracks reports a difference. The mode name is then saved under
	 * PLAYLIST_MODE, which getSavedShuffleMode reads back, and the toast shows only when a message
	 * is given.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
		final Playlist servicePlaylist;
		
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// A new random sequence is generated when shuffle is switched on
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
		        playlist.shuffle();
			}
		}

		servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

	    updateShuffleIndicator(mode);
	    
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
	        	editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and ONE_TRACK pick the matching icon, and ONE_TRACK and ALL_TRACKS use the active tint.
	 * The filter set inside the ALL_TRACKS case is replaced by the shared call after the switch.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		int tint = dimTint;
		
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
		    switch (repeatMode) {
		    	case OFF: {
		    		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    	break;
		    	}
		    	
		    	case ONE_TRACK: {
		    		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		    		tint = activeTint;
		    		break;
		    	}
		    	
		    	case ALL_TRACKS: {
		    		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));					
		    		indicator.setColorFilter(ThemeUtils.getAttrColor(Audio571018.this, R.attr.colorPrimary));
		    		tint = activeTint;
			    	break;
		    	}
		    	
		    	default: {
		    		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    		indicator.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN); 
		    		return;
		    	}
		    }
			indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN); 
		}
	}
	
	/**
	 * The service is told first so playback follows the new mode at once, then the local playlist
	 * and the REPEAT_MODE preference read by getSavedRepeatMode. Menu selections pass a null
	 * message, so only indicator taps show a toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

	    updateRepeatIndicator(mode);
	    
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
	        	editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * One click listener serves both buttons and tells them apart by the which argument. Back or
	 * an outside touch goes to the separate cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(Audio571018.this).setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Pause is shown only when the service is playing and is on this playlist; otherwise Play is
	 * shown. Both buttons are looked up lazily because the controls bar comes from a ViewStub
	 * inflated in onCreate.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = (isPlaying && isPlayingThisPlaylist());
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** True if the cache service knows a local file with the given name that exists. */
	private boolean cachedFileExists(String fileName) {
		// The name is checked before building a path, so a null or empty name never reaches
		// getFilePath.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * A null URI counts as not new. Any URI other than the last one whose Shoutcast lookup
	 * returned no stats counts as new.
	 */
	private boolean isNewHtml(String newHtml) {
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	/** Ask the user to grant the write settings permission before setting a sound. */
	private void requestWriteSettings(final int type, final int position) {
		pendingPermissionType = type;
		pendingTrackIndex = position;
		
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
	                    pendingPermissionType = -1;
	                    pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
		                final Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		                permissionsIntent.setData(Uri.parse("package:com.obrovio.cliff2020"));
		                startActivityForResult(permissionsIntent, 50);
		               
		               	// The activity result will arrive later
		                break;

                	default:
	                    pendingPermissionType = -1;
	                    pendingTrackIndex = -1;
                		break;
                }
            }
        };
        
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
        		pendingPermissionType = -1;
        		pendingTrackIndex = -1;
			}
		};
    	
    	showConfirmDialog(getString(R.string.write_settings_permission_request), confirmListener, cancelListener);
	}

	/** Hand the newly loaded playlist to the audio service, keeping its current track where possible. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist copies the player state so it matches what the service is doing
				// before it is handed over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Display a short-lived toast using a single toast instance so that old messages
	 * don't pile up.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) { 
				toast = Toast.makeText(Audio571018.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    /**
     * Given the accent color determine the colors for the controls and the repeat and shuffle buttons.
     */
	private void applyThemeColors(int accent) {
		
		if (accent == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accent = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				activeTint = accent;
			}
		}
		else {
			activeTint = accent;
		}
		
		dimTint = activeTint;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			dimTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeTint);
		}

		ImageView iView = (ImageView)findViewById(R.id.play);
		if (iView != null) {
			iView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		iView = (ImageView)findViewById(R.id.pause);
		if (iView != null) {
			iView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView tView = (TextView)findViewById(R.id.track_title);
		if (tView != null) {
			tView.setTextColor(activeTint);
		}

		tView = (TextView)findViewById(R.id.time_current);
		if (tView != null) {
			tView.setTextColor(activeTint);
		}

		iView = (ImageView)findViewById(R.id.prev);
		if (iView != null) {
			iView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		iView = (ImageView)findViewById(R.id.next);
		if (iView != null) {
			iView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		iView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iView != null) {
			// Set default to dim color, updated later from shared prefs
			iView.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
		}

		iView = (ImageView)findViewById(R.id.indicator_repeat);
		if (iView != null) {
			// Set default to dim color, updated later from shared prefs
			iView.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
		}

		tView = (TextView)findViewById(R.id.time_total);
		if (tView != null) {
			tView.setTextColor(activeTint);
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
    /**
     * Options menu implementation
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
		if (shareActionEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
		       	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
		       	if (item != null) {
		       		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		       		item.setIcon(R.drawable.ic_share_black_24dp);
		       	}
		    }
		}
		else {
		    menu.removeItem(R.id.share);
		}
	    
	    // Only add refresh action if needed
	    if (needRefreshAction) {
	    	refreshItem = menu.findItem(R.id.refresh);
	    	if (progressActive) {
	    	    startRefreshAnimation();
	    	}
	    }
	    else {
	    	refreshItem = null;
	    	menu.removeItem(R.id.refresh);
	    }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Options menu implementation.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;
		
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				itemHandled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;
			}
			// The list position is saved before the playlist is rebuilt so setupAdapter can scroll
			// back to it when PLAYLIST_EXPANDED arrives.
			case R.id.refresh: {
				saveListPosition();
			 	expandPlaylist();
			 	getEventName();
			 	getActivityTitleForAnalytics();
			 	itemHandled = true;
                break;
			}
			
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							Audio571018.this, audioService.getClass()));
				}
				itemHandled = true;
				break;
			}
			
			// Text comes first from the service's now-playing text, unless it is the no_track
			// placeholder, plus the URI of a remote item. Without a service track, the local
			// playlist's current item is used. Only if both are empty is the default title used.
			case R.id.share: {
				String message = "";

				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlayingText);
					}
					
					AudioItem nowPlaying = audioService.getCurrentItem();
					
					if (nowPlaying != null && nowPlaying.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						
						message += nowPlaying.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, ResourceHelper.getTitle(this, shareTitleId));
				}
				
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(intent);
				
				itemHandled = true;
				break;
			}

			default: {
				break;
			}
		}	
		
		if (!itemHandled) {
			if (super.onOptionsItemSelected(item)) {
				itemHandled = true;
			}
		}

		return itemHandled;
	}
	
    /**
     * Context menu implementation
     */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem audioItem;
		
		if (playlist != null && playlist.isValidIndex(position)) {
			audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
				
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
				
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
				
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Handle the context menu item just selected.
	 *
	 * @param item The context menu item that was selected.
	 * @return true if the selection was consumed here.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
    	AudioItem audioItem;
    	
    	int trackIndex = item.getItemId();
    	
    	if (trackIndex == -1) {
			// Not a list item 
    		return super.onContextItemSelected(item);
		}
    	
    	switch(item.getGroupId()) {
	        case 1: { // audio_context_menu_ringtone
	        	if (!ringtoneMenuEnabled) {
	        		break;
	        	}
	        	
	        	// Setting a sound needs two grants in turn: write settings through
	        	// requestWriteSettings and onActivityResult, then storage through startSetAsSound
	        	// and onRequestPermissionsResult, which finally calls setAsSound.
	        	if (canWriteSettings()) {
					startSetAsSound(1, trackIndex);
				}
				else {
					requestWriteSettings(1, trackIndex);
				}

				return true;
	        }
	        
	        case 2: { // audio_context_menu_notification_sound
	        	if (!notificationMenuEnabled) {
	        		break;
	        	}
	        	
	        	if (canWriteSettings()) {
					startSetAsSound(2, trackIndex);
				}
				else {
					requestWriteSettings(2, trackIndex);
				}

				return true;
	        }
	        	
	        case 3: { // audio_context_menu_alarm_sound		        	
	        	if (!alarmMenuEnabled) {
	        		break;
	        	}
	        	
	        	if (canWriteSettings()) {
					startSetAsSound(3, trackIndex);
				}
				else {
					requestWriteSettings(3, trackIndex);
				}

				return true;
	        }

	        case 4: { // audio_context_menu_share
	        	if (!shareMenuEnabled) {
	        		break;
	        	}
	        	
                if (playlist != null) {
	            	audioItem = playlist.getItem(trackIndex);
	            	
	            	if (audioItem != null) {
	   	            	String message = buildNowPlayingText(audioItem);
		            	
		            	if (message.length() == 0) {
		       	        	message = getString(R.string.listening_to, ResourceHelper.getTitle(this, shareTitleId));
		       	        }
		            	
		            	intent = new Intent(android.content.Intent.ACTION_SEND);
		            	intent.setType("text/plain");
		            	intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
	            	}
	            	else {
	            		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();	
	            	}
	        	}
                else {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }

                if (intent != null) {
	        		startActivity(intent);
	        	}

                break;
			}

	        // Only the track is recorded here and the progress dialog shown. The lookup starts in
	        // onPrepareDialog, which runs each time the dialog is shown, including after a
	        // restore.
	        case 6: { // audio_context_menu_track_info
	       	 	if (playlist != null) {
	            	audioItem = playlist.getItem(trackIndex);
	            	if (audioItem != null) {
	            		audioItem.source.isLive();
	            		pendingTrack = audioItem;
	            		showDialog(DIALOG_TRACK_INFO_PROGRESS);
	            	}
	        	}
	            break;
	        }

	        // Downloads a cacheable, non-live item and has playback start when it completes. A
	        // PLAY PendingIntent carries the track index, playlist id, manager prefix, title and a
	        // further PendingIntent that reloads the playlist file. Each PendingIntent gets its
	        // own IdGenerator request code so that later requests are not merged with earlier ones
	        // that match.
	        case 11: { // download and play
	        	if (playlist != null) {
	            	audioItem = playlist.getItem(trackIndex);
	            	if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
	            		final int requestCode = IdGenerator.next();
	            		final String title = audioItem.title;

	            		Intent playIntent = new Intent("com.obrovio.cliff2020.audio.action.PLAY", null, this, AudioService.class);
	            		playIntent.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", trackIndex);
	            		playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
	            		if (playlist != null) {
	            			playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_ID", playlist.id);
	            		}
	            		playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_MANAGER_PREFIX",
	            				Audio571018_PlaylistManager.getPackagePrefix());
	            		if (title != null && !title.isEmpty()) {
	            			playIntent.putExtra("com.obrovio.cliff2020.extra.TITLE", title);
	            		}
	            		Intent loadIntent = Audio571018_PlaylistManager.newLoadIntent(this, "Audio571018_playlist.json");
	            		playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_LOAD_INTENT",
	            				PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

	            		PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
	            		if (autoplayIntent == null) {
	            			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	            			return true;
	            		}

	            		// A bound cache service is called directly; otherwise the same request is
	            		// sent as a DOWNLOAD intent that starts the service.
	            		if (audioCacheService != null) {
	            			audioCacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
	            		}
	            		else {
	            			Intent downloadIntent = new Intent("com.obrovio.cliff2020.AudioCache.action.DOWNLOAD", null,
	            					getApplicationContext(), AudioCacheService.class);
	            			downloadIntent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", audioItem.uri);
	            			downloadIntent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY", true);
	            			downloadIntent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY_INTENT", autoplayIntent);
	            			startService(downloadIntent);
	            		}

	            		getEventName();
	            		getActivityTitleForAnalytics();
	            	}
	        	}
	        	break;
	        }

			// Same eligibility as download-and-play, but no autoplay intent is attached, so the
			// file is only cached.
			case 12: { // download
	        	if (playlist != null) {
	            	audioItem = playlist.getItem(trackIndex);
	            	if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
	            		if (audioCacheService != null) {
	            			audioCacheService.download(audioItem.uri);
	            			return true;
	            		}
	            		Intent downloadIntent = new Intent("com.obrovio.cliff2020.AudioCache.action.DOWNLOAD", null,
	            				getApplicationContext(), AudioCacheService.class);
	            		downloadIntent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", audioItem.uri);
	            		downloadIntent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY", false);
	            		startService(downloadIntent);
	            		return true;
	            	}
	        	}
	            break;
	        }
        
	        case 13: { // cancel download
	       	 	if (playlist != null && audioCacheService != null) {
	            	audioItem = playlist.getItem(trackIndex);
	            	if (audioItem != null) {
	            		audioCacheService.cancelDownload(audioItem.uri);
	            		return true;
	            	}
		       	}
	   	        break;
	        }
	        
	        case 14:
	        case 15: {
	        	playTrackAt(trackIndex);
	        	getEventName();
	        	getActivityTitleForAnalytics();
		        break;
	        }
	        
	        // Pause and stop apply only when this row is the current track of the playlist the
	        // service is playing; otherwise the break still returns true.
	        case 16: { // pause
	            if (audioService != null && playlist != null &&
	            		playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
            		audioService.startPosition = 0;
                	audioService.setAutoPlay(false);
                	intent = new Intent(audioService.getPauseAction(), null,
                			Audio571018.this, audioService.getClass());
                	startService(intent);
                	return true;
				}
	            break;
	        }
	     
	        case 17: { // stop
	            if (audioService != null && playlist != null &&
	            		playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
            		audioService.startPosition = 0;
                	audioService.setAutoPlay(false);
            		intent = new Intent(audioService.getStopAction(), null,
                			Audio571018.this, audioService.getClass());
                	startService(intent);
                	return true;
		    	}
            	break;
	        }

	        // For the playing track the service seeks to zero and the cache's saved position is
	        // reset; for any other track only the cached position is reset. The list refreshes
	        // only when one of them ran.
	        case 18: { // restart from the beginning
		   	 	if (audioService != null && playlist != null) {
		   	 		boolean handled = false;
		   	 		
		            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
		            	audioService.startPosition = 0;
			        	audioService.setAutoPlay(false);
        				audioService.seekTo(0);
        			    if (audioCacheService != null) {
        			    	audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
        			    }
        			    handled = true;
		            }
        			else if (audioCacheService != null) {
        			    audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
        			    handled = true;
            		}

		        	if (handled) {
		        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        		if (adapter != null) {
			        		adapter.notifyDataSetChanged();
			        	}
		        	}
	            }
	   	        break;
	        }
	        
   	        // A bound cache service deletes directly; without one, a DELETE intent starts it to do
   	        // the deletion.
   	        case 19: { // delete from cache
	   	 	 	if (playlist != null) {
	            	audioItem = playlist.getItem(trackIndex);
	            	if (audioItem != null) {
	            		if (audioCacheService != null) {
	            			audioCacheService.deleteCachedFile(audioItem.uri);
	            			return true;
	            		}
	            		// Start the cache service to do the deletion
		            	intent = new Intent("com.obrovio.cliff2020.AudioCache.action.DELETE", null,
		            			getApplicationContext(), AudioCacheService.class);
		            	intent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", audioItem.uri);
		            	startService(intent);
		            	return true;
	            	}
	        	}
	   	        break;
	        }
    		
        	default: {
        		return super.onContextItemSelected(item);
        	}
    	}
		
        // Cases that break instead of returning, such as disabled menus or a missing playlist,
        // also report the selection as handled.
        return true;
	}
	
    //
    // Private methods
    //
    
	/**
	 * @return The event name for analytics.
	 */
	private static String getEventName() {
		return SHARED_ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types used by setAsSound to their display names. Any other
	 * type throws IllegalArgumentException, so new callers must stick to these three.
	 */
	private String getSoundTypeName(final int type) {
		final int result;
		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				result = R.string.ringtone;
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION: {
				result = R.string.notification_sound;
				break;
			}
			
			case RingtoneManager.TYPE_ALARM: {
				result = R.string.alarm_sound;
				break;
			}
			
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return getString(result);
	}

	/**
	 * Requires mounted external storage, a loaded playlist and a valid index. Live streams are
	 * refused, and a ringtone on a device without telephony is refused, each with a toast naming
	 * the sound type. Accepted items are handed to SetRingtoneService with the playlist folder and
	 * type, and that service reports back through RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsSound(final int position, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem;
			
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else {
				audioItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
            	if (audioItem != null) {
            		if (audioItem.source.isLive()) {
		            	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            		}
            		else {
            			// A ringtone is refused whenever hasTelephony returns false; the menu in
            			// onCreateItemContextMenu uses the same test.
            			if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			        		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            			}
            			else {
			        		// Hand off data to SetRingtoneService
			            	Intent intent = new Intent(this, SetRingtoneService.class);
			            	intent.putExtra("com.obrovio.cliff2020.SetRingtoneService.AUDIO_ITEM", audioItem);
			            	intent.putExtra("com.obrovio.cliff2020.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			            	intent.putExtra("com.obrovio.cliff2020.SetRingtoneService.RINGTONE_TYPE", type);
			            	startService(intent);
            			}
            		}
            	}
            	else {
            		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            	}
			}
		}
		else {
    		// No external storage
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * The time and title views are looked up on first use and cached. onStop clears titleView and
     * seekBar, and playTrackAt clears titleView, so they are found again after the views change.
     */
    void setCurrentTime(String time) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
    void setTotalTime(String time) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
    		totalTimeView.setText(time);
		}
	}

    /**
     * statusText is stored even when the view cannot be found, so onSaveInstanceState and
     * updateControls still see the latest title.
     */
    void setTrackTitle(String title) {
    	statusText = title;
    	if (titleView == null) {
    		titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/** Ask the playlist manager to expand the playlist from the track resources. */
	private void expandPlaylist() {		
		Intent expandIntent;
		
		expandIntent = new Intent("com.obrovio.cliff2020.Audio571018.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio571018_PlaylistManager.class);

	    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	    builder.path = "Audio571018/playlist_1010837_622020_571018";
	    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
	    builder.shuffleMode = getSavedShuffleMode();
	    builder.repeatMode = getSavedRepeatMode();    
	    builder.ownerClassName = getClass().getName();
	    Audio571018_PlaylistManager.setCurrentPlaylist(builder.build());

	    expandIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571018_track_files);
	    expandIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571018_track_titles);
	    expandIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571018_track_descriptions);
	    expandIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571018_track_types);
		expandIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", "Audio571018_playlist.json");
		expandIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(expandIntent);

	    startRefreshAnimation();
	}
	
	/** Attach the playlist to the list and start pending playback. */
	private void setupAdapter() {
    	SharedPreferences prefs;
		int index;
		
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio571018));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		
		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
			
			// Restart audio if stopped, or if paused on a different playlist
            if (audioService.isStopped() ||
				(audioService.isPaused() && playlistChanged)) {
                playTrackAt(autoPlayTrack);
            }
            
            autoPlayTrack = -1;
        }
		else if (!resumeFromStart) {
            return;
        }
		else {
			boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
			
            if (audioService.isStopped() ||
				(audioService.isPaused() && playlistChanged)) {
                playTrackAt(0);
            }
        }

        resumeFromStart = false;
	}

	/**
	 * A fixed preferences file name, unlike getPreferences in saveListPosition and setupAdapter,
	 * which is keyed to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.obrovio.cliff2020.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads the repeat mode saved by setRepeatMode, defaulting to OFF when nothing was stored. An
	 * unrecognised stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs(); 
		Playlist.RepeatMode value = null;
		
		if (prefs != null) {
			value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}

		if (value == null) {
			if (playlist != null) {
				value = playlist.repeatMode;
			}
			else if (audioService != null) {
				value = audioService.getRepeatMode();
			}
			else {
				value = Playlist.RepeatMode.OFF;
			}
		}
		
		return value;
	}
	
	/**
	 * Counterpart of getSavedRepeatMode for the shuffle mode saved by setPlaylistMode, defaulting
	 * to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs(); 
		Playlist.ShuffleMode value = null;
		
		if (prefs != null) {
			value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (value == null) {
			if (playlist != null) {
				value = playlist.shuffleMode;
			}
			else if (audioService != null) {
				value = audioService.getShuffleMode();
			}
			else {
				value = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return value;
	}

    /**
     * Save the current list position and playlist status information.
     */
	private void saveListPosition() {
		SharedPreferences savedPlaylistState;
        SharedPreferences.Editor editor;
		int listIndex;

		if (layoutManager == null) {
			return;
		}

		listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
        }
				
		savedPlaylistState = getPreferences(Context.MODE_PRIVATE);
		
		if (savedPlaylistState == null) {
			return;
		}
		
		editor = savedPlaylistState.edit();
		if (editor == null) {
			return;
		}
		
		editor.putInt("listIndex", listIndex);
		
		if (playlist != null) {
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		
		editor.commit();
	}
	
	/**
	 * True only when a service is bound, a playlist is loaded and the service reports the same
	 * playlist. Most control and broadcast handling is gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}
	
    /** Can the app change the system settings needed to set sounds. */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	return Settings.System.canWrite(this);
		}
		
		return true;
	}

	/** True unless the device reports that it has no phone radio. */
	private boolean hasTelephony() {
		TelephonyManager tMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		
		return tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu is not built yet, progressActive is set so onCreateOptionsMenu starts the
	 * animation later. Once the item exists, the progress view is attached and the flag goes
	 * false.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
    	    MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
    	}
		
		// Start it later when the menu item is available
		progressActive = (refreshItem == null);
	}
	
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
    	    MenuItemCompat.setActionView(refreshItem, null);
		}
		
		progressActive = false;
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * The time is made visible again only if the view was found, so a blink stopped mid-cycle
	 * never leaves it hidden.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
	    updateShuffleIndicator(getSavedShuffleMode());
	    updateRepeatIndicator(getSavedRepeatMode());
	}
	
	/**
	 * Re-finds the seek bar each time and returns early if the controls bar has none. When the
	 * service is not on this playlist, everything is reset to an empty state with the no_track
	 * title. Otherwise duration, position, times and buttons are taken from the service, the seek
	 * listener is reinstalled and, while playing, the one-second progress loop is started.
	 */
	private void updateControls() {
		final int duration;
		final boolean hasTrack;
		int position;

		seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
        	return;
        }
        
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
	        seekBar.setProgress(0);
	        updatePlayPauseButtons(false);
		    setCurrentTime("0:00");
		    setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
	            adapter.notifyDataSetChanged();
            }
		}
		else {
			seekBar.setEnabled(true);
			
			hasTrack = audioService.hasTrack();
			
			if (hasTrack) {
				seekBar.setMax(audioService.getDuration());
	
				// The service's text replaces the title only when there is none yet or it is the
				// placeholder, so a title set by a broadcast is not overwritten.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
	            }
				
				position = audioService.getPosition();
		        if (position != -1) {
		            seekBar.setProgress(position);
	                setCurrentTime(TimeFormatter.format(position));
		        }
	            else {
	            	seekBar.setProgress(0);
		            setCurrentTime("0:00");
		        }
		            
				duration = audioService.getDuration();
	            if (duration != -1) {
	                setTotalTime(TimeFormatter.format(duration));
	            }
	            else {
	            	setTotalTime("0:00");
	            }
	            
				if (audioService.isPlaying()) {
					// 1 second updates
		            seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
	
				// Only user events are handled here
				@Override
				public void onProgressChanged(SeekBar seekBar, final int progress, final boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			});
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}	

	/** Save the playlist to its file via the playlist manager. */
	private void savePlaylistFile() {
        Intent intent;
        
	    intent = new Intent("com.obrovio.cliff2020.Audio571018.PlaylistManager.action.SAVE", null,
	    		Audio571018.this, Audio571018_PlaylistManager.class);
	    intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", "Audio571018_playlist.json");
	    Audio571018_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(intent);
	}	
	
	/** Start playing the track at the given position, binding the service if needed. */
	private void playTrackAt(int position) {
        Intent intent;

        if (playlist != null) {
			playlist.setCurrentIndex(position);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// Move to beginning
			audioService.startPosition = 0;
        	audioService.setAutoPlay(false);
        	intent = new Intent(audioService.getPlayAction(), null, this,
        			audioService.getClass());
        	intent.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", position);

        	startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            titleView = null;
            
            if (!serviceBound) {
            	bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
            }
            updateControls();
        }
    }
	    
	//
	// Protected methods (applies to activity)
	//
	
    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected boolean isDetailActivity() {
		return false;
	}
	
    @Override
	protected boolean isParentReachable() {
		// sParentChecker is static, so its reachability state is shared by every instance of this
		// activity.
		return sParentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio571018_activity_title);
	}

	/**
	 * Request code 50 comes from requestWriteSettings. If writing is now allowed and a request is
	 * still pending, the chain continues with the storage permission; otherwise the request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the write settings request
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					startSetAsSound(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
    	super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedBundle) {
	    super.onRestoreInstanceState(savedBundle);
	}
    
	/**
	 * The info dialog's view is kept in trackInfoView because onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position. OK and cancel both clear showingTrackInfo,
	 * which stops onPrepareDialog from refilling it. Cancelling the progress dialog cancels the
	 * running lookup and removes the dialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog;
		
	    switch (id) {
	    	case DIALOG_TRACK_INFO: {
	        	LayoutInflater inflater = LayoutInflater.from(this);
	        	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

	            return new AlertDialog.Builder(Audio571018.this).setCancelable(true)
	    		    .setView(trackInfoView)
	    		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
	    		    	@Override
	    		    	public void onClick(DialogInterface dialog, int whichButton) {
	    		    		showingTrackInfo = false;    
	    		    	}
	    		    })
	    		    .setOnCancelListener(new DialogInterface.OnCancelListener(){
	    		    	@Override
	    		    	public void onCancel(DialogInterface dialog) {
	    		    		showingTrackInfo = false;
	    		    	}
	    		    }).create();
	    	}
	    	
	        case DIALOG_TRACK_INFO_PROGRESS: {
	            progressDialog = new ProgressDialog(this);
	            progressDialog.setMessage(
	                    getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;

				    		removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
	            });
	            return progressDialog;
	        }

	        default: {
	        	return super.onCreateDialog(id);
	        }
	    }
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Saved on every pause so setupAdapter can restore the scroll after a restart or playlist
		// reload.
		saveListPosition();
		
	    retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

	    switch (id) {
	    	case DIALOG_TRACK_INFO: {
	    		if (!showingTrackInfo || trackInfoView == null) {
	    			return;
	    		}
	    		
	    		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView dataView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			    		
		        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.VISIBLE);
	    			}
		        	if (lineView != null) {
		        		lineView.setVisibility(View.VISIBLE);
		        	}
		        	if (dataView != null) {
		        		dataView.setText(trackInfoArtist);
		        		dataView.setVisibility(View.VISIBLE);
		        	}
		        }
		        else {
		        	if (headingView != null) {
	        			headingView.setVisibility(View.GONE);
	    			}
		        	if (lineView != null) {
		        		lineView.setVisibility(View.GONE);
		        	}
		        	if (dataView != null) {
		        		dataView.setVisibility(View.GONE);
		        	}
		        }
		        
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				dataView = (TextView)trackInfoView.findViewById(R.id.album_text);
		        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.VISIBLE);
	    			}
		        	if (lineView != null) {
		        		lineView.setVisibility(View.VISIBLE);
		        	}
		        	if (dataView != null) {
		        		dataView.setText(trackInfoAlbum);
		        		dataView.setVisibility(View.VISIBLE);
		        	}
		        }
		        else {
		        	if (headingView != null) {
	        			headingView.setVisibility(View.GONE);
	    			}
		        	if (lineView != null) {
		        		lineView.setVisibility(View.GONE);
		        	}
		        	if (dataView != null) {
		        		dataView.setVisibility(View.GONE);
		        	}
		        }
		        
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				dataView = (TextView)trackInfoView.findViewById(R.id.year_text);
		        if (trackInfoYear != null && trackInfoYear.length() > 0) {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.VISIBLE);
	    			}
		        	if (lineView != null) {
		        		lineView.setVisibility(View.VISIBLE);
		        	}
		        	if (dataView != null) {
		        		dataView.setText(trackInfoYear);
		        		dataView.setVisibility(View.VISIBLE);
		        	}
		        }
		        else {
		        	if (headingView != null) {
	        			headingView.setVisibility(View.GONE);
	    			}
		        	if (lineView != null) {
		        		lineView.setVisibility(View.GONE);
		        	}
		        	if (dataView != null) {
		        		dataView.setVisibility(View.GONE);
		        	}
		        }

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				dataView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.VISIBLE);
	    			}
		        	if (lineView != null) {
		        		lineView.setVisibility(View.VISIBLE);
		        	}
		        	if (dataView != null) {
		        		dataView.setText(trackInfoShoutcast);
		        		dataView.setVisibility(View.VISIBLE);
		        	}
		        }
		        else {
		        	if (headingView != null) {
	        			headingView.setVisibility(View.GONE);
	    			}
		        	if (lineView != null) {
		        		lineView.setVisibility(View.GONE);
		        	}
		        	if (dataView != null) {
		        		dataView.setVisibility(View.GONE);
		        	}
		        }
		        
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				dataView = (TextView)trackInfoView.findViewById(R.id.description_text);
		        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.VISIBLE);
	    			}
		        	if (lineView != null) {
		        		lineView.setVisibility(View.VISIBLE);
		        	}
		        	if (dataView != null) {
		        		dataView.setText(trackInfoDescription);
		        		dataView.setVisibility(View.VISIBLE);
		        		
		        		// Scroll to remembered saved scroll position
		        		final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		        		if (scroll != null) {
		        			scroll.post(new Runnable() {
		        				@Override
		        				public void run() {
		        					scroll.scrollTo(0, trackInfoScrollY);
		        				} 
		        			});
		        		}
		        	}
		        }
		        else {
		        	if (headingView != null) {
	        			headingView.setVisibility(View.GONE);
	    			}
		        	if (lineView != null) {
		        		lineView.setVisibility(View.GONE);
		        	}
		        	if (dataView != null) {
		        		dataView.setVisibility(View.GONE);
		        	}
		        }

	            break;
	        }
	    	
	    	// Chooses the lookup for pendingTrack. Live streams query the Shoutcast server unless
	    	// this URI already failed, in which case empty stats are shown at once. Bundled assets
	    	// are read through a file descriptor opened under the playlist folder, for example
	    	// folder "A/b" and URI "x.mp3" give "A/b/x.mp3", and any other item is fetched
	    	// remotely. With no pending track the progress dialog is just removed.
	    	case DIALOG_TRACK_INFO_PROGRESS: {
		        final AudioItem audioItem = pendingTrack;
		        
		        if (audioItem != null) {
		        	if (audioItem.source.isLive()) {
		        		if (isNewHtml(audioItem.uri)) {
		        			pendingTrack = audioItem;
		        			
		        			// Get the listener stats from the stream's server
		        			ShoutcastInfoTask.ResultListener listener = new ShoutcastInfoTask.ResultListener() {
		        				@Override
		        				public void onResult(ListenerStats stats) {
		        					// A null result records the URI, so the next info request for
		        					// it skips the query via isNewHtml.
		        					if (stats == null) {
		        						// Don't ask this server again
		        						lastBadHtml = audioItem.uri;
		        					}
		        					showTrackInfoAsync(audioItem, stats);
		        				}
		        			};
		        			ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
		        			trackInfoTask = task;
		        			task.execute(new String[] {audioItem.uri});
		        			return;
		        		}
		        		showTrackInfoAsync(audioItem, ListenerStats.empty());
		        		return;
		        	}

		        	pendingTrack = audioItem;
		        	// Read the track's own metadata
		        	TrackInfoListener listener = new TrackInfoListener() {
		        		@Override
		        		public void onTrackInfo(TrackInfo info) {
		        			// The listener clears the task fields before posting, so a cancel
		        			// arriving later does not act on a finished lookup.
		        			trackInfoTask = null;
		        			pendingTrack = null;

		        			// A missing or empty tag title falls back to the playlist title; without
		        			// tags (a null info) album, artist and year are empty.
		        			trackInfoTitle = (info != null && info.hasTitle() ? info.title : audioItem.title);
		        			trackInfoAlbum = (info != null ? info.album : "");
		        			trackInfoArtist = (info != null ? info.artist : "");
		        			trackInfoYear = (info != null ? info.year : "");
		        			trackInfoShoutcast = "";
		        			trackInfoDescription = audioItem.description;

		        			if (handler != null) {
		        				handler.post(new Runnable() {
		        					@Override
		        					public void run() {
		        						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		        						trackInfoScrollY = 0;
		        						showingTrackInfo = true;
		        						showDialog(DIALOG_TRACK_INFO);
		        					}
		        				});
		        			}
		        		}
		        	};

		        	if (audioItem.isAsset()) {
		        		AssetInfoTask task = new AssetInfoTask(listener);
		        		trackInfoTask = task;
		        		try {
		        			String folder = playlist != null ? playlist.folder : "Audio571018/playlist_1010837_622020_571018";
		        			String path = (folder != null && !"".equals(folder) ? folder + "/" + audioItem.uri : audioItem.uri);
		        			task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
		        			return;
		        		}
		        		catch (IOException e) {
		        			e.printStackTrace();
		        			trackInfoTask = null;
		        			pendingTrack = null;
		        			if (handler != null) {
		        				handler.post(new Runnable() {
		        					@Override
		        					public void run() {
		        						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		        					}
		        				});
		        			}
		        			return;
		        		}
		        	}

		        	RemoteInfoTask task = new RemoteInfoTask(listener);
		        	trackInfoTask = task;
		        	task.execute(new String[] {audioItem.uri});
		        	return;
		        }

		        if (handler != null) {
		        	handler.post(new Runnable() {
		        		@Override
		        		public void run() {
		        			removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		        		}
		        	});
		        }
	            break;
	        }
	        
	        default: {
		        break;
		    }
	    }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem groupItem;
        Playlist.RepeatMode repeatMode;
		               
        // Shuffle mode submenu
        groupItem = menu.findItem(R.id.shuffle_mode);

        if (groupItem != null) {
        	SubMenu subMenu = groupItem.getSubMenu();
        	
        	if (subMenu != null) {
        		MenuItem item = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
				    item.setChecked(true);  
			    }
        	}
        }
        
        // Repeat mode submenu
        groupItem = menu.findItem(R.id.repeat_mode);

        if (groupItem != null) {
        	SubMenu subMenu = groupItem.getSubMenu();
        	
        	if (subMenu != null) {
        		repeatMode = getSavedRepeatMode();
        		
				int idToCheck = R.id.repeat_mode_off;
			    switch (repeatMode) {
			    	case ONE_TRACK: {
			    		idToCheck = R.id.repeat_mode_single;
						break;
			    	}
			    	
			    	case ALL_TRACKS: {
			    		idToCheck = R.id.repeat_mode_all;
			    		break;
			    	}
			    	
			    	default: {
			    		break;
			    	}
			    }
			    
			    MenuItem item = subMenu.findItem(idToCheck);
				if (item != null) {
				    item.setChecked(true);  
			    }
        	}
        }
        
        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
	        PlaylistStatus expansionStatus;
	        
		    AdManager.onActivityRestart();
		 
	        expansionStatus = Audio571018_PlaylistManager.readStatus(Audio571018.this);
	        
	        if (expansionStatus == PlaylistStatus.EXPANDED) {
			    expandPlaylist();
			    return;
	        }
	        if (expansionStatus == PlaylistStatus.SAVED) {
	        	loadPlaylist(PLAYLIST_EXPIRATION_TIME_MILLISECS);
	        }
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    if (pendingTrack != null) {
	    	outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
	    }
	    
	    outState.putString(LAST_BAD7_HTML, lastBadHtml);
	    
	    // Track information dialog
	    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
	    
	    if (showingTrackInfo && trackInfoView != null) {
	    	// Save the current scroll position
	    	View scroll = trackInfoView.findViewById(R.id.scrollview);
	    	if (scroll != null) {
	    		trackInfoScrollY = scroll.getScrollY();
	    		outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
	    	}
	    }
	    
	    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
	    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
	    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
	    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
	    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
	    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

	    outState.putBoolean(PROGRESS_ACTIVE, progressActive);
	    outState.putBoolean(NEED_PROGRESS, needRefreshAction);
	    
	    outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
	    
	    outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    retainingInstance = true;
	    
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();

        IntentFilter filter;
        
        playbackMode = PodcastPreferences.getPlayerType(this);
            
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
        	Intent intent = new Intent("com.obrovio.cliff2020.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.obrovio.cliff2020.broadcast.STATE_CHANGED");
            filter.addAction("com.obrovio.cliff2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obrovio.cliff2020.broadcast.POSITION_CHANGED");
            filter.addAction("com.obrovio.cliff2020.broadcast.TRACK_CHANGED");
            filter.addAction("com.obrovio.cliff2020.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
	        filter = new IntentFilter("com.obrovio.cliff2020.SetRingtoneService.RINGTONE_SET");  
	        filter.addAction("com.obrovio.cliff2020.SetRingtoneService.ERROR");  
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	        	localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
        }
        
        if (playlistManagerReceiver == null) {
	        filter = new IntentFilter(
	        		"com.obrovio.cliff2020.Audio571018.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction(
	        		"com.obrovio.cliff2020.Audio571018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction(
	        		"com.obrovio.cliff2020.Audio571018.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction(
	        		"com.obrovio.cliff2020.Audio571018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction(
	        		"com.obrovio.cliff2020.Audio571018.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	        	localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	        }
        }
        
        updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
        if (playlistExpandable && !Audio571018_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylistFile();
		}
    	
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
			cacheSyncTask = null;
    	}
    	
        // Unbinding only a bound or pending connection; unbindService throws for a connection that
        // was never bound.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        titleView = null;
        seekBar = null;
        
        stopTitleBlink();
        stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accent) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
    //
    // Public methods
    //

	@Override
	public void onCreate(Bundle savedBundle) {
		super.onCreate(savedBundle);
	    
	    Intent intent;

		// Connect the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio571018_activity_title);

		// View.NO_ID keeps the inflated root's id from its own layout;
		// onToolbarSwatchReady looks it up by R.id.music_controls as a LinearLayout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is inflated with NO_ID so the inflated root keeps the music_controls id from
		// its own layout, which onToolbarSwatchReady expects.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
	        stub.setInflatedId(View.NO_ID);
	        
	        final View stubInflated = stub.inflate();
	        if (stubInflated == null) {
	        	stub.setVisibility(View.GONE);
	 		}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
		if (shareTitleId == -1) {
			shareTitleId = ResourceHelper.getDefaultTitleId(this);
		}

		boolean trackInfoPending = false;
		
	    if (savedBundle != null) {
	    	trackInfoPending = savedBundle.getBoolean(SHOWING_TRACK_INFO);
	    	this.showingTrackInfo = trackInfoPending;
	    	
	    	lastBadHtml = savedBundle.getString(LAST_BAD7_HTML);
	    	
	    	pendingTrack = (AudioItem)savedBundle.getParcelable(GETTING_TRACK_INFO);
		    if (pendingTrack != null) {
		    	trackInfoPending = true;
		    }

		    trackInfoTitle = savedBundle.getString(TRACK_INFO_TITLE);
		    trackInfoAlbum = savedBundle.getString(TRACK_INFO_ALBUM);
		    trackInfoArtist = savedBundle.getString(TRACK_INFO_ARTIST);
		    trackInfoYear = savedBundle.getString(TRACK_INFO_YEAR);
		    trackInfoShoutcast = savedBundle.getString(TRACK_INFO_SHOUTCAST);
		    trackInfoDescription = savedBundle.getString(TRACK_INFO_DESCRIPTION);
		    trackInfoScrollY = savedBundle.getInt(TRACK_INFO_SCROLL_Y, 0);

		    statusText = savedBundle.getString(STATUS_TEXT);
		    if (statusText != null) {
			    setTrackTitle(statusText);
		    }
		    
	    	progressActive = savedBundle.getBoolean(PROGRESS_ACTIVE);
	    	needRefreshAction = savedBundle.getBoolean(NEED_PROGRESS);
	    	playlistExpandable = savedBundle.getBoolean(PLAYLIST_EXPANDABLE);
	    }

    	intent = getIntent();

    	if (intent != null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		    intent.getBooleanExtra("fromNotification", false);
		}

	    // Playback starts from the top only when a caller sets resumeFromStart, so a fresh
	    // activity never starts on its own except through AutoPlayTrack.
	    resumeFromStart = false;
	    if (!Audio571018_PlaylistManager.isLoadingOrExpanding(this)) {
		    playlistExpandable = Playlist.isExpandable(this,
		    		R.array.Audio571018_track_types,
		    		R.array.Audio571018_track_files);
			if (playlistExpandable) {
		    	needRefreshAction = true;

		    	// Reload at once if the track info was on display, else accept a saved playlist up to a day old
	           	loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? PLAYLIST_EXPIRATION_TIME_MILLISECS : 0L);
			}
			else {
				// Create the playlist from the track resources
			    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			    builder.path = "Audio571018/playlist_1010837_622020_571018";
			    
			    builder = builder.addTracks(this,
			    		R.array.Audio571018_track_files,
			    		R.array.Audio571018_track_titles,
	                	R.array.Audio571018_track_descriptions,
			    		R.array.Audio571018_track_types);
			    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
			    builder.shuffleMode = getSavedShuffleMode();
			    builder.repeatMode = getSavedRepeatMode();
			    builder.ownerClassName = getClass().getName();
			    
		    	playlist = builder.build();

			    // A playlist built from resources is complete at once, so no manager broadcast
			    // follows and the adapter is set up here.
			    setupAdapter();
			}
	    }
	    else {
		    // After recreation these flags come from the saved bundle, so they are recomputed from
		    // the resources only on a fresh start.
		    if (savedBundle == null) {
		    	needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
		    			R.array.Audio571018_track_types,
			    		R.array.Audio571018_track_files);
		    }

		    // If the playlist is being expanded in the background then make sure the animation is playing
			if (Audio571018_PlaylistManager.isExpanding(this)) {
			    startRefreshAnimation();					
			}
        }
	    
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Set the initial rotation
		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		applyThemeColors(-1);
	}

	@Override
	public void onClick(View view) {
		Intent intent;

		if (view == null) {
			return;
		}

		final int viewId = view.getId();
		
		if (viewId == R.id.play) {
            if (audioService != null) {
            	audioService.setPlaylist(playlist);
        		// Move to beginning
        		audioService.startPosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
        		intent.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX",
        				playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()));
			}
		}
        else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev) {
        	if (isPlayingThisPlaylist()) {
        		intent = new Intent(audioService.getPrevAction(), null,
						Audio571018.this, audioService.getClass());
		    	startService(intent);
        	}
	       	else if (playlist != null) {
	       		// Just move along the list, don't play
    			playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
		            adapter.notifyDataSetChanged();
	            }
			}
	       	else {
	       		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();	
	       	}
		}
		else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
            	startService(new Intent(audioService.getNextAction(),
						null,
						Audio571018.this, audioService.getClass()));
            }
	       	else if (playlist != null) {
	       		// Just move along the list, don't play
    			playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
		            adapter.notifyDataSetChanged();
	            }
			}
	       	else {
	       		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();	
	       	}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Tapping the icon toggles the shuffle functionality
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Tapping the icon cycles through the repeat modes
			final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Receiver for broadcasts from {@link SetRingtoneService}.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"com.obrovio.cliff2020.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.obrovio.cliff2020.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Receiver for broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist newPlaylist;
			
			final String action = intent.getAction();
			
			if ("com.obrovio.cliff2020.Audio571018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playingThisPlaylist = true;
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					playingThisPlaylist = false;
				}
				
				// Save repeat and shuffle mode because loading a playlist might reset them
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				newPlaylist = Audio571018_PlaylistManager.getCurrentPlaylist();
					
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					setupAdapter();
					updateModeIndicators();
					savePlaylistFile();

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}

			// No usable saved file, or one too old, leads to a full expansion from the resource
			// arrays.
			if ("com.obrovio.cliff2020.Audio571018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so expand it
				expandPlaylist();
				return;
			}
			
			// Same as a load, except no save is requested, since the expand intent already asked
			// the manager to save, and the refresh animation is stopped.
			if ("com.obrovio.cliff2020.Audio571018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist = true;
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					playingThisPlaylist = false;
				}
				
				// Save repeat and shuffle mode because expanding a playlist might reset them
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				newPlaylist = Audio571018_PlaylistManager.getCurrentPlaylist();
					
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					setupAdapter();
					updateModeIndicators();

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
				return;
			}
			
			// Only ERROR_EXPANDING has an effect, stopping the refresh animation. A status name
			// PlaylistStatus does not know makes valueOf throw.
			if (!"com.obrovio.cliff2020.Audio571018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
				"com.obrovio.cliff2020.Audio571018.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.obrovio.cliff2020.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					switch (PlaylistStatus.valueOf(statusName)) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						
						case ERROR_EXPANDING: {
						    stopRefreshAnimation();
						    break;
						}
						
				    	default: {
						    break;
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Receiver for broadcasts from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
        }
	}

	/**
	 * Receiver for broadcasts from {@link AudioService}.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    /**
	     * The audio service reports a state change, position change, new now playing text or an error.
	     */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
        	if (!isPlayingThisPlaylist()) {
        		return;
        	}
			
        	if ("com.obrovio.cliff2020.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.obrovio.cliff2020.extra.STATE");
            	intent.getIntExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
				
                switch (AudioService.PlaybackState.valueOf(stateText)) {
        			case Preparing: {
        				if (audioService != null) {
        					setTrackTitle(audioService.getNowPlayingText());
        				}
        				// Preparing already shows the pause button and resets the time, before the
        				// service reports Playing.
        				updatePlayPauseButtons(true);
        				stopTitleBlink();
        				if (seekBar != null) {
	        				seekBar.setProgress(0);
        				}
        				setCurrentTime("0:00");
        				break;
            		}

                	// Stopping blanks the title, but a no_track placeholder is left as it is.
                	case Stopped: {
                		resetSeekBar();
                		updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                		setTrackTitle("");
	                	}
        				break;
        			}
        			
                	case Playing: {
                		updateControls();
                		updatePlayPauseButtons(true);
                        stopTitleBlink();
        				break;
        			}
        			
                	case Paused: {
                		updatePlayPauseButtons(false);
                        startTitleBlink();
        				break;
        			}

        			default: {
        				break;
        			}
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
	                adapter.notifyDataSetChanged();
                }
                return;
			}

		    if ("com.obrovio.cliff2020.broadcast.POSITION_CHANGED".equals(action)) {
		    	if (seekBar != null) {
			    	int position = intent.getIntExtra("com.obrovio.cliff2020.extra.SEEK_POSITION", 0);
			    
        			seekBar.setProgress(position);
        			setCurrentTime(TimeFormatter.format(position));
        		}
		    	return;
        	}

        	// An empty text shows the no_track placeholder. While stopped, a real title stays
        	// blank instead of being replaced.
        	if ("com.obrovio.cliff2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.obrovio.cliff2020.extra.NOW_PLAYING_TEXT");
				
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// Keep the title cleared while stopped
					message = "";
				}
				setTrackTitle(message);
				return;
			}

		    if (!"com.obrovio.cliff2020.broadcast.TRACK_CHANGED".equals(action) &&
		    	"com.obrovio.cliff2020.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.obrovio.cliff2020.extra.ERROR_MESSAGE");
				
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
        }
	}
	
	/**
	 * Brings the cache states of the playlist's items in line with the cached files
	 * and the current playback state.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		/** Host activity. */
		Audio571018 activity;
		
		@Override
        protected Object doInBackground(Object... params) {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
        		final boolean storageAvailable = NetworkState.isStorageAvailable();
        		final boolean downloadAllowed = NetworkState.isDownloadAllowed();

        		// With a service, current-track states are also updated; without one, only the
        		// cached flags are checked against the files.
        		if (activity.audioService != null) {
        			final boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
        			final AudioItem currentItem = (playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty());
	            	final int count = activity.playlist.size();

	            	for (int i = 0; i < count && !isCancelled(); i++) {
	            		AudioItem audioItem = activity.playlist.getItem(i);
	            		
	            		if (audioItem == null) {
	            			continue;
	            		}

	    				String uri = audioItem.uri;
	    				boolean currentIsActive = audioItem.isSameAs(currentItem);

	    				if (activity.audioCacheService.isTracked(uri)) {
			            	CacheItem cacheItem = activity.audioCacheService.getItem(uri);
			            	
			            	// A cached entry whose file is gone, or whose storage is unavailable,
			            	// loses its cached flag.
			            	if (cacheItem.cached) {
			            		// Mark as not cached if the file is gone
			            		if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath))) {
					            	activity.audioCacheService.setItemFlag(uri, false);
					            	updated = true;
			            		}
			            	}
			            	else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
			            		if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
			            			activity.audioCacheService.setItemFlag(uri, true);
			            		}
			            		else {
			            			activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
			            		}
			            		updated = true;
			            	}

			            	CacheItem.CacheState state = cacheItem.state;
			            	// Queued entries are downloaded only when the network state allows it
			            	// and the item is cacheable and not live.
			            	if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
		            			if (audioItem.isCacheable() && !audioItem.source.isLive()) {
					            	activity.audioCacheService.download(audioItem.uri);
		            			}
			            	}
			            	else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
			            		(!playingThis || !currentIsActive)) {
			            		// Another track is playing now
			    				activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
				            	updated = true;
			            	}
	    				}

	            		// The current track's state follows the player: STREAMING or PLAYING while
	            		// playing, PAUSED while paused. Any other player state skips the update
	            		// without setting updated.
	            		if (playingThis && currentIsActive) {
	        				if (activity.audioService.isPlaying()) {
	        					if (activity.audioService.isStreaming()) {
	        						activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
	        					}
	        					else {
	        						activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
	        					}
	        				}
	        				else if (activity.audioService.isPaused()) {
		            			activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
	        				}
	        				else {
	        					continue;
	        				}
	        				updated = true;
		            	}
	            	}
        		}
        		else {
	            	final int count = activity.playlist.size();

	            	for (int i = 0; i < count && !isCancelled(); i++) {
	            		AudioItem audioItem = activity.playlist.getItem(i);
	            		
	            		if (audioItem == null) {
	            			continue;
	            		}

	    				String uri = audioItem.uri;

	    				if (activity.audioCacheService.isTracked(uri)) {
			            	CacheItem cacheItem = activity.audioCacheService.getItem(uri);

			            	if (cacheItem.cached) {
			            		if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
			            			continue;
			            		}
			            		activity.audioCacheService.setItemFlag(uri, false);
			            	}
			            	else {
			            		if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
			            			continue;
			            		}
			            		if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
			            			activity.audioCacheService.setItemFlag(uri, true);
			            		}
			            		else {
			            			activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
			            		}
			            	}
			            	updated = true;
	    				}
	            	}
        		}
			}
            
            return Boolean.valueOf(updated);
        }
        
        @Override
        protected void onCancelled() {
        }

        /** Refresh the list if any cache state changed. */
        @Override
        protected void onPostExecute(Object result) {
        	// A cancelled task skips the refresh; onStop cancels it so a stopped activity's list
        	// is left alone.
        	if (!isCancelled()) {
        		final boolean applied = ((Boolean)result).booleanValue(); 
        		
        		if (applied && activity.recyclerView != null) {
	        		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	        		if (adapter != null) {
		        		adapter.notifyDataSetChanged();
		        	}
        		}
        	}
        }
	}
}
