package com.dorbefen.locationmanager.event;

/**
 * Posted when the device's power-save mode changes.
 */
public class PowerSaveModeChangeEvent {
    public final Boolean isPowerSaveMode;

    public PowerSaveModeChangeEvent(Boolean isPowerSaveMode) {
        this.isPowerSaveMode = isPowerSaveMode;
    }
}
