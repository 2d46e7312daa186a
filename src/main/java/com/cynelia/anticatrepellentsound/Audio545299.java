/*
 * Shows the current playlist's track titles in a list and plays a tapped track once the audio
 * cache reports it is cached or downloaded. onCreate registers local receivers for playlist and
 * cache broadcasts, starts and binds AudioCacheService, and asks the playlist manager to load
 * PLAYLIST_FILE. If that file is not loaded, a base playlist is built and expanded from string
 * arrays instead. A tap stores preparingPosition and asks the cache for the file; the cache
 * receiver then starts AudioService at that position, or ends the wait on an error. A long press
 * shows a progress dialog while track info is fetched on another thread, and onTrackResult hands
 * the result back to the main thread.
 */
package com.cynelia.anticatrepellentsound;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * The sounds' list: a tap plays a sound once the audio cache holds it, a long press shows its
 * track info.
 */
public class Audio545299 extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener {
	/**
	 * Both the load intent and the expand intent name this file, so an expanded playlist is saved
	 * where the next launch loads it.
	 */
	static final String PLAYLIST_FILE = "playlist";
	/**
	 * AudioService reads its paths through getCacheMap(CACHE_FILE), so the name made current here
	 * must match the one it asks for.
	 */
	static final String CACHE_FILE = "audio_cache";
	/** Preference holding the sounds' server URL; its default is R.string.sound_server_url */
	static final String PREFS_KEY_SOUND_SERVER = "sound_server_url";

	/**
	 * Receivers append suffixes such as PLAYLIST_LOADED to this prefix, and the full action must
	 * equal what the sender broadcasts.
	 */
	private static final String PLAYLIST_BROADCAST = "com.cynelia.anticatrepellentsound.Audio545299.PlaylistManager.broadcast.";
	private static final String CACHE_BROADCAST = "com.cynelia.anticatrepellentsound.AudioCache.broadcast.";

	/**
	 * These start as empty strings rather than null, so updateTrackInfo formats blanks until track
	 * info fills them.
	 */
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackGenre = "";
	String trackComment = "";
	String trackDescription = "";
	/**
	 * Cleared when dialog 2 is dismissed.
	 */
	boolean showingTrackInfo;
	String lastErrorMessage;
	/** The text dialog 2 shows */
	private String trackInfoText = "";

	private LocalBroadcastManager broadcastManager;
	private AudioCacheService cacheService;
	private Playlist playlist;
	private ArrayAdapter<String> adapter;
	private ProgressBar progress;
	/** Position of the tapped sound waiting for the cache; -1 when none */
	private int preparingPosition = -1;

	/**
	 * cacheService stays null until the bind completes, and onItemClick ignores taps until then.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast assumes the cache service's binder is a ServiceBinder of AudioCacheService.
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			cacheService.switchCurrent(CACHE_FILE, false);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/**
	 * PLAYLIST_NOT_LOADED starts building the base playlist; PLAYLIST_LOADED and PLAYLIST_EXPANDED
	 * both just redisplay the current one.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandBasePlaylist();
			} else {
				showPlaylist();
			}
		}
	};

	/**
	 * An ERROR is matched to the tapped track by its FILE extra, while ALREADY_IN_CACHE and
	 * DOWNLOADED are matched by FROM_URI.
	 */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((CACHE_BROADCAST + "ERROR").equals(intent.getAction())) {
				final String message = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Audio545299.this, message, Toast.LENGTH_LONG).show();
				}
				// Errors for other files leave the wait running.
				if (isPreparing(intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FILE"))) {
					onPreparingFinished();
				}
			} else if (isPreparing(intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FROM_URI"))) {
				// ALREADY_IN_CACHE or DOWNLOADED for the tapped sound
				startService(new Intent(Audio545299.this, AudioService.class)
						.setAction(AudioService.ACTION_PLAY)
						.putExtra(AudioService.EXTRA_POSITION, preparingPosition));
				// Clearing preparingPosition after starting play means a later broadcast for the
				// same file does not play it again.
				onPreparingFinished();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio545299);
		progress = findViewById(R.id.progress);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		final ListView list = findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		findViewById(R.id.stop).setOnClickListener(this);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		// CATEGORY_DEFAULT is added because the senders add it to their intents, and a filter only
		// matches if it holds every category the intent carries.
		final IntentFilter playlistFilter = new IntentFilter(PLAYLIST_BROADCAST + "PLAYLIST_LOADED");
		playlistFilter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED");
		playlistFilter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED");
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		final IntentFilter cacheFilter = new IntentFilter(CACHE_BROADCAST + "ALREADY_IN_CACHE");
		cacheFilter.addAction(CACHE_BROADCAST + "DOWNLOADED");
		cacheFilter.addAction(CACHE_BROADCAST + "ERROR");
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

		// The service is started as well as bound, so it keeps running after onDestroy unbinds it.
		final Intent cacheIntent = new Intent("com.cynelia.anticatrepellentsound.AudioCache.action.START", null,
				this, AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		// The result arrives later through playlistReceiver.
		startService(Audio545299_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		broadcastManager.unregisterReceiver(playlistReceiver);
		broadcastManager.unregisterReceiver(cacheReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	private void showPlaylist() {
		// A null playlist leaves the list empty, because the adapter is cleared first.
		playlist = Audio545299_PlaylistManager.getCurrentPlaylist();
		adapter.clear();
		if (playlist != null) {
			for (final AudioItem item : playlist.tracks) {
				adapter.add(item.title);
			}
		}
	}

	/**
	 * Makes the base playlist current and has it expanded from the sound arrays and saved.
	 */
	private void expandBasePlaylist() {
		// build() on this expander, with no tracks added, gives a playlist with an empty track
		// list; that playlist becomes current before the expand service runs.
		final Playlist.PlaylistExpander base = new Playlist.PlaylistExpander("sounds", getString(R.string.app_name));
		base.category = "repellent";
		base.format = "audio";
		// The server URL is read each time the base playlist is built, so a changed preference
		// applies to the next expansion.
		base.source = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(PREFS_KEY_SOUND_SERVER, getString(R.string.sound_server_url));
		base.language = "en";
		Audio545299_PlaylistManager.setCurrentPlaylist(base.build());
		startService(Audio545299_PlaylistManager.createExpandIntent(this, R.array.sound_files, R.array.sound_titles,
				R.array.sound_descriptions, R.array.sound_track_types, PLAYLIST_FILE, true));
	}

	/**
	 * Returns false when nothing is waiting. A null key also gives false, because equals(null) is
	 * false. For example, with preparingPosition 2, a key equal to track 2's file URL returns
	 * true.
	 */
	private boolean isPreparing(final String key) {
		return preparingPosition >= 0 && playlist.tracks.get(preparingPosition).file.equals(key);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are dropped until the cache service is bound.
		if (cacheService != null) {
			preparingPosition = position;
			progress.setVisibility(View.VISIBLE);
			// When downloadDefault returns false, the wait ends at once and the progress bar is
			// hidden again.
			if (!cacheService.downloadDefault(playlist.tracks.get(position).file)) {
				onPreparingFinished();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final AudioItem item = playlist.tracks.get(position);
		// Dialog 3 is the indeterminate "loading" dialog.
		showDialog(3);
		// The fetcher gets the cached file's path only when the cache marks the file downloaded;
		// otherwise it gets null.
		final String path = (cacheService != null && cacheService.isCached(item.file)) ? cacheService.getFilePath(item.file) : null;
		new TrackInfoFetcher(path, new AudioResultCallback(this, item)).start();
		return true;
	}

	@Override
	public void onClick(View view) {
		stop();
	}

	/**
	 * Hands the lookup result to the runnable that shows it, on the main thread.
	 */
	void onTrackResult(final AudioItem item, final TrackResult result) {
		// A failure shows an error, a result without trackInfo falls back to the item's own data,
		// and any other result goes to AudioTrackInfoListener. Every case runs on the main thread.
		if (result.failed) {
			runOnUiThread(new AudioErrorRunnable(this));
		} else if (result.trackInfo == null) {
			runOnUiThread(new AudioInfoRunnable(this, item));
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AudioTrackInfoListener(Audio545299.this, item).onTrackInfo(result.trackInfo);
				}
			});
		}
	}

	/**
	 * Ends the preparing state a tap starts: hides the progress indicator, drops the pending play.
	 */
	void onPreparingFinished() {
		// Called both after a successful play request and after a matching error or a refused
		// download.
		progress.setVisibility(View.GONE);
		preparingPosition = -1;
	}

	void stop() {
		stopService(new Intent(this, AudioService.class));
	}

	void updateTrackInfo() {
		// Dialog 2 reads trackInfoText when it is created, so this must run before that dialog is
		// shown.
		trackInfoText = getString(R.string.track_info, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The title and message are fixed when the dialog is built.
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setTitle(trackTitle)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							showingTrackInfo = false;
							// made anew with the next track's info
							removeDialog(2);
						}
					})
					.create();
		} else if (id == 3) {
			// Indeterminate, because the fetch reports no progress.
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		// Any other id falls through to the Activity default.
		return super.onCreateDialog(id);
	}
}
