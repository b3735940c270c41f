/*
 * Stand-in for Google Play services' fused location (not the real library): it needs the Google
 * Play services app on a device, which no machine here has. It takes its fixes from the platform
 * LocationManager and hands its results as real Tasks. Only the members that the app calls are here.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/** The fixes handed to a LocationCallback, oldest first. */
public final class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
