/*
 * Stand-in for Google Play services' fused location (not the real library): it needs the Google
 * Play services app on a device, which no machine here has. It takes its fixes from the platform
 * LocationManager and hands its results as real Tasks. Only the members that the app calls are here.
 */
package com.google.android.gms.location;

/** How often and how precisely the app wants fixes. */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000;
    long fastestInterval = 600000;
    int priority = 102;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
