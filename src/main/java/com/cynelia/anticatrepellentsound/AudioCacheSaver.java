/*
 * Persists the cache map registered under FILENAME to the private file of that name, running in
 * the foreground with a notification while it writes. Afterwards it broadcasts SAVED or ERROR
 * locally, carrying only the filename. workNotification is shared with AudioCacheUpdater, which
 * uses the same notification id.
 */
package com.cynelia.anticatrepellentsound;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered for FILENAME to that private file, then broadcasts SAVED or
 * ERROR with the filename.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache's workers show while they run in the foreground
     */
    static Notification workNotification(Context context) {
        // The notification is built on the "audio_cache" channel id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service goes to the foreground before the write starts, so the save runs with a
        // visible notification.
        startForeground(R.id.audio_save_notification, workNotification(this));
        String filename = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FILENAME");
        Intent i = new Intent("com.cynelia.anticatrepellentsound.AudioCacheSaver.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A filename with no registered map is reported as ERROR, instead of an empty map
            // being written over the file.
            if (map == null) {
                throw new IOException("No cache map for " + filename);
            }
            map.save(this, filename);
        } catch (IOException e) {
            i.setAction("com.cynelia.anticatrepellentsound.AudioCacheSaver.broadcast.ERROR");
        }
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and the updater, this copies only the filename, not the start intent's
        // other extras.
        i.putExtra("com.cynelia.anticatrepellentsound.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        // Runs after the broadcast in both the SAVED and the ERROR case, and removes the
        // notification.
        stopForeground(true);
    }
}
