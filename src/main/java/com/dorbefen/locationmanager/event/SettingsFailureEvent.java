package com.dorbefen.locationmanager.event;

/**
 * Posted when the service cannot verify its settings (licence).
 */
public class SettingsFailureEvent {
    public final String code;
    public final String message;

    public SettingsFailureEvent(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
