/*
 * Holds one entry for the location list: a display title, its zip code and its map coordinates.
 */
package org.fenvotra.finder;

import com.google.android.gms.maps.model.LatLng;

class MyLocation {
	public final String title;
	public final String zipcode;
	public final LatLng  position;



	public MyLocation(final String ptitle,final String pzipcode, final LatLng pposition) {
		title = ptitle;
		zipcode = pzipcode;
		position = pposition;
	}
}
