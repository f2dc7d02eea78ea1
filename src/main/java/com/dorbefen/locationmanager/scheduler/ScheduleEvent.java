package com.dorbefen.locationmanager.scheduler;

import org.json.JSONObject;

/**
 * Posted when the schedule starts or stops tracking, with the configuration.
 */
public class ScheduleEvent {
    public final Boolean enabled;
    public final JSONObject state;

    public ScheduleEvent(Boolean enabled, JSONObject state) {
        this.enabled = enabled;
        this.state = state;
    }
}
