/*
 * Brings the local media cache in line with the stored playlist and library snapshots.
 * downloadPlaylistMedia reads both JSON files from app storage and gathers library ids from
 * top-level items and from the zones of items flagged multiZone. It resolves each id to its
 * library entry's filePath and downloads http or https files not yet cached into the media folder.
 * Cache names come from the URL's hash plus getExtension; cleanStaleMedia deletes every file whose
 * name was not produced in the pass. All work, network I/O included, blocks the calling thread,
 * and an exception outside one file's download ends the pass without cleanup.
 */
package com.example.client.service;

import android.content.Context;

import com.example.client.network.ApiClient;
import com.example.client.utils.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistSyncManager {

    private static final String TAG = "PLAYLIST_SYNC";

    public static void downloadPlaylistMedia(Context context) {

        try {

            File playlistFile =
                    new File(context.getFilesDir(),
                            "playlist_snapshot.json");

            File libraryFile =
                    new File(context.getFilesDir(),
                            "library_snapshot.json");

            // Both snapshots are required; until each exists the method does nothing, not even
            // cleanup.
            if (!playlistFile.exists()
                    || !libraryFile.exists()) {

                AppLogger.e(TAG,
                        "Snapshot files missing");

                return;
            }

            String playlistData =
                    readFile(playlistFile);

            String libraryData =
                    readFile(libraryFile);

            JSONObject playlist =
                    new JSONObject(playlistData);

            // getJSONArray throws when items is missing, which the outer catch turns into a logged
            // abort.
            JSONArray items =
                    playlist.getJSONArray(
                            "items");

            JSONArray libraryArray =
                    new JSONArray(
                            libraryData);

            File mediaDir =
                    new File(context.getFilesDir(),
                            "media");

            if (!mediaDir.exists()) {
                mediaDir.mkdirs();
            }

            // Collect all unique library IDs from top-level items AND multi-zone items
            Set<String> allLibraryIds = new LinkedHashSet<>();

            // Ids go into a LinkedHashSet, so an id used by several items or zones is resolved and
            // downloaded once, in first-seen order.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);

                // Top-level item
                String libId = item.optString("libraryItemId", "");
                if (!libId.isEmpty()) {
                    allLibraryIds.add(libId);
                }

                // Check for multi-zone items
                JSONObject metadata = item.optJSONObject("metadata");
                if (metadata != null) {
                    JSONObject innerMeta = metadata.optJSONObject("metadata");
                    // Zone items are collected only when multiZone is true; zones on an unflagged
                    // item are ignored here.
                    if (innerMeta != null && innerMeta.optBoolean("multiZone", false)) {
                        JSONArray zones = innerMeta.optJSONArray("zones");
                        if (zones != null) {
                            for (int z = 0; z < zones.length(); z++) {
                                JSONObject zone = zones.getJSONObject(z);
                                JSONArray zoneItems = zone.optJSONArray("items");
                                if (zoneItems != null) {
                                    for (int zi = 0; zi < zoneItems.length(); zi++) {
                                        JSONObject zoneItem = zoneItems.getJSONObject(zi);
                                        String zoneLibId = zoneItem.optString("libraryItemId", "");
                                        if (!zoneLibId.isEmpty()) {
                                            allLibraryIds.add(zoneLibId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            AppLogger.i(TAG, "Total unique library IDs to download: " + allLibraryIds.size());

            Set<String> activeFilenames = new HashSet<>();

            // Each id scans the whole library array, and every entry with a matching id is
            // processed, not just the first.
            for (String libId : allLibraryIds) {

                for (int j = 0; j < libraryArray.length(); j++) {

                    JSONObject library =
                            libraryArray.getJSONObject(j);

                    // getString throws if an entry lacks id or filePath, which ends the whole pass
                    // through the outer catch before cleanup runs.
                    if (library
                            .getString("id")
                            .equals(libId)) {

                        String url =
                                library.getString(
                                        "filePath");

                        String fileType = library.optString("fileType", "").toUpperCase();
                        // These types and the data: and non-http cases below add no name to
                        // activeFilenames, so any cached file that once matched them is removed by
                        // cleanup. Each continue moves on to the next library entry.
                        if (fileType.equals("WEB") || fileType.equals("STREAM") || fileType.equals("LIVE")) {
                            AppLogger.i(TAG, "Skipping non-downloadable type: " + fileType + " for " + libId);
                            continue;
                        }

                        // Skip data: URIs (no download needed)
                        if (url.startsWith("data:")) {
                            AppLogger.i(TAG, "Skipping data: URI for " + libId);
                            continue;
                        }

                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            continue;
                        }

                        String extension = getExtension(url);
                        // The name depends only on the URL text, so the same URL maps to the same
                        // file across syncs, which the exists check and the cleanup both rely on;
                        // hashCode can be negative, giving a leading minus sign.
                        String fileName = url.hashCode() + extension;
                        // The name is recorded before the download is tried, so a failed file
                        // still counts as active; only its leftover .part is cleaned.
                        activeFilenames.add(fileName);
                        File localFile = new File(mediaDir, fileName);

                        // An existing file is taken as complete and not fetched again; in this
                        // class bytes reach this name only through the rename in downloadFile.
                        if (localFile.exists()) {
                            continue;
                        }

                        AppLogger.i(TAG, "Downloading media: " + url);
                        try {
                            downloadFile(url, localFile);
                        } catch (Exception dlErr) {
                            AppLogger.e(TAG, "Failed to download " + url + ": " + dlErr.getMessage());
                            // Drop any file at the final path so the next sync retries it; a
                            // partial ".part" goes with the cleanup below
                            if (localFile.exists()) {
                                localFile.delete();
                            }
                        }
                    }
                }
            }

            // Remove cached files no longer referenced
            cleanStaleMedia(mediaDir, activeFilenames);

            AppLogger.i(TAG,
                    "Media download complete");

        } catch (Exception e) {
            AppLogger.e(TAG,
                    "Download error: "
                            + e.getMessage());
        }
    }

    /**
     * Runs only when the pass gets this far. It deletes every regular file in mediaDir whose name
     * is not in activeFilenames, leaving subdirectories alone and not counting failed deletes.
     * Example: with active {"123.mp4"}, the files 123.mp4, 456.jpg and 123.mp4.part leave only
     * 123.mp4.
     */
    private static void cleanStaleMedia(File mediaDir, Set<String> activeFilenames) {
        try {
            File[] files = mediaDir.listFiles();
            if (files == null) return;

            int deletedCount = 0;
            for (File f : files) {
                if (f.isFile()) {
                    String name = f.getName();
                    if (!activeFilenames.contains(name)) {
                        if (f.delete()) {
                            deletedCount++;
                        }
                    }
                }
            }
            if (deletedCount > 0) {
                AppLogger.i(TAG, "Cleaned up " + deletedCount + " stale media files from cache");
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "Failed to clean stale media files: " + e.getMessage());
        }
    }

    /**
     * Joins lines with their terminators dropped; for JSON this only removes whitespace between
     * tokens, since string values cannot hold raw line breaks.
     */
    private static String readFile(File file)
            throws Exception {

        try (BufferedReader reader =
                     new BufferedReader(
                             new FileReader(file))) {

            StringBuilder builder =
                    new StringBuilder();

            String line;

            while ((line =
                    reader.readLine())
                    != null) {

                builder.append(line);
            }

            return builder.toString();
        }
    }

    private static void downloadFile(
            String urlStr,
            File file)
            throws Exception {

        // Blocks on execute with the shared OkHttp client from ApiClient; try-with-resources
        // closes the response and its body on every path.
        Request request = new Request.Builder()
                .url(urlStr)
                .build();

        try (Response response = ApiClient.getSharedClient().newCall(request).execute()) {

            // Any status outside 200-299 throws, which the caller logs before moving to the next
            // entry.
            if (!response.isSuccessful()) {
                throw new Exception("HTTP error code: " + response.code());
            }

            ResponseBody body = response.body();
            if (body == null) {
                throw new Exception("Empty response body");
            }

            // Bytes go to a ".part" file that takes the final name only once complete, so an
            // interrupted download never counts as finished; cleanup drops a leftover part.
            File part = new File(file.getPath() + ".part");
            try (InputStream input = body.byteStream();
                    FileOutputStream output =
                            new FileOutputStream(
                                    part)) {

                // Copies in 4096-byte chunks until read returns -1 at end of stream; the output
                // stream is closed before the rename below.
                byte[] buffer =
                        new byte[4096];

                int count;

                while ((count =
                        input.read(buffer))
                        != -1) {

                    output.write(
                            buffer,
                            0,
                            count);
                }
            }
            // The rename runs only after the copy loop finished without throwing.
            part.renameTo(file);
        }

        AppLogger.i(TAG,
                "Downloaded media: "
                        + file.getAbsolutePath());
    }

    static String getExtension(
            String url) {

        String clean =
                url.indexOf("?")
                        != -1
                        ? url.substring(
                        0,
                        url.indexOf("?"))
                        : url;

        int index =
                clean.lastIndexOf(".");

        // Only a dot in the last path segment marks an extension
        if (index != -1 && index > clean.lastIndexOf("/")) {
            return clean.substring(index);
        }

        return "";
    }
}
