/*
 * Drives the app inside Robolectric as if it were running on a device. It sets the device id,
 * fakes a network with internet access and a locked keyguard, and registers a MediaStore stub,
 * then launches MainActivity. A wall-clock loop sleeps and advances the main looper in 50 ms
 * steps. On each pass it builds and sets up every activity the app has started, tears down those
 * that are finishing, and copies new bytes of today's log file to standard output. All setup comes
 * before the first activity because the app reads these values as it starts.
 */
package com.example.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.example.client.stubs.MediaStoreStub;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Plays the host's part for the app under Robolectric: a device with an id and a network,
 * launches MainActivity and every activity the app starts, runs the main looper in real time and
 * prints the app's log, for -Dexample.seconds (default 60).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlayerHostExample {

    @Test
    public void run() throws Exception {
        // The device has its id before the app starts.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID,
                System.getProperty("example.deviceId", "device-001"));
        Application app = RuntimeEnvironment.getApplication();
        // The run length comes from the example.seconds system property, so -Dexample.seconds=5
        // ends the loop five seconds of real time after this point.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("example.seconds", 60);

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // The active network gets the INTERNET capability before any activity exists, so the app
        // sees itself online from its first check.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Callbacks registered before this point, such as any added during application startup,
        // are told the network is available as if it had just connected.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        // Queries against MediaStore.AUTHORITY are answered by MediaStoreStub.
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);

        List<ActivityController<?>> running = new ArrayList<>();
        // setup() runs create, start, postCreate, resume and visible, so MainActivity is fully on
        // screen before the loop begins.
        running.add(Robolectric.buildActivity(MainActivity.class).setup());
        // The log is looked up under filesDir/logs by today's date, formatted as yyyy-MM-dd in the
        // JVM's default zone.
        File log = new File(app.getFilesDir(),
                "logs/" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".log");
        // Byte offset into the log that has already been printed; print returns the new offset.
        long printed = 0;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // Sleeping in real time and then idling the paused main looper by the same 50 ms keeps
            // Handler delays in step with the wall clock, so a 10 s postDelayed fires after about
            // 10 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            // Each Intent passed to startActivity is queued by the shadow application; draining
            // the queue turns each one into a real activity built with that Intent, so its extras
            // reach getIntent().
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // This needs an explicit component, and the named class must be an Activity
                // subclass or asSubclass throws.
                Class<?> type = Class.forName(next.getComponent().getClassName());
                System.out.println("[host] starting " + type.getSimpleName());
                running.add(Robolectric.buildActivity(type.asSubclass(android.app.Activity.class), next).setup());
            }
            for (ActivityController<?> controller : running) {
                // Activities that called finish() are paused, stopped and destroyed here; they
                // stay in the list, and finish skips them on later passes.
                if (controller.get().isFinishing()) finish(controller);
            }
            printed = print(log, printed);
        }
        // On timeout every activity still alive is torn down, which runs each onDestroy, and then
        // the last log lines are printed.
        for (ActivityController<?> controller : running) finish(controller);
        print(log, printed);
    }

    private static void finish(ActivityController<?> controller) {
        // The isDestroyed check prevents a second teardown, since the loop looks at finished
        // controllers again on every pass.
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    private static long print(File log, long from) throws Exception {
        // Nothing is read while the file is missing or has not grown past from; with from = 120
        // and a length of 120, it returns 120 unchanged.
        if (!log.exists() || log.length() <= from) return from;
        try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
            // Only the bytes appended since the last call are read: with from = 120 and a length
            // of 200, it reads 80 bytes at offset 120 and returns 200.
            byte[] bytes = new byte[(int) (file.length() - from)];
            file.seek(from);
            file.readFully(bytes);
            System.out.print(new String(bytes, "UTF-8"));
            return from + bytes.length;
        }
    }
}
