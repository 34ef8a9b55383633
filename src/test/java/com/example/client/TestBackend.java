/*
 * A MockWebServer dispatcher that listens on the host and port of AppConfig.BASE_URL, so the app
 * under test reaches it unchanged. Tests fill the public maps, library and command queue, and
 * dispatch strips the base path and routes on what remains. Device login checks the posted
 * secretKey and issues a new numbered token, and media is served without authentication. Every
 * other route demands "Bearer " plus the latest token. Each login replaces the previous token, and
 * expireToken clears it to force a fresh login; close shuts the server, which try-with-resources
 * relies on.
 */
package com.example.client;

import com.example.client.config.AppConfig;

import java.net.InetAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend contract on the port of AppConfig.BASE_URL, with per-test data: login with the
 * compiled secret, screens, playlists, library, media and a command stream.
 */
public class TestBackend extends Dispatcher implements AutoCloseable {

    /**
     * This Base64 payload is the body of every /media/ request, whatever the file extension,
     * including the .mp4 path.
     */
    public static final String PNG_BASE64 =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    public final MockWebServer server = new MockWebServer();
    public final Map<String, String> screens = new ConcurrentHashMap<>();
    public final Map<String, String> playlists = new ConcurrentHashMap<>();
    /**
     * Holds request bodies of PUTs to /screens/Device/{id}, keyed by id. A later PUT for the same
     * id replaces the earlier one.
     */
    public final Map<String, String> screenPuts = new ConcurrentHashMap<>();
    /**
     * Each command-stream connection takes at most one entry from this queue.
     */
    public final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    /**
     * Counts successful logins and also numbers the tokens handed out.
     */
    public final AtomicInteger logins = new AtomicInteger();
    /**
     * This field is volatile because withSampleDevice swaps the whole array while the server
     * thread reads it.
     */
    public volatile JSONArray library = new JSONArray();
    /**
     * A test can change this so that every login is refused with 401.
     */
    public volatile String secret = AppConfig.SECRET_KEY;
    /**
     * While empty, no token is accepted; dispatch checks isEmpty before comparing headers.
     */
    private volatile String validToken = "";
    /**
     * The path part of BASE_URL, cut from the front of every request path. For example, with a
     * base of /api, a request for /api/playlists/pl-1 routes as /playlists/pl-1.
     */
    private final String base;

    public TestBackend() throws Exception {
        URI uri = URI.create(AppConfig.BASE_URL);
        base = uri.getPath();
        server.setDispatcher(this);
        // The server binds to the exact host and port the app is built with, so start throws if a
        // backend from another test still holds that port.
        server.start(InetAddress.getByName(uri.getHost()), uri.getPort());
    }

    public String url(String path) {
        return AppConfig.BASE_URL + path;
    }

    /** The token given out last stops working, as an expired JWT would. */
    public void expireToken() {
        // The next authorized request gets 401 until the app logs in again and receives the next
        // numbered token.
        validToken = "";
    }

    /** One device on playlist pl-1: an image for 5 s, then a video for 8 s. */
    public TestBackend withSampleDevice(String deviceId) throws Exception {
        // The screen is stored as a string keyed by the device id, so GET
        // /screens/Device/{deviceId} returns it and any other id gets 404.
        screens.put(deviceId, new JSONObject().put("id", "screen-1").put("playlist", "pl-1")
                .put("overridePlaylist", JSONObject.NULL).put("lastSeen", "2026-12-01T10:00:00.000Z")
                .put("data", new JSONObject().put("deviceId", deviceId)).toString());
        // The filePaths point back at this server, so media downloads hit the unauthenticated
        // /media/ route.
        library = new JSONArray()
                .put(new JSONObject().put("id", "lib-img").put("filePath", url("/media/poster.png")).put("fileType", "IMAGE"))
                .put(new JSONObject().put("id", "lib-vid").put("filePath", url("/media/clip.mp4")).put("fileType", "VIDEO"));
        playlists.put("pl-1", playlist(item("it-1", "lib-img", 5, new JSONObject()),
                item("it-2", "lib-vid", 8, new JSONObject().put("audioEnabled", false))).toString());
        return this;
    }

    public static JSONObject item(String id, String libraryId, int duration, JSONObject metadata) throws Exception {
        return new JSONObject().put("_id", id).put("libraryItemId", libraryId).put("duration", duration)
                .put("metadata", metadata);
    }

    public static JSONObject playlist(JSONObject... items) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) array.put(item);
        // Every playlist built here has an inactive schedule, so only its items matter.
        return new JSONObject().put("schedule", new JSONObject().put("active", false)).put("items", array);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        // Every request path is taken to begin with base; everything after it is routed.
        String path = request.getPath().substring(base.length());
        try {
            if (path.equals("/auth/device-login")) {
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                // optString yields an empty string for a missing secretKey, so a body without one
                // is refused like a wrong one.
                if (!secret.equals(body.optString("secretKey"))) return new MockResponse().setResponseCode(401);
                // A third login, for example, issues jwt-3, and from then on only requests
                // carrying jwt-3 pass the check below.
                validToken = "jwt-" + logins.incrementAndGet();
                return json(new JSONObject().put("token", validToken).toString());
            }
            // Media is matched before the token check, so downloads need no Authorization header.
            if (path.startsWith("/media/")) {
                return new MockResponse().setBody(new Buffer().write(okio.ByteString.decodeBase64(PNG_BASE64)));
            }
            // Every route below this check needs exactly "Bearer " plus the current token. A stale
            // token, a missing header, or the state after expireToken all get 401.
            if (validToken.isEmpty() || !("Bearer " + validToken).equals(request.getHeader("Authorization"))) {
                return new MockResponse().setResponseCode(401);
            }
            if (path.startsWith("/screens/Device/")) {
                String id = path.substring("/screens/Device/".length());
                // A PUT is recorded and acknowledged; any other method reads the stored screen.
                if ("PUT".equals(request.getMethod())) {
                    screenPuts.put(id, request.getBody().readUtf8());
                    return json("{}");
                }
                return screens.containsKey(id) ? json(screens.get(id)) : new MockResponse().setResponseCode(404);
            }
            if (path.startsWith("/playlists/")) {
                String id = path.substring("/playlists/".length());
                return playlists.containsKey(id) ? json(playlists.get(id)) : new MockResponse().setResponseCode(404);
            }
            // This route must come before the general /library/v1/ prefix, which also matches it;
            // otherwise "accessible/..." would be looked up as an item id.
            if (path.startsWith("/library/v1/accessible/")) return json(library.toString());
            if (path.startsWith("/library/v1/")) {
                String id = path.substring("/library/v1/".length());
                // A linear search by id; the first match is returned wrapped under "data", and no
                // match gives 404.
                for (int i = 0; i < library.length(); i++) {
                    if (library.getJSONObject(i).getString("id").equals(id)) {
                        return json(new JSONObject().put("data", library.getJSONObject(i)).toString());
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
            if (path.startsWith("/commands/sse/connect/")) {
                // The wait blocks the server thread for up to 1 s. Each connection gets one event
                // or one keep-alive comment line, after which its body ends.
                String command = commands.poll(1, TimeUnit.SECONDS);
                return new MockResponse().setHeader("Content-Type", "text/event-stream")
                        .setBody(command != null ? "data: " + command + "\n\n" : ": keep-alive\n\n");
            }
        } catch (Exception e) {
            // Any exception in routing, such as malformed stored JSON, becomes a 500 whose body is
            // the exception text.
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
        // Paths no route claims, including the command-stream path with a trailing id missing, get
        // 404.
        return new MockResponse().setResponseCode(404);
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    @Override
    public void close() throws Exception {
        server.shutdown();
    }
}
