/*
 * Tests AudioCacheService as the app would drive it, through a Host. The Host serves stubs/sounds,
 * records the cache's local broadcasts in heard and hands out the one service instance. setUp
 * points the service at the app's cache file and clears what that load reported. Each test then
 * starts downloads, deletes, saves or loads and uses host.until to wait for the broadcast that
 * ends them. Results are checked in the broadcasts' extras, in the service's entries and in the
 * map reloaded from disk.
 */
package com.cynelia.anticatrepellentsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.SoundServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Action prefix; each recorded action is this prefix plus a name such as "SAVED".
	 */
	private static final String BROADCAST = "com.cynelia.anticatrepellentsound.AudioCache.broadcast.";
	private static final String CACHE = Audio545299.CACHE_FILE;
	private static final String EXTRA = "com.cynelia.anticatrepellentsound.extra.";

	private Host host;
	private AudioCacheService service;
	private List<Intent> heard;
	private String key;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		heard = host.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
				BROADCAST + "STATUS_CHANGE", BROADCAST + "SAVED", BROADCAST + "DELETED", BROADCAST + "LOADED");
		service = host.service(AudioCacheService.class);
		service.switchCurrent(CACHE, false);
		host.until(() -> Host.heard(heard, BROADCAST + "ERROR")); // the cache file is not there yet
		// Cleared so each test sees only its own broadcasts.
		heard.clear();
		// A file that the Host's server really serves from stubs/sounds.
		key = host.serverUrl + "high_tone.wav";
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Fakes a finished download without the network. It writes three bytes at the name the map
	 * generates for the key, records that path and marks the key downloaded. mkdirs is needed in
	 * case the generated name lies in a folder that does not exist yet.
	 */
	private File cachedFile(String key) throws Exception {
		File file = new File(service.audioCacheMap.generateFileName(key));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		service.audioCacheMap.setFilePath(key, file.getPath());
		service.setDownloaded(key, true);
		return file;
	}

	@Test
	public void downloadCachesTheFileAndSavesTheMap() throws Exception {
		assertTrue(service.download(key, false, false, null));
		// The map is saved after the download, so waiting for SAVED means DOWNLOADED has already
		// been heard.
		host.until(() -> Host.heard(heard, BROADCAST + "SAVED"));
		assertTrue(Host.heard(heard, BROADCAST + "DOWNLOADED"));
		List<String> statuses = new ArrayList<>();
		for (Intent intent : heard) {
			if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction())) {
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		// The cached copy must match the served file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/sounds/high_tone.wav").toPath()),
				Files.readAllBytes(new File(service.getFilePath(key)).toPath()));
		assertTrue(shadowOf(service).isForegroundStopped());
		// Reloading from disk shows that the entry was saved, not only held in memory.
		assertTrue(AudioCacheMap.load(host.app, CACHE).isCached(key));
	}

	@Test
	public void cachedKeyIsNotDownloadedAgain() throws Exception {
		File file = cachedFile(key);
		assertTrue(service.download(key, false, false, null));
		host.until(() -> Host.heard(heard, BROADCAST + "ALREADY_IN_CACHE"));
		// The last broadcast is ALREADY_IN_CACHE, and it points at the file cachedFile made.
		assertEquals(file.getPath(), heard.get(heard.size() - 1).getStringExtra(EXTRA + "TO_PATH"));
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void refusedAnswerIsReportedWithItsMessage() throws Exception {
		// A second server on a free port (0) serves only an HTML page, so the download gets an
		// answer it refuses.
		File folder = Files.createTempDirectory("site").toFile();
		Files.write(new File(folder, "page.html").toPath(), "<html></html>".getBytes("UTF-8"));
		HttpServer site = SoundServer.start(0, folder);
		String page = "http://localhost:" + site.getAddress().getPort() + "/page.html";
		try {
			assertTrue(service.download(page, false, false, null));
			host.until(() -> Host.heard(heard, BROADCAST + "ERROR"));
		} finally {
			// Stopped in finally so the server goes away even when the wait times out.
			site.stop(0);
		}
		Intent error = heard.get(heard.size() - 1);
		assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
		// No file is left at the path the failed download used.
		assertFalse(new File(service.getFilePath(page)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void noNetworkNoDownload() {
		ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, download returns false and starts nothing.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(service.download(key, false, false, null));
		assertNull(shadowOf(host.app).getNextStartedService());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
		File file = cachedFile(key);
		// The DELETE action is delivered straight to onStartCommand, with startId 1.
		service.onStartCommand(new Intent("com.cynelia.anticatrepellentsound.AudioCache.action.DELETE")
				.putExtra(EXTRA + "FROM_URI", key), 0, 1);
		host.until(() -> Host.heard(heard, BROADCAST + "DELETED"));
		assertFalse(file.exists());
		assertFalse(service.isCached(key));
		assertEquals(CacheItem.Status.READY, service.getItem(key).status);
	}

	@Test
	public void savedCacheIsLoadedByANewService() throws Exception {
		cachedFile(key);
		service.onStartCommand(new Intent("com.cynelia.anticatrepellentsound.AudioCache.action.SAVE_CACHE"), 0, 1);
		host.until(() -> Host.heard(heard, BROADCAST + "SAVED"));
		host.destroy(AudioCacheService.class.getName());
		AudioCacheService.putCacheMap(CACHE, null); // as in a new process

		AudioCacheService next = host.service(AudioCacheService.class);
		next.switchCurrent(CACHE, false);
		// isCached is false until the LOADED broadcast, which host.until lets arrive.
		assertFalse(next.isCached(key));
		host.until(() -> Host.heard(heard, BROADCAST + "LOADED"));
		assertTrue(next.isCached(key));
	}

	@Test
	public void changeMadeDuringASaveIsSavedAfterIt() throws Exception {
		service.onStartCommand(new Intent("com.cynelia.anticatrepellentsound.AudioCache.action.SAVE_CACHE"), 0, 1);
		// Runs whatever service the SAVE_CACHE command started, so the save gets under way.
		host.runServices();
		// the saver has written the map and its SAVED waits on the main looper
		long end = System.currentTimeMillis() + 10000;
		while (!host.app.getFileStreamPath(CACHE).exists() || shadowOf(Looper.getMainLooper()).isIdle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		Thread.sleep(2); // so the change comes in a later millisecond than the save's start
		// This change comes after the save began, so it can only reach the file through a later
		// save; the wait below times out if none follows.
		service.setStatus(key, CacheItem.Status.ERROR);
		host.until(() -> {
			try {
				return AudioCacheMap.load(host.app, CACHE).hasItem(key);
			} catch (IOException e) {
				return false;
			}
		});
	}

	@Test
	public void mergeAndDeleteTakesInAnotherCacheFile() throws Exception {
		// A map built with null and saved under the name "other" plays the part of a second cache
		// file.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setDownloaded(key, true);
		other.save(host.app, "other");
		host.app.startService(new Intent(host.app, AudioCacheLoader.class)
				.putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		// Waits until both the merge has loaded and the "other" file is gone.
		host.until(() -> Host.heard(heard, BROADCAST + "LOADED") && !host.app.getFileStreamPath("other").exists());
		assertTrue(service.isCached(key));
		assertTrue(AudioCacheService.wasNotFound(host.app, "other"));
		assertNull(AudioCacheService.getCacheMap("other"));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		assertTrue(service.download(key, false, false, null));
		// The switch comes while the download is still pending; the assertions below expect it to
		// be recorded in the old file, not in the new current map.
		service.switchCurrent("next", false);
		host.until(() -> Host.heard(heard, BROADCAST + "DOWNLOADED"));
		assertFalse(service.isCached(key));
		assertTrue(AudioCacheMap.load(host.app, CACHE).isCached(key));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
