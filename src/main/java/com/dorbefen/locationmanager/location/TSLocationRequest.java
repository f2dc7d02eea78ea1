package com.dorbefen.locationmanager.location;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

/**
 * A request for the current position, answered by {@link TSLocationManager}.
 */
public abstract class TSLocationRequest {
    private final TSLocationCallback callback;

    TSLocationRequest(TSLocationCallback callback) {
        this.callback = callback;
    }

    TSLocationCallback getCallback() {
        return callback;
    }
}
