package com.example.client.service.command.executors;

import android.app.Activity;

import com.example.client.service.PlayerEngine;
import com.example.client.service.command.Command;
import com.example.client.service.command.CommandExecutor;
import com.example.client.service.command.CommandType;
import com.example.client.utils.AppLogger;

import java.lang.ref.WeakReference;

/**
 * Executor for manually skipping to the next content item in playback sequence.
 *
 * <h3>Thread Safety:</h3>
 * <p>Executes actions on the UI thread.</p>
 *
 * <h3>Memory Management:</h3>
 * <p>Uses WeakReference to avoid holding on to the activity.</p>
 *
 * @see CommandExecutor#execute(Command)
 * @see PlayerEngine#forcePlayNext()
 */
public class PlayNextExecutor implements CommandExecutor {

    private static final String TAG = "PLAY_NEXT_EXECUTOR";
    private final PlayerEngine engine;
    /**
     * A weak reference, so a pending command does not keep the activity alive.
     */
    private final WeakReference<Activity> activityRef;

    /**
     * Constructs a play next executor with required dependencies.
     *
     * @param engine Player engine responsible for content navigation
     * @param activity Current activity context (held via WeakReference)
     */
    public PlayNextExecutor(PlayerEngine engine, Activity activity) {
        this.engine = engine;
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Returns {@link CommandType#PLAY_NEXT} as the supported command type.
     *
     * @return PLAY_NEXT command type
     */
    @Override
    public CommandType supports() {
        return CommandType.PLAY_NEXT;
    }

    /**
     * Executes the play next command.
     *
     * <p>Performs the following steps:</p>
     * <ol>
     *   <li>Logs audit trail for the command with payload data</li>
     *   <li>Validates activity reference (checks for null, finishing, or destroyed state)</li>
     *   <li>Executes on UI thread via activity.runOnUiThread()</li>
     *   <li>Calls {@link PlayerEngine#forcePlayNext()} to advance content</li>
     * </ol>
     *
     * <p><b>Error Handling:</b></p>
     * <p>If activity is invalid, logs warning and skips execution. Catches all exceptions
     * during playback navigation attempt to prevent crashes.</p>
     *
     * @param command The command to execute
     */
    @Override
    public void execute(Command command) {
        // Audit trace
        AppLogger.i(TAG, "AUDIT: PLAY_NEXT executed. Payload: " + (command != null ? command.toString() : "null"));

        // Checked on the calling thread before posting. The lambda then holds the activity
        // strongly until it runs.
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            AppLogger.w(TAG, "Cannot trigger play next: Activity reference is gone, finishing, or destroyed");
            return;
        }

        // Runs at once when already on the UI thread; otherwise it is posted and execute returns
        // before playback changes.
        activity.runOnUiThread(() -> {
            try {
                // A null engine makes the command a silent no-op.
                if (engine != null)
                    engine.forcePlayNext();
            } catch (Exception e) {
                // Errors are caught here because the dispatcher's catch does not cover code run
                // later on the UI thread.
                AppLogger.e(TAG, "Error in PLAY_NEXT: " + e.getMessage());
            }
        });
    }
}
