/*
 * Stand-in for Google Play services' maps (not the real library); see model/LatLng.
 */
package com.google.android.gms.maps;

import android.content.Context;

/** The stand-in draws its maps itself, so there is nothing to load: it always succeeds (0). */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
