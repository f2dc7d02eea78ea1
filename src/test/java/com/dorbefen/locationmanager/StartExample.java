/*
 * Runs the library once as a host app would, printing each step and every event posted on the
 * default bus. start registers this object, makes the library and starts
 * BackgroundGeolocationService. It then reports whether the service stopped itself and hands
 * LocationService one fix as the fused provider would. onEvent prints an event's public instance
 * fields, or its toString when it has none. Unlike FreshLibrary, this resets no singletons and no
 * bus.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library started in its host, Android (here Robolectric, which builds the app from the
 * manifest): this plays the app and the fused location provider, and prints what the library
 * posts on the EventBus. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Subscribe
    public void onEvent(Object event) throws IllegalAccessException {
        StringBuilder text = new StringBuilder("posted: " + event.getClass().getSimpleName());
        boolean hasFields = false;
        // getFields lists public fields, inherited ones included; non-public fields are not
        // printed.
        for (Field field : event.getClass().getFields()) {
            // Static fields are skipped, so constants are not printed as if they were the event's
            // state.
            if (!Modifier.isStatic(field.getModifiers())) {
                text.append(' ').append(field.getName()).append("=\"").append(field.get(event)).append('"');
                hasFields = true;
            }
        }
        // An event without public instance fields falls back to its toString.
        System.out.println(hasFields ? text : text.append(' ').append(event));
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("app: " + app.getPackageName());
        // Registered first, so events posted while the library is being made are printed too.
        EventBus.getDefault().register(this);
        BackgroundGeolocation.getInstance(app, new Intent());

        System.out.println("starting BackgroundGeolocationService");
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class, new Intent())
                .create().startCommand(0, 1).get();
        // Reports whether the service called stopSelf during its start.
        System.out.println("service stopped itself: " + shadowOf(service).isStoppedBySelf());

        Location location = new Location("fused");
        location.setLatitude(45.5017);
        location.setLongitude(-73.5673);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        System.out.println("handing LocationService a LocationResult of " + location);
        // The same action and extra name that LocationJobsTest uses to stand in for the fused
        // provider.
        Intent intent = new Intent(app, LocationService.class).setAction(LocationService.EVENT_LOCATION)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(location)));
        Robolectric.buildIntentService(LocationService.class, intent).create().handleIntent();
    }
}
