package com.cynelia.anticatrepellentsound;

/**
 * One track of a playlist. Its file URL is also its key in the audio cache.
 */
final class AudioItem {
	final String file;
	final String title;
	final String description;
	final String type;

	/**
	 * A null field is written to a playlist file as an empty string and loads back as "".
	 */
	AudioItem(final String file, final String title, final String description, final String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
