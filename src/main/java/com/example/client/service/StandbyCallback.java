/*
 * Calls the standby scheduler makes to switch standby on or off.
 */
package com.example.client.service;

public interface StandbyCallback {
    void enterStandby();
    void exitStandby();
}
