package com.renvanor.avc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers network questions for code that has no Context at hand. init gives it the application
 * context; before that nothing can be checked and the network counts as available.
 */
final class NetworkStateHelper {
    private static Context appContext;

    private NetworkStateHelper() {
    }

    static void init(Context context) {
        // The application context, so the static field holds no activity.
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager getManager() {
        return appContext != null
                ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    static boolean isAvailable() {
        ConnectivityManager manager = getManager();
        if (manager == null) {
            // Without init the network counts as available.
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isUnmetered() {
        ConnectivityManager manager = getManager();
        // Unlike isAvailable, this is false before init and without a connection.
        return manager != null && isAvailable() && !manager.isActiveNetworkMetered();
    }
}
