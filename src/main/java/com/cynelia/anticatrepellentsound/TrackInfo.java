package com.cynelia.anticatrepellentsound;

/**
 * The tags read from a track's file.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;

	/**
	 * When built by TrackInfoFetcher, a missing tag is an empty string and never null.
	 */
	TrackInfo(final String artist, final String album, final String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
