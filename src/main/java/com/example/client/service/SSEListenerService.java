package com.example.client.service;

import android.util.Log;

import com.example.client.core.ConnectivityMonitor;
import com.example.client.logging.sse.SSECommandLogWriter;
import com.example.client.network.ApiClient;
import com.example.client.network.AuthManager;
import com.example.client.service.command.CommandDispatcher;
import com.example.client.utils.AppLogger;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

/**
 * SSE listener with auto-reconnect and exponential backoff. Tracks the
 * connection state and waits while ConnectivityMonitor reports offline.
 * Runs the SSE connection on a dedicated background thread.
 */
public class SSEListenerService {

    private static final String TAG = "SSE";
    private static final String JWT_DEBUG_TAG = "JWT_DEBUG";

    /**
     * CONNECTING on start, CONNECTED once the stream opens, RECONNECTING after an HTTP or read
     * failure, DISCONNECTED while offline, without a token, or after stop.
     */
    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        RECONNECTING
    }

    private static final long MIN_RECONNECT_DELAY_MS = 1000L; // 1 second
    private static final long MAX_RECONNECT_DELAY_MS = 60000L; // 60 seconds

    private final String url;
    private final String androidId;
    private final CommandDispatcher dispatcher;
    private final OkHttpClient client;
    /**
     * Replaced by start() once stop() has shut it down, so a stopped listener can start again.
     */
    private ExecutorService sseExecutor;
    private final AtomicReference<ConnectionState> currentState = new AtomicReference<>(ConnectionState.DISCONNECTED);

    private volatile boolean isRunning = false;
    /**
     * Read and written only on the loop thread, so it needs no synchronization.
     */
    private long currentReconnectDelayMs = MIN_RECONNECT_DELAY_MS;
    private volatile Call activeCall;

    public SSEListenerService(String url, String androidId, CommandDispatcher dispatcher) {
        this.url = url;
        this.androidId = androidId;
        this.dispatcher = dispatcher;
        // Setup a dedicated long-timeout OkHttp client for SSE
        this.client = ApiClient.getSharedClient().newBuilder()
                .readTimeout(0, TimeUnit.SECONDS) // SSE requires indefinite read timeout
                .retryOnConnectionFailure(true)
                .build();
        // Single worker background thread for SSE to avoid UI blocking
        this.sseExecutor = newSseExecutor();
    }

    private static ExecutorService newSseExecutor() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "SSE-Listener-Thread");
            // Daemon so this thread never keeps the process alive on its own.
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Creates a listener without a device id.
     */
    public SSEListenerService(String url, CommandDispatcher dispatcher) {
        this(url, null, dispatcher);
    }

    /**
     * Returns the current connection lifecycle state of the SSE connection.
     */
    public ConnectionState getCurrentState() {
        return currentState.get();
    }

    /**
     * getAndSet reads and writes in one step, so each real transition is logged once even when
     * stop() and the loop update the state together.
     */
    private void updateState(ConnectionState newState) {
        ConnectionState oldState = currentState.getAndSet(newState);
        if (oldState != newState) {
            AppLogger.i(TAG, "Connection state changed: " + oldState + " -> " + newState);
        }
    }

    /**
     * Starts the SSE connection loop on a dedicated background thread.
     */
    public void start() {
        // A second start() while running is ignored, so one instance runs at most one connection
        // loop.
        if (isRunning) {
            AppLogger.i(TAG, "SSE is already running — skipping duplicate start");
            return;
        }

        // Report whether a JWT token is available at startup
        String startupToken = AuthManager.getInstance().getJwtToken();
        Log.e(JWT_DEBUG_TAG, "JWT TOKEN at SSE start = " + (startupToken != null ? "<redacted>" : "null"));
        if (startupToken == null || startupToken.trim().isEmpty()) {
            AppLogger.e(TAG, "⚠️  JWT token is NULL at SSE start — will block per-attempt in connectionLoop until token is available");
        } else {
            AppLogger.i(TAG, "✅ JWT token is present at SSE start — proceeding");
        }

        // Set before submitting the loop, since connectionLoop exits at once while isRunning is
        // false.
        isRunning = true;
        updateState(ConnectionState.CONNECTING);
        if (sseExecutor.isShutdown()) {
            sseExecutor = newSseExecutor();
        }
        sseExecutor.execute(this::connectionLoop);
    }

    /**
     * Main SSE loop handling connectivity monitoring and dynamic reconnection.
     */
    private void connectionLoop() {
        // The interrupt from stop()'s shutdownNow also ends this loop, so a loop stopped just
        // before a new start() never runs beside the new one.
        while (isRunning && !Thread.currentThread().isInterrupted()) {
            // 1. Dynamic Internet-based reconnection: wait if offline
            if (!ConnectivityMonitor.getInstance().isOnline()) {
                AppLogger.i(TAG, "Offline – waiting to reconnect to SSE...");
                updateState(ConnectionState.DISCONNECTED);
                sleepQuietly(currentReconnectDelayMs);
                increaseBackoff();
                continue;
            }

            // 2. Check or load JWT Token
            String jwtToken = AuthManager.getInstance().getJwtToken();
            Log.e(JWT_DEBUG_TAG, "JWT TOKEN = " + (jwtToken != null ? "<redacted>" : "null"));

            // Login is tried only when the token is null or blank; any non-blank token is sent
            // without further checks.
            if (jwtToken == null || jwtToken.trim().isEmpty()) {
                // Try logging in if online
                if (ConnectivityMonitor.getInstance().isOnline()) {
                    AppLogger.i(TAG, "🔑 JWT token is missing but device is online. Attempting login...");
                    if (AuthManager.getInstance().login()) {
                        jwtToken = AuthManager.getInstance().getJwtToken();
                        AppLogger.i(TAG, "🔑 Login successful, retrieved new JWT token");
                    } else {
                        AppLogger.e(TAG, "❌ Login attempt failed in SSE connection loop");
                    }
                }
            }

            // Still null after login attempt — wait and retry
            if (jwtToken == null || jwtToken.trim().isEmpty()) {
                AppLogger.e(TAG, "❌ JWT token is null or empty — SSE connection blocked. Retrying in " + (currentReconnectDelayMs / 1000) + "s...");
                Log.e(JWT_DEBUG_TAG, "JWT token is null. SSE start blocked.");
                updateState(ConnectionState.DISCONNECTED);
                sleepQuietly(currentReconnectDelayMs);
                increaseBackoff();
                continue;
            }

            AppLogger.i(TAG, "🔑 JWT token loaded successfully — building SSE request");

            // 3. Build and execute SSE connection
            String baseUrl = this.url;
            if (baseUrl != null && baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }

            // A null or blank device id connects as "UNKNOWN" rather than leaving the path segment
            // empty.
            String clientId = (androidId != null && !androidId.trim().isEmpty()) ? androidId : "UNKNOWN";
            String finalUrl = baseUrl + "/commands/sse/connect/" + clientId;

            Request.Builder requestBuilder = new Request.Builder()
                    .url(finalUrl)
                    .addHeader("Accept", "text/event-stream")
                    .addHeader("Authorization", "Bearer " + jwtToken);

            Request request = requestBuilder.build();
            // Kept in a field so stop() can cancel the call from another thread.
            activeCall = client.newCall(request);

            // Log connecting
            SSECommandLogWriter.logConnecting(finalUrl);

            // Try-with-resources closes the response on every exit, including the continue paths,
            // before the next attempt opens a new call.
            try (Response response = activeCall.execute()) {
                if (!response.isSuccessful()) {
                    int code = response.code();
                    AppLogger.e(TAG, "❌ SSE Connection failed. HTTP Code: " + code);
                    SSECommandLogWriter.logConnectionFailed(code);

                    updateState(ConnectionState.RECONNECTING);
                    sleepQuietly(currentReconnectDelayMs);
                    increaseBackoff();
                    continue;
                }

                ResponseBody body = response.body();
                if (body == null) {
                    AppLogger.e(TAG, "❌ SSE Response body is null");
                    updateState(ConnectionState.RECONNECTING);
                    sleepQuietly(currentReconnectDelayMs);
                    increaseBackoff();
                    continue;
                }

                // Successful connection!
                AppLogger.i(TAG, "✅ SSE Connected successfully");
                SSECommandLogWriter.logConnected();
                updateState(ConnectionState.CONNECTED);
                // Only a connection that reaches the stream resets the delay, so repeated HTTP
                // errors keep growing it.
                currentReconnectDelayMs = MIN_RECONNECT_DELAY_MS; // Reset backoff delay

                // 4. Read incoming SSE line-by-line
                BufferedSource source = body.source();
                while (isRunning) {
                    // Blocks until a line arrives. The client has no read timeout, so a silent
                    // connection waits here until the server closes it, an I/O error occurs, or
                    // stop() cancels the call.
                    String line = source.readUtf8Line();

                    // Server closed connection
                    if (line == null) {
                        AppLogger.e(TAG, "❌ SSE connection closed by server");
                        break;
                    }

                    // Keep-alive heartbeat / empty line
                    if (line.trim().isEmpty()) {
                        AppLogger.d(TAG, "Keep-alive heartbeat received");
                        continue;
                    }

                    // Parse SSE event chunk
                    if (line.startsWith("data:")) {
                        // Drops the five characters of "data:" and surrounding spaces, so "data:
                        // {...}" dispatches "{...}". Each data line is dispatched on its own;
                        // lines with other fields such as event: or id: are skipped.
                        String jsonPayload = line.substring(5).trim();
                        AppLogger.i(TAG, "📥 SSE Command received: " + jsonPayload);
                        dispatcher.dispatch(jsonPayload);
                    }
                }
            } catch (IOException e) {
                // stop() clears isRunning before cancelling, so the IOException from a cancelled
                // read lands here and is ignored instead of starting a backoff sleep.
                if (isRunning) {
                    AppLogger.e(TAG, "❌ SSE connection read error: " + e.getMessage());
                    SSECommandLogWriter.logConnectionError("Read error: " + e.getMessage());
                    updateState(ConnectionState.RECONNECTING);
                    sleepQuietly(currentReconnectDelayMs);
                    increaseBackoff();
                }
            } catch (Exception e) {
                if (isRunning) {
                    AppLogger.e(TAG, "❌ SSE unexpected error: " + e.getMessage());
                    SSECommandLogWriter.logConnectionError("Unexpected error: " + e.getMessage());
                    updateState(ConnectionState.RECONNECTING);
                    sleepQuietly(currentReconnectDelayMs);
                    increaseBackoff();
                }
            }
        }
        // Reached once stop() clears isRunning; stop() has already set DISCONNECTED, so this
        // usually logs nothing.
        updateState(ConnectionState.DISCONNECTED);
    }

    private void increaseBackoff() {
        // Doubles up to the cap: 1s, 2s, 4s, 8s, 16s, 32s, then 60s for every later attempt.
        // Offline waits, missing tokens and failed connections all share this one delay.
        currentReconnectDelayMs = Math.min(currentReconnectDelayMs * 2, MAX_RECONNECT_DELAY_MS);
        AppLogger.i(TAG, "Increasing SSE reconnection backoff delay to " + (currentReconnectDelayMs / 1000) + " seconds");
    }

    private void sleepQuietly(long durationMs) {
        try {
            Thread.sleep(durationMs);
        } catch (InterruptedException ie) {
            // Restoring the flag makes every later sleep on this thread return at once, so after
            // shutdownNow the loop runs only until it sees the flag or isRunning false.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stops the listener and terminates the background network thread.
     */
    public void stop() {
        // Cleared first so the loop and its catch blocks see the shutdown before cancel() breaks
        // the blocked read.
        isRunning = false;
        updateState(ConnectionState.DISCONNECTED);
        if (activeCall != null) {
            activeCall.cancel();
            activeCall = null;
            AppLogger.i(TAG, "🛑 SSE connection cancelled");
        }
        // shutdownNow interrupts the worker thread, which ends any backoff sleep in progress.
        sseExecutor.shutdownNow();
        AppLogger.i(TAG, "🛑 SSE executor shut down");
    }
}
