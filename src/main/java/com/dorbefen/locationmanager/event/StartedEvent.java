package com.dorbefen.locationmanager.event;

/**
 * Posted when the service has started, or has refused to start.
 */
public class StartedEvent {
    public final boolean started;

    public StartedEvent(boolean started) {
        this.started = started;
    }
}
