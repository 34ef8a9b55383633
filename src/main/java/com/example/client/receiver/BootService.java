/*
 * Brings MainActivity to the front from a background service. Unless MainActivity.isAppActive is
 * already set, it takes a 30-second partial wake lock and goes foreground with a notification. It
 * then tries RootLauncher when root is available, and falls back to a full-screen-intent
 * notification, a direct startActivity and an AlarmManager alarm clock. Both paths end in
 * cleanupAndStop, which releases the wake lock and removes the service; the fallback path reaches
 * it only after a fixed 15-second delay on the main looper.
 */
package com.example.client.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.example.client.MainActivity;
import com.example.client.utils.RootLauncher;

public class BootService extends Service {

    private static final String TAG = "BOOT_SERVICE";
    private static final String CHANNEL_ID = "boot_channel_ultimate_v4";
    private static final int NOTIFICATION_ID = 5005;

    /**
     * Held from onStartCommand until cleanupAndStop or its 30-second timeout, whichever comes
     * first; it stays null if PowerManager was unavailable or acquisition failed.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "=== BOOT SERVICE CREATED ===");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "=== BOOT SERVICE STARTED ===");
        
        // Even on this early exit, the service enters the foreground once before stopping, which
        // meets the platform's requirement if it was started with startForegroundService.
        if (MainActivity.isAppActive) {
            Log.i(TAG, "Startup blocked: MainActivity is already active. Stopping service.");
            createNotificationChannel();
            Notification.Builder bootBuilder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(this, CHANNEL_ID)
                    : new Notification.Builder(this);
            Notification dummyNotification = bootBuilder
                    .setContentTitle("Player Ready")
                    .setContentText("App is already active.")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .build();
            startForeground(NOTIFICATION_ID, dummyNotification);
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "ClientApp::BootLaunchWakeLock");
                // The timeout releases the lock after 30000 ms even if neither callback nor the
                // delayed stop runs.
                wakeLock.acquire(30000);
                Log.i(TAG, "WakeLock acquired for boot launch");
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to acquire WakeLock: " + e.getMessage());
        }

        // The channel must exist before an Android O or later notification is posted on it;
        // creating it again with the same id does not duplicate it.
        createNotificationChannel();

        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);

        Notification notification = builder
                .setContentTitle("Player Starting")
                .setContentText("Auto-launching...")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .build();

        // The fallback path replaces this notification with its full-screen version, since both
        // use NOTIFICATION_ID.
        startForeground(NOTIFICATION_ID, notification);

        if (RootLauncher.isRootAvailable()) {
            Log.i(TAG, "Root detected. Launching via RootLauncher with retries...");
            // The callbacks decide the outcome: success stops the service at once, and exhausting
            // all attempts moves on to the fallback, which keeps the service running.
            RootLauncher.launchWithRetries(3000L, 3, 3000L, new RootLauncher.LaunchCallback() {
                @Override
                public void onSuccess(int attemptNumber) {
                    Log.i(TAG, "Root launch succeeded on attempt " + attemptNumber + ". Stopping BootService.");
                    cleanupAndStop();
                }
                @Override
                public void onAllAttemptsFailed(int totalAttempts) {
                    Log.w(TAG, "Root launch failed after " + totalAttempts + " attempts. Falling back to AlarmClock method.");
                    runAlarmClockFallback();
                }
            });
        } else {
            Log.i(TAG, "Root not available. Triggering AlarmClock Popup Launch immediately.");
            runAlarmClockFallback();
        }

        // START_NOT_STICKY keeps the system from recreating the service after killing it, so an
        // interrupted launch is not retried.
        return START_NOT_STICKY;
    }

    private void runAlarmClockFallback() {
        Log.i(TAG, "Triggering AlarmClock Popup Launch for non-rooted fallback...");
        Intent launchIntent = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a service context; CLEAR_TASK discards
        // any existing task so MainActivity starts as its new root.
        launchIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
        );

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls; Android
        // 12 and later require an explicit mutability flag such as FLAG_IMMUTABLE.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        flags |= PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, flags);

        // Build full-screen intent notification
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);

        // The full-screen intent, on the high-importance channel, lets the system open
        // MainActivity from the notification itself rather than only showing it.
        Notification notification = builder
                .setContentTitle("Player Starting")
                .setContentText("Auto-launching...")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setFullScreenIntent(pendingIntent, true)
                .build();

        // Start foreground with the full-screen intent notification
        startForeground(NOTIFICATION_ID, notification);
        Log.i(TAG, "Foreground service running with full screen intent");

        // Attempt 1: Direct startActivity from service
        try {
            Log.i(TAG, "Direct launch attempt: starting MainActivity from service...");
            // Newer Android versions may block this start from the background, so the alarm below
            // is scheduled whatever happens here.
            startActivity(launchIntent);
        } catch (Exception e) {
            Log.w(TAG, "Direct activity launch from background not permitted: " + e.getMessage());
        }

        // Attempt 2: Alarm clock as backup
        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (alarmManager != null) {
                // The alarm clock fires pendingIntent one second from now, and the same
                // PendingIntent serves as the alarm's show intent.
                long triggerTimeMillis = System.currentTimeMillis() + 1000;
                AlarmManager.AlarmClockInfo alarmInfo = new AlarmManager.AlarmClockInfo(
                        triggerTimeMillis, pendingIntent);
                alarmManager.setAlarmClock(alarmInfo, pendingIntent);
                Log.i(TAG, "AlarmClock scheduled for 1 second from now");
            } else {
                Log.e(TAG, "AlarmManager is null! Trying direct launch.");
                startActivity(launchIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Alarm scheduling failed: " + e.getMessage());
            try {
                startActivity(launchIntent);
            } catch (Exception ex2) {
                // Already tried, nothing more we can do
            }
        }

        // Stop foreground after delay (give time for activity to launch)
        new Handler(getMainLooper()).postDelayed(() -> {
            // Runs after 15000 ms regardless of whether any launch path already succeeded.
            Log.i(TAG, "Stopping BootService after fallback delay");
            cleanupAndStop();
        }, 15000);
    }

    /**
     * isHeld is checked because the 30-second timeout may already have released the lock.
     */
    private void cleanupAndStop() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.i(TAG, "WakeLock released");
            }
        } catch (Exception e) {
            Log.w(TAG, "Error releasing WakeLock: " + e.getMessage());
        }
        stopForeground(true);
        stopSelf();
    }

    private void createNotificationChannel() {
        // Channels exist only from Android O; older versions build notifications without a channel
        // id, so nothing is needed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Boot Launch Status",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Ensures app starts on boot");
            // High importance is what allows heads-up and full-screen intent display, and public
            // visibility shows the content on a locked screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service runs only through start commands.
        return null;
    }
}
