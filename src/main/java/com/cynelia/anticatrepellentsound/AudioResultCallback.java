/*
 * Passes a TrackInfoFetcher result, with its item, to Audio545299.onTrackResult; on error it
 * stores the message in lastErrorMessage only for status -3 or -1 and ignores every other status.
 */
package com.cynelia.anticatrepellentsound;

final class AudioResultCallback implements TrackInfoFetcher.ResultCallback {
	
	final Audio545299 audio;
	final AudioItem item;
	
	AudioResultCallback(final Audio545299 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackResult info) {
		audio.onTrackResult(
			this.item,
			info);
	}
	
	@Override
	public final void onError(String message, int status) {
		switch (status) {
		case -3:
		case -1:
			audio.lastErrorMessage = message;
			break;
		default:
			break;
		}
	}
}
