package com.example.client.core;

/**
 * Robolectric picks this over the manifest's ClientApplication by its name. Robolectric ends each
 * test with onTerminate, which would shut the process-wide pools for every later test; a device
 * never calls it, so here it does nothing.
 */
public class TestClientApplication extends ClientApplication {
    @Override
    public void onTerminate() {
    }
}
