/*
 * Holds a snapshot of device and app state supplied once through the constructor; the class has no
 * setters, so the values never change after construction.
 */
package com.example.client.model;

public class DeviceInfo {

    private String deviceName;
    private String osVersion;
    private String manufacturer;
    private String model;
    private String ipAddress;
    private boolean internetAvailable;
    private long appStartTime;

    /**
     * Stores each argument as given, with no validation or defaults; null strings stay null and
     * the getters return them as null.
     */
    public DeviceInfo(String deviceName,
                      String osVersion,
                      String manufacturer,
                      String model,
                      String ipAddress,
                      boolean internetAvailable,
                      long appStartTime) {
        this.deviceName = deviceName;
        this.osVersion = osVersion;
        this.manufacturer = manufacturer;
        this.model = model;
        this.ipAddress = ipAddress;
        this.internetAvailable = internetAvailable;
        this.appStartTime = appStartTime;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public boolean isInternetAvailable() {
        return internetAvailable;
    }

    public long getAppStartTime() {
        return appStartTime;
    }
}
