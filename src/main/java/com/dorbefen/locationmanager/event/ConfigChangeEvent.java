/*
 * Carries a Context to the EventBus subscribers of a configuration change; it holds whatever
 * Context the poster passed.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

/**
 * Posted when the configuration has changed.
 */
public class ConfigChangeEvent {
    private final Context context;

    public ConfigChangeEvent(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
