/*
 * Stand-in for Google Play services' maps (not the real library); see model/LatLng.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((camera, width, height, density) -> position);
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate((camera, width, height, density) -> new CameraPosition(target, camera.zoom, 0, 0));
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate((camera, width, height, density) -> new CameraPosition(target, zoom, 0, 0));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((camera, width, height, density) -> new CameraPosition(camera.target, zoom, 0, 0));
    }

    /** Fits the bounds into the map view; as on a device, this throws before the view's layout. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((camera, width, height, density) -> {
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            return fit(bounds, width, height, padding, density);
        });
    }

    /** Fits the bounds into a map of the given size, whatever the view's. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate((camera, viewWidth, viewHeight, density) -> fit(bounds, width, height, padding, density));
    }

    /** The largest zoom whose Web Mercator view of width x height, less padding, holds bounds. */
    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double scale = Math.min(Math.max(width - 2 * padding, 1) / (east - west),
                Math.max(height - 2 * padding, 1) / (south - north));
        float zoom = (float) (Math.log(scale / (Projection.TILE_SIZE * density)) / Math.log(2));
        return new CameraPosition(Projection.latLng((west + east) / 2, (north + south) / 2), zoom, 0, 0);
    }
}
