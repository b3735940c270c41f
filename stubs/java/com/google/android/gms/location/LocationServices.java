/*
 * Stand-in for Google Play services' fused location (not the real library): it needs the Google
 * Play services app on a device, which no machine here has. It takes its fixes from the platform
 * LocationManager and hands its results as real Tasks. Only the members that the app calls are here.
 */
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
