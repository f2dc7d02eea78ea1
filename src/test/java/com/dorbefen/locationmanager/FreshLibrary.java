/*
 * Gives each Robolectric test the library as a new process would have it, plus a record of
 * everything posted on the default EventBus. Before each test, startFresh clears the listed static
 * fields by reflection, restarts the log appender, and registers the test on a newly made default
 * bus. onEvent subscribes to Object, so it captures every event, and posted filters that capture
 * by type in arrival order. The clearing must come before registration, or the test would join the
 * previous test's bus.
 */
package com.dorbefen.locationmanager;

import android.app.Application;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.util.Sensors;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ch.qos.logback.classic.android.SQLiteAppender;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test starts as a new app process would: Robolectric gives it a new application, and this
 * drops the library's singletons and the EventBus of the test before, and records what is posted.
 */
public abstract class FreshLibrary {
    protected Application app;
    private final List<Object> posted = new ArrayList<>();

    @Before
    public void startFresh() throws Exception {
        // Nulling each instance makes the next getInstance build anew against this test's
        // application. A class without a static field named instance fails here with
        // NoSuchFieldException.
        for (Class<?> singleton : new Class<?>[]{TSConfig.class, BackgroundGeolocation.class, TSLocationManager.class,
                TSGeofenceManager.class, Sensors.class, TSScheduleManager.class, BackgroundGeolocationService.class}) {
            staticField(singleton, "instance").set(null, null);
        }
        // Dropping the default bus discards subscribers left by earlier tests, so
        // EventBus.getDefault below builds a new one.
        staticField(EventBus.class, "defaultInstance").set(null, null);
        // Clears the detected activity kept from an earlier test, so none carries over.
        staticField(ActivityRecognitionService.class, "lastResult").set(null, null);
        // The log store follows the application's database directory.
        SQLiteAppender appender = (SQLiteAppender) staticField(TSLog.class, "appender").get(null);
        appender.stop();
        appender.start();

        app = RuntimeEnvironment.getApplication();
        // Registered only after the bus reset, so only this test's events are recorded.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(Object event) {
        // Events may be posted from threads other than the test's, so each add and each read is
        // done under the list's lock.
        synchronized (posted) {
            posted.add(event);
        }
    }

    /**
     * Returns a new list of the recorded events that are instances of type, in posting order.
     * posted(Object.class) returns all of them. The copy is taken under the lock, so later posts
     * do not change it.
     */
    protected <T> List<T> posted(Class<T> type) {
        List<T> events = new ArrayList<>();
        synchronized (posted) {
            for (Object event : posted) {
                if (type.isInstance(event)) {
                    events.add(type.cast(event));
                }
            }
        }
        return events;
    }

    /**
     * Looks the field up on owner itself, not its superclasses, and lifts access checks so private
     * statics can be read and set.
     */
    private static Field staticField(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
