/*
 * Stand-in for Google Play services' maps (not the real library); see LatLng.
 */
package com.google.android.gms.maps.model;

/** The part of the earth that the map view shows. */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
