/*
 * Triggers the player engine's rebootDevice at most once per calendar day, when the local clock
 * reads the configured HH:mm. start launches a daemon single-thread scheduler that runs
 * checkRebootTime at once and then 15 seconds after each run ends. stop cancels and shuts it down,
 * and onDestroy also reaches it when the manager is a registered lifecycle observer. The engine is
 * held weakly, and once it is collected the manager stops itself. The date of the last trigger is
 * kept in SharedPreferences, so repeats are blocked across process restarts too.
 */
package com.example.client.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.example.client.utils.AppLogger;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RebootManager implements DefaultLifecycleObserver {

    private static final String TAG = "REBOOT_MANAGER";
    private static final String PREFS_NAME = "reboot_manager_prefs";
    private static final String KEY_LAST_REBOOT_DATE = "last_reboot_date";

    private final Context context;
    private final WeakReference<PlayerEngine> playerEngineRef;
    /**
     * Compared as text with the formatted clock, so it must be 24-hour and zero-padded like
     * "03:00"; "3:00" never matches.
     */
    private final String rebootTime;

    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledTask;

    private volatile boolean running = false;

    public RebootManager(Context context, PlayerEngine playerEngine, String rebootTime) {
        this.context = context.getApplicationContext();
        this.playerEngineRef = new WeakReference<>(playerEngine);
        this.rebootTime = rebootTime;
    }

    public void start() {
        // A second start while running returns early, so only one scheduler exists at a time.
        if (running) {
            AppLogger.i(TAG, "Reboot manager already running");
            return;
        }
        running = true;
        AppLogger.i(TAG, "Reboot Manager Started. Reboot scheduled daily at: " + rebootTime);

        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "RebootManager-Thread");
            t.setDaemon(true);
            return t;
        });

        // Check every 15 seconds in a background thread
        scheduledTask = scheduler.scheduleWithFixedDelay(this::checkRebootTime, 0, 15, TimeUnit.SECONDS);
    }

    public void stop() {
        running = false;
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        AppLogger.i(TAG, "Reboot Manager Stopped");
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        AppLogger.i(TAG, "Reboot Manager onDestroy lifecycle trigger");
        stop();
    }

    private void checkRebootTime() {
        if (!running) return;

        try {
            PlayerEngine playerEngine = playerEngineRef.get();
            if (playerEngine == null) {
                AppLogger.i(TAG, "PlayerEngine GC'd – stopping reboot manager");
                stop();
                return;
            }

            Date now = new Date();
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String currentTimeStr = timeFormat.format(now);

            // A match lasts a whole minute and the poll runs about four times within it. For
            // "03:00", a run at 03:00:05 records the date and posts the reboot, and a run at
            // 03:00:20 finds today's date stored and returns.
            if (currentTimeStr.equals(rebootTime)) {
                // Check if we already rebooted today
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                String todayDateStr = dateFormat.format(now);

                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                String lastRebootDate = prefs.getString(KEY_LAST_REBOOT_DATE, "");

                if (todayDateStr.equals(lastRebootDate)) {
                    // Already executed today
                    return;
                }

                // The date is written with commit so it is on disk before the reboot is posted,
                // and a restart within the same minute still sees it. Posting to the main looper
                // then runs rebootDevice on the UI thread instead of the scheduler thread.
                AppLogger.i(TAG, "Reboot time reached (" + rebootTime + "). Triggering reboot/restart flow.");
                
                // Mark as executed immediately (using commit to ensure synchronous write)
                prefs.edit().putString(KEY_LAST_REBOOT_DATE, todayDateStr).commit();

                // Run reboot on the main thread
                new Handler(Looper.getMainLooper()).post(playerEngine::rebootDevice);
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "Reboot check failed: " + e.getMessage());
        }
    }
}
