/*
 * Handles RESTART_APP by launching MainActivity in a cleared task and then exiting the process. It
 * applies two guards first: a 30 s grace period after this class is loaded, and a 30 s cooldown
 * stored in `SharedPreferences` that survives the exit.
 */
package com.example.client.service.command.executors;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.example.client.MainActivity;
import com.example.client.service.command.Command;
import com.example.client.service.command.CommandExecutor;
import com.example.client.service.command.CommandType;
import com.example.client.utils.AppLogger;

public class RestartAppExecutor implements CommandExecutor {
    private static final String TAG = "RESTART_APP_EXECUTOR";

    private static final long MIN_RESTART_INTERVAL_MS = 30_000;

    private static final long STARTUP_GRACE_PERIOD_MS = 30_000;

    /**
     * Set when the class is loaded in this process, so the grace period counts from first use of
     * the class, not strictly from launch.
     */
    private static final long APP_START_TIME = System.currentTimeMillis();

    private static final String PREFS_NAME = "restart_app_prefs";
    private static final String KEY_LAST_RESTART = "last_restart_time_ms";

    private final Context context;

    public RestartAppExecutor(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public CommandType supports() {
        return CommandType.RESTART_APP;
    }

    @Override
    public void execute(Command command) {
        long now = System.currentTimeMillis();

        long timeSinceStart = now - APP_START_TIME;

        // For example, a command arriving 10 s after load gives 10000 < 30000, so it is ignored
        // and logged as "10s".
        if (timeSinceStart < STARTUP_GRACE_PERIOD_MS) {
            AppLogger.w(TAG, "LOOP GUARD: Restart command received only "
                    + (timeSinceStart / 1000) + "s after app start. "
                    + "Ignoring to prevent restart loop. "
                    + "Grace period: " + (STARTUP_GRACE_PERIOD_MS / 1000) + "s");
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key defaults to 0, so the first restart is never rate-limited.
        long lastRestartTime = prefs.getLong(KEY_LAST_RESTART, 0);

        if (now - lastRestartTime < MIN_RESTART_INTERVAL_MS) {
            AppLogger.w(TAG, "RATE LIMIT: Restart requested too soon ("
                    + ((now - lastRestartTime) / 1000) + "s since last). "
                    + "Cooldown: " + (MIN_RESTART_INTERVAL_MS / 1000) + "s. "
                    + "Ignoring.");
            return;
        }

        // `commit()` writes synchronously. That matters here because `exit(0)` follows within the
        // same call and would cut off an asynchronous write.
        prefs.edit().putLong(KEY_LAST_RESTART, now).commit();

        AppLogger.i(TAG, "AUDIT: RESTART_APP executed. Payload: "
                + (command != null ? command.toString() : "null"));

        try {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
            );
            context.startActivity(intent);
            // The launch request is issued first, and then the process ends. If either call
            // throws, the error is logged and the app keeps running.
            Runtime.getRuntime().exit(0);
        } catch (Exception e) {
            AppLogger.e(TAG, "Restart failed: " + e.getMessage());
        }
    }
}
