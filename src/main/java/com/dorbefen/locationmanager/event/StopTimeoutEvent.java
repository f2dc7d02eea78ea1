package com.dorbefen.locationmanager.event;

/**
 * Posted when the stop-timeout alarm fires.
 */
public class StopTimeoutEvent {
}
