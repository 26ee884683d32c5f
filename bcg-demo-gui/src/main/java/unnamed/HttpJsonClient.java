/*
 * Sends one HTTP request per call and parses the reply body as one JSON object: a GET when no body
 * is given, otherwise a POST with the JSON body. get and post differ only in whether a body is
 * passed. request sets the timeouts and optional Basic authentication, writes the body, reads the
 * whole reply, and disconnects in finally once a connection was opened.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 * Reads and writes JSON objects of the node's HTTP API. A reply with an empty body is answered
 * with null. Any other failed request is logged and thrown to the caller as an unchecked
 * exception with the cause's message.
 */
public final class HttpJsonClient {

    public static JsonObject get(String url, String user, String password, int timeoutMs) {
        return request(url, user, password, null, timeoutMs);
    }

    public static JsonObject post(String url, String user, String password, JsonObject body, int timeoutMs) {
        return request(url, user, password, body, timeoutMs);
    }

    private static JsonObject request(String url, String user, String password, JsonObject body, int timeoutMs) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // One timeout bounds both connecting and each read; HttpURLConnection treats 0 as no
            // timeout.
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // Authentication is sent only for a non-empty user, and a null password becomes empty,
            // so user "u" gives the credentials "u:".
            if (user != null && !user.isEmpty()) {
                String credentials = user + ":" + (password == null ? "" : password);
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            byte[] reply;
            // getInputStream throws IOException for an HTTP error status such as 404 or 500, so
            // such replies go to the catch and never reach the parser.
            try (InputStream in = connection.getInputStream()) {
                reply = in.readAllBytes();
            }
            if (reply.length == 0) {
                return null;
            }
            // readObject throws JsonException when the body is not a JSON object, for example the
            // plain text busy. That is logged and rethrown like an I/O failure.
            try (JsonReader reader = Json.createReader(new ByteArrayInputStream(reply))) {
                return reader.readObject();
            }
        } catch (IOException | JsonException e) {
            BCGDemoGUI.getLogger().severe("HTTP request " + url + " failed: " + e.getLocalizedMessage());
            // The IllegalStateException keeps the cause's message, so callers that show
            // getLocalizedMessage report the underlying reason.
            throw new IllegalStateException(e.getLocalizedMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
