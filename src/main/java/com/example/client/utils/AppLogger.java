/*
 * Mirrors each log call to Logcat and, for every level except debug, appends a line to a daily
 * file in a "logs" folder under the app's files directory, using one background HandlerThread.
 * init must run first: until then context is null and file writes are skipped, and after shutdown
 * the handler is null, so writes are dropped while Logcat output continues. Each queued task
 * rotates the day's file once it passes 5 MB, appends a pipe-separated timestamped line, then
 * trims the whole folder to 20 MB by deleting the least recently modified files. All tasks run on
 * the one looper thread, so rotation, appends and trimming never overlap.
 */
package com.example.client.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class AppLogger {

    private static Context context;
    private static HandlerThread logThread;
    private static Handler logHandler;
    
    /**
     * 5,242,880 bytes. The size is checked before each append, so a file can end slightly above
     * this limit.
     */
    private static final int MAX_FILE_SIZE = 5 * 1024 * 1024; // 5 MB
    public static void init(Context ctx) {
        // Keeping the application context means the static field does not hold on to whatever
        // Activity or Service called init.
        context = ctx.getApplicationContext();
        logThread = new HandlerThread("AppLogger-IO");
        logThread.start();
        logHandler = new Handler(logThread.getLooper());
    }

    public static void shutdown() {
        if (logThread != null) {
            // quitSafely lets messages that are already due run before the loop ends, so writes
            // posted just before shutdown still reach the file.
            logThread.quitSafely();
            logThread = null;
            logHandler = null;
        }
    }

    private static void rotateLogFiles(File baseFile) {
        try {
            File logFile3 = new File(baseFile.getAbsolutePath() + ".3");
            File logFile2 = new File(baseFile.getAbsolutePath() + ".2");
            File logFile1 = new File(baseFile.getAbsolutePath() + ".1");

            // The files shift from the oldest end first, so each rename target is already free.
            // For example, .3 is dropped, .2 becomes .3, .1 becomes .2, and base becomes .1. This
            // keeps at most three older copies of a day's file, and the next append starts a new
            // base file.
            if (logFile3.exists()) logFile3.delete();
            if (logFile2.exists()) logFile2.renameTo(logFile3);
            if (logFile1.exists()) logFile1.renameTo(logFile2);

            baseFile.renameTo(logFile1);
        } catch (Exception e) {
            Log.e("APP_LOGGER", "Log rotation failed: " + e.getMessage());
        }
    }

    private static void enforceMaxDirectorySize(File logDir) {
        try {
            File[] files = logDir.listFiles();
            if (files == null) return;

            long totalSize = 0;
            // The total counts every entry in the folder, including rotated copies and files from
            // earlier days.
            for (File f : files) totalSize += f.length();

            long maxDirSize = 20 * 1024 * 1024; // 20 MB limit for the entire logs directory

            // For example, a 23 MB total with a 4 MB oldest file deletes that one file, reaching
            // 19 MB, and stops.
            if (totalSize > maxDirSize) {
                // Delete oldest files first to make under limit
                Arrays.sort(files, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
                for (File f : files) {
                    long len = f.length();
                    // Only successful deletions reduce the running total, so a file that can't be
                    // deleted is still counted and the loop moves on to the next oldest.
                    if (f.delete()) {
                        totalSize -= len;
                        if (totalSize <= maxDirSize) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("APP_LOGGER", "Enforcing max directory size failed: " + e.getMessage());
        }
    }

    private static void writeToFileAsync(String level, String tag, String msg) {
        if (context == null) return;

        // Debug messages are not written to file
        if ("DEBUG".equals(level)) return;

        // Read once, so a shutdown on another thread can't null it before the post.
        final Handler handler = logHandler;
        // A null handler means init was never called or shutdown has already run.
        if (handler == null) return;

        // Truncate extremely large logs
        final String safeMsg = (msg != null && msg.length() > 2000)
                ? msg.substring(0, 2000) + "... [TRUNCATED]"
                : msg;

        // The message is cut before posting. For example, a 5,000-character message keeps its
        // first 2,000 characters plus the marker, and a null message is appended as "null".
        handler.post(() -> {
            try {
                // New SimpleDateFormat objects are made inside each task because the class is not
                // thread-safe. Both formats use the device's default time zone.
                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        .format(new Date());

                String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .format(new Date());

                File logDir = new File(context.getFilesDir(), "logs");
                if (!logDir.exists()) logDir.mkdirs();

                // The file is named "yyyy-MM-dd.log", so a new file begins each calendar day.
                File logFile = new File(logDir, date + ".log");

                // Rotate log file if it exceeds 5MB
                if (logFile.exists() && logFile.length() > MAX_FILE_SIZE) {
                    rotateLogFiles(logFile);
                }

                // Append mode creates the file if it is missing, and otherwise adds to its end.
                try (FileWriter fw = new FileWriter(logFile, true)) {
                    fw.append(timestamp)
                            .append(" | ")
                            .append(level)
                            .append(" | ")
                            .append(tag)
                            .append(" | ")
                            .append(safeMsg)
                            .append("\n");
                    fw.flush();
                }

                // After writing, ensure directory is under size limit
                enforceMaxDirectorySize(logDir);

            } catch (Exception e) {
                Log.e("APP_LOGGER", "File log failed: " + e.getMessage());
            }
        });
    }

    /**
     * Each level method logs to Logcat synchronously on the caller's thread, then queues the file
     * write.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        writeToFileAsync("INFO", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        writeToFileAsync("ERROR", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        writeToFileAsync("WARN", tag, msg);
    }
    /**
     * Debug output goes only to Logcat, because writeToFileAsync returns early for "DEBUG".
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        writeToFileAsync("DEBUG", tag, msg);
    }
}
