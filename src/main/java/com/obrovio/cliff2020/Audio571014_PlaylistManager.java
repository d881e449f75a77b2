/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Each step records its progress as a PlaylistStatus, both in
 * a field and in private SharedPreferences, so the static helpers can read it through any
 * ContextWrapper without a service instance. Results go out as local broadcasts, and successful
 * loads and expansions are also passed to AudioService. The loaded or expanded playlist is kept in
 * a static field that EXPAND and SAVE read. A CANCEL request arrives through onStartCommand on the
 * main thread and flags the running loader or builder through volatile fields.
 */
package com.obrovio.cliff2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio571014_PlaylistManager extends IntentService
{
	/**
	 * Key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once a CANCEL sets this flag, it stays set for this service instance, so a later EXPAND
	 * handled by the same instance ends as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * This field is static, so it outlives a single service instance. It stays null until a LOAD
	 * or EXPAND succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist = null;
	
	public static String getActionPrefix()
	{
		return "com.obrovio.cliff2020.Audio571014.PlaylistManager.";
	}
	
	/**
	 * The max age is 0, which turns off the staleness test in loadPlaylist, so any readable file
	 * gives a FRESH playlist.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent loadIntent = new Intent("com.obrovio.cliff2020.Audio571014.PlaylistManager.action.LOAD", null, ctx, Audio571014_PlaylistManager.class);
		loadIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null for every outcome except FRESH. The caller then reads the status field and the
	 * loader's flags to tell stale, missing, failed and cancelled apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				long loadTime = System.currentTimeMillis();
				loader.read(this, filename);
				// If the loader was cancelled, this returns null and leaves the status unchanged;
				// if it reports an error, the status is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Worked example: loadTime 1000 and timestamp 400 give an age of 600. A max
					// age of 500 marks the playlist STALE, while a max age of 0 skips the test. A
					// timestamp later than loadTime gives a negative age, which also counts as
					// stale.
					long age = loadTime - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus call of any instance. It
	 * returns UNKNOWN when nothing has been stored yet. The stored text must be a PlaylistStatus
	 * name, which setStatus guarantees by writing name().
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.obrovio.cliff2020.Audio571014.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS))
			{
				retVal = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retVal;
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus currentStatus = getStatus(ctxWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus currentStatus = getStatus(ctxWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist list)
	{
		currentPlaylist = list;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		// A null or empty filename, or a null playlist, skips the write, so the method ends in
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null)
			{
				try
				{
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		if (saved)
		{
			Intent saveIntent = new Intent();
			saveIntent.setAction("com.obrovio.cliff2020.Audio571014.PlaylistManager.broadcast.PLAYLIST_SAVED");
			saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(saveIntent);
		}
		
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.obrovio.cliff2020.Audio571014.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the status field, so callers must call setStatus before this
	 * method.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.obrovio.cliff2020.Audio571014.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			errorIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	public Audio571014_PlaylistManager()
	{
		super("Audio571014_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.obrovio.cliff2020.Audio571014.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME");
				// This default applies only when the intent has no max-age extra. For example, a
				// file 90000000 ms old exceeds it and is reported as STALE.
				long maxAgeMillis = intent.getLongExtra("com.obrovio.cliff2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is tested before the result, because a cancelled read returns
					// null and would otherwise be reported as PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent postLoadIntent;
						if (playlist != null)
						{
							postLoadIntent = new Intent();
							postLoadIntent.setAction("com.obrovio.cliff2020.Audio571014.PlaylistManager.broadcast.PLAYLIST_LOADED");
							postLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							
							postLoadIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", filename);
							postLoadIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(postLoadIntent);
						}
					}
					else
					{
						// The STATUS extra carries the reason set in loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent postLoadIntent = new Intent();
						postLoadIntent.setAction("com.obrovio.cliff2020.Audio571014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						postLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						postLoadIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.STATUS", status.name());
						postLoadIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(postLoadIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.obrovio.cliff2020.Audio571014.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist call;
				// otherwise it reports ERROR_EXPANDING with no ids.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					
					// The caller must supply all four string-array resource ids. getStringArray
					// throws Resources.NotFoundException for an id that names no resource.
					int filesId = intent.getIntExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.obrovio.cliff2020.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.obrovio.cliff2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int playableTypesId = intent.getIntExtra("com.obrovio.cliff2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistFilename = intent.getStringExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test here. savePlaylist then treats
					// it as a failure and reports ERROR_SAVING.
					boolean saveAfter = !"".equals(playlistFilename) && intent.getBooleanExtra("com.obrovio.cliff2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] playableTypes = null;
					
					Playlist expandedPlaylist = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null)
							{
								files = resources.getStringArray(filesId);
								titles = resources.getStringArray(titlesId);
								descriptions = resources.getStringArray(descriptionsId);
								playableTypes = resources.getStringArray(playableTypesId);
								
								// The builder copies the source playlist's metadata, so only the
								// track list is new in the expanded playlist.
								expander.path = playlist.folder;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.version = playlist.version;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, playableTypes).build();
							}
						}
					}
					// The builder may have been cancelled from onStartCommand while build() was
					// running. Checking here keeps a cancelled build from being published as
					// EXPANDED.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent postExpandIntent = new Intent();
							postExpandIntent.setAction("com.obrovio.cliff2020.Audio571014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							postExpandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist before the optional save means a
							// later SAVE writes the expanded version.
							currentPlaylist = expandedPlaylist;
							postExpandIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(postExpandIntent);
						}
						if (saveAfter)
						{
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.obrovio.cliff2020.Audio571014.PlaylistManager.action.SAVE".equals(action))
			{
				// This passes whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.obrovio.cliff2020.Audio571014.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcast methods can rely on this
		// being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) 
		{
			String action = intent.getAction();
			// The worker handles intents in order, so a CANCEL queued behind a running job would
			// arrive too late. Checking here on the main thread interrupts the current load or
			// expansion at once.
			if ("com.obrovio.cliff2020.Audio571014.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the intent, so a CANCEL also reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while the status is SAVING, so a write in progress is not
		// cancelled. Any pending or running expansion is always cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isReading() || loader.isWriting())
				{
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
}
