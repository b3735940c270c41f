/*
 * A stand-in for the app's server, NOT the real server. It answers the requests the app makes
 * (centers, search, details, events, departments, messages, static map) from a local JSON data
 * file, for tests and for running the app by hand. Bound to 127.0.0.1 only.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the centers and places of the data file named by the system property "stub.data"
 * (default stubs/server-data.json, relative to the working directory).
 */
public class ApiServer {

    private static final String[] DETAIL_KEYS = {"Id", "Institution", "Address", "Address2", "City",
            "State", "Country", "PostCode", "Phone", "TimeZone", "WebAddress", "DonateLink", "Personnel",
            "Services", "Campuses", "_Departments", "Lat", "Long"};
    private static final String[] DEPARTMENT_KEYS = {"Id", "Institution", "Address", "Address2", "City",
            "State", "Country", "Phone", "WebAddress", "DonateLink"};

    /** The messages received by POST /api/messages, in order. */
    public final List<Map<String, Object>> messages = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final List<Map<String, Object>> centers;
    private final List<Map<String, Object>> places;

    private ApiServer(HttpServer server, Map<String, Object> data) {
        this.server = server;
        this.centers = list(data.get("Centers"));
        this.places = list(data.get("Places"));
    }

    /** Loads the data file and starts serving; port 0 picks any free port. */
    @SuppressWarnings("unchecked")
    public static ApiServer start(int port) {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        String file = System.getProperty("stub.data", "");
        if (file.isEmpty()) {
            file = "stubs/server-data.json";
        }
        try {
            Map<String, Object> data = (Map<String, Object>) new JsonSlurper().parse(new File(file), "UTF-8");
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ApiServer api = new ApiServer(http, data);
            http.createContext("/", api::handle);
            http.start();
            return api;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] p = path.split("/");   // "/api/centers/101/events" -> "", api, centers, 101, events
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            boolean get = "GET".equals(ex.getRequestMethod());
            boolean api = p.length > 3 && p[1].equals("api");

            if (get && path.equals("/api/centers")) {
                json(ex, 200, updatedCenters(Long.parseLong(q.getOrDefault("since", "0")), q.getOrDefault("fields", "").split(",")));
            } else if (get && path.equals("/api/search")) {
                json(ex, 200, search(q.getOrDefault("q", "")));
            } else if (get && api && p.length == 4 && p[2].equals("centers")) {
                Map<String, Object> c = find(centers, p[3]);
                reply(ex, c == null ? null : details(c));
            } else if (get && api && p.length == 5 && p[2].equals("centers") && p[4].equals("events")) {
                Map<String, Object> c = find(centers, p[3]);
                List<Map<String, Object>> events = c == null ? null : list(c.get("Events"));
                reply(ex, events == null || events.isEmpty() ? null : events);
            } else if (get && api && p.length == 4 && p[2].equals("departments")) {
                Map<String, Object> d = null;
                for (Map<String, Object> c : centers) {
                    if (d == null) {
                        d = find(list(c.get("_Departments")), p[3]);
                    }
                }
                reply(ex, d == null ? null : pick(d, "Id", "Personnel", "Services"));
            } else if (path.equals("/api/messages") && "POST".equals(ex.getRequestMethod())) {
                message(ex);
            } else if (get && path.equals("/staticmap")) {
                staticMap(ex, q);
            } else {
                json(ex, 404, Collections.singletonMap("Error", "Not found"));
            }
        } catch (IllegalArgumentException e) {
            json(ex, 400, Collections.singletonMap("Error", "Bad request: " + e.getMessage()));
        } finally {
            ex.close();
        }
    }

    /** Centers whose LastUpdatedGMT, in whole seconds, is after since. */
    private List<Map<String, Object>> updatedCenters(long since, String[] fields) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> c : centers) {
            if (millis(c.get("LastUpdatedGMT")) / 1000 > since) {
                Map<String, Object> item = pick(c, "Id", "Institution", "HideAddress", "LastUpdatedGMT");
                item.put("HideAddress", Integer.valueOf(1).equals(c.get("HideAddress")) ? 1 : 0);
                item.putAll(pick(c, fields));
                result.add(item);
            }
        }
        return result;
    }

    private Map<String, Object> search(String text) {
        String s = text.trim().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> locations = new ArrayList<>(), found = new ArrayList<>();
        if (!s.isEmpty()) {
            for (Map<String, Object> place : places) {
                if (contains(place.get("Title"), s) || contains(place.get("Zipcode"), s)) {
                    locations.add(pick(place, "Title", "Zipcode", "Lat", "Long"));
                }
            }
            for (Map<String, Object> c : centers) {
                if (contains(c.get("Institution"), s) || contains(c.get("City"), s)) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("Id", c.get("Id"));
                    item.put("Name", c.get("Institution"));
                    item.put("Location", c.get("City") + ", " + c.get("State"));
                    item.put("Lat", c.get("Lat"));
                    item.put("Long", c.get("Long"));
                    found.add(item);
                }
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("Locations", locations);
        result.put("Centers", found);
        return result;
    }

    private Map<String, Object> details(Map<String, Object> c) {
        Map<String, Object> result = pick(c, DETAIL_KEYS);
        if (c.containsKey("_Departments")) {
            List<Map<String, Object>> departments = new ArrayList<>();
            for (Map<String, Object> d : list(c.get("_Departments"))) {
                departments.add(pick(d, DEPARTMENT_KEYS));
            }
            result.put("_Departments", departments);
        }
        return result;
    }

    private void message(HttpExchange ex) throws IOException {
        Object body;
        try {
            body = new JsonSlurper().parse(ex.getRequestBody(), "UTF-8");
        } catch (RuntimeException e) {
            body = null;
        }
        if (!(body instanceof Map)) {
            throw new IllegalArgumentException("JSON object expected");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) body).entrySet()) {
            m.put(String.valueOf(e.getKey()), e.getValue());
        }
        for (String key : new String[]{"CenterId", "Email", "Message"}) {
            if (m.get(key) == null || m.get(key).toString().trim().isEmpty()) {
                throw new IllegalArgumentException(key + " is required");
            }
        }
        messages.add(m);
        json(ex, 200, Collections.singletonMap("Sent", true));
    }

    /** A plain light background with a solid red pin at the center. */
    private void staticMap(HttpExchange ex, Map<String, String> q) throws IOException {
        double lat = Double.parseDouble(required(q, "lat"));
        double lng = Double.parseDouble(required(q, "lng"));
        double zoom = Double.parseDouble(required(q, "zoom"));
        int w = Integer.parseInt(required(q, "width"));
        int h = Integer.parseInt(required(q, "height"));
        if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180 && zoom >= 0 && zoom <= 22
                && w > 0 && h > 0 && w <= 4096 && h <= 4096)) {
            throw new IllegalArgumentException("parameter out of range");
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xEE, 0xEB, 0xE3));
        g.fillRect(0, 0, w, h);
        int r = Math.max(2, Math.min(w, h) / 16);
        g.setColor(new Color(0xD9, 0x30, 0x25));
        g.fillOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r);
        g.setColor(Color.WHITE);
        g.fillOval(w / 2 - r / 3, h / 2 - r / 3, 2 * (r / 3), 2 * (r / 3));
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static void reply(HttpExchange ex, Object found) throws IOException {
        if (found == null) {
            json(ex, 404, Collections.singletonMap("Error", "Not found"));
        } else {
            json(ex, 200, found);
        }
    }

    private static void json(HttpExchange ex, int code, Object value) throws IOException {
        send(ex, code, "application/json; charset=utf-8", JsonOutput.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String key = i < 0 ? pair : pair.substring(0, i);
                result.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static String required(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }

    /** The keys of src that are present, in the order given. */
    private static Map<String, Object> pick(Map<String, Object> src, String... keys) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : keys) {
            if (src.containsKey(key)) {
                result.put(key, src.get(key));
            }
        }
        return result;
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String id) {
        for (Map<String, Object> item : items) {
            if (String.valueOf(item.get("Id")).equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** "/Date(1700000000000)/" -> 1700000000000. */
    private static long millis(Object date) {
        return Long.parseLong(String.valueOf(date).replaceAll("^/Date\\((-?\\d+).*$", "$1"));
    }

    private static boolean contains(Object value, String lowerText) {
        return value != null && value.toString().toLowerCase(Locale.ROOT).contains(lowerText);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return value instanceof List ? (List<Map<String, Object>>) value : Collections.emptyList();
    }
}
