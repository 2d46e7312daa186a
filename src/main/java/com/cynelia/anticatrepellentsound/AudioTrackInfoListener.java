/*
 * When track info arrives, removes dialog 3 and ends preparation, then sets the Audio545299 track
 * fields: title and description from the item, and artist, album and genre from the info, or empty
 * strings when the info is null. It then updates the display, calls stop and shows dialog 2.
 */
package com.cynelia.anticatrepellentsound;

final class AudioTrackInfoListener implements TrackInfoListener {

	final Audio545299 audio;
	final AudioItem item;

	AudioTrackInfoListener(final Audio545299 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.onPreparingFinished();
		audio.trackTitle = this.item.title;
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackGenre = trackInfo.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackDescription = this.item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.stop();
		audio.showDialog(2);
	}
}
