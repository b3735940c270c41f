package org.fenvotra.finder;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Small helpers shared by the activities and adapters.
 */
public class Utils {

    private static final float METERS_PER_MILE = 1609.344f;

    /**
     * Converts a distance in meters to statute miles.
     */
    public static float meters2miles(float meters) {
        return meters / METERS_PER_MILE;
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isNetworkConnected(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
