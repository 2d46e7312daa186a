/*
 * Runs playlist work on the IntentService worker thread, one request at a time: loading a playlist
 * from an app-private file, expanding the current playlist with tracks from string-array
 * resources, and saving the current playlist to a file. Each step records a PlaylistStatus both in
 * a field and in shared preferences, so static helpers such as isLoading can read the latest state
 * through any ContextWrapper, even after the service stops. Outcomes go out as local broadcasts
 * carrying the file path, playlist id or status name. A loaded or expanded playlist is stored in a
 * static field and handed to AudioService. A cancel intent is handled on the main thread in
 * onStartCommand as it arrives, so it can flag work already running on the worker.
 */
package com.cynelia.anticatrepellentsound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545299_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds the last status name under PREFS_KEY_STATUS; getPrefsName
	 * returns this name with a trailing dot.
	 */
	private static final String PREFS_NAME = "com.cynelia.anticatrepellentsound.Audio545299.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD_PLAYLIST = "com.cynelia.anticatrepellentsound.Audio545299.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.cynelia.anticatrepellentsound.Audio545299.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST_FILE = "com.cynelia.anticatrepellentsound.Audio545299.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.cynelia.anticatrepellentsound.Audio545299.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED_BROADCAST = "com.cynelia.anticatrepellentsound.Audio545299.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.cynelia.anticatrepellentsound.Audio545299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = "com.cynelia.anticatrepellentsound.Audio545299.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = "com.cynelia.anticatrepellentsound.Audio545299.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = "com.cynelia.anticatrepellentsound.Audio545299.PlaylistManager.broadcast.ERROR";

	/**
	 * Receivers can use the public keys to read status, playlist id and max age; the private keys
	 * are used only inside this class, though EXTRA_FILENAME also travels on the broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.cynelia.anticatrepellentsound.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.cynelia.anticatrepellentsound.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.cynelia.anticatrepellentsound.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.cynelia.anticatrepellentsound.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.cynelia.anticatrepellentsound.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cynelia.anticatrepellentsound.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cynelia.anticatrepellentsound.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cynelia.anticatrepellentsound.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cynelia.anticatrepellentsound.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set in onCreate, which the service lifecycle runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it is shared by every instance of the service and outlives each one; it is
	 * replaced only after a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The file and expander in progress are kept in fields so that onStartCommand and onDestroy,
	 * on the main thread, can cancel them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by the cancel action and never cleared here, so it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	static Intent createLoadIntent(final Context context, final String filePath) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio545299_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		// Zero disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Takes the resource ids of four string arrays that are passed together to the expander; the
	 * expanded playlist is saved to filePath only if saveAfterExpanding is true and filePath is
	 * not empty.
	 */
	static Intent createExpandIntent(final Context context, final int filesResId, final int titlesResId,
			final int descriptionsResId, final int trackTypesResId, final String filePath, final boolean saveAfterExpanding) {
		final Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, context, Audio545299_PlaylistManager.class);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_FILENAME, filePath);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		return intent;
	}

	/**
	 * The name is given to IntentService for its worker thread; status stays UNKNOWN until the
	 * first intent is handled.
	 */
	public Audio545299_PlaylistManager() {
		super("Audio545299_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * commit writes synchronously, so once this returns, getStatus called from another component
	 * already sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the last status
	 * written by any instance.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	public static String getPrefsName() { return PREFS_NAME + "."; }
	
	/**
	 * EXPANDING counts as loading and as saving in the two helpers below, because an expansion can
	 * be followed by a save.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Receivers tell which step failed from EXTRA_STATUS, which carries the current status name; a
	 * null path or id is simply left out of the intent.
	 */
	private void broadcastError(final String filePath, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filePath); }
		if (playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) { Audio545299_PlaylistManager.currentPlaylist = currentPlaylist; }
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Returns a playlist only if the file loads without being cancelled or failing and its age is
	 * within expiredMilliseconds; the status then becomes FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING. After a cancelled or FAILED load it returns null and leaves the status as the
	 * caller set it.
	 */
	private Playlist loadPlaylist(final String filePath, long expiredMilliseconds) {
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				// load the file
				this.playlistFile.load(this, filePath);
				// make sure loading wasn't cancelled and didn't fail
				if (!this.playlistFile.isCancelled() && (this.playlistFile.state != Playlist.PlaylistFile.FileState.FAILED)) {
					// The age is measured from the start of the load. For example, with a one-day
					// limit of 86400000 ms, a file stamped two hours earlier gives 7200000 and
					// counts as fresh, while a timestamp in the future gives a negative age and
					// counts as stale unless the limit is zero or less.
					long millisecs = now - this.playlistFile.timestamp;
					if ((expiredMilliseconds <= 0) || ((millisecs >= 0) && (millisecs <= expiredMilliseconds))) {
						playlist = new Playlist(this.playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent stores it and
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist to an app-private file that MODE_PRIVATE replaces. It ends either with
	 * SAVED and PLAYLIST_SAVED_BROADCAST, or with ERROR_SAVING and an error broadcast; a null
	 * playlist or a null or empty path goes straight to the error branch.
	 */
	private void savePlaylist(final Playlist playlist, final String filePath) {
		boolean saved = false;
		if (playlist != null && filePath != null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			if (this.playlistFile == null) {
				return;
			}
			DataOutputStream dos = null;
			try {
				// onDestroy checks WRITING to decide whether to cancel the file, and it leaves the
				// file alone while the status is SAVING.
				playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
				try {
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filePath, MODE_PRIVATE)));
					playlistFile.write(dos);
					playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
				} catch (IOException e) {
					playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
					// The exception is rethrown so that saved stays false; the finally block below
					// still closes the stream before the outer catch runs.
					throw e;
				} finally {
					if (dos != null) {
						// The flush is wrapped in a try so that close still runs if flush throws;
						// an exception from either one also lands in the outer catch and leaves
						// saved false.
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
			this.broadcastManager.sendBroadcast(broadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
	}

	/**
	 * Runs on the main thread for each start request before the request is queued, so a cancel can
	 * reach work that is already running. Afterwards super queues the cancel intent as well, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.playlistFile != null) { this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED; }
				if (this.playlistExpander != null) { this.playlistExpander.cancel(); }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called on the worker thread with one queued intent at a time and dispatches on its action;
	 * each branch sets its starting status before it does any work.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty path fails at once with ERROR_LOADING, before any file is
				// opened.
				if ((filePath == null) || "".equals(filePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filePath, maxAge);
				// Cancellation is checked only after the load returns; playlistExpander may still
				// hold the expander from an earlier expansion in this instance.
				if (this.cancelled ||
						((this.playlistFile != null) && this.playlistFile.isCancelled()) ||
						((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filePath, null);
				} else if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast, so a receiver that
					// calls getCurrentPlaylist gets the new one.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status lets a receiver tell STALE, NOT_FOUND and ERROR_LOADING apart,
					// since all of these give a null playlist.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Assume we want to expand the playlist we currently have loaded
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String basePlaylistId = basePlaylist.id;
				
				// Missing resource extras default to 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// A null path passes this check; savePlaylist then rejects it with ERROR_SAVING.
				final boolean savePlaylist = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
				} else if (basePlaylist != null) {
					// expand the playlist
					Resources resources = this.getResources();
					if (resources != null) {
						// The expander takes id and name from the base playlist; the lines below
						// copy category, format, source and language so the expanded playlist
						// keeps them.
						this.playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
						if (this.playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.playlistExpander.category = basePlaylist.category;
							this.playlistExpander.format = basePlaylist.format;
							this.playlistExpander.source = basePlaylist.source;
							this.playlistExpander.language = basePlaylist.language;
							expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation is checked first, so a cancelled expander reports
				// CANCELLED_EXPANDING even if build still returned a playlist.
				if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				} else if (expandedPlaylist != null) {
					// Expansion succeeded, so publish the expanded playlist
					setStatus(PlaylistStatus.EXPANDED);
					// The service is given the expanded playlist, the one it plays from, and then
					// currentPlaylist is replaced by it too.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					// The save runs after the expanded broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (savePlaylist) {
						savePlaylist(expandedPlaylist, filePath);
					}
				} else {
					// Expansion failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else if (ACTION_SAVE_PLAYLIST_FILE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently shared; if none is set, this ends in
				// ERROR_SAVING.
				final Playlist playlist = Audio545299_PlaylistManager.currentPlaylist;
				savePlaylist(playlist, filePath);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A file being read or written is marked CANCELLED unless the status is SAVING, which lets a
	 * save in progress run to the end; a pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.state == 
				Playlist.PlaylistFile.FileState.READING) || (this.playlistFile.state == Playlist.PlaylistFile.FileState.WRITING))) {
			this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING) ||
				(this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
