package com.cynelia.anticatrepellentsound;

/**
 * States of the playlist service, persisted by name.
 */
enum PlaylistStatus {
	/**
	 * Tests compare broadcast status extras against these names, so renaming a constant breaks
	 * them.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
