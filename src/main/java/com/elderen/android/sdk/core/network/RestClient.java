/*
 * Sends JSON requests over HttpURLConnection. get builds a query string and post carries a body;
 * both go through request. request resolves the server address on every call, opens a fresh
 * connection, sends the request, reads the whole answer as UTF-8 text and parses it. A status of
 * 400 or more becomes an IOException that carries the server's error message when the answer has
 * one.
 */
package com.elderen.android.sdk.core.network;

import android.content.Context;
import androidx.preference.PreferenceManager;

import com.elderen.android.sdk.ElderenPlatform;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * JSON over HTTP with the server. Its address is the setting "ServerUrl": a system property of
 * that name, else the app's default shared preference of that name, else {@link #DEFAULT_SERVER_URL}
 * (this machine).
 */
public final class RestClient {
    public static final String SERVER_URL = "ServerUrl";
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8089";

    private RestClient() {
    }

    public static String getServerUrl() {
        // Read on every call, so a changed property or preference applies to the next request.
        String url = System.getProperty(SERVER_URL);
        // Before the platform instance exists, only the system property or the default can apply.
        if (url == null && ElderenPlatform.instance() != null) {
            Context context = ElderenPlatform.instance().getContext();
            url = PreferenceManager.getDefaultSharedPreferences(context).getString(SERVER_URL, null);
        }
        return url != null ? url : DEFAULT_SERVER_URL;
    }

    /** GET of the path ("/api/...") with the query's values, each sent URL-encoded. */
    public static JsonElement get(String path, Map<String, ?> query) throws IOException {
        StringBuilder url = new StringBuilder(path);
        if (query != null) {
            char separator = '?';
            for (Map.Entry<String, ?> entry : query.entrySet()) {
                // Entries with null values are skipped. Keys are appended as they are and only
                // values are encoded, so a filter {"limit":5} gives ?filter=%7B%22limit%22%3A5%7D.
                // The separator switches to & after the first pair written.
                if (entry.getValue() == null)
                    continue;
                url.append(separator).append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
                separator = '&';
            }
        }
        return request("GET", url.toString(), null);
    }

    /** POST of the JSON body to the path; the server's JSON answer. */
    public static JsonElement post(String path, JsonElement body) throws IOException {
        return request("POST", path, body);
    }

    private static JsonElement request(String method, String path, JsonElement body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl() + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Error bodies come from getErrorStream, which can return null; the text is then
            // empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in != null ? read(in) : "";
            // An empty body becomes JsonNull instead of a parse error, both for success answers
            // and for errors.
            JsonElement json = text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
            if (code >= 400) {
                // {"error":"Not found"} gives "Not found". {"error":{"code":1}} gives "HTTP 404
                // {"code":1}". An answer with no error field gives "HTTP 404".
                JsonElement error = json.isJsonObject() ? ((JsonObject) json).get("error") : null;
                String message = error == null || error.isJsonNull() ? "HTTP " + code
                        : error.isJsonPrimitive() ? error.getAsString() : "HTTP " + code + " " + error;
                throw new IOException(message);
            }
            return json;
        } finally {
            // The connection is disconnected whether the request succeeds or throws.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until the end of the stream, then decodes all the bytes at once, so a UTF-8
            // character split across two chunks still decodes whole.
            for (int n; (n = stream.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
