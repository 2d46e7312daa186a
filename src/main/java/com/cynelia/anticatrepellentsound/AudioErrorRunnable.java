/*
 * Removes dialog 3 from the given Audio545299 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.cynelia.anticatrepellentsound;

import android.widget.Toast;

final class AudioErrorRunnable implements Runnable {

	final Audio545299 audio;

	AudioErrorRunnable(final Audio545299 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
