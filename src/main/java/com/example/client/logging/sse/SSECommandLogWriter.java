/*
 * Appends SSE connection and command events as timestamped lines to one log file per day and
 * device under the app's files directory, and prunes .log files older than seven days. init must
 * run first: it stores the application context and device id, then starts the background thread
 * whose Handler receives every write. Before init or after shutdown, lines are silently dropped.
 * Each public log method formats a message with a fixed level and tag and hands it to writeLine,
 * which captures the caller's thread details and posts the file I/O to that thread, so callers
 * never wait on disk.
 */
package com.example.client.logging.sse;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.example.client.utils.AppLogger;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes SSE-related command lines directly to dated .log files in
 * filesDir/sse_cmd_logs/
 * with timestamps.
 *
 * Runs on a lightweight background HandlerThread to avoid blocking SSE/network
 * threads.
 */
public class SSECommandLogWriter {

    /**
     * Subfolder of Context.getFilesDir() that holds the logs; each write creates it if it is
     * absent.
     */
    private static final String FOLDER_NAME = "sse_cmd_logs";
    /**
     * Posts write tasks to logThread's looper; writeLine treats null as not initialised or shut
     * down.
     */
    private static Handler logHandler;
    private static HandlerThread logThread;
    /**
     * Application context from init, kept for the process lifetime and used only to resolve the
     * files directory.
     */
    private static Context context;
    /**
     * Device id placed in every file name; a null or empty id passed to init becomes UNKNOWN.
     */
    private static String deviceId;

    public static void init(Context ctx, String androidId) {
        context = ctx.getApplicationContext();
        deviceId = (androidId == null || androidId.isEmpty()) ? "UNKNOWN" : androidId;
        logThread = new HandlerThread("SSECmdLog-IO");
        logThread.start();
        logHandler = new Handler(logThread.getLooper());
    }

    public static void shutdown() {
        if (logThread != null) {
            // quitSafely lets lines already posted be written before the looper stops, while
            // writeLine calls made after the fields are cleared below are dropped.
            logThread.quitSafely();
            logThread = null;
            logHandler = null;
        }
    }

    // ─── SSE Connection Events
    // ─────────────────────────────────────────────────────

    public static void logConnecting(String url) {
        // The tag column is a fixed string per method, not taken from the real caller; the padded
        // level strings are trimmed and re-padded in writeLine.
        writeLine("INFO ", "SSEListenerService$1", "Connecting SSE: " + url);
    }

    public static void logConnected() {
        writeLine("INFO ", "SSEListenerService$1", "SSE Connected Successfully");
    }

    public static void logConnectionFailed(int httpCode) {
        writeLine("ERROR", "SSEListenerService$1", "❌ SSE Connection failed. HTTP Code: " + httpCode);
    }

    public static void logDisconnected(String reason) {
        writeLine("WARN ", "SSEListenerService$1", "SSE Disconnected: " + reason);
    }

    public static void logConnectionError(String error) {
        writeLine("ERROR", "SSEListenerService$1", "❌ SSE Connection error: " + error);
    }

    // ─── SSE Command Received
    // ─────────────────────────────────────────────────────

    public static void logCommandReceived(String commandType, String commandId, String source, long timestamp,
            String rawPayload) {
        // Writes two lines per received command: a summary with the id (N/A when missing), then
        // the raw payload in full, untruncated, under the MainApp tag.
        writeLine("INFO ", "SSEListenerService$1",
                "SSE command: " + commandType + " [ID: " + safeId(commandId) + "]");
        writeLine("INFO ", "MainApp", "SSE Command: " + rawPayload);
    }

    // ─── Execution Results ───────────────────────────────────────────────────

    public static void logCommandExecuted(String commandType, String commandId, String rawPayload) {
        writeLine("INFO ", "CommandDispatcher",
                "✅ Executed: " + commandType + " [ID: " + safeId(commandId) + "]");
    }

    public static void logCommandSkippedDuplicate(String commandType, String commandId, String rawPayload) {
        writeLine("WARN ", "CommandDispatcher",
                "🔁 Duplicate command dropped: " + commandType + " [ID: " + safeId(commandId) + "]");
    }

    /**
     * The 2s in the message is fixed text; this method only records the event and does no
     * throttling itself.
     */
    public static void logCommandThrottled(String commandType, String commandId, String rawPayload) {
        writeLine("WARN ", "CommandDispatcher",
                "⏱️ Command throttled (same type within 2s): " + commandType + " [ID: " + safeId(commandId) + "]");
    }

    public static void logCommandNoExecutor(String commandType, String commandId, String rawPayload) {
        writeLine("WARN ", "CommandDispatcher",
                "⚠️ No executor found for: " + commandType + " [ID: " + safeId(commandId) + "]");
    }

    public static void logCommandFailed(String commandType, String commandId, String rawPayload, String error) {
        writeLine("ERROR", "CommandDispatcher",
                "❌ Command failed: " + commandType + " [ID: " + safeId(commandId) + "] Error: " + error);
    }

    public static void logCommandUnknownType(String commandType, String commandId, String rawPayload) {
        writeLine("ERROR", "CommandDispatcher",
                "❌ Invalid/Unrecognized command type: " + commandType + " [ID: " + safeId(commandId) + "]");
        // The payload is cut to 2000 characters here, unlike logCommandReceived, which writes it
        // whole.
        writeLine("ERROR", "CommandDispatcher", "Invalid command payload: " + truncate(rawPayload));
    }

    public static void logInvalidCommand(String typeStr, String commandId, String rawPayload) {
        // Only a typeStr of exactly MISSING_TYPE reads as missing; any other value, null included,
        // reads as empty. When the id is absent, the id suffix is left off rather than shown as
        // N/A.
        writeLine("ERROR", "CommandDispatcher",
                "❌ Invalid command — "
                        + ("MISSING_TYPE".equals(typeStr) ? "missing" : "empty")
                        + " 'commandType' field"
                        + (commandId != null && !commandId.isEmpty() ? " [ID: " + commandId + "]" : ""));
        writeLine("ERROR", "CommandDispatcher", "Invalid payload: " + truncate(rawPayload));
    }

    // ─── Internal ────────────────────────────────────────────────────────────

    private static String safeId(String id) {
        // Fills the [ID: ...] part, so a null or empty id prints as N/A instead of null or empty
        // brackets.
        return (id != null && !id.isEmpty()) ? id : "N/A";
    }

    private static String truncate(String text) {
        if (text == null)
            return "";
        // Example: a 2500-character payload becomes its first 2000 characters plus the suffix; a
        // payload of exactly 2000 characters is returned unchanged.
        if (text.length() > 2000) {
            return text.substring(0, 2000) + "... [TRUNCATED]";
        }
        return text;
    }

    /**
     * Write a single formatted log line to today's SSE command log file.
     * Format: [timestamp] [LEVEL] [thread-hash] [thread-name] [tag] message
     */
    private static void writeLine(String level, String source, String message) {
        // When not initialised or already shut down, the line is discarded, not queued. The
        // handler is read once, so a shutdown on another thread can't null it before the post.
        final Handler handler = logHandler;
        if (context == null || handler == null)
            return;

        // Capture thread metadata on the calling thread before handing off
        final String threadName = Thread.currentThread().getName();
        // Thread name and hashCode are read here because inside the posted task the current thread
        // would be the log thread itself; the hash is zero-padded to eight hex digits.
        final String threadHash = String.format("%08x", Thread.currentThread().hashCode());

        // Post to background thread for file I/O (non-blocking)
        handler.post(() -> {
            try {
                File folder = new File(context.getFilesDir(), FOLDER_NAME);
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                // The date uses the device's default time zone, so a new file starts at local
                // midnight; a fresh formatter per call avoids sharing SimpleDateFormat, which is
                // not thread-safe.
                String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                String fileName = today + "_" + deviceId + ".log";

                File file = new File(folder, fileName);
                String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                // level.trim() followed by %-5s restores a five-wide column, e.g. INFO becomes
                // "INFO " and ERROR stays "ERROR", so the level fields line up.
                String logLine = String.format("[%s] [%-5s] [%s] [%s] [%s] %s\n",
                        timestamp, level.trim(), threadHash, threadName, source, message);

                // Opens in append mode and closes the writer after each line, so every line is
                // flushed and the file released before the next task runs.
                try (FileWriter writer = new FileWriter(file, true)) {
                    writer.append(logLine);
                    writer.flush();
                }

                // Clean old files (7-day retention)
                cleanOldLogs(folder);

            } catch (Exception e) {
                // Any failure, from folder creation through pruning, loses only this line and is
                // reported through AppLogger; the log thread keeps running.
                AppLogger.e("SSE_CMD_LOG", "SSE cmd log write failed: " + e.getMessage());
            }
        });
    }

    /**
     * Runs after every written line, rescanning the whole folder each time.
     */
    private static void cleanOldLogs(File folder) {
        try {
            // listFiles returns null when the folder can't be read; that is treated as nothing to
            // prune.
            File[] files = folder.listFiles();
            if (files == null)
                return;

            // The cutoff is now minus 604,800,000 ms (7 days). Age is judged by lastModified, so
            // the file appended to today is never removed, and non-.log files and subfolders are
            // left alone.
            long cutoff = System.currentTimeMillis() - (7L * 24 * 60 * 60 * 1000);
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(".log") && f.lastModified() < cutoff) {
                    f.delete();
                }
            }
        } catch (Exception e) {
            AppLogger.e("SSE_CMD_LOG", "Failed to clean old SSE cmd logs: " + e.getMessage());
        }
    }
}
