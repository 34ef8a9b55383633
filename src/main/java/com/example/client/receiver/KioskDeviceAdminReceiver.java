/*
 * Receives device admin lifecycle callbacks and only logs them, at info level when enabled,
 * warning when disabled and debug on password change.
 */
package com.example.client.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.example.client.utils.AppLogger;

/**
 * Device Admin Receiver for kiosk mode; logs device admin state changes.
 */
public class KioskDeviceAdminReceiver extends DeviceAdminReceiver {

    private static final String TAG = "KioskDeviceAdminReceiver";

    @Override
    public void onEnabled(Context context, Intent intent) {
        // Each override calls super first, keeping the base receiver's handling before logging.
        super.onEnabled(context, intent);
        AppLogger.i(TAG, "Device Administrator Enabled");
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        AppLogger.w(TAG, "Device Administrator Disabled");
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent, UserHandle user) {
        super.onPasswordChanged(context, intent, user);
        AppLogger.d(TAG, "Device admin: Password changed");
    }
}
