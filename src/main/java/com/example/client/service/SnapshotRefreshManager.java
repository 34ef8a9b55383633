/*
 * Keeps the local screen, playlist and library snapshots in step with the backend on a repeating
 * 40-second cycle that start() begins and stop() ends. Each cycle starts on the main-thread
 * handler and skips itself while offline. Otherwise it hands the network work to a background task
 * that logs in again, fetches the screen record, resolves the active playlist, then refreshes the
 * playlist and its library items. Results that differ from the stored snapshots are saved, and the
 * player reloads only when something changed or a reload was forced. Player calls, activity
 * updates and rescheduling are posted back through the same handler, which stop() clears.
 */
package com.example.client.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.example.client.VideoPlayerActivity;
import com.example.client.core.AppExecutors;
import com.example.client.core.ConnectivityMonitor;
import com.example.client.network.ApiClient;
import com.example.client.network.AuthManager;
import com.example.client.utils.AppLogger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

public class SnapshotRefreshManager {

    private static final String TAG         = "SNAPSHOT_REFRESH";
    private static final long   REFRESH_INTERVAL_MS = 40000; // 40 seconds

    /**
     * Application context, so the manager holds no activity alive; the background task uses it for
     * the settings lookup and snapshot files.
     */
    private final Context      context;

    private final ApiClient            apiClient;
    private final PlayerEngine         playerEngine;
    /**
     * Bound to the main looper, so every posted step (timer, player calls, activity updates,
     * rescheduling) runs on the main thread whichever thread posts it.
     */
    private final Handler              handler = new Handler(Looper.getMainLooper());
    /**
     * Set only when the constructor receives a VideoPlayerActivity; otherwise null, and the
     * per-cycle activity update is skipped. The weak reference lets the activity be collected
     * while the manager lives on.
     */
    private WeakReference<VideoPlayerActivity> activityRef;
    /**
     * Gates start(), scheduleNext() and doRefresh(); once stop() clears it, queued or in-flight
     * cycles stop rescheduling themselves.
     */
    private boolean running = false;
    /**
     * Playlist id from the last screen record that parsed, used by getPlaylistId() when a cycle
     * gets no usable screen response; cleared whenever a changed screen snapshot is saved. It is
     * read and written from the network task.
     */
    private String cachedPlaylistId = null;
    /**
     * Handle of the cycle currently on the network pool, kept so stop() can cancel it.
     */
    private Future<?> refreshFuture;

    /**
     * The timer's task: a timed cycle never forces a player reload.
     */
    private final Runnable refreshRunnable = () -> doRefresh(false);



    public SnapshotRefreshManager(Context context, ApiClient apiClient, PlayerEngine playerEngine) {
        this.context      = context.getApplicationContext();
        this.apiClient    = apiClient;
        this.playerEngine = playerEngine;
        // Only an activity context lets the manager push standby, reboot and screen-property
        // updates back to that screen.
        if (context instanceof VideoPlayerActivity) {
            this.activityRef = new WeakReference<>((VideoPlayerActivity) context);
        } else {
            this.activityRef = null;
        }
    }

    /**
     * Does nothing when already running, so repeated calls don't stack timers. The first cycle
     * runs one full interval after start, not at once.
     */
    public void start() {
        if (running) return;
        running = true;
        AppLogger.i(TAG, "SnapshotRefreshManager started (interval: " + (REFRESH_INTERVAL_MS / 1000) + "s)");
        scheduleNext();
    }

    /**
     * Clears running first so anything already posted or still in flight stops rescheduling, then
     * drops every message queued on the handler, including queued player and activity updates, and
     * cancels the background cycle with interruption.
     */
    public void stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        if (refreshFuture != null) {
            refreshFuture.cancel(true);
            refreshFuture = null;
        }
        AppLogger.i(TAG, "SnapshotRefreshManager stopped");
    }


    /**
     * Removing any pending timer before posting keeps at most one timed cycle queued, even when
     * several paths ask for a reschedule.
     */
    private void scheduleNext() {
        if (!running) return;
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);
    }

    /**
     * Skips the wait: a cycle starts at once on the main thread and does its work on the network
     * pool, so stop() can cancel it. With forcePlayerReload true, the player reloads even when no
     * snapshot changed. The regular timer resumes when that cycle ends.
     */
    public void forceRefresh(boolean forcePlayerReload) {
        if (!running) return;
        AppLogger.i(TAG, "Forced immediate snapshot refresh requested (forcePlayerReload=" + forcePlayerReload + ")");
        // Dropping the pending timer stops a timed cycle from also firing while the forced one is
        // in progress; the forced cycle queues the next timer itself when it ends.
        handler.removeCallbacks(refreshRunnable);
        handler.post(() -> doRefresh(forcePlayerReload));
    }


    private void doRefresh() {
        doRefresh(false);
    }

    /**
     * Runs on the main thread and checks connectivity there before submitting the network steps;
     * forcePlayerReload is carried into the task and only affects the final reload decision.
     */
    private void doRefresh(boolean forcePlayerReload) {
        // Guard: if manager was stopped between scheduling and execution, bail out
        if (!running) return;

        // GUARD 1: Only run when online
        if (!ConnectivityMonitor.getInstance().isOnline()) {
            AppLogger.i(TAG, "Offline – skipping snapshot refresh");
            // Offline cycles do no network work and simply wait another full interval.
            scheduleNext();
            return;
        }

        AppLogger.i(TAG, "Online – starting snapshot refresh");

        // Run network calls and snapshot saves on a background thread
        refreshFuture = AppExecutors.submitNetwork(() -> {
            // Set by any saved change to the screen, playlist or library snapshot; together with
            // forcePlayerReload it decides whether the player reloads.
            boolean changed = false;
            try {
                // ── Re-login before each refresh cycle ────────────────────
                boolean loginOk = apiClient.login();
                // A failed login ends the cycle before any fetch, leaving every snapshot as it is,
                // and the next attempt comes one interval later.
                if (!loginOk) {
                    AppLogger.e(TAG, "Re-login failed, skipping refresh cycle");
                    scheduleNext();
                    return;
                }

                // ── Fetch latest screen snapshot from backend ────────────
                String deviceId = Settings.Secure.getString(
                        context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // A missing Android ID does not stop the cycle; the fixed id "UNKNOWN" is sent to
                // the backend instead.
                if (deviceId == null || deviceId.isEmpty()) deviceId = "UNKNOWN";

                AppLogger.i(TAG, "Heartbeat sync to backend is deactivated for now.");

                // Verify the device; the response doubles as the latest screen data
                String screenJson = apiClient.verifyDevice(deviceId);
                // This marker from verifyDevice means the server no longer knows the device: local
                // snapshots and the auth token are wiped, the player is not told, and only the
                // next timer is set.
                if ("DEVICE_UNREGISTERED".equals(screenJson)) {
                    AppLogger.w(TAG, "Device explicitly unregistered or deleted on server during refresh. Clearing all local snapshots and auth token.");
                    SnapshotManager.clearAllSnapshots(context);
                    AuthManager.getInstance().clearToken();

                    handler.post(this::scheduleNext);
                    return;
                }

                // Only a non-empty screen response updates the screen snapshot, the backend copy
                // and the standby and reboot settings; an empty one goes straight to playlist
                // resolution.
                if (screenJson != null && !screenJson.isEmpty()) {
                    if (SnapshotManager.hasScreenChanged(context, screenJson)) {
                        SnapshotManager.saveScreenSnapshot(context, screenJson);
                        AppLogger.i(TAG, "Screen snapshot CHANGED – saved new version");
                        changed = true;
                        // The playlist id may have moved with the screen, so the cache must not
                        // outlive the old screen record.
                        cachedPlaylistId = null; // invalidate cache when screen changes
                    } else {
                        AppLogger.i(TAG, "Screen snapshot unchanged – skipping save");
                    }

                    // ── Capture and push whole (current and latest) screen snapshot back up to backend ──
                    try {
                        // Reads back the stored snapshot, which is the new response if it was just
                        // saved or the equal earlier copy otherwise, and reports it with status
                        // set to ONLINE. A failure here is logged and the cycle goes on.
                        String currentScreenJson = SnapshotManager.readSnapshot(context, "screen_snapshot.json");
                        if (!currentScreenJson.isEmpty()) {
                            org.json.JSONObject screenJsonObj = new org.json.JSONObject(currentScreenJson);
                            screenJsonObj.put("status", "ONLINE");
                            apiClient.updateScreenData(deviceId, screenJsonObj);
                            AppLogger.i(TAG, "Whole screen snapshot sent back to backend after refresh");
                        }
                    } catch (Exception e) {
                        AppLogger.e(TAG, "Failed to send screen snapshot to backend: " + e.getMessage());
                    }

                    // Parse and apply updated standby/reboot config from backend
                    try {
                        // Both configs are parsed into their static holders before the activity
                        // update is posted, so when that update runs the static values are already
                        // the new ones.
                        StandbyConfig.parseAndApply(screenJson);
                        RebootConfig.parseAndApply(screenJson);
                    } catch (Exception e) {
                        AppLogger.e(TAG, "Failed to parse updated configs: " + e.getMessage());
                    }

                    // Update standby and reboot managers and screen properties in VideoPlayerActivity
                    handler.post(() -> {
                        // The activity update is skipped when no activity was given or it has been
                        // collected.
                        if (activityRef != null) {
                            VideoPlayerActivity activity = activityRef.get();
                            if (activity != null) {
                                activity.updateStandbyAndRebootManagers();
                                activity.applyScreenProperties();
                            }
                        }
                    });
                } else {
                    AppLogger.e(TAG, "Screen refresh returned empty response");
                }

                // Resolve the active playlist ID
                String playlistId = null;
                // With no response, or one that is not JSON, the id comes from the cache or the
                // stored screen snapshot.
                if (screenJson == null || screenJson.isEmpty()) {
                    playlistId = getPlaylistId();
                } else {
                    // Extract active playlist ID
                    try {
                        org.json.JSONObject screenJsonObj = new org.json.JSONObject(screenJson);
                        // overridePlaylist wins over playlist; a JSON null reads back as the text
                        // "null" and counts as unset. Example:
                        // {"overridePlaylist":"p2","playlist":"p1"} gives p2, and
                        // {"overridePlaylist":null,"playlist":"p1"} gives p1.
                        String overridePlaylist = screenJsonObj.optString("overridePlaylist", "");
                        String normalPlaylist = screenJsonObj.optString("playlist", "");

                        if (!overridePlaylist.isEmpty() && !overridePlaylist.equals("null")) {
                            playlistId = overridePlaylist;
                        } else if (!normalPlaylist.isEmpty() && !normalPlaylist.equals("null")) {
                            playlistId = normalPlaylist;
                        }
                        // The cache is overwritten even with null, so after a parsed screen with
                        // neither field a later fallback rereads the stored snapshot instead of
                        // using a stale id.
                        cachedPlaylistId = playlistId;
                    } catch (Exception e) {
                        AppLogger.e(TAG, "Error parsing screen response for playlist: " + e.getMessage());
                        playlistId = getPlaylistId();
                    }
                }

                // If both playlist and overridePlaylist are null, delete local snapshots
                if (playlistId == null) {
                    // With no playlist assigned, the stored playlist and library snapshots are
                    // deleted, the player is told on the main thread, and the cycle ends without
                    // fetching playlist or library data or reloading the player.
                    AppLogger.i(TAG, "Both playlist and overridePlaylist are NULL – clearing local data");
                    File playlistFile = new File(context.getFilesDir(), "playlist_snapshot.json");
                    File libraryFile = new File(context.getFilesDir(), "library_snapshot.json");
                    if (playlistFile.exists()) {
                        boolean deleted = playlistFile.delete();
                        AppLogger.i(TAG, "playlist_snapshot.json deleted: " + deleted);
                    }
                    if (libraryFile.exists()) {
                        boolean deleted = libraryFile.delete();
                        AppLogger.i(TAG, "library_snapshot.json deleted: " + deleted);
                    }
                    // Tell the player that no playlist is assigned
                    handler.post(() -> {
                        AppLogger.i(TAG, "Telling PlayerEngine: no playlist assigned");
                        playerEngine.handleNoPlaylist();
                    });
                    handler.post(this::scheduleNext);
                    return;
                }

                // ── Fetch latest playlist and library data ───────────────
                String playlistJson = apiClient.getPlaylistById(playlistId);
                // An empty playlist response keeps the stored snapshot, which the per-item step
                // below still reads.
                if (playlistJson != null && !playlistJson.isEmpty()) {
                    if (SnapshotManager.hasPlaylistChanged(context, playlistJson)) {
                        SnapshotManager.savePlaylistSnapshot(context, playlistJson);
                        AppLogger.i(TAG, "Playlist snapshot CHANGED – saved new version");
                        changed = true;
                    } else {
                        AppLogger.i(TAG, "Playlist snapshot unchanged – skipping save");
                    }
                } else {
                    AppLogger.e(TAG, "Playlist refresh returned empty response");
                }

                // --- Per-item library refresh ---
                // Parse the fetched playlist to identify all library items used
                boolean perItemFetched = false;
                // Any exception while collecting ids, for example a playlist item that is not an
                // object, lands in the catch below and leaves perItemFetched false, so the bulk
                // fetch runs.
                try {
                    // Reads the stored playlist rather than the response, so the library is still
                    // refreshed when this cycle's playlist fetch was empty or unchanged.
                    String currentPlaylistJson = SnapshotManager.readSnapshot(context, "playlist_snapshot.json");
                    if (!currentPlaylistJson.isEmpty()) {
                        org.json.JSONObject pJson = new org.json.JSONObject(currentPlaylistJson);
                        org.json.JSONArray pItemsArray = pJson.optJSONArray("items");

                        if (pItemsArray != null && pItemsArray.length() > 0) {
                            // Set of unique library item IDs used in this playlist
                            java.util.Set<String> uniqueLibIds = new java.util.LinkedHashSet<>();

                            // Ids come from each item's libraryItemId and, for items whose
                            // metadata.metadata.multiZone is true, from each zone's items. The
                            // linked set drops repeats in first-seen order: items A and B plus a
                            // zone holding A and C fetch A, B and C once each.
                            for (int i = 0; i < pItemsArray.length(); i++) {
                                org.json.JSONObject item = pItemsArray.getJSONObject(i);
                                
                                // Extract directly from item
                                String libId = item.optString("libraryItemId", "");
                                if (!libId.isEmpty()) {
                                    uniqueLibIds.add(libId);
                                }
                                
                                // Extract from nested multiZone structure if present
                                org.json.JSONObject meta = item.optJSONObject("metadata");
                                if (meta != null) {
                                    org.json.JSONObject inner = meta.optJSONObject("metadata");
                                    if (inner != null && inner.optBoolean("multiZone", false)) {
                                        org.json.JSONArray zones = inner.optJSONArray("zones");
                                        if (zones != null) {
                                            for (int j = 0; j < zones.length(); j++) {
                                                org.json.JSONObject zone = zones.getJSONObject(j);
                                                org.json.JSONArray zoneItems = zone.optJSONArray("items");
                                                if (zoneItems != null) {
                                                    for (int k = 0; k < zoneItems.length(); k++) {
                                                        String zLibId = zoneItems.getJSONObject(k).optString("libraryItemId", "");
                                                        if (!zLibId.isEmpty()) {
                                                            uniqueLibIds.add(zLibId);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Fetch refreshed details for each item individually
                            org.json.JSONArray refreshedItems = new org.json.JSONArray();
                            // One bad item is enough to discard the whole per-item list.
                            boolean itemFailed = false;
                            for (String libId : uniqueLibIds) {
                                try {
                                    String resp = apiClient.getLibraryItemById(libId);
                                    if (resp != null && !resp.isEmpty()) {
                                        String trimmed = resp.trim();
                                        // Accepted shapes: {"data":{...}} or {"data":[...]}
                                        // without a top-level id is unwrapped, any other object is
                                        // taken as the item, and a bare array has each element
                                        // added. Any other response counts as a failed item.
                                        if (trimmed.startsWith("{")) {
                                            org.json.JSONObject resObj = new org.json.JSONObject(trimmed);
                                            // Example: {"data":{"id":"x"}} adds the inner object,
                                            // while {"id":"x","data":{}} is added whole. A data
                                            // field that is neither object nor array adds nothing
                                            // and is not counted as a failure.
                                            if (resObj.has("data") && !resObj.has("id")) {
                                                Object dataField = resObj.get("data");
                                                if (dataField instanceof org.json.JSONObject) {
                                                    refreshedItems.put((org.json.JSONObject) dataField);
                                                } else if (dataField instanceof org.json.JSONArray) {
                                                    org.json.JSONArray dataArray = (org.json.JSONArray) dataField;
                                                    for (int i = 0; i < dataArray.length(); i++) {
                                                        // getJSONObject throws when an element is not an
                                                        // object, and the catch below turns that into a
                                                        // failed item.
                                                        refreshedItems.put(dataArray.getJSONObject(i));
                                                    }
                                                }
                                            } else {
                                                refreshedItems.put(resObj);
                                            }
                                        } else if (trimmed.startsWith("[")) {
                                            org.json.JSONArray resArray = new org.json.JSONArray(trimmed);
                                            for (int i = 0; i < resArray.length(); i++) {
                                                refreshedItems.put(resArray.getJSONObject(i));
                                            }
                                        } else {
                                            itemFailed = true;
                                        }
                                    } else {
                                        itemFailed = true;
                                    }
                                } catch (Exception e) {
                                    itemFailed = true;
                                }
                            }

                            // If any item failed to fetch or parse, or none was fetched, perItemFetched
                            // stays false and the bulk fetch below runs, so a partial list is never
                            // saved.
                            if (refreshedItems.length() > 0 && !itemFailed) {
                                // The library snapshot is stored as the JSON array text of the
                                // gathered items, in the order their ids were fetched.
                                String listPayload = refreshedItems.toString();
                                if (SnapshotManager.hasLibraryChanged(context, listPayload)) {
                                    SnapshotManager.saveLibrarySnapshot(context, listPayload);
                                    AppLogger.i(TAG, "Library snapshot CHANGED – saved (" + refreshedItems.length() + " items)");
                                    changed = true;
                                } else {
                                    AppLogger.i(TAG, "Library snapshot unchanged – skipping save");
                                }
                                perItemFetched = true; // skip fallback
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLogger.e(TAG, "Per-item library refresh error: " + e.getMessage());
                }

                // If per-item refresh fell back or failed to find items, perform standard bulk library fetch
                if (!perItemFetched) {
                    // The bulk fetch replaces the whole library snapshot; an empty response leaves
                    // the stored one untouched and marks no change.
                    String libraryJson = apiClient.getLibraryItems();
                    if (libraryJson != null && !libraryJson.isEmpty()) {
                        if (SnapshotManager.hasLibraryChanged(context, libraryJson)) {
                            SnapshotManager.saveLibrarySnapshot(context, libraryJson);
                            AppLogger.i(TAG, "Library snapshot CHANGED (full fallback)");
                            changed = true;
                        } else {
                            AppLogger.i(TAG, "Library snapshot unchanged (full fallback) – skipping");
                        }
                    }
                }

                // GUARD 2: If nothing changed, don't interrupt playback
                final boolean finalChanged = changed;
                // Example: with all snapshots unchanged a timed cycle leaves playback alone, while
                // forceRefresh(true) still reloads the player.
                if (!finalChanged && !forcePlayerReload) {
                    AppLogger.i(TAG, "No snapshot changes – player continues uninterrupted");
                } else {
                    // Snapshots changed – notify PlayerEngine to hot-reload on main thread
                    handler.post(() -> {
                        AppLogger.i(TAG, "Reloading PlayerEngine (changed=" + finalChanged + ", forced=" + forcePlayerReload + ")");
                        playerEngine.refresh();
                    });
                }

            } catch (Exception e) {
                AppLogger.e(TAG, "Refresh cycle error: " + e.getMessage());
            }
            // Normal completion and any exception caught above both end here, while the early
            // returns reschedule on their own, so each way out of the task asks for one next
            // timer. Posting keeps scheduleNext on the main thread.
            handler.post(this::scheduleNext);
        });
    }

    /**
     * Returns the cached id when set; otherwise reads the stored screen snapshot with the same
     * override-first rule and caches what it finds. Returns null when the stored snapshot text is
     * empty, neither field is set, or reading or parsing fails.
     */
    private String getPlaylistId() {
        try {
            if (cachedPlaylistId != null) return cachedPlaylistId;
            String json = SnapshotManager.readSnapshot(context, "screen_snapshot.json");
            if (json.isEmpty()) return null;
            org.json.JSONObject obj = new org.json.JSONObject(json);
            
            // Check overridePlaylist first
            String overridePlaylist = obj.optString("overridePlaylist", "");
            if (!overridePlaylist.isEmpty() && !overridePlaylist.equals("null")) {
                cachedPlaylistId = overridePlaylist;
                return cachedPlaylistId;
            }
            
            // Then check playlist field
            String normalPlaylist = obj.optString("playlist", "");
            if (!normalPlaylist.isEmpty() && !normalPlaylist.equals("null")) {
                cachedPlaylistId = normalPlaylist;
                return cachedPlaylistId;
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "Error reading playlist ID from screen snapshot: " + e.getMessage());
        }
        return null;
    }
}
