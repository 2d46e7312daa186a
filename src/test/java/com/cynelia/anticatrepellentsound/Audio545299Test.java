package com.cynelia.anticatrepellentsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives Audio545299 end to end through Host: first and later starts, playback from the cache, and
 * track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio545299Test {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.close();
	}

	private ActivityController<Audio545299> start() throws Exception {
		ActivityController<Audio545299> controller = Robolectric.buildActivity(Audio545299.class).setup();
		ListView list = controller.get().findViewById(R.id.list);
		// Three sounds are expected; start returns only once all of them are listed.
		host.until(() -> list.getCount() == 3);
		return controller;
	}

	private MediaPlayer play(Audio545299 activity, int position) throws Exception {
		ListView list = activity.findViewById(R.id.list);
		// The progress bar must show at once and be hidden by the time the player exists.
		list.performItemClick(null, position, position);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
		host.until(() -> host.service(AudioService.class).player != null);
		assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
		return host.service(AudioService.class).player;
	}

	private String trackInfoShown(Audio545299 activity, int position) throws Exception {
		ListView list = activity.findViewById(R.id.list);
		// A long press has no perform helper, so the listener is called directly.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		host.until(() -> activity.showingTrackInfo);
		// Finishes any service work the long press started before the dialog is read; the END
		// check in longPressShowsTrackInfo relies on this.
		host.runServices();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		dialog.dismiss();
		return message;
	}

	@Test
	public void firstStartExpandsAndSavesTheSoundsAndTheNextLoadsThem() throws Exception {
		ActivityController<Audio545299> first = start();
		// The first start is done only once the expanded playlist has been saved.
		host.until(() -> Audio545299_PlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED);
		ListView list = first.get().findViewById(R.id.list);
		assertEquals("High tone", list.getItemAtPosition(0));
		first.destroy();

		// Clearing the in-memory playlist makes the second start load the saved file, which is why
		// the status is FRESH.
		Audio545299_PlaylistManager.setCurrentPlaylist(null);
		ListView again = start().get().findViewById(R.id.list);
		assertEquals(PlaylistStatus.FRESH, Audio545299_PlaylistManager.getStatus(host.app));
		assertEquals("Pulses", again.getItemAtPosition(2));
	}

	@Test
	public void tapPlaysTheCachedSoundAndStopStopsIt() throws Exception {
		Audio545299 activity = start().get();
		MediaPlayer player = play(activity, 1);
		assertTrue(player.isPlaying());
		// The cache is keyed by the sound's full server URL.
		String path = AudioCacheService.getCacheMap(Audio545299.CACHE_FILE).getFilePath(host.serverUrl + "warble.wav");
		assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
		assertTrue(new java.io.File(path).isFile());

		activity.findViewById(R.id.stop).performClick();
		host.runServices();
		// Stopping leads to the player's release, which the shadow reports as END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void longPressShowsTrackInfo() throws Exception {
		Audio545299 activity = start().get();
		ListView list = activity.findViewById(R.id.list);
		// Before any play the file is not cached, so reading the tags fails and a toast shows
		// instead of a dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		host.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.showingTrackInfo);

		MediaPlayer player = play(activity, 0);
		// The cached file has no tags, so the dialog falls back to the sound's description.
		String fallback = trackInfoShown(activity, 0);
		assertTrue(fallback, fallback.endsWith("A steady high-pitched tone."));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		String path = AudioCacheService.getCacheMap(Audio545299.CACHE_FILE).getFilePath(host.serverUrl + "high_tone.wav");
		// Tags are keyed by the cached path; the album is left unset and shows as empty.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Noise");
		String tags = trackInfoShown(activity, 0);
		assertTrue(tags, tags.startsWith("Artist: Tester\nAlbum: \nGenre: Noise"));

		// a file that can't be read
		ShadowToast.reset();
		// The exception's text reaches lastErrorMessage through onError, so it contains "corrupt".
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("corrupt"));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		host.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(activity.lastErrorMessage, activity.lastErrorMessage.contains("corrupt"));
	}
}
