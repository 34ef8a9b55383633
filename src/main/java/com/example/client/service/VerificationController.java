/*
 * Decides whether to verify a device online or from the stored screen snapshot, and reports the
 * outcome through a Callback on the main thread. startVerification refreshes ConnectivityMonitor,
 * then on the network executor either runs StartupManager's full online sequence or, after a
 * failed HEAD probe, moves to the disk executor to compare the snapshot's device id with the
 * requested one. The success callback's flag tells the caller which path succeeded: true for
 * offline, false for online.
 */
package com.example.client.service;

import android.content.Context;

import com.example.client.core.AppExecutors;
import com.example.client.core.ConnectivityMonitor;
import com.example.client.network.ApiClient;
import com.example.client.utils.AppLogger;

/**
 * VerificationController
 *
 * Responsibility:
 * - Only calls StartupManager.verifyDevice(deviceId, context) when connectivity is available
 * - If offline, falls back to existing snapshot for verification
 * - Runs verification on background thread
 */
public class VerificationController {

    private static final String TAG = "VerificationController";

    /**
     * onVerificationStarted is called synchronously on the calling thread. The success and failure
     * outcomes are posted to the main thread from the background executors.
     */
    public interface Callback {
        void onVerificationStarted();
        void onVerificationSuccess(boolean offlineVerification);
        void onVerificationFailed(String reason);
    }

    private final Context context;
    private final StartupManager startupManager;
    private final ApiClient apiClient;

    /**
     * Keeps the application context so the controller, whose work runs on background executors,
     * does not hold on to an Activity. One ApiClient is built here and shared with the
     * StartupManager.
     */
    public VerificationController(Context context) {
        this.context = context.getApplicationContext();
        this.apiClient = new ApiClient();
        this.startupManager = new StartupManager(apiClient);
    }

    /**
     * Starts verification ONLY if online.
     * If offline, checks snapshot for device ID match and verifies offline.
     */
    public void startVerification(String deviceId, Callback callback) {

        // A null callback turns the call into a no-op: nothing is logged and no verification runs.
        if (callback == null) return;

        AppLogger.i(TAG, "========== VERIFICATION CONTROLLER START ==========");
        AppLogger.i(TAG, "Device ID for verification: " + deviceId);

        callback.onVerificationStarted();

        // 🔥 Force connectivity refresh before deciding
        ConnectivityMonitor.getInstance().refreshConnectivityState();
        AppLogger.i(TAG, "After refresh, ConnectivityMonitor.isOnline = " + ConnectivityMonitor.getInstance().isOnline());

        AppExecutors.networkIO().execute(() -> {

            // The state is read again on the worker thread after the refresh. An online reading is
            // accepted as it stands and goes straight to the backend, while an offline reading is
            // double-checked by the probe below.
            boolean isOnline = ConnectivityMonitor.getInstance().isOnline();
            AppLogger.i(TAG, "In networkIO thread, isOnline = " + isOnline);

            // --- Real connectivity probe (HEAD request) ---
            if (!isOnline) {
                AppLogger.i(TAG, "ConnectivityMonitor reports offline. Performing real connectivity probe...");
                boolean reallyOnline = false;
                try {
                    // Sends a HEAD request to the base URL with 5-second connect and read
                    // timeouts. Any status from 200 to 499 counts as reachable, so a 404 or 401
                    // still means online, while a 503 or any exception (timeout, DNS failure)
                    // means offline.
                    java.net.URL url = new java.net.URL(com.example.client.config.AppConfig.BASE_URL);
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("HEAD");
                    int code = conn.getResponseCode();
                    reallyOnline = (code >= 200 && code < 500);
                    conn.disconnect();
                    AppLogger.i(TAG, "Real connectivity probe result: " + code + " -> online=" + reallyOnline);
                } catch (Exception e) {
                    AppLogger.e(TAG, "Real connectivity probe failed: " + e.getMessage());
                    reallyOnline = false;
                }
                
                // On the offline path the snapshot work moves to the disk executor, and the return
                // stops this task, so StartupManager is never called.
                if (!reallyOnline) {
                    AppLogger.i(TAG, "Device confirmed offline. Checking snapshot...");
                    AppExecutors.diskIO().execute(() -> {
                        // Offline verification needs this file; when it is missing, the callback
                        // gets "Connect to internet first".
                        java.io.File snFile = new java.io.File(context.getFilesDir(), "screen_snapshot.json");
                        if (snFile.exists()) {
                            try {
                                String snContent = com.example.client.service.SnapshotManager.readSnapshot(context, "screen_snapshot.json");
                                if (!snContent.isEmpty()) {
                                    org.json.JSONObject sn = new org.json.JSONObject(snContent);
                                    // Snapshot wraps screen data in "data" object
                                    org.json.JSONObject snData = sn.optJSONObject("data");
                                    // The device id is looked up in order: data.deviceId, then
                                    // data.androidId, then the top-level deviceId. A missing key
                                    // gives null and an empty string also falls through to the
                                    // next place.
                                    String snapshotDeviceId = null;
                                    if (snData != null) {
                                        snapshotDeviceId = snData.optString("deviceId", null);
                                        if (snapshotDeviceId == null || snapshotDeviceId.isEmpty()) {
                                            snapshotDeviceId = snData.optString("androidId", null);
                                        }
                                    }
                                    if (snapshotDeviceId == null || snapshotDeviceId.isEmpty()) {
                                        snapshotDeviceId = sn.optString("deviceId", null);
                                    }
                                    
                                    // Only a present but different id fails. A snapshot with no id
                                    // anywhere is accepted in the else branch. Example: snapshot
                                    // id "abc" against a requested "abc" succeeds; against "xyz"
                                    // it fails with the mismatch message.
                                    if (snapshotDeviceId != null && !snapshotDeviceId.isEmpty()) {
                                        if (snapshotDeviceId.equals(deviceId)) {
                                            AppLogger.i(TAG, "Snapshot device ID matches. Offline verification success.");
                                            // Initialize offline configs
                                            try {
                                                com.example.client.service.StandbyConfig.parseAndApply(snContent);
                                                com.example.client.service.RebootConfig.parseAndApply(snContent);
                                            } catch (Exception e) {
                                                AppLogger.e(TAG, "Offline config parsing failed: " + e.getMessage());
                                            }
                                            AppExecutors.mainThread().post(() -> callback.onVerificationSuccess(true));
                                        } else {
                                            AppLogger.e(TAG, "Snapshot device ID mismatch! Snapshot: " + snapshotDeviceId + " Current: " + deviceId);
                                            AppExecutors.mainThread().post(() -> callback.onVerificationFailed("Device mismatch. Connect to internet."));
                                        }
                                    } else {
                                        AppLogger.i(TAG, "Snapshot found (no deviceId field). Offline verification success.");
                                        try {
                                            com.example.client.service.StandbyConfig.parseAndApply(snContent);
                                            com.example.client.service.RebootConfig.parseAndApply(snContent);
                                        } catch (Exception e) {
                                            AppLogger.e(TAG, "Offline config parsing failed: " + e.getMessage());
                                        }
                                        AppExecutors.mainThread().post(() -> callback.onVerificationSuccess(true));
                                    }
                                } else {
                                    AppLogger.e(TAG, "Snapshot file exists but is empty");
                                    AppExecutors.mainThread().post(() -> callback.onVerificationFailed("Connect to internet first"));
                                }
                            } catch (Exception e) {
                                AppLogger.e(TAG, "Error reading snapshot for offline verification: " + e.getMessage());
                                AppExecutors.mainThread().post(() -> callback.onVerificationFailed("Connect to internet first"));
                            }
                        } else {
                            AppLogger.e(TAG, "No snapshot found for offline verification");
                            AppExecutors.mainThread().post(() -> callback.onVerificationFailed("Connect to internet first"));
                        }
                    });
                    return;
                }
            }

            // This path is also reached when the monitor said offline but the probe got a 2xx–4xx
            // answer. verifyDevice returns false for every kind of failure, including failed
            // logins or empty responses, and all of them are reported as "Device not registered".
            try {
                AppLogger.i(TAG, "Starting backend verification for device: " + deviceId);
                boolean success = startupManager.verifyDevice(deviceId, context);
                AppLogger.i(TAG, "Verification result: " + success);

                if (success) {
                    AppExecutors.mainThread().post(() ->
                            callback.onVerificationSuccess(false)
                    );
                } else {
                    AppExecutors.mainThread().post(() ->
                            callback.onVerificationFailed("Device not registered")
                    );
                }

            } catch (Exception e) {

                // verifyDevice already catches Exception itself, so this handler mainly guards the
                // code around that call. Its message is shown to the caller as part of the failure
                // reason.
                AppLogger.e(TAG, "Verification failed: " + e.getMessage());

                AppExecutors.mainThread().post(() ->
                        callback.onVerificationFailed("Verification error: " + e.getMessage())
                );
            }
        });
    }
}
