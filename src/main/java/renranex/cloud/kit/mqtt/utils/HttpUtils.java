/*
 * Fetches the JSON connection config and downloads files with plain HttpURLConnection, blocking
 * the calling thread. Both calls go through open, which rejects any answer but 200, and copy,
 * which streams the body in 4 KB chunks. Neither throws: requestConfig reports failure as an
 * "error" entry, download as -1 after logging.
 */
package renranex.cloud.kit.mqtt.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Talks to the config server: fetches the connection config and downloads certificate files.
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";
    /** The config server; the system property of this name points it elsewhere. */
    public static final String CONFIG_URL_PROPERTY = "renranex.config.url";
    private static final String CONFIG_URL = "https://cloud.renranex.example/kit/config";
    /**
     * Applies to connecting and to each read separately.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Returns the server's "code" (the config's version) and "data" (the config object), or only
     * "error" with the reason.
     */
    public static Map<String, Object> requestConfig() {
        Map<String, Object> result = new HashMap<>();
        InputStream in = null;
        try {
            in = open(System.getProperty(CONFIG_URL_PROPERTY, CONFIG_URL));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(in, body);
            // The whole body is buffered and decoded as UTF-8 before parsing.
            JSONObject object = new JSONObject(body.toString("UTF-8"));
            // get throws when code is missing and getJSONObject when data is missing or not an
            // object; either way the catch below runs.
            result.put("code", object.get("code"));
            result.put("data", object.getJSONObject("data"));
        } catch (Exception e) {
            // Cleared so that a code already put is not returned beside the error.
            result.clear();
            result.put("error", "request config err: " + e);
        } finally {
            StreamUtil.close(in);
        }
        return result;
    }

    /**
     * Saves what url serves to filePath; returns the bytes written, or -1 on failure.
     */
    public static int download(String url, String filePath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = open(url);
            // An existing file at filePath is overwritten from the start.
            out = new FileOutputStream(filePath);
            return copy(in, out);
        } catch (Exception e) {
            Logger.error(TAG, "download " + url + " err: " + e);
            return -1;
        } finally {
            StreamUtil.close(in);
            StreamUtil.close(out);
        }
    }

    private static InputStream open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        // Any status but 200 becomes an exception, which both callers catch.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new RuntimeException("http " + conn.getResponseCode() + " from " + url);
        }
        return conn.getInputStream();
    }

    private static int copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[4096];
        int total = 0;
        int n;
        // Stops at the end of the stream, where read returns -1; total counts the bytes written.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }
}
