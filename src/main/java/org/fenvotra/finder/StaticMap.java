package org.fenvotra.finder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Fetches the small map image shown on the center details screen.
 */
public class StaticMap {

    /**
     * PNG bytes of a width x height map centered on lat/lon, or null on failure.
     */
    public static byte[] getStaticMap(String lat, String lon, String width, String height, String zoom) {
        try {
            String path = "/staticmap?lat=" + URLEncoder.encode(lat, "UTF-8")
                    + "&lng=" + URLEncoder.encode(lon, "UTF-8")
                    + "&width=" + URLEncoder.encode(width, "UTF-8")
                    + "&height=" + URLEncoder.encode(height, "UTF-8")
                    + "&zoom=" + URLEncoder.encode(zoom, "UTF-8");
            byte[] bytes = RemoteAPI.getBytes(path);
            return bytes != null && bytes.length > 0 ? bytes : null;
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }
}
