/*
 * Appends playback records and loop events as indented JSON blocks to a per-day file in the
 * "playback" folder of the app's files directory. All file work runs on a dedicated HandlerThread.
 * init must run first: before it, or after shutdown, writes return without doing anything. Each
 * posted task builds the JSON, appends it followed by a blank line, then prunes .log files older
 * than seven days. Tasks run one at a time in the order they were posted.
 */
package com.example.client.logging.playback;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.example.client.utils.AppLogger;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaybackLogWriter {
  
  /**
   * Holds the application context, not the caller's context.
   */
  private static Context context;
  private static Handler logHandler;
  private static HandlerThread logThread;
  
  public static void init(Context ctx) {
    context = ctx.getApplicationContext();
    
    logThread = new HandlerThread("PlaybackLog-IO");
    logThread.start();
    logHandler = new Handler(logThread.getLooper());
  }
  
  /**
   * quitSafely lets messages already due run, then stops the thread. Clearing the handler makes
   * later writes return early; the context stays set.
   */
  public static void shutdown() {
    if (logThread != null) {
      logThread.quitSafely();
      logThread = null;
      logHandler = null;
    }
  }
  
  /**
   * Runs after every write. Only regular files ending in .log whose last-modified time is older
   * than 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms are deleted. Failed deletions are ignored.
   */
  private static void cleanOldPlaybackLogs(File folder) {
    try {
      
      File[] files = folder.listFiles();
      if (files == null) return;
      
      long sevenDaysAgo =
          System.currentTimeMillis() - (7L * 24 * 60 * 60 * 1000);
      
      for (File f : files) {
        
        if (!f.isFile()) continue;
        
        if (!f.getName().endsWith(".log")) continue;
        
        if (f.lastModified() < sevenDaysAgo) {
          f.delete();
        }
      }
      
    } catch (Exception e) {
      
      AppLogger.e("PlaybackLogWriter",
          "Failed to clean old logs: " + e.getMessage());
    }
  }
  
  public static void write(PlaybackLogEntry entry) {
    
    // The handler is read once, so a shutdown on another thread can't null it before the post.
    final Handler handler = logHandler;
    if (context == null || handler == null || entry == null) return;
    
    // Fields are copied on the caller's thread, so later setter calls on the entry don't change
    // the queued record. zoneDetails is still the same JSONArray reference, so changes to that
    // array can still show up.
    String videoId = entry.getVideoId();
    String playlistItemId = entry.getPlaylistItemId();
    String videoName = entry.getVideoName();
    String mode = entry.getMode();
    long startTime = entry.getStartTime();
    long endTime = entry.getEndTime();
    String status = entry.getStatus();
    int loopCount = entry.getLoopCount();
    JSONArray zoneDetails = entry.getZoneDetails();
    
    handler.post(() -> {
      try {
        
        File folder = new File(context.getFilesDir(), "playback");
        if (!folder.exists()) folder.mkdirs();
        
        // The file name uses the date when the task runs, not the entry's start time. An entry
        // that ends at 23:59 but is written after midnight lands in the next day's file.
        String fileName =
            new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date()) + ".log";
        
        File file = new File(folder, fileName);
        
        // If end() was never called, endTime is 0 and the difference is negative, so the duration
        // is clamped to 0.
        long duration = Math.max(0, endTime - startTime);
        
        SimpleDateFormat readableFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        
        JSONObject json = new JSONObject();
        json.put("videoId", videoId);
        json.put("itemId", playlistItemId);
        json.put("videoName", videoName);
        json.put("mode", mode);
        
        json.put("startTime", startTime);
        json.put("endTime", endTime);
        
        json.put("startTimeReadable", readableFormat.format(new Date(startTime)));
        json.put("endTimeReadable", readableFormat.format(new Date(endTime)));
        
        json.put("status", status);
        json.put("duration", duration);
        
        json.put("loopCount", loopCount);
        
        if (zoneDetails != null) {
          json.put("zones", zoneDetails);
        }
        
        // Indented by 4 spaces. Blocks are separated by blank lines, so a file is a sequence of
        // JSON objects rather than one document, and readers must split them.
        String prettyJson = json.toString(4);
        
        // true opens the file in append mode, so earlier records that day are kept.
        try (FileWriter writer = new FileWriter(file, true)) {
          writer.append(prettyJson).append("\n\n");
          writer.flush();
        }
        
        cleanOldPlaybackLogs(folder);
        
      } catch (Exception e) {
        AppLogger.e("PlaybackLogWriter",
            "Write failed: " + e.getMessage());
      }
    });
  }
  
  /**
   * Uses the same daily file and pruning as write. The timestamp is read inside the task, so it
   * records when the IO thread runs the task, not when this method was called.
   */
  public static void writeLoopEvent(int loopCount) {
    
    final Handler handler = logHandler;
    if (context == null || handler == null) return;
    
    handler.post(() -> {
      try {
        
        File folder = new File(context.getFilesDir(), "playback");
        if (!folder.exists()) folder.mkdirs();
        
        String fileName =
            new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date()) + ".log";
        
        File file = new File(folder, fileName);
        
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat readableFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        
        JSONObject json = new JSONObject();
        json.put("event", "LOOP_COMPLETED");
        json.put("loopCount", loopCount);
        json.put("timestamp", currentTime);
        json.put("timestampReadable",
            readableFormat.format(new Date(currentTime)));
        
        String prettyJson = json.toString(4);
        
        try (FileWriter writer = new FileWriter(file, true)) {
          writer.append(prettyJson).append("\n\n");
          writer.flush();
        }
        
        cleanOldPlaybackLogs(folder);
        
      } catch (Exception e) {
        AppLogger.e("PlaybackLogWriter",
            "Write loop event failed: " + e.getMessage());
      }
    });
  }
}
