/*
 * Adapts a POI for the map clustering library, giving it a position built from its latitude and
 * longitude and no title or snippet.
 */
package org.fenvotra.finder;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

class POIClusterItem extends POI implements ClusterItem {

    POIClusterItem(int id, String name, double latitude, double longitude, String address, String address2, String phone, boolean saved) {
        // Only the name, street lines, phone, coordinates and saved flag are kept; city, state,
        // postcode and country are null.
        super(id, name, address, address2, null, null, null, null, phone, latitude, longitude, saved, false);
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }
}
