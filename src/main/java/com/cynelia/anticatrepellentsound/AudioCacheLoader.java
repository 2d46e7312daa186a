package com.cynelia.anticatrepellentsound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers its map with AudioCacheService and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR, echoing the start intent's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FILENAME");
        // The action starts as LOADED, and a caught exception switches it.
        Intent i = new Intent("com.cynelia.anticatrepellentsound.AudioCacheLoader.broadcast.LOADED");
        try {
            // a file already merged and deleted is not merged again
            if (intent.getBooleanExtra("com.cynelia.anticatrepellentsound.extra.MERGE_AND_DELETE", false)
                    && AudioCacheService.wasNotFound(this, filename)) {
                // This is reported as FILE_NOT_FOUND, just like a missing file.
                throw new FileNotFoundException(filename);
            }
            // A map is registered only after the whole file was read; a failed read registers
            // nothing.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            i.setAction("com.cynelia.anticatrepellentsound.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            i.setAction("com.cynelia.anticatrepellentsound.AudioCacheLoader.broadcast.ERROR");
        }
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing the start extras lets a receiver tell which request this broadcast answers.
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
