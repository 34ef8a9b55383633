/*
 * Lays out rectangular playback zones over a shared container and drives one ZonePlayer per zone.
 * The constructor fixes the pixel canvas once. It uses the display metrics, or the activity's
 * target size when both target dimensions are positive. loadAndStart first calls stopAll so
 * earlier players and views are gone, and optionally adds a stretched background image. It then
 * turns each zone's percentage geometry into pixel margins and sizes, loads every player's items,
 * and starts the players only after every zone is built. stopAll and isActive read and reset the
 * same zonePlayers list.
 */
package com.example.client.service;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.client.VideoPlayerActivity;
import com.example.client.utils.AppLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiZonePlayerView {

    private static final String TAG = "MULTI_ZONE_PLAYER";

    private final Context context;
    private final FrameLayout parentContainer;
    /**
     * Players built by the last loadAndStart; appended during the zone loop and emptied only by
     * stopAll. If parsing throws part way, players created before the failure stay here unstarted,
     * so isActive reports true until the next stopAll.
     */
    private final List<ZonePlayer> zonePlayers = new ArrayList<>();

    /**
     * Canvas size that all zone percentages scale against. Both stay 0 when no WindowManager is
     * available and no positive target size applies, which makes every zone 0 by 0 pixels.
     */
    private int screenWidth;
    private int screenHeight;

    public MultiZonePlayerView(Context context, FrameLayout parentContainer) {
        this.context = context;
        this.parentContainer = parentContainer;

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }

        // Override with emulated resolution if we are in VideoPlayerActivity
        if (context instanceof VideoPlayerActivity) {
            VideoPlayerActivity activity = (VideoPlayerActivity) context;
            int targetW = activity.getTargetWidth();
            int targetH = activity.getTargetHeight();
            // Both target dimensions must be positive; one zero or negative value keeps the real
            // display size for both axes.
            if (targetW > 0 && targetH > 0) {
                screenWidth = targetW;
                screenHeight = targetH;
                AppLogger.i(TAG, "Using emulated resolution: " + screenWidth + "x" + screenHeight);
            }
        }

        AppLogger.i(TAG, "Screen: " + screenWidth + "x" + screenHeight);
    }

    /**
     * Load zones from playlistItem metadata and start all zone players.
     *
     * @param playlistItem the playlist item JSON containing metadata.metadata.zones
     * @param libraryArray the library array for resolving libraryItemIds
     * @param flowBgUrl    background image URL shown behind the zones, or null
     */
    public void loadAndStart(JSONObject playlistItem, JSONArray libraryArray, String flowBgUrl) {
        try {
            // Stops players from a previous call and clears the list before new ones are appended,
            // so repeated calls do not leave old players running.
            stopAll();
            parentContainer.removeAllViews();

            // Keep parent background transparent
            parentContainer.setBackgroundColor(Color.TRANSPARENT);

            // Render Background behind zones if available
            if (flowBgUrl != null && !flowBgUrl.isEmpty() && !flowBgUrl.equals("null")) {
                // The literal text "null" also counts as no URL. The image is added first at
                // default elevation, so zones added later with a zIndex of 0 or more draw above
                // it.
                AppLogger.i(TAG, "Loading multi-zone background: " + flowBgUrl);
                ImageView bgImageView = new ImageView(context);
                FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                bgImageView.setLayoutParams(bgParams);
                bgImageView.setScaleType(ImageView.ScaleType.FIT_XY);

                // Glide fetches asynchronously and fills the view when ready;
                // DiskCacheStrategy.ALL keeps both the source and the decoded result on disk for
                // later loads.
                Glide.with(context)
                        .load(flowBgUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(bgImageView);

                parentContainer.addView(bgImageView);
            }

            // Get metadata
            JSONObject metadata = playlistItem.optJSONObject("metadata");
            // Zones sit two levels deep at metadata.metadata.zones; any missing level ends the
            // call with only the background, if any, shown.
            if (metadata == null) {
                AppLogger.e(TAG, "No metadata found on playlist item");
                return;
            }

            JSONObject innerMeta = metadata.optJSONObject("metadata");
            if (innerMeta == null) {
                AppLogger.e(TAG, "No inner metadata found");
                return;
            }

            JSONArray zones = innerMeta.optJSONArray("zones");
            if (zones == null || zones.length() == 0) {
                AppLogger.e(TAG, "No zones found in metadata");
                return;
            }

            AppLogger.i(TAG, "Loading " + zones.length() + " zones");

            for (int i = 0; i < zones.length(); i++) {
                JSONObject zone = zones.getJSONObject(i);
                String zoneId = zone.optString("id", "zone-" + i);

                // Geometry is percent of the canvas; missing values give a full-screen zone at the
                // origin, with x and y 0 and width and height 100.
                double xPercent = zone.optDouble("x", 0);
                double yPercent = zone.optDouble("y", 0);
                double wPercent = zone.optDouble("width", 100);
                double hPercent = zone.optDouble("height", 100);
                int zIndex = zone.optInt("zIndex", 1);

                // The int cast truncates; on 1920x1080, x 25 gives 480, width 50 gives 960, and
                // height 33.3 gives 359 (359.64 truncated).
                int x = (int) (screenWidth * (xPercent / 100.0));
                int y = (int) (screenHeight * (yPercent / 100.0));
                int w = (int) (screenWidth * (wPercent / 100.0));
                int h = (int) (screenHeight * (hPercent / 100.0));

                AppLogger.i(TAG, "Zone [" + zoneId + "] → x:" + x + " y:" + y
                        + " w:" + w + " h:" + h + " zIndex:" + zIndex);

                // Create zone container
                FrameLayout zoneContainer = new FrameLayout(context);
                // Position comes from left and top margins inside the FrameLayout, so zones may
                // overlap; the elevation set from zIndex decides which draws on top, higher above
                // lower.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
                params.leftMargin = x;
                params.topMargin = y;
                zoneContainer.setLayoutParams(params);
                zoneContainer.setBackgroundColor(Color.TRANSPARENT);
                zoneContainer.setElevation(zIndex);

                parentContainer.addView(zoneContainer);

                // Create zone player
                ZonePlayer zonePlayer = new ZonePlayer(context, zoneContainer, zoneId);
                // A zone without items passes null to loadItems.
                JSONArray zoneItems = zone.optJSONArray("items");
                zonePlayer.loadItems(zoneItems, libraryArray);
                zonePlayers.add(zonePlayer);

                AppLogger.i(TAG, "Zone [" + zoneId + "] initialized");
            }

            // Start all zone players
            for (ZonePlayer zp : zonePlayers) {
                // Starting only after the build loop means no zone plays until every zone is
                // created and loaded; an exception in any zone leaves all of them unstarted.
                zp.start();
            }

            AppLogger.i(TAG, "All " + zonePlayers.size() + " zones started");

        } catch (Exception e) {
            // Any failure, including a zones entry that is not an object, is logged and swallowed;
            // the caller sees it only through isActive.
            AppLogger.e(TAG, "Error loading multi-zone layout: " + e.getMessage());
        }
    }

    public void stopAll() {
        AppLogger.i(TAG, "Stopping all zone players (" + zonePlayers.size() + ")");
        // Each stop is guarded on its own so one failing player does not keep the rest from
        // stopping; the list and views are cleared regardless.
        for (ZonePlayer zp : zonePlayers) {
            try {
                zp.stop();
            } catch (Exception e) {
                AppLogger.e(TAG, "Error stopping zone: " + e.getMessage());
            }
        }
        zonePlayers.clear();
        parentContainer.removeAllViews();
    }

    /**
     * True from a loadAndStart that created at least one player until the next stopAll.
     */
    public boolean isActive() {
        return !zonePlayers.isEmpty();
    }
}
