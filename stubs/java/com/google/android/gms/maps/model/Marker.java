/*
 * Stand-in for Google Play services' maps (not the real library); see LatLng.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

/** A marker on the map; GoogleMap.addMarker makes it, remove takes it off. */
public final class Marker {
    private final List<Marker> owner;
    private final View view;
    private final String title;
    private final String snippet;
    private LatLng position;
    private BitmapDescriptor icon;

    /** Stand-in internals: made by GoogleMap.addMarker, kept in owner and drawn by view. */
    public Marker(MarkerOptions options, List<Marker> owner, View view) {
        this.owner = owner;
        this.view = view;
        title = options.getTitle();
        snippet = options.getSnippet();
        position = options.getPosition();
        icon = options.getIcon();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.invalidate();
    }

    /** Stand-in internals: the image that the map view draws, null for the default one. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        view.invalidate();
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }
}
