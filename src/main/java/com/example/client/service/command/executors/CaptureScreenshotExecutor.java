package com.example.client.service.command.executors;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.example.client.service.command.Command;
import com.example.client.service.command.CommandExecutor;
import com.example.client.service.command.CommandType;
import com.example.client.utils.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Executor for capturing screenshots of the current display.
 *
 * This executor handles {@link CommandType#CAPTURE_SCREENSHOT} commands by capturing
 * the current screen content and saving it as a PNG image.
 *
 * <h3>Capture:</h3>
 * <ul>
 *   <li>Android 8.0+ (API 26+): uses {@link PixelCopy}</li>
 *   <li>Below API 26: draws the root view onto a Canvas</li>
 * </ul>
 *
 * <h3>Storage Methods:</h3>
 * <ol>
 *   <li><b>MediaStore (Android 10+):</b> Pictures/ClientScreenshots/</li>
 *   <li><b>Legacy public directory:</b> Android 9 and below, requires WRITE_EXTERNAL_STORAGE</li>
 *   <li><b>App-private storage:</b> Android 9 and below without permission</li>
 * </ol>
 *
 * <h3>Rate Limiting:</h3>
 * <ul>
 *   <li><b>5-second cooldown:</b> Minimum interval between captures</li>
 *   <li><b>Thread-safe:</b> Synchronized check for concurrent access</li>
 *   <li><b>Audit logging:</b> All captures are logged with context</li>
 * </ul>
 *
 * @see CommandExecutor
 */
public class CaptureScreenshotExecutor implements CommandExecutor {

    /**
     * Captures the activity window as a PNG and saves it to shared or app-private storage,
     * depending on the API level and permission.
     */
    private static final String TAG = "SCREENSHOT_EXECUTOR";
    /**
     * A weak reference, so a queued command does not keep the activity alive.
     */
    private final WeakReference<Activity> activityRef;

    private static final long MIN_SCREENSHOT_INTERVAL_MS = 5000;
    /**
     * Static, so the cooldown is shared by every instance; it is guarded by the class lock.
     */
    private static long lastScreenshotTimeMs = 0;

    /**
     * Constructs a screenshot executor for the given activity.
     *
     * @param activity The activity whose screen will be captured
     */
    public CaptureScreenshotExecutor(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Returns {@link CommandType#CAPTURE_SCREENSHOT} as the supported command type.
     *
     * @return CAPTURE_SCREENSHOT command type
     */
    @Override
    public CommandType supports() {
        return CommandType.CAPTURE_SCREENSHOT;
    }

    /**
     * Executes the screenshot capture command.
     *
     * <p>Performs the following steps:</p>
     * <ol>
     *   <li>Check rate limit (5-second cooldown)</li>
     *   <li>Update last screenshot timestamp</li>
     *   <li>Validate activity state</li>
     *   <li>Run capture on UI thread</li>
     *   <li>Capture screen content (PixelCopy or View Canvas)</li>
     *   <li>Save bitmap to storage</li>
     * </ol>
     *
     * <p><b>Rate Limiting:</b></p>
     * <p>If called within 5 seconds of last capture, the request is ignored and logged.</p>
     *
     * @param command The command to execute (logged for audit)
     */
    @Override
    public void execute(Command command) {
        long now = System.currentTimeMillis();

        synchronized (CaptureScreenshotExecutor.class) {
            // A last capture at 10000 ms makes a request at 14999 ms be ignored; one at 15000 ms
            // proceeds.
            if (now - lastScreenshotTimeMs < MIN_SCREENSHOT_INTERVAL_MS) {
                AppLogger.w(TAG, "AUDIT / RATE LIMIT: CAPTURE_SCREENSHOT requested too soon. Ignoring.");
                return;
            }
            // Set before the activity and view checks, so a request that fails later still uses up
            // the cooldown.
            lastScreenshotTimeMs = now;
        }

        // Audit trace
        AppLogger.i(TAG, "AUDIT: CAPTURE_SCREENSHOT triggered. Payload: " + (command != null ? command.toString() : "null"));

        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            AppLogger.w(TAG, "Cannot capture screenshot: Activity reference is gone, finishing, or destroyed");
            return;
        }

        // Window and view access must happen on the UI thread.
        activity.runOnUiThread(() -> {
            try {
                Window window = activity.getWindow();
                if (window == null)
                    return;

                View rootView = window.getDecorView().getRootView();

                // The size is zero before layout, and creating a bitmap with a zero dimension
                // throws.
                if (rootView.getWidth() == 0 || rootView.getHeight() == 0) {
                    AppLogger.e(TAG, "View not ready for screenshot");
                    return;
                }

                // ARGB_8888 takes 4 bytes per pixel, so a 1920x1080 capture is 8,294,400 bytes.
                Bitmap bitmap = Bitmap.createBitmap(
                        rootView.getWidth(),
                        rootView.getHeight(),
                        Bitmap.Config.ARGB_8888);

                // PixelCopy reads the rendered window surface, including hardware-drawn content
                // that View.draw can miss. Its result arrives asynchronously on the main handler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PixelCopy.request(window, bitmap, (copyResult) -> {
                        if (copyResult == PixelCopy.SUCCESS) {
                            saveBitmap(bitmap);
                        } else {
                            AppLogger.e(TAG, "PixelCopy failed with result: " + copyResult);
                        }
                    }, new Handler(Looper.getMainLooper()));
                } else {
                    Canvas canvas = new Canvas(bitmap);
                    rootView.draw(canvas);
                    saveBitmap(bitmap);
                }

            } catch (Exception e) {
                AppLogger.e(TAG, "Screenshot failed: " + e.getMessage());
            }
        });
    }

    /**
     * Saves the captured bitmap to storage.
     *
     * <p><b>Storage Strategy:</b></p>
     * <ul>
     *   <li><b>Android 10+:</b> MediaStore API (scoped storage compliant)</li>
     *   <li><b>Android 9-:</b> Public directory (requires permission) or app-private</li>
     * </ul>
     *
     * <p><b>File Naming:</b></p>
     * <p>Files are named with timestamp: screen_yyyyMMdd_HHmmss.png</p>
     *
     * <p><b>Memory Management:</b></p>
     * <p>Recycles the bitmap once saving has been attempted.</p>
     *
     * @param bitmap The captured screen bitmap to save
     */
    private void saveBitmap(Bitmap bitmap) {
        // Checked again because the PixelCopy callback can arrive after the activity has finished.
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            AppLogger.w(TAG, "Activity destroyed before saving screenshot");
            return;
        }

        try {
            // Names have one-second resolution. The 5-second cooldown keeps captures in this
            // process from sharing a name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String imageFileName = "screen_" + timeStamp + ".png";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Use MediaStore API for Android 10+
                ContentResolver resolver = activity.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + File.separator + "ClientScreenshots");
                // IS_PENDING hides the entry from other apps until the file is fully written.
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                if (imageUri != null) {
                    try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(imageUri, "w");
                            FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor())) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    } catch (Exception e) {
                        // A failed write removes the pending entry, so no empty record stays.
                        resolver.delete(imageUri, null, null);
                        throw e;
                    }

                    // Cleared so the update changes only IS_PENDING.
                    contentValues.clear();
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(imageUri, contentValues, null, null);
                    AppLogger.i(TAG, "Screenshot saved via MediaStore to: Pictures/ClientScreenshots/" + imageFileName);
                    activity.runOnUiThread(() -> Toast.makeText(activity,
                            "Saved to Pictures/ClientScreenshots: " + imageFileName, Toast.LENGTH_SHORT).show());
                } else {
                    AppLogger.e(TAG, "Failed to create MediaStore entry");
                }
            } else {
                // Fallback for Android 9 (API 28) and below
                // Use legacy file access if permissions are granted
                if (activity.checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    File screenshotsDir = new File(picturesDir, "ClientScreenshots");

                    if (!screenshotsDir.exists()) {
                        // The mkdirs result is ignored; a failure surfaces as an exception from
                        // the stream below.
                        screenshotsDir.mkdirs();
                    }

                    File imageFile = new File(screenshotsDir, imageFileName);
                    try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    }

                    AppLogger.i(TAG, "Screenshot saved via legacy public directory to: " + imageFile.getAbsolutePath());
                    activity.runOnUiThread(() -> Toast.makeText(activity,
                            "Saved to Pictures/ClientScreenshots: " + imageFile.getName(), Toast.LENGTH_SHORT).show());
                } else {
                    // Fallback for pre-Q without permissions: Use app-private storage
                    File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    // getExternalFilesDir needs no permission but returns null when external
                    // storage is unavailable.
                    if (storageDir != null && !storageDir.exists()) {
                        storageDir.mkdirs();
                    }

                    if (storageDir != null) {
                        File imageFile = new File(storageDir, imageFileName);
                        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        }

                        AppLogger.i(TAG, "Screenshot saved to app-private storage (no permission for public): "
                                + imageFile.getAbsolutePath());
                        activity.runOnUiThread(() -> Toast.makeText(activity,
                                "Saved to App Pictures: " + imageFile.getName(), Toast.LENGTH_SHORT).show());
                    } else {
                        AppLogger.e(TAG, "App-private pictures directory is null");
                    }
                }
            }

        } catch (Exception e) {
            // Every save failure ends here. The bitmap is still recycled in finally.
            AppLogger.e(TAG, "Failed saving screenshot: " + e.getMessage());
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) {
                // After this the bitmap must not be used, so saveBitmap has to be the last user of
                // it.
                bitmap.recycle();
            }
        }
    }
}
