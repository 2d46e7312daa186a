package com.cynelia.anticatrepellentsound;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.SoundServer;

/**
 * Does the host's part that Android does on a device: runs the services the app starts and stops
 * (one instance each), hands out AudioCacheService's binder, serves the sounds from stubs/sounds
 * with the app's setting pointed at them, and gives the media player what a device would.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final HttpServer server;
	final String serverUrl;
	/**
	 * Keyed by class name, so each service has at most one instance, as on a device.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Shared by all services and only ever increased.
	 */
	private int startId;

	Host() throws Exception {
		// static state outlives an app run; a new process starts without it
		Audio545299_PlaylistManager.setCurrentPlaylist(null);
		AudioService.onPlaylistLoaded(null);
		AudioCacheService.putCacheMap(Audio545299.CACHE_FILE, null);
		// Port 0 picks a free port; serverUrl ends in a slash so file names can be appended.
		server = SoundServer.start(0, new File("stubs/sounds"));
		serverUrl = "http://localhost:" + server.getAddress().getPort() + "/";
		// commit rather than apply, so the setting is written before the app reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(Audio545299.PREFS_KEY_SOUND_SERVER, serverUrl).commit();
		// Every data source gets media info: 500 ms long and prepared with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// Created at once so that every bindService call gets this instance's binder.
		AudioCacheService cache = service(AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	/** The running instance of the service, created on first use */
	<S extends Service> S service(Class<S> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass.getName());
		if (controller == null) {
			// create runs onCreate only; start commands come from runServices.
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass.getName(), controller);
		}
		return serviceClass.cast(controller.get());
	}

	void destroy(String serviceClass) {
		ServiceController<? extends Service> controller = services.remove(serviceClass);
		if (controller != null) {
			controller.destroy();
		}
	}

	void runServices() throws Exception {
		Intent intent;
		// All pending starts are delivered before any stop, so a service that is both started and
		// stopped still sees its intent first.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
					.onStartCommand(intent, 0, ++startId);
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			// Destroying drops the instance, so the next start creates a new one.
			destroy(intent.getComponent().getClassName());
		}
	}

	/** Runs services and the main looper until the condition holds, for ten seconds at most */
	void until(BooleanSupplier condition) throws Exception {
		// Each round runs services and the main looper before checking, then sleeps so background
		// threads can progress.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			runServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		fail("timed out");
	}

	/** Records the local broadcasts with the given actions */
	List<Intent> record(String... actions) {
		// Synchronized because heard() reads it while receivers may add to it.
		final List<Intent> heard = Collections.synchronizedList(new ArrayList<Intent>());
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// Added so that broadcasts carrying the default category also match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		return heard;
	}

	static boolean heard(List<Intent> heard, String action) {
		// Iterating a synchronized list needs its lock.
		synchronized (heard) {
			for (Intent intent : heard) {
				if (action.equals(intent.getAction())) {
					return true;
				}
			}
		}
		return false;
	}

	void close() {
		// Copied because destroy removes entries from the map during the loop.
		for (String serviceClass : new ArrayList<>(services.keySet())) {
			destroy(serviceClass);
		}
		server.stop(0);
	}
}
