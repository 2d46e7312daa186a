package com.cynelia.anticatrepellentsound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which need not be the
 * current one, then broadcasts SAVED or ERROR with the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_save_notification, AudioCacheSaver.workNotification(this));
        String filename = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.KEY");
        Intent i = new Intent("com.cynelia.anticatrepellentsound.AudioCacheUpdater.broadcast.SAVED");
        try {
            // a map registered for the file is kept up to date too
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // With no file yet, a new map is started and saved below.
                    map = new AudioCacheMap(null);
                }
            }
            // Path and downloaded flag are set before the status, so a listener told DOWNLOADED
            // already sees them.
            map.setFilePath(key, intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The map is saved even when it is registered, so the file holds the update.
            map.save(this, filename);
        } catch (IOException e) {
            i.setAction("com.cynelia.anticatrepellentsound.AudioCacheUpdater.broadcast.ERROR");
        }
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // All start extras, KEY and PATH among them, are echoed back.
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        stopForeground(true);
    }
}
