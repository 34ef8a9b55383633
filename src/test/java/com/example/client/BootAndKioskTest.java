/*
 * Robolectric tests of the boot path, the permission prompts, the admin menu and device-admin
 * logging. A boot broadcast starts BootService, which posts a full-screen notification and an
 * alarm-clock launch; starting MainActivity cancels that alarm. Permission prompts go one at a
 * time, and none appear once everything is granted. A static MainActivity flag and the singletons
 * are reset after each test so state does not leak between tests.
 */
package com.example.client;

import static com.example.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.client.receiver.BootService;
import com.example.client.receiver.KioskDeviceAdminReceiver;
import com.example.client.utils.NonRootBootHelper;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BootAndKioskTest {

    @After
    public void tearDown() {
        // isAppActive is static, so a true value left by one test would make BootService stop at
        // once in the next.
        MainActivity.isAppActive = false;
        resetSingletons();
    }

    /**
     * Reads the body text of an AlertDialog through the framework's message view id.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void bootStartsServiceThatSetsFullScreenLaunchAndMainActivityCancelsIt() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered only when the paused main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver's startService call is recorded, not run, so the test checks its target and
        // then starts the service by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BootService.class.getName(), started.getComponent().getClassName());

        // Creates the service with the recorded intent and runs one onStartCommand on it.
        Robolectric.buildService(BootService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(app().getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertNotNull(notification.fullScreenIntent);
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        // The alarm clock is the fallback launch that MainActivity must cancel later.
        assertNotNull(alarms.getNextAlarmClock());

        startMainActivity();
        assertNull(alarms.getNextAlarmClock());
    }

    @Test
    public void bootServiceStopsAtOnceWhenMainActivityIsActive() {
        MainActivity.isAppActive = true;
        // With the app marked active, onStartCommand must call stopSelf and set no alarm.
        ServiceController<BootService> service = Robolectric.buildService(BootService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(app().getSystemService(AlarmManager.class).getNextAlarmClock());
    }

    @Test
    public void firstMissingPermissionIsPromptedAndNoneWhenAllAreGranted() throws Exception {
        startMainActivity();
        // Battery optimization is the first check, so with nothing granted its prompt is the
        // latest dialog shown.
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("disable battery optimization"));

        ShadowDialog.reset();
        // Grants battery and overlay through the shadows, leaving only the full-screen-intent
        // check.
        shadowOf(app().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app().getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        // Robolectric's notification service has no setting for this; answer it as a device that allows it.
        Object service = ReflectionHelpers.getStaticField(NotificationManager.class, "sService");
        Class<?> type = Class.forName("android.app.INotificationManager");
        // The proxy answers canUseFullScreenIntent with true and forwards every other call to the
        // saved service.
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", Proxy.newProxyInstance(
                type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
                        method.getName().equals("canUseFullScreenIntent") ? true : method.invoke(service, args)));
        try {
            startMainActivity();
        } finally {
            // Restored in finally so later tests use the real notification service even if startup
            // throws.
            ReflectionHelpers.setStaticField(NotificationManager.class, "sService", service);
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void fiveTapsOnDeviceIdOpenAdminDialogWhoseFirstEntryEnablesHomeLauncher() {
        MainActivity activity = startMainActivity();
        TextView id = activity.findViewById(R.id.macValue);
        // Five clicks on the device id view open the admin dialog.
        for (int i = 0; i < 5; i++) id.performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(7, dialog.getListView().getAdapter().getCount());
        assertEquals("Enable Kiosk Home Launcher", dialog.getListView().getAdapter().getItem(0).toString());
        // Clicking the first entry must enable the kiosk HOME alias.
        dialog.getListView().performItemClick(null, 0, 0);
        assertTrue(NonRootBootHelper.isKioskLauncherEnabled(app()));
    }

    @Test
    public void deviceAdminEnableIsLogged() {
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
                .setComponent(new ComponentName(app(), KioskDeviceAdminReceiver.class));
        app().sendBroadcast(enabled);
        shadowOf(Looper.getMainLooper()).idle();

        File log = appLog();
        // The log is written off the test thread, so the test polls the file for up to five
        // seconds.
        waitFor("admin log line", 5000, () -> read(log).contains("Device Administrator Enabled"));
    }
}
