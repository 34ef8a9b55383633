/*
 * Builds the playback list from two JSON snapshots in the app's private files directory. The first
 * is a playlist object with an optional schedule and an items array; the second is a library array
 * that maps ids to file paths. load reads both through readFile and copies the playlist-wide
 * schedule into a Result. It then joins each playlist item to every library entry with the same
 * id, turning each pair into a MediaContent with timing, status and frequency taken from the
 * item's metadata object. Any Exception is logged and ends loading, so callers get a Result,
 * possibly empty or only partly filled, instead of an exception.
 */
package com.example.client.playback;

import android.content.Context;

import com.example.client.model.MediaContent;
import com.example.client.utils.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistLoader {

    private static final String TAG = "PLAYLIST_LOADER";

    /**
     * Everything one load produced; fields keep their defaults when loading stops early, so
     * rawPlaylistItems and rawLibraryArray stay null unless both snapshots parsed as JSON.
     */
    public static class Result {
        public final List<MediaContent> playlist = new ArrayList<>();
        public JSONArray rawPlaylistItems;
        public JSONArray rawLibraryArray;

        // --- Schedule fields ---
        public boolean scheduleActive = false;
        public String scheduleStartDate = "";
        public String scheduleEndDate = "";
        public String scheduleStartTime = "";
        public String scheduleEndTime = "";
        /**
         * UTC is used both here and when the schedule object has no timezone key.
         */
        public String scheduleTimezone = "UTC";
        /**
         * Days are stored upper-cased, so "friday" and "FRIDAY" collapse into one entry, and the
         * set drops repeats.
         */
        public final Set<String> scheduleDays = new HashSet<>(); // e.g. ["MONDAY", "FRIDAY"]
    }

    public static Result load(Context context) {

        Result result = new Result();

        try {
            File playlistFile = new File(context.getFilesDir(), "playlist_snapshot.json");
            File libraryFile  = new File(context.getFilesDir(), "library_snapshot.json");

            // Both snapshots are required; if either is missing, the default Result is returned
            // even when the other file exists.
            if (!playlistFile.exists() || !libraryFile.exists()) {
                AppLogger.e(TAG, "Snapshot files not found");
                return result;
            }

            // readFile returns an empty string, never null, on a read error. A failed playlist
            // read is caught by the check below, while an empty library text only fails when
            // parsed as a JSONArray, leaving a Result with the schedule set but no items.
            String playlistRaw = readFile(playlistFile);
            String libraryRaw  = readFile(libraryFile);

            if (playlistRaw == null || playlistRaw.isEmpty()) {
                AppLogger.e(TAG, "Playlist JSON empty");
                return result;
            }

            JSONObject playlistJson = new JSONObject(playlistRaw);

            // --- Parse schedule from playlist snapshot ---
            JSONObject scheduleObj = playlistJson.optJSONObject("schedule");
            // The schedule is parsed before the items, so it survives a later failure in the items
            // or the library.
            if (scheduleObj != null) {
                result.scheduleActive = scheduleObj.optBoolean("active", false);
                result.scheduleStartDate = scheduleObj.optString("startDate", "");
                result.scheduleEndDate = scheduleObj.optString("endDate", "");
                result.scheduleStartTime = scheduleObj.optString("startTime", "");
                result.scheduleEndTime = scheduleObj.optString("endTime", "");
                result.scheduleTimezone = scheduleObj.optString("timezone", "UTC");

                JSONArray daysArr = scheduleObj.optJSONArray("daysOfWeek");
                if (daysArr != null) {
                    for (int d = 0; d < daysArr.length(); d++) {
                        result.scheduleDays.add(daysArr.getString(d).toUpperCase());
                    }
                }

                AppLogger.i(TAG, "Schedule loaded: active=" + result.scheduleActive
                        + ", days=" + result.scheduleDays
                        + ", time=" + result.scheduleStartTime + "-" + result.scheduleEndTime
                        + ", tz=" + result.scheduleTimezone);
            }

            // A missing items key throws here and ends the load with the schedule already filled
            // in.
            JSONArray playlistItems = playlistJson.getJSONArray("items");
            JSONArray libraryArray = new JSONArray(libraryRaw);

            result.rawPlaylistItems = playlistItems;
            result.rawLibraryArray = libraryArray;

            // Items are handled in playlist order, and each one scans the whole library, so the
            // cost grows as items times library entries.
            for (int i = 0; i < playlistItems.length(); i++) {

                JSONObject item = playlistItems.getJSONObject(i);
                String libraryId = item.getString("libraryItemId");

                // Duration resolves in steps: 10 when the item has no duration, the item's own
                // value otherwise, then the metadata duration if it parses as an integer. For
                // example, item 20 with metadata "15" gives 15, and metadata "abc" keeps 20.
                int duration   = item.optInt("duration", 10);
                // A non-empty fileType on the playlist item takes precedence over the library
                // entry's type below.
                String typeHint   = item.optString("fileType", "");

                // Full metadata parsing
                String pStatus      = "ACTIVE";
                boolean pAudio      = true;
                String  pStartTime  = "";
                String  pEndTime    = "";
                Integer pFreq       = null;
                // Date-range fields
                String  pStartDate  = "";
                String  pEndDate    = "";
                // Day-of-week fields
                List<String> pDaysOfWeek = new ArrayList<>();

                JSONObject metaObj = item.optJSONObject("metadata");
                if (metaObj != null) {

                    // optString also renders a numeric JSON duration as text, so both 15 and "15"
                    // parse here.
                    String durStr = metaObj.optString("duration", "");
                    if (durStr != null && !durStr.trim().isEmpty()) {
                        try {
                            duration = Integer.parseInt(durStr.trim());
                        } catch (NumberFormatException e) {
                            AppLogger.e(TAG, "Invalid duration in metadata: " + durStr);
                        }
                    }

                    pStatus = metaObj.optString("status", "ACTIVE");
                    pAudio  = metaObj.optBoolean("audioEnabled", true);

                    JSONObject timeObj = metaObj.optJSONObject("time");
                    if (timeObj != null) {
                        pStartTime = timeObj.optString("start", "");
                        pEndTime   = timeObj.optString("end", "");
                    }

                    pStartDate = metaObj.optString("startDate", "");
                    pEndDate   = metaObj.optString("endDate", "");

                    // Parse daysOfWeek from metadata
                    JSONArray daysArr = metaObj.optJSONArray("daysOfWeek");
                    if (daysArr != null) {
                        for (int d = 0; d < daysArr.length(); d++) {
                            pDaysOfWeek.add(daysArr.optString(d).toUpperCase());
                        }
                    }

                    // opt keeps the raw JSON value so parsePlayFrequency can accept strings and
                    // numbers alike.
                    Object freqVal = metaObj.opt("playFrequency");
                    pFreq = parsePlayFrequency(freqVal);

                    if (pFreq != null) {
                        AppLogger.i(TAG, "Item playFrequency: " + pFreq + " for libraryId: " + libraryId);
                    }
                }

                // Every library entry with a matching id adds its own MediaContent, so duplicate
                // library ids duplicate the item; an item with no match is skipped without a log
                // line.
                for (int j = 0; j < libraryArray.length(); j++) {
                    // A library entry lacking id or filePath throws, which ends the whole load and
                    // keeps only the items added so far.
                    JSONObject lib = libraryArray.getJSONObject(j);
                    if (lib.getString("id").equals(libraryId)) {

                        String filePath = lib.getString("filePath");
                        String type = !typeHint.isEmpty()
                                ? typeHint
                                : lib.optString("fileType", "file");

                        // HTML is checked first, so a type or path that MediaTypeResolver counts
                        // as both becomes WEB; anything else keeps the hinted or library type.
                        if (MediaTypeResolver.isHtml(type, filePath)) {
                            type = "WEB";
                        } else if (MediaTypeResolver.isDocument(type, filePath)) {
                            type = "DOCUMENT";
                        }

                        AppLogger.i(TAG,
                                "Item loaded -> type: " + type +
                                        ", duration: " + duration +
                                        ", status: " + pStatus +
                                        ", audio: " + pAudio
                        );

                        // Get the playlist item's unique _id
                        String itemId = item.optString("_id", "");

                        result.playlist.add(
                                new MediaContent(
                                        libraryId,
                                        itemId,
                                        filePath,
                                        type,
                                        duration,
                                        pStatus,
                                        pAudio,
                                        pStartTime,
                                        pEndTime,
                                        pFreq,
                                        pStartDate,
                                        pEndDate,
                                        pDaysOfWeek
                                )
                        );
                    }
                }
            }

            AppLogger.i(TAG, "Playlist items loaded: " + result.playlist.size());

        } catch (Exception e) {
            // Items already added before the failure stay in result.playlist.
            AppLogger.e(TAG, "Error loading playlist: " + e.getMessage());
        }

        return result;
    }

    /**
     * Joins lines without separators, which leaves JSON intact unless a string value spans lines.
     * On a read error it logs and returns whatever was read so far, possibly empty.
     */
    private static String readFile(File file) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "File read error: " + e.getMessage());
        }
        return sb.toString();
    }

    // Accepts a string or number; empty, negative or invalid values yield null
    private static Integer parsePlayFrequency(Object value) {
        // JSONObject.NULL covers an explicit JSON null, as opposed to a missing key.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        try {
            if (value instanceof String) {
                String str = ((String) value).trim();
                if (str.isEmpty()) {
                    return null;
                }
                // Text such as "abc" throws and is caught below, giving null; " 7 " gives 7 and
                // "-2" gives null.
                int parsed = Integer.parseInt(str);
                return parsed >= 0 ? Integer.valueOf(parsed) : null;
            }
            if (value instanceof Number) {
                // Fractional numbers truncate, so 3.9 gives 3; zero is kept as a valid frequency.
                int parsed = ((Number) value).intValue();
                return parsed >= 0 ? Integer.valueOf(parsed) : null;
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "Invalid playFrequency value: " + value + " -> treating as null");
        }
        // Any other type, such as a boolean, also ends up here as null.
        return null;
    }
}
