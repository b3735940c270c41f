package org.fenvotra.finder;

import android.util.Log;

import groovy.json.JsonSlurper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * The API requests of the app. Answers are parsed with JsonSlurper, so objects come back as
 * LazyMap and arrays as ArrayList.
 */
public class RemoteSearch {

    private static final String LOG_TAG = "TEST/RemoteSearch";

    /**
     * Centers changed after since (in seconds), each with Id, Institution, HideAddress,
     * LastUpdatedGMT and the given fields. Never null: an empty list when the request fails.
     */
    public static ArrayList<Object> getAllCenters(String since, String[] fields) {
        StringBuilder path = new StringBuilder("/api/centers?since=").append(encode(since)).append("&fields=");
        for (int i = 0; i < fields.length; i++) {
            path.append(i > 0 ? "," : "").append(encode(fields[i]));
        }
        ArrayList<Object> list = asList(parse(RemoteAPI.get(path.toString())));
        return list != null ? list : new ArrayList<>();
    }

    /**
     * The center's details as JSON text, or null.
     */
    public static String getDetailsJSON(String id) {
        return RemoteAPI.get("/api/centers/" + encode(id));
    }

    /**
     * The center's details, or null when the server has nothing for this id.
     */
    public static Map<String, Object> getCenterDetails(String id) {
        return asMap(parse(getDetailsJSON(id)));
    }

    /**
     * Returns {searchId, places, centers}, or null when there is no answer.
     */
    public static Object[] getLocationsAndCenters(String query, String searchId) {
        Map<String, Object> result = asMap(parse(RemoteAPI.get("/api/search?q=" + encode(query))));
        if (result == null) {
            return null;
        }
        ArrayList<Object> locations = asList(result.get("Locations"));
        ArrayList<Object> centers = asList(result.get("Centers"));
        return new Object[]{searchId,
                locations != null ? locations : new ArrayList<>(),
                centers != null ? centers : new ArrayList<>()};
    }

    /**
     * The center's events, or null when it has none.
     */
    public static ArrayList<Object> getEvents(String id) {
        ArrayList<Object> events = asList(parse(RemoteAPI.get("/api/centers/" + encode(id) + "/events")));
        return events != null && events.size() > 0 ? events : null;
    }

    /**
     * Id, Personnel and Services of a department, or null.
     */
    public static Map<String, Object> getDepartmentDetails(String id) {
        return asMap(parse(RemoteAPI.get("/api/departments/" + encode(id))));
    }

    private static Object parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JsonSlurper().parseText(json);
        } catch (RuntimeException ex) {
            Log.w(LOG_TAG, "parse error: " + ex.toString());
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Object> asList(Object o) {
        return o instanceof ArrayList ? (ArrayList<Object>) o : null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s != null ? s : "", "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
