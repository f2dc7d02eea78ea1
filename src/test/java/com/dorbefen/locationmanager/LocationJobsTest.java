/*
 * Drives the library's location, activity recognition and geofence intent services by building the
 * intents those services expect and calling handleIntent directly. It then checks what was posted
 * on the EventBus and what reached the callbacks. Each request made through TSLocationManager is
 * registered before the next LocationResult is handed to LocationService, which answers it. The
 * pace and stop-timeout tests call BackgroundGeolocationService's handlers themselves and take the
 * config to moving first.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.geofence.GeofenceService;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.location.TSMotionChangeRequest;
import com.dorbefen.locationmanager.logger.SqliteLogStore;
import com.dorbefen.locationmanager.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

/**
 * The test plays Google Play services: it hands the services the intents that the fused location
 * provider, activity recognition and geofencing send. Robolectric has no Play services, so the
 * clients' requests fail once the main looper runs; each location is handed on before that.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest extends FreshLibrary {
    /**
     * Builds a fix with a 10 m accuracy, stamped with the current wall-clock time.
     */
    private static Location location(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Wraps all the locations in one LocationResult under the fused provider's extra name, with
     * the EVENT_LOCATION action. The service is only created, so the caller decides when
     * handleIntent delivers the result.
     */
    private IntentServiceController<LocationService> locationService(Location... locations) {
        Intent intent = new Intent(app, LocationService.class).setAction(LocationService.EVENT_LOCATION)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Arrays.asList(locations)));
        return Robolectric.buildIntentService(LocationService.class, intent).create();
    }

    /**
     * Keeps every location and error code the library answers with, so a test can count the
     * answers as well as read them.
     */
    private static class RecordingLocationCallback implements TSLocationCallback {
        final List<TSLocation> locations = new ArrayList<>();
        final List<Integer> errors = new ArrayList<>();

        @Override
        public void onLocation(TSLocation location) {
            locations.add(location);
        }

        @Override
        public void onError(Integer errorCode) {
            errors.add(errorCode);
        }
    }

    @Test
    public void locationResultIsPostedAndAnswersTheCurrentPosition() {
        Location last = location(45.51, -73.56);
        // The service is built before the request, but nothing is delivered until handleIntent,
        // which comes after the request is registered.
        IntentServiceController<LocationService> locationService = locationService(location(45.50, -73.55), last);
        RecordingLocationCallback callback = new RecordingLocationCallback();
        TSLocationManager locationManager = TSLocationManager.getInstance(app);
        locationManager.getCurrentPosition(new TSMotionChangeRequest.Builder(app).setCallback(callback).build());

        locationService.handleIntent();

        // The whole result of two locations is posted, but the request gets one answer: the last
        // location, which also becomes the last good location.
        assertEquals(2, posted(LocationResult.class).get(0).getLocations().size());
        assertEquals(1, callback.locations.size());
        assertSame(last, callback.locations.get(0).getLocation());
        assertSame(last, locationManager.getLastGoodLocation());
        assertTrue(callback.errors.isEmpty());
    }

    @Test
    public void failedLocationRequestAnswersError() {
        RecordingLocationCallback callback = new RecordingLocationCallback();
        TSLocationManager.getInstance(app).getCurrentPosition(new TSMotionChangeRequest.Builder(app).setCallback(callback).build());
        // Without Play services the fused client's request fails.
        for (int i = 0; i < 50 && callback.errors.isEmpty(); i++) {
            // Each pass runs 100 ms of main-looper tasks, then sleeps 20 ms of real time so work
            // on other threads can post back. The loop makes at most 50 passes and stops at the
            // first error.
            shadowOf(app.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            sleep(20);
        }
        // Exactly one error and no location: the failure answers the request once.
        assertEquals(1, callback.errors.size());
        assertTrue(callback.locations.isEmpty());
    }

    @Test
    public void cancelledRequestIsNotAnswered() {
        IntentServiceController<LocationService> locationService = locationService(location(45.50, -73.55));
        RecordingLocationCallback callback = new RecordingLocationCallback();
        TSLocationManager locationManager = TSLocationManager.getInstance(app);
        TSMotionChangeRequest request = new TSMotionChangeRequest.Builder(app).setCallback(callback).build();
        locationManager.getCurrentPosition(request);
        // Cancelled before any result arrives, so the location delivered next finds no request to
        // answer.
        locationManager.cancelRequest(request);

        locationService.handleIntent();

        assertTrue(callback.locations.isEmpty());
    }

    /**
     * An activity result with confidence 90 and both timestamps at 1000 ms, under the extra name
     * that activity recognition uses.
     */
    private static Intent activityIntent(int activityType) {
        ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(activityType, 90), 1000L, 1000L);
        return new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);
    }

    @Test
    public void movingActivityIsPostedAndTiltingIsNot() {
        // Walking becomes the last activity and is posted once.
        Robolectric.buildIntentService(ActivityRecognitionService.class, activityIntent(DetectedActivity.WALKING)).create().handleIntent();
        assertEquals(DetectedActivity.WALKING, ActivityRecognitionService.getLastActivity().getType());
        assertEquals(1, posted(ActivityRecognitionResult.class).size());

        // Tilting leaves both the last activity and the post count unchanged.
        Robolectric.buildIntentService(ActivityRecognitionService.class, activityIntent(DetectedActivity.TILTING)).create().handleIntent();
        assertEquals(DetectedActivity.WALKING, ActivityRecognitionService.getLastActivity().getType());
        assertEquals(1, posted(ActivityRecognitionResult.class).size());
    }

    @Test
    public void geofenceTransitionIsPostedAndErrorIsNot() {
        // A 200 m circle, with enter transitions only, that never expires.
        Geofence geofence = new Geofence.Builder().setRequestId("office").setCircularRegion(45.5, -73.55, 200f)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        // Geofences travel in the list extra as marshalled parcel bytes, one array per geofence.
        // The parcel is recycled once its bytes are taken.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        // The three extras a transition intent carries: the transition type, the geofences and the
        // triggering location.
        Intent enter = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location(45.5, -73.55));

        Robolectric.buildIntentService(GeofenceService.class, enter).create().handleIntent();

        List<GeofencingEvent> events = posted(GeofencingEvent.class);
        assertEquals(1, events.size());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, events.get(0).getGeofenceTransition());
        assertEquals("office", events.get(0).getTriggeringGeofences().get(0).getRequestId());
        // The location built here has no extras, so a non-null result shows that extras were added
        // on the way to the post.
        assertNotNull(events.get(0).getTriggeringLocation().getExtras());

        // An intent holding only an error code produces no post, so the count stays at one.
        Robolectric.buildIntentService(GeofenceService.class, new Intent().putExtra("gms_error_code", 1000)).create().handleIntent();
        assertEquals(1, posted(GeofencingEvent.class).size());
    }

    @Test
    public void changePaceBehindTheLicenceAnswersWithTheNextLocation() {
        // Behind the licence, which refuses here: the service is created, not started, and the
        // test hands it the task it would hear on the EventBus.
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).create().get();
        IntentServiceController<LocationService> locationService = locationService(location(45.50, -73.55));
        TSConfig config = TSConfig.getInstance(app);
        // Enabled and moving, so changePace(false) has a change to stationary to make.
        config.setEnabled(true);
        config.setIsMoving(true);
        // The permission that PermissionUtil checks (its name is hidden, "" at run time).
        shadowOf(app).grantPermissions(PermissionUtil.firstPermission);
        final List<String> answers = new ArrayList<>();
        BackgroundGeolocation.getInstance(app, new Intent()).changePace(false, new TSCallback() {
            @Override
            public void onSuccess() {
                answers.add("success");
            }

            @Override
            public void onFailure(String error) {
                answers.add("failure");
            }
        });

        // changePace only posts a ChangePaceTask, which the test takes from the record and hands
        // to the service. The service turns stationary at once but holds the callback until a
        // location arrives.
        service.onChangePaceTask(posted(BackgroundGeolocation.ChangePaceTask.class).get(0));
        assertFalse(config.getIsMoving());
        assertTrue(answers.isEmpty());

        // The next location answers the callback with a single success.
        locationService.handleIntent();
        assertEquals(Arrays.asList("success"), answers);
    }

    @Test
    public void stopTimeoutHeardByAServiceWithoutItsAlarmTurnsStationary() {
        // Behind the licence, as above: a service made anew has no stop-timeout alarm to cancel.
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).create().get();
        TSConfig config = TSConfig.getInstance(app);
        config.setEnabled(true);
        config.setIsMoving(true);
        shadowOf(app).grantPermissions(PermissionUtil.firstPermission);

        // A stop timeout turns an enabled, moving config stationary.
        service.onStopTimeout(new StopTimeoutEvent());

        assertFalse(config.getIsMoving());
    }

    @Test
    public void activityUpdatesAreRequestedWithTheConfiguredInterval() {
        // Log level 3 lets the interval's log line be stored; at the default level of 0 nothing is
        // stored.
        TSConfig.getInstance(app).updateWithBuilder().setLogLevel(3).setActivityRecognitionInterval(12345L).commit();

        ActivityRecognitionService.startUpdates(app);

        // With FLAG_NO_CREATE the call returns null unless a matching PendingIntent already
        // exists. A non-null result therefore shows that startUpdates made one for
        // ActivityRecognitionService with request code 0.
        assertNotNull(PendingIntent.getService(app, 0, new Intent(app, ActivityRecognitionService.class), PendingIntent.FLAG_NO_CREATE));
        // The interval handed to the client is the one it logs.
        assertTrue(SqliteLogStore.readLogs().contains("12345"));
    }

    /**
     * An interrupt fails the test instead of silently cutting the wait short.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
