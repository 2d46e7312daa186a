package com.cynelia.anticatrepellentsound;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * Reads a sound file's tags on its own thread and reports them to a ResultCallback. A missing
 * file is error -1 and a failed read error -3; each is followed by a failed result.
 */
final class TrackInfoFetcher extends Thread {

	/**
	 * Both methods are called on the fetcher's own thread, never on the thread that started it.
	 */
	interface ResultCallback {
		void onResult(TrackResult info);

		void onError(String message, int status);
	}

	private final String path;
	private final ResultCallback callback;

	TrackInfoFetcher(final String path, final ResultCallback callback) {
		super("TrackInfoFetcher");
		this.path = path;
		this.callback = callback;
	}

	@Override
	public void run() {
		// Even a missing file ends with onResult, so a caller waiting for a result always gets
		// one.
		if (path == null || !new File(path).isFile()) {
			callback.onError("File not found: " + path, -1);
			callback.onResult(new TrackResult(true, null));
			return;
		}
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		TrackResult result;
		try {
			retriever.setDataSource(path);
			final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// A file with no artist, album or genre is a success with null info, which is not the
			// same as a failed result.
			result = new TrackResult(false, (artist == null && album == null && genre == null) ? null
					: new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(genre)));
		} catch (RuntimeException e) {
			// Read errors surface here as runtime exceptions; the message is the exception's text,
			// and the failed result still follows.
			callback.onError(e.toString(), -3);
			result = new TrackResult(true, null);
		} finally {
			// release runs whether or not the read succeeded; catching IOException compiles only
			// because release declares it.
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing is left to release
			}
		}
		callback.onResult(result);
	}

	private static String orEmpty(final String value) {
		return (value != null) ? value : "";
	}
}
