/*
 * Shows the start-up screen of a signage player. It wakes the screen and shows above the lock
 * screen, fills in device, hardware and network details, and colors the background by the age of a
 * saved snapshot. Three seconds later it runs device verification with a visible countdown, and on
 * success it counts down again, opens VideoPlayerActivity and finishes itself. The verification
 * callbacks and the countdown ticks coordinate through the verificationFinished,
 * verificationResult and playerStarting flags. All timers run through one Handler, and onDestroy
 * clears it. On non-rooted devices a dialog asks for the first missing boot permission.
 */
package com.example.client;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowMetrics;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.example.client.core.ConnectivityMonitor;
import com.example.client.service.VerificationController;
import com.example.client.utils.AppLogger;
import com.example.client.utils.DeviceUtils;
import com.example.client.utils.NonRootBootHelper;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "PLAYER_CLIENT";
    /**
     * Set true in onCreate and onStart and false in onDestroy. It is volatile so that a read from
     * another thread sees the latest write.
     */
    public static volatile boolean isAppActive = false;

    private TextView macValue, statusText, resolutionText;
    private TextView countdownText;

    private TextView deviceText, osText, cpuText, ramText, diskText, ipText, internetText, appStartText;
    private TextView alertMessage;
    private ConstraintLayout mainLayout;
    /**
     * Counts taps on the device ID. It resets only when the fifth tap opens the admin dialog, so
     * the taps need not be close together.
     */
    private int secretClickCount = 0;

    /**
     * Holds ANDROID_ID or "UNKNOWN" once setDeviceId has run. onCreate calls setDeviceId
     * synchronously, before the delayed startVerification reads it.
     */
    private String deviceId;
    /**
     * Captured when the activity object is constructed, in epoch milliseconds, and shown raw
     * without formatting.
     */
    private final long appStartTime = System.currentTimeMillis();
    /**
     * Starts at 10 to match the initial "Verifying device in 10..." text. It is never reset, so it
     * only counts down once per activity.
     */
    private int verifyCountdown = 10;
    /**
     * Reset to 5 each time startPlayerCountdown actually starts.
     */
    private int playerCountdown = 5;

    /**
     * Written by the verification callbacks and read by each verify countdown tick to decide
     * whether to keep ticking.
     */
    private boolean verificationFinished = false;
    private boolean verificationResult = false;
    /**
     * Guards startPlayerCountdown, which the success callback and a countdown tick can both call.
     * Only the first call starts the launch timer.
     */
    private boolean playerStarting = false;

    /**
     * Every delayed task (the first verification, both countdowns) is posted here, so one
     * removeCallbacksAndMessages call in onDestroy cancels them all.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isAppActive = true;
        // Runs on every creation, before the window and layout are set up.
        NonRootBootHelper.cancelNonRootBootAlarms(this);
        super.onCreate(savedInstanceState);

        // API 27 and later use the activity methods to show over the lock screen. Older versions
        // set the equivalent window flags instead. requestDismissKeyguard still requires the user
        // to authenticate when the keyguard is secure.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null) {
                km.requestDismissKeyguard(this, null);
            }
        } else {
            getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
        }

        AppLogger.i(TAG, "=== MAIN ACTIVITY CREATED ===");

        // The layout must be inflated before initViews can find views. initViews must run before
        // checkSnapshotAge and the tap listener, which use the views it assigns.
        setContentView(R.layout.activity_main);

        // Initialize all UI components
        initViews();

        // Check snapshot age and set background color
        checkSnapshotAge();

        // Open the admin settings dialog after 5 taps on the device ID
        if (macValue != null) {
            macValue.setOnClickListener(v -> {
                secretClickCount++;
                if (secretClickCount >= 5) {
                    secretClickCount = 0;
                    showAdminSettingsDialog();
                }
            });
        }

        // These methods dereference the views without null checks. setDeviceId must run before
        // startVerification sends deviceId.
        setResolution();
        setDeviceId();
        loadHardwareInfo();
        checkNonRootRequirements();

        // Verification starts 3 seconds after creation, so the info screen is visible first.
        handler.postDelayed(() -> startVerification(), 3000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sets the flag to true again whenever the activity becomes visible. Only onDestroy clears
        // it.
        isAppActive = true;
    }

    /**
     * Skipped on rooted devices. It logs all five checks but shows at most one dialog, for the
     * first failing check in this order: battery, overlay, full-screen intent, kiosk enabled
     * without default launcher. For example, if the battery check passes and both overlay and
     * full-screen intent fail, only the overlay dialog appears. It appears again on each creation
     * until overlay is granted.
     */
    private void checkNonRootRequirements() {
        if (NonRootBootHelper.isDeviceRooted()) return;

        AppLogger.i(TAG, "Checking non-rooted compatibility status...");
        boolean isBatteryIgnored = NonRootBootHelper.isBatteryOptimizationIgnored(this);
        boolean canOverlay = NonRootBootHelper.canDrawOverlays(this);
        boolean canFsi = NonRootBootHelper.canUseFullScreenIntent(this);
        boolean isKioskEnabled = NonRootBootHelper.isKioskLauncherEnabled(this);
        boolean isDefaultLauncher = NonRootBootHelper.isDefaultLauncher(this);

        AppLogger.i(TAG, "Battery Optimization Whitelisted: " + isBatteryIgnored);
        AppLogger.i(TAG, "Overlay Permission Allowed: " + canOverlay);
        AppLogger.i(TAG, "Full-Screen Intent Allowed: " + canFsi);
        AppLogger.i(TAG, "Kiosk Launcher Configured: " + isKioskEnabled);
        AppLogger.i(TAG, "Is Default Launcher: " + isDefaultLauncher);

        if (!isBatteryIgnored) {
            new AlertDialog.Builder(this)
                    .setTitle("Battery Optimization Protection")
                    .setMessage("To ensure the signage player starts reliably on boot, please disable battery optimization restrictions for this app.")
                    .setPositiveButton("Disable Restrictions", (d, w) -> NonRootBootHelper.requestIgnoreBatteryOptimization(this))
                    .setNegativeButton("Ignore", null)
                    .setNeutralButton("OEM Auto-Start Page", (d, w) -> NonRootBootHelper.openOemAutoStartSettings(this))
                    .show();
        } else if (!canOverlay) {
            new AlertDialog.Builder(this)
                    .setTitle("Overlay Permission Required")
                    .setMessage("To allow automatic foreground startup on boot, this app requires the Display Over Other Apps (Overlay) permission.")
                    .setPositiveButton("Grant Permission", (d, w) -> NonRootBootHelper.openOverlaySettings(this))
                    .setNegativeButton("Ignore", null)
                    .show();
        } else if (!canFsi) {
            new AlertDialog.Builder(this)
                    .setTitle("Full-Screen Intent Required")
                    .setMessage("On Android 14+, full-screen intents must be manually allowed for sideloaded apps to support auto-start.")
                    .setPositiveButton("Enable in Settings", (d, w) -> NonRootBootHelper.openFullScreenIntentSettings(this))
                    .setNegativeButton("Ignore", null)
                    .show();
        } else if (isKioskEnabled && !isDefaultLauncher) {
            new AlertDialog.Builder(this)
                    .setTitle("Kiosk Launcher Mode Active")
                    .setMessage("Kiosk mode is enabled, but this app is not set as your default Home Launcher. Set it now to ensure automatic boot launch.")
                    .setPositiveButton("Set Default", (d, w) -> NonRootBootHelper.openHomeSelector(this))
                    .setNegativeButton("Configure OEM Auto-Start", (d, w) -> NonRootBootHelper.openOemAutoStartSettings(this))
                    .setNeutralButton("Cancel", null)
                    .show();
        }
    }

    /**
     * The tap index w is the position in the item array, so reordering or adding items requires
     * matching switch cases. The kiosk label and case 0 both use isKioskEnabled as read when the
     * dialog was built. Case 0 therefore writes the opposite of the state shown in the label.
     */
    private void showAdminSettingsDialog() {
        boolean isKioskEnabled = NonRootBootHelper.isKioskLauncherEnabled(this);
        String kioskOption = isKioskEnabled ? "Disable Kiosk Home Launcher" : "Enable Kiosk Home Launcher";

        new AlertDialog.Builder(this)
                .setTitle("Signage Kiosk Configuration")
                .setItems(new CharSequence[]{
                        kioskOption,
                        "Disable Battery Optimization",
                        "Configure OEM Auto-Start",
                        "Select Default Launcher (Home)",
                        "Grant Display Over Other Apps",
                        "Enable Full-Screen Intent (Android 14+)",
                        "Check Auto-Start/Battery Status"
                }, (d, w) -> {
                    switch (w) {
                        case 0:
                            boolean newState = !isKioskEnabled;
                            NonRootBootHelper.setKioskLauncherEnabled(this, newState);
                            AppLogger.i(TAG, "Toggled kiosk launcher mode: " + newState);
                            break;
                        case 1: NonRootBootHelper.requestIgnoreBatteryOptimization(this); break;
                        case 2: NonRootBootHelper.openOemAutoStartSettings(this); break;
                        case 3: NonRootBootHelper.openHomeSelector(this); break;
                        case 4: NonRootBootHelper.openOverlaySettings(this); break;
                        case 5: NonRootBootHelper.openFullScreenIntentSettings(this); break;
                        case 6:
                            // Reads every value fresh at tap time. It also reports device-owner
                            // status, which the start-up check does not test.
                            boolean isIgnored = NonRootBootHelper.isBatteryOptimizationIgnored(this);
                            boolean isDefault = NonRootBootHelper.isDefaultLauncher(this);
                            boolean isOwner = NonRootBootHelper.isDeviceOwner(this);
                            boolean canOver = NonRootBootHelper.canDrawOverlays(this);
                            boolean canFsi = NonRootBootHelper.canUseFullScreenIntent(this);
                            new AlertDialog.Builder(this)
                                    .setTitle("Status Check")
                                    .setMessage(
                                            "Battery Optimization Ignored: " + isIgnored + "\n" +
                                            "Overlay (Display Over Other Apps): " + canOver + "\n" +
                                            "Full-Screen Intent Allowed: " + canFsi + "\n" +
                                            "Is Default Home Launcher: " + isDefault + "\n" +
                                            "Is Device Owner (Enterprise): " + isOwner
                                    )
                                    .setPositiveButton("OK", null)
                                    .show();
                            break;
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * findViewById returns null for an ID absent from the layout. Only macValue, mainLayout and
     * alertMessage are null-checked later. The others are used directly.
     */
    private void initViews() {
        mainLayout = findViewById(R.id.mainLayout);
        alertMessage = findViewById(R.id.alertMessage);
        macValue = findViewById(R.id.macValue); // shows ANDROID_ID

        countdownText = findViewById(R.id.countdownText);
        statusText = findViewById(R.id.statusText);
        resolutionText = findViewById(R.id.resolutionText);

        deviceText = findViewById(R.id.deviceText);
        osText = findViewById(R.id.osText);
        cpuText = findViewById(R.id.cpuText);
        ramText = findViewById(R.id.ramText);
        diskText = findViewById(R.id.diskText);
        ipText = findViewById(R.id.ipText);
        internetText = findViewById(R.id.internetText);
        appStartText = findViewById(R.id.appStartText);
    }

    private void setResolution() {
        int width;
        int height;

        // API 30 and later read the window bounds. Older versions use legacy display metrics,
        // which can leave out system bar areas, so the two branches may report different sizes for
        // the same screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();

            Rect bounds = metrics.getBounds();
            width = bounds.width();
            height = bounds.height();

        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);

            width = displayMetrics.widthPixels;
            height = displayMetrics.heightPixels;
        }

        resolutionText.setText(
                "Resolution: " + width + " x " + height
        );
    }

    /**
     * After this runs, deviceId is never null. A null, empty or unreadable ID becomes "UNKNOWN"
     * both on screen and in deviceId.
     */
    private void setDeviceId() {
        try {
            deviceId = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );

            if (deviceId == null || deviceId.isEmpty()) {
                deviceId = "UNKNOWN";
            }

            macValue.setText(deviceId);

            AppLogger.i(TAG, "ANDROID_ID: " + deviceId);

        } catch (Exception e) {

            deviceId = "UNKNOWN";
            macValue.setText(deviceId);

            AppLogger.e(TAG, "Failed to read Android ID: " + e.getMessage());
        }
    }

    private void loadHardwareInfo() {
        deviceText.setText("Device: " + Build.MANUFACTURER + " " + Build.MODEL);
        osText.setText("OS: Android " + Build.VERSION.RELEASE);
        cpuText.setText("CPU: " + System.getProperty("os.arch"));

        ramText.setText("RAM: " + getTotalRAM());
        diskText.setText("Disk: " + getTotalStorage());

        ipText.setText("IP: " + DeviceUtils.getIpAddress());
        internetText.setText("Internet: " + (ConnectivityMonitor.getInstance().isOnline() ? "YES" : "NO"));

        appStartText.setText("App Start Time: " + appStartTime);
    }

    /**
     * Integer division truncates to whole gigabytes. For example, 4,080,000,000 bytes divided by
     * 1,073,741,824 shows "3 GB", and less than 1 GB shows "0 GB".
     */
    private String getTotalRAM() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am == null) return "UNKNOWN";
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        long gb = mi.totalMem / (1024 * 1024 * 1024);
        return gb + " GB";
    }

    /**
     * Reports the total size of the data partition, with the same truncation to whole gigabytes as
     * getTotalRAM.
     */
    private String getTotalStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long gb = stat.getTotalBytes() / (1024 * 1024 * 1024);
        return gb + " GB";
    }

    /**
     * The callbacks set TextView text directly, which Android allows only on the main thread.
     * Verification counts as done only when success or failure arrives. The countdown is just a
     * display.
     */
    private void startVerification() {
        statusText.setText("STATUS: VERIFYING DEVICE...");
        countdownText.setText("Verifying device in 10...");

        VerificationController v = new VerificationController(this);

        v.startVerification(deviceId, new VerificationController.Callback() {

            @Override
            public void onVerificationStarted() {
                startVerifyCountdown();
            }

            @Override
            public void onVerificationSuccess(boolean isOffline) {
                // Marks verification done before starting the player, so a countdown tick still
                // pending sees it finished. Because of playerStarting, that tick's call to
                // startPlayerCountdown does nothing.
                verificationFinished = true;
                verificationResult = true;

                if (isOffline) {
                    statusText.setText("STATUS: VERIFIED (OFFLINE)");
                } else {
                    statusText.setText("STATUS: VERIFIED");
                }

                // Re-runs the age check so the background and alert match the snapshot file as it
                // is now.
                checkSnapshotAge();
                startPlayerCountdown();
            }

            @Override
            public void onVerificationFailed(String reason) {
                // A failure never starts the player. The reason stays visible because countdown
                // ticks stop writing once verificationFinished is true.
                verificationFinished = true;
                verificationResult = false;
                statusText.setText("STATUS: FAILED");
                countdownText.setText(reason);
            }
        });
    }

    /**
     * Each tick comes one second after the last. The first tick drops the count from 10 to 9 and
     * shows "in 9". The chain stops when verification finishes or the count reaches 0, about ten
     * seconds in. After that, only a callback can move the screen forward.
     */
    private void startVerifyCountdown() {

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                verifyCountdown--;

                if (!verificationFinished) {
                    countdownText.setText("Verifying device in " + verifyCountdown + "...");
                }

                if (verificationFinished) {

                    // A failure keeps the reason that its callback has shown.
                    if (verificationResult) {
                        startPlayerCountdown();
                    }

                    return;
                }

                // At zero the text is left at "Verifying device in 0..." until a callback replaces
                // it.
                if (verifyCountdown <= 0) {
                    // Countdown ended; the verification callback takes over from here.
                    return;
                }

                handler.postDelayed(this, 1000);
            }

        }, 1000);
    }

    /**
     * Ticks show 5, 4, 3, 2, 1 and 0, one per second. On the sixth tick the count drops to -1 and
     * the player launches, about six seconds after this call, so "0" is only shown briefly.
     */
    private void startPlayerCountdown() {

        if (playerStarting) return;
        playerStarting = true;

        playerCountdown = 5;
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                countdownText.setText("Starting player in " + playerCountdown + "...");

                playerCountdown--;

                if (playerCountdown < 0) {

                    Intent i = new Intent(MainActivity.this, VideoPlayerActivity.class);
                    startActivity(i);
                    // finish() removes this screen from the back stack. onDestroy then clears any
                    // callbacks still pending.
                    finish();

                    return;
                }

                handler.postDelayed(this, 1000);
            }

        }, 1000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // Reapplied each time focus returns. Dialogs take focus, and swipes can reveal the bars,
        // so the bars must be hidden again afterwards.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        // API 30 and later use the insets controller and let a swipe show the bars briefly. Older
        // versions use sticky immersive flags for the same effect.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            android.view.WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }


    /**
     * Removes one trailing "Z", then tries the patterns from most to least detailed and returns
     * the first match as epoch milliseconds. The formatter has no time zone set, so it reads times
     * in the device's default zone. parse accepts trailing text, so a timestamp with hours and
     * minutes but no seconds fails the first three patterns and matches the date-only pattern,
     * which drops the time. Null, blank or unmatched input returns 0, which the caller treats as
     * unknown.
     */
    private long parseLastSeen(String lastSeenStr) {
        if (lastSeenStr == null || lastSeenStr.trim().isEmpty()) return 0L;
        if (lastSeenStr.endsWith("Z")) {
            lastSeenStr = lastSeenStr.substring(0, lastSeenStr.length() - 1);
        }
        
        String[] patterns = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
        };
        
        for (String p : patterns) {
            try {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(p, java.util.Locale.US);
                java.util.Date d = sdf.parse(lastSeenStr);
                if (d != null) return d.getTime();
            } catch (Exception e) {}
        }
        return 0L;
    }

    /**
     * Age comes from the JSON lastSeen field when it parses to a positive time. Otherwise it comes
     * from the file's last-modified time, which is also used for empty content or any read or
     * parse error. The threshold is 30 days, or 2,592,000,000 ms. The 30L literal keeps this
     * product in long, because in int it would overflow. A missing file, or a lastSeen in the
     * future, counts as not stale.
     */
    private void checkSnapshotAge() {
        java.io.File snapshotFile = new java.io.File(getFilesDir(), "screen_snapshot.json");
        boolean isOlderThan30Days = false;

        if (snapshotFile.exists()) {
            try {
                String json = com.example.client.service.SnapshotManager.readSnapshot(this, "screen_snapshot.json");
                if (!json.isEmpty()) {
                    org.json.JSONObject obj = new org.json.JSONObject(json);
                    String lastSeenStr = obj.optString("lastSeen", "");
                    long lastSeenTime = parseLastSeen(lastSeenStr);
                    
                    if (lastSeenTime > 0) {
                        long diff = System.currentTimeMillis() - lastSeenTime;
                        if (diff > 30L * 24 * 60 * 60 * 1000) {
                            isOlderThan30Days = true;
                        }
                    } else {
                        long lastModified = snapshotFile.lastModified();
                        long diff = System.currentTimeMillis() - lastModified;
                        if (diff > 30L * 24 * 60 * 60 * 1000) {
                            isOlderThan30Days = true;
                        }
                    }
                } else {
                    long lastModified = snapshotFile.lastModified();
                    long diff = System.currentTimeMillis() - lastModified;
                    if (diff > 30L * 24 * 60 * 60 * 1000) {
                        isOlderThan30Days = true;
                    }
                }
            } catch (Exception e) {
                AppLogger.e(TAG, "Error checking snapshot age: " + e.getMessage());
                // Fallback to lastModified if snapshot is corrupt
                long lastModified = snapshotFile.lastModified();
                long diff = System.currentTimeMillis() - lastModified;
                if (diff > 30L * 24 * 60 * 60 * 1000) {
                    isOlderThan30Days = true;
                }
            }
        }

        // A stale snapshot turns the background red and shows the alert. Otherwise the teal
        // background returns and the alert is hidden, so calling this again after verification can
        // clear an earlier warning.
        if (isOlderThan30Days) {
            if (mainLayout != null) {
                mainLayout.setBackgroundColor(Color.parseColor("#8B0000")); // Red
            }
            if (alertMessage != null) {
                alertMessage.setVisibility(View.VISIBLE);
                alertMessage.setText("go online update the snapshots");
            }
        } else {
            if (mainLayout != null) {
                mainLayout.setBackgroundColor(Color.parseColor("#0b1f26")); // Teal
            }
            if (alertMessage != null) {
                alertMessage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        isAppActive = false;
        // A null token removes every pending task on this handler. This stops both countdowns, and
        // the 3-second start too if the activity is destroyed early, so the player cannot launch
        // after destruction.
        handler.removeCallbacksAndMessages(null);
        AppLogger.i(TAG, "=== MAIN ACTIVITY DESTROYED ===");
    }
}
