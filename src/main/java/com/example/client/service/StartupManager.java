/*
 * Runs the online startup sequence for a player device: it logs in, asks the backend to verify the
 * device, and stores the screen, playlist and library responses as local snapshots through
 * SnapshotManager. The single public method works step by step. Failures in login, the verify call
 * or the screen id end it with false, while playlist and library problems are only logged. The
 * library step reads the playlist snapshot back from disk, so it depends on the playlist step
 * running earlier in the same call. Every request uses the ApiClient passed to the constructor,
 * and the whole sequence blocks the caller's thread, including 2-second sleeps between login
 * attempts.
 */
package com.example.client.service;

import android.content.Context;

import com.example.client.network.ApiClient;
import com.example.client.utils.AppLogger;
import com.example.client.utils.DeviceUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartupManager {

    private static final String TAG = "PLAYER_CLIENT";

    /**
     * Used for every backend call in the sequence; VerificationController passes in the same
     * instance it keeps for itself.
     */
    private final ApiClient apiClient;

    public StartupManager(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Verifies device registration and fetches full playlist/library.
     * @param deviceId Device ID
     * @param context Application context for local storage
     * @return true if verification succeeded and device is registered
     */
    public boolean verifyDevice(String deviceId, android.content.Context context) {

        // Any exception the nested try blocks do not catch ends up in the outer catch and yields
        // false. The nested blocks exist so that config and per-item library errors do not abort
        // verification.
        try {
            AppLogger.i(TAG, "-------------------------------------");
            AppLogger.i(TAG, "Starting device verification process");
            AppLogger.i(TAG, "Device ID: " + deviceId);
            AppLogger.i(TAG, "-------------------------------------");

            boolean loginSuccess = false;

            /*
             * Login retry loop — retries up to 3 times with 2-second delays.
             * After 3 failures we return false.
             */
            for (int loginAttempt = 1; loginAttempt <= 3; loginAttempt++) {

                AppLogger.i(TAG, "Login attempt: " + loginAttempt);

                // There are up to three login attempts, and every failed one, including the third,
                // is followed by a 2-second sleep. Three failures therefore cost about 6 seconds
                // plus the time of the calls.
                loginSuccess = apiClient.login();

                if (!loginSuccess) {
                    AppLogger.e(TAG, "Login attempt failed");
                    try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
                    continue;
                }

                AppLogger.i(TAG, "Login successful");
                break;
            }

            if (!loginSuccess) {
                AppLogger.e(TAG, "Login failed after 3 attempts. Online verification failed.");
                return false;
            }

            AppLogger.i(TAG, "Calling screen verification API");

            // 1️⃣ TRY TO FETCH SCREEN INFORMATION FROM BACKEND
            String verifyResponse = apiClient.verifyDevice(deviceId);

            // This sentinel answer is tested before the empty check because it calls for a
            // different reaction. Instead of a plain false, it clears the local snapshots and the
            // stored auth token through their managers before returning false.
            if ("DEVICE_UNREGISTERED".equals(verifyResponse)) {
                AppLogger.w(TAG, "Device explicitly unregistered/deleted on server. Clearing all local snapshots and auth token.");
                com.example.client.service.SnapshotManager.clearAllSnapshots(context);
                com.example.client.network.AuthManager.getInstance().clearToken();
                return false;
            }

            if (verifyResponse == null || verifyResponse.isEmpty()) {
                AppLogger.e(TAG, "API returned empty response. Online verification failed.");
                return false;
            }

            // The raw response is saved before it is parsed. A body that is not valid JSON is
            // still stored, then the JSONObject constructor throws and the outer catch returns
            // false.
            AppLogger.i(TAG, "Screen API Response received");

            // 2️⃣ SAVE INITIAL SCREEN SNAPSHOT
            SnapshotManager.saveScreenSnapshot(context, verifyResponse);
            AppLogger.i(TAG, "Initial screen snapshot saved");

            // JSON Object initialization
            JSONObject jsonResponse = new JSONObject(verifyResponse);

            // 3️⃣ COLLECT HARDWARE INFO + UPDATE SNAPSHOT DIRECTLY
            JSONObject data;
            // Hardware fields go under "data". If that key is missing or is not an object (for
            // example a JSON null or an array), a fresh object replaces it, so the merge always
            // has a target.
            if (jsonResponse.has("data") && jsonResponse.get("data") instanceof JSONObject) {
                data = jsonResponse.getJSONObject("data");
            } else {
                data = new JSONObject();
                jsonResponse.put("data", data);
            }

            JSONObject currentHardware = DeviceUtils.collectHardwareInfo(context);
            // The merge writes into the same object that jsonResponse holds. That way the
            // re-serialised snapshot saved next carries the hardware fields and the "ONLINE"
            // status.
            DeviceUtils.mergeHardwareInto(data, currentHardware);
            
            // Dynamically assign status
            jsonResponse.put("status", "ONLINE");

            // Save updated object
            SnapshotManager.saveScreenSnapshot(context, jsonResponse.toString());
            AppLogger.i(TAG, "Updated snapshot saved with hardware info");

            // Parse and initialize Standby/Reboot configs right away while we have the data!
            try {
                // These configs are parsed from the original response string, not from
                // jsonResponse, so they never see the merged hardware fields or the status. A
                // parse failure is logged and verification carries on.
                StandbyConfig.parseAndApply(verifyResponse);
                RebootConfig.parseAndApply(verifyResponse);
            } catch (Exception e) {
                AppLogger.e(TAG, "Failed to initialize Standby/Reboot configs: " + e.getMessage());
            }

            // 4️⃣ SYNC HARDWARE INFO TO BACKEND (deactivated)
            AppLogger.i(TAG, "Syncing hardware info to backend is deactivated for now.");

            // 5️⃣ EXTRACT PLAYLIST ID FROM SCREEN API RESPONSE
            String playlistId = jsonResponse.optString("playlist", null);
            // optString returns the null fallback only when the key is missing; a JSON null value
            // comes back as the text "null", which is why the checks below also reject that
            // string. Example: overridePlaylist "p2" with playlist "p1" picks "p2".
            // overridePlaylist null with playlist "p1" picks "p1". If both are absent, playlistId
            // stays null and the playlist fetch is skipped.
            String overridePlaylistId = jsonResponse.optString("overridePlaylist", null);

            // Override playlist takes priority if present
            if (overridePlaylistId != null && !overridePlaylistId.isEmpty() && !overridePlaylistId.equals("null")) {
                playlistId = overridePlaylistId;
                AppLogger.i(TAG, "Override playlist detected: " + playlistId);
            } else if (playlistId != null && !playlistId.isEmpty() && !playlistId.equals("null")) {
                AppLogger.i(TAG, "Playlist detected: " + playlistId);
            } else {
                playlistId = null;
            }

            // 6️⃣ IF PLAYLIST ID EXISTS → CALL PLAYLIST API
            if (playlistId != null) {

                AppLogger.i(TAG, "Fetching playlist snapshot from backend");

                // A null or empty playlist response is only logged. The library step below then
                // reads whatever playlist snapshot file already exists on disk, which may be left
                // over from an earlier run.
                String playlistResponse = apiClient.getPlaylistById(playlistId);

                // 7️⃣ SAVE PLAYLIST SNAPSHOT
                if (playlistResponse != null && !playlistResponse.isEmpty()) {

                    SnapshotManager.savePlaylistSnapshot(context, playlistResponse);
                    AppLogger.i(TAG, "Playlist snapshot created successfully");

                } else {
                    AppLogger.e(TAG, "Playlist API returned empty response");
                }

            } else {
                AppLogger.i(TAG, "No playlist assigned to this screen");
            }

            /*
             * 8️⃣ FETCH LIBRARY ITEMS REFERENCED BY PLAYLIST (not the entire app library)
             * 
             * Strategy:
             *   a) Parse libraryItemIds from playlist snapshot
             *   b) Fetch each ID individually
             *   c) If at least one item was fetched, save those results
             *   d) If no item could be fetched, fall back to full library snapshot
             *   e) If no specific IDs found, fall back to full library snapshot
             */

            boolean librarySuccess = false;
            AppLogger.i(TAG, "Fetching library items for playlist");

            try {
                // The playlist is read back by file name from the app files directory rather than
                // taken from playlistResponse. IDs are found only if SnapshotManager stored the
                // playlist under this name; when the file is absent, the per-item path is skipped
                // and the full-library fallback runs.
                File playlistFile = new File(context.getFilesDir(), "playlist_snapshot.json");

                if (playlistFile.exists()) {
                    StringBuilder sb = new StringBuilder();
                    java.io.FileReader fr = new java.io.FileReader(playlistFile);
                    java.io.BufferedReader br = new java.io.BufferedReader(fr);
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    br.close();

                    JSONObject playlistData = new JSONObject(sb.toString());
                    JSONArray items = playlistData.optJSONArray("items");

                    // A missing or empty "items" array leaves librarySuccess false, which leads to
                    // the full-library fallback.
                    if (items != null && items.length() > 0) {
                        // Collect all unique library item IDs referenced by the playlist
                        java.util.Set<String> libraryItemIds = new java.util.LinkedHashSet<>();

                        // The LinkedHashSet keeps first-seen order and drops repeats. Example:
                        // items A and B, plus a zone that also holds A, give two fetches, A then
                        // B.
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);

                            // Direct singleZone item
                            String libId = item.optString("libraryItemId", "");
                            if (!libId.isEmpty()) libraryItemIds.add(libId);

                            // multiZone items
                            JSONObject metadata = item.optJSONObject("metadata");
                            if (metadata != null) {
                                JSONObject innerMeta = metadata.optJSONObject("metadata");
                                // Zone IDs are collected only when metadata.metadata.multiZone is
                                // true; zones on an item without that flag are ignored.
                                if (innerMeta != null && innerMeta.optBoolean("multiZone", false)) {
                                    JSONArray zones = innerMeta.optJSONArray("zones");
                                    if (zones != null) {
                                        for (int z = 0; z < zones.length(); z++) {
                                            // getJSONObject throws when an entry is not an object.
                                            // That aborts the whole per-item step into the outer
                                            // library catch, and the full library is fetched
                                            // instead.
                                            JSONObject zone = zones.getJSONObject(z);
                                            JSONArray zoneItems = zone.optJSONArray("items");
                                            if (zoneItems != null) {
                                                for (int zi = 0; zi < zoneItems.length(); zi++) {
                                                    String zLibId = zoneItems.getJSONObject(zi).optString("libraryItemId", "");
                                                    if (!zLibId.isEmpty()) libraryItemIds.add(zLibId);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        AppLogger.i(TAG, "Found " + libraryItemIds.size() + " unique library item(s) in playlist");

                        // Fetch each library item individually and build a combined snapshot
                        JSONArray libraryArray = new JSONArray();
                        // Each ID is fetched separately. A failure for one ID is logged by the
                        // inner catch and the loop moves on, so the snapshot holds whichever items
                        // succeeded.
                        for (String libId : libraryItemIds) {
                            try {
                                String libResponse = apiClient.getLibraryItemById(libId);
                                if (libResponse != null && !libResponse.isEmpty()) {
                                    String trimmed = libResponse.trim();
                                    // A body that starts with neither a brace nor a bracket adds
                                    // nothing and is not logged.
                                    if (trimmed.startsWith("{")) {
                                        // An object with "data" and no "id" is treated as a
                                        // wrapper. {"data":{...}} adds the inner object,
                                        // {"data":[a,b]} adds both, and a "data" of any other type
                                        // adds nothing. An object that has "id" is added whole,
                                        // even if it also has "data".
                                        JSONObject libItem = new JSONObject(trimmed);
                                        // Handle both direct object and {"data": {...}} wrapped
                                        if (libItem.has("data") && !libItem.has("id")) {
                                            Object dataVal = libItem.get("data");
                                            if (dataVal instanceof JSONObject) {
                                                libraryArray.put((JSONObject) dataVal);
                                            } else if (dataVal instanceof JSONArray) {
                                                JSONArray dataArr = (JSONArray) dataVal;
                                                for (int j = 0; j < dataArr.length(); j++) {
                                                    libraryArray.put(dataArr.getJSONObject(j));
                                                }
                                            }
                                        } else {
                                            libraryArray.put(libItem);
                                        }
                                    } else if (trimmed.startsWith("[")) {
                                        // Unlikely for per-item, but handle gracefully
                                        JSONArray arr = new JSONArray(trimmed);
                                        for (int j = 0; j < arr.length(); j++) {
                                            libraryArray.put(arr.getJSONObject(j));
                                        }
                                    }
                                }
                            } catch (Exception perItemErr) {
                                AppLogger.e(TAG, "Error fetching library item " + libId + ": " + perItemErr.getMessage());
                            }
                        }

                        // Even one fetched item counts as success and prevents the fallback, so if
                        // 1 of 5 IDs resolves, the snapshot holds just that item. In both this
                        // branch and the fallback, downloadPlaylistMedia runs only after the
                        // library snapshot has been saved.
                        if (libraryArray.length() > 0) {
                            SnapshotManager.saveLibrarySnapshot(context, libraryArray.toString());
                            com.example.client.service.PlaylistSyncManager.downloadPlaylistMedia(context);

                            AppLogger.i(TAG, "Library snapshot created with " + libraryArray.length() + " item(s)");
                            librarySuccess = true;
                        } else {
                            AppLogger.e(TAG, "Per-item fetch returned 0 items, will try full library fallback");
                        }
                    }
                }
            } catch (Exception libEx) {
                AppLogger.e(TAG, "Per-item library fetch error: " + libEx.getMessage());
            }

            // Fallback: if per-item approach failed, fetch the full library
            if (!librarySuccess) {
                AppLogger.i(TAG, "Falling back to full library fetch");
                // The fallback runs when the playlist file is missing, lists no items, every
                // per-item fetch returned nothing usable, or the per-item step threw. An empty
                // response here saves nothing and skips the media download.
                String libraryResponse = apiClient.getLibraryItems();

                if (libraryResponse != null && !libraryResponse.isEmpty()) {
                    SnapshotManager.saveLibrarySnapshot(context, libraryResponse);
                    com.example.client.service.PlaylistSyncManager.downloadPlaylistMedia(context);
                    AppLogger.i(TAG, "Library snapshot created (full fallback)");
                } else {
                    AppLogger.e(TAG, "Full library fallback also returned empty");
                }
            }

            // 9️⃣ FINAL SUCCESS CHECK
            String screenId = jsonResponse.optString("id", null);

            // The return value depends only on the screen "id"; the playlist and library outcomes
            // above never change it.
            if (screenId != null && !screenId.isEmpty()) {

                AppLogger.i(TAG, "Device verification successful");
                AppLogger.i(TAG, "Screen ID: " + screenId);

                return true;
            }

            AppLogger.e(TAG, "Device verification failed: Screen ID missing");

            return false;

        } catch (Exception e) {

            // Snapshots written before the failure stay on disk; only the return value reports the
            // crash.
            AppLogger.e(TAG, "Verification process crashed: " + e.getMessage());

            return false;
        }
    }
}
