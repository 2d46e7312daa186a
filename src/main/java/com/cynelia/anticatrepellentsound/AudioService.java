/*
 * Plays one track of a static playlist by looking up its cached file path in the CACHE_FILE map
 * and giving that path to a MediaPlayer. The playlist is set through the static onPlaylistLoaded
 * and onPlaylistExpanded hooks. Play requests arrive as ACTION_PLAY start intents carrying a
 * position. Destroying the service releases the player.
 */
package com.cynelia.anticatrepellentsound;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a track of the current playlist from the audio cache. Stopping the service stops the
 * sound.
 */
public class AudioService extends Service {
	static final String ACTION_PLAY = "com.cynelia.anticatrepellentsound.AudioService.action.PLAY";
	static final String EXTRA_POSITION = "com.cynelia.anticatrepellentsound.AudioService.extra.POSITION";

	/** The playlist that play requests name positions in */
	private static volatile Playlist playlist;

	MediaPlayer player;

	/**
	 * Both hooks replace the same field; whichever runs last decides which playlist positions
	 * refer to.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A missing position becomes -1, which play rejects.
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			play(intent.getIntExtra(EXTRA_POSITION, -1));
		}
		return START_NOT_STICKY;
	}

	private void play(final int position) {
		final Playlist current = playlist;
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(Audio545299.CACHE_FILE);
		// Nothing plays without a playlist, without a registered cache map, or with a position
		// outside the track list.
		if (current == null || cacheMap == null || position < 0 || position >= current.tracks.size()) {
			return;
		}
		// The previous player is released first, so a new request replaces the sound that is
		// playing.
		release();
		player = new MediaPlayer();
		try {
			player.setDataSource(cacheMap.getFilePath(current.tracks.get(position).file));
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed prepare leaves player null.
			release();
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		// Stopping the service stops the sound, which is how Audio545299.stop works.
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
