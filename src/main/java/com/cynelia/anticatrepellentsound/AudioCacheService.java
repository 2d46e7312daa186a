/*
 * Keeps the active audio cache map for the app and runs its downloads, loads and saves as separate
 * services that report back through local broadcasts. Callers switch the active file with
 * switchCurrent, request downloads through download or a DOWNLOAD start intent, and read entries
 * through accessors that delegate to audioCacheMap. Downloads go to FileDownloader, saves to
 * AudioCacheSaver and loads to AudioCacheLoader; a finished download tagged with a file other than
 * the current one goes to AudioCacheUpdater. Four receivers registered in onCreate apply each
 * result to the map and relay it as AudioCache broadcasts. Maps are shared by filename through a
 * static registry that outlives a service instance, unsaved changes are found by comparing two
 * timestamps, and activeDownloads keeps the service in the foreground until every counted download
 * has ended.
 */
package com.cynelia.anticatrepellentsound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi accessors below all go through audioCacheMap, which is null after onDestroy,
 * so each of them falls back to an empty item, an empty path, false or a no-op in that state
 * instead of touching the map.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    // map of filenames to AudioCacheMap handled by this service
    private static Map<String, AudioCacheMap> cacheMaps;

    // time at which a pending change was received
    private long lastChangeTime;

    // time at which changes were last saved to disk
    private long lastSaveTime;

    // time at which the running save started
    private long savingTime;

    // name of the file being saved; blank if nothing is being saved
    private String savingFilename;

    // name of the file being loaded; blank if nothing is being loaded
    private String loadingFilename;

    // the filename that should be loaded after the file being saved is done saving
    private String queuedFilename = "";

    // name of the current active filename
    String currentFilename = "";

    /**
     * @return The cache map corresponding to the given filename; null if no such cache exists
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty filename, and also before the first putCacheMap call,
        // because the registry is created lazily there; callers must treat null as "no map
        // registered yet".
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Registers the given file with its corresponding AudioCacheMap. calling with null, removes existing mapping
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        // The registry is static, so a map put here stays reachable by name after the service
        // instance that put it is destroyed, for as long as the process lives. A null or empty
        // filename is ignored without any effect.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                // ConcurrentHashMap accepts no null keys or values, which is why null names are
                // filtered above and a null map is turned into a remove below instead of a put.
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     *
     * @return True if the given file has been marked as not found
     */
    static boolean wasNotFound(Context context, String filename) {
        // The filename must not be null, since length() is called on it directly; an empty name
        // always answers false without reading preferences. The flag lives in the private
        // preferences file "AudioCacheService" under "notfound_" plus the filename and defaults to
        // false.
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Sets the same "notfound_" flag that wasNotFound reads; apply() writes it asynchronously, and
     * nothing in this class ever clears it again, so a file marked here stays reported as not
     * found.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_"+filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * @return True if there are changes that haven't been saved yet
     */
    private boolean hasPendingChanges() {
        // Both times start at zero, so nothing is pending until the first status change. Example:
        // a save started at 900 and reported SAVED sets lastSaveTime to 900; a change stamped at
        // 950 then makes this true, while a change stamped at 850 does not.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasPendingChanges()) {
            // Always saves under currentFilename; when no file has been made current yet the name
            // is empty and startSaver does nothing.
            startSaver(currentFilename, audioCacheMap);
        }
    }

    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // A null or empty filename or a null map starts nothing, which is what saveIfChanged
        // relies on after onDestroy has cleared the map or before any file is current.
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            // Only one save per filename runs at a time; a second request while savingFilename
            // matches is dropped rather than queued, and the changes made during that save are
            // saved once it reports SAVED.
            if (!filename.equals(savingFilename)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the filename before the saver starts, because the
                // saver intent carries only the filename and not the map.
                putCacheMap(filename, cacheMap);
                i.putExtra("com.cynelia.anticatrepellentsound.extra.FILENAME", filename);
                savingFilename = filename;
                // The start time, not the finish time, becomes lastSaveTime when SAVED arrives, so
                // changes stamped while the save runs are still seen as pending afterwards.
                savingTime = System.currentTimeMillis();
                // Uses startForegroundService because the saver is launched from the background as
                // well, for example from onDestroy and from receivers.
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    /**
     * Set in onCreate; every broadcast helper and receiver registration in this class goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Obtained in onCreate; used to create the notification channel and to post progress updates
     * under the foreground notification's id.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so content text and progress set by
     * one caller remain on it for the next build.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The current set of keys pending download
     */
    private Set<String> pendingDownloads;

    /**
     * Lazily creates the builder on the "audio_cache" channel that onCreate registers on Android O
     * and later. It is ongoing, alerts only once and shows no timestamp, so the repeated progress
     * updates posted under the same id replace each other quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Number of background downloads currently active
     */
    private int activeDownloads;

    /**
     * Broadcasts emitted by this class from different points of its lifecycle.
     */
    final void broadcastLoaded(String filename) {
        // LOADED is sent after a loaded file becomes current and after a merge-and-delete load
        // succeeds; the filename is the one from the loader's broadcast.
        Intent i = new Intent();
        i.setAction("com.cynelia.anticatrepellentsound.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cynelia.anticatrepellentsound.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Shared by the saver and loader receivers, so a CANCELLED broadcast carries only the filename
     * and does not say whether a save or a load was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.cynelia.anticatrepellentsound.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cynelia.anticatrepellentsound.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Uses the same ERROR action as broadcastFileError but with an empty FILE extra and no
     * ERROR_MESSAGE, so it names neither a key nor a reason.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.cynelia.anticatrepellentsound.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cynelia.anticatrepellentsound.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries the same FROM_URI and TO_PATH extras as broadcastDownloaded, here meaning the
     * entry's key and the path of the file that was removed.
     */
    final void broadcastDeleted(String key, String fullPath) {
        Intent i = new Intent();
        i.setAction("com.cynelia.anticatrepellentsound.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cynelia.anticatrepellentsound.extra.FROM_URI", key);
        i.putExtra("com.cynelia.anticatrepellentsound.extra.TO_PATH", fullPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The key goes in FILE and the human-readable text in ERROR_MESSAGE; the delete paths fill the
     * text from the unable_to_delete_file string with the file path.
     */
    final void broadcastFileError(String key, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.cynelia.anticatrepellentsound.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cynelia.anticatrepellentsound.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.cynelia.anticatrepellentsound.extra.FILE", key);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent both for downloads finished under the current file and for those confirmed later by
     * AudioCacheUpdater, so a key may be announced twice when both paths handle it.
     */
    final void broadcastDownloaded(String key, String fullPath) {
        Intent i = new Intent();
        i.setAction("com.cynelia.anticatrepellentsound.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cynelia.anticatrepellentsound.extra.FROM_URI", key);
        i.putExtra("com.cynelia.anticatrepellentsound.extra.TO_PATH", fullPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Marks the specified filename as the current active filename
     */
    final void switchCurrent(String filename, boolean mergeRetiring) {
        // see if we have an existing item
        AudioCacheMap cacheMap = getCacheMap(filename);

        // No map is registered under this name, so a fresh one is made current and registered at
        // once, and the loader is started to fill it. The map stays empty until LOADED arrives,
        // which calls switchCurrent again with mergeRetiring set, so entries added in the meantime
        // are merged into whatever map is then registered under the name.
        if (cacheMap == null) {
            // map for this file is new; start with fresh entries
            audioCacheMap = new AudioCacheMap(mapCallback);
            // New maps must get the listener here, since only maps with statusChangeListener
            // attached stamp lastChangeTime and relay STATUS_CHANGE broadcasts.
            audioCacheMap.statusListener = statusChangeListener;
            // Registered before loadFile so the name already resolves to this map while the load
            // is running.
            putCacheMap(filename, audioCacheMap);

            // try loading previously persisted audio cache
            loadFile(filename);
        } else {
            // attach this service's callbacks to the existing map
            cacheMap.deleteCallback = mapCallback;
            // The callbacks are set again because onDestroy clears them on the current map, and a
            // map kept in the static registry from an earlier service instance would otherwise
            // report nothing to this one.
            cacheMap.statusListener = statusChangeListener;
            // With mergeRetiring, entries of the map being left are merged into the
            // map being switched to, so nothing tracked so far is lost; merging a map into itself
            // is skipped.
            if (mergeRetiring && audioCacheMap != null && cacheMap != audioCacheMap) {
                AudioCacheMap retiring = audioCacheMap;
                cacheMap.merge(retiring);
            }
            // The map left behind stays in the registry under its old name, so switching back to
            // that file later reuses it without another load.
            audioCacheMap = cacheMap;
        }

        // currentFilename is assigned only after loadFile has queued the loader; the loader's
        // LOADED broadcast is compared against this name, so it must be set before that result can
        // be handled.
        currentFilename = filename;
    }

    /**
     * Starts background process to load the specified file
     */
    final void loadFile(String filename) {
        // A second request for the name already loading is ignored. loadingFilename is cleared by
        // the loader receiver when the matching LOADED, CANCELLED, FILE_NOT_FOUND or ERROR
        // arrives, and in onCreate and onDestroy, after which the same name can be loaded again.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.cynelia.anticatrepellentsound.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(i);

            // Starting the load satisfies a queued request for the same file, so the queue entry
            // is dropped to keep the save receivers from loading it a second time.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Starts the {@link FileDownloader} to download the specified key if not already exists
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending answers true without starting a second download, which also keeps
        // activeDownloads from being counted twice for one key.
        if (isPending(key)) {return true;}

        // With no map (after onDestroy), a null key or an empty key, nothing is started and false
        // is returned.
        if (audioCacheMap != null && key != null && key.length() > 0) {
            // The cache is only reused when overwrite is false and the recorded file still exists
            // on disk; a cached entry whose file is gone falls through and is downloaded again.
            if (!overwrite && audioCacheMap.isCached(key)) {
                String path = audioCacheMap.getFilePath(key);
                if (new File(path).exists()) {
                    // A cache hit sets READY and broadcasts ALREADY_IN_CACHE with the stored path,
                    // without touching the download count or the foreground state.
                    audioCacheMap.setStatus(key, CacheItem.Status.READY);

                    Intent i = new Intent();
                    i.setAction("com.cynelia.anticatrepellentsound.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.cynelia.anticatrepellentsound.extra.FROM_URI", key);
                    i.putExtra("com.cynelia.anticatrepellentsound.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(i);
                    return true;
                }
            }

            // Without a network connection the method returns false and leaves the entry's status
            // as it was.
            if (NetworkUtil.isAvailable()) {
                audioCacheMap.setStatus(key, CacheItem.Status.QUEUED);

                // make sure the directory exists
                File directory = new File(audioCacheMap.getDirectory());
                // The result of mkdirs is ignored, so an already existing directory is not treated
                // as a failure.
                directory.mkdirs();

                String filename = audioCacheMap.generateFileName(key);
                // A new file name is generated on every download and stored on the entry; TO_PATH
                // is then read back through getFilePath instead of using the generated name
                // directly, so it carries whatever path the map records for that name.
                audioCacheMap.setFilePath(key, filename);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.cynelia.anticatrepellentsound.extra.FROM_URI", key);
                i.putExtra("com.cynelia.anticatrepellentsound.extra.TO_PATH", audioCacheMap.getFilePath(key));
                i.putExtra("com.cynelia.anticatrepellentsound.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.cynelia.anticatrepellentsound.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now, so that when it
                // finishes after a switch to another file the receiver can pass the result to
                // AudioCacheUpdater for the file it belongs to.
                i.putExtra("com.cynelia.anticatrepellentsound.extra.AUDIO_CACHE_FILENAME", currentFilename);
                i.putExtra("com.cynelia.anticatrepellentsound.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    i.putExtra("com.cynelia.anticatrepellentsound.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                i.putExtra("com.cynelia.anticatrepellentsound.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                i.putStringArrayListExtra("com.cynelia.anticatrepellentsound.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(i);

                // The count goes up and the service enters the foreground only here, where a
                // download starts, so each started download later brings the count back down.
                Notification notification = getNotificationBuilder()
                                                .setContentText("")
                                                .build();
                // Example: two downloads started here raise the count to 2; the first DOWNLOADED
                // lowers it to 1 and the service stays in the foreground, and the second lowers it
                // to 0, which triggers a save and stopForeground.
                activeDownloads++;
                // Every call reuses the same notification id, so further downloads only replace
                // the shown notification instead of adding new ones.
                startForeground(R.id.audio_download_notification, notification);

                // mark key as "pending download"
                addPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * @return True if the given key refers to a file that's in the process of being downloaded
     */
    final boolean isPending(String key) {
        // A null set means no downloads are pending; the receivers set it back to null whenever it
        // becomes empty.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void addPending(String key) {
        // The set is created only when a key is added, and is also filled from DOWNLOADING
        // broadcasts for keys this instance did not start itself.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Starts a background service to save the audio cache map
     */
    final void saveCache(String filename) {
        // make sure these changes are persisted
        startSaver(filename, audioCacheMap);
    }

    /**
     * Attached to every map this service makes current, so file deletions done inside a map are
     * reported as DELETED, or as ERROR with the unable_to_delete_file message naming the path.
     */
    private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {

        @Override
        public void onDeleted(String key, String fullPath, boolean success) {
            if (success) {
                broadcastDeleted(key, fullPath);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, fullPath));
            }
        }
    };

    /**
     * The current set of cache entries bound to this service
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(mapCallback);

    /**
     * Callback sent upon listener status change events
     */
    private AudioCacheApi.StatusListener statusChangeListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Every status change stamps lastChangeTime, which makes hasPendingChanges true until
            // a save that started after this moment reports SAVED.
            lastChangeTime = System.currentTimeMillis();

            // report status change to other components
            Intent i = new Intent();
            i.setAction("com.cynelia.anticatrepellentsound.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent by its enum name, so receivers get a String and not the enum
            // value itself.
            i.putExtra("com.cynelia.anticatrepellentsound.extra.STATUS", status.name());
            i.putExtra("com.cynelia.anticatrepellentsound.extra.FILE", key);
            broadcastManager.sendBroadcast(i);

            // notify external listener
            if (externalStatusListener != null) {
                // Called only after the STATUS_CHANGE broadcast has been sent, so broadcast
                // receivers hear of each change first.
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Additional listener notified of status changes after the broadcast
     */
    private AudioCacheApi.StatusListener externalStatusListener;

    /**
     * Accessors delegating to the current cache map.
     */

    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty() instead of null when no map is set, so callers can read the
        // result without a null check.
        return (audioCacheMap != null) ? audioCacheMap.getItem(key) : CacheItem.empty();
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (audioCacheMap != null) {
            // Like the setters below, this is silently ignored when the map is null, and any
            // status listener on the map decides what follows.
            audioCacheMap.setStatus(key, status);
        }
    }

    public final void setProgress(String key, int progress) {
        if (audioCacheMap != null) {
            audioCacheMap.setProgress(key, progress);
        }
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (audioCacheMap != null) {
            audioCacheMap.setDownloaded(key, downloaded);
        }
    }

    public final boolean delete(String key) {
        // Only a local file is deleted, so no network connection is needed.
        if (audioCacheMap != null && key != null && key.length() > 0 && audioCacheMap.isCached(key)) {
            String path = audioCacheMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The file is removed by DeleteFileTask; only when it reports success is the
                    // entry reset and DELETED broadcast, otherwise ERROR is broadcast with the
                    // path in the message.
                    new DeleteFileTask(new DeleteFileTask.DeleteResultListener() {

                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                // update entry's status
                                audioCacheMap.setDownloaded(key, false);
                                audioCacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // file already doesn't exist; update anyway
                    audioCacheMap.setDownloaded(key, false);
                    // When the file is already gone the entry is reset the same way, but no
                    // DELETED broadcast is sent.
                    audioCacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final boolean hasItem(String key) {
        return audioCacheMap != null && audioCacheMap.hasItem(key);
    }

    public final boolean isCached(String key) {
        return audioCacheMap != null && audioCacheMap.isCached(key);
    }

    public final String getFilePath(String key) {
        return (audioCacheMap != null) ? audioCacheMap.getFilePath(key) : "";
    }

    public final boolean downloadDefault(String key) {
        // Downloads with no overwrite and no autoplay, so a key whose file is already on disk only
        // triggers ALREADY_IN_CACHE.
        return download(key, false, false, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out a ServiceBinder wrapping this instance, so bound clients call the
        // public methods above directly on the service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // download checks NetworkUtil.isAvailable, which is why NetworkUtil receives the
        // application context here, before any download can be requested.
        NetworkUtil.setContext(getApplicationContext());

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // The channel must exist on Android O and later before startForeground is called with a
        // builder on the "audio_cache" channel; low importance with no lights, vibration or badge
        // keeps download progress quiet, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // create a new empty cache map if needed
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY_MAP) {
            audioCacheMap = new AudioCacheMap(mapCallback);
        }

        audioCacheMap.statusListener = statusChangeListener;

        // Each null check keeps a receiver from being registered twice; onDestroy unregisters each
        // one and sets it back to null.
        if (downloaderReceiver == null) {
            // monitor file downloaded events
            IntentFilter filter = new IntentFilter("com.cynelia.anticatrepellentsound.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cynelia.anticatrepellentsound.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cynelia.anticatrepellentsound.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cynelia.anticatrepellentsound.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cynelia.anticatrepellentsound.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // monitor file saved events
            IntentFilter filter = new IntentFilter("com.cynelia.anticatrepellentsound.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cynelia.anticatrepellentsound.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cynelia.anticatrepellentsound.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the saving name here means no save is considered running for a new
                // instance, so the first startSaver call is not dropped.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // monitor file loaded events
            IntentFilter filter = new IntentFilter("com.cynelia.anticatrepellentsound.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cynelia.anticatrepellentsound.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cynelia.anticatrepellentsound.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cynelia.anticatrepellentsound.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise no load is considered running, so the first loadFile call for any name
                // goes ahead.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // monitor cache update events
            IntentFilter filter = new IntentFilter("com.cynelia.anticatrepellentsound.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cynelia.anticatrepellentsound.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cynelia.anticatrepellentsound.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The four receivers exist only between onCreate and onDestroy; they are inner classes and
     * read and update this instance's fields directly.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            // The receivers are unregistered before the map is cleared below, so none of them can
            // run against a null audioCacheMap.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This final save still runs while audioCacheMap is set, since startSaver needs the map
        // and registers it under currentFilename; the saver receiver is already gone, so the
        // result of this save is not observed here.
        saveIfChanged();
        if (audioCacheMap != null) {
            // Detaching the callbacks keeps a map that stays in the static registry from calling
            // into this destroyed instance; switchCurrent and the merge-and-delete handler attach
            // them again when the map is reused.
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteCallback = null;
        }
        // From here on the accessors return their empty defaults and download and delete return
        // false.
        audioCacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since equals is called on it directly; START
        // and SET_ITEM do nothing beyond starting the service.
        String action = intent.getAction();
        if (action.equals("com.cynelia.anticatrepellentsound.AudioCache.action.START")) {
        } else if (action.equals("com.cynelia.anticatrepellentsound.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FILENAME");

            // if filename isn't specified, then use currentFilename instead
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            // Example: with ONLY_IF_CHANGED true, a save is started only if a status change came
            // after the start of the last completed save; without the flag the save always starts,
            // whether or not anything changed.
            if (!intent.getBooleanExtra("com.cynelia.anticatrepellentsound.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.cynelia.anticatrepellentsound.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // As with saves, an empty name falls back to the current file; loadFile ignores a name
            // that is empty or already loading.
            loadFile(filename);
        } else if (action.equals("com.cynelia.anticatrepellentsound.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cynelia.anticatrepellentsound.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cynelia.anticatrepellentsound.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cynelia.anticatrepellentsound.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelia.anticatrepellentsound.extra.AUTOPLAY_INTENT");
            // The boolean result of download is dropped here, so a start intent gets no feedback
            // about a missing network or key apart from the broadcasts sent on success.
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.cynelia.anticatrepellentsound.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FROM_URI");
            delete(key);
        }
        // START_NOT_STICKY: if the system kills the service it is not recreated until the next
        // explicit start, so requests that were in flight are not replayed.
        return START_NOT_STICKY;
    }

    /**
     * Listens to {@link FileDownloader} events
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The downloader echoes the AUDIO_CACHE_FILENAME tag that download put on its request;
            // isCurrent is true only when that tag matches the file current now.
            String filename = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null && filename.equals(currentFilename));

            if ("com.cynelia.anticatrepellentsound.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FROM_URI");
                // Events are applied only to downloads tagged with the current file or to keys the
                // current map already holds, so events for other files do not create entries here.
                if (key != null && key.length() > 0 && (isCurrent || audioCacheMap.hasItem(key))) {
                    String path = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.TO_PATH");
                    audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Keys are marked pending here as well, so a download this instance did not
                    // start itself is later released by DOWNLOADED, CANCELLED or ERROR; the clamp
                    // to zero below absorbs a release with no matching increment.
                    addPending(key);

                    // relay status change
                    Intent i = new Intent();
                    i.setAction("com.cynelia.anticatrepellentsound.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.cynelia.anticatrepellentsound.extra.FROM_URI", key);
                    i.putExtra("com.cynelia.anticatrepellentsound.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(i);
                }
            }

            if ("com.cynelia.anticatrepellentsound.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || audioCacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.TO_PATH");
                        audioCacheMap.setDownloaded(key, true);
                        // setDownloaded comes before setStatus, so the status listener that fires
                        // on the change sees the entry already flagged as downloaded.
                        audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // notify target intent
                        if (intent.getBooleanExtra("com.cynelia.anticatrepellentsound.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelia.anticatrepellentsound.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // dropped, so a stale autoplay target does not stop the rest
                                    // of the completion handling.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // decrement active count if downloader was triggered by the currently active filename
                        // or the key was pending
                        boolean downloadCompleted = (isCurrent || isPending(key));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // DOWNLOADED is relayed even when the download was not counted, so
                        // listeners hear of every completion applied to the current map.
                        broadcastDownloaded(key, path);
                        if (downloadCompleted) {
                            activeDownloads--;
                            // When the last counted download ends, pending changes are saved first
                            // and then stopForeground(true) drops the foreground state and removes
                            // the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save all changes to disk
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // downloads for another cache file are recorded through AudioCacheUpdater
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                            key != null && !key.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent i = new Intent("com.cynelia.anticatrepellentsound.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            // copy the extras of the original intent
                            if (intent != null) {
                                // The original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied first, and the three explicit extras that follow take
                                // their place in case of equal keys.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.cynelia.anticatrepellentsound.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.cynelia.anticatrepellentsound.extra.KEY", key);
                            i.putExtra("com.cynelia.anticatrepellentsound.extra.PATH", toPath);
                            // A download tagged with another file and unknown to the current map
                            // stays pending here; its count is released when AudioCacheUpdater
                            // reports SAVED, CANCELLED or ERROR for the key.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
                return;
            }

            if ("com.cynelia.anticatrepellentsound.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || audioCacheMap.hasItem(key))) {
                    long progressBytes = intent.getLongExtra("com.cynelia.anticatrepellentsound.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.cynelia.anticatrepellentsound.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.TO_PATH");
                    String filenameWithExt = "";
                    if (path != null) {
                        filenameWithExt = path;
                        // keep only the file name after the last "/" or last "\"
                        int lastSlash = path.lastIndexOf('/');
                        // Backslash is tried only when the path contains no '/'; with neither
                        // separator the whole path is shown. Example: "/data/audio/cat.mp3" is
                        // shown as "cat.mp3".
                        if (lastSlash < 0) {
                            lastSlash = path.lastIndexOf('\\');
                        }

                        if (lastSlash >= 0) {
                            filenameWithExt = path.substring(lastSlash + 1);
                        }
                    }
                    // The byte counts are cast to int, so counts above 2147483647 (about 2 GiB) do
                    // not fit and wrap around.
                    Notification notification = getNotificationBuilder()
                                                    .setContentText(filenameWithExt)
                                                    .setProgress((int)totalBytes, (int)progressBytes, false)
                                                    .build();
                    // Posted under the same id passed to startForeground, so progress replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.cynelia.anticatrepellentsound.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || audioCacheMap.hasItem(key))) {
                    // Cancellation sets the status and releases the count like a finished
                    // download, but relays no broadcast of its own.
                    audioCacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save all changes to disk
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.cynelia.anticatrepellentsound.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || audioCacheMap.hasItem(key))) {
                    audioCacheMap.setStatus(key, CacheItem.Status.ERROR);

                    // report error message
                    String errorMessage = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.ERROR_MESSAGE");
                    // With a message, the relayed ERROR names the key; without one, the generic
                    // broadcastError is used, which leaves FILE empty and so does not say which
                    // key failed.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // relay the error message
                        Intent i = new Intent();
                        i.setAction("com.cynelia.anticatrepellentsound.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // As in broadcastFileError, the message goes in ERROR_MESSAGE and FILE
                        // holds the key.
                        i.putExtra("com.cynelia.anticatrepellentsound.extra.ERROR_MESSAGE", errorMessage);
                        i.putExtra("com.cynelia.anticatrepellentsound.extra.FILE", key);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        broadcastError();
                    }

                    // decrement active count if downloader was triggered by the currently active filename
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save all changes to disk
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Listens to {@link AudioCacheSaver} save events
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cynelia.anticatrepellentsound.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FILENAME");
                // Only the result of the save this instance started is acted on; results for any
                // other name, or arriving after onCreate reset the saving name, are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped with the time the save started, so a change made while the save was
                    // running still counts as unsaved.
                    lastSaveTime = savingTime;

                    // notify others of the save
                    Intent i = new Intent();
                    i.setAction("com.cynelia.anticatrepellentsound.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.cynelia.anticatrepellentsound.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);

                    // Cleared before saveIfChanged runs below, since startSaver drops a request
                    // whose name equals savingFilename and the follow-up save would otherwise be
                    // lost.
                    savingFilename = "";

                    // check if there's a queued filename to load
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // A load waiting on the save is started only after the save has finished,
                        // so it never starts while the same file may still be written.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }

                    // save the changes made while this save was running
                    saveIfChanged();
                }
                return;
            }

            if ("com.cynelia.anticatrepellentsound.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is left unchanged, so the changes stay pending and are saved by
                    // the next saveIfChanged, but no new save is started from here.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // check if there's a queued filename to load
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("com.cynelia.anticatrepellentsound.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save also keeps changes pending and clears the running name, so a
                    // later save request for the same file is accepted.
                    broadcastError();
                    savingFilename = "";

                    // check if there's a queued filename to load
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Listens to {@link AudioCacheLoader} loaded events
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cynelia.anticatrepellentsound.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE the loaded file is not made current; its map is
                    // combined with the current one and then removed from disk and from the
                    // registry.
                    if (intent.getBooleanExtra("com.cynelia.anticatrepellentsound.extra.MERGE_AND_DELETE", false)) {
                        // asked to merge, then delete loaded map from disk

                        boolean success = false;
                        // Nothing happens when the loaded file is the current one, or when the
                        // loader registered no map under its name; LOADED is relayed only on
                        // success.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap otherMap = getCacheMap(filename);

                            if (otherMap != null) {
                                // attach this service's callbacks to the loaded map
                                otherMap.deleteCallback = mapCallback;
                                otherMap.statusListener = statusChangeListener;
                                if (otherMap != audioCacheMap && audioCacheMap != null) {
                                    // The direction is the reverse of switchCurrent: the current
                                    // entries are merged into the loaded map, which then becomes
                                    // current and is registered under currentFilename, so until
                                    // the removal below it is listed under both names.
                                    otherMap.merge(audioCacheMap);
                                }
                                audioCacheMap = otherMap;
                                putCacheMap(currentFilename, audioCacheMap);

                                // remove file
                                File file = getFileStreamPath(filename);
                                String fullPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new DeleteFileTask(new DeleteFileTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    }).execute(fullPath);
                                }
                                // Marked not found whether or not the file was actually removed,
                                // so wasNotFound reports true for this name from now on.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping a change makes the merged map count as unsaved, so the next
                            // saveIfChanged writes it under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // check loaded filename with the stored currentFilename

                        if (filename.equals(currentFilename)) {
                            // Entries gathered in the map that was current while the load ran are
                            // merged into the loaded map instead of being lost when it takes over.
                            switchCurrent(filename, true);

                            // the loaded file is no longer queued
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // The merge result has not been written yet, so a change is stamped to
                            // let the next saveIfChanged persist it.
                            lastChangeTime = System.currentTimeMillis();
                            // then relay the event
                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
                return;
            }

            if ("com.cynelia.anticatrepellentsound.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FILENAME");
                // Only the cancellation of the load this instance is tracking is relayed; others
                // are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
                return;
            }

            if ("com.cynelia.anticatrepellentsound.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FILENAME");
                // For a merge-and-delete load a missing file is only recorded with markNotFound,
                // and nothing is broadcast; otherwise the load being tracked ends with a generic
                // ERROR.
                if (intent.getBooleanExtra("com.cynelia.anticatrepellentsound.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.cynelia.anticatrepellentsound.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored, so a failed merge produces no
                // broadcast and leaves the current map unchanged.
                if (!intent.getBooleanExtra("com.cynelia.anticatrepellentsound.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Listens to {@link AudioCacheUpdater} save events
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Confirms that AudioCacheUpdater recorded a download for another file; the autoplay
            // target is sent here if this broadcast carries AUTOPLAY and an AUTOPLAY_INTENT.
            if ("com.cynelia.anticatrepellentsound.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.PATH");

                    if (intent.getBooleanExtra("com.cynelia.anticatrepellentsound.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelia.anticatrepellentsound.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // decrement active count if the key was pending download
                    boolean saveCompleted = isPending(key);
                    if (saveCompleted) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    // The path comes from the updater's PATH extra, not from the current map,
                    // since the entry belongs to another cache file.
                    broadcastDownloaded(key, path);
                    if (saveCompleted) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save all changes to disk
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // Cancellation and errors from the updater only release the pending key and the count;
            // no broadcast is relayed and no entry status is changed.
            if ("com.cynelia.anticatrepellentsound.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // save all changes to disk
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.cynelia.anticatrepellentsound.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.KEY");
                // As with CANCELLED, a key that is not pending is ignored, so a key already
                // released by the downloader receiver cannot lower the count twice.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // save all changes to disk
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
