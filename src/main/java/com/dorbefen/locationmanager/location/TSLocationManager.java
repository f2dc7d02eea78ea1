/*
 * Keeps one list of waiting position requests shared by the caller's thread, the provider's
 * failure listener and the EventBus subscriber, guarded by synchronizing on that list.
 * getCurrentPosition queues the request and asks for a single fix that goes to LocationService;
 * the service's LocationResult, received through onLocationResult, answers every request waiting
 * at that moment. A failure answers only its own request, and only if it is still waiting.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Asks the fused location provider for the current position, which it delivers to
 * {@link LocationService}; answers the waiting requests with the {@link LocationResult} that the
 * service posts.
 */
public class TSLocationManager {
    private static TSLocationManager instance = null;

    private final Context context;
    private final List<TSLocationRequest> waitingRequests = new ArrayList<>();
    private Location lastGoodLocation = null;

    public static synchronized TSLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TSLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    private TSLocationManager(Context context) {
        this.context = context;
        // Registering in the private constructor means the single instance subscribes once for the
        // life of the process.
        EventBus.getDefault().register(this);
    }

    public Location getLastGoodLocation() {
        return lastGoodLocation;
    }

    public void getCurrentPosition(final TSLocationRequest request) {
        synchronized (waitingRequests) {
            // The request joins the list before the provider is asked, so a result that arrives at
            // once still finds it.
            waitingRequests.add(request);
        }
        TSConfig config = TSConfig.getInstance(context);
        // setMaxUpdates(1) stops the updates after one fix, using the configured accuracy and
        // interval.
        LocationRequest locationRequest = new LocationRequest.Builder(config.getDesiredAccuracy(), config.getLocationUpdateInterval())
                .setMaxUpdates(1)
                .build();
        // Every call uses the same PendingIntent (same request code with FLAG_UPDATE_CURRENT), so
        // a new request takes the place of one in progress, and the one result answers all
        // requests waiting.
        LocationServices.getFusedLocationProviderClient(context)
                .requestLocationUpdates(locationRequest, getLocationIntent())
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        TSLog.logger.warn(TSLog.warn(e.getMessage()));
                        // An ApiException keeps its status code; any other exception is reported
                        // as CommonStatusCodes.ERROR.
                        int errorCode = (e instanceof ApiException) ? ((ApiException) e).getStatusCode() : CommonStatusCodes.ERROR;
                        // If a result or cancelRequest has already removed the request, remove
                        // returns null and no error is reported.
                        TSLocationCallback callback = remove(request);
                        if (callback != null) {
                            callback.onError(errorCode);
                        }
                    }
                });
    }

    public void cancelRequest(TSLocationRequest request) {
        remove(request);
    }

    public void stopUpdatingLocation() {
        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(getLocationIntent());
    }

    /**
     * Waiting requests are dropped without being answered.
     */
    public void stop() {
        synchronized (waitingRequests) {
            waitingRequests.clear();
        }
        stopUpdatingLocation();
    }

    @Subscribe
    public void onLocationResult(LocationResult result) {
        lastGoodLocation = result.getLastLocation();
        List<TSLocationRequest> answered;
        synchronized (waitingRequests) {
            // The list is copied and emptied under the lock, and callbacks run outside it, so a
            // callback that starts a new request adds it to the emptied list, to be answered by
            // the next result.
            answered = new ArrayList<>(waitingRequests);
            waitingRequests.clear();
        }
        for (TSLocationRequest request : answered) {
            // A TSProviderChangeRequest is built with a null callback, so it is removed here with
            // no one to tell.
            if (request.getCallback() != null) {
                request.getCallback().onLocation(new TSLocation(lastGoodLocation));
            }
        }
    }

    // Removes a waiting request; returns its callback, or null when it was no longer waiting.
    private TSLocationCallback remove(TSLocationRequest request) {
        synchronized (waitingRequests) {
            // TSLocationRequest does not override equals, so removal matches the same request
            // object.
            return waitingRequests.remove(request) ? request.getCallback() : null;
        }
    }

    private PendingIntent getLocationIntent() {
        Intent intent = new Intent(context, LocationService.class);
        intent.setAction(LocationService.EVENT_LOCATION);
        return PendingIntent.getService(context, LocationService.LOCATION_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
