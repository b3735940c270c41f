/*
 * Center is a POI built from an id, name, location text and coordinates, with every other POI
 * field left null.
 */
package org.fenvotra.finder;

class Center extends POI {
    public final String location;
    public Center(int id, String name, String location,
                  double latitude, double longitude){
        super(id, name, null, null, null, null, null, null, null, latitude, longitude, false, false);
        this.location = location;
    }
}
