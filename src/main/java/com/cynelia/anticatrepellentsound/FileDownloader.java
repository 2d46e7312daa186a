/*
 * Downloads FROM_URI over HTTP into TO_PATH on the IntentService worker thread and reports each
 * stage as a local broadcast. Every broadcast carries the start intent's extras, so receivers can
 * match it to their request. Before any bytes are written, a non-200 response or an unacceptable
 * MIME type becomes an ERROR. Once the body is copied, the result is DOWNLOADED, or CANCELLED if
 * the service was destroyed mid-copy. The destroyed flag is the only state shared between
 * onDestroy and the running download.
 */
package com.cynelia.anticatrepellentsound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, broadcasting DOWNLOADING, PROGRESS, then DOWNLOADED,
 * ERROR or CANCELLED, each with the start intent's extras.
 */
public class FileDownloader extends IntentService {
    // set once the service is destroyed; a running download stops at its next read
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The start extras go in first, so a key in extras replaces a start extra of the same name.
     */
    private void broadcast(Intent startIntent, String state, Intent extras) {
        Intent i = new Intent("com.cynelia.anticatrepellentsound.FileDownloader.broadcast." + state);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(startIntent);
        if (extras != null) {
            i.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.FROM_URI");
        File to = new File(intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.TO_PATH"));
        String accept = intent.getStringExtra("com.cynelia.anticatrepellentsound.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cynelia.anticatrepellentsound.extra.UNACCEPTABLE_MIME_TYPES");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            // The Accept header is sent only when the caller supplies one.
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code other than 200, including other 2xx codes, ends in ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            // Parameters after the first ";" are dropped, so "audio/mpeg; charset=x" is checked as
            // "audio/mpeg". A missing type becomes "".
            String mimeType = (type != null) ? type.split(";")[0].trim() : "";
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException(getString(R.string.unacceptable_type, mimeType));
            }
            // getContentLength returns -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            // DOWNLOADING is sent only after the status and type checks pass.
            broadcast(intent, "DOWNLOADING", null);

            long received = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // The flag is checked after each read, so the chunk just read is not written.
                    if (destroyed) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    // One PROGRESS broadcast goes out per read of up to 8192 bytes, with the
                    // running total. For example, 20000 bytes read in 8192-byte chunks gives
                    // totals 8192, 16384 and 20000.
                    Intent progress = new Intent();
                    progress.putExtra("com.cynelia.anticatrepellentsound.extra.PROGRESS_BYTES", received);
                    progress.putExtra("com.cynelia.anticatrepellentsound.extra.TOTAL_BYTES", total);
                    broadcast(intent, "PROGRESS", progress);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // A cancelled download leaves no partial file.
                to.delete();
                broadcast(intent, "CANCELLED", null);
            } else {
                broadcast(intent, "DOWNLOADED", null);
            }
        } catch (IOException e) {
            // This runs even when the error happened before the file was opened; delete then
            // returns false and nothing else changes.
            to.delete();
            Intent error = new Intent();
            // The message combines the URL with the exception's text for the receiver to show.
            error.putExtra("com.cynelia.anticatrepellentsound.extra.ERROR_MESSAGE",
                    getString(R.string.download_error, from, e.getMessage()));
            broadcast(intent, "ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The copy loop sees this at its next read and breaks out as a cancellation.
        destroyed = true;
        super.onDestroy();
    }
}
