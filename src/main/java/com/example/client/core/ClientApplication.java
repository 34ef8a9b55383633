/*
 * Sets up process-wide services when Android creates the Application: the logger, the log writers,
 * the connectivity monitor, a background cache cleanup and a crash handler. AppLogger is
 * initialized first because the config dump and ConnectivityMonitor log through it. The writers
 * and the monitor are static or singleton objects, and this is where other code expects them to
 * have been created. onTerminate stops the shared executors.
 */
package com.example.client.core;

import android.app.Application;
import android.provider.Settings;

import com.example.client.config.AppConfig;
import com.example.client.logging.playback.PlaybackLogWriter;
import com.example.client.logging.sse.SSECommandLogWriter;
import com.example.client.utils.AppLogger;
import com.example.client.utils.Base64CacheUtil;

public class ClientApplication extends Application {
  
  private static final String TAG = "CLIENT_APP";
  /**
   * Set only in onCreate, so getInstance returns null before the Application is created.
   */
  private static ClientApplication instance;
  
  public static ClientApplication getInstance() {
    return instance;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    
    AppLogger.init(this);
    PlaybackLogWriter.init(this);
    
    String androidId =
        Settings.Secure.getString(
            getContentResolver(),
            Settings.Secure.ANDROID_ID
        );
    
    SSECommandLogWriter.init(this, androidId);
    
    AppLogger.i(TAG, "Application onCreate — initializing core modules");
    
    AppLogger.i(TAG, "=== COMPILED CONFIG VALUES ===");
    AppLogger.i(TAG, "BASE_URL: " + AppConfig.BASE_URL);
    AppLogger.i(TAG, "SECRET_KEY: <redacted>");
    AppLogger.i(TAG, "ANDROID_ID: " + androidId);
    AppLogger.i(TAG, "=============================");
    
    // Creating the singleton here means later calls to the no-argument getInstance() don't throw.
    ConnectivityMonitor.getInstance(this);
    
    // Runs on the single disk thread, so startup isn't blocked on file deletion.
    AppExecutors.diskIO().execute(() -> {
      Base64CacheUtil.cleanExpiredCache(this);
    });
    
    // Replaces the default handler. It logs the message and frames of the throwable and of one
    // level of cause only, then ends the process with status 1.
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
      AppLogger.e(TAG, "CRASH DETECTED in thread " + thread.getName() +
          ": " + throwable.getMessage());
      for (StackTraceElement element : throwable.getStackTrace()) {
        AppLogger.e(TAG, "    at " + element.toString());
      }
      
      Throwable cause = throwable.getCause();
      if (cause != null) {
        AppLogger.e(TAG, "Caused by: " + cause.getMessage());
        for (StackTraceElement element : cause.getStackTrace()) {
          AppLogger.e(TAG, "    at " + element.toString());
        }
      }
      
      System.exit(1);
    });
  }
  
  @Override
  public void onTerminate() {
    AppLogger.i(TAG, "Application terminating — shutting down thread pools");
    AppExecutors.shutdownAll();
    super.onTerminate();
  }
}
