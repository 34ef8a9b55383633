/*
 * Wraps synchronous HTTP calls to the configured backend for device verification, playlist and
 * library fetches, and screen updates, all through one lazily created OkHttpClient.
 * getSharedClient builds that client once under double-checked locking. It adds an interceptor
 * that attaches the AuthManager bearer token and, on a 401, logs in again and retries the request
 * once. The instance methods build requests against BASE_URL, block on execute(), and turn every
 * non-2xx status or exception into null or false. The one exception is verifyDevice, which returns
 * DEVICE_UNREGISTERED for certain statuses.
 */
package com.example.client.network;

import android.content.Context;
import android.provider.Settings;

import com.example.client.config.AppConfig;
import com.example.client.core.ClientApplication;
import com.example.client.utils.AppLogger;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ApiClient {

    private static final String TAG = "API_CLIENT";
    private static final String BASE_URL = AppConfig.BASE_URL;

    /**
     * Marked volatile so a thread that sees this field non-null in the unsynchronized first check
     * also sees the fully built client.
     */
    private static volatile OkHttpClient sharedClient;



    public static OkHttpClient getSharedClient() {
        if (sharedClient == null) {
            synchronized (ApiClient.class) {
                if (sharedClient == null) {
                    // Connect, read and write each time out after 15 seconds, so a stalled server
                    // fails the call with an exception, which the methods below turn into null or
                    // false.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(15, TimeUnit.SECONDS)
                            .writeTimeout(15, TimeUnit.SECONDS)
                            .addInterceptor(chain -> {
                                Request original = chain.request();
                                // Requests whose path contains /auth/device-login pass through
                                // with no token and no 401 handling, so a failing login request
                                // cannot start another login from inside this interceptor.
                                if (original.url().encodedPath().contains("/auth/device-login")) {
                                    return chain.proceed(original);
                                }

                                // By the time any request runs, sharedClient is already set, so
                                // this nested getSharedClient call returns it without locking.
                                AuthManager authManager = AuthManager.getInstance(getSharedClient());
                                String token = authManager.getJwtToken();

                                Request request = original;
                                // A null or blank token sends the request without an Authorization
                                // header; the resulting 401 then leads into the login path below.
                                if (token != null && !token.trim().isEmpty()) {
                                    request = original.newBuilder()
                                            .header("Authorization", "Bearer " + token)
                                            .build();
                                }

                                Response response = chain.proceed(request);

                                if (response.code() == 401) {
                                    AppLogger.i(TAG, "AuthInterceptor: Received 401 Unauthorized. Attempting to refresh token...");

                                    // Only one retry is made: the retried response is returned
                                    // as-is even if it is another 401. When login fails or yields
                                    // a null token, the original 401 goes back to the caller.
                                    if (authManager.login()) {
                                        String newToken = authManager.getJwtToken();
                                        if (newToken != null) {
                                            // The rejected response is closed before the retry so
                                            // its connection is released; without a retry it is
                                            // returned unread.
                                            response.close();
                                            // header() replaces any existing Authorization value,
                                            // so only the new token is sent.
                                            Request retryRequest = original.newBuilder()
                                                    .header("Authorization", "Bearer " + newToken)
                                                    .build();
                                            return chain.proceed(retryRequest);
                                        }
                                    }
                                }
                                // Non-401 responses, and a 401 that login could not recover, are
                                // returned as received.
                                return response;
                            });
                    sharedClient = builder.build();
                    // Initialize AuthManager with the client
                    AuthManager.getInstance(sharedClient);
                }
            }
        }
        return sharedClient;
    }

    /**
     * Performs JWT login via AuthManager
     */
    public boolean login() {
        // Delegates to the AuthManager singleton bound to the shared client; the interceptor calls
        // the same login on a 401.
        return AuthManager.getInstance(getSharedClient()).login();
    }

    /**
     * Verify device
     */
    public String verifyDevice(String deviceId) {
        try {
            AppLogger.i(TAG, "========== VERIFY DEVICE START ==========");

            // The id is appended to the path as given, without URL encoding.
            String verifyUrl = BASE_URL + "/screens/Device/" + deviceId;

            AppLogger.i(TAG, "Verify device URL: " + verifyUrl);
            AppLogger.i(TAG, "Device ID: " + deviceId);

            Request request = new Request.Builder()
                    .url(verifyUrl)
                    .addHeader("Content-Type", "application/json")
                    .get()
                    .build();

            // execute() blocks the calling thread, so this must run off the Android main thread;
            // try-with-resources closes the response on every return path.
            try (Response response = getSharedClient()
                    .newCall(request)
                    .execute()) {

                AppLogger.i(TAG, "Verify response code: " + response.code());
                AppLogger.i(TAG, "Verify response message: " + response.message());

                if (!response.isSuccessful()) {

                    // The error body is read only for the log line; <null> marks a response
                    // without a body.
                    String errorStr = (response.body() != null)
                            ? response.body().string() : "<null>";

                    AppLogger.e(TAG,
                            "Verify device failed. HTTP Code: "
                                    + response.code()
                                    + " Body: " + errorStr);

                    // These statuses count as an unrecognised device; a 401 seen here has already
                    // passed through the interceptor's re-login and single retry. Any other
                    // failure, e.g. a 500, returns null just as an exception does.
                    if (response.code() == 404 || response.code() == 403 || response.code() == 401) {
                        return "DEVICE_UNREGISTERED";
                    }
                    return null;
                }

                String body = (response.body() != null)
                        ? response.body().string() : null;

                AppLogger.i(TAG,
                        "Verify device response body length: "
                                + (body != null ? body.length() : 0));

                // Math.min keeps substring within bounds: a 120-character body is logged whole,
                // while a 3000-character body is logged only up to 500 characters.
                AppLogger.i(TAG,
                        "Verify device response (first 500 chars): "
                                + (body != null ? body.substring(0, Math.min(body.length(), 500)) : "null"));

                AppLogger.i(TAG, "========== VERIFY DEVICE END (SUCCESS) ==========");
                // A success without a body also returns null, the same value used for failures.
                return body;
            }

        } catch (Exception e) {

            AppLogger.e(TAG, "Verify device error: " + e.getMessage());

            if (e.getCause() != null) {
                AppLogger.e(TAG,
                        "Verify device error cause: "
                                + e.getCause().getMessage());
            }

            AppLogger.i(TAG, "========== VERIFY DEVICE END (EXCEPTION) ==========");

            // IO errors, timeouts and a failed body read all end here alike.
            return null;
        }
    }

    /**
     * Fetch playlist by playlistId
     */
    public String getPlaylistById(String playlistId) {
        try {
            AppLogger.i(TAG, "Fetching playlist: " + playlistId);

            Request request = new Request.Builder()
                    .url(BASE_URL + "/playlists/" + playlistId)
                    .addHeader("Content-Type", "application/json")
                    .get()
                    .build();

            try (Response response = getSharedClient()
                    .newCall(request)
                    .execute()) {

                // Non-2xx statuses are logged by code only; the error body is not read.
                if (!response.isSuccessful()) {
                    AppLogger.e(TAG,
                            "Playlist fetch failed. HTTP Code: "
                                    + response.code());
                    return null;
                }

                String body = (response.body() != null)
                        ? response.body().string() : null;

                AppLogger.i(TAG, "Playlist fetched successfully");
                return body;
            }

        } catch (Exception e) {
            AppLogger.e(TAG, "Get playlist error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Get library items
     */
    public String getLibraryItems() {
        try {
            // The device id is the Settings.Secure ANDROID_ID. It falls back to UNKNOWN when the
            // application instance is missing or the id is null or empty, and the request is still
            // sent with that value.
            Context context = ClientApplication.getInstance();
            String deviceId = "UNKNOWN";
            if (context != null) {
                deviceId = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID
                );
            }
            if (deviceId == null || deviceId.isEmpty()) {
                deviceId = "UNKNOWN";
            }

            AppLogger.i(TAG, "Fetching library items for device: " + deviceId);

            Request request = new Request.Builder()
                    .url(BASE_URL + "/library/v1/accessible/" + deviceId)
                    .addHeader("Content-Type", "application/json")
                    .get()
                    .build();

            try (Response response = getSharedClient()
                    .newCall(request)
                    .execute()) {

                if (!response.isSuccessful()) {
                    AppLogger.e(TAG,
                            "Library fetch failed. HTTP Code: "
                                    + response.code());
                    return null;
                }

                String body = (response.body() != null)
                        ? response.body().string() : null;

                AppLogger.i(TAG, "Library items fetched successfully");
                return body;
            }

        } catch (Exception e) {
            AppLogger.e(TAG, "Get library error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Get single library item by ID
     */
    public String getLibraryItemById(String libraryItemId) {
        try {
            AppLogger.i(TAG, "Fetching library item: " + libraryItemId);

            Request request = new Request.Builder()
                    .url(BASE_URL + "/library/v1/" + libraryItemId)
                    .addHeader("Content-Type", "application/json")
                    .get()
                    .build();

            try (Response response = getSharedClient()
                    .newCall(request)
                    .execute()) {

                // Unlike the other fetches, the failure log includes the requested id.
                if (!response.isSuccessful()) {
                    AppLogger.e(TAG,
                            "Library item fetch failed. HTTP Code: "
                                    + response.code()
                                    + " for ID: "
                                    + libraryItemId);
                    return null;
                }

                String body = (response.body() != null)
                        ? response.body().string() : null;

                AppLogger.i(TAG,
                        "Library item fetched: " + libraryItemId);
                return body;
            }

        } catch (Exception e) {
            AppLogger.e(TAG, "Get library item error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Update screen data
     */
    public boolean updateScreenData(String screenId, JSONObject body) {
        try {
            AppLogger.i(TAG, "Updating screen data for: " + screenId);

            // A null body throws here and is caught below, so the method returns false.
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json"),
                    body.toString()
            );

            // Sends the JSON as a PUT to the same /screens/Device/ path that verifyDevice reads.
            Request request = new Request.Builder()
                    .url(BASE_URL + "/screens/Device/" + screenId)
                    .addHeader("Content-Type", "application/json")
                    .put(requestBody)
                    .build();

            try (Response response = getSharedClient()
                    .newCall(request)
                    .execute()) {

                // Success is judged by status alone; the response body is never read and is
                // discarded when the response closes.
                if (!response.isSuccessful()) {
                    AppLogger.e(TAG,
                            "Screen update failed. HTTP Code: "
                                    + response.code());
                    return false;
                }

                AppLogger.i(TAG, "Screen data updated successfully");
                return true;
            }

        } catch (Exception e) {
            // Exceptions and non-2xx statuses both return false, so callers can't tell them apart.
            AppLogger.e(TAG, "Update screen error: " + e.getMessage());
            return false;
        }
    }
}
