/*
 * Takes a snapshot, at construction time, of whether any usable location provider is on and
 * whether the app holds its location permissions, for EventBus subscribers.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;
import android.location.LocationManager;

import com.dorbefen.locationmanager.util.PermissionUtil;

/**
 * Posted when the location providers or the location permission may have changed.
 */
public class LocationProviderChangeEvent {
    private final boolean enabled;
    private final boolean permissionGranted;

    public LocationProviderChangeEvent(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Counts as enabled when either the GPS or the network provider is on, e.g. GPS off and
        // network on gives true.
        enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // The values are read once here, so a later change needs a new event.
        permissionGranted = PermissionUtil.hasPermissions(context);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPermissionGranted() {
        return permissionGranted;
    }
}
