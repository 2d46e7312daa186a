/*
 * Removes dialog 3, ends preparation and calls stop on Audio545299, then fills its track fields
 * from the item's title and description, blanks the others, updates the track info and shows
 * dialog 2.
 */
package com.cynelia.anticatrepellentsound;

final class AudioInfoRunnable implements Runnable {

	final Audio545299 audio;
	final AudioItem item;

	AudioInfoRunnable(final Audio545299 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.onPreparingFinished();
		audio.stop();
		audio.trackTitle = this.item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackDescription = this.item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
