/*
 * Carries out a REFRESH command against a weakly held Activity. When that activity is a
 * `VideoPlayerActivity` with a `SnapshotRefreshManager`, it forces a refresh through that manager.
 * Otherwise it posts `engine.refresh()` to the UI thread.
 */
package com.example.client.service.command.executors;

import android.app.Activity;

import com.example.client.VideoPlayerActivity;
import com.example.client.service.PlayerEngine;
import com.example.client.service.SnapshotRefreshManager;
import com.example.client.service.command.Command;
import com.example.client.service.command.CommandExecutor;
import com.example.client.service.command.CommandType;
import com.example.client.utils.AppLogger;

import java.lang.ref.WeakReference;

public class RefreshExecutor implements CommandExecutor {
    private static final String TAG = "REFRESH_EXECUTOR";
    private final PlayerEngine engine;
    /**
     * A weak reference keeps this executor from holding a closed Activity in memory.
     */
    private final WeakReference<Activity> activityRef;

    public RefreshExecutor(PlayerEngine engine, Activity activity) {
        this.engine = engine;
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public CommandType supports() {
        return CommandType.REFRESH;
    }

    @Override
    public void execute(Command command) {
        AppLogger.i(TAG, "AUDIT: REFRESH executed. Payload: " + (command != null ? command.toString() : "null"));
        Activity activity = activityRef.get();
        // A collected, finishing or destroyed Activity ends the command, and neither refresh path
        // runs.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            AppLogger.w(TAG, "Cannot refresh: Activity reference is gone, finishing, or destroyed");
            return;
        }
        
        // Prefer SnapshotRefreshManager (dynamic API) if available
        if (activity instanceof VideoPlayerActivity) {
            VideoPlayerActivity videoActivity = (VideoPlayerActivity) activity;
            SnapshotRefreshManager refreshManager = videoActivity.getSnapshotRefreshManager();
            if (refreshManager != null) {
                AppLogger.i(TAG, "Triggering forced dynamic snapshot refresh from backend API");
                // This call runs on the caller's thread and is not posted to the UI thread. It
                // returns early, so `engine.refresh()` is skipped.
                refreshManager.forceRefresh(true);
                return;
            }
        }

        // Posted to the UI thread. A null engine makes it a no-op, and exceptions are only logged.
        activity.runOnUiThread(() -> {
            try {
                if (engine != null) {
                    engine.refresh();
                }
            } catch (Exception e) {
                AppLogger.e(TAG, "Error in REFRESH: " + e.getMessage());
            }
        });
    }
}
