/*
 * Runs playlist loading, expansion and saving on a background worker thread, keeps a status value
 * in SharedPreferences and reports each result as a local broadcast. onHandleIntent processes
 * LOAD, EXPAND and SAVE requests one at a time, while onStartCommand handles CANCEL at once on the
 * calling thread by setting the volatile cancel flag and cancelling the file and builder the
 * worker may be using. The static currentPlaylist is the hand-off between requests: LOAD and
 * EXPAND replace it on success, EXPAND uses it as input, and SAVE writes it. Static helpers read
 * the saved status so other components can check progress without reaching the service.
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

public class Audio571022_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every caller of the static accessors and outlives any single
	 * service instance; it is assigned before the matching broadcast is sent.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy set its state to CANCELLED from another thread
	 * while the worker is reading or writing it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * Holds the builder for the current expansion so that CANCEL and onDestroy can call cancel()
	 * on it while it is running.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a CANCEL intent; the worker checks it after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the saved status; broadcastError and the not-loaded broadcast copy its
	 * name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Sets the maximum age to 0, which turns off the staleness check because loadPlaylist applies
	 * that check only when maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent result = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio571022_PlaylistManager.class);
		result.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", file);
		result.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Returns a playlist only when the read succeeds and the file is fresh enough. On failure, a
	 * stale file or a missing file it sets the matching status and returns null. After a cancelled
	 * read it sets no status and leaves the caller to report the cancellation.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMillis) {
		Playlist result = null;
		PlaylistStatus errorStatus = null;

		playlistFile = new Playlist.PlaylistFile ( );

		if (playlistFile != null) {

			try {
				// The time is taken before the read, so the age is measured from when loading
				// started.
				long now = System.currentTimeMillis();
				playlistFile.read(this, file);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (playlistFile.hasFailed())
						errorStatus = PlaylistStatus.ERROR_LOADING;
				} else {
					long age = now - playlistFile.timestamp;
					// A timestamp in the future (negative age) also counts as stale. For example,
					// with maxAgeMillis = 86400000 and age = 90000000 the status is STALE and null is
					// returned.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				errorStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}

		return result;
	}

	public Audio571022_PlaylistManager() {
		super("Audio571022_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored text is not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences ("com.obrovio.cliff2020.Audio571022.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf (prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Shared prefix for every action and broadcast name; it is the preferences file name followed
	 * by a dot.
	 */
	public static String getActionPrefix() {
		return "com.obrovio.cliff2020.Audio571022.PlaylistManager" + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING. Otherwise the status moves
	 * from SAVING to SAVED and a PLAYLIST_SAVED broadcast with the file name follows, or
	 * ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String file) {
		if (playlist == null || file == null || "".equals(file)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
			} else {
				try {
					playlistFile.write(this, file);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent ( );
					intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra ("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", file);
					broadcastManager.sendBroadcast (intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(file, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so readStatus called from another thread sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.obrovio.cliff2020.Audio571022.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the status before calling
	 * this. The file name and id extras are added only when they are non-null.
	 */
	private void broadcastError(String file, String id) {
		Intent intent = new Intent();
		intent.setAction (getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.obrovio.cliff2020.PlaylistManager.extra.STATUS", status.name());
		if (file != null) {
			intent.putExtra ("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", file);
		}
		if (id != null) {
			intent.putExtra ("com.obrovio.cliff2020.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast (intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This and the two helpers below read the saved status, which setStatus updates at every step,
	 * so the result reflects the last step recorded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Called when the service is initialised.
	 */
	@Override
	public void onCreate() {
		// Every broadcast goes through broadcastManager, so it must be set before any intent is
		// handled.
		super.onCreate();

		// Get a broadcast helper
		broadcastManager = LocalBroadcastManager.getInstance (this);
	}

	@Override
	public void onDestroy() {
		// If the playlist file is being read or written, cancel it
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isReading() || playlistFile.isWriting()) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This is called when an intent is received, but on a worker thread
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix()+"action.LOAD").equals(action)) {
				// LOADING is saved first so that isLoadingOrExpanding reports true for the whole
				// read.
				setStatus(PlaylistStatus.LOADING);//overridden if there's failure
				String file = intent.getStringExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME");
				// 24*60*60*1000 = 86,400,000 ms is used only when the extra is absent;
				// createLoadIntent passes 0 instead.
				long maxAgeMillis = intent.getLongExtra("com.obrovio.cliff2020.PlaylistManager.extra.MAX_AGE_MILLISECS",  24*60*60*1000L);//24 hours
				if (file == null || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				} else {
					Playlist playlist = loadPlaylist (file, maxAgeMillis);
					// Cancellation is checked before the result, so even a playlist that finished
					// loading is discarded and currentPlaylist keeps its old value.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					} else if (playlist != null) {
						if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending, so receivers that call getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra ("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", file);
						loadedIntent.putExtra ("com.obrovio.cliff2020.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast (loadedIntent);
						}
					} else {
						// The STATUS extra carries whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent notLoadedIntent = new Intent ();
						notLoadedIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra ("com.obrovio.cliff2020.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra ("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", file);
						broadcastManager.sendBroadcast (notLoadedIntent);
					}
				}
			} else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);//overridden if there's failure
				// Expansion works on the playlist loaded earlier; if none exists, the status
				// becomes ERROR_EXPANDING and the error is broadcast with no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String id = playlist.id;
					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray cannot resolve it.
					final int filesResId = intent.getIntExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.obrovio.cliff2020.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.obrovio.cliff2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResId = intent.getIntExtra("com.obrovio.cliff2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String file = intent.getStringExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty-string test; when the save flag is true,
					// savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(file) && intent.getBooleanExtra("com.obrovio.cliff2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist newPlaylist = null;

					// A CANCEL received earlier stops the expansion before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist == null) {
						} else {
							Resources res = getResources();
							if (res == null) {
							} else {
								// The builder is stored in the field before building so that
								// CANCEL can reach it. Metadata is copied from the source
								// playlist, and the tracks come from four parallel string arrays.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (expander == null) {
								} else {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypeResId);

									expander.path = playlist.folder;
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;

									expander.category = playlist.category;
									newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel during the build is caught here and reported with the id captured
					// before the build.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is given the expanded playlist before it becomes current.
							AudioService.onPlaylistExpanded(newPlaylist);

							if (newPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers see the expanded
								// playlist.
								currentPlaylist = newPlaylist;
								expandedIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								broadcastManager.sendBroadcast (expandedIntent);
							}
							// The save result is reported by its own PLAYLIST_SAVED or error
							// broadcast, sent after PLAYLIST_EXPANDED.
							if (save) {
								this.savePlaylist(newPlaylist, file);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix()+"action.SAVE").equals(action)) {
				// Saves whatever currentPlaylist holds at the time; savePlaylist sets SAVING again
				// and checks for null.
				setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist, intent.getStringExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * All requests are relayed to us via this method
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation or termination of file loads happens here directly
		if (intent != null && ((getActionPrefix()+"action.CANCEL").equals(intent.getAction()))) {
			// This runs on the thread that calls onStartCommand, so it reaches a worker that is
			// already busy; the CANCEL intent is still queued and later ignored by onHandleIntent.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		// Now pass the intent on to the superclass
		return super.onStartCommand(intent, flags, startId);
	}
}
