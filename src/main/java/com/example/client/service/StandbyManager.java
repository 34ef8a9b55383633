/*
 * Runs a standby check on its own daemon thread, right after start() and then five seconds after
 * each check ends, comparing the current time with a fixed daily window. Each tick calls either
 * enterStandby() or exitStandby(), so the callback receives the same call again and again from
 * that background thread and must tolerate this. Checks end on stop(), on the lifecycle's destroy
 * event, or once the callback has been garbage-collected.
 */
package com.example.client.service;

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

/**
 * StandbyManager
 *
 * Periodically checks whether the current time lies inside the standby
 * window and tells the callback to enter or exit standby.
 */
public class StandbyManager implements DefaultLifecycleObserver {

    private static final String TAG = "STANDBY_MANAGER";

    /**
     * A new scheduler is built on each start() and dropped by stop(), so the manager can be
     * started again after stopping.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledTask;

    /**
     * Volatile because start() and stop() write it on the caller's thread while checks read it on
     * the scheduler thread.
     */
    private volatile boolean running = false;

    /**
     * Weak, so the manager does not keep its callback alive; a collected callback ends the checks.
     */
    private final WeakReference<StandbyCallback> callbackRef;

    /**
     * Time-of-day text in HH:mm form, fixed for this instance; a different window needs a new
     * manager.
     */
    private final String startTime;
    private final String endTime;

    public StandbyManager(StandbyCallback callback, String startTime, String endTime) {
        this.callbackRef = new WeakReference<>(callback);
        this.startTime = startTime;
        this.endTime = endTime;
    }
    /* ================= CONTROL ================= */

    public void start() {
        if (running) {
            AppLogger.i(TAG, "Standby manager already running");
            return;
        }

        running = true;
        AppLogger.i(TAG, "Standby Manager Started");
        AppLogger.i(TAG, "Start time: " + startTime + " End time: " + endTime);

        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "StandbyManager-Thread");
            t.setDaemon(true);
            return t;
        });

        // Run checker in background every 5 seconds
        scheduledTask = scheduler.scheduleWithFixedDelay(
                this::checkStandby,
                0,
                5,
                TimeUnit.SECONDS
        );
    }

    public void stop() {
        running = false;

        if (scheduledTask != null) {
            // A check already in progress is not interrupted here, but shutdownNow() below
            // interrupts the scheduler thread anyway.
            scheduledTask.cancel(false);
            scheduledTask = null;
        }

        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }

        AppLogger.i(TAG, "Standby Manager Stopped");
    }

    /**
     * Stops the checks when the observed owner is destroyed, provided this manager was registered
     * as its observer.
     */
    @Override
    public void onDestroy(LifecycleOwner owner) {
        AppLogger.i(TAG, "Standby Manager onDestroy lifecycle trigger");
        stop();
    }

    /* ================= TICK (BACKGROUND) ================= */

    private void checkStandby() {

        // A tick already queued when stop() ran exits here without calling the callback.
        if (!running) return;

        try {

            StandbyCallback callback = callbackRef.get();

            if (callback == null) {
                AppLogger.i(TAG, "Callback GC'd – stopping standby manager");
                // Runs on the scheduler thread itself, so shutdownNow() interrupts this thread,
                // and the check returns straight after.
                stop();
                return;
            }

            boolean inStandby = isCurrentTimeBetween(
                    startTime,
                    endTime
            );

            AppLogger.i(TAG, "Standby check -> " + inStandby);

            if (inStandby) {
                AppLogger.i(TAG, "Entering standby");
                callback.enterStandby();
            } else {
                AppLogger.i(TAG, "Exiting standby");
                callback.exitStandby();
            }

        } catch (Exception e) {
            AppLogger.e(TAG, "Standby check failed: " + e.getMessage());
        }
    }

    /* ================= HELPERS ================= */

    private boolean isCurrentTimeBetween(String start, String end) {

        // Joins today's date with each time and compares, with both ends exclusive. Example: for
        // 08:00 to 18:00, 12:00 is inside; for 22:00 to 06:00 the start is later than the end, so
        // the window wraps past midnight and 23:00 or 05:00 counts as inside while 12:00 does not.
        // A time that fails to parse gives false, so the callback is told to exit standby.
        try {

            Date now = new Date();

            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

            String date = simpleDateFormat.format(now);

            Date startDateTime =
                    new SimpleDateFormat(
                            "yyyyMMddHH:mm",
                            Locale.getDefault()
                    ).parse(date + start);

            Date endDateTime =
                    new SimpleDateFormat(
                            "yyyyMMddHH:mm",
                            Locale.getDefault()
                    ).parse(date + end);

            if (startDateTime == null || endDateTime == null)
                return false;

            if (startDateTime.before(endDateTime)) {
                return now.after(startDateTime)
                        && now.before(endDateTime);
            } else {
                return now.after(startDateTime)
                        || now.before(endDateTime);
            }

        } catch (Exception e) {
            AppLogger.e(TAG, "Time parsing error: " + e.getMessage());
            return false;
        }
    }
}
