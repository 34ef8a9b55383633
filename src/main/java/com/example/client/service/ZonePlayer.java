/*
 * Plays one zone's media in an endless loop inside the zone's own frame. loadItems first builds
 * the item list by matching each zone entry's libraryItemId against the library array. start then
 * shows the first item at once. Each showNext replaces the frame's only child with a WebView,
 * VideoView or ImageView, then posts itself again on the main-thread handler after that item's
 * duration. stop clears the running flag, drops the pending post, stops any playing video and
 * empties the frame.
 */
package com.example.client.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.example.client.model.MediaContent;
import com.example.client.playback.MediaTypeResolver;
import com.example.client.utils.AppLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays one zone's items in a loop inside its own frame, each for its duration.
 */
public class ZonePlayer {

    private static final String TAG = "ZONE_PLAYER";

    private final Context context;
    private final FrameLayout container;
    private final String zoneId;
    private final List<MediaContent> items = new ArrayList<>();
    /**
     * Bound to the main looper, so every showNext runs on the UI thread where views may be
     * changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Position of the item shown by the next showNext. stop does not reset it, so a later start
     * carries on from here.
     */
    private int nextIndex = 0;
    /**
     * Checked in showNext, so a post that is already running when stop is called returns without
     * touching the views.
     */
    private boolean running = false;

    public ZonePlayer(Context context, FrameLayout container, String zoneId) {
        this.context = context;
        this.container = container;
        this.zoneId = zoneId;
    }

    /**
     * Resolves each zone item's libraryItemId to its library entry; items without one are left
     * out. A null items array leaves the zone empty.
     */
    public void loadItems(JSONArray zoneItems, JSONArray library) {
        // Cleared first, so a second call replaces the list instead of appending to it.
        items.clear();
        // A null zoneItems array skips the loop and leaves the list empty. start then shows
        // nothing and schedules nothing.
        for (int i = 0; zoneItems != null && i < zoneItems.length(); i++) {
            JSONObject item = zoneItems.optJSONObject(i);
            if (item == null) continue;
            String libraryId = item.optString("libraryItemId", "");
            for (int j = 0; library != null && j < library.length(); j++) {
                JSONObject lib = library.optJSONObject(j);
                // Only the first library entry with a matching id is used, because of the break
                // below.
                if (lib != null && libraryId.equals(lib.optString("id"))) {
                    // The type comes from the zone item, falling back to the library entry's
                    // fileType and then to "". The duration defaults to 10 seconds.
                    items.add(new MediaContent.Builder()
                            .id(libraryId)
                            .url(lib.optString("filePath"))
                            .type(item.optString("fileType", lib.optString("fileType", "")))
                            .duration(item.optInt("duration", 10))
                            .build());
                    break;
                }
            }
        }
        AppLogger.i(TAG, "Zone [" + zoneId + "] loaded " + items.size() + " item(s)");
    }

    public void start() {
        running = true;
        showNext();
    }

    public void stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        // Must run before removeAllViews, because stopVideo finds the VideoView among the frame's
        // current children.
        stopVideo();
        container.removeAllViews();
    }

    private void showNext() {
        // With an empty list, or after stop, no view is added and nothing is posted, so the loop
        // ends here.
        if (!running || items.isEmpty()) return;
        stopVideo();
        container.removeAllViews();
        MediaContent item = items.get(nextIndex);
        // Wraps modulo the list size. For example, with three items the order is 0, 1, 2, 0, 1.
        nextIndex = (nextIndex + 1) % items.size();

        String path = PlayerEngine.resolveMedia(context, item.getUrl());
        View view;
        // HTML is checked first, then video. Anything else is shown as an image through Glide.
        if (MediaTypeResolver.isHtml(item.getType(), path)) {
            WebView web = new WebView(context);
            web.loadUrl(PlayerEngine.asUrl(path));
            view = web;
        } else if (PlayerEngine.isVideo(item.getType(), path)) {
            VideoView video = new VideoView(context);
            video.setVideoPath(path);
            video.start();
            view = video;
        } else {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Glide.with(context).load(path).into(image);
            view = image;
        }
        container.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        AppLogger.i(TAG, "Zone [" + zoneId + "] showing " + item.getUrl());
        // Durations are in seconds. A duration of 4 posts after 4000 ms, and zero or a negative
        // value falls back to 10 s.
        handler.postDelayed(this::showNext, (item.getDuration() > 0 ? item.getDuration() : 10) * 1000L);
    }

    private void stopVideo() {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof VideoView) {
                ((VideoView) container.getChildAt(i)).stopPlayback();
            }
        }
    }
}
