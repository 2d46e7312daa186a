/*
 * Tests the Audio545299_PlaylistManager service through a Host. Each test records the manager's
 * broadcasts in heard and starts load, expand, save or cancel intents. run() waits until a given
 * number of broadcasts have been heard. The tests then check the broadcast's action and
 * EXTRA_STATUS, the status the manager stored and the current playlist. Host clears the current
 * playlist beforehand, so every test starts without one.
 */
package com.cynelia.anticatrepellentsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String BROADCAST = "com.cynelia.anticatrepellentsound.Audio545299.PlaylistManager.broadcast.";
	private static final String FILE = "test_playlist";

	private Host host;
	private List<Intent> heard;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		heard = host.record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
				BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
	}

	@After
	public void tearDown() {
		host.close();
	}

	private Playlist playlist() {
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		expander.source = "http://localhost/sounds/";
		return expander.addTracks(new String[] {"a.wav", "http://other/b.wav"}, new String[] {"A", "B"},
				new String[] {"about a", "about b"}, new String[] {"tone", "sweep"}).build();
	}

	/**
	 * Writes the playlist in PlaylistFile's format to FILE in the app's private storage, as a
	 * saved playlist would be.
	 */
	private void savePlaylistFile() throws Exception {
		final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(host.app.openFileOutput(FILE, 0)));
		new Playlist.PlaylistFile(playlist()).write(out);
		out.close();
	}

	/** Starts the intent and waits for the broadcast that ends it */
	private Intent run(final Intent intent, final int broadcasts) throws Exception {
		host.app.startService(intent);
		host.until(() -> heard.size() >= broadcasts);
		return heard.get(broadcasts - 1);
	}

	private static String status(final Intent broadcast) {
		return broadcast.getStringExtra(Audio545299_PlaylistManager.EXTRA_STATUS);
	}

	@Test
	public void loadOfSavedFileIsFreshAndCurrent() throws Exception {
		savePlaylistFile();
		final Intent loaded = run(Audio545299_PlaylistManager.createLoadIntent(host.app, FILE), 1);
		assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
		assertEquals(PlaylistStatus.FRESH, Audio545299_PlaylistManager.getStatus(host.app));
		final Playlist current = Audio545299_PlaylistManager.getCurrentPlaylist();
		assertEquals("id", loaded.getStringExtra(Audio545299_PlaylistManager.EXTRA_PLAYLIST_ID));
		assertEquals("http://localhost/sounds/a.wav", current.tracks.get(0).file);
		assertEquals("http://other/b.wav", current.tracks.get(1).file);
		assertEquals("about b", current.tracks.get(1).description);
		assertEquals("sweep", current.tracks.get(1).type);
	}

	@Test
	public void loadsThatFindNoUsablePlaylist() throws Exception {
		// No file has been written yet, so the first load reports NOT_FOUND.
		assertEquals("NOT_FOUND", status(run(Audio545299_PlaylistManager.createLoadIntent(host.app, FILE), 1)));

		savePlaylistFile();
		// After 5 ms the file is older than the 1 ms maximum age, so the load reports STALE.
		Thread.sleep(5);
		final Intent old = Audio545299_PlaylistManager.createLoadIntent(host.app, FILE)
				.putExtra(Audio545299_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L);
		assertEquals("STALE", status(run(old, 2)));

		// Overwriting the file with text makes it unreadable as a playlist, which gives
		// ERROR_LOADING and leaves no current playlist.
		final FileOutputStream malformed = host.app.openFileOutput(FILE, 0);
		malformed.write("not a playlist".getBytes("UTF-8"));
		malformed.close();
		final Intent error = run(Audio545299_PlaylistManager.createLoadIntent(host.app, FILE), 3);
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", error.getAction());
		assertEquals("ERROR_LOADING", status(error));
		assertNull(Audio545299_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandWithSaveWritesTheExpandedPlaylist() throws Exception {
		final Playlist.PlaylistExpander base = new Playlist.PlaylistExpander("base", "Base");
		base.source = "http://localhost/";
		// The expand works on the current playlist, so a base with its own id and source is set
		// first.
		Audio545299_PlaylistManager.setCurrentPlaylist(base.build());
		run(Audio545299_PlaylistManager.createExpandIntent(host.app, R.array.sound_files, R.array.sound_titles,
				R.array.sound_descriptions, R.array.sound_track_types, FILE, true), 2);
		assertEquals(BROADCAST + "PLAYLIST_EXPANDED", heard.get(0).getAction());
		assertEquals(BROADCAST + "PLAYLIST_SAVED", heard.get(1).getAction());
		assertEquals(PlaylistStatus.SAVED, Audio545299_PlaylistManager.getStatus(host.app));

		final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(host.app, FILE);
		final Playlist loaded = new Playlist(file, host.app);
		assertEquals("base", loaded.id);
		// The first track's file is the base source plus "high_tone.wav", so relative names from
		// the resources resolve against the base playlist's source.
		assertEquals("http://localhost/high_tone.wav", loaded.tracks.get(0).file);
		assertEquals("Pulses", loaded.tracks.get(2).title);
	}

	@Test
	public void expandAndSaveWithoutCurrentPlaylistFail() throws Exception {
		final Intent expand = Audio545299_PlaylistManager.createExpandIntent(host.app, R.array.sound_files,
				R.array.sound_titles, R.array.sound_descriptions, R.array.sound_track_types, FILE, true);
		// Host cleared the current playlist, so expanding has nothing to work on.
		assertEquals("ERROR_EXPANDING", status(run(expand, 1)));
		final Intent save = new Intent("com.cynelia.anticatrepellentsound.Audio545299.PlaylistManager.action.SAVE", null,
				host.app, Audio545299_PlaylistManager.class)
				.putExtra("com.cynelia.anticatrepellentsound.PlaylistManager.extra.FILENAME", FILE);
		assertEquals("ERROR_SAVING", status(run(save, 2)));
	}

	@Test
	public void cancelOutranksALoad() throws Exception {
		savePlaylistFile();
		final Audio545299_PlaylistManager service = host.service(Audio545299_PlaylistManager.class);
		// The cancel is delivered before the load, with startIds 1 and 2, and the single broadcast
		// expected is the load's CANCELLED_LOADING error.
		service.onStartCommand(new Intent("com.cynelia.anticatrepellentsound.Audio545299.PlaylistManager.action.CANCEL"), 0, 1);
		service.onStartCommand(Audio545299_PlaylistManager.createLoadIntent(host.app, FILE), 0, 2);
		host.until(() -> heard.size() >= 1);
		assertEquals(BROADCAST + "ERROR", heard.get(0).getAction());
		assertEquals("CANCELLED_LOADING", status(heard.get(0)));
	}
}
