package com.cynelia.anticatrepellentsound;

/**
 * State of one entry of the audio cache: where its file goes, how far it got and whether it is
 * downloaded.
 */
public final class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Writes are seen across threads, but the fields are not updated together as one.
     */
    volatile Status status = Status.READY;
    /**
     * This is never null by default, so save can write it.
     */
    volatile String filePath = "";
    volatile int progress;
    volatile boolean downloaded;

    /**
     * @return A new entry with nothing cached
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
