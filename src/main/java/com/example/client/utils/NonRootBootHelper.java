/*
 * Checks and opens the system screens a device without root needs before the player can start on
 * its own. Each permission has a boolean check and an open method. Every open method goes through
 * open, which adds FLAG_ACTIVITY_NEW_TASK and logs a failed launch instead of throwing. The kiosk
 * HOME entry is switched on or off by changing the enabled state of an activity-alias.
 * cancelNonRootBootAlarms clears a pending launch alarm once the player is up.
 */
package com.example.client.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.example.client.MainActivity;

/**
 * What a device without root needs so the player comes up on boot: battery, overlay and
 * full-screen-intent permissions, and the kiosk HOME launcher entry. Each open* call starts the
 * system screen where the user grants it.
 */
public class NonRootBootHelper {

    private static final String TAG = "NON_ROOT_BOOT";
    /**
     * The manifest's activity-alias with the HOME category; it ships disabled.
     */
    private static final String KIOSK_ALIAS = "com.example.client.KioskLauncher";

    /**
     * Known auto-start screens of some device makers, tried in turn before the app's details page.
     */
    private static final ComponentName[] OEM_AUTO_START = {
            new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
    };

    /**
     * Cancels the alarm-clock launch that BootService's fallback set: same activity, request code
     * 0, so the PendingIntent matches.
     */
    public static void cancelNonRootBootAlarms(Context context) {
        // FLAG_NO_CREATE only looks up an existing PendingIntent with the same request code and an
        // equal Intent, and returns null if there is none. This lookup never creates one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A null result means no matching launch is pending, so nothing is cancelled or logged.
        if (pendingIntent != null && alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself as well means a later FLAG_NO_CREATE lookup
            // returns null.
            pendingIntent.cancel();
            AppLogger.i(TAG, "Cancelled pending boot launch alarm");
        }
    }

    public static boolean isDeviceRooted() {
        // Starts a su process and waits for it to finish, so the caller blocks for up to the
        // ten-second limit RootLauncher sets.
        return RootLauncher.isRootAvailable();
    }

    public static boolean isBatteryOptimizationIgnored(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is read as optimization still active.
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static void requestIgnoreBatteryOptimization(Context context) {
        // The package: URI makes the system prompt name this app.
        open(context, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                packageUri(context)));
    }

    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static void openOverlaySettings(Context context) {
        open(context, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri(context)));
    }

    /**
     * Full-screen intents need the user's consent only from Android 14 on.
     */
    public static boolean canUseFullScreenIntent(Context context) {
        // Before Android 14 no consent is needed, so this returns true without asking the system.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // A missing NotificationManager is read as not allowed.
        return nm != null && nm.canUseFullScreenIntent();
    }

    public static void openFullScreenIntentSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The package URI opens this app's own toggle rather than the list of all apps.
            open(context, new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    packageUri(context)));
        } else {
            openAppDetails(context);
        }
    }

    public static boolean isKioskLauncherEnabled(Context context) {
        // Only an explicit ENABLED state counts. COMPONENT_ENABLED_STATE_DEFAULT, meaning the
        // manifest value, returns false even if the manifest enables the alias.
        return context.getPackageManager().getComponentEnabledSetting(kioskAlias(context))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    public static void setKioskLauncherEnabled(Context context, boolean enabled) {
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        context.getPackageManager().setComponentEnabledSetting(kioskAlias(context),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static boolean isDefaultLauncher(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY returns the default HOME handler. When several launchers exist and
        // none is chosen, the result is the system chooser from another package, so this gives
        // false.
        ResolveInfo info = context.getPackageManager()
                .resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    public static void openHomeSelector(Context context) {
        open(context, new Intent(Settings.ACTION_HOME_SETTINGS));
    }

    public static void openOemAutoStartSettings(Context context) {
        // The entries are tried in array order, and the first one present on the device is opened.
        for (ComponentName component : OEM_AUTO_START) {
            Intent intent = new Intent().setComponent(component);
            // resolveActivity returns null for a component this device lacks, which avoids a
            // failed launch for every other maker.
            if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                open(context, intent);
                return;
            }
        }
        // When no known auto-start screen exists, the app's settings page is opened instead.
        openAppDetails(context);
    }

    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
    }

    private static void openAppDetails(Context context) {
        open(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context)));
    }

    private static ComponentName kioskAlias(Context context) {
        return new ComponentName(context.getPackageName(), KIOSK_ALIAS);
    }

    private static Uri packageUri(Context context) {
        // Gives "package:" followed by this app's package name, the form the settings actions
        // expect in their data.
        return Uri.parse("package:" + context.getPackageName());
    }

    /**
     * Some devices lack a settings screen; that is logged, not thrown.
     */
    private static void open(Context context, Intent intent) {
        try {
            // The flag is needed because the context may be an Application or a Service. Starting
            // an activity from either without a new task throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            AppLogger.e(TAG, "Cannot open " + intent.getAction() + ": " + e.getMessage());
        }
    }
}
