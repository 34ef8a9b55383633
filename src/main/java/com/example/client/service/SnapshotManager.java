/*
 * Keeps three JSON snapshots (a screen object, a playlist object and a library array) in the app's
 * internal files directory and tells callers whether new JSON differs from what was last saved.
 * Every read, save and clear runs under one static lock, so a save never interleaves with a read
 * of the same file. Each save pretty-prints the JSON into a ".tmp" sibling, deletes the old file,
 * renames the temp file over it, then deletes any ".1", ".2" or ".3" copies beside it. Screen JSON
 * is merged with the stored snapshot both before saving and before comparing. The change checks
 * treat a missing snapshot or any parse error as a change.
 */
package com.example.client.service;

import android.content.Context;

import com.example.client.utils.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SnapshotManager {

    private static final String TAG = "PLAYER_CLIENT";
    public static final String SNAPSHOT_FILE = "screen_snapshot.json";
    public static final String PLAYLIST_SNAPSHOT_FILE = "playlist_snapshot.json";
    public static final String LIBRARY_SNAPSHOT_FILE = "library_snapshot.json";
    /**
     * One monitor shared by all public file operations; Java monitors are reentrant, so
     * saveScreenSnapshot can reach readSnapshot through mergeScreenData while it already holds
     * this lock.
     */
    private static final Object lock = new Object();
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, computed in int arithmetic and widened to long, well
     * inside int range.
     */
    private static final long MIN_FREE_SPACE_BYTES = 5 * 1024 * 1024; // 5 MB safety buffer

    /**
     * Checks only the free space of the target's directory against the fixed buffer, not the size
     * of the data being written; a file with no parent directory counts as lacking space, so the
     * save is skipped.
     */
    private static boolean hasEnoughSpace(File targetFile) {
        File parentDir = targetFile.getParentFile();
        if (parentDir == null) return false;
        long usableSpace = parentDir.getUsableSpace();
        if (usableSpace < MIN_FREE_SPACE_BYTES) {
            AppLogger.e(TAG, "Storage space check failed! Usable: " + usableSpace + " bytes, Required: " + MIN_FREE_SPACE_BYTES);
            return false;
        }
        return true;
    }

    /**
     * Removes the numbered copies of baseName; delete results are ignored and any exception is
     * logged and swallowed, so cleanup never fails the save that calls it.
     */
    private static void deleteLeftoverRotations(Context context, String baseName) {
        try {
            File bak1 = new File(context.getFilesDir(), baseName + ".1");
            if (bak1.exists()) bak1.delete();

            File bak2 = new File(context.getFilesDir(), baseName + ".2");
            if (bak2.exists()) bak2.delete();

            File bak3 = new File(context.getFilesDir(), baseName + ".3");
            if (bak3.exists()) bak3.delete();
        } catch (Exception e) {
            AppLogger.e(TAG, "Failed to clean leftover snapshot files: " + e.getMessage());
        }
    }

    /**
     * Returns the file's text with line breaks normalised to "\n" and outer whitespace trimmed; a
     * missing file and a read error both yield "", which every caller treats as "no snapshot".
     */
    public static String readSnapshot(Context context, String filename) {
        synchronized (lock) {
            File file = new File(context.getFilesDir(), filename);
            if (!file.exists()) return "";
            try {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                }
                return sb.toString().trim();
            } catch (Exception e) {
                AppLogger.e(TAG, "Failed to read snapshot file: " + filename + " error: " + e.getMessage());
                return "";
            }
        }
    }

    /**
     * Fills gaps in the new "data" object from the stored snapshot. For example, stored data
     * {"name":"Lobby","os":"13"} and new data {"name":" ","os":"14"} give
     * {"name":"Lobby","os":"14"}. Keys present only in the new data are kept and keys present only
     * in the old data are added. If there is no snapshot or either side fails to parse, the input
     * string is returned unchanged.
     */
    public static String mergeScreenData(Context context, String newJsonStr) {
        try {
            String oldSnapshotContent = readSnapshot(context, SNAPSHOT_FILE);
            // Returning before any parsing means newJsonStr comes back as is, even when it is not
            // valid JSON.
            if (oldSnapshotContent.isEmpty()) {
                return newJsonStr;
            }

            JSONObject newRoot = new JSONObject(newJsonStr);
            JSONObject oldRoot = new JSONObject(oldSnapshotContent);

            JSONObject newData = newRoot.optJSONObject("data");
            JSONObject oldData = oldRoot.optJSONObject("data");

            if (newData == null && oldData != null) {
                newRoot.put("data", oldData);
            } else if (newData != null && oldData != null) {
                // Keep old values where the new value is missing, null or blank
                Iterator<String> keys = oldData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Only string values are tested for blankness, so 0, false, an empty object or
                    // an empty array count as real values and overwrite the old one.
                    boolean isNewValueEmpty = !newData.has(key) || newData.isNull(key)
                            || (newData.get(key) instanceof String && ((String) newData.get(key)).trim().isEmpty());
                    if (isNewValueEmpty) {
                        newData.put(key, oldData.get(key));
                    }
                }
            }
            return newRoot.toString();
        } catch (Exception e) {
            AppLogger.e(TAG, "Failed to merge screen data: " + e.getMessage());
            return newJsonStr;
        }
    }

    /**
     * Strips these keys in place so that differences in them alone never make hasScreenChanged
     * report a change; removing a key that is absent has no effect.
     */
    private static void normalizeDataForComparison(JSONObject dataObj) {
        if (dataObj == null) return;
        dataObj.remove("deviceName");
        dataObj.remove("os");
        dataObj.remove("cpu");
        dataObj.remove("ram");
        dataObj.remove("disk");
        dataObj.remove("ipAddress");
        dataObj.remove("appStartTime");
    }

    /**
     * Merges first, so a field that is blank in the new JSON but would be filled from the snapshot
     * on save does not count as a change.
     */
    public static boolean hasScreenChanged(Context context, String newJson) {
        try {
            String oldContent = readSnapshot(context, SNAPSHOT_FILE);
            if (oldContent.isEmpty()) return true;

            String mergedNewJson = mergeScreenData(context, newJson);
            JSONObject newRoot = new JSONObject(mergedNewJson);
            JSONObject oldRoot = new JSONObject(oldContent);

            normalizeDataForComparison(newRoot.optJSONObject("data"));
            normalizeDataForComparison(oldRoot.optJSONObject("data"));

            // Both sides are re-serialised with a 4-space indent, so whitespace in the input does
            // not matter, but Android's org.json keeps keys in insertion order, so the same fields
            // in another order compare unequal.
            return !newRoot.toString(4).trim().equals(oldRoot.toString(4).trim());
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Same comparison as hasScreenChanged but with no merge and no key stripping, so every field
     * counts.
     */
    public static boolean hasPlaylistChanged(Context context, String newJson) {
        try {
            String oldContent = readSnapshot(context, PLAYLIST_SNAPSHOT_FILE);
            if (oldContent.isEmpty()) return true;

            JSONObject n = new JSONObject(newJson);
            JSONObject o = new JSONObject(oldContent);
            return !n.toString(4).trim().equals(o.toString(4).trim());
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Expects a top-level array on both sides; an object or malformed input throws and the method
     * returns true.
     */
    public static boolean hasLibraryChanged(Context context, String newJson) {
        try {
            String oldContent = readSnapshot(context, LIBRARY_SNAPSHOT_FILE);
            if (oldContent.isEmpty()) return true;

            JSONArray n = new JSONArray(newJson);
            JSONArray o = new JSONArray(oldContent);
            return !n.toString(4).trim().equals(o.toString(4).trim());
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Stores the merged JSON rather than the raw input, so values the update left blank survive
     * from the previous snapshot.
     */
    public static void saveScreenSnapshot(Context context, String json) {
        synchronized (lock) {
            try {
                AppLogger.i(TAG, "Starting screen snapshot save process");
                String mergedJson = mergeScreenData(context, json);
                File finalFile = new File(context.getFilesDir(), SNAPSHOT_FILE);
                // On low space nothing is written and the previous snapshot stays in place.
                if (!hasEnoughSpace(finalFile)) return;

                File tempFile = new File(context.getFilesDir(), SNAPSHOT_FILE + ".tmp");
                try (FileWriter writer = new FileWriter(tempFile)) {
                    // The temp file is already created by FileWriter; if parsing throws here, the
                    // catch below logs the error and the final file is left untouched.
                    JSONObject jsonObject = new JSONObject(mergedJson);
                    writer.write(jsonObject.toString(4));
                    writer.flush();
                }

                // Between this delete and the rename no snapshot file exists; if the rename fails,
                // readSnapshot returns "" and the next change check reports a change.
                if (finalFile.exists()) {
                    finalFile.delete();
                }
                boolean renamed = tempFile.renameTo(finalFile);
                if (!renamed) {
                    AppLogger.e(TAG, "Failed to rename temp screen snapshot file atomically");
                } else {
                    AppLogger.i(TAG, "Screen snapshot saved successfully. Path: " + finalFile.getAbsolutePath());
                }

                // Runs whether or not the rename succeeded.
                deleteLeftoverRotations(context, SNAPSHOT_FILE);
            } catch (Exception e) {
                AppLogger.e(TAG, "Failed to save screen snapshot: " + e.getMessage());
            }
        }
    }

    /**
     * Writes the input without merging; it must parse as a JSON object, otherwise the existing
     * snapshot is not replaced.
     */
    public static void savePlaylistSnapshot(Context context, String json) {
        synchronized (lock) {
            try {
                AppLogger.i(TAG, "Starting playlist snapshot save process");
                File finalFile = new File(context.getFilesDir(), PLAYLIST_SNAPSHOT_FILE);
                if (!hasEnoughSpace(finalFile)) return;

                File tempFile = new File(context.getFilesDir(), PLAYLIST_SNAPSHOT_FILE + ".tmp");
                try (FileWriter writer = new FileWriter(tempFile)) {
                    JSONObject jsonObject = new JSONObject(json);
                    writer.write(jsonObject.toString(4));
                    writer.flush();
                }

                if (finalFile.exists()) {
                    finalFile.delete();
                }
                boolean renamed = tempFile.renameTo(finalFile);
                if (!renamed) {
                    AppLogger.e(TAG, "Failed to rename temp playlist snapshot file atomically");
                } else {
                    AppLogger.i(TAG, "Playlist snapshot saved successfully. Path: " + finalFile.getAbsolutePath());
                }

                deleteLeftoverRotations(context, PLAYLIST_SNAPSHOT_FILE);
            } catch (Exception e) {
                AppLogger.e(TAG, "Failed to save playlist snapshot: " + e.getMessage());
            }
        }
    }

    /**
     * Same sequence as the playlist save, but the input must parse as a JSON array.
     */
    public static void saveLibrarySnapshot(Context context, String json) {
        synchronized (lock) {
            try {
                AppLogger.i(TAG, "Starting library snapshot save process");
                File finalFile = new File(context.getFilesDir(), LIBRARY_SNAPSHOT_FILE);
                if (!hasEnoughSpace(finalFile)) return;

                File tempFile = new File(context.getFilesDir(), LIBRARY_SNAPSHOT_FILE + ".tmp");
                try (FileWriter writer = new FileWriter(tempFile)) {
                    JSONArray jsonArray = new JSONArray(json);
                    writer.write(jsonArray.toString(4));
                    writer.flush();
                }

                if (finalFile.exists()) {
                    finalFile.delete();
                }
                boolean renamed = tempFile.renameTo(finalFile);
                if (!renamed) {
                    AppLogger.e(TAG, "Failed to rename temp library snapshot file atomically");
                } else {
                    AppLogger.i(TAG, "Library snapshot saved successfully. Path: " + finalFile.getAbsolutePath());
                }

                deleteLeftoverRotations(context, LIBRARY_SNAPSHOT_FILE);
            } catch (Exception e) {
                AppLogger.e(TAG, "Failed to save library snapshot: " + e.getMessage());
            }
        }
    }

    /**
     * For each of the three names, removes the final file, its ".tmp" file and its numbered
     * copies; a failed delete is only logged, while an exception ends the loop for the remaining
     * names.
     */
    public static void clearAllSnapshots(Context context) {
        synchronized (lock) {
            try {
                String[] snapshotFiles = {SNAPSHOT_FILE, PLAYLIST_SNAPSHOT_FILE, LIBRARY_SNAPSHOT_FILE};
                for (String filename : snapshotFiles) {
                    File file = new File(context.getFilesDir(), filename);
                    if (file.exists()) {
                        boolean deleted = file.delete();
                        AppLogger.i(TAG, "Deleted snapshot file: " + filename + " -> " + deleted);
                    }
                    
                    // Delete temporary files too
                    File tempFile = new File(context.getFilesDir(), filename + ".tmp");
                    if (tempFile.exists()) tempFile.delete();
                    
                    // Cleanup leftover rotations
                    deleteLeftoverRotations(context, filename);
                }
                AppLogger.i(TAG, "All local snapshots and rotations deleted successfully.");
            } catch (Exception e) {
                AppLogger.e(TAG, "Failed to clear all snapshots: " + e.getMessage());
            }
        }
    }
}
