package com.dorbefen.locationmanager.event;

/**
 * Posted when the heartbeat alarm fires.
 */
public class HeartbeatEvent {
}
