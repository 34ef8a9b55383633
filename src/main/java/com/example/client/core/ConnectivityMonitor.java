/*
 * Tracks whether the device has a network with internet capability and tells registered listeners
 * when that flag flips. The constructor takes a snapshot of the current state, then registers a
 * system callback whose events all go through notifyStateChange. That method swaps the shared
 * AtomicBoolean and notifies only on a real change. One instance exists per process, created by
 * getInstance(Context); getInstance() without arguments throws until then.
 */
package com.example.client.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.example.client.utils.AppLogger;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectivityMonitor {

  private static final String TAG = "CONNECTIVITY_MONITOR";

  /**
   * volatile is needed for the double-checked locking in getInstance, so other threads see a fully
   * built instance.
   */
  private static volatile ConnectivityMonitor instance;
  private final ConnectivityManager connectivityManager;
  private final AtomicBoolean isOnline = new AtomicBoolean(false);
  /**
   * Copy-on-write lets notifyStateChange iterate while other threads register or unregister.
   */
  private final CopyOnWriteArrayList<NetworkStateListener> listeners = new CopyOnWriteArrayList<>();

  private ConnectivityMonitor(Context context) {
    connectivityManager = (ConnectivityManager)
        context.getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);

    // With no ConnectivityManager there is no snapshot and no callback, so isOnline stays false
    // and listeners only ever get that initial false.
    if (connectivityManager != null) {
      checkInitialState();
      registerCallback();
    } else {
      AppLogger.w(TAG, "ConnectivityManager is null!");
    }
  }

  /**
   * The context is used only on the first call, and only its application context is kept; later
   * calls ignore the argument.
   */
  public static ConnectivityMonitor getInstance(Context context) {
    if (instance == null) {
      synchronized (ConnectivityMonitor.class) {
        if (instance == null) {
          instance = new ConnectivityMonitor(context);
        }
      }
    }
    return instance;
  }

  public static ConnectivityMonitor getInstance() {
    if (instance == null) {
      throw new IllegalStateException(
          "ConnectivityMonitor not initialized. Call getInstance(Context) first."
      );
    }
    return instance;
  }

  public boolean isOnline() {
    return isOnline.get();
  }

  public interface NetworkStateListener {
    void onNetworkStateChanged(boolean isOnline);
  }

  /**
   * Duplicates are skipped by equals, and a newly added listener is immediately told the current
   * state.
   */
  public void registerListener(NetworkStateListener listener) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
      listener.onNetworkStateChanged(isOnline.get());
    }
  }

  public void unregisterListener(NetworkStateListener listener) {
    if (listener != null) {
      listeners.remove(listener);
    }
  }

  /**
   * When an active network exists, it alone decides the result, so an active network without
   * INTERNET reads as offline. All networks are scanned only when there is no active network. Any
   * exception sets the flag to offline.
   */
  private void checkInitialState() {
    try {
      Network activeNetwork = connectivityManager.getActiveNetwork();
      if (activeNetwork != null) {
        NetworkCapabilities caps =
            connectivityManager.getNetworkCapabilities(activeNetwork);

        boolean online = caps != null &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        isOnline.set(online);

        AppLogger.i(TAG,
            "Initial state check: activeNetwork=" + activeNetwork +
                ", online=" + online);
        return;
      }

      boolean foundOnline = false;

      Network[] allNetworks = connectivityManager.getAllNetworks();
      if (allNetworks != null) {
        for (Network n : allNetworks) {
          NetworkCapabilities caps =
              connectivityManager.getNetworkCapabilities(n);

          if (caps != null &&
              caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            foundOnline = true;
            break;
          }
        }
      }

      isOnline.set(foundOnline);

      AppLogger.i(TAG,
          "Initial state check: no activeNetwork, scanned allNetworks, online=" +
              foundOnline);

    } catch (Exception e) {
      AppLogger.e(TAG, "Error checking initial state: " + e.getMessage());
      isOnline.set(false);
    }
  }

  /**
   * Sets the flag directly rather than through notifyStateChange, so listeners are not told about
   * a change found here.
   */
  public void refreshConnectivityState() {
    checkInitialState();
    AppLogger.i(TAG, "Refreshed connectivity state: " +
        (isOnline.get() ? "ONLINE" : "OFFLINE"));
  }

  private void registerCallback() {
    try {
      // The request limits callbacks to networks that advertise INTERNET.
      NetworkRequest request = new NetworkRequest.Builder()
          .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          .build();

      connectivityManager.registerNetworkCallback(request,
          new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
              AppLogger.i(TAG, "Network available");
              // Marks online without checking the network's capabilities.
              notifyStateChange(true);
            }

            @Override
            public void onLost(Network network) {
              AppLogger.i(TAG, "Network lost");
              // Another network with internet (wifi and cellular together) keeps the device online.
              boolean online = false;
              for (Network other : connectivityManager.getAllNetworks()) {
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(other);
                // The lost network is excluded by equals in case it is still listed.
                online |= !other.equals(network) && caps != null
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
              }
              notifyStateChange(online);
            }

            @Override
            public void onCapabilitiesChanged(Network network,
                                              NetworkCapabilities capabilities) {
              // The flag follows whichever network reported its capabilities last.
              boolean hasInternet =
                  capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
              notifyStateChange(hasInternet);
            }
          });

    } catch (Exception e) {
      AppLogger.e(TAG, "Error registering network callback: " + e.getMessage());
    }
  }

  private void notifyStateChange(boolean online) {
    // getAndSet returns the prior value atomically. For example, two onAvailable calls in a row
    // give false→true and then true→true, so only the first one logs and notifies.
    boolean oldState = isOnline.getAndSet(online);

    if (oldState != online) {
      AppLogger.i(TAG, "Network state changed: " +
          (oldState ? "ONLINE" : "OFFLINE") +
          " -> " +
          (online ? "ONLINE" : "OFFLINE"));

      for (NetworkStateListener listener : listeners) {
        // A listener that throws is logged, and the remaining listeners are still called.
        try {
          listener.onNetworkStateChanged(online);
        } catch (Exception e) {
          AppLogger.e(TAG, "Error notifying network listener: " + e.getMessage());
        }
      }
    }
  }
}
