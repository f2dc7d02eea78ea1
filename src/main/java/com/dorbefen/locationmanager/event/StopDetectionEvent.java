package com.dorbefen.locationmanager.event;

/**
 * Posted when the stop-timeout starts.
 */
public class StopDetectionEvent {
}
