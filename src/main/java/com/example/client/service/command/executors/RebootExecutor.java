/*
 * Carries out a REBOOT command by trying three reboot strategies in turn on a background thread:
 * su, then PowerManager, then plain shell commands. If none of them reports success, it relaunches
 * MainActivity and ends the process instead. `execute` applies a process-wide 60-second rate limit
 * before anything is scheduled. The strategies share only the allowlists and the context, and each
 * returns true as soon as it judges a reboot to be underway.
 */
package com.example.client.service.command.executors;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.example.client.MainActivity;
import com.example.client.core.AppExecutors;
import com.example.client.service.PlayerEngine;
import com.example.client.service.command.Command;
import com.example.client.service.command.CommandExecutor;
import com.example.client.service.command.CommandType;
import com.example.client.utils.AppLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class RebootExecutor implements CommandExecutor {
    private static final String TAG = "REBOOT_EXECUTOR";

    /**
     * The set is a HashSet, so `tryRootReboot` tries these paths in no fixed order. The bare "su"
     * entry is left for `ProcessBuilder` to resolve through the search path.
     */
    private static final Set<String> PERMITTED_SU_PATHS;
    static {
        Set<String> paths = new HashSet<>(Arrays.asList(
                "/system/bin/su",
                "/system/xbin/su",
                "/sbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "su"
        ));
        PERMITTED_SU_PATHS = Collections.unmodifiableSet(paths);
    }

    /**
     * `tryShellReboot` checks each command in its own array against this set and skips any command
     * that is not listed here.
     */
    private static final Set<String> PERMITTED_SHELL_COMMANDS;
    static {
        Set<String> commands = new HashSet<>(Arrays.asList(
                "reboot",
                "/system/bin/reboot",
                "svc power reboot",
                "setprop sys.powerctl reboot"
        ));
        PERMITTED_SHELL_COMMANDS = Collections.unmodifiableSet(commands);
    }

    private static final long MIN_REBOOT_INTERVAL_MS = 60 * 1000;
    /**
     * This field is static, so every instance in the process shares one limit. Starting at 0 lets
     * the first request pass, and the value is lost when the process ends.
     */
    private static long lastRebootTimeMs = 0;

    private final PlayerEngine engine;
    private final Context context;

    public RebootExecutor(PlayerEngine engine, Context context) {
        this.engine = engine;
        this.context = context;
    }

    @Override
    public CommandType supports() {
        return CommandType.REBOOT;
    }

    @Override
    public void execute(Command command) {
        long now = System.currentTimeMillis();
        // The class lock lets only one of two concurrent calls pass the check. The timestamp is
        // stored before any strategy runs, so a failed attempt also blocks retries. For example, a
        // request 30000 ms after the last accepted one is ignored because 30000 < 60000.
        synchronized (RebootExecutor.class) {
            if (now - lastRebootTimeMs < MIN_REBOOT_INTERVAL_MS) {
                AppLogger.w(TAG, "AUDIT / RATE LIMIT: Reboot requested too soon (" + (now - lastRebootTimeMs) + "ms since last). Ignoring reboot request.");
                return;
            }
            lastRebootTimeMs = now;
        }
        AppLogger.i(TAG, "AUDIT: REBOOT command execution authorized. Payload: " + (command != null ? command.toString() : "null"));

        // The strategies block for up to 10 or 15 s per attempt and sleep for 3 s, so they run off
        // the caller's thread. The chain stops at the first strategy that returns true.
        AppExecutors.networkIO().execute(() -> {
            AppLogger.i(TAG, "STRATEGY 1: Root reboot via su...");
            if (tryRootReboot()) {
                return;
            }

            AppLogger.i(TAG, "STRATEGY 2: PowerManager reboot...");
            if (tryPowerManagerReboot()) {
                return;
            }

            AppLogger.i(TAG, "STRATEGY 3: Shell reboot commands...");
            if (tryShellReboot()) {
                return;
            }

            AppLogger.e(TAG, "══════════════════════════════════════════════════════");
            AppLogger.e(TAG, "  ALL REBOOT METHODS FAILED");
            AppLogger.e(TAG, "");
            AppLogger.e(TAG, "  On Emulator: App cannot reboot device.");
            AppLogger.e(TAG, "  'adb root' only roots the shell, NOT app processes.");
            AppLogger.e(TAG, "  → Use server-side 'adb reboot' instead.");
            AppLogger.e(TAG, "");
            AppLogger.e(TAG, "  On Real Device: Install Magisk and grant su to app.");
            AppLogger.e(TAG, "══════════════════════════════════════════════════════");

            // This point is reached only when all three strategies have returned false.
            AppLogger.e(TAG, "Falling back to APP RESTART...");
            fallbackRestart();
        });
    }

    /**
     * Returns true only when an su process is still running after 15 s, which is read as a reboot
     * in progress. An exit with code 0 is followed by a 3 s wait, and then the next path is tried.
     * A missing file or an exception also moves on to the next path.
     */
    private boolean tryRootReboot() {
        for (String suPath : PERMITTED_SU_PATHS) {
            try {
                // The bare "su" name has no file to check, so it is always attempted.
                if (!suPath.equals("su")) {
                    File f = new File(suPath);
                    if (!f.exists()) continue;
                }

                AppLogger.i(TAG, "Trying su at: " + suPath);

                ProcessBuilder pb = new ProcessBuilder(suPath);
                // Merging stderr into stdout lets `readProcessOutput` log both streams from one
                // reader.
                pb.redirectErrorStream(true);
                Process process = pb.start();

                DataOutputStream os = new DataOutputStream(process.getOutputStream());
                os.writeBytes("reboot\n");
                os.writeBytes("exit\n");
                os.flush();
                // Closing stdin after "exit" ends the shell's input, so a shell that did not
                // reboot can terminate and `waitFor` can return.
                os.close();

                boolean finished = process.waitFor(15, TimeUnit.SECONDS);

                if (!finished) {
                    AppLogger.i(TAG, "su process still running → reboot in progress");
                    return true;
                }

                int exitCode = process.exitValue();
                AppLogger.i(TAG, "su reboot exit code: " + exitCode);

                if (exitCode == 0) {
                    Thread.sleep(3000);
                    AppLogger.w(TAG, "su returned 0 but device is still alive");
                }

                // The output is read only after the process has exited, so the read reaches end of
                // stream instead of waiting.
                readProcessOutput(process);
                process.destroy();

            } catch (Exception e) {
                AppLogger.w(TAG, "su at " + suPath + " failed: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Returns true once `reboot` returns, and false when the service is null or the call throws. A
     * `SecurityException` is logged separately from other failures.
     */
    private boolean tryPowerManagerReboot() {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                AppLogger.i(TAG, "Calling PowerManager.reboot()");
                pm.reboot(null);
                return true;
            }
        } catch (SecurityException se) {
            AppLogger.e(TAG, "PowerManager denied: " + se.getMessage());
        } catch (Exception e) {
            AppLogger.e(TAG, "PowerManager failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * Runs each command through "sh -c" with a 10 s limit. A command that does not finish in time
     * returns true, and any exit or exception moves on to the next command.
     */
    private boolean tryShellReboot() {
        String[] commands = {
                "reboot",
                "/system/bin/reboot",
                "svc power reboot",
                "setprop sys.powerctl reboot"
        };

        for (String cmd : commands) {
            try {
                if (!PERMITTED_SHELL_COMMANDS.contains(cmd)) {
                    AppLogger.e(TAG, "SECURITY ALERT: Blocked execution of command not in allowlist: " + cmd);
                    continue;
                }

                AppLogger.i(TAG, "Executing: sh -c \"" + cmd + "\"");

                ProcessBuilder pb = new ProcessBuilder("sh", "-c", cmd);
                pb.redirectErrorStream(true);
                Process process = pb.start();

                boolean finished = process.waitFor(10, TimeUnit.SECONDS);

                if (!finished) {
                    AppLogger.i(TAG, "Process did not exit → reboot may be in progress");
                    return true;
                }

                int exitCode = process.exitValue();
                AppLogger.i(TAG, cmd + " → exit code: " + exitCode);

                if (exitCode == 0) {
                    Thread.sleep(3000);
                    AppLogger.w(TAG, cmd + " returned 0 but device is still alive");
                }

                process.destroy();

            } catch (Exception e) {
                AppLogger.e(TAG, cmd + " failed: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * `FLAG_ACTIVITY_NEW_TASK` is needed because the context may not be an Activity, and
     * `CLEAR_TASK` drops the existing task. The launch request is issued before `exit(0)` ends the
     * current process.
     */
    private void fallbackRestart() {
        try {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
            );
            context.startActivity(intent);
            Runtime.getRuntime().exit(0);
        } catch (Exception e) {
            AppLogger.e(TAG, "App restart failed: " + e.getMessage());
        }
    }

    /**
     * Logs each line of the merged output at debug level until end of stream. Read errors are
     * dropped.
     */
    private void readProcessOutput(Process process) {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                AppLogger.d(TAG, "Process output: " + line);
            }
        } catch (Exception e) {
        }
    }
}
