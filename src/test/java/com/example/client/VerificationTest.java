/*
 * Robolectric tests of device verification through MainActivity and VerificationController. Online
 * cases run against a TestBackend opened in try-with-resources, so its port is freed before the
 * next test. They cover snapshot saving, media download, the player start, and the handling of
 * unregistered devices. Offline cases set the network offline and run without a backend, verifying
 * from the screen snapshot on disk. Outcomes are read from the status text or from a callback, and
 * waitFor drives the main looper while background threads work.
 */
package com.example.client;

import static com.example.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.example.client.network.AuthManager;
import com.example.client.service.PlaylistSyncManager;
import com.example.client.service.VerificationController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

    @After
    public void tearDown() {
        resetSingletons();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void registeredDeviceVerifiesOnlineSavesSnapshotsDownloadsMediaAndStartsPlayer() throws Exception {
        // The backend knows DEVICE_ID, whose screen uses playlist pl-1 with one image and one
        // video.
        try (TestBackend backend = new TestBackend().withSampleDevice(DEVICE_ID)) {
            setDeviceId(DEVICE_ID);
            MainActivity activity = startMainActivity();

            waitFor("verified", 20000, () -> text(activity, R.id.statusText).equals("STATUS: VERIFIED"));
            File files = app().getFilesDir();
            // The saved screen snapshot is the app's own rewrite, not a copy of the backend's
            // JSON. It carries status ONLINE and adds data.deviceName.
            JSONObject screen = new JSONObject(read(new File(files, "screen_snapshot.json")));
            assertEquals("screen-1", screen.getString("id"));
            assertEquals("ONLINE", screen.getString("status"));
            assertTrue(screen.getJSONObject("data").has("deviceName"));
            // The two items of pl-1 must both survive into the playlist snapshot.
            assertEquals(2, new JSONObject(read(new File(files, "playlist_snapshot.json"))).getJSONArray("items").length());
            assertTrue(read(new File(files, "library_snapshot.json")).contains("lib-vid"));
            String[] media = new File(files, "media").list();
            // There is one media file per library item, and the image and the video are both
            // fetched.
            assertEquals(2, media.length);

            // MainActivity finishing is the sign that it has handed over to the player.
            waitFor("player start", 10000, () -> activity.isFinishing());
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void mediaFileTakesItsNameOnlyWhenFullyDownloaded() throws Exception {
        try (TestBackend backend = new TestBackend() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Every response body is throttled to 16 bytes per 250 ms, so each download lasts
                // long enough for its file to be seen mid-transfer.
                return super.dispatch(request).throttleBody(16, 250, TimeUnit.MILLISECONDS);
            }
        }.withSampleDevice(DEVICE_ID)) {
            File files = app().getFilesDir();
            // Writing the snapshots directly lets downloadPlaylistMedia run without any
            // verification step.
            write(new File(files, "playlist_snapshot.json"), backend.playlists.get("pl-1"));
            write(new File(files, "library_snapshot.json"), backend.library.toString());
            // The download runs on its own thread because it blocks until both files are done,
            // while the test must watch the folder meanwhile.
            Thread sync = new Thread(() -> PlaylistSyncManager.downloadPlaylistMedia(app()));
            sync.start();

            File media = new File(files, "media");
            waitFor("download begun", 10000, () -> media.list() != null && media.list().length > 0);
            // The first file to appear carries the temporary ".part" suffix.
            assertTrue(media.list()[0].endsWith(".part"));
            sync.join();
            assertEquals(2, media.list().length);
            // After join, both files exist and neither keeps the ".part" suffix, so a name without
            // it means a complete file.
            for (String name : media.list()) assertFalse(name.endsWith(".part"));
        }
    }

    @Test
    public void unknownDeviceIsNotRegisteredAndLosesSnapshotsAndToken() throws Exception {
        // The backend knows only another device, so the lookup for DEVICE_ID gets 404.
        try (TestBackend backend = new TestBackend().withSampleDevice("another-device")) {
            setDeviceId(DEVICE_ID);
            // Snapshots present before the failure must be deleted by it.
            write(new File(app().getFilesDir(), "screen_snapshot.json"), "{\"id\":\"old\"}");
            write(new File(app().getFilesDir(), "playlist_snapshot.json"), "{\"items\":[]}");
            MainActivity activity = startMainActivity();

            waitFor("failure", 20000, () -> text(activity, R.id.statusText).equals("STATUS: FAILED"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the countdown ticks on
            // After the extra looper time, the countdown line is left showing the failure reason.
            assertEquals("Device not registered", text(activity, R.id.countdownText));
            assertFalse(new File(app().getFilesDir(), "screen_snapshot.json").exists());
            assertFalse(new File(app().getFilesDir(), "playlist_snapshot.json").exists());
            // The failure also clears the stored JWT.
            assertNull(AuthManager.getInstance().getJwtToken());
        }
    }

    @Test
    public void offlineDeviceVerifiesFromMatchingSnapshot() {
        setDeviceId(DEVICE_ID);
        // The snapshot's data.deviceId equals the device id, which is what offline verification
        // compares.
        write(new File(app().getFilesDir(), "screen_snapshot.json"),
                "{\"id\":\"screen-1\",\"data\":{\"deviceId\":\"" + DEVICE_ID + "\"}}");
        MainActivity activity = startMainActivity();
        // The network goes offline after the activity starts, and with no backend running, only
        // the snapshot can verify.
        setOnline(false);

        waitFor("offline verification", 20000,
                () -> text(activity, R.id.statusText).equals("STATUS: VERIFIED (OFFLINE)"));
    }

    @Test
    public void offlineVerificationFailsOnOtherDeviceOrNoSnapshot() {
        setOnline(false);
        List<String> reasons = new ArrayList<>();
        // The callback records outcomes in the order they arrive, "success" or the failure reason.
        VerificationController.Callback callback = new VerificationController.Callback() {
            @Override public void onVerificationStarted() {}
            @Override public void onVerificationSuccess(boolean offline) { reasons.add("success"); }
            @Override public void onVerificationFailed(String reason) { reasons.add(reason); }
        };
        File snapshot = new File(app().getFilesDir(), "screen_snapshot.json");

        // First case: a snapshot belonging to another device.
        write(snapshot, "{\"data\":{\"deviceId\":\"someone-else\"}}");
        new VerificationController(app()).startVerification(DEVICE_ID, callback);
        waitFor("mismatch", 20000, () -> reasons.size() == 1);
        // Second case: no snapshot at all, using a fresh controller.
        snapshot.delete();
        new VerificationController(app()).startVerification(DEVICE_ID, callback);
        waitFor("no snapshot", 20000, () -> reasons.size() == 2);

        // Both the order and the exact wording of the two reasons are checked.
        assertEquals(List.of("Device mismatch. Connect to internet.", "Connect to internet first"), reasons);
    }
}
