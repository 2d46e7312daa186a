package com.cynelia.anticatrepellentsound;

/**
 * Told of the tags found for a track; null when it has none.
 */
interface TrackInfoListener {
	/**
	 * A TrackInfo built by TrackInfoFetcher holds empty strings, not nulls, for tags it lacks.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
