/*
 * Tracks the single current playback in static state and writes it once when it finishes. start
 * replaces the current entry and clears the completion flag. The first of success, error or
 * skipped after that ends the entry with its status and hands it to PlaybackLogWriter; later calls
 * do nothing until the next start. The global loop count is copied into each entry at start, and
 * loop events go straight to the writer.
 */
package com.example.client.logging.playback;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

public class PlaybackLogger {
  
  private static final AtomicReference<PlaybackLogEntry> currentLog =
      new AtomicReference<>(null);
  
  private static final AtomicBoolean isCompleted =
      new AtomicBoolean(false);
  
  private static final AtomicInteger currentLoopCount =
      new AtomicInteger(0);
  
  /**
   * Only entries started after this call see the new count.
   */
  public static void setGlobalLoopCount(int count) {
    currentLoopCount.set(count);
  }
  
  public static void start(String videoId, String playlistItemId, String videoName, String mode) {
    PlaybackLogEntry entry =
        new PlaybackLogEntry(videoId, playlistItemId, videoName, mode);
    // The count is copied into the entry, so later changes to the global count don't affect this
    // entry.
    entry.setLoopCount(currentLoopCount.get());
    currentLog.set(entry);
    isCompleted.set(false);
  }
  
  public static void setZoneDetails(JSONArray zoneDetails) {
    PlaybackLogEntry entry = currentLog.get();
    if (entry != null) {
      entry.setZoneDetails(zoneDetails);
    }
  }
  
  /**
   * Overrides the copied count for the current entry only. Once the entry has been written, its
   * fields were already copied, so this has no effect on the log.
   */
  public static void setCurrentLoopCount(int count) {
    PlaybackLogEntry entry = currentLog.get();
    if (entry != null) {
      entry.setLoopCount(count);
    }
  }
  
  public static void success() {
    // compareAndSet lets exactly one finisher win per start, even across threads. For example,
    // success then error logs only SUCCESS. Before the first start, the first finisher flips the
    // flag but finds no entry and writes nothing.
    if (isCompleted.compareAndSet(false, true)) {
      PlaybackLogEntry entry = currentLog.get();
      if (entry != null) {
        entry.end("SUCCESS");
        PlaybackLogWriter.write(entry);
      }
    }
  }
  
  public static void error() {
    if (isCompleted.compareAndSet(false, true)) {
      PlaybackLogEntry entry = currentLog.get();
      if (entry != null) {
        entry.end("ERROR");
        PlaybackLogWriter.write(entry);
      }
    }
  }
  
  public static void skipped() {
    if (isCompleted.compareAndSet(false, true)) {
      PlaybackLogEntry entry = currentLog.get();
      if (entry != null) {
        entry.end("SKIPPED");
        PlaybackLogWriter.write(entry);
      }
    }
  }
  
  /**
   * Does not touch the current entry; the event is written on its own.
   */
  public static void loopCompleted(int loopCount) {
    PlaybackLogWriter.writeLoopEvent(loopCount);
  }
}
