/*
 * Holds the standby window as process-wide static state: parseAndApply() fills it from a screen
 * record and readers use the getters. Any record without a complete, enabled window resets it to
 * disabled with empty times.
 */
package com.example.client.service;

import com.example.client.utils.AppLogger;

public class StandbyConfig {

    /**
     * Volatile so a value written by the refresh thread is seen by readers on other threads.
     */
    private static volatile boolean enabled = false;
    private static volatile String startTime = "";
    private static volatile String endTime = "";

    public static void set(boolean status, String start, String end) {
        enabled = status;
        startTime = start;
        endTime = end;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static String getStartTime() {
        return startTime;
    }

    public static String getEndTime() {
        return endTime;
    }

    public static void clear() {
        enabled = false;
        startTime = "";
        endTime = "";
    }

    /**
     * Reads data.standbyTime and sets the window only when status is true and both start and end
     * are non-empty; an empty input, missing data, a false status, blank times or a parse error
     * all clear it. Example:
     * {"data":{"standbyTime":{"status":true,"start":"22:00","end":"06:00"}}} enables 22:00 to
     * 06:00.
     */
    public static void parseAndApply(String screenJsonStr) {
        try {
            if (screenJsonStr == null || screenJsonStr.isEmpty()) {
                clear();
                return;
            }
            org.json.JSONObject screenObj = new org.json.JSONObject(screenJsonStr);
            org.json.JSONObject data = screenObj.optJSONObject("data");
            if (data != null && data.has("standbyTime")) {
                org.json.JSONObject standbyObj = data.getJSONObject("standbyTime");
                boolean status = standbyObj.optBoolean("status", false);
                if (status) {
                    String start = standbyObj.optString("start", "");
                    String end = standbyObj.optString("end", "");
                    if (!start.isEmpty() && !end.isEmpty()) {
                        set(true, start, end);
                        AppLogger.i("STANDBY_CONFIG", "Parsed and set standby config: enabled=true, start=" + start + ", end=" + end);
                        return;
                    }
                }
            }
            clear();
        } catch (Exception e) {
            AppLogger.e("STANDBY_CONFIG", "Error parsing standby config: " + e.getMessage());
            clear();
        }
    }
}
