/*
 * Stand-in for Google Play services' maps (not the real library); see model/LatLng.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera change, worked out from the camera before it and the map view's size in pixels. */
public final class CameraUpdate {
    interface Change {
        CameraPosition apply(CameraPosition camera, int width, int height, float density);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
