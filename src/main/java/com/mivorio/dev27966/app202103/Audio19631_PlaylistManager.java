/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, driven by action
 * intents, and reports each outcome through local broadcasts. Each job records its progress as a
 * PlaylistStatus both in an instance field and in private SharedPreferences, so static helpers
 * such as getStatus can read the last status from any ContextWrapper without reaching the service.
 * A loaded or expanded playlist is kept in a static field that expand and save read, so a load or
 * setCurrentPlaylist must supply one first. A cancel intent is handled in onStartCommand on the
 * main thread, which marks the running loader and expander through volatile fields while the
 * worker is still busy.
 */
package com.mivorio.dev27966.app202103;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev27966.app202103.PlaylistStatus.*;

public class Audio19631_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance, which IntentService stops once its queue is
	 * empty; holds the last loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader and expander of the job in progress, kept in fields so onStartCommand and onDestroy
	 * can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Also serves as the SharedPreferences file name shared by setStatus and getStatus.
	 */
	private static final String PREFIX = "com.mivorio.dev27966.app202103.Audio19631.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev27966.app202103.PlaylistManager.extra.";

	public static final String ACTION_LOAD = PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND = PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE = PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL = PREFIX+"action.CANCEL";

	public static final String PLAYLIST_LOADED = PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String ERROR = PREFIX+"broadcast.ERROR";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The returned intent is meant for startService; it carries the filename to read.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio19631_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a saved playlist of any age
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Reads preferences rather than the field, so callers need no service instance; gives UNKNOWN
	 * when the key is absent, and valueOf throws IllegalArgumentException if the stored name
	 * matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return 	getStatus(context) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return 	status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	public Audio19631_PlaylistManager() {
		super("Audio19631_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts from this manager stay inside the app's own process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any unfinished load or expansion; a running save is left alone
		if (status != SAVING) {
			// The loader is stopped by setting its state field directly, while the expander offers
			// cancel().
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The platform may pass a null intent, for example when restarting the service; nothing is
		// done then.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
				// A cancel may arrive during the read; any of the three cancel signals turns the
				// result into CANCELLED_LOADING even if a playlist was read.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					if (playlist != null) {
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					}
					localBroadcastManager.sendBroadcast(playlistLoadedIntent);
				} else {
					final Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(playlistLoadedIntent);
				}
			} else {
				// A missing or empty filename never reaches the loader.
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when there is
			// none.
			savePlaylist(getCurrentPlaylist(), filename);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(EXPANDING);
			final Playlist playlist = getCurrentPlaylist();
			if (playlist != null) {
				final String playlistId = playlist.id;
				// Absent ids default to 0, and getStringArray throws Resources.NotFoundException
				// for 0, so callers must supply all four array ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs both the flag and a non-empty filename.
				final boolean save = !"".equals(filename)
									&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// A cancel that arrived before expansion began skips the work and broadcasts the
				// error here.
				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Header fields are copied so the expanded playlist keeps the
							// original's metadata.
							expander.description = playlist.description;
							expander.copyright = playlist.copyright;
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;
							expandedPlaylist = expander
									.addTracks(filenames, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// Cancellation is checked before success, so a playlist built after a cancel is
				// discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(EXPANDED);
					// AudioService is told first, then the playlist becomes current and listeners
					// get PLAYLIST_EXPANDED; saving comes last.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else if (!cancelled) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// No current playlist exists to expand.
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect at once instead
		// of waiting behind the running job.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any unfinished load or
				// expansion again.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still handed to super, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the read succeeds, was not cancelled and is young enough;
	 * otherwise returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the read's own duration is not counted
				// toward the age.
				final long t = System.currentTimeMillis();
				loader.read(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
				} else {
					final long age = t - loader.timestamp;
					// With maxAge 86,400,000 (one day) and a timestamp two days old, age is
					// 172,800,000, which exceeds maxAge, so the result is STALE; a timestamp in
					// the future gives a negative age and is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			// Reusing the loader field means onDestroy's SAVING check keeps this writer from being
			// marked cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(SAVED);
				final Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(playlistSavedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from write.
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit blocks until the value is written, which is acceptable on the worker thread and lets
	 * getStatus see the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so each caller sets the status before
		// broadcasting.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}
}
