/*
 * Describes one playable media item with optional scheduling limits (time and date window,
 * weekdays, play frequency) plus a loop counter kept only in memory. Fields are public and mutable
 * and also exposed through getters. Instances come either from the no-argument constructor with
 * fields filled in afterwards, or from Builder, whose build passes every collected value to the
 * full constructor. Only lastPlayedLoop has a setter, and neither creation path sets it, so each
 * new item starts at -1.
 */
package com.example.client.model;

import java.util.List;

public class MediaContent {

    public String id;
    public String playlistItemId;
    public String url;
    public String type;
    /**
     * This field is primitive, so an unset duration is 0, while playFrequency below is an Integer,
     * so an unset frequency is null rather than 0.
     */
    public int duration;
    public String status;
    public boolean audioEnabled;

    // Time window (optional)
    public String startTime;
    public String endTime;
    public String startDate;
    public String endDate;

    /**
     * Stored by reference from the builder or constructor, not copied; later changes to the
     * caller's list show up here, and a null list stays null.
     */
    public List<String> daysOfWeek;

    // Play frequency (optional)
    public Integer playFrequency;

    /**
     * Tracks the last run loop in which this item was evaluated for frequency checking.
     * Defaults to -1 so it passes at run 0. Soft in-memory state.
     */
    public int lastPlayedLoop = -1;

    /**
     * Leaves every field at its Java default except lastPlayedLoop, which keeps its -1
     * initializer.
     */
    public MediaContent() {}

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    // -------- Getters --------

    public String getId() {
        return id;
    }

    public String getPlaylistItemId() {
        return playlistItemId;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public String getStatus() {
        return status;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }
    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
    public List<String> getDaysOfWeek() {
        return daysOfWeek;
    }

    public Integer getPlayFrequency() {
        return playFrequency;
    }

    public int getLastPlayedLoop() {
        return lastPlayedLoop;
    }

    public void setLastPlayedLoop(int lastPlayedLoop) {
        this.lastPlayedLoop = lastPlayedLoop;
    }

    // -------- Builder --------

    public static class Builder {

        /**
         * Unset builder fields reach the item as null, 0 or false; the builder can be reused, and
         * each build creates a new item sharing the same daysOfWeek list.
         */
        private String id;
        private String playlistItemId;
        private String url;
        private String type;
        private int duration;
        private String status;
        private boolean audioEnabled;
        private String startTime;
        private String endTime;
        private String startDate;
        private String endDate;
        private List<String> daysOfWeek;
        private Integer playFrequency;
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder playlistItemId(String playlistItemId) {
            this.playlistItemId = playlistItemId;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder duration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public Builder audioEnabled(boolean audioEnabled) {
            this.audioEnabled = audioEnabled;
            return this;
        }

        public Builder startTime(String startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(String endTime) {
            this.endTime = endTime;
            return this;
        }
        public Builder startDate(String startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder endDate(String endDate) {
            this.endDate = endDate;
            return this;
        }
        public Builder daysOfWeek(List<String> daysOfWeek) {
            this.daysOfWeek = daysOfWeek;
            return this;
        }
        public Builder playFrequency(Integer playFrequency) {
            this.playFrequency = playFrequency;
            return this;
        }
        public MediaContent build() {
            // Arguments follow the constructor's order, not the field order: playFrequency comes
            // before startDate, endDate and daysOfWeek. The four time and date values are all
            // Strings, so swapping two of them still compiles and silently mixes up the window.
            return new MediaContent(
                    id,
                    playlistItemId,
                    url,
                    type,
                    duration,
                    status,
                    audioEnabled,
                    startTime,
                    endTime,
                    playFrequency,
                    startDate,
                    endDate,
                    daysOfWeek
            );
        }
    }

    // -------- Constructor --------

    public MediaContent(
            String id,
            String playlistItemId,
            String url,
            String type,
            int duration,
            String status,
            boolean audioEnabled,
            String startTime,
            String endTime,
            Integer playFrequency,
            String startDate,
            String endDate,
            List<String> daysOfWeek
            ) {
        // Assigns every argument directly, with no parsing, validation or defaulting, so malformed
        // time or date strings are stored as given.
        this.id = id;
        this.playlistItemId = playlistItemId;
        this.url = url;
        this.type = type;
        this.duration = duration;
        this.status = status;
        this.audioEnabled = audioEnabled;
        this.startTime = startTime;
        this.endTime = endTime;
        this.playFrequency = playFrequency;
        this.startDate = startDate;
        this.endDate = endDate;
        this.daysOfWeek = daysOfWeek;
    }
}
