package com.example.client.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.example.client.config.AppConfig;
import com.example.client.core.ClientApplication;
import com.example.client.utils.AppLogger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Holds the device's JWT. login() posts the device id and the compiled secret to the backend and
 * keeps the returned token in preferences, so it survives a restart.
 */
public class AuthManager {

    private static final String TAG = "AUTH_MANAGER";
    private static final String PREFS_NAME = "auth_prefs";
    private static final String KEY_JWT = "jwt_token";

    private static volatile AuthManager instance;

    private final OkHttpClient client;
    private volatile String jwtToken;

    private AuthManager(OkHttpClient client) {
        this.client = client;
        SharedPreferences prefs = prefs();
        this.jwtToken = prefs != null ? prefs.getString(KEY_JWT, null) : null;
    }

    /**
     * The client is used only on the first call; later calls ignore it.
     */
    public static AuthManager getInstance(OkHttpClient client) {
        if (instance == null) {
            synchronized (AuthManager.class) {
                if (instance == null) {
                    instance = new AuthManager(client);
                }
            }
        }
        return instance;
    }

    /**
     * Builds the shared client first when needed, which creates this manager with it.
     */
    public static AuthManager getInstance() {
        return instance != null ? instance : getInstance(ApiClient.getSharedClient());
    }

    public String getJwtToken() {
        return jwtToken;
    }

    /**
     * Returns true when the backend answered with a token. A refused login drops the stored
     * token; a network failure keeps it.
     */
    public synchronized boolean login() {
        try {
            JSONObject body = new JSONObject();
            body.put("deviceId", deviceId());
            body.put("secretKey", AppConfig.SECRET_KEY);

            Request request = new Request.Builder()
                    .url(AppConfig.BASE_URL + "/auth/device-login")
                    .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
                    .build();

            try (Response response = client.newCall(request).execute()) {
                String text = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    AppLogger.e(TAG, "Device login refused. HTTP Code: " + response.code());
                    clearToken();
                    return false;
                }
                String token = new JSONObject(text).optString("token", "");
                if (token.isEmpty()) {
                    AppLogger.e(TAG, "Device login answered without a token");
                    return false;
                }
                saveToken(token);
                AppLogger.i(TAG, "Device login successful");
                return true;
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "Device login error: " + e.getMessage());
            return false;
        }
    }

    public void clearToken() {
        saveToken(null);
        AppLogger.i(TAG, "JWT token cleared");
    }

    private void saveToken(String token) {
        jwtToken = token;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(KEY_JWT, token).apply();
        }
    }

    private static SharedPreferences prefs() {
        Context context = ClientApplication.getInstance();
        return context != null ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
    }

    /**
     * ANDROID_ID, or "UNKNOWN" without a context or an id, as ApiClient does.
     */
    private static String deviceId() {
        Context context = ClientApplication.getInstance();
        String id = context != null
                ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                : null;
        return id == null || id.isEmpty() ? "UNKNOWN" : id;
    }
}
