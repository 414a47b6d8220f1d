/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every state change goes through
 * setStatus, which also writes the status to shared preferences, so the static isLoading, isSaving
 * and isExpanding checks can read it from any Context. The static loadedPlaylist links the
 * actions: a load sets it, an expand reads it and then replaces it, and a save writes it out. A
 * load therefore has to finish before an expand or a save can do anything useful. Cancellation
 * comes in on the main thread through onStartCommand, which sets flags that the worker checks
 * after each step.
 */
package com.mivorio.dev27966.app202103;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio19342_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.mivorio.dev27966.app202103";
	private static final String NAME_SUFFIX = "Audio19342";
	/**
	 * Actions and broadcasts share this prefix, so the load action is
	 * "com.mivorio.dev27966.app202103.Audio19342.PlaylistManager.action.LOAD".
	 */
	public static String getActionPrefix() {
		return PACKAGE_NAME + "." + NAME_SUFFIX + ".PlaylistManager.";
	}
	
	// CONSTANTS //

	private static final String PREFS_NAME = PACKAGE_NAME + "." + NAME_SUFFIX + ".PlaylistManager";
	// Extras are keyed without the name suffix, unlike actions and broadcasts
	private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.";

	/**
	 * Action strings all take the suffixed prefix from getActionPrefix, so each one ends in
	 * "PlaylistManager.action.<NAME>".
	 */
	private static final String ACTION_LOAD     = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE     = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND   = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL   = getActionPrefix() + "action.CANCEL";
	
	private static final String EXTRA_PLAYLIST_ID                = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME                   = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID               = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID              = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID         = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING       = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS          = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS                     = EXTRA_PREFIX + "extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED      = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED    = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED       = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR                = getActionPrefix() + "broadcast.ERROR";

	// STATICS //

	private static Playlist loadedPlaylist = null;
	
	// MEMBERS //

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or cancel them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander builder;
	private volatile boolean cancelled;

	/**
	 * commit() writes synchronously, so once this returns, a readStatus call from another
	 * component already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Falls back to UNKNOWN when nothing is stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING with an
	 * error broadcast; only a successful write returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The time is taken before the read, and the age is that time minus the loader's timestamp; a
	 * maxAgeMillis of 0 or less skips the check. For example, with a one-day limit of 86,400,000
	 * ms, a file stamped 90,000,000 ms earlier is STALE, and so is a timestamp in the future,
	 * because its age is negative.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				long ts = System.currentTimeMillis();
				storage.read(this, filename);
				// A cancelled or failed read returns null without setting a status of its own, so
				// the caller decides what to report.
				if (storage.isCancelled() || storage.hasFailed()) {
					return null;
				}
				long ageMillis = ts - storage.timestamp;
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = storage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} 
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The current status name goes into the broadcast so receivers can tell which step failed;
	 * filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	public Audio19342_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio19342_PlaylistManager.class.getSimpleName());
	}

	/**
	 * EXPANDING counts here, and also in isSaving, because an expand can end in a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	// INTENT CREATION //

	static Intent createLoadIntent(Context context, String filespec) {
		// A max age of 0 turns off the staleness check; without this extra, onHandleIntent would
		// default to one day.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio19342_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filespec);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// LIFECYCLE METHODS //

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is left running so the file write can finish, but an expander
		// still running is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches a worker that
	 * is busy. The cancel intent is still passed to super and queued, and onHandleIntent then
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A load intent without this extra gets a one-day limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes precedence, even when the load itself produced a
					// playlist.
					if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// loadedPlaylist is set before the broadcast goes out, so a receiver
							// that calls getLoadedPlaylist gets the new playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						// Covers stale, missing and unreadable files; the status extra carries the
						// reason.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist inFirst = loadedPlaylist;
				if (inFirst != null) {
					String loadedId = inFirst.id;
					Playlist out = null;
					// The ids default to 0, and getStringArray throws Resources.NotFoundException
					// for an id it cannot find, so callers need to supply all four arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This is checked before any resources are read, so a cancel that arrives in
					// time skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inFirst.id);
					}
					else if (inFirst != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the id, title, author, description and artwork of
							// the loaded playlist and adds the tracks from the four resource
							// arrays.
							builder = new Playlist.PlaylistExpander(inFirst.id, inFirst.title);
							if (builder != null) {
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								builder.title = inFirst.title;
								builder.author = inFirst.author;
								builder.description = inFirst.description;
								builder.artwork = inFirst.artwork;
								out = builder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
									.build();
							}
						}
					}
					// Cancelling the expander in the middle of a build turns the result into
					// CANCELLED_EXPANDING, reported under the id captured before the build.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedId);
					}
					else {
						if (out != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(out);
							if (out != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the loaded one, so a later save
								// writes the expanded version.
								loadedPlaylist = out;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, out.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// The save runs after the EXPANDED broadcast, so the stored status
							// moves on to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(out, fileName);
							}
						}
						else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loadedId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a missing loadedPlaylist ends as ERROR_SAVING
				// with an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand()
			}
		}
	}
}
