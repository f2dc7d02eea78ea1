/*
 * Handles each geofencing intent on the service's worker thread. It parses the intent into a
 * GeofencingEvent and makes sure the adapter singleton exists; if the event carries an error, it
 * logs a warning and stops. Otherwise it logs a boxed summary of the transition and each
 * triggering geofence, adds values from a sticky broadcast to the triggering location's extras,
 * and posts the event on the default EventBus for subscribers. Every constant string is produced
 * at run time by StringDecryptor.decrypt.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

public class GeofenceService extends IntentService {
    private static final String TAG = StringDecryptor.decrypt(EncodedStrings.prepare(""));

    public GeofenceService() {
        super(StringDecryptor.decrypt(EncodedStrings.prepare("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Make sure the adapter is initialized.
        BackgroundGeolocation.getInstance(this, intent);

        // On error, nothing is summarised, no extras are added and nothing is posted; the numeric
        // error code is appended to the warning text.
        if (event.hasError()) {
            String error = Integer.toString(event.getErrorCode());
            TSLog.logger.warn(TSLog.warn(StringDecryptor.decrypt(EncodedStrings.prepare("")) + error));
            return;
        }

        // This default label stays when the transition is none of enter, exit or dwell, because
        // the switch has no default case; dwell needs no break as it is the last case.
        String transitionType = StringDecryptor.decrypt(EncodedStrings.prepare(""));
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                transitionType = StringDecryptor.decrypt(EncodedStrings.prepare(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                transitionType = StringDecryptor.decrypt(EncodedStrings.prepare(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                transitionType = StringDecryptor.decrypt(EncodedStrings.prepare(""));
        }
        // The header, one box row per triggering geofence request id, and the closing text are
        // built into one buffer so they go out as a single info log entry.
        StringBuffer message = new StringBuffer();
        message.append(TSLog.header(StringDecryptor.decrypt(EncodedStrings.prepare("")) + transitionType));

        for (Geofence geofence : event.getTriggeringGeofences()) {
            String row = geofence.getRequestId();
            message.append(TSLog.boxRow(row));
        }
        message.append(StringDecryptor.decrypt(EncodedStrings.prepare("")));

        TSLog.logger.info(message.toString());

        Location location = event.getTriggeringLocation();

        // A location without extras gets a new bundle, so the puts below always have a target;
        // setExtras at the end attaches whichever bundle was used.
        Bundle extrasBundle = location.getExtras();
        if (extrasBundle == null) {
            extrasBundle = new Bundle();
        }
        extrasBundle.putString(StringDecryptor.decrypt(EncodedStrings.prepare("")),
                StringDecryptor.decrypt(EncodedStrings.prepare("")));

        // Read values from the sticky broadcast
        Intent stickyIntent = registerReceiver(null, new IntentFilter(StringDecryptor.decrypt(EncodedStrings.prepare(""))));
        // Passing a null receiver only reads the last sticky broadcast without registering
        // anything, and gives null when none has been sent, so the battery-style extras are then
        // left out.
        if (stickyIntent != null) {
            // Casting the first value to float makes the division floating point, for example 45
            // and 100 give 0.45; a missing extra reads as -1.
            float ratio = (float) stickyIntent.getIntExtra(StringDecryptor.decrypt(EncodedStrings.prepare("")), -1) /
                    stickyIntent.getIntExtra(StringDecryptor.decrypt(EncodedStrings.prepare("")), -1);
            extrasBundle.putFloat(StringDecryptor.decrypt(EncodedStrings.prepare("")), ratio);

            int status = stickyIntent.getIntExtra(StringDecryptor.decrypt(EncodedStrings.prepare("")), -1);
            // Only status values 2 and 5 are stored as true; any other value, including a missing
            // one read as -1, is stored as false.
            boolean matchesStatus = (status == 2 || status == 5);
            extrasBundle.putBoolean(StringDecryptor.decrypt(EncodedStrings.prepare("")), matchesStatus);
        }
        location.setExtras(extrasBundle);

        int transitionCode = event.getGeofenceTransition();
        // Only the three known transition types reach subscribers; any other code ends here after
        // being logged.
        switch(transitionCode) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_EXIT:
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                EventBus.getDefault().post(event);
        }
     }
}
