/*
 * Runs the player screen. onCreate keeps the display on, reads the target resolution from the
 * stored screen snapshot and starts a PlayerEngine. It then wires a CommandDispatcher holding
 * eight executors to an SSE listener keyed by ANDROID_ID, and starts a SnapshotRefreshManager that
 * shares the same engine. Standby and reboot managers are built from their static configs and
 * attached as lifecycle observers. The standby manager calls back into enterStandby and
 * exitStandby, which pause and resume the engine. onDestroy stops every helper before the engine.
 */
package com.example.client;

import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.example.client.config.AppConfig;
import com.example.client.network.ApiClient;
import com.example.client.service.PlayerEngine;
import com.example.client.service.RebootConfig;
import com.example.client.service.RebootManager;
import com.example.client.service.SSEListenerService;
import com.example.client.service.SnapshotManager;
import com.example.client.service.SnapshotRefreshManager;
import com.example.client.service.StandbyCallback;
import com.example.client.service.StandbyConfig;
import com.example.client.service.StandbyManager;
import com.example.client.service.command.CommandDispatcher;
import com.example.client.service.command.executors.CaptureScreenshotExecutor;
import com.example.client.service.command.executors.PlayNextExecutor;
import com.example.client.service.command.executors.PlayPreviousExecutor;
import com.example.client.service.command.executors.RebootExecutor;
import com.example.client.service.command.executors.RefreshExecutor;
import com.example.client.service.command.executors.RestartAppExecutor;
import com.example.client.service.command.executors.RotateScreenExecutor;
import com.example.client.service.command.executors.SetVolumeExecutor;
import com.example.client.utils.AppLogger;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * The player screen: plays the stored playlist, takes remote commands over SSE, refreshes the
 * snapshots every 40 s, and follows the standby window and the daily reboot.
 */
public class VideoPlayerActivity extends AppCompatActivity implements StandbyCallback {

    private static final String TAG = "VIDEO_PLAYER";

    private PlayerEngine playerEngine;
    private SSEListenerService sseListener;
    private SnapshotRefreshManager snapshotRefreshManager;
    private StandbyManager standbyManager;
    private RebootManager rebootManager;
    private View standbyView;
    /**
     * This flag is read and written only inside runOnUiThread blocks, so repeated standby checks
     * change the screen just once per transition.
     */
    private boolean inStandby = false;
    /**
     * A value of 0 means no emulated resolution. Only applyScreenProperties sets these fields;
     * other code reads them through the getters.
     */
    private int targetWidth = 0;
    private int targetHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_KEEP_SCREEN_ON holds the display on while this window is visible, without needing a
        // wake lock.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_player);
        standbyView = findViewById(R.id.standbyView);
        AppLogger.i(TAG, "=== VIDEO PLAYER CREATED ===");

        // Before the engine: the multi-zone view reads the emulated resolution when it is built.
        applyScreenProperties();
        // The engine finds its views by id in this activity, so setContentView must already have
        // run.
        playerEngine = new PlayerEngine(this);
        playerEngine.start();

        // ANDROID_ID identifies this screen on the SSE stream; Settings.Secure returns null when
        // the value was never written.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Executors that act on playback receive the engine, while the others get only this
        // activity as context. The dispatcher takes them as one fixed list.
        CommandDispatcher dispatcher = new CommandDispatcher(this, Arrays.asList(
                new PlayNextExecutor(playerEngine, this),
                new PlayPreviousExecutor(playerEngine, this),
                new RefreshExecutor(playerEngine, this),
                new RestartAppExecutor(this),
                new RebootExecutor(playerEngine, this),
                new SetVolumeExecutor(this),
                new RotateScreenExecutor(this),
                new CaptureScreenshotExecutor(this)));
        sseListener = new SSEListenerService(AppConfig.BASE_URL, androidId, dispatcher);
        sseListener.start();

        // This shares the engine with the executors, and other code reaches it through
        // getSnapshotRefreshManager.
        snapshotRefreshManager = new SnapshotRefreshManager(this, new ApiClient(), playerEngine);
        snapshotRefreshManager.start();

        // This runs last, after the engine has started. With standby disabled it calls
        // exitStandby, which does nothing here because inStandby is still false.
        updateStandbyAndRebootManagers();
    }

    public SnapshotRefreshManager getSnapshotRefreshManager() {
        return snapshotRefreshManager;
    }

    public int getTargetWidth() {
        return targetWidth;
    }

    public int getTargetHeight() {
        return targetHeight;
    }

    /**
     * Reads the emulated resolution ("1920x1080" in data.resolution) from the stored screen
     * snapshot; 0 x 0 when there is none.
     */
    public void applyScreenProperties() {
        // Resetting first means a snapshot without a resolution does not keep values from an
        // earlier call.
        targetWidth = 0;
        targetHeight = 0;
        try {
            String json = SnapshotManager.readSnapshot(this, SnapshotManager.SNAPSHOT_FILE);
            // An empty snapshot string skips parsing; malformed JSON throws and is logged below.
            JSONObject data = json.isEmpty() ? null : new JSONObject(json).optJSONObject("data");
            // Lower-casing lets "1920X1080" split as well: it becomes ["1920", "1080"]. A value
            // such as "" or "1080p" yields one element and leaves 0 x 0.
            String[] size = data != null ? data.optString("resolution", "").toLowerCase().split("x") : new String[0];
            if (size.length == 2) {
                // trim accepts spaces such as "1920 x 1080"; a non-number throws
                // NumberFormatException, which is caught below.
                targetWidth = Integer.parseInt(size[0].trim());
                targetHeight = Integer.parseInt(size[1].trim());
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "Invalid screen resolution in snapshot: " + e.getMessage());
        }
        AppLogger.i(TAG, "Target resolution: " + targetWidth + "x" + targetHeight);
    }

    /**
     * Replaces both managers from the current StandbyConfig and RebootConfig; the old ones stop.
     */
    public void updateStandbyAndRebootManagers() {
        // The old manager is stopped and removed as an observer before a new one is made, so
        // lifecycle events no longer reach it.
        if (standbyManager != null) {
            standbyManager.stop();
            getLifecycle().removeObserver(standbyManager);
            standbyManager = null;
        }
        if (StandbyConfig.isEnabled()) {
            standbyManager = new StandbyManager(this, StandbyConfig.getStartTime(), StandbyConfig.getEndTime());
            getLifecycle().addObserver(standbyManager);
            standbyManager.start();
        } else {
            // Turning standby off while the screen is in standby brings playback back at once
            // instead of leaving the standby view up.
            exitStandby();
        }

        if (rebootManager != null) {
            rebootManager.stop();
            getLifecycle().removeObserver(rebootManager);
            rebootManager = null;
        }
        // This uses the same replace pattern as standby; with reboot disabled, no manager remains
        // afterwards.
        if (RebootConfig.isEnabled()) {
            rebootManager = new RebootManager(this, playerEngine, RebootConfig.getRebootTime());
            getLifecycle().addObserver(rebootManager);
            rebootManager.start();
        }
    }

    /**
     * Called at every standby check; only a change of state touches the screen.
     */
    @Override
    public void enterStandby() {
        // runOnUiThread lets the manager call this from any thread; on the UI thread it runs at
        // once.
        runOnUiThread(() -> {
            // isDestroyed keeps a call posted after onDestroy from touching the views or the
            // stopped engine.
            if (inStandby || isDestroyed()) return;
            inStandby = true;
            standbyView.setVisibility(View.VISIBLE);
            playerEngine.pause();
        });
    }

    @Override
    public void exitStandby() {
        // This mirrors enterStandby and changes the screen only when leaving standby.
        runOnUiThread(() -> {
            if (!inStandby || isDestroyed()) return;
            inStandby = false;
            standbyView.setVisibility(View.GONE);
            playerEngine.resume();
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // This hides the status and navigation bars; IMMERSIVE_STICKY lets a swipe show them
            // briefly. Reapplying on each focus gain hides them again after another window has
            // taken focus.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onDestroy() {
        // Every helper holding the engine or this activity is stopped before the engine itself.
        // onDestroy relies on onCreate having set these fields.
        snapshotRefreshManager.stop();
        sseListener.stop();
        if (standbyManager != null) standbyManager.stop();
        if (rebootManager != null) rebootManager.stop();
        playerEngine.stop();
        AppLogger.i(TAG, "=== VIDEO PLAYER DESTROYED ===");
        super.onDestroy();
    }
}
