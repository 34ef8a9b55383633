/*
 * Handles SET_VOLUME by reading a percentage from the payload, clamping it to 0–100, and scaling
 * it to the music stream's maximum index. It parses with the same key order and plain-integer
 * fallback as the rotate command, and it uses the application context so that no Activity is held.
 */
package com.example.client.service.command.executors;

import android.content.Context;
import android.media.AudioManager;

import com.example.client.service.command.Command;
import com.example.client.service.command.CommandExecutor;
import com.example.client.service.command.CommandType;
import com.example.client.utils.AppLogger;

import org.json.JSONObject;

public class SetVolumeExecutor implements CommandExecutor {
    private static final String TAG = "SET_VOLUME_EXECUTOR";
    private final Context context;

    public SetVolumeExecutor(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public CommandType supports() {
        return CommandType.SET_VOLUME;
    }

    @Override
    public void execute(Command command) {
        AppLogger.i(TAG, "AUDIT: SET_VOLUME executed. Payload: " + (command != null ? command.getPayload() : "null"));
        try {
            // The default of 50 is kept whenever no value is parsed: JSON with none of the keys, a
            // one-word "commandType", or an unparsable payload.
            int percentage = 50; // Default value

            if (command != null && command.getPayload() != null) {
                String payload = command.getPayload();
                try {
                    JSONObject obj = new JSONObject(payload);
                    // Only the first key found is used. A "value" that is not an integer throws
                    // into the outer catch, so it never reaches the "commandData" branch.
                    if (obj.has("value")) {
                        percentage = obj.getInt("value");
                    } else if (obj.has("commandData") && obj.optJSONObject("commandData") != null && obj.getJSONObject("commandData").has("value")) {
                        percentage = obj.getJSONObject("commandData").getInt("value");
                    } else if (obj.has("commandType")) {
                        String cmdType = obj.getString("commandType");
                        String[] parts = cmdType.trim().split("\\s+");
                        if (parts.length > 1) {
                            try {
                                percentage = Integer.parseInt(parts[1]);
                            } catch (NumberFormatException e) {
                                AppLogger.e(TAG, "Failed to parse volume from commandType: " + cmdType);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Try direct integer parsing
                    try {
                        // Reached for non-JSON payloads, such as "75", and after a JSON `getInt`
                        // failure. In the second case the JSON text itself fails to parse, the
                        // error is logged, and 50 stays.
                        percentage = Integer.parseInt(payload);
                    } catch (NumberFormatException nfe) {
                        AppLogger.e(TAG, "Invalid payload format for SET_VOLUME: " + payload);
                    }
                }
            }

            // Clamp percentage between 0 and 100
            if (percentage < 0) percentage = 0;
            // Clamping keeps out-of-range requests inside the scale. For example, 150 becomes 100
            // and -5 becomes 0.
            if (percentage > 100) percentage = 100;

            AppLogger.i(TAG, "Setting volume to: " + percentage + "%");

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                AppLogger.e(TAG, "AudioManager is null");
                return;
            }

            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Integer division rounds down. For example, 50% of a maximum of 15 gives 750 / 100 =
            // 7.
            int finalVolume = (percentage * maxVolume) / 100;

            // A flags value of 0 requests no volume UI or sound feedback.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, finalVolume, 0);
            AppLogger.i(TAG, "Volume set successfully to: " + finalVolume + "/" + maxVolume);
        } catch (Exception e) {
            AppLogger.e(TAG, "SET_VOLUME failed: " + e.getMessage());
        }
    }
}
