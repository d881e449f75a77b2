/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so the static helpers can check progress from any
 * context. A successful load or expansion stores its result in a static current playlist, which
 * later expand and save requests read. Cancel requests skip the queue: onStartCommand sets a flag
 * and cancels the active file reader or builder, and the worker checks those flags after each long
 * step.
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

public class Audio571013_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.obrovio.cliff2020.Audio571013.PlaylistManager.";
	private static final String ACTION_PREFIX = PREFIX + "action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	private static final String EXTRA_PREFIX = "com.obrovio.cliff2020.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Appended to PREFIX, so a load result goes out as
	 * com.obrovio.cliff2020.Audio571013.PlaylistManager.broadcast.PLAYLIST_LOADED.
	 */
	private static final String BROADCAST_PREFIX = "broadcast.";
	private LocalBroadcastManager broadcaster;
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int; it is the max age used when a
	 * load intent omits the extra.
	 */
	private static final long ONEDAY_MILLISECS = 1000 * 60 * 60 * 24;
	
	private static final String PREFS_NAME = "com.obrovio.cliff2020.Audio571013.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile. It holds the reader during a load and the writer during a save.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only a cancel request sets this, and nothing clears it, so every later load or expand
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives each service instance; broadcastLoaded and broadcastExpanded set it,
	 * and expand and save requests read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The zero max age makes loadPlaylist accept a file of any age, unlike the one-day default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio571013_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = any age ok
		return intent;
	}
	
	/**
	 * Returns the status last committed by setStatus, or UNKNOWN if none was stored, so it works
	 * while no service instance exists.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is shared through preferences, so it can be read from any instance
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(PREFS_STATUS)) {
				// The stored value must be a PlaylistStatus name, otherwise valueOf throws
				// IllegalArgumentException. setStatus only ever writes newStatus.name().
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Same check as above, but for saving or expanding, since an expansion can end in a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	public Audio571013_PlaylistManager() {
		super("Audio571013_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save keeps its writer running, while a read, a pending expansion or a running expansion is
	 * told to stop.
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (null != loader) {
				if (loader.isWriting() || loader.isReading()) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		
		if (null != expander) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * IntentService calls this on its worker thread, one intent at a time, in the order the
	 * intents were started.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, ONEDAY_MILLISECS);
				// An empty or missing name stores ERROR_LOADING before any file access.
				if ((null == filename) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after the read, because a cancel that arrives during the read only sets
				// flags. A cancelled builder left from an earlier expansion also counts here.
				if (cancelled || ((null != loader) && loader.isCancelled())
						|| ((null != expander) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null result means stale, not found or failed. The not-loaded broadcast carries
				// the status name that loadPlaylist stored, so receivers can tell which.
				if (null != playlist) {
					broadcastLoaded(filename, playlist);
				} else {
					broadcastNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				// Expansion needs the static current playlist, so it fails at once if nothing has
				// been loaded or expanded yet.
				if (null == playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlist.id;
				// Each id must name a string array resource. getStringArray throws
				// Resources.NotFoundException for any other value, including the default 0.
				final int filesId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descsId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// A missing filename still allows doSave. savePlaylist then rejects the null name
				// and reports ERROR_SAVING after the expansion has succeeded.
				final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					final Resources resources = getResources();
					expanded = expandPlaylist(playlist, resources, filesId, titlesId, descsId, typesId);
				}
				// Catches a cancel sent while the builder was running; the result is dropped and
				// EXPANDED is never stored.
				if ((null != expander) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (null != expanded) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service is told first, and broadcastExpanded then makes the
					// expanded playlist the current one.
					AudioService.onPlaylistExpanded(expanded);
					if (null != expanded) {
						broadcastExpanded(expanded);
					}
					// Saving comes last, so a save failure sends ERROR after the EXPANDED
					// broadcast.
					if (doSave) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static current playlist holds; if that is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while the worker is still busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancelling is done here, so it does not wait behind the queued intents
		if ((null != intent)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by super; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * This instance's broadcasts read the field, and the static queries read the preference copy.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREFS_STATUS, newStatus.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns a playlist only for a file within maxAge; any other outcome returns null and leaves
	 * a status that says why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (null != loader) {
			try {
				long startMillis = System.currentTimeMillis();
				loader.read(this, filename);
				// If the open was cancelled, nothing is loaded and the status stays LOADING; a
				// failed open is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = startMillis - loader.timestamp;
					// Example with the one-day default: start 100,000,000 and timestamp 20,000,000
					// give an age of 80,000,000, which is within 86,400,000, so the status is
					// FRESH. A timestamp after startMillis gives a negative age and STALE, unless
					// maxAge is 0 or less.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}					
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private Playlist expandPlaylist(Playlist playlist, Resources resources, int filesId, int titlesId,
			int descsId, int typesId) {
		Playlist expanded = null;
		if (null != playlist) {
			if (null != resources) {
				expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
				if (null != expander) {
					String[] files = resources.getStringArray(filesId);
					String[] titles = resources.getStringArray(titlesId);
					String[] descriptions = resources.getStringArray(descsId);
					String[] trackTypes = resources.getStringArray(typesId);
					// The builder starts from the current playlist's folder and track arrays, then
					// addTracks receives the four resource arrays.
					expander.path = playlist.folder;
					expander.files = playlist.files;
					expander.titles = playlist.titles;
					expander.descriptions = playlist.descriptions;
					expander.trackTypes = playlist.trackTypes;
					expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return expanded;
	}
	
	/**
	 * A null playlist, a null or empty name, or an IOException falls through to ERROR_SAVING and
	 * an error broadcast; only a finished write returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((null != playlist) && (null != filename) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader with a writer. onDestroy sees SAVING and lets this writer
			// finish, but a cancel request still marks it cancelled.
			loader = new Playlist.PlaylistFile(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (null != playlist) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + BROADCAST_PREFIX
					+ "PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a receiver that calls getCurrentPlaylist sees the new
			// playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PREFIX
				+ "PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (null != playlist) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + BROADCAST_PREFIX
					+ "PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PREFIX
				+ "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The status name is always included; the filename and playlist id are added only when
	 * non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
