/*
 * Runs the screen for one audio playlist. It builds or loads the playlist, shows it in a
 * RecyclerView, and passes play, pause, seek, shuffle, repeat, ringtone, share and cache actions
 * on to AudioService, AudioCacheService, SetRingtoneService and Audio571015_PlaylistManager.
 * Requests go out as startService intents or as direct calls on bound services, and results come
 * back as local broadcasts that the inner receivers turn into player-bar and list updates. The
 * player service is bound in onStart and unbound in onStop, and the receivers are registered and
 * removed at the same points, so audioService may be null at almost any time and most methods
 * check it first. Shuffle and repeat modes are stored in shared preferences and copied into both
 * the local playlist and the service's playlist. Track details are fetched by tasks started while
 * dialog 3 is prepared, and they are shown in dialog 2.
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
 * The activity is its own click listener for the player-bar buttons, and it serves as the
 * row-click and context-menu listener for PlaylistAdapter. Every user action therefore arrives at
 * onClick, onItemClick or onContextItemSelected.
 */
public class Audio571015 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Set once in onCreate, before onStart registers the three receivers with it. Because the
   * receivers are registered locally, only broadcasts sent inside this process reach them.
   */
  private LocalBroadcastManager localBroadcastManager; 
  /**
   * Reconciles the cache service's per-item flags and states with the files actually on storage
   * and with what the player is doing, then refreshes the list if anything changed. doInBackground
   * runs on a worker thread and onPostExecute runs on the UI thread. onStop cancels the task
   * through cacheSyncTask.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Dereferenced without a null check in doInBackground and onPostExecute, so it must be
     * assigned before the task is executed.
     */
    Audio571015 activity;
    @Override
    protected final Object doInBackground(Object[] objects)
    {
    	// When the user returns to the Audio list the state
    	// of the cached files may have changed. Update the
    	// flags so that the user will see the change.
    	boolean changed = false;
    	// With no playlist, or no bound cache service, there is nothing to reconcile, and the task
    	// returns false without touching any item.
    	if (activity.playlist != null && activity.audioCacheService != null)
    	{
    		// Both conditions are read once per run, so every item in this pass is judged against
    		// the same storage and download availability.
    		boolean canCache = NetworkState.isStorageAvailable();
    		boolean canDownload = NetworkState.isDownloadAllowed();
    		
    		if (activity.audioService != null)
    		{
	    		// The live play states below are applied only to items of this playlist. When the
	    		// service holds another playlist, every item counts as not playing.
	    		boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
	    		AudioItem playingItem;
	    		if (playingThisPlaylist)
	    		{
	    			playingItem = activity.audioService.getCurrentItem();
	    		}
	    		else
	    		{
	    			// Stands in for the current item when the service plays a different playlist,
	    			// so the isSameAs call below always has an object to compare against.
	    			playingItem = AudioItem.empty();
	    		}    			
    		
	    		// Check current download status for each item
	    		int size = activity.playlist.size();
		    	// Checking isCancelled on every iteration lets cancel(true) from onStop end a long
		    	// pass between items.
		    	for (int i = 0; i < size && !isCancelled(); ++i)
		    	{
		    		AudioItem item = activity.playlist.getItem(i);
		    		if (item != null)
		    		{
			    		String uri = item.uri;
			    		boolean isPlayingItem = item.isSameAs(playingItem);
			    		// Items the cache service does not track are skipped for flag
			    		// reconciliation. Only the playing-item block further down can still
			    		// change their state.
			    		if (activity.audioCacheService.isTracked(uri))
			    		{
			    			CacheItem cacheItem = activity.audioCacheService.getItem(uri);
			    			if (cacheItem.cached)
			    			{
				    			// An item flagged as cached loses the flag when storage is
				    			// unavailable or the file is missing. For example, a file deleted
				    			// outside the app is flagged false here, so its row no longer
				    			// shows as cached.
				    			if (!(canCache && activity.isCachedFilePresent(cacheItem.filePath)))
				    			{
						    		activity.audioCacheService.setItemFlag(uri, false);
						    		changed = true;
				    			}
			    			}
			    			else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
			    			{
			    				// A DOWNLOADED item without the cached flag is repaired in one of
			    				// two ways: the flag is set if the file exists, and otherwise the
			    				// state falls back to NONE. Either way the list counts as changed.
			    				if (canCache && activity.isCachedFilePresent(cacheItem.filePath))
			    				{
			    					activity.audioCacheService.setItemFlag(uri, true);		    					
			    				}
			    				else
			    				{
			    					activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
			    				}
			    				changed = true;
			    			}
			    			
			    			// If a download was queued then resume it
			    			CacheItem.CacheState state = cacheItem.state;
			    			// A QUEUED download is restarted only when downloads are allowed and
			    			// the item is cacheable and not a live stream.
			    			if (canDownload && state == CacheItem.CacheState.QUEUED)
		    				{
			    				if (item.isCacheable() && !item.source.isLive())
			    				{
			    					activity.audioCacheService.download(item.uri);
			    				}
		    				}
			    			else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isPlayingItem))
			    			{
			    				// An item still marked PLAYING or STREAMING that is not the
			    				// service's current track of this playlist is reset to STOPPED.
			    				// This stops two rows from both appearing active.
			    				activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
			    				changed = true;
			    			}
			    		}
			    		
			    		// If the current track in the current playlist is playing
			    		// then set the state in the cache service so that the 
			    		// properties view will show the current state.
			    		if (playingThisPlaylist && isPlayingItem)
			    		{
			    			// The current item's state is written whether or not it is tracked, so
			    			// the properties view reflects the service. A prepared but neither
			    			// playing nor paused track is left unchanged.
			    			if (activity.audioService.isPlaying())
			    			{
			    				if (activity.audioService.isStreaming())
				    			{
				    				activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
				    			}
				    			else
				    			{
				    				activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
				    			}
			    				changed = true;
			    			}
			    			else if (activity.audioService.isPaused())
			    			{
			    				activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);		    				
			    				changed = true;
			    			}
			    		}
		    		}
		    	}
    		}
    		else
    		{
	    		// Without a bound player service only the cached-flag and file checks run. The
	    		// PLAYING, STREAMING and QUEUED states are not touched.
	    		int size = activity.playlist.size();
		    	for (int i = 0; i < size && !isCancelled(); ++i)
		    	{
		    		AudioItem item = activity.playlist.getItem(i);
		    		if (item != null)
		    		{
			    		String uri = item.uri;
			    		if (activity.audioCacheService.isTracked(uri))
			    		{
			    			CacheItem cacheItem = activity.audioCacheService.getItem(uri);
			    			if (cacheItem.cached)
			    			{
			    				if (canCache && activity.isCachedFilePresent(cacheItem.filePath))
			    				{
			    					// The flag matches the file, so nothing changes, and continue
			    					// skips the changed assignment at the end of the loop body.
			    					continue;
			    				}
			    				activity.audioCacheService.setItemFlag(uri, false);
			    			}
			    			else
			    			{
			    				if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
			    				{
			    					// Only DOWNLOADED items need repair. Any other uncached state
			    					// is left as it is and does not mark the list as changed.
			    					continue;
			    				}
			    				if (canCache && activity.isCachedFilePresent(cacheItem.filePath))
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
    		if (activity.audioCacheService != null)
    		{
    		}
    	}
    	// AsyncTask is used with raw types here, so the result travels as an Object and
    	// onPostExecute casts it back to Boolean.
    	return new Boolean(changed);
    }
    @Override
    protected final void onPostExecute(Object object)
    {
    	Boolean changed = (Boolean)object;
    	// Only a completed, uncancelled pass that changed something refreshes the adapter. A pass
    	// with no changes leaves the list as it is.
    	if (!isCancelled() && changed)
    	{
    		// Inform the adapter that the 
    		// underlying data has changed.
    		if (activity.recyclerView != null)
    		{
    			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    			if (adapter != null)
    			{
    				adapter.notifyDataSetChanged();
    			}
    		}
    	}
    }
    @Override
    protected final void onCancelled()
    {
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
   * Every action, position updates included, is handled only while the service plays this
   * playlist. Broadcasts about another playlist are ignored, so this screen's bar never shows
   * someone else's track.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (isPlayingThisPlaylist())
      {
	      if ("com.obrovio.cliff2020.broadcast.STATE_CHANGED".equals(action))
	      {
	        // The playback state has changed
	        String state = intent.getStringExtra("com.obrovio.cliff2020.extra.STATE");
	        intent.getIntExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
	        // The STATE extra must be present and must name a PlaybackState constant. A missing
	        // extra makes valueOf throw NullPointerException, and an unknown name makes it throw
	        // IllegalArgumentException.
	        switch (AudioService.PlaybackState.valueOf(state))
	        {
	          // Preparing: the title is taken from the service, the play/pause pair switches to
	          // pause, any paused blinking stops, and the time resets to the start.
	          case Preparing:
	            if (audioService != null)
	            {	            	
	                setTrackTitle(audioService.getNowPlayingText());
	            }
	            updatePlayButtons(true);
	            stopBlinking();
	      
	            // Update the progress
	            if (seekBar != null)
	            {
	              seekBar.setProgress(0);
	            }
	            setCurrentTime("0:00");
	            
	            break;
	      
	          // Playing: updatePlayerUi reloads duration, position and title, and it restarts the
	          // once-a-second progress updater.
	          case Playing:
	        	  updatePlayerUi();	      
		          updatePlayButtons(true);
		          stopBlinking();
	            break;
	      
	          case Paused:
	            updatePlayButtons(false);
	            // Paused: the current-time label starts blinking until a later Preparing, Playing
	            // or Stopped state calls stopBlinking.
	            if (blinkController != null)
	            {
	              blinkController.start();
	            }
	            break;
	      
	          case Stopped:
	        	  // seekBar is cleared in onStop, so it is looked up again before the reset. If
	        	  // the layout has no seekbar, only the time text and the buttons change.
	        	  if (seekBar == null)
	        	  {
	        		  seekBar = (SeekBar) findViewById(R.id.seekbar);
	        	  }
	        	  if (seekBar != null)
	        	  {
	        		  seekBar.setProgress(0);
	        	  }
	        	  setCurrentTime("0:00");
	              updatePlayButtons(false);
	              stopBlinking();
	              // A title that is already the no_track text is kept. Any other title is cleared
	              // to an empty string, which NOW_PLAYING_TEXT_CHANGED also respects while
	              // stopped.
	              if (statusText == null || statusText.equals(Audio571015.this.getString(R.string.no_track)))
	              {
	            	  // No change
	              }
	              else
	              {
	            	  setTrackTitle("");
	              }
	            break;
	      
	          default:
	            break;
	        }
	  	    // The list may need refreshing
	  	    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	  	    // Row icons depend on the playback state, so the whole list is redrawn after every
	  	    // state change.
	  	    if (adapter != null)
	  	    {
	  	        adapter.notifyDataSetChanged();
	  	    }
	      }
	      else if ("com.obrovio.cliff2020.broadcast.POSITION_CHANGED".equals(action))
	      {
	        if (seekBar != null)
	        {
	          // The extra is in the same unit that TimeFormatter.format and SeekBar.setMax use
	          // elsewhere, so progress and text stay aligned.
	          int position = intent.getIntExtra("com.obrovio.cliff2020.extra.SEEK_POSITION", 0);
	          seekBar.setProgress(position);      
	          setCurrentTime(TimeFormatter.format(position));
	        }
      }
      else if ("com.obrovio.cliff2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))  	
      {
    	  String text = intent.getStringExtra("com.obrovio.cliff2020.extra.NOW_PLAYING_TEXT");
    	  // An empty or missing text becomes the no_track string. A non-empty text that arrives
    	  // while stopped, when the title already shows something other than no_track, is blanked
    	  // to an empty string so a stopped bar does not show stale text.
    	  if (text == null || text.length() == 0)
    	  {
    		  text = Audio571015.this.getString(R.string.no_track);
    	  }
    	  else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
    			  && statusText != null && !statusText.equals(Audio571015.this.getString(R.string.no_track)))
    	  {
    		  text = "";
    	  }
    	  setTrackTitle(text);       	  
      }
      else if ("com.obrovio.cliff2020.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.obrovio.cliff2020.broadcast.ERROR".equals(action))
      {
    	  // An error message replaces the title text. A broadcast without a message changes
    	  // nothing.
    	  String errorText = intent.getStringExtra("com.obrovio.cliff2020.extra.ERROR_MESSAGE");
    	  if (errorText != null)
    	  {
    		  setTrackTitle(errorText);
    	  }
      }
     }
    }
  }
  /**
   * Reacts to results from Audio571015_PlaylistManager: it installs loaded or expanded playlists,
   * starts an expansion when no saved copy loads, and hides the refresh spinner when expansion
   * ends or fails.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Updates all the modes including repeat and shuffle
		
	    boolean isPlayingThisPlaylist = false;
	    // This local flag is captured before the playlist is replaced. Unlike
	    // isPlayingThisPlaylist, it is also true when the service has no playlist, so a fresh
	    // service is handed the new list.
	    if (audioService != null && 
	        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
	    {
	      isPlayingThisPlaylist = true;
	    }
	    
		String action = intent.getAction();
		if ("com.obrovio.cliff2020.Audio571015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{			
			// Refresh the UI by updating the adapter
	        Playlist.RepeatMode repeatMode = getRepeatMode();
	        // The modes are read from preferences before the playlist is swapped, so the user's
	        // choices override whatever modes the loaded file held.
	        Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        // The manager passes playlists through this static slot, not through the intent.
	        // expandPlaylist and savePlaylist fill the same slot.
	        Playlist loadedPlaylist = Audio571015_PlaylistManager.getLoadedPlaylist();
	        if (loadedPlaylist != null)
	        {	        	
	        	// Initialize the loaded playlist and preserve repeat and shuffle mode.
	        	playlist = loadedPlaylist;
	        	playlist.repeatMode = repeatMode;
	        	playlist.shuffleMode = shuffleMode;
	        	// By this point this.playlist already refers to the loaded playlist, so
	        	// syncServicePlaylist compares the service's list with the new one and carries
	        	// over its current track.
	        	syncServicePlaylist(playlist);

	            refreshPlaylistView();
	            updateShuffleIndicator(getShuffleMode());
	            updateRepeatIndicator(getRepeatMode());
	            // The loaded playlist is written straight back, so the saved file carries the
	            // current repeat and shuffle modes.
	            savePlaylist();
	            
	            // If currently playing the previous version of the playlist 
	            // then update the list the service is using to play.
	            if (isPlayingThisPlaylist)
	            {
	              // Resets the service's start offset so the next play of the new list begins at
	              // the track start.
	              audioService.setPlaylist(playlist);
	              audioService.startPosition = 0;
	            }
	            updatePlayerUi();
				// updatePlayerUi stops blinking when not playing this list, so a paused state has
				// to restart the blink afterwards.
				if (Audio571015.this.audioService != null && Audio571015.this.isPlayingThisPlaylist())
				{
					AudioService.PlaybackState state = Audio571015.this.audioService.getState();
			        if (AudioService.PlaybackState.Paused == state)
			        {
			            if (Audio571015.this.blinkController != null)
			            {
			              Audio571015.this.blinkController.start();
			            }
			        }
				}
	        }
		}
		else if ("com.obrovio.cliff2020.Audio571015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// Expand the list
			expandPlaylist();
		}
		else if ("com.obrovio.cliff2020.Audio571015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// Refresh the UI by updating the adapter
	        Playlist.RepeatMode repeatMode = getRepeatMode();
	        // Same installation as PLAYLIST_LOADED but without saving, since expandPlaylist asks
	        // the manager to save after expanding. It also hides the refresh spinner started by
	        // expandPlaylist.
	        Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        Playlist loadedPlaylist = Audio571015_PlaylistManager.getLoadedPlaylist();
	        if (loadedPlaylist != null)
	        {
	        	// Initialize the loaded playlist and preserve repeat and shuffle mode.
	        	playlist = loadedPlaylist;
	        	playlist.repeatMode = repeatMode;
	        	playlist.shuffleMode = shuffleMode;
	        	syncServicePlaylist(playlist);

	            refreshPlaylistView();
	            updateShuffleIndicator(getShuffleMode());
	            updateRepeatIndicator(getRepeatMode());
	            
	            // If currently playing the previous version of the playlist 
	            // then update the list the service is using to play.
	            if (isPlayingThisPlaylist)
	            {
	              audioService.setPlaylist(playlist);
	              audioService.startPosition = 0;
	            }
	        }
			// The spinner is hidden even when no expanded playlist is available, so a finished
			// expansion never leaves it spinning.
			hideRefreshAction();
		}
		else if ("com.obrovio.cliff2020.Audio571015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("com.obrovio.cliff2020.Audio571015.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusString = intent.getStringExtra("com.obrovio.cliff2020.PlaylistManager.extra.STATUS");
			if (statusString != null)
			{
				// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status)
				{
				// Only an expansion failure changes the UI, by stopping the refresh spinner. Load
				// and save failures leave the screen as it is.
				case ERROR_EXPANDING:
					hideRefreshAction();
					break;
				case ERROR_LOADING:
				case ERROR_SAVING:
					break;
				default:
					break;
				}
			}
		}
	}
  }
  /**
   * Registered for the ringtone service's success and error broadcasts. Neither branch changes
   * anything on screen.
   */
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
  /**
   * Returned as the activity type for analytics and lower-cased into the event name, so changing
   * it changes both.
   */
  private static final String TAG = "Audio";
  
  // Class
  private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
  private static boolean defaultEnabled = true;
  /**
   * Builds the event name from TAG, giving "audio_event".
   */
  private static String getEventName()
  {
    return TAG.toLowerCase() + "_event";
  }
  
  // Instance
  protected LinearLayoutManager layoutManager;
  /**
   * Resolved lazily in onCreate through ResourceHelper. It supplies the fallback title in share
   * texts when nothing describes the track.
   */
  int defaultTextId = -1;
  protected RecyclerView recyclerView;
  /**
   * The list this screen shows. It may be the same object the service plays, because
   * onServiceConnected adopts the service's instance when isSameAs holds.
   */
  private Playlist playlist;
  /**
   * Mirrors whatever setTrackTitle last displayed. Several methods compare it with the no_track
   * string to decide whether the title may be replaced, and it is saved and restored across
   * recreation.
   */
  private String statusText;
  // View
  private int toolbarColor;
  /**
   * Gate the ringtone, notification, alarm and share entries both when the context menu is built
   * and when an entry is chosen.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;
  /**
   * Each receiver is null while not registered. onStart creates and registers a receiver only if
   * it is null, and onStop unregisters it and sets it back to null.
   */
  private Audio571015.AudioServiceReceiver audioServiceReceiver;
  private Audio571015.SetRingtoneReceiver setRingtoneReceiver;
  private Audio571015.PlaylistManagerReceiver playlistManagerReceiver;
 
  private Audio571015.CacheSyncTask cacheSyncTask;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * serviceBound becomes true only in onServiceConnected. serviceBinding marks a bind that has
   * been requested but not yet connected, which stops onStart or playTrack from binding twice.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private SeekBar seekBar;
  private boolean cacheBound;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
   * and reset by onServiceConnected or refreshPlaylistView, whichever gets both a playlist and a
   * service first.
   */
  private int autoPlayTrack = -1;
  /**
   * Requests playing track 0 once the service and playlist are ready. onCreate clears it, and it
   * is reset to false each time an auto-play check completes.
   */
  private boolean autoPlayPending;
  private PlayerType playerType = PlayerType.STREAM;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView trackTitleView;
  /**
   * A single Toast is reused, so a new message replaces the one on screen instead of queuing
   * behind it.
   */
  private Toast toast = null;
  /**
   * Placeholder until applyThemeColors runs. With iconColor -1 and no toolbar theme,
   * activeIconColor keeps this initial value.
   */
  private int activeIconColor = -536870913;
  private int inactiveIconColor = -536870913;
  
  /**
   * Created on the thread that builds the activity, the UI thread. Task callbacks post through it
   * so dialog and view changes happen on that thread.
   */
  private final Handler uiHandler = new Handler();
  private View trackInfoView;
  int trackInfoScrollY;
  /**
   * Holds the uri of the last live stream whose info lookup failed. It is written from task
   * callbacks and read on the UI thread, and it is kept across recreation under the LastBad7Html
   * key.
   */
  volatile String lastBadHtml;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The running info task, kept so cancelling the progress dialog or destroying the activity can
   * cancel it.
   */
  TrackInfoTask trackInfoTask;
  boolean showingTrackInfo;
  /**
   * The item whose details dialog 3 is about to fetch. It is saved in the instance state so a
   * recreated activity can resume the lookup.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Set in onRetainCustomNonConfigurationInstance, which runs only on recreation, and cleared in
   * onPause.
   */
  private boolean retainingInstance;
  /**
   * Remembers a request to show the refresh spinner made before the options menu existed.
   * onCreateOptionsMenu replays it.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  private MenuItem refreshMenuItem;
  private AudioCacheListener cacheStatusListener;
  /**
   * Each tick flips the current-time label's visibility. blinkVisible starts false, so the first
   * tick hides the label, the second shows it, and so on.
   */
  private Blinker blinkController = new Blinker(
      new Runnable() 
      {
        @Override
        public void run()
        {
          if (currentTimeView != null)
          {
            // The next state is decided from the flag before it is flipped, so the label
            // alternates without reading the view's own visibility.
            if (blinkVisible)
            {
              currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
              currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
          }
        }
      });
  private boolean blinkVisible = false;
  /**
   * Display rotation read in onCreate, or -1 if no display was returned.
   */
  private int displayRotation = -1;
  /**
   * Pulls the service position once a second while playing. It reposts itself only while the
   * service reports playing, so pausing or stopping ends the loop after one more tick.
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
				// A position of -1 means the service has no position yet, and the label then shows
				// 0:00 rather than a formatted -1.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				
				// Check for more 
				if (audioService.isPlaying())
				{
	  				// Posted on the seek bar, so the callback runs on the UI thread and is tied to
	  				// that view.
	  				seekBar.postDelayed(this, 1000);
	  			} 
  	        }
  		}			
	}
  };
  /**
   * Bridges the binder to the UI. When the service connects it refreshes the bar, reconciles
   * playlists, performs any pending auto-play and repaints the mode indicators.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    // Called when the connection with the service is established
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      // The binder holds the service through serviceRef. If the reference has already been
      // cleared, audioService stays null and later steps skip their work.
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;		  
      updatePlayerUi();
      
	  // updatePlayerUi cannot start the paused blink itself, so a service that is already paused
	  // starts it here.
	  if (audioService != null && isPlayingThisPlaylist())
	  {
		  AudioService.PlaybackState state = audioService.getState();
	      if (AudioService.PlaybackState.Paused == state)
	      {
	          if (blinkController != null)
	          {
	            blinkController.start();
	          }
	      }
	   }
      
	  if (playlist != null)
	  {
		  if (audioService != null)
		  {	
			  Playlist servicePlaylist = audioService.getPlaylist();
			  // A service with no playlist, or an empty one, is given this screen's list, with
			  // auto-play off so connecting does not start playback.
			  if (servicePlaylist == null || servicePlaylist.size() == 0)
			  {			  
			      audioService.setPlaylist(playlist);		      
			      audioService.startPosition = 0;
			      audioService.setAutoPlay(false);
			  }
			  else
			  {				  
				  // When both describe the same playlist, the screen adopts the service's instance
				  // so that current index and state changes are shared. The adapter is then
				  // pointed at that instance.
				  if (playlist.isSameAs(servicePlaylist))
				  {
			         playlist = servicePlaylist;
		  	         audioService.startPosition = 0;
		  	         audioService.setAutoPlay(false);
		  	         
		  	       	 // Refresh the UI by updating the adapter
		  	       	 PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		  	       	 if (adapter != null)
		  	       	 {
			  	       	adapter.setPlaylist(servicePlaylist);
		  	       	}
				  }
			  }			 
		    
		      // An explicit auto-play track wins over the generic pending flag. Both are cleared
		      // so the play happens only once.
		      if (autoPlayTrack >= 0)
		      {
		    	  playTrack(autoPlayTrack);
		    	  autoPlayTrack = -1;
		    	  autoPlayPending = false;
		      }
		      else if (autoPlayPending)
		      {
		    	  playTrack(0);
		    	  autoPlayPending = false;
		      }
		  }
	  } 

      // The indicators are repainted after connecting because the modes may have been taken from
      // the service's playlist.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }	

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared. audioService keeps its last reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }

  };
  /**
   * When connected, it tells the cache service which state files to use before any cache queries.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    // Called when the connection with the service is established
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      // setCurrentFile names the shared cache file, and preloadCache names this screen's own cache
      // file. The order the cache service expects is not shown here, so keep these two calls
      // together.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preloadCache("Audio571015_cache.dat");
    }	
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      cacheStatusListener = null;
    }
  };

  
  /**
   * Called by a live-stream lookup when it finishes. It clears the pending lookup, then on the UI
   * thread closes the progress dialog, builds the title and stats text, and opens the details
   * dialog. With null or empty stats only the item title is shown.
   */
  void showTrackInfo(final AudioItem item, final ListenerStats stats)
  {
    // Clearing these first means a later cancel or rotation does not restart a lookup that has
    // already finished.
    this.pendingTrackInfoItem = null;
    this.trackInfoTask = null;
    if (this.uiHandler != null)
    {
      this.uiHandler.post(
          new Runnable()
          {
            public void run()
            {
              // Dialog 3 is removed, not just dismissed, so the next showDialog(3) rebuilds it and
              // onPrepareDialog starts a fresh lookup.
              Audio571015.this.removeDialog(3);
              String shoutcast = "";
              // ListenerStats.empty() is compared by identity, so only that exact object counts as
              // no stats.
              if (stats != null && stats != ListenerStats.empty())
              {
                String lineSeparator = System.getProperty("line.separator");
                // When the stream reports a song, it goes under the item title after a blank line.
                // For example, item "Radio" and song "Track" give "Radio", an empty line, then
                // "Track".
                if (stats.getSongTitle().length() > 0)
                {
                  Audio571015.this.trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                                    stats.getSongTitle();
                }
                else
                {
                  Audio571015.this.trackInfoTitle = item.title;
                }
                // Five lines, separated by the platform line separator: online or offline, current
                // and unique listeners, peak listeners, max listeners, and bitrate. Each line is
                // formatted from a string resource.
                shoutcast = Audio571015.this.getString(stats.online != 0 ? 
                                                           R.string.metadata_status_online :
                                                           R.string.metadata_status_offline) + 
                                                           lineSeparator +
                            Audio571015.this.getString(
                                             R.string.metadata_current_listeners, 
                                             Integer.valueOf(stats.currentListeners), 
                                             Integer.valueOf(stats.uniqueListeners)) + 
                                                           lineSeparator +
                            Audio571015.this.getString(R.string.metadata_peak_listeners, 
                                             Integer.valueOf(stats.peakListeners)) + 
                                                            lineSeparator +
                            Audio571015.this.getString(R.string.metadata_max_listeners, 
                                             Integer.valueOf(stats.maxListeners)) + 
                                                            lineSeparator +
                            Audio571015.this.getString(R.string.metadata_bitrate, 
                                             Integer.valueOf(stats.bitrate)); 
              }
              else
              {
                Audio571015.this.trackInfoTitle = item.title;
              }
              Audio571015.this.trackInfoShoutcast = shoutcast; 
              Audio571015.this.trackInfoArtist = ""; 
              Audio571015.this.trackInfoAlbum = ""; 
              Audio571015.this.trackInfoYear = "";
              Audio571015.this.trackInfoDescription = item.description; 
              // The details dialog always opens scrolled to the top for a new item.
              Audio571015.this.trackInfoScrollY = 0;
              Audio571015.this.showingTrackInfo = true;         
              // showDialog(2) triggers onPrepareDialog, which copies the trackInfo fields set
              // above into the dialog's views.
              Audio571015.this.showDialog(2);
              Audio571015.this.hasChangedHtml(item.uri);
            }
          });
    }
  }
  /**
   * Used by Audio571015TrackInfoListener and Audio571015ClearTrackInfoTask: clears the pending
   * lookup, as showTrackInfo does first.
   */
  void clearTrackInfo()
  {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
  }
  /**
   * The info dialog opens scrolled to the top.
   */
  void updateTrackInfoViews()
  {
    this.trackInfoScrollY = 0;
  }
  /**
   * Nothing to prepare before the info dialog is shown.
   */
  void prepareTrackInfoDialog()
  {
  }
  /**
   * Shows the shuffle state on the player bar. SHUFFLE keeps the current drawable and uses the
   * active tint, while SEQUENTIAL and any other value reset the drawable and use the inactive
   * tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (mode)
      {
        case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.inactiveIconColor;
            break;
        case SHUFFLE:
            color = this.activeIconColor;
            break;
        default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
            return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  /**
   * Applies a shuffle mode to both playlists, repaints the indicator, stores the mode under
   * PLAYLIST_MODE and shows the optional toast. getShuffleMode later reads the stored value back.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
  {
      // Save change for later lifecycle
      if (this.playlist != null)
      {
        this.playlist.shuffleMode = mode;
        // Switching to SHUFFLE reshuffles the local list right away. Switching to SEQUENTIAL only
        // changes the mode.
        if (mode == Playlist.ShuffleMode.SHUFFLE)
        {
          this.playlist.shuffle();
        }
      }
      Playlist servicePlaylist = null;
      if (this.audioService != null)
      {
        servicePlaylist = this.audioService.getPlaylist();
      }
      if (servicePlaylist != null)
      {
        servicePlaylist.shuffleMode = mode;
        // The service's playlist is reshuffled only when its tracks differ from the local list's
        // tracks, or when there is no local list. When the tracks match, it is not reshuffled
        // here.
        if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameTracks(this.playlist) : true))
        {
          servicePlaylist.shuffle();
        }
      }
      updateShuffleIndicator(mode);
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          // commit writes synchronously, so a getShuffleMode call straight afterwards already
          // reads the new name.
          editor.putString("PLAYLIST_MODE", mode.name());
          editor.commit();
        }
      }    
      if (toast != null && toast.length() > 0)
      {
        this.showToast(toast);
      }
  } 
  /**
   * Shows the repeat state with an icon and a tint. ONE_TRACK uses the repeat-one icon, and OFF
   * and ALL_TRACKS use the plain repeat icon. ONE_TRACK and ALL_TRACKS end tinted with
   * activeIconColor, and OFF with inactiveIconColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (mode)
      {
        case OFF:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = this.inactiveIconColor;
            break;
        case ONE_TRACK:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = this.activeIconColor;
            break;
        case ALL_TRACKS:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            color = this.activeIconColor;
            break;
        default:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
            return;
        }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  /**
   * Mirrors setShuffleMode for repeat. The service is told through setRepeatMode instead of by
   * touching its playlist, and the mode is saved under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toast)
  {
    // Update the service and playlist if available
    if (this.audioService != null)
    {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null)
    {
      this.playlist.repeatMode = mode;
    }
    this.updateRepeatIndicator(mode);  
    // Save preferences
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }          
    if (toast != null && toast.length() > 0)
    {
      this.showToast(toast);
    }
  }
  
  /**
   * Builds and shows an OK/Cancel dialog. Both buttons go to okListener, which tells them apart by
   * the which argument, and a back-press or outside tap goes to cancelListener.
   */
  private void showConfirmDialog(String message, 
      DialogInterface.OnClickListener okListener, 
      DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder
                .setMessage(message) 
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
  }  
  /**
   * Shows exactly one of the play and pause buttons. Pause shows only when isPlaying is true and
   * the service plays this playlist, so a service busy with another list always leaves play
   * visible.
   */
  private void updatePlayButtons(boolean isPlaying)
  {
    boolean playing = false;
    
    if (isPlaying && this.isPlayingThisPlaylist())
    {
      playing = true;
    }
    
    ImageButton button = this.playButton;
    if (button == null)
    {
      button = (ImageButton) this.findViewById(R.id.play);
      this.playButton = button;
    } 
    if (button != null)
    {
      if (playing)
      {
        button.setVisibility(View.GONE);        
      }
      else
      {
        button.setVisibility(View.VISIBLE);
      }
    }
    
    button = this.pauseButton;
    if (button == null)
    {
      button = (ImageButton) this.findViewById(R.id.pause);
      this.pauseButton = button;
    }  
    if (button != null)
    {
      if (playing)
      {
        button.setVisibility(View.VISIBLE);
      }
      else
      {
        button.setVisibility(View.GONE);
      }
    }
  }
  /**
   * True only when the cache service is bound and the stored path is non-empty and resolves,
   * through the service, to an existing file. An unbound service or an empty path counts as
   * absent.
   */
  private boolean isCachedFilePresent(String path)
  {
    return this.audioCacheService != null &&
           path != null &&
           path.length() > 0 &&
           new File(this.audioCacheService.getFilePath(path)).exists();
  }
  /**
   * True for any non-null uri other than the last one whose live lookup failed. onPrepareDialog
   * uses it to avoid asking a failing stream again.
   */
  private boolean hasChangedHtml(String currentHtml)
  {
    return currentHtml != null && !currentHtml.equals(this.lastBadHtml);
  }
  /**
   * From Android M (API 23) on, changing ringtone settings needs the separately granted
   * write-settings permission. Older releases allow it by default.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
    {
        canWrite = Settings.System.canWrite(this);
    } 
    else 
    {
        // The app can write to system settings
        canWrite = true;
    }

    return canWrite;
  }
  /**
   * Second step of setting a ringtone, notification or alarm sound: it checks external-storage
   * write permission, asks for it if needed, and otherwise applies the sound immediately.
   */
  private void requestStoragePermissionAndSet(int type, int index)
  {
    // The pending type and index outlive this call because the result arrives later in
    // onRequestPermissionsResult, which receives only the request code.
    this.pendingPermissionRequest = type;
    this.pendingPermissionValue = index;
    // The request code is the type itself (1, 2 or 3), so onRequestPermissionsResult can tell
    // which kind of sound to set.
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) 
        != PackageManager.PERMISSION_GRANTED) 
    {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
      {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        this.showConfirmDialog(
            this.getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() 
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
               // Only OK actually requests the permission. Cancel, or any other button, clears the
               // pending request so a later result cannot act on stale values.
               switch (which) 
               {
                 case DialogInterface.BUTTON_POSITIVE: 
                 {
                   ActivityCompat.requestPermissions(Audio571015.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
										Audio571015.this.pendingPermissionRequest);
                   break;
                 }
                 case DialogInterface.BUTTON_NEGATIVE:
                   Audio571015.this.pendingPermissionRequest = -1;
                   Audio571015.this.pendingPermissionValue = -1;
                 default:
                   Audio571015.this.pendingPermissionRequest = -1;
                   Audio571015.this.pendingPermissionValue = -1;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) 
            {
              Audio571015.this.pendingPermissionRequest = -1;
              Audio571015.this.pendingPermissionValue = -1;
            }
         });
            
      } 
      else 
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
      }
   } 
   else 
   {
        // Permission is already held, so the sound is set now and the pending values are cleared
        // at once.
        switch (type)
          {
            case SET_RINGTONE:
                setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_SOUND:
              setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_SOUND:
              setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                break;
          }
          this.pendingPermissionRequest = -1;
          this.pendingPermissionValue = -1;
   }
  }
  /**
   * Every title change goes through here so that statusText always matches the displayed text. The
   * view is looked up lazily and may be missing, in which case only statusText changes.
   */
  private void setTrackTitle(String text)
  {
	  this.statusText = text;
      if (this.trackTitleView == null)
      {
        this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
      }
      if (this.trackTitleView != null)
      {
        this.trackTitleView.setText(text);
      }
  }  
  /**
   * Empty or null messages are ignored. The single Toast is created on first use and its text is
   * replaced each time.
   */
  private void showToast(String toast)
  {
	if (toast != null && toast.length() > 0)
	{
	    if (this.toast == null)
	    {
	      this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    }
	    if (this.toast != null)
	    {
	      this.toast.setText(toast);
	      this.toast.show();
	    } 
	}
  }
  /**
   * An iconColor of -1 means derive the active color from the toolbar theme's title color. The
   * inactive color starts equal to the active one and is dimmed only when a toolbar theme is
   * found. The shuffle and repeat indicators start inactive until updateShuffleIndicator and
   * updateRepeatIndicator run.
   */
  private void applyThemeColors(int iconColor)
  {
    // Load the theme color
    if (iconColor == -1)
    {
      // A resource id of 0 means the theme has no toolbar_theme attribute. activeIconColor then
      // keeps its previous value.
      int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (id != 0)
      {
        iconColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, id));
        this.activeIconColor = iconColor;
      }
    }
    else 
    {
      this.activeIconColor = iconColor;
    }

    // The inactive color starts as a copy so that without a toolbar theme both states share one
    // tint.
    this.inactiveIconColor = this.activeIconColor;
    int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (id != 0)
    {
      this.inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, id), this.activeIconColor);
    }
    // Apply theme color to icons
    ImageView view = (ImageView) this.findViewById(R.id.play);
    if (view != null)
    {
      view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) this.findViewById(R.id.pause);
    if (view != null)
    {
      view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView) this.findViewById(R.id.track_title);
    if (text != null)
    {
      text.setTextColor(this.activeIconColor);
    }
    text = (TextView) this.findViewById(R.id.time_current);
    if (text != null)
    {
      text.setTextColor(this.activeIconColor);
    }
    
    view = (ImageView) this.findViewById(R.id.prev);
    if (view != null)
    {
      view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
    } 
    view = (ImageView) this.findViewById(R.id.next);
    if (view != null)
    {
      view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
    } 
    view = (ImageView) this.findViewById(R.id.indicator_shuffle);
    if (view != null)
    {
      view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) this.findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    text = (TextView) this.findViewById(R.id.time_total);
    if (text != null)
    {
      text.setTextColor(this.activeIconColor);
    }
  }
  /**
   * Checks that external storage is mounted, the index is valid, the item is not a live stream,
   * and, for ringtones, that the device has phone service. It then hands the item, folder and type
   * to SetRingtoneService. Each failed check shows a toast and starts nothing.
   */
  private void setRingtoneOfType(int index, int type)
  {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state))
   {
      AudioItem item = null;
      if (this.playlist != null)
	  {
		// An invalid index leaves item null, which falls into the could-not-get-item toast.
		if (this.playlist.isValidIndex(index))
    {
			item = this.playlist.getItem(index);
		}
			if (item != null)
			{
				// Live streams have no file, so no kind of sound can be set from them. The toast
				// names the requested kind.
				if (item.source.isLive())
				{
					Toast.makeText(this, 
								    this.getString(R.string.unable_to_set_live_stream, 
								                   this.getRingtoneTypeName(type)), 
								    Toast.LENGTH_LONG).show();
				}
				else if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
				{
					// A device without telephony can still use notification and alarm sounds. Only
					// the ringtone type is refused.
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					// The service's result arrives later as the RINGTONE_SET or ERROR broadcast.
					// The type is a RingtoneManager constant, not this activity's menu code.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.obrovio.cliff2020.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.obrovio.cliff2020.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.obrovio.cliff2020.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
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
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)),
    		         Toast.LENGTH_LONG).show();
    }
  }
  /**
   * Same lazy lookup as setCurrentTime, for the total-duration label.
   */
  private void setTotalTime(String text)
  {
      if (this.totalTimeView == null)
      {
        this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
      }
      if (this.totalTimeView != null)
      {
          this.totalTimeView.setText(text);
      }
  
  }
  /**
   * Starts playback of a row. It marks the row current in the local playlist, gives the service
   * this playlist and sends it a play intent with the index. The service is bound if needed,
   * otherwise the bar is refreshed. Without a bound service, or with an index the adapter has no
   * item for, only the local current index changes.
   */
  private void playTrack(int index)
  {
      // Update indicator of currently playing track
	  if (this.playlist != null)
	  {
		  this.playlist.setCurrentIndex(index);
	  }  
	  // The index is the index of the adapter which will normally be in
	  // sync with the playlist but not always
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
    {
    	item = adapter.getItem(index);
    } 
    // The service's playlist is replaced even when it already plays another list, which makes this
    // screen the one being played.
    if (item != null && this.audioService != null)
    {
      // The service may not be on the same playlist.
      // Set the playlist in the service no matter what.
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoPlay(false);
      
      // The action comes from the service instance, so the service decides which play action it
      // accepts. The index travels as the TRACK_INDEX extra.
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", index);	       
      this.startService(intent);
      
      // Cleared so that the next setTrackTitle looks the view up again.
      this.trackTitleView = null;
      // Binding with the same intent makes the play request and the connection target the same
      // service. serviceBinding blocks a second bind from onStart.
      if (!this.serviceBound) 
      {
        this.serviceBinding = true;
        this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {    	
    	  this.updatePlayerUi();
      }
    }
  }
  /**
   * The view is looked up on first use and cached. onStop leaves this reference set, while it
   * clears trackTitleView and seekBar.
   */
  private void setCurrentTime(String text)
  {
      if (this.currentTimeView == null)
      {
        this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
      }
      if (this.currentTimeView != null)
      {
          this.currentTimeView.setText(text);
      }
  }
  /**
   * Maps a RingtoneManager type to its display name for toasts. Any other value throws
   * IllegalArgumentException, so callers may pass only the ringtone, notification or alarm type.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    String typeName;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
          typeName = this.getString(R.string.ringtone);
          break;
      case RingtoneManager.TYPE_NOTIFICATION:
          typeName = this.getString(R.string.notification_sound);
          break;
      case RingtoneManager.TYPE_ALARM:
          typeName = this.getString(R.string.alarm_sound);
          break;
      default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    } 
    return typeName;
  }
  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays. A template with
   * this screen's path and current modes is placed in the manager's static slot first. The result
   * returns as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
   */
  private void expandPlaylist()
  {
	  Intent intent = new Intent("com.obrovio.cliff2020.Audio571015.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio571015_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      // The same path is used for the ephemeral playlist in onCreate and as the asset folder
      // fallback in onPrepareDialog, so keep the three in step.
      builder.path = "Audio571015/playlist_1010837_622020_571015";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();           	       	
      builder.repeatMode = this.getRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      Playlist building = builder.build();
      // Set before startService so the manager finds the template already in place when it handles
      // the EXPAND action.
      Audio571015_PlaylistManager.setLoadedPlaylist(building);
      
      intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571015_track_files);
      intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571015_track_titles);
      intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571015_track_descriptions);
      intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571015_track_types);  
      intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", "Audio571015_playlist.json");
      // Asks the manager to save after expanding, which is why the EXPANDED handler does not call
      // savePlaylist.
      intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);    
      this.startService(intent);  
      // If the menu is not built yet, showRefreshAction only sets startProgressWhenReady and
      // onCreateOptionsMenu shows the spinner later.
      this.showRefreshAction();
  }
  /**
   * Points the list at the current playlist, restores the saved scroll row, and runs any pending
   * auto-play once the service is bound.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null)
    {
      return;
    }
    // The adapter is created only once. Later calls swap the playlist inside it, which keeps
    // listeners and row layout in place.
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio571015));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(this.playlist);
      }
    }
    // Restore the list position
    SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      // listIndex is written by savePlaybackState into the activity's own preferences, a different
      // file from getPrefs. When nothing was saved, the list scrolls to row 0.
      int index = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
      {
        this.layoutManager.scrollToPosition(index);
      }
    }
    // Auto-play needs both a playlist and a service. Otherwise the request waits for
    // onServiceConnected.
    if (this.playlist != null && this.audioService != null)
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        // Evaluated as stopped OR (paused AND other playlist). For example, a service paused on
        // this same playlist is not interrupted, while one paused on another list is.
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
        {
          this.playTrack(this.autoPlayTrack);
        }
        // The requested track is cleared even when the service was busy and nothing played, so
        // auto-play is attempted only once.
        this.autoPlayTrack = -1;
      }
      else
      {
        // Returning here keeps autoPlayPending untouched. When it was already false, nothing needs
        // resetting.
        if (!this.autoPlayPending)
        {
          return;
        }
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
        {
          this.playTrack(0);
        }
      }
      // Reached after either auto-play branch, so a pending track 0 is also attempted only once.
      this.autoPlayPending = false;
    }
  }
  /**
   * Hands newPlaylist to the service while keeping the track it is playing marked as current. If
   * the service holds a different playlist (not isSameAs), it returns early and the service
   * keeps its own list.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (this.audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // Playlist.prepare is called once per sync, before the equality and identity checks on the
        // service's playlist.
        Playlist.prepare();
        // When the service's list already equals the screen's list, the index search is skipped
        // and the new list keeps its own current index.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
          {
            return;
          }
          // Keep the track the service is playing as the current one
          int index = servicePlaylist.getCurrentIndex();
          // The service's own current index is trusted only if the item at that index is the item
          // it reports playing. Otherwise the item is searched for in the new list.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              // The search is first by item identity and then by uri. For example, a track whose
              // title changed during expansion is still found by its uri.
              index = newPlaylist.indexOf(currentItem);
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
        // Copies the service's playback state into the new list whenever the service has a
        // playlist.
        newPlaylist.playerState = this.audioService.getState();
      }
      // The service receives the new list whenever it has no playlist, or after the checks above
      // fall through.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }
  /**
   * Builds the share text for an item as listening_to formatted with a description: the title with
   * artist, album and year in parentheses, and for remote items the uri appended.
   */
  private String buildNowPlayingText(AudioItem item)
  {
  	String text = "";
      if (item != null)
      {
      	String title = item.title;
  		// Without a title the uri is used instead. When the uri is also empty, text ends up null
  		// and the final step substitutes an empty string.
  		if (title == null || title.length() == 0)
  		{
  			String uri = item.uri;
  			if (uri == null || uri.length() == 0)
  			{
  				// Nothing playing
  			}
  			else
  			{
  				title = item.uri;
  			}
  			text = title;
  		}
  		else
  		{
  			String artist = item.artist;
  			String album = item.album;
  			String year = item.year;
  			boolean hasArtist = artist != null && artist.length() > 0;
  			boolean hasAlbum = album != null && album.length() > 0;
  			boolean hasYear = year != null && year.length() > 0;
  			if (!hasArtist && !hasAlbum && !hasYear)
  			{
  				text = title;
  			}
  			else
  			{
  				// Present parts are joined with ", " inside parentheses. For example, title
  				// "Intro", artist "Band" and album "Live" with no year give "Intro (Band, Live)".
  				text = title + " (";
  				if (hasArtist)
  				{
  					text += artist;
  					if (hasAlbum)
  					{
  						text += ", " + album;
  					}
  					if (hasYear)
  					{
  						text += ", " + year;
  					}
  				}
  				else
  				{
  					if (hasAlbum)
  					{
  						text += album;
  						if (hasYear)
  						{
  							text += ", " + year;
  						}
  					}
  					else if (hasYear)
  					{
  						text += year;
  					}
  				}
  				text += ")";
  			}
  			
  			// Remote items get their uri appended after a space. Items without a title already
  			// show the uri, so this branch covers titled items only.
  			if (item.isRemote())
  			{
  				if (text.length() > 0)
  				{
  					text += " ";
  				}
  				String uri = item.uri;
  				text += uri;
  			}
  		}
      }
      text = text != null ?
              this.getString(R.string.listening_to, text) :
              this.getString(R.string.listening_to, "");
      return text;
  }
  /**
   * Preferences are the source of truth for the repeat mode, and a missing key defaults to OFF.
   * valueOf throws on a stored name that is not a RepeatMode constant. The playlist and service
   * fallbacks apply only if getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null)
    {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null)
    {
      if (this.playlist != null)
      {
        repeatMode = this.playlist.repeatMode;
      }
      else if (this.audioService != null)
      {
        repeatMode = this.audioService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  /**
   * Holds only the REPEAT_MODE and PLAYLIST_MODE keys written by this class. It is distinct from
   * getPreferences, which stores the list position and player state.
   */
  private SharedPreferences getPrefs()
  {
    return this.getSharedPreferences("com.obrovio.cliff2020.AudioActivity", Context.MODE_PRIVATE);
  }
  /**
   * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
   * key.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null)
    {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null)
    {
      if (this.playlist != null)
      {
        shuffleMode = this.playlist.shuffleMode;
      }
      else if (this.audioService != null)
      {
        shuffleMode = this.audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  /**
   * Stores the scroll row and the playlist's player state and current track in the activity's
   * preferences. refreshPlaylistView reads listIndex back. Nothing is saved before the layout
   * manager exists.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      // The first fully visible row is saved. NO_POSITION (-1), which occurs when no row is fully
      // visible, is stored as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
      {
        index = 0;
      }
      Playlist currentPlaylist = this.playlist;
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (currentPlaylist != null)
          {
            // name() is called on playerState, so a playlist whose state was never set would throw
            // here.
            editor.putString("playerState", currentPlaylist.playerState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  } 
  /**
   * True only when both a service and a playlist exist and the service's playlist is the same as
   * this one. A service with no playlist counts as not playing this list.
   */
  private boolean isPlayingThisPlaylist()
  {
	  return (this.audioService != null && 
        this.playlist != null && 
        this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  private boolean hasPhoneService()
  {
	  TelephonyManager mgr = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
	  // A missing TelephonyManager is treated as having phone service. Only an explicit
	  // PHONE_TYPE_NONE hides the ringtone option.
	  return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  /**
   * Replaces the refresh item with an indeterminate progress view if the menu exists. Otherwise it
   * records the request in startProgressWhenReady, which onCreateOptionsMenu replays.
   */
  private void showRefreshAction()
  {
    boolean pleaseContinue = true;
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      pleaseContinue = false;
    }
    
    this.startProgressWhenReady = pleaseContinue;
  }
  /**
   * Restores the normal refresh icon and drops any deferred spinner request, so a menu built later
   * does not show a stale spinner.
   */
  private void hideRefreshAction()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    
    startProgressWhenReady = false;
  }
  /**
   * Brings the whole player bar in line with the service: it enables the seek bar, sets duration,
   * position, title and buttons, and starts the progress updater. When the service is not playing
   * this playlist, it resets the bar to a disabled no_track state.
   */
  private void updatePlayerUi()
  {
    // Looked up again on every call because onStop clears seekBar. Without a seekbar in the layout
    // the method does nothing.
    this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      if (this.audioService != null && this.isPlayingThisPlaylist())
      {
    	  this.seekBar.setEnabled(true);
	      // A service without a track leaves the seek bar enabled at 0, and the title and time
	      // labels unchanged.
	      if (this.audioService.hasTrack())
	      {
	    	  this.seekBar.setMax(this.audioService.getDuration()); 
	    	  // The service's text replaces the title only when no real title is shown. A title
	    	  // set by an error or NOW_PLAYING broadcast therefore survives a refresh.
	    	  if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
	    	  {
	              this.setTrackTitle(this.audioService.getNowPlayingText());
	    	  }
	          int position = this.audioService.getPosition();
	          String time;		          
	          if (position != -1) 
	          {
	            this.seekBar.setProgress(position);
	            time = TimeFormatter.format(position);
	          }
	          else
	          {
	            this.seekBar.setProgress(0);
	            time = "0:00";			            
	          }		        
	          this.setCurrentTime(time);  
	          
	          int duration = this.audioService.getDuration();
	          String durationString;
	          if (duration != -1) 
	          {
	            durationString = TimeFormatter.format(duration);
	          }
	          else
	          {
	        	  durationString = "0:00";			            
	          }	
	          this.setTotalTime(durationString);	         
	          
	          // Starts the once-a-second updater only while playing. The updater keeps itself
	          // going from then on.
	          if (this.audioService.isPlaying())
	          {
	        	  this.seekBar.postDelayed(this.progressUpdater, 1000);
	          } 
	      } 
	      else 
	      {
	    	  this.seekBar.setProgress(0);
	      }
	      
	      // The listener is installed on every refresh. It seeks only for user drags, and only
	      // while this playlist is playing, but it always updates the current-time text.
	      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	      {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
			        if (isPlayingThisPlaylist())
			        {
			        	audioService.seekTo(progress);
			        }				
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

	      
	      // The pause button's visibility follows the service's live playing flag, not the state
	      // from the last broadcast.
	      this.updatePlayButtons(this.audioService.isPlaying());
      }
      else
      {
          // The bar is reset to its idle look, and the list is redrawn so no row keeps a playing
          // marker.
          this.seekBar.setEnabled(false);
          this.seekBar.setProgress(0);
    	  this.updatePlayButtons(false);
          this.setCurrentTime("0:00");
          this.setTotalTime("0:00");
          this.setTrackTitle(this.getString(R.string.no_track));
          this.stopBlinking();
          
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
          {
              adapter.notifyDataSetChanged();
          }
      } 
    }
  }
  /**
   * Asks the manager to write the playlist to Audio571015_playlist.json. The playlist travels
   * through the static slot set just before startService, not in the intent.
   */
  private void savePlaylist()
  {
      Intent intent = new Intent("com.obrovio.cliff2020.Audio571015.PlaylistManager.action.SAVE", null, this, Audio571015_PlaylistManager.class);            
      intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", "Audio571015_playlist.json"); 
      Audio571015_PlaylistManager.setLoadedPlaylist(this.playlist);
      this.startService(intent);    	
  }
  /**
   * Asks the manager to load the saved file only if it is younger than maxAge milliseconds.
   * onCreate and onRestart use 86,400,000 ms (24 h), and onCreate also uses 0. The answer arrives
   * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistWithMaxAge(long maxAge)
  {
      Intent intent = new Intent("com.obrovio.cliff2020.Audio571015.PlaylistManager.action.LOAD", null, this, Audio571015_PlaylistManager.class);
      intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", "Audio571015_playlist.json");   
      intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);          
  }
  
  /**
   * The blink may have left the label invisible, so stopping it also forces the label visible.
   * Before the label has been looked up, nothing is done.
   */
  private void stopBlinking()
  {
    if (this.blinkController != null && this.currentTimeView != null)
    {
      this.blinkController.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // PlaylistAdapter.ContextMenuListener
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    // Get the item clicked
	if (this.playlist != null && this.playlist.isValidIndex(index))
	{
	        // Builds the row menu only for a valid index. Each entry's group id is an action code
	        // and its item id is the row index, which onContextItemSelected reads back.
	        AudioItem item = this.playlist.getItem(index);
	        if (item != null)
	        {
	          menu.setHeaderTitle(item.title);
	          // Group 6 is the track-info entry. Only rows with an item get it and a title header,
	          // while a null item gets the generic header instead.
	          menu.add(6, index, 0, R.string.audio_context_menu_track_info);
	      }
	    else
	    {
	      menu.setHeaderTitle(R.string.audio_context_menu_title);
	    }
	        
	    // Present what is available...
	    if (this.ringtoneAllowed && this.hasPhoneService())
	    {
	      // The ringtone entry also needs phone service, matching the check in setRingtoneOfType.
	      // The notification and alarm entries need only their allow flags.
	      menu.add(Audio571015.SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
	    }
	    if (this.notificationAllowed)
	    {
	        menu.add(Audio571015.SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
	    }
	    if (this.alarmAllowed)
	    {
	        menu.add(Audio571015.SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
	    }
	    if (this.shareAllowed)
	    {
	        // Group 4 is share. onContextItemSelected builds the text for this row with
	        // buildNowPlayingText.
	        menu.add(4, index, 0, R.string.audio_context_menu_share);
	    }
	}
  }

  // PlaylistAdapter.ItemClickListener
  @Override
  public void onItemClick(int index)
  {
	// A negative index from the adapter is ignored. Any other index is played through playTrack.
	if (index < 0)
	{
		// Error. Nothing to play
	}
	else
	{
	    this.playTrack(index);
	      
	    Audio571015.getEventName();
	    Audio571015.this.getActivityTitleForAnalytics();
	}
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return this.getString(R.string.Audio571015_activity_title);
  }
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return TAG;
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  @Override
  public String[] getParentClassNamesArray()
  {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared activity state with the "material" key.
    return Audio571015.activityState.isReachable(this, "material");
  }
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Choose what to do based on the request code
    switch (requestCode)
    {
      // Return from the system write-settings screen opened by requestWriteSettingsAndSet. The
      // permission is checked again because the user may have left without granting it.
      case Audio571015.WRITE_SETTINGS_PERMISSION:
        if (this.canWriteSettings())
        {
            // Now we can write to system settings so continue
            if (this.pendingPermissionRequest != -1 && this.pendingPermissionValue != -1)
            {
                // Granted, so the flow moves on to the storage-permission step with the saved type
                // and row. If either value was cleared by a cancel, nothing happens.
                this.requestStoragePermissionAndSet(this.pendingPermissionRequest, this.pendingPermissionValue);
            }
        }
        else
        {
            this.pendingPermissionRequest = -1;
            this.pendingPermissionValue = -1;
        }
        break; 

        default:
        break;
    }
    // The base class still sees every result, including this one.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
      super.onBackPressed();
  }
  
  // OnClickListener
  @Override
  public void onClick(View view)
  {	
    if (view != null)
	{ 
      switch (view.getId())
      {
        // Only buttons wired in onCreate reach this switch. The stop case serves layouts that
        // happen to contain a stop id.
        case R.id.play:
          if (this.audioService != null)
          {
            // The service may not be on the same playlist
            // so reload it.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // Plays the playlist's current index, or 0 without a playlist. The service is always
            // handed this playlist first, so pressing play takes the service over from any other
            // list.
            intent.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", (this.playlist != null ? this.playlist.getCurrentIndex() : 0));	       
            intent.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);           
            this.startService(intent);
                        
          Audio571015.getEventName();
          Audio571015.this.getActivityTitleForAnalytics();
          }
          break;
        
        case R.id.pause:
          if (this.audioService != null)
          {
            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());	       
            this.startService(intent);	
          }
          break;

        case R.id.stop:
          if (this.audioService != null)
          {
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());	       
            this.startService(intent);
          }
          break;
          
        case R.id.prev:
          // While the service plays this list, previous and next go to the service. Otherwise only
          // the local current index moves and the list is redrawn, and nothing starts playing.
          if (this.isPlayingThisPlaylist())
          {
            Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());	       
            this.startService(intent);
          }
          else if (this.playlist != null)
          {
      	    this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
          if (this.isPlayingThisPlaylist())
          {
              Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());	       
              this.startService(intent);
          }
          else if (this.playlist != null)
          {
      	    this.playlist.next(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
            // The toggle reads the saved mode, not the playlist's, so it flips whatever
            // preferences last stored.
            Playlist.ShuffleMode mode = this.getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
              mode = Playlist.ShuffleMode.SHUFFLE;
                  this.setShuffleMode(mode, this.getString(R.string.audio_shuffle_is_on));                  
            }
            else
            {
              mode = Playlist.ShuffleMode.SEQUENTIAL;
              this.setShuffleMode(mode, this.getString(R.string.audio_shuffle_is_off));
            }
          }
          break;
          
        case R.id.indicator_repeat:
          {
            Playlist.RepeatMode mode = this.getRepeatMode();
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast for each step.
            switch (mode)
            {
              case OFF:
              {
                mode = Playlist.RepeatMode.ONE_TRACK;
                this.setRepeatMode(mode, this.getString(R.string.repeating_current_song));      
              }
              break;
            
              case ONE_TRACK:
                mode = Playlist.RepeatMode.ALL_TRACKS;
                this.setRepeatMode(mode, this.getString(R.string.repeating_all_songs));
                break;
            
              case ALL_TRACKS:
                mode = Playlist.RepeatMode.OFF;              
                this.setRepeatMode(mode, this.getString(R.string.repeat_is_off));
                break;
            } 
          }
          break;
      }
    }
  }
  
  // ContextMenu
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Rows put their index in the item id, so -1 marks an entry that does not belong to a row and
    // goes to the base class.
    int position = item.getItemId();
    if (position != -1)
    {
      // The context menu is for an item in the list
      switch (item.getGroupId())
      {    
        // Remembers the item and opens the progress dialog. onPrepareDialog for dialog 3 then
        // picks the lookup task according to the item's kind.
        case 6: // Track info
          if (this.playlist != null)
          {
            AudioItem selectedItem = this.playlist.getItem(position);  
            if (selectedItem != null)
            {
              selectedItem.source.isLive();
              this.pendingTrackInfoItem = selectedItem;
              this.showDialog(3);
            }
          }
          break; 

        // Resets the saved position of a row to 0. For the current track of the service's list,
        // the live player also seeks to 0. Otherwise only the cache service's stored position
        // changes, and only when it is bound.
        case 18: // Mark as played
          if (this.playlist != null && this.audioService != null)
          {
            boolean progressReset = false;
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (this.playlist.isSameAs(servicePlaylist) && this.playlist.isCurrent(position))
            {
              this.audioService.startPosition = 0;
              this.audioService.setAutoPlay(false);
              this.audioService.seekTo(0);                
              if (this.audioCacheService != null)
              {
                this.audioCacheService.setPosition(this.playlist.getUri(position), 0);
              }
              progressReset = true;
            }
            else if (this.audioCacheService != null)
            {
              this.audioCacheService.setPosition(this.playlist.getUri(position), 0);
              progressReset = true;
            }
            if (progressReset)
            {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break; 
              
        // Play this track and list item click share one path with onItemClick: playTrack with the
        // row index.
        case 14: // Play this track
        case 15: // List item click
          this.playTrack(position);
      	    Audio571015.getEventName();
      	    Audio571015.this.getActivityTitleForAnalytics();
          break;
          
        case 16: // Pause this track
          if (this.audioService != null && this.playlist != null)
          {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // Pause and stop act only on the service's current track of this same playlist. Chosen
            // for any other row, they do nothing.
            if (this.playlist.isSameAs(servicePlaylist) && this.playlist.isCurrent(position))
            {
              this.audioService.startPosition = 0;
              this.audioService.setAutoPlay(false);
              Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
              this.startService(intent);
            }
          }
          break;  
         
        case 17: // Stop this track
          if (this.audioService != null && this.playlist != null)
          {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (this.playlist.isSameAs(servicePlaylist) && this.playlist.isCurrent(position))
            {
              this.audioService.startPosition = 0;
              this.audioService.setAutoPlay(false);
              Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
              this.startService(intent);
            }
          }
          break;  
          
        case Audio571015.SET_RINGTONE:
          if (this.ringtoneAllowed)
          {
            // Two-step permission chain. Write-settings access comes first, through the system
            // screen, and storage access second. Either step may finish later through
            // onActivityResult or onRequestPermissionsResult.
            if (this.canWriteSettings())
            {
              this.requestStoragePermissionAndSet(Audio571015.SET_RINGTONE, position); 
            }
            else
            {
              this.requestWriteSettingsAndSet(Audio571015.SET_RINGTONE, position);  
            }
          }
          break;
          
        case Audio571015.SET_NOTIFICATION_SOUND:
          if (this.notificationAllowed)
          {
            if (this.canWriteSettings())
            {
              this.requestStoragePermissionAndSet(Audio571015.SET_NOTIFICATION_SOUND, position);
            }
            else
            {
               this.requestWriteSettingsAndSet(Audio571015.SET_NOTIFICATION_SOUND, position);
            }
          }
          break;
          
        case Audio571015.SET_ALARM_SOUND:
          if (this.alarmAllowed)
          {  
            if (this.canWriteSettings())
            {
              this.requestStoragePermissionAndSet(Audio571015.SET_ALARM_SOUND, position);
            }
            else
            {
               this.requestWriteSettingsAndSet(Audio571015.SET_ALARM_SOUND, position);
            }
          }
          break;
          
        case 4: // Share
          if (this.shareAllowed)
          {  
            Intent intent = null;
            String nowPlaying;
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(position); 
              if (audioItem != null)
              {
            	nowPlaying = this.buildNowPlayingText(audioItem);
          		// buildNowPlayingText wraps its text in listening_to. If the result is still
          		// empty, the default title is shared instead.
          		if (nowPlaying.length() == 0)
          		{
          			nowPlaying = this.getString(R.string.listening_to, ResourceHelper.getTitle(this, this.defaultTextId));
          		}
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
              this.startActivity(intent);
            }
          }
          break;
          
        // Download and play, only for cacheable, non-live items. A play intent for this row is
        // wrapped in a PendingIntent and given to the cache service, which can start playback
        // after the download finishes.
        case 11: // Download and play
          if (this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
            {
                // Request codes come from IdGenerator so that two downloads do not share one
                // PendingIntent. The system treats PendingIntents that differ only in extras as
                // the same.
                int downloadId = IdGenerator.next();
                
                Playlist playlist = this.playlist;
                String title = audioItem.title;

                // Addresses AudioService by class with an explicit PLAY action, because no bound
                // instance can be assumed when the download finishes.
                Intent playIntent = new Intent("com.obrovio.cliff2020.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", position);     
                playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
            	if (playlist != null)
            	{
            		playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_ID", playlist.id);
            	}
            	playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_MANAGER_PREFIX", Audio571015_PlaylistManager.getActionPrefix());
            	if (title != null && !title.isEmpty())
            	{
            		playIntent.putExtra("com.obrovio.cliff2020.extra.TITLE", title);
            	}
            	
            	Intent loadIntent = Audio571015_PlaylistManager.createLoadIntent(this, "Audio571015_playlist.json");
            	// A second PendingIntent, wrapping a playlist load intent from the manager,
            	// travels inside the play intent.
            	playIntent.putExtra("com.obrovio.cliff2020.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            	
                PendingIntent autoPlay = PendingIntent.getService(this, downloadId, playIntent, 0);
                
                if (autoPlay != null)
                {
                  // A bound cache service is called directly. Otherwise the same request is sent
                  // as a DOWNLOAD intent with the PendingIntent as an extra.
                  if (this.audioCacheService != null)
                  {
                    this.audioCacheService.downloadFile(audioItem.uri, false, true, autoPlay);
                  }
                  else
                  {
                    // Download and auto play
                      Intent intent = new Intent("com.obrovio.cliff2020.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                      intent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", audioItem.uri);
                      intent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY", true);
                      intent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY_INTENT", autoPlay);
                      this.startService(intent);
                  }
                  Audio571015.getEventName();
                  Audio571015.this.getActivityTitleForAnalytics();
                }
                else
                {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
          }
          break;  
          
        // Download without auto-play. It takes the same bound-or-intent route as above, with
        // AUTOPLAY false and no PendingIntent.
        case 12: // Download
          if (this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
            {
                // Download and do not auto play
                  if (this.audioCacheService != null)
                  {
                      this.audioCacheService.download(audioItem.uri);
                  }
                  else
                  {
                      Intent intent = new Intent("com.obrovio.cliff2020.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                      intent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", audioItem.uri);
                      intent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY", false);
                      this.startService(intent); 
                  }
            }
          }
          break;  
          
        // Delete from cache takes the same bound-or-intent route. Cancel download, below, works
        // only while the cache service is bound.
        case 19: // Delete from cache
          if (this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null)
            {
                if (this.audioCacheService != null)
                {
                    this.audioCacheService.deleteCachedFile(audioItem.uri);
                }
                else
                {
                    Intent intent = new Intent("com.obrovio.cliff2020.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", audioItem.uri);
                    this.startService(intent); 
                }
            }
          }
          break;
          
        case 13: // Cancel download
          if (this.playlist != null && this.audioCacheService != null)
          {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null)
            {
              this.audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;         
          
        default:
        {
          // Unknown group ids go to the base class, which decides whether the selection was
          // handled.
          return super.onContextItemSelected(item);
        } 
      }
      return true;
    }
    else
    {
      return super.onContextItemSelected(item);
    }
  }

  // onCreate()
  @Override
  public void onCreate(Bundle savedInstanceState)
  {   
    // Sets up the screen. It inflates the player bar, wires buttons, restores saved dialog and
    // title state, reads the auto-play request, then either starts a playlist load or builds the
    // playlist straight from resources, and finally applies theme colors.
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

    this.setToolbarTitle(R.string.Audio571015_activity_title);
    
    // The player bar is a ViewStub. With no inflated view the stub is hidden, and the later
    // findViewById calls return null, which every user of those views tolerates.
    ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
    if (stub != null)
    {
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        View musicControls = stub.inflate();
        if (musicControls == null)
        {
            stub.setVisibility(View.GONE);
        }
    }
    
    if (this.playButton == null)
    {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
        this.playButton.setOnClickListener(this);
    }
    
    if (this.pauseButton == null)
    {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
        this.pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton) this.findViewById(R.id.prev);
    if (button != null)
    {
        button.setOnClickListener(this);
    }
    
    button = (ImageButton) this.findViewById(R.id.next);
    if (button != null)
    {
        button.setOnClickListener(this);
    }
    
    button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
        button.setOnClickListener(this);
    }
    
    button = (ImageButton) this.findViewById(R.id.indicator_repeat);
    if (button != null)
    {
        button.setOnClickListener(this);
    }
    
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The adapter is attached later, in refreshPlaylistView, once a playlist exists.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);
	
	// Load the default title
	if (this.defaultTextId == -1)
	{
	  this.defaultTextId = ResourceHelper.getDefaultTitleId(this);
	}
    
    boolean hasSavedState = savedInstanceState != null;
    boolean trackInfoPending;
    // All saved track-info fields come back together. A pending item in the bundle counts as a
    // lookup still in progress.
    if (hasSavedState)
    {	      
        trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
        this.showingTrackInfo = trackInfoPending;
        this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
        this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        if (this.pendingTrackInfoItem != null)
          {
         trackInfoPending = true; 	      	
        }
        this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    this.statusText = savedInstanceState.getString("StatusText");
        if (this.statusText != null)
        {
      	    this.setTrackTitle(this.statusText);
        } 
        // Spinner, refresh-item and expandability flags are restored so that onCreateOptionsMenu
        // builds the same menu as before recreation.
        this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
        trackInfoPending = false;
    }
	
    Intent intent = this.getIntent();
    if (intent != null)
    {
      // AutoPlayTrack selects a row to play once the service connects. autoPlayPending is cleared
      // because only an explicit track is requested here.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); 
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    
    // If there is a playlist expander already running 
    // then show the refresh icon. Otherwise, load the
    // previous playlist from cache.
    if (!Audio571015_PlaylistManager.isLoadingOrExpanding(this))
    {	      
      // When the manager is idle, the track arrays decide the route. Expandable lists are loaded
      // from the saved file, and others are built directly from the resource arrays.
      this.playlistExpandable = Playlist.isExpandable(this, 
                                                              R.array.Audio571015_track_types, 
                                                              R.array.Audio571015_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // Get previous playlist if less than a day old
        long maxAgeMillis = 0;
        // A saved playlist up to one day old is accepted only when no track-info dialog is showing
        // or pending. Otherwise the limit passed is 0.
        if (!this.showingTrackInfo && !trackInfoPending)
        {
            maxAgeMillis = 86400000L;
        }
        this.loadPlaylistWithMaxAge(maxAgeMillis);  
      }
      else
      {
        // Create the ephemeral playlist    
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio571015/playlist_1010837_622020_571015";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                                  R.array.Audio571015_track_files, 
                                  R.array.Audio571015_track_titles, 
                                  R.array.Audio571015_track_descriptions, 
                                  R.array.Audio571015_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = this.getShuffleMode();
        resourceBuilder.repeatMode = this.getRepeatMode();
        resourceBuilder.ownerClassName = this.getClass().getName();
        // The resource-built list never goes through the manager, so refreshPlaylistView runs here
        // directly.
        this.playlist = resourceBuilder.build();        
        this.refreshPlaylistView();
      }
    }
    else
    {	
      // The manager is already busy, so no load starts. Only without saved state is expandability
      // worked out again, since the bundle already carried it.
      if (!hasSavedState)
      {
        this.playlistExpandable = Playlist.isExpandable(this, 
                                                                R.array.Audio571015_track_types, 
                                                                R.array.Audio571015_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      // An expansion in progress shows the spinner now. A load in progress shows nothing until its
      // broadcast arrives.
      if (Audio571015_PlaylistManager.isExpanding(this))
      {
        this.showRefreshAction();
      }
    }
    
    // Hardware volume keys on this screen adjust the music stream.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);
    WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
	Display display = wm.getDefaultDisplay();
    if (display != null)
    {
    	this.displayRotation = display.getRotation();
    }
    // -1 asks applyThemeColors to derive the icon color from the toolbar theme.
    // onToolbarSwatchReady may apply a palette color later.
    this.applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    // Managed dialogs: 2 is the details dialog and 3 is the lookup progress. This method builds
    // each once, and onPrepareDialog fills it before each showing.
    switch (id)
    {
      case 2:
      {
        // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can reach its
        // fields and scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder
                    .setCancelable(true) 
                    .setView(trackInfoView) 
                    .setPositiveButton(android.R.string.ok, 
                      new DialogInterface.OnClickListener()
                      {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                          // Both OK and cancel clear showingTrackInfo, so a later rotation does
                          // not reopen the dialog.
                          Audio571015.this.showingTrackInfo = false;
                        }
                      })
                    .setOnCancelListener(
                      new DialogInterface.OnCancelListener()
                      {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                          Audio571015.this.showingTrackInfo = false;
                        }
                      })
                    .create();
        }
      break;

      case 3:
      {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(this.getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(
            new DialogInterface.OnCancelListener()
            {
              public void onCancel(DialogInterface dialog)
              {
                // Cancelling the progress dialog stops the lookup and removes the dialog, so a
                // later request rebuilds it. Cancel with no task running only closes it.
                if (trackInfoTask != null)
                {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  Audio571015.this.removeDialog(3);
                }
              }
            });
        dialog = progress;
      }
      break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    } 
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = this.getMenuInflater();
    
    inflater.inflate(R.menu.audio_list_options_menu, menu);


    // The share item is forced into the toolbar with its icon. The option that removes it applies
    // only when shareVisible is false.
    if (this.shareVisible)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (item != null)
      {        
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
        menu.removeItem(R.id.share);
    }
    
    // The refresh item is kept only for expandable playlists. A spinner requested before the menu
    // existed is shown now.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
      {
        this.showRefreshAction();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    
    LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);
  }

  // onDestroy()
  @Override
  protected void onDestroy()
  {  
    // A running lookup is cancelled so its callback does not touch a destroyed activity.
    // audioService is set to null because the connection may not report a disconnect.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
	super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {   
	boolean handled = false;
    switch (item.getItemId())
    {
      // This screen has no jump to the current track, so the item only shows a toast.
      case R.id.goto_current_track:
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          handled = true;
          break;          

      case R.id.refresh:
        // The scroll position is saved first, so refreshPlaylistView can return to it after the
        // expanded list arrives.
        this.savePlaybackState();
    	  handled = true;
        this.expandPlaylist();
        
        Audio571015.getEventName();
        Audio571015.this.getActivityTitleForAnalytics();
        break;

      // The shuffle items leave handled false, so the base class also receives them after the mode
      // changes.
      case R.id.shuffle_mode_off:
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
    	  this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // The repeat items do nothing without a playlist, and the selection then goes to the base
      // class.
      case R.id.repeat_mode_all:
    	  if (this.playlist != null)
    	  {
    		this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
    	  }
    	  break;

      case R.id.repeat_mode_single:
    	  if (this.playlist != null)
    	  {
    		this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      	    handled = true;
    	  }
          break;

      case R.id.repeat_mode_off:
    	  if (this.playlist != null)
    	  {
    		this.setRepeatMode(Playlist.RepeatMode.OFF, null);
      	    handled = true;
    	  }
          break;

      case R.id.share:
      {
    	  // What is playing; the playlist's track or the service's track?
    	  String nowPlaying = "";
    	  // The service's now-playing text is preferred when it has a track, and the no_track
    	  // placeholder is not shared. Remote current items add their uri after a space.
    	  if (this.audioService != null && this.audioService.hasTrack())
          {
          	String title = this.audioService.getNowPlayingText();
      		if (title != null && title.length() > 0)
      		{
      			if (!title.equals(this.getString(R.string.no_track)))
      			{
    		        nowPlaying = this.getString(R.string.listening_to, title);
      			}
      		}
      		AudioItem currentItem = this.audioService.getCurrentItem();
      		if (currentItem != null)
      		{      		
      			if (currentItem.isRemote())
      			{
      				if (nowPlaying.length() > 0)
      				{
      					nowPlaying += " ";
      				}
      				nowPlaying += currentItem.uri;
      			}
      		}
          }
    	  else
    	  {
    		  // Without a service track the playlist's current item is described. Index -1 means
    		  // no current item, and the text stays empty.
    		  if (this.playlist != null)
    		  {
    			  int index = this.playlist.getCurrentIndex();
    			  if (index != -1)
            	  {
        			  nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
        		  }
    		  }
    	  }
    	  // With nothing to describe, the share text names the default title instead.
    	  if (nowPlaying.length() == 0)
    	  {
    		  String defaultTitle = ResourceHelper.getTitle(this, this.defaultTextId);
    		  nowPlaying = this.getString(R.string.listening_to, defaultTitle);
    	  }
    	    
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");	          
          intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
          this.startActivity(intent);
          handled = true;
      }
      break;

      case R.id.stop:
    	  if (this.audioService != null)
    	  {
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());	       
            this.startService(intent);
    	  }
        handled = true;
        break;
    }
    
    // If the user selected an item then leave now
    if (!handled)
    {
      if (super.onOptionsItemSelected(item))
    	{
        return true;	
    	}
    	else
    	{
        return false;
      }
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    // Saving here means the list position and player state survive even if the process is killed
    // while in the background.
    super.onPause();
    
    this.savePlaybackState();  
    // Cleared on every pause, so retainingInstance is true only between a retain call and the next
    // pause.
    this.retainingInstance = false; 
  }

  // onPrepareDialog()
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      // Fills the details dialog from the trackInfo fields. Each section's heading, divider and
      // text are shown only when its value is non-empty, and a missing title shows
      // track_has_no_title.
      case 2:
      {
        // Nothing is filled unless showingTrackInfo is set. That covers both a fresh lookup and a
        // dialog restored after rotation.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
          TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
          if (text != null)
          {
            if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
            {
              text.setText(this.trackInfoTitle);
            }
            else
            {
              text.setText(this.getString(R.string.track_has_no_title));
            }
          }
          
          View view = this.trackInfoView.findViewById(R.id.artist_heading);
          View divider = this.trackInfoView.findViewById(R.id.artist_line);
          text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
          if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
          {
            if (view != null)
            {
              view.setVisibility(View.VISIBLE);            
            }
            if (divider != null)
            {
              divider.setVisibility(View.VISIBLE);            
            }
            if (text != null)
            {
              text.setText(this.trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null)
            {
              view.setVisibility(View.GONE);            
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
          
          view = this.trackInfoView.findViewById(R.id.album_heading);
          divider = this.trackInfoView.findViewById(R.id.album_line);
          text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
          if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
          {
            if (view != null)
            {
              view.setVisibility(View.VISIBLE);            
            }
            if (divider != null)
            {
              divider.setVisibility(View.VISIBLE);            
            }
            if (text != null)
            {
              text.setText(this.trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null)
            {
              view.setVisibility(View.GONE);            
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
          
          view = this.trackInfoView.findViewById(R.id.year_heading);
          divider = this.trackInfoView.findViewById(R.id.year_line);
          text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
          if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
          {
            if (view != null)
            {
              view.setVisibility(View.VISIBLE);            
            }
            if (divider != null)
            {
              divider.setVisibility(View.VISIBLE);            
            }
            if (text != null)
            {
              text.setText(this.trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null)
            {
              view.setVisibility(View.GONE);            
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
          
          view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
          divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
          text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
          if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
          {
            if (view != null)
            {
              view.setVisibility(View.VISIBLE);            
            }
            if (divider != null)
            {
              divider.setVisibility(View.VISIBLE);            
            }
            if (text != null)
            {
              text.setText(this.trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null)
            {
              view.setVisibility(View.GONE);            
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
          
          view = this.trackInfoView.findViewById(R.id.description_heading);
          divider = this.trackInfoView.findViewById(R.id.description_line);
          text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
          if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
          {
            if (view != null)
            {
              view.setVisibility(View.VISIBLE);            
            }
            if (divider != null)
            {
              divider.setVisibility(View.VISIBLE);            
            }
            if (text != null)
            {
              text.setText(this.trackInfoDescription);
              text.setVisibility(View.VISIBLE);
              
		      // The scroll is posted because the new description has not been laid out yet.
		      // Scrolling at once could clip trackInfoScrollY to the old content height.
		      final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
	              scrollView.post(
	                  new Runnable() 
	                  { 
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
            if (view != null)
            {
              view.setVisibility(View.GONE);            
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
	      }
      break;

      case 3:
      {
        // Runs each time the progress dialog is shown. It picks a lookup task for the pending
        // item, or reports that there is no track info.
        final AudioItem item = this.pendingTrackInfoItem;
        if (item != null)
        {
          // Live streams are queried for listener stats, unless this uri is the one whose last
          // lookup failed. That case goes straight to the dialog with empty stats.
          if (item.source.isLive())
          {
            boolean needUpdate = this.hasChangedHtml(item.uri);
            if (needUpdate)
            {
              this.pendingTrackInfoItem = item;
              ShoutcastInfoTask.ResultListener listener = new ShoutcastInfoTask.ResultListener()
                  {
                    public void onResult(ListenerStats properties)
                    {
                      ListenerStats stats = null;
                      // Any result that is not ListenerStats counts as a failure. The uri is
                      // remembered in lastBadHtml and the dialog still opens, showing only the
                      // title.
                      if (properties != null && properties instanceof ListenerStats)
                      {
                        stats = properties;
                      }
                      else
                      {
                        Audio571015.this.lastBadHtml = item.uri;
                      }
                      Audio571015.this.showTrackInfo(item, stats);
                    }
                  };
              ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
              Audio571015.this.trackInfoTask = task;
              // The task gets the stream uri. Its listener calls showTrackInfo, which moves the
              // work to the UI thread.
              task.execute(new String[]{item.uri});
            }
            else
            {
              this.showTrackInfo(item, ListenerStats.empty());
            }
          }
          else
          {
            this.pendingTrackInfoItem = item;
            TrackInfoListener listener = new TrackInfoListener()
                {
                  public void onTrackInfo(TrackInfo properties)
                  {
                    // File and remote lookups share this listener. A null result shows an error
                    // toast in place of the dialog.
                    Audio571015.this.removeDialog(3);
                    if (properties != null)
                    {
                      // A title read from the file's metadata wins. Otherwise the playlist title
                      // is used, and the description always comes from the playlist item.
                      Audio571015.this.trackInfoTitle = properties.hasTitle() ? properties.title : item.title;
                      Audio571015.this.trackInfoAlbum = properties.album;
                      Audio571015.this.trackInfoArtist = properties.artist;
                      Audio571015.this.trackInfoYear = properties.year;
                      Audio571015.this.trackInfoShoutcast = ""; 
                      Audio571015.this.trackInfoDescription = item.description;
                      Audio571015.this.trackInfoScrollY = 0;
                      Audio571015.this.showingTrackInfo = true;
                      Audio571015.this.showDialog(2);
                    }
                    else
                    {
                      Audio571015.this.showToast(Audio571015.this.getString(R.string.error_getting_track_info));
                    }
                  }
                };
            // Assets are read through a file descriptor, and any other uri goes to the remote
            // reader. Both report to the same listener.
            if (item.isAsset())
            {
              AssetInfoTask task = new AssetInfoTask(listener);
              Audio571015.this.trackInfoTask = task;
              try
              {
            	String uri = item.uri;
        		// The asset path is the playlist folder plus "/" plus the item uri. For example,
        		// "Audio571015/playlist_1010837_622020_571015" and "a.mp3" give
        		// "Audio571015/playlist_1010837_622020_571015/a.mp3". An empty folder leaves the
        		// uri as it is.
        		String folder = this.playlist != null ? this.playlist.folder : "Audio571015/playlist_1010837_622020_571015";
        		if (folder != null && !"".equals(folder) )
        		{
        			uri = folder + "/" + uri;
        		}
                AssetFileDescriptor afd = this.getAssets().openFd(uri);
                task.execute(new AssetFileDescriptor[]{afd});
              }
              catch (IOException e)
              {
                // When the asset cannot be opened, the pending state is cleared and, on the UI
                // thread, the progress dialog is removed and an error toast is shown.
                e.printStackTrace();
                Audio571015.this.trackInfoTask = null;
                this.pendingTrackInfoItem = null;
                if (Audio571015.this.uiHandler != null)
                {
                  Audio571015.this.uiHandler.post(
                      new Runnable()
                      {
                        public void run()
                        {
                          Audio571015.this.removeDialog(3);
                          showToast(Audio571015.this.getString(R.string.error_getting_track_info));
                        }
                      });
                }
              }
            }
            else
            {
              RemoteInfoTask task = new RemoteInfoTask(listener);
              Audio571015.this.trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        }
        else if (Audio571015.this.uiHandler != null)
        {
          // No pending item, for example after a lookup already finished, so the progress dialog
          // is removed and no_track_info is shown.
          Audio571015.this.uiHandler.post(
              new Runnable()
              {
                public void run()
                {
                  Audio571015.this.removeDialog(3);
                  showToast(Audio571015.this.getString(R.string.no_track_info));
                }
              });
        }
      }
      break;
    } 
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Update shuffle mode
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
      if (shuffleModeMenu != null)
      {
          Playlist.ShuffleMode mode = this.getShuffleMode();
          // The option that matches the saved shuffle mode is checked. Any mode other than
          // SEQUENTIAL marks the on option.
          MenuItem listItem = shuffleModeMenu.findItem(
            (!(mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_on : R.id.shuffle_mode_off));
          if (listItem != null)
          {
            listItem.setChecked(true);
          }
      }
    }
    
    // Update repeat mode
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatModeMenu = repeatItem.getSubMenu();
      if (repeatModeMenu != null)
      {
          Playlist.RepeatMode mode = this.getRepeatMode();
          // Starts at the OFF item, so an unexpected mode still leaves one option checked.
          int id = R.id.repeat_mode_off;
          switch (mode)
          {
            case OFF:
              id = R.id.repeat_mode_off;
              break;
            case ONE_TRACK:
              id = R.id.repeat_mode_single;
              break;
            case ALL_TRACKS:
              id = R.id.repeat_mode_all;
              break;
          } 
          MenuItem listItem = repeatModeMenu.findItem(id);
          if (listItem != null)
          {
            listItem.setChecked(true);
          }
      }
    }    
    
    return super.onPrepareOptionsMenu(menu);
  }
 
  // Permissions
  private int pendingPermissionRequest = -1;
  /**
   * Pending permission state: the action code and the row index, both -1 when nothing is waiting.
   * They are shared by the write-settings flow, the storage flow and their result callbacks.
   */
  private int pendingPermissionValue = -1;
  /**
   * These three codes are the context-menu group ids and also the storage-permission request
   * codes, so their values must not collide with the other group ids (4, 6 and 11 to 19).
   */
  private static final int SET_RINGTONE = 1;
  private static final int SET_NOTIFICATION_SOUND = 2;
  private static final int SET_ALARM_SOUND = 3;
  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  private static final int WRITE_SETTINGS_PERMISSION = 50;
  /**
   * First step of setting a sound when write-settings access is missing. It records the request
   * and, after confirmation, opens the system screen for this package. The flow continues in
   * onActivityResult.
   */
  private void requestWriteSettingsAndSet(int type, int index)
  {
      this.pendingPermissionRequest = type;
      this.pendingPermissionValue = index;
    
      this.showConfirmDialog(
          this.getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener() 
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            switch (which) 
            {
               case DialogInterface.BUTTON_POSITIVE: 
               {
                 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                 // The package uri opens the system settings page for this package.
                 intent.setData(Uri.parse("package:" + "com.obrovio.cliff2020")); 
                 Audio571015.this.startActivityForResult(intent, Audio571015.WRITE_SETTINGS_PERMISSION);
                 break;
               }
               case DialogInterface.BUTTON_NEGATIVE:
                 Audio571015.this.pendingPermissionRequest = -1;
                 Audio571015.this.pendingPermissionValue = -1;
               default:
                 Audio571015.this.pendingPermissionRequest = -1;
                 Audio571015.this.pendingPermissionValue = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) 
          {
            Audio571015.this.pendingPermissionRequest = -1;
            Audio571015.this.pendingPermissionValue = -1;
          }
       });
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
      // The request code is the action code, and the row comes from pendingPermissionValue. A
      // denial or an empty result array sets nothing, and every path clears the pending values
      // afterwards.
      switch (requestCode) 
      {
	      case SET_RINGTONE: 
	      {
	          // If request is cancelled, the result arrays are empty. 
	          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	          {
	              // Permission was granted.
	              this.setRingtoneOfType(this.pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
	          }
	          break; 
	      }
	  
	      case SET_NOTIFICATION_SOUND: 
	      {
	          // If request is cancelled, the result arrays are empty. 
	          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	          {
	              // Permission was granted.
	              this.setRingtoneOfType(this.pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
	          }
	          break; 
	      }
	  
	      case SET_ALARM_SOUND: 
	      {
	          // If request is cancelled, the result arrays are empty. 
	          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	          {
	              // Permission was granted.
	              this.setRingtoneOfType(this.pendingPermissionValue, RingtoneManager.TYPE_ALARM);
	          }
	          break; 
	      }
	  
	      default:
	          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	          break;
      }
    	  
      // Reset the pending permission request
      this.pendingPermissionRequest = -1;
      this.pendingPermissionValue = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    
    // Only expandable playlists are refreshed on restart. A finished expansion is re-run, and a
    // saved list is reloaded if it is under a day old.
    if (this.playlistExpandable)
    {
        AdManager.onActivityRestart();
        
        PlaylistStatus status = Audio571015_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED)
        {
          this.expandPlaylist();
        }
        else if(status == PlaylistStatus.SAVED)
        {
          this.loadPlaylistWithMaxAge(86400000L);
        }
    }
  }

  // onRestoreInstanceState()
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
    // Called only when the activity is being recreated for a configuration change. onPause clears
    // the flag again.
    this.retainingInstance = true;
    
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {  
    super.onSaveInstanceState(savedInstanceState);
    
    // Keys match those read in onCreate, including the spelling of LastBad7Html. A changed key
    // silently loses that value after rotation.
    if (this.pendingTrackInfoItem != null)
    {
      savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read only while the details dialog is open. Otherwise the last stored
    // offset is saved.
    if (this.showingTrackInfo && this.trackInfoView != null)
    {
       View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
       if (scrollView != null)
       {
    	   this.trackInfoScrollY = scrollView.getScrollY();
       	   savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
       }
    }
    savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    savedInstanceState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();    
     
      // playerType is read from preferences on every start. The play intents built in this class
      // still pass PLAYER_TYPE 0.
      this.playerType = PodcastPreferences.getPlayerType(this);
    
      // Bind to the audio service so that the audio can play in the background.
      if (!this.serviceBound && !this.serviceBinding) 
      {
        // The START intent binds the player with BIND_AUTO_CREATE. serviceBinding stays true until
        // onStop, which blocks a second bind while one is in progress.
        this.serviceBinding = true;
        Intent intent = new Intent("com.obrovio.cliff2020.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.obrovio.cliff2020.extra.PLAYER_TYPE", 0);
        this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }

	  // Each receiver is created and registered only if onStop has cleared it, so repeated starts
	  // never register a receiver twice.
	  if (this.audioServiceReceiver == null)
	  {	
	      IntentFilter filter = new IntentFilter("com.obrovio.cliff2020.broadcast.STATE_CHANGED");
	      filter.addAction("com.obrovio.cliff2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
	      filter.addAction("com.obrovio.cliff2020.broadcast.POSITION_CHANGED");
	      filter.addAction("com.obrovio.cliff2020.broadcast.TRACK_CHANGED");
	      filter.addAction("com.obrovio.cliff2020.broadcast.ERROR");
	      filter.addCategory(Intent.CATEGORY_DEFAULT);
	      
	      this.audioServiceReceiver = new AudioServiceReceiver();
	      if (this.audioServiceReceiver != null)
	      {
	          this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
	      }		  
	  } 
	  
	  if (this.setRingtoneReceiver == null)
	  {	
	      IntentFilter filter = new IntentFilter("com.obrovio.cliff2020.SetRingtoneService.RINGTONE_SET");
	      filter.addAction("com.obrovio.cliff2020.SetRingtoneService.ERROR");
	      filter.addCategory(Intent.CATEGORY_DEFAULT);
	      
	      this.setRingtoneReceiver = new SetRingtoneReceiver();
	      if (this.setRingtoneReceiver != null)
	      {
	          this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
	      }     
	  }
   
      if (this.playlistManagerReceiver == null)
      {
        IntentFilter filter = new IntentFilter("com.obrovio.cliff2020.Audio571015.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.obrovio.cliff2020.Audio571015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.obrovio.cliff2020.Audio571015.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.obrovio.cliff2020.Audio571015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.obrovio.cliff2020.Audio571015.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        
        this.playlistManagerReceiver = new PlaylistManagerReceiver();
        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }     
      }
      
      // Refreshed at once from whatever service state exists. A service that connects later
      // triggers another refresh in onServiceConnected.
      this.updatePlayerUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
      
    // Save the playlist unless the manager is already saving or expanding it.
    if (this.playlistExpandable && !Audio571015_PlaylistManager.isSavingOrExpanding(this))
    {
      // The playlist is saved on every stop unless the manager is already saving or expanding it,
      // which would write the same file.
      this.savePlaylist();  
    }
    
    if (this.cacheSyncTask != null)
    {
      // The sync task is cancelled so its onPostExecute does not refresh a stopped screen.
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }    

    if (this.serviceBound || this.serviceBinding)
    {
      // If the music is playing then the service needs to keep going...
      this.unbindService(this.playerConnection);
      // Unbinding only ends this screen's connection to the service. Both flags are reset so the
      // next onStart binds again.
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    
    if (this.audioServiceReceiver != null)
    {
        this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
        this.audioServiceReceiver = null;
    }
    
    if (this.setRingtoneReceiver != null)
    {
        this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
        this.setRingtoneReceiver = null;
    }
    
    if (this.playlistManagerReceiver != null)
    {
        this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
        this.playlistManagerReceiver = null;
    }
    
	// Cached views are dropped and looked up again on the next start. Blinking and the refresh
	// spinner stop because no receiver will end them while stopped.
	this.trackTitleView = null;
	this.seekBar = null;
    this.stopBlinking();
    this.hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchTitleColor)
  {
    // -1 means the palette gave no primary color, and the player bar then keeps its background.
    // The title color, which may also be -1, goes to applyThemeColors.
    if (swatchPrimaryColor != -1)
    {
      this.toolbarColor = swatchPrimaryColor;
      
        LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setBackgroundColor(this.toolbarColor);
        }
    }
    this.applyThemeColors(swatchTitleColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    // Provides the layout for the base class. audio_main must contain the recycler view, which
    // onCreate uses without a null check.
    this.setContentView(R.layout.audio_main);
  }
}
