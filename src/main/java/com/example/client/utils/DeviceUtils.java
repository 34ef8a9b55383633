/*
 * Gathers a snapshot of the device into a JSONObject: manufacturer and model, OS release, CPU
 * architecture, total RAM and data-partition size in whole gigabytes, the first non-loopback IPv4
 * address, and the current time. mergeHardwareInto then copies such an object's keys into another
 * object. Failures are logged through AppLogger rather than thrown, so callers can receive a
 * partial object.
 */
package com.example.client.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

public class DeviceUtils {

    private static final String TAG = "DEVICE_UTILS";

    /**
     * Interfaces and their addresses are walked in enumeration order, and the first IPv4 address
     * that isn't loopback is returned. IPv6 addresses are skipped. If none is found or enumeration
     * throws, the result is "UNKNOWN".
     */
    public static String getIpAddress() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {}

        return "UNKNOWN";
    }

    public static JSONObject collectHardwareInfo(Context context) {
        JSONObject info = new JSONObject();

        // Keys are added in order. If any step throws, the keys already added stay, later ones are
        // missing, and the object is still returned.
        try {
            info.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
            info.put("os", "Android " + Build.VERSION.RELEASE);
            info.put("cpu", System.getProperty("os.arch"));

            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            if (activityManager != null) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);

                // Integer division truncates. For example, 3.7 GiB of total memory gives "3 GB",
                // and anything under 1 GiB gives "0 GB". The divisor 1,073,741,824 fits in an int.
                long ram = memoryInfo.totalMem / (1024 * 1024 * 1024);
                info.put("ram", ram + " GB");
            }

            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            // The partition size uses the same truncating division as the RAM figure.
            long disk = (stat.getTotalBytes()) / (1024 * 1024 * 1024);
            info.put("disk", disk + " GB");
            info.put("ipAddress", getIpAddress());
            // This value is the epoch milliseconds at the time of this call.
            info.put("appStartTime", System.currentTimeMillis());
        } catch (Exception e) {
            AppLogger.e(TAG, "Hardware collection failed: " + e.getMessage());
        }

        return info;
    }

    /**
     * Keys from hardware overwrite same-named keys in target. If the copy fails partway, the keys
     * copied before the failure remain.
     */
    public static void mergeHardwareInto(JSONObject target, JSONObject hardware) {
        try {
            Iterator<String> keys = hardware.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                target.put(key, hardware.get(key));
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "Hardware merge failed: " + e.getMessage());
        }
    }
}
