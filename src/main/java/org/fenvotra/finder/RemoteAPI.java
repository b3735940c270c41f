package org.fenvotra.finder;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP requests to the API server. Every method returns null on failure and logs why.
 */
public class RemoteAPI {

    private static final String LOG_TAG = "TEST/RemoteAPI";
    private static final int TIMEOUT = 15 * 1000;

    /**
     * The system property "api.host" when set, else BuildConfig.API_HOST.
     */
    public static String host() {
        String host = System.getProperty("api.host");
        return host != null && !host.isEmpty() ? host : BuildConfig.API_HOST;
    }

    /**
     * Returns the body of a 200 answer as text, or null.
     */
    public static String get(String pathAndQuery) {
        byte[] body = request("GET", pathAndQuery, null);
        return body != null ? new String(body, StandardCharsets.UTF_8) : null;
    }

    /**
     * Returns the body of a 200 answer as bytes, or null.
     */
    public static byte[] getBytes(String pathAndQuery) {
        return request("GET", pathAndQuery, null);
    }

    /**
     * POSTs a JSON body. Returns the answer's body on any 2xx, or null.
     */
    public static String post(String path, String json) {
        byte[] body = request("POST", path, json.getBytes(StandardCharsets.UTF_8));
        return body != null ? new String(body, StandardCharsets.UTF_8) : null;
    }

    /**
     * "/Date(1500000000123)/" gives 1500000000123 (ms). A "+0000" or "-0500" after the digits is
     * ignored. Returns 0 when the text cannot be parsed.
     */
    public static long parseDate(String s) {
        if (s == null) {
            return 0;
        }
        s = s.trim();
        if (!s.startsWith("/Date(") || !s.endsWith(")/")) {
            return 0;
        }
        String inner = s.substring(6, s.length() - 2);
        int end = inner.startsWith("-") ? 1 : 0;
        while (end < inner.length() && Character.isDigit(inner.charAt(end))) {
            end++;
        }
        String rest = inner.substring(end);
        if (!rest.isEmpty() && !rest.matches("[+-]\\d{4}")) {
            return 0;
        }
        try {
            return Long.parseLong(inner.substring(0, end));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * GET when body is null, else POST with a JSON body. A GET must answer 200, a POST any 2xx.
     */
    private static byte[] request(String method, String pathAndQuery, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(host() + pathAndQuery).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            if (body == null ? code != HttpURLConnection.HTTP_OK : code / 100 != 2) {
                Log.w(LOG_TAG, method + " " + pathAndQuery + ": HTTP " + code);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                result.write(buffer, 0, n);
            }
            in.close();
            return result.toByteArray();
        } catch (IOException ex) {
            Log.w(LOG_TAG, method + " " + pathAndQuery + ": " + ex.toString());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
