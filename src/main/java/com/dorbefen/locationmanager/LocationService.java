/*
 * Receives Intents one at a time on the IntentService worker thread and turns them into EventBus
 * posts. Location results are logged and posted as the LocationResult itself, and the heartbeat
 * and stop-timeout actions become HeartbeatEvent and StopTimeoutEvent. Before dispatching,
 * onHandleIntent loads TSConfig, stops the service if Settings reports invalid settings, and
 * obtains the BackgroundGeolocation instance with this service and the Intent. The heartbeat and
 * stop-timeout handlers read TSConfig again and stop without posting when tracking is disabled.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

/**
 * Handles location, heartbeat and stop-timeout Intents and relays them over the EventBus.
 */
public class LocationService extends IntentService {
    private static final String TAG = StringDecoder.decode(StringCipher.decipher(""));

    private static final float MINIMUM_ACCURACY = 1000.0f;

    public static final int LOCATION_REQUEST_CODE = 1;
    public static final int HEARTBEAT_REQUEST_CODE = 2;
    public static final int STOP_TIMEOUT_REQUEST_CODE = 3;
    public static final int WATCH_POSITION_REQUEST_CODE = 4;

    public static final String EVENT_LOCATION = StringDecoder.decode(StringCipher.decipher(""));
    public static final String EVENT_STOP_TIMEOUT = StringDecoder.decode(StringCipher.decipher(""));
    public static final String EVENT_HEARTBEAT = StringDecoder.decode(StringCipher.decipher(""));
    public static final String EVENT_WATCH_POSITION = StringDecoder.decode(StringCipher.decipher(""));

    /**
     * IntentService needs a name for its worker thread, which is passed to super here.
     */
    public LocationService() {
        super(StringDecoder.decode(StringCipher.decipher("")));
    }

    /**
     * Age of the given location in milliseconds.
     */
    public static long locationAge(Location location) {
        // From API 17 the age comes from the monotonic elapsed-realtime clock, so changing the
        // wall clock does not affect it. For example, now = 5,000,000,000 ns and a fix at
        // 3,000,000,000 ns gives 2,000,000,000 / 1,000,000 = 2000 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            long nanotime = SystemClock.elapsedRealtimeNanos();
            return (nanotime - location.getElapsedRealtimeNanos()) / 1000000;
        }
        // Older devices fall back to wall-clock milliseconds, so the result can be skewed, or even
        // negative, if the system time changed after the fix.
        return ( System.currentTimeMillis() - location.getTime() );
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The action is read before any setup because each of the three branches below dispatches
        // on it.
        String action = intent.getAction();

        // Loads the configuration singleton first, so the settings check and the handlers below
        // find it initialised.
        TSConfig.getInstance(getApplicationContext());

        // Stop if the stored settings are no longer valid.
        if (!Settings.isValid(getApplicationContext())) {
            // On invalid settings no handler runs and the Intent is dropped.
            stopSelf();
            return;
        }

        // Construct BackgroundGeolocation instance, injecting this service.
        BackgroundGeolocation.getInstance(this, intent);

        // The location branch matches a substring of the lower-cased action, while the other two
        // need an exact case-insensitive match. An action that matches none of them is ignored
        // after the setup above.
        if (action.toLowerCase().contains(StringDecoder.decode(StringCipher.decipher("")))) {
            onLocation(intent);
        } else if (action.equalsIgnoreCase(StringDecoder.decode(StringCipher.decipher("")))) {
            onStopTimeout(intent);
        } else if (action.equalsIgnoreCase(StringDecoder.decode(StringCipher.decipher("")))) {
            onHeartbeat(intent);
        }
    }

    /**
     * Receives EventBus's NoSubscriberEvent and stops the service.
     */
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        // There are no subscribers for the requested Event.  This Service is now useless.
        TSLog.logger.warn(TSLog.warn(StringDecoder.decode(StringCipher.decipher(""))));
        stopSelf();
    }

    /**
     * Handle raw results from android Location API.
     */
    private void onLocation(Intent intent) {
        // Check if we have a LocationAvailability object (Google Play Services only)
        if (LocationAvailability.hasLocationAvailability(intent)) {
            // Availability is only logged; it does not decide whether the result below is posted.
            LocationAvailability locationAvailability = LocationAvailability.extractLocationAvailability(intent);
            TSLog.logger.info(TSLog.info(StringDecoder.decode(StringCipher.decipher("")) + locationAvailability.isLocationAvailable()));
        }

        if (LocationResult.hasResult(intent)) {
            // The header and one box row per location are collected in one buffer, so the batch is
            // written as a single debug entry.
            StringBuffer sb = new StringBuffer();
            sb.append(TSLog.header(StringDecoder.decode(StringCipher.decipher("")) + intent.getAction()));
            // Extract the location
            LocationResult locationResult = LocationResult.extractResult(intent);
            List<Location> locations = locationResult.getLocations();

            for (Location location : locations) {
                // After this loop every Location in the result has a non-null extras Bundle. The
                // same objects are posted inside the LocationResult below.
                if (location.getExtras() == null) {
                    location.setExtras(new Bundle());
                }
                /* Debug stuff */
                long locationAge = locationAge(location);
                sb.append(TSLog.boxRow(StringDecoder.decode(StringCipher.decipher("")) + location
                        + StringDecoder.decode(StringCipher.decipher("")) + locationAge
                        + StringDecoder.decode(StringCipher.decipher("")) + location.getTime()
                ));
            }
            TSLog.logger.debug(sb.toString());
            // Posts the whole LocationResult, not each Location separately, so a subscriber
            // receives the batch in the order getLocations returned it.
            EventBus.getDefault().post(locationResult);
        }
    }

    private void onHeartbeat(Intent intent) {
        TSConfig config = TSConfig.getInstance(getApplicationContext());
        // A heartbeat that arrives while tracking is disabled stops the service and posts nothing.
        if (!config.getEnabled()) {
            stopSelf();
            return;
        }

        TSLog.logger.debug(StringDecoder.decode(StringCipher.decipher("")));
        EventBus.getDefault().post(new HeartbeatEvent());
    }

    private void onStopTimeout(Intent intent) {
        // Ignore this event while enabled === false
        TSConfig config = TSConfig.getInstance(getApplicationContext());
        // Same guard as for heartbeats: when tracking is disabled, StopTimeoutEvent is never
        // posted.
        if (!config.getEnabled()) {
            stopSelf();
            return;
        }
        TSLog.logger.debug("");

        EventBus.getDefault().post(new StopTimeoutEvent());
    }

}
