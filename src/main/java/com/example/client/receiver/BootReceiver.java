/*
 * Acts only on BOOT_COMPLETED and ignores other actions. From Android O on it must use
 * startForegroundService, which obliges BootService to call startForeground shortly afterwards;
 * older releases use startService.
 */
package com.example.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Starts BootService as a foreground service when the device has finished booting.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BOOT_RECEIVER";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        Log.i(TAG, "Boot completed. Starting BootService.");
        Intent service = new Intent(context, BootService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }
}
