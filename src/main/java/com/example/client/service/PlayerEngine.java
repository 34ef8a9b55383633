/*
 * Plays the stored playlist item by item on the activity's video, image, web and multi-zone views,
 * with at most one of them visible. Every step goes through playFrom. It clears pending timers and
 * the current item, checks the playlist schedule, then scans for the next item allowed by status,
 * date, day, time and play frequency. play chooses a view from multi-zone metadata, type and
 * extension, and posts the advance timer. The running and paused flags gate all playback, and
 * loopCount, which refreshes keep, drives the frequency checks.
 */
package com.example.client.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.example.client.R;
import com.example.client.core.ConnectivityMonitor;
import com.example.client.logging.playback.PlaybackLogger;
import com.example.client.model.MediaContent;
import com.example.client.playback.PlaylistLoader;
import com.example.client.service.command.Command;
import com.example.client.service.command.CommandType;
import com.example.client.service.command.executors.RebootExecutor;
import com.example.client.utils.AppLogger;
import com.example.client.utils.Base64CacheUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays the stored playlist on the player activity's views, in order and looping. Every call runs
 * on the main thread; each item ends after its duration (a video sooner, on completion or error).
 */
public class PlayerEngine {

    private static final String TAG = "PLAYER_ENGINE";
    /**
     * How long to wait before looking again when nothing may play now.
     */
    private static final long RETRY_DELAY_MS = 10000;

    private final Activity activity;
    private final VideoView videoView;
    private final View imageScrollView;
    private final LinearLayout imageContainer;
    private final ImageView imageView;
    private final WebView webView;
    private final FrameLayout multiZoneContainer;
    private final MultiZonePlayerView multiZoneView;
    /**
     * This is the one main-looper handler for advance and retry, so every removeCallbacks call
     * here targets it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * It starts empty so that calls before start() see zero items rather than null.
     */
    private PlaylistLoader.Result result = new PlaylistLoader.Result();
    /**
     * -1 means nothing is playing; playFrom(currentIndex + 1, 1) then starts at 0.
     */
    private int currentIndex = -1;
    /**
     * This counts completed passes over the list. It grows only when a forward scan wraps past the
     * end and is never reset, not even by refresh.
     */
    private int loopCount = 0;
    /**
     * Only stop clears this flag; either it or paused makes playFrom return after clearing the
     * screen.
     */
    private boolean running = false;
    private boolean paused = false;

    /**
     * This fires when an item's duration runs out or its video completes, and it is the only path
     * that reports a success.
     */
    private final Runnable advance = () -> {
        PlaybackLogger.success();
        playFrom(currentIndex + 1, 1);
    };
    /**
     * This rescans from the next index without reporting a result. It is used after a closed
     * schedule, a scan that finds nothing, or a playback exception.
     */
    private final Runnable retry = () -> playFrom(currentIndex + 1, 1);

    public PlayerEngine(Activity activity) {
        this.activity = activity;
        videoView = activity.findViewById(R.id.videoView);
        imageScrollView = activity.findViewById(R.id.imageScrollView);
        imageContainer = activity.findViewById(R.id.imageContainer);
        imageView = activity.findViewById(R.id.imageView);
        webView = activity.findViewById(R.id.webView);
        multiZoneContainer = activity.findViewById(R.id.multiZoneContainer);
        multiZoneView = new MultiZonePlayerView(activity, multiZoneContainer);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    public void start() {
        running = true;
        paused = false;
        // refresh loads the playlist, so start also performs the first load.
        refresh();
    }

    /**
     * Hot reload: the item on screen is cut short and the playlist starts again from the stored
     * snapshots.
     */
    public void refresh() {
        PlaybackLogger.skipped();
        result = PlaylistLoader.load(activity);
        AppLogger.i(TAG, "Playlist loaded: " + result.playlist.size() + " item(s)");
        // Resetting the index keeps the old position from pointing into the new list.
        currentIndex = -1;
        playFrom(0, 1);
    }

    public void forcePlayNext() {
        PlaybackLogger.skipped();
        // Skipping past the last item wraps to 0 and counts a loop, just as a timed advance does.
        playFrom(currentIndex + 1, 1);
    }

    public void forcePlayPrevious() {
        PlaybackLogger.skipped();
        // Going back from index 0 or -1 wraps to the last item (start -1 or -2 becomes n - 1); a
        // backward wrap leaves loopCount unchanged.
        playFrom(currentIndex - 1, -1);
    }

    /**
     * Stops playback and says so on screen until a refresh brings a playlist.
     */
    public void handleNoPlaylist() {
        PlaybackLogger.skipped();
        result = new PlaylistLoader.Result();
        currentIndex = -1;
        // This removes all pending messages, not only advance and retry, so no timer brings
        // playback back.
        handler.removeCallbacksAndMessages(null);
        stopCurrent();
        showMessage("No playlist assigned to this screen");
    }

    public void pause() {
        paused = true;
        PlaybackLogger.skipped();
        // Pending timers are dropped; playFrom would also return early because paused is already
        // set.
        handler.removeCallbacksAndMessages(null);
        stopCurrent();
    }

    /**
     * Plays the item that was paused from its start.
     */
    public void resume() {
        paused = false;
        // Math.max turns -1 into a scan from 0. The chosen item gets a fresh duration timer.
        playFrom(Math.max(currentIndex, 0), 1);
    }

    public void stop() {
        running = false;
        PlaybackLogger.skipped();
        handler.removeCallbacksAndMessages(null);
        stopCurrent();
    }

    /**
     * The daily reboot takes the same path as a REBOOT command.
     */
    public void rebootDevice() {
        AppLogger.i(TAG, "Scheduled reboot requested");
        new RebootExecutor(this, activity.getApplicationContext()).execute(new Command(CommandType.REBOOT));
    }

    /**
     * Plays the first item that may play now, looking from start in the given direction. Passing
     * the end of the list completes a loop.
     */
    private void playFrom(int start, int step) {
        // Both timers are cleared and the current item is torn down on every call, so only one
        // item and one timer are live. This also happens when stopped or paused, which leaves
        // every view hidden.
        handler.removeCallbacks(advance);
        handler.removeCallbacks(retry);
        stopCurrent();
        if (!running || paused) return;

        List<MediaContent> items = result.playlist;
        int n = items.size();
        // No retry is posted, so the message stays until something calls playFrom again, such as
        // refresh.
        if (n == 0) {
            showMessage("No content to play");
            return;
        }
        // The playlist-wide schedule uses its own zone, and TimeZone.getTimeZone falls back to GMT
        // for an unknown id. While the schedule is closed, the check repeats every RETRY_DELAY_MS.
        if (result.scheduleActive && !isOpen(TimeZone.getTimeZone(result.scheduleTimezone),
                result.scheduleStartDate, result.scheduleEndDate,
                result.scheduleStartTime, result.scheduleEndTime, result.scheduleDays)) {
            AppLogger.i(TAG, "Playlist schedule closed now");
            currentIndex = -1;
            handler.postDelayed(retry, RETRY_DELAY_MS);
            return;
        }

        int index = start;
        // The scan makes at most n tries, so each item is checked once per call. For example, with
        // n = 3, start 2, step 1 and only item 0 playable: index 2 fails, index 3 wraps to 0 and
        // raises loopCount, then item 0 plays.
        for (int tried = 0; tried < n; tried++, index += step) {
            if (index >= n) {
                index = 0;
                loopCount++;
                PlaybackLogger.setGlobalLoopCount(loopCount);
                PlaybackLogger.loopCompleted(loopCount);
            } else if (index < 0) {
                index = n - 1;
            }
            MediaContent item = items.get(index);
            if (mayPlay(item)) {
                currentIndex = index;
                play(item);
                return;
            }
        }
        AppLogger.i(TAG, "No item may play now");
        currentIndex = -1;
        handler.postDelayed(retry, RETRY_DELAY_MS);
    }

    private boolean mayPlay(MediaContent item) {
        // The status must be ACTIVE. Per-item windows use the device's default zone, unlike the
        // playlist schedule.
        if (!"ACTIVE".equalsIgnoreCase(item.getStatus())) return false;
        if (!isOpen(TimeZone.getDefault(), item.getStartDate(), item.getEndDate(),
                item.getStartTime(), item.getEndTime(), item.getDaysOfWeek())) return false;
        // A frequency of N plays the item once every N loops; -1 (never played) always passes.
        Integer frequency = item.getPlayFrequency();
        // With frequency 3 and a last play in loop 4, the item passes again from loop 7, since 7 -
        // 4 >= 3; a frequency of 0 or less always passes.
        return frequency == null || item.getLastPlayedLoop() < 0
                || loopCount - item.getLastPlayedLoop() >= frequency;
    }

    /**
     * Dates are yyyy-MM-dd (a longer timestamp is cut to its date), times HH:mm; an empty bound is
     * open, and an end time before the start time wraps past midnight.
     */
    private static boolean isOpen(TimeZone zone, String startDate, String endDate, String startTime,
                          String endTime, Collection<String> days) {
        // Every check uses this one instant, so date, day and time agree even at a boundary.
        Date now = new Date();
        String today = format("yyyy-MM-dd", zone, now);
        // Zero-padded yyyy-MM-dd strings sort in date order, so the text comparison is a date
        // comparison, and both bounds are inclusive.
        if (!empty(startDate) && today.compareTo(cut(startDate)) < 0) return false;
        if (!empty(endDate) && today.compareTo(cut(endDate)) > 0) return false;
        // Days must be upper-case English names such as MONDAY, matching EEEE under Locale.US
        // after toUpperCase.
        if (days != null && !days.isEmpty()
                && !days.contains(format("EEEE", zone, now).toUpperCase(Locale.US))) return false;
        // A missing start or end time means the item is open all day.
        if (empty(startTime) || empty(endTime)) return true;
        String time = format("HH:mm", zone, now);
        // HH:mm must be zero-padded for text comparison. A window of 09:00-17:00 is open at 09:00
        // and closed at 17:00. A window of 22:00-06:00 is open at 23:30 or 05:59 but not at 12:00.
        // Equal times are never open.
        return startTime.compareTo(endTime) <= 0
                ? time.compareTo(startTime) >= 0 && time.compareTo(endTime) < 0
                : time.compareTo(startTime) >= 0 || time.compareTo(endTime) < 0;
    }

    private void play(MediaContent item) {
        String url = item.getUrl();
        String path = resolveMedia(activity, url);
        // The log records the name after the last slash; a data: URI is recorded as data-uri
        // instead.
        PlaybackLogger.start(item.getId(), item.getPlaylistItemId(),
                url.startsWith("data:") ? "data-uri" : url.substring(url.lastIndexOf('/') + 1),
                ConnectivityMonitor.getInstance().isOnline() ? "ONLINE" : "OFFLINE");
        // This is recorded before anything can fail, so an item that errors still counts as played
        // for its frequency.
        item.setLastPlayedLoop(loopCount);
        AppLogger.i(TAG, "Playing [" + currentIndex + "] " + item.getType() + " " + url);

        try {
            // multiZone is read only from the nested metadata.metadata object of the stored item.
            JSONObject raw = rawItem(item);
            JSONObject meta = raw != null ? raw.optJSONObject("metadata") : null;
            JSONObject inner = meta != null ? meta.optJSONObject("metadata") : null;
            String type = item.getType() != null ? item.getType() : "";

            // Multi-zone metadata takes priority over the item's type.
            if (inner != null && inner.optBoolean("multiZone", false)) {
                show(multiZoneContainer);
                PlaybackLogger.setZoneDetails(inner.optJSONArray("zones"));
                multiZoneView.loadAndStart(raw, result.rawLibraryArray, path);
            } else if (type.equals("WEB")) {
                show(webView);
                webView.loadUrl(asUrl(path));
            } else if (type.equals("DOCUMENT")) {
                // isVideo is tested only for types other than WEB and DOCUMENT; anything it
                // rejects falls through to the image view.
                showDocument(path);
            } else if (isVideo(type, path)) {
                show(videoView);
                boolean audio = item.isAudioEnabled();
                // Volume is set in onPrepared because the MediaPlayer is available only once the
                // video is prepared.
                videoView.setOnPreparedListener(mp -> mp.setVolume(audio ? 1f : 0f, audio ? 1f : 0f));
                // Completion advances early; playFrom then removes the pending duration timer, so
                // the item does not advance twice.
                videoView.setOnCompletionListener(mp -> advance.run());
                // Returning true marks the error as handled, so VideoView shows no error dialog.
                videoView.setOnErrorListener((MediaPlayer mp, int what, int extra) -> {
                    AppLogger.e(TAG, "Video error " + what + "/" + extra + " for " + url);
                    PlaybackLogger.error();
                    playFrom(currentIndex + 1, 1);
                    return true;
                });
                videoView.setVideoPath(path);
                videoView.start();
            } else {
                show(imageScrollView);
                Glide.with(activity).load(path).into(imageView);
            }
            // Every kind of item gets this timer, with its duration in seconds or 10 s when the
            // duration is 0 or less; a duration of 15 gives 15000 ms. A longer video is still cut
            // off here.
            handler.postDelayed(advance, (item.getDuration() > 0 ? item.getDuration() : 10) * 1000L);
        } catch (Exception e) {
            AppLogger.e(TAG, "Playback failed for " + url + ": " + e.getMessage());
            PlaybackLogger.error();
            // Posting moves the next attempt to a new message instead of recursing through
            // playFrom when several items fail in a row.
            handler.post(retry);
        }
    }

    /**
     * A PDF is drawn page by page into the scrolling image column; other documents go to the web
     * view.
     */
    private void showDocument(String path) throws Exception {
        File file = new File(path);
        // Anything that is not an existing local .pdf, including a remote URL, goes to the web
        // view.
        if (!file.exists() || !path.toLowerCase(Locale.US).endsWith(".pdf")) {
            show(webView);
            webView.loadUrl(asUrl(path));
            return;
        }
        show(imageScrollView);
        // The single image view is hidden so that only the rendered pages show in the column.
        imageView.setVisibility(View.GONE);
        // Pages render at least 1080 px wide, including before layout when the width is still 0.
        // Height keeps the page ratio, so a 612x792 page at 1080 wide gives 1080 * 792 / 612 =
        // 1397 px.
        int width = Math.max(imageScrollView.getWidth(), 1080);
        try (PdfRenderer renderer = new PdfRenderer(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    Bitmap bitmap = Bitmap.createBitmap(width,
                            width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    // PdfRenderer leaves undrawn areas transparent, so the white fill gives a
                    // paper background.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView pageView = new ImageView(activity);
                    pageView.setAdjustViewBounds(true);
                    pageView.setImageBitmap(bitmap);
                    // Pages go after the image view at index 0, where stopCurrent expects them.
                    imageContainer.addView(pageView);
                }
            }
        }
    }

    private void showMessage(String message) {
        AppLogger.i(TAG, message);
        show(webView);
        webView.loadData("<html><body style=\"background:#000;color:#fff;text-align:center\"><h1>"
                + message + "</h1></body></html>", "text/html", "UTF-8");
    }

    private void show(View visible) {
        // Passing null, as stopCurrent does, hides all four views.
        for (View v : new View[]{videoView, imageScrollView, webView, multiZoneContainer}) {
            v.setVisibility(v == visible ? View.VISIBLE : View.GONE);
        }
    }

    private void stopCurrent() {
        // The listeners are cleared before stopping, so stopPlayback cannot fire completion or
        // error and start another item.
        videoView.setOnCompletionListener(null);
        videoView.setOnErrorListener(null);
        videoView.stopPlayback();
        webView.stopLoading();
        if (multiZoneView.isActive()) multiZoneView.stopAll();
        // Drops the pages of a document; the image view itself stays.
        imageContainer.removeViews(1, imageContainer.getChildCount() - 1);
        imageView.setVisibility(View.VISIBLE);
        show(null);
    }

    /**
     * The playlist item as stored, found by its _id, for the multi-zone layout.
     */
    private JSONObject rawItem(MediaContent item) {
        JSONArray raw = result.rawPlaylistItems;
        for (int i = 0; raw != null && i < raw.length(); i++) {
            JSONObject candidate = raw.optJSONObject(i);
            // Matching on both _id and libraryItemId lets the same library item placed twice in a
            // playlist find its own entry.
            if (candidate != null && candidate.optString("_id", "").equals(item.getPlaylistItemId())
                    && candidate.optString("libraryItemId", "").equals(item.getId())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The copy PlaylistSyncManager downloaded (named by URL hash and extension) when it is there,
     * the decoded blob for a data: URI, else the URL itself.
     */
    static String resolveMedia(Context context, String url) {
        // data: URIs skip the download cache entirely.
        if (url.startsWith("data:")) return Base64CacheUtil.resolveBase64(context, url);
        // The file name is url.hashCode() plus the extension: a hash of 12345 with .mp4 gives
        // media/12345.mp4, and a negative hash keeps its minus sign.
        File local = new File(new File(context.getFilesDir(), "media"),
                url.hashCode() + PlaylistSyncManager.getExtension(url));
        return local.exists() ? local.getAbsolutePath() : url;
    }

    static boolean isVideo(String type, String path) {
        String p = path.toLowerCase(Locale.US);
        // A type containing VIDEO anywhere counts, as does a path ending in one of the four
        // extensions.
        return type.toUpperCase(Locale.US).contains("VIDEO")
                || p.endsWith(".mp4") || p.endsWith(".webm") || p.endsWith(".mkv") || p.endsWith(".3gp");
    }

    static String asUrl(String path) {
        return path.startsWith("/") ? "file://" + path : path;
    }

    private static String format(String pattern, TimeZone zone, Date date) {
        // Locale.US fixes English day names and ASCII digits for the text comparisons in isOpen.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(zone);
        return f.format(date);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String cut(String date) {
        // Only the first 10 characters are kept, so a full ISO timestamp compares as its
        // yyyy-MM-dd date.
        return date.length() > 10 ? date.substring(0, 10) : date;
    }
}
