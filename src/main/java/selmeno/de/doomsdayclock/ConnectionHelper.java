/*
 * Fetches two JSON documents from the clock data server: a small object whose lastUpdate field
 * tells when the data last changed, and the entry list itself. Both public methods go through one
 * private GET helper. The helper builds the URL from the server property and the path, rejects any
 * status but 200, and returns the body as UTF-8 text.
 */
package selmeno.de.doomsdayclock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the online clock data over HTTP. The server's base URL is the system property
 * "doomsdayclock.server", read at each call, default http://localhost:8080.
 */
public class ConnectionHelper {

    /**
     * @return the ISO-8601 date-time of the last update of the online data
     * @throws IOException without a connection or on an answer other than 200
     * @throws JSONException if the answer is not {"lastUpdate": "..."}
     */
    public static String getLastAvailableOnlineUpdate() throws IOException, JSONException {
        return new JSONObject(get("/lastUpdate.json")).getString("lastUpdate");
    }

    /**
     * @return the online clock entries, in the format of the bundled entries.json
     * @throws IOException without a connection or on an answer other than 200
     */
    public static String getClockData() throws IOException {
        return get("/entries.json");
    }

    private static String get(String path) throws IOException {
        URL url = new URL(System.getProperty("doomsdayclock.server", "http://localhost:8080") + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings, so each line gets a newline back. A non-empty body
                // therefore always ends with one newline, and an empty body gives an empty string.
                sb.append(line + "\n");
            }
            return sb.toString();
        } finally {
            // This runs after success, after the status error and after a failed read alike, so
            // the connection is released on every path.
            connection.disconnect();
        }
    }
}
