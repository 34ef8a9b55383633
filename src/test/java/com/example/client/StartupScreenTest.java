/*
 * Robolectric tests of app startup. They check that the manifest's application class writes its
 * daily log, that the connectivity monitor stays online when one of two networks drops, that logs
 * rotate and week-old playback logs are pruned, and that the device info screen flags a stale
 * screen snapshot. Each test gets a fresh application, while tearDown drops the process-wide
 * singletons so later tests rebuild them against their own application.
 */
package com.example.client;

import static com.example.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.TextView;

import com.example.client.core.ClientApplication;
import com.example.client.core.ConnectivityMonitor;
import com.example.client.logging.playback.PlaybackLogger;
import com.example.client.utils.AppLogger;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class StartupScreenTest {

    @After
    public void tearDown() {
        // Without this, ConnectivityMonitor.getInstance in a later test would hand back the
        // instance bound to this test's application.
        resetSingletons();
    }

    @Test
    public void applicationStartsFromManifestAndWritesTheLogFile() {
        assertTrue(app() instanceof ClientApplication);
        File log = appLog();
        // The log is written off the test thread, so waitFor polls the file for up to 5 s while
        // stepping the main looper.
        waitFor("app log", 5000, () -> read(log).contains("COMPILED CONFIG VALUES"));
    }

    @Test
    public void losingOneOfTwoInternetNetworksKeepsTheDeviceOnline() {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Network[] networks = cm.getAllNetworks();
        // The test depends on the shadow ConnectivityManager starting with exactly two networks,
        // and this assertion guards that premise.
        assertEquals(2, networks.length);
        // Both networks get the same capabilities object carrying INTERNET, so either one alone
        // counts as usable.
        for (Network network : networks) shadowOf(cm).setNetworkCapabilities(network, caps);
        // The monitor is obtained only after both networks carry INTERNET.
        ConnectivityMonitor monitor = ConnectivityMonitor.getInstance(app());

        // The network is removed from the shadow first, so a fresh look at the remaining networks
        // no longer finds it. Every registered callback is then told by hand that it was lost.
        shadowOf(cm).removeNetwork(networks[0]);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(networks[0]);
        }
        // The second network still has INTERNET, so losing one of the two must not flip the state
        // to offline.
        assertTrue(monitor.isOnline());
    }

    @Test
    public void logFilesRotatePastFiveMegabytesAndWeekOldPlaybackLogsGo() throws Exception {
        File log = appLog();
        waitFor("app log", 5000, log::exists);
        // The file is filled with 5 * 1024 * 1024 + 1 = 5,242,881 'x' characters, one byte past
        // the 5 MiB mark, so the next log write must rotate it.
        write(log, new String(new char[5 * 1024 * 1024 + 1]).replace('\0', 'x'));
        File oldPlayback = new File(app().getFilesDir(), "playback/2000-01-01.log");
        write(oldPlayback, "{}");
        // The file is dated 8 days back (8 * 24 * 60 * 60 * 1000 = 691,200,000 ms), which is older
        // than a week. The 8L keeps the product in long arithmetic.
        oldPlayback.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);

        AppLogger.i("TEST", "after rotation");
        // A playback session is started and closed so the playback logger runs, and the week-old
        // file is expected to be gone afterwards.
        PlaybackLogger.start("v", "i", "name", "OFFLINE");
        PlaybackLogger.success();

        waitFor("rotation", 5000, () -> read(log).contains("after rotation"));
        // The oversized content moved to the ".1" file, which still holds more than 5 MiB, while
        // the fresh line went into a new file.
        assertTrue(new File(log.getPath() + ".1").length() > 5 * 1024 * 1024);
        waitFor("old playback log removed", 5000, () -> !oldPlayback.exists());
    }

    @Test
    public void deviceInfoScreenShowsIdAndFlagsStaleSnapshot() {
        setDeviceId(DEVICE_ID);
        // A lastSeen far in the past is what makes this snapshot count as stale.
        write(new File(app().getFilesDir(), "screen_snapshot.json"),
                "{\"id\":\"s1\",\"lastSeen\":\"2020-01-01T00:00:00.000Z\",\"data\":{}}");

        MainActivity activity = startMainActivity();

        assertEquals(DEVICE_ID, ((TextView) activity.findViewById(R.id.macValue)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.resolutionText)).getText().toString()
                .matches("Resolution: \\d+ x \\d+"));
        TextView alert = activity.findViewById(R.id.alertMessage);
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals("go online update the snapshots", alert.getText().toString());
        // A stale snapshot must also turn the main layout's background to this exact colour.
        assertEquals(Color.parseColor("#8B0000"),
                ((ColorDrawable) activity.findViewById(R.id.mainLayout).getBackground()).getColor());
    }
}
