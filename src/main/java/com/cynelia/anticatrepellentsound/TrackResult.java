package com.cynelia.anticatrepellentsound;

/**
 * Outcome of a tag lookup: the tags found, none (a null trackInfo), or a failure.
 */
final class TrackResult {
	/**
	 * TrackInfoFetcher pairs a failure with null trackInfo, so a null trackInfo alone does not
	 * mean failure.
	 */
	final boolean failed;
	final TrackInfo trackInfo;

	TrackResult(final boolean failed, final TrackInfo trackInfo) {
		this.failed = failed;
		this.trackInfo = trackInfo;
	}
}
