package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.location.TSLocation;

/**
 * Answers a location request with a location or an error code.
 */
public interface TSLocationCallback {
    void onLocation(TSLocation location);

    void onError(Integer errorCode);
}
