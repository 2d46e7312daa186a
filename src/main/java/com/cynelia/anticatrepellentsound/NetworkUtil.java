package com.cynelia.anticatrepellentsound;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up.
 */
final class NetworkUtil {
    /**
     * This must be set through setContext before isAvailable, which otherwise throws
     * NullPointerException.
     */
    private static Context context;

    private NetworkUtil() {
    }

    /**
     * Hands over the application context that isAvailable asks through
     */
    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
