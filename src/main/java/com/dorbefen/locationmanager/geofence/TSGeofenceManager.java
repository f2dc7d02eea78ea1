package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Geofence monitoring through the geofencing client, whose transitions go to {@link GeofenceService}.
 */
public class TSGeofenceManager {
    private static TSGeofenceManager instance = null;

    private final Context context;
    private PendingIntent geofenceIntent = null;

    public static synchronized TSGeofenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new TSGeofenceManager(context.getApplicationContext());
        }
        return instance;
    }

    private TSGeofenceManager(Context context) {
        this.context = context;
    }

    /**
     * Starts monitoring: the geofences registered under this manager report to {@link GeofenceService}.
     */
    public void start() {
        if (geofenceIntent != null) {
            return;
        }
        TSLog.logger.info(TSLog.on("geofences"));
        geofenceIntent = PendingIntent.getService(context, 0, new Intent(context, GeofenceService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Stops monitoring and removes the geofences registered under this manager.
     */
    public void stop() {
        if (geofenceIntent == null) {
            return;
        }
        TSLog.logger.info(TSLog.off("geofences"));
        LocationServices.getGeofencingClient(context).removeGeofences(geofenceIntent);
        geofenceIntent = null;
    }
}
