/*
 * Handles ROTATE_SCREEN on the UI thread of a weakly held Activity. It reads an angle from the
 * payload and maps it to a fixed landscape or portrait request. If no usable angle is found, it
 * flips the orientation from the current configuration.
 */
package com.example.client.service.command.executors;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.example.client.service.command.Command;
import com.example.client.service.command.CommandExecutor;
import com.example.client.service.command.CommandType;
import com.example.client.utils.AppLogger;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class RotateScreenExecutor implements CommandExecutor {
    private static final String TAG = "ROTATE_SCREEN_EXECUTOR";
    private final WeakReference<Activity> activityRef;

    public RotateScreenExecutor(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public CommandType supports() {
        return CommandType.ROTATE_SCREEN;
    }

    @Override
    public void execute(Command command) {
        AppLogger.i(TAG, "AUDIT: ROTATE_SCREEN executed. Payload: " + (command != null ? command.getPayload() : "null"));
        Activity activity = activityRef.get();
        // A collected, finishing or destroyed Activity ends the command before anything is posted.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            AppLogger.w(TAG, "Cannot rotate screen: Activity reference is gone, finishing, or destroyed");
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                int targetOrientation = -1; // -1 means no explicit angle parsed
                
                // The payload is parsed as JSON in order: top-level "value", then
                // "commandData.value", then the second word of "commandType". Only the first key
                // present is used, even if it yields no angle.
                if (command != null && command.getPayload() != null) {
                    String payload = command.getPayload();
                    try {
                        JSONObject obj = new JSONObject(payload);
                        if (obj.has("value")) {
                            int val = obj.getInt("value");
                            // Angles 90 and 270 map to landscape, and 0 and 180 to portrait. Any
                            // other angle, such as 45, leaves the target at -1 and falls through
                            // to the toggle.
                            if (val == 90 || val == 270) {
                                targetOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            } else if (val == 0 || val == 180) {
                                targetOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            }
                        } else if (obj.has("commandData") && obj.optJSONObject("commandData") != null && obj.getJSONObject("commandData").has("value")) {
                            int val = obj.getJSONObject("commandData").getInt("value");
                            if (val == 90 || val == 270) {
                                targetOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            } else if (val == 0 || val == 180) {
                                targetOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            }
                        } else if (obj.has("commandType")) {
                            String cmdType = obj.getString("commandType");
                            // For example, "ROTATE 270" splits into ["ROTATE", "270"], so
                            // `parts[1]` is 270, which maps to landscape. A single word leaves the
                            // target unset.
                            String[] parts = cmdType.trim().split("\\s+");
                            if (parts.length > 1) {
                                try {
                                    int val = Integer.parseInt(parts[1]);
                                    if (val == 90 || val == 270) {
                                        targetOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                                    } else if (val == 0 || val == 180) {
                                        targetOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                                    }
                                } catch (NumberFormatException e) {
                                    AppLogger.e(TAG, "Failed to parse rotation angle: " + parts[1]);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Try direct integer parsing
                        try {
                            // Reached when the payload is not a JSON object, or when a JSON
                            // `getInt` throws. For example, a plain "90" gives landscape. JSON
                            // text here fails to parse and is ignored, which leads to the toggle.
                            int val = Integer.parseInt(payload);
                            if (val == 90 || val == 270) {
                                targetOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            } else if (val == 0 || val == 180) {
                                targetOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }

                if (targetOrientation != -1) {
                    activity.setRequestedOrientation(targetOrientation);
                    AppLogger.i(TAG, "Requested orientation " + (targetOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "PORTRAIT") + " based on parameter");
                } else {
                    // Any orientation other than portrait, including undefined, is switched to
                    // portrait. Only portrait is switched to landscape.
                    int orientation = activity.getResources().getConfiguration().orientation;
                    if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        AppLogger.i(TAG, "Requested landscape orientation (toggled)");
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        AppLogger.i(TAG, "Requested portrait orientation (toggled)");
                    }
                }
            } catch (Exception e) {
                // A failure inside the posted task is logged and leaves the current orientation as
                // it was.
                AppLogger.e(TAG, "Error in ROTATE_SCREEN: " + e.getMessage());
            }
        });
    }
}
