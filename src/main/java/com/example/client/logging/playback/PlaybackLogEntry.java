/*
 * Holds one playback record. Identity fields are fixed at construction, with nulls replaced by
 * defaults, and the start time is stamped at construction. end() fills in the end time and status,
 * while the loop count and zone details are set afterwards by the caller.
 */
package com.example.client.logging.playback;

import org.json.JSONArray;

public class PlaybackLogEntry {
  
  private final String videoId;
  private final String playlistItemId;
  private final String videoName;
  private final String mode;
  private final long startTime;
  
  /**
   * endTime stays 0 and status stays null until end() is called. The writer clamps the duration to
   * 0 when endTime is still 0.
   */
  private long endTime;
  private String status;
  private int loopCount = 0;
  private JSONArray zoneDetails;
  
  public PlaybackLogEntry(String videoId, String playlistItemId, String videoName, String mode) {
    this.videoId = videoId != null ? videoId : "";
    this.playlistItemId = playlistItemId != null ? playlistItemId : "";
    this.videoName = videoName != null ? videoName : "Unknown";
    this.mode = mode != null ? mode : "OFFLINE";
    // Wall-clock milliseconds at construction, not at any later playback event.
    this.startTime = System.currentTimeMillis();
  }
  
  /**
   * Can be called more than once; each call overwrites the end time and status.
   */
  public void end(String status) {
    this.endTime = System.currentTimeMillis();
    this.status = status != null ? status : "UNKNOWN";
  }
  
  public String getVideoId() { return videoId; }
  public String getPlaylistItemId() { return playlistItemId; }
  public String getVideoName() { return videoName; }
  public String getMode() { return mode; }
  public long getStartTime() { return startTime; }
  public long getEndTime() { return endTime; }
  public String getStatus() { return status; }
  public int getLoopCount() { return loopCount; }
  public void setLoopCount(int loopCount) { this.loopCount = loopCount; }
  public JSONArray getZoneDetails() { return zoneDetails; }
  public void setZoneDetails(JSONArray zoneDetails) { this.zoneDetails = zoneDetails; }
}
