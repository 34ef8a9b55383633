package com.example.client.utils;

import android.os.Handler;
import android.os.Looper;

import com.example.client.MainActivity;

import java.util.concurrent.TimeUnit;

/**
 * Starts MainActivity through the device's su, for boot on rooted devices. Each su call runs on a
 * background thread; the callback comes on the main thread.
 */
public class RootLauncher {

    private static final String TAG = "ROOT_LAUNCHER";
    private static final String LAUNCH_COMMAND = "am start -n "
            + MainActivity.class.getPackage().getName() + "/" + MainActivity.class.getName();

    public interface LaunchCallback {
        void onSuccess(int attemptNumber);
        void onAllAttemptsFailed(int totalAttempts);
    }

    /**
     * True when su runs a command and exits 0, which it does only once root is granted.
     */
    public static boolean isRootAvailable() {
        return runAsRoot("id");
    }

    /**
     * Waits initialDelayMs, then tries up to maxAttempts launches, retryDelayMs apart. Exactly one
     * callback is made.
     */
    public static void launchWithRetries(long initialDelayMs, int maxAttempts, long retryDelayMs,
                                         LaunchCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(() -> {
            sleepQuietly(initialDelayMs);
            for (int attempt = 1; attempt <= maxAttempts; attempt++) {
                AppLogger.i(TAG, "Root launch attempt " + attempt + "/" + maxAttempts);
                if (runAsRoot(LAUNCH_COMMAND)) {
                    final int succeeded = attempt;
                    main.post(() -> callback.onSuccess(succeeded));
                    return;
                }
                if (attempt < maxAttempts) sleepQuietly(retryDelayMs);
            }
            main.post(() -> callback.onAllAttemptsFailed(maxAttempts));
        }, "RootLauncher-Thread");
        worker.setDaemon(true);
        worker.start();
    }

    private static boolean runAsRoot(String command) {
        try {
            Process process = new ProcessBuilder("su", "-c", command)
                    .redirectErrorStream(true)
                    .start();
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroy();
                return false;
            }
            int exitCode = process.exitValue();
            AppLogger.i(TAG, "su -c \"" + command + "\" exit code: " + exitCode);
            return exitCode == 0;
        } catch (Exception e) {
            AppLogger.w(TAG, "su not usable: " + e.getMessage());
            return false;
        }
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
