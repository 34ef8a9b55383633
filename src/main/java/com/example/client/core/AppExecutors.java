/*
 * Holds three process-wide executors: one daemon thread for disk work, a fixed pool of three
 * daemon threads for network work, and a Handler that posts to the main looper. All three are
 * built when the class first loads and are shared by every caller through the static getters and
 * submit helpers. shutdownAll stops both pools for good, while the main-thread Handler stays
 * usable.
 */
package com.example.client.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class AppExecutors {
  
  /**
   * One thread means disk tasks run one at a time, in the order they were submitted.
   */
  private static final ExecutorService DISK_IO =
      Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DiskIO-Thread");
        // Daemon threads don't keep the process alive on their own.
        t.setDaemon(true);
        return t;
      });
  
  private static final ExecutorService NETWORK_IO =
      Executors.newFixedThreadPool(3, new ThreadFactory() {
        // Numbers threads NetworkIO-1, NetworkIO-2, NetworkIO-3 as the pool creates them.
        private final AtomicInteger count = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
          Thread t = new Thread(r, "NetworkIO-" + count.getAndIncrement());
          t.setDaemon(true);
          return t;
        }
      });
  
  private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());
  
  public static ExecutorService diskIO() {
    return DISK_IO;
  }
  
  public static ExecutorService networkIO() {
    return NETWORK_IO;
  }
  
  public static Handler mainThread() {
    return MAIN_THREAD;
  }
  
  public static Future<?> submitNetwork(Runnable task) {
    return NETWORK_IO.submit(task);
  }
  
  public static Future<?> submitDisk(Runnable task) {
    return DISK_IO.submit(task);
  }
  
  public static void shutdownAll() {
    // shutdownNow interrupts running tasks and drops queued ones; any submit after this is
    // rejected with RejectedExecutionException.
    DISK_IO.shutdownNow();
    NETWORK_IO.shutdownNow();
  }
}
