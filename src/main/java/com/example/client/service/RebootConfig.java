/*
 * Holds the process-wide daily reboot setting in two volatile static fields, written by set, clear
 * or parseAndApply and read through the getters. parseAndApply turns a screen JSON snapshot into
 * either an enabled setting with a time or the cleared state.
 */
package com.example.client.service;

import com.example.client.utils.AppLogger;

import org.json.JSONObject;

public class RebootConfig {

    private static final String TAG = "REBOOT_CONFIG";

    private static volatile boolean enabled = false;
    private static volatile String rebootTime = "";

    public static void set(boolean status, String time) {
        enabled = status;
        rebootTime = time;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static String getRebootTime() {
        return rebootTime;
    }

    public static void clear() {
        enabled = false;
        rebootTime = "";
    }

    /**
     * Parses complete screen JSON snapshot string to extract and apply rebootConfig.
     */
    public static void parseAndApply(String screenJsonStr) {
        try {
            // Null or empty input clears any earlier setting rather than keeping it.
            if (screenJsonStr == null || screenJsonStr.isEmpty()) {
                clear();
                return;
            }
            JSONObject screenJson = new JSONObject(screenJsonStr);
            JSONObject dataJson = screenJson.optJSONObject("data");
            if (dataJson != null && dataJson.has("rebootConfig")) {
                JSONObject rebootJson = dataJson.getJSONObject("rebootConfig");
                boolean status = rebootJson.optBoolean("enabled", false);
                // The setting is enabled only when data.rebootConfig has enabled true and a
                // non-empty rebootTime; every other path, malformed JSON included, ends in clear.
                if (status) {
                    String time = rebootJson.optString("rebootTime", "");
                    if (!time.isEmpty()) {
                        set(true, time);
                        AppLogger.i(TAG, "Parsed and set reboot config: enabled=true, time=" + time);
                        return;
                    }
                }
            }
            clear();
        } catch (Exception ex) {
            AppLogger.e(TAG, "Error parsing reboot config: " + ex.getMessage());
            clear();
        }
    }
}
