/*
 * Stand-in for Google Play services' fused location (not the real library): it needs the Google
 * Play services app on a device, which no machine here has. It takes its fixes from the platform
 * LocationManager and hands its results as real Tasks. Only the members that the app calls are here.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** The requests whose settings are to be checked. */
public final class LocationSettingsRequest {
    final List<LocationRequest> requests;

    LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = requests;
    }

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(requests);
        }
    }
}
