/*
 * Robolectric tests of VideoPlayerActivity and its helpers. Each test writes screen, playlist and
 * library snapshot files, so the player starts without a network. Time is advanced on the paused
 * main looper, and threaded work is awaited with waitFor. The tests cover timed item rotation with
 * schedule filters, the multi-zone layout, playlist refresh from a TestBackend, stream commands,
 * standby and daily reboot, the base64 cache and type detection in PlaylistLoader. tearDown
 * destroys the activity and clears the standby, reboot and singleton state that would otherwise
 * leak into the next test.
 */
package com.example.client;

import static com.example.client.TestBackend.item;
import static com.example.client.TestBackend.playlist;
import static com.example.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.example.client.model.MediaContent;
import com.example.client.playback.PlaylistLoader;
import com.example.client.service.RebootConfig;
import com.example.client.service.StandbyConfig;
import com.example.client.stubs.MediaStoreStub;
import com.example.client.utils.Base64CacheUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * An inline PNG data URI. The player writes its decoded bytes to the blobs cache, which the
     * first test checks.
     */
    private static final String IMAGE = "data:image/png;base64," + TestBackend.PNG_BASE64;
    /**
     * Only used as the path handed to the VideoView; Robolectric does not play it.
     */
    private static final String VIDEO = "http://127.0.0.1:9/clip.mp4";

    /**
     * Kept so tearDown can destroy the activity the test started.
     */
    private ActivityController<VideoPlayerActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        // Static configs left set would schedule standby or reboot work in later tests.
        StandbyConfig.clear();
        RebootConfig.clear();
        resetSingletons();
    }

    private static JSONArray library() throws Exception {
        return new JSONArray()
                .put(new JSONObject().put("id", "lib-img").put("filePath", IMAGE).put("fileType", "IMAGE"))
                .put(new JSONObject().put("id", "lib-vid").put("filePath", VIDEO).put("fileType", "VIDEO"));
    }

    /**
     * Writes the three snapshot files the player starts from, under the app's files dir.
     */
    private static void store(String screen, JSONObject playlist, JSONArray library) {
        File files = app().getFilesDir();
        write(new File(files, "screen_snapshot.json"), screen);
        write(new File(files, "playlist_snapshot.json"), playlist.toString());
        write(new File(files, "library_snapshot.json"), library.toString());
    }

    /**
     * setup takes the activity through create, start and resume.
     */
    private VideoPlayerActivity startPlayer() {
        controller = Robolectric.buildActivity(VideoPlayerActivity.class).setup();
        return controller.get();
    }

    private static boolean shown(VideoPlayerActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The wall-clock time a given number of minutes from now, as HH:mm. For example, at 10:15 an
     * argument of 120 gives 12:15, and it wraps past midnight.
     */
    private static String hhmm(int minutesFromNow) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutesFromNow);
        return new SimpleDateFormat("HH:mm", Locale.US).format(c.getTime());
    }

    /**
     * Advances the main looper's virtual clock and runs every task that falls due.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp")
    public void playsItemsInTurnForTheirDurationsLogsThemAndSkipsClosedItems() throws Exception {
        // Tomorrow's weekday name in upper case, so an item limited to that day is not playable
        // today.
        String otherDay = new SimpleDateFormat("EEEE", Locale.US)
                .format(new Date(System.currentTimeMillis() + 86400000L)).toUpperCase(Locale.US);
        // Four items: it-late is limited to a window starting two hours from now and it-day to
        // another weekday, so only it-1 and it-2 should play.
        store("{\"id\":\"s1\",\"data\":{}}", playlist(
                item("it-1", "lib-img", 5, new JSONObject()),
                item("it-late", "lib-img", 5, new JSONObject().put("time",
                        new JSONObject().put("start", hhmm(120)).put("end", hhmm(180)))),
                item("it-2", "lib-vid", 8, new JSONObject().put("audioEnabled", false)),
                item("it-day", "lib-vid", 5, new JSONObject().put("daysOfWeek", new JSONArray().put(otherDay)))),
                library());
        VideoPlayerActivity activity = startPlayer();

        assertTrue(shown(activity, R.id.imageScrollView));
        assertTrue(new File(app().getCacheDir(), "blobs").list().length > 0);
        // it-1 lasts 5 s, so after 5 s the video item it-2 is shown.
        idle(5);
        assertTrue(shown(activity, R.id.videoView));
        VideoView video = activity.findViewById(R.id.videoView);
        assertEquals(VIDEO, shadowOf(video).getVideoPath());
        MediaPlayer player = new MediaPlayer();
        // The prepared callback is fired by hand, which is where the item's audioEnabled setting
        // is applied.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f); // audioEnabled false
        // At 7 of it-2's 8 seconds the video is still up. One more second brings back it-1, which
        // shows that both filtered items were skipped.
        idle(7);
        assertTrue(shown(activity, R.id.videoView));
        idle(1);
        assertTrue(shown(activity, R.id.imageScrollView));
        ImageView image = activity.findViewById(R.id.imageView);
        waitFor("image drawn", 5000, () -> image.getDrawable() != null);
        assertEquals(540, image.getHeight()); // the square image fits the landscape screen whole

        File log = new File(app().getFilesDir(), "playback/"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()) + ".log");
        waitFor("playback records", 5000, () -> read(log).contains("LOOP_COMPLETED"));
        String records = read(log);
        assertTrue(records.contains("\"itemId\": \"it-1\""));
        assertTrue(records.contains("\"itemId\": \"it-2\""));
        // Splitting on the quoted SUCCESS gives one more part than there are matches, so this
        // asserts exactly two successful plays.
        assertEquals(2, records.split("\"SUCCESS\"").length - 1);
        assertFalse(records.contains("it-late"));
        assertFalse(records.contains("it-day"));
    }

    @Test
    public void multiZoneItemLaysOutZonesAndPlaysEachZonesItems() throws Exception {
        // Zone geometry is given in percent: the left zone covers x 0 to 50 and the right zone x
        // 50 to 100, both at full height.
        JSONObject zones = new JSONObject().put("multiZone", true).put("zones", new JSONArray()
                .put(new JSONObject().put("id", "left").put("x", 0).put("y", 0).put("width", 50).put("height", 100)
                        .put("items", new JSONArray().put(new JSONObject().put("libraryItemId", "lib-img").put("duration", 30))))
                .put(new JSONObject().put("id", "right").put("x", 50).put("y", 0).put("width", 50).put("height", 100)
                        .put("items", new JSONArray()
                                .put(new JSONObject().put("libraryItemId", "lib-vid").put("duration", 4))
                                .put(new JSONObject().put("libraryItemId", "lib-img").put("duration", 4)))));
        // The screen resolution of 1000x500 is what the percentages scale against.
        store("{\"id\":\"s1\",\"data\":{\"resolution\":\"1000x500\"}}",
                playlist(item("it-mz", "lib-img", 30, new JSONObject().put("metadata", zones))), library());
        VideoPlayerActivity activity = startPlayer();

        FrameLayout container = activity.findViewById(R.id.multiZoneContainer);
        assertTrue(shown(activity, R.id.multiZoneContainer));
        assertEquals(3, container.getChildCount()); // background, then the two zones
        FrameLayout right = (FrameLayout) container.getChildAt(2);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) right.getLayoutParams();
        // 50 % of 1000 gives the 500 left margin and width. 100 % of 500 gives the 500 height.
        assertEquals(500, params.leftMargin);
        assertEquals(500, params.width);
        assertEquals(500, params.height);
        assertTrue(((FrameLayout) container.getChildAt(1)).getChildAt(0) instanceof ImageView);
        assertTrue(right.getChildAt(0) instanceof VideoView);
        // The right zone's first item lasts 4 s, after which its ZonePlayer swaps in the image.
        idle(4);
        assertTrue(right.getChildAt(0) instanceof ImageView);
    }

    @Test
    public void refreshReloadsAChangedPlaylistAndShowsWhenNoneIsAssigned() throws Exception {
        try (TestBackend backend = new TestBackend() {
            @Override // one library item fails alone: the whole library is fetched instead
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return request.getPath().endsWith("/library/v1/lib-vid")
                        ? new MockResponse().setResponseCode(500) : super.dispatch(request);
            }
        }) {
            setDeviceId(DEVICE_ID);
            backend.library = library();
            // The backend screen names pl-1, the same playlist the snapshot holds, so the first
            // refresh finds no change.
            backend.screens.put(DEVICE_ID, "{\"id\":\"s1\",\"playlist\":\"pl-1\",\"data\":{}}");
            JSONObject first = playlist(item("it-1", "lib-img", 300, new JSONObject()));
            backend.playlists.put("pl-1", first.toString());
            store("{\"id\":\"s1\",\"playlist\":\"pl-1\",\"data\":{}}", first, library());
            VideoPlayerActivity activity = startPlayer();
            setOnline(true);
            assertTrue(shown(activity, R.id.imageScrollView));

            // Items last 300 s, so only a reload of this changed playlist can bring the video
            // forward within 40 s.
            backend.playlists.put("pl-1", playlist(item("it-2", "lib-vid", 300, new JSONObject()),
                    item("it-1", "lib-img", 300, new JSONObject())).toString());
            idle(40);
            waitFor("reload", 10000, () -> shown(activity, R.id.videoView));

            // A screen reply that is not JSON must leave the stored playlist playing and the
            // snapshot file in place.
            backend.screens.put(DEVICE_ID, "<html>Bad Gateway</html>");
            idle(40);
            waitFor("cycle on the stored playlist", 10000,
                    () -> read(appLog()).contains("Playlist snapshot unchanged"));
            assertTrue(new File(app().getFilesDir(), "playlist_snapshot.json").exists());

            // A null playlist must show the "No playlist assigned" page and delete the playlist
            // snapshot.
            backend.screens.put(DEVICE_ID, "{\"id\":\"s1\",\"playlist\":null,\"data\":{}}");
            idle(40);
            waitFor("no playlist", 10000, () -> shown(activity, R.id.webView));
            assertTrue(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadData().data
                    .contains("No playlist assigned"));
            assertFalse(new File(app().getFilesDir(), "playlist_snapshot.json").exists());
        }
    }

    @Test
    public void commandsFromTheStreamDriveThePlayerAndTheDevice() throws Exception {
        try (TestBackend backend = new TestBackend()) {
            setDeviceId(DEVICE_ID);
            Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
            store("{\"id\":\"s1\",\"data\":{}}", playlist(item("it-1", "lib-img", 300, new JSONObject()),
                    item("it-2", "lib-vid", 300, new JSONObject())), library());
            VideoPlayerActivity activity = startPlayer();
            setOnline(true);

            backend.commands.add("{\"commandType\":\"PLAY_NEXT\",\"id\":\"c1\"}");
            waitFor("next item", 10000, () -> shown(activity, R.id.videoView));

            backend.commands.add("{\"commandType\":\"SET_VOLUME\",\"value\":40,\"id\":\"c2\"}");
            AudioManager audio = app().getSystemService(AudioManager.class);
            // The expected level is 40 % of the stream maximum, using integer division. For
            // example, a maximum of 15 gives 600 / 100 = 6.
            int expected = 40 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100;
            waitFor("volume", 10000, () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == expected);

            backend.commands.add("{\"commandType\":\"ROTATE_SCREEN\",\"value\":90,\"id\":\"c3\"}");
            waitFor("landscape", 10000,
                    () -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            backend.commands.add("{\"commandType\":\"CAPTURE_SCREENSHOT\",\"id\":\"c4\"}");
            File shots = new File(android.os.Environment.getExternalStorageDirectory(), "Pictures/ClientScreenshots");
            waitFor("screenshot", 10000, () -> read(appLog()).contains("Screenshot saved via MediaStore"));
            assertEquals(1, shots.list().length);
            assertTrue(shots.list()[0].endsWith(".png"));
            // The file starts with the PNG signature. Its first byte is not valid text, so read
            // returns the replacement character before "PNG".
            assertTrue(read(new File(shots, shots.list()[0])).startsWith("\uFFFDPNG"));
        }
    }

    @Test
    public void standbyWindowShowsStandbyViewAndPausesPlayback() throws Exception {
        store("{\"id\":\"s1\",\"data\":{}}", playlist(item("it-1", "lib-img", 300, new JSONObject())), library());
        VideoPlayerActivity activity = startPlayer();

        // A window from an hour ago to an hour ahead contains now, so the player must switch to
        // standby.
        StandbyConfig.set(true, hhmm(-60), hhmm(60));
        activity.updateStandbyAndRebootManagers();
        waitFor("standby", 10000, () -> shown(activity, R.id.standbyView));
        assertFalse(shown(activity, R.id.imageScrollView));

        // Moving the window entirely into the future must end standby and show the image again.
        StandbyConfig.set(true, hhmm(60), hhmm(120));
        activity.updateStandbyAndRebootManagers();
        waitFor("standby end", 10000, () -> !shown(activity, R.id.standbyView));
        assertTrue(shown(activity, R.id.imageScrollView));
    }

    @Test
    public void dailyRebootRunsTheRebootPathOnceThatDay() throws Exception {
        store("{\"id\":\"s1\",\"data\":{}}", playlist(item("it-1", "lib-img", 300, new JSONObject())), library());
        VideoPlayerActivity activity = startPlayer();
        // The reboot is set for the current minute, so a test near the end of a minute waits for
        // the next one to start.
        if (Calendar.getInstance().get(Calendar.SECOND) > 55) Thread.sleep(6000);
        PowerManager power = app().getSystemService(PowerManager.class);

        RebootConfig.set(true, hhmm(0));
        activity.updateStandbyAndRebootManagers();
        // The shadow PowerManager records each reboot call, so one recorded reason means the
        // reboot path ran.
        waitFor("reboot", 20000, () -> shadowOf(power).getRebootReasons().size() == 1);

        // A second update on the same day must not reboot again.
        activity.updateStandbyAndRebootManagers();
        Thread.sleep(500);
        assertEquals(1, shadowOf(power).getRebootReasons().size());
    }

    @Test
    public void dataUriThatFailsToDecodeIsNeverServedFromTheCache() {
        // Padding followed by one more character makes this fail base64 decoding.
        String broken = "data:image/png;base64," + "A".repeat(8192) + "=A";
        assertTrue(Base64CacheUtil.resolveBase64(app(), broken).startsWith("data:"));
        // The second call must also return the original URI, so a failed decode leaves no cached
        // file behind.
        assertTrue(Base64CacheUtil.resolveBase64(app(), broken).startsWith("data:"));
    }

    @Test
    public void loaderTurnsHtmlIntoWebAndPdfOrOfficeIntoDocument() throws Exception {
        // Item types come from the library file paths. index.html becomes WEB, menu.PDF with a
        // query and deck.pptx become DOCUMENT, and the IMAGE entry stays IMAGE.
        store("{}", playlist(item("a", "page", 5, new JSONObject()), item("b", "pdf", 5, new JSONObject()),
                item("c", "slides", 5, new JSONObject()), item("d", "lib-img", 5, new JSONObject())),
                new JSONArray()
                        .put(new JSONObject().put("id", "page").put("filePath", "http://h/site/index.html"))
                        .put(new JSONObject().put("id", "pdf").put("filePath", "http://h/menu.PDF?v=2"))
                        .put(new JSONObject().put("id", "slides").put("filePath", "http://h/deck.pptx"))
                        .put(new JSONObject().put("id", "lib-img").put("filePath", IMAGE).put("fileType", "IMAGE")));

        StringBuilder types = new StringBuilder();
        for (MediaContent item : PlaylistLoader.load(app()).playlist) types.append(item.getType()).append(' ');
        assertEquals("WEB DOCUMENT DOCUMENT IMAGE ", types.toString());
    }
}
