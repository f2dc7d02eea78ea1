package com.dorbefen.locationmanager.event;

import android.net.ConnectivityManager;
import android.os.Bundle;

/**
 * Posted when network connectivity changes, with the extras of the connectivity broadcast.
 */
public class ConnectivityChangeEvent {
    private final boolean hasConnection;

    public ConnectivityChangeEvent(Bundle extras) {
        hasConnection = !extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }

    public boolean hasConnection() {
        return hasConnection;
    }
}
