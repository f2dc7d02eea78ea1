/*
 * Exercises TSConfig against a fresh application. A builder commit that changes values applies
 * them, stores them and announces them; a commit without a change, or with a null schedule, leaves
 * things as they were. The values derived from speed and desired accuracy follow fixed rules.
 * Changes are announced both as a ConfigChangeEvent on the bus and through callbacks registered
 * with onChange. They are stored as JSON in shared preferences under the builder's class name.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorbefen.locationmanager.FreshLibrary;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSConfigTest extends FreshLibrary {
    // Every hidden string is "" at run time: the preferences' name and the
    // names under which changes are marked and heard.
    private static final String HIDDEN = "";

    @Test
    public void builderCommitChangesPersistsAndNotifies() throws Exception {
        TSConfig config = TSConfig.getInstance(app);
        final AtomicInteger heard = new AtomicInteger();
        config.onChange(HIDDEN, new TSConfig.OnChangeCallback() {
            @Override
            public void onChange() {
                heard.incrementAndGet();
            }
        });

        // One commit with three changes: the callback hears it and the bus posts it once each, not
        // once per field.
        config.updateWithBuilder().setDistanceFilter(50f).setUrl("http://localhost:8080/locations").setLogLevel(4).commit();

        assertEquals(50f, config.getDistanceFilter(), 0f);
        assertEquals("http://localhost:8080/locations", config.getUrl());
        assertEquals(4, config.getLogLevel().intValue());
        JSONObject json = config.toJson();
        assertEquals(50, json.getDouble("distanceFilter"), 0);
        assertEquals("http://localhost:8080/locations", json.getString("url"));
        // The stored copy is JSON kept under the Builder class's name, so it can be read back
        // without TSConfig.
        JSONObject stored = new JSONObject(app.getSharedPreferences(HIDDEN, Context.MODE_PRIVATE)
                .getString(TSConfig.Builder.class.getName(), null));
        assertEquals(50, stored.getDouble("distanceFilter"), 0);
        assertEquals(1, posted(ConfigChangeEvent.class).size());
        // The event carries the application context the config was made with.
        assertEquals(app, posted(ConfigChangeEvent.class).get(0).getContext());
        assertEquals(1, heard.get());
    }

    @Test
    public void commitWithoutChangeNotifiesNobody() {
        TSConfig config = TSConfig.getInstance(app);
        // Setting the default distance filter again is no change, so the commit posts nothing.
        config.updateWithBuilder().setDistanceFilter(TSConfig.DEFAULT_DISTANCE_FILTER).commit();
        assertTrue(posted(ConfigChangeEvent.class).isEmpty());
    }

    @Test
    public void scheduleThatDropsAnEntryIsCommittedAndNoScheduleKeepsIt() {
        TSConfig config = TSConfig.getInstance(app);
        ArrayList<String> both = new ArrayList<>(Arrays.asList("1-7 09:00-17:00", "2 18:00-19:00"));
        config.updateWithBuilder().setSchedule(both).commit();

        // Dropping the second entry counts as a change: two commits give two events.
        config.updateWithBuilder().setSchedule(new ArrayList<>(both.subList(0, 1))).commit();
        assertEquals(2, posted(ConfigChangeEvent.class).size());

        // A null schedule keeps the stored list as it was rather than clearing it.
        config.updateWithBuilder().setSchedule((ArrayList<String>) null).commit();
        assertEquals(Arrays.asList("1-7 09:00-17:00"), config.getSchedule());
    }

    @Test
    public void distanceFilterGrowsWithSpeedUnlessElasticityIsOff() {
        TSConfig config = TSConfig.getInstance(app);
        // 10 m/s rounds to 2 steps of 5: 10 + 10 * 1 * 2
        assertEquals(30f, config.calculateDistanceFilter(10f), 0f);
        // At speed 0 no steps are added, so the base filter of 10 stands.
        assertEquals(10f, config.calculateDistanceFilter(0f), 0f);
        // With elasticity off, speed is ignored and the base filter of 10 is returned even at 10
        // m/s.
        config.updateWithBuilder().setDisableElasticity(true).commit();
        assertEquals(10f, config.calculateDistanceFilter(10f), 0f);
    }

    @Test
    public void desiredAccuracyTranslatesToPrioritiesOnlyWithCLLocationAccuracy() {
        TSConfig config = TSConfig.getInstance(app);
        // Without the CL accuracy mode, the value passes through unchanged.
        assertEquals(10, config.translateDesiredAccuracy(10).intValue());

        // Turning the mode on moves the default desired accuracy to 100.
        config.useCLLocationAccuracy(true);
        assertEquals(100, config.getDesiredAccuracy().intValue());
        // Metres map to priorities: 1000 gives 105, 100 gives 104, and both 10 and 5 give 102.
        assertEquals(105, config.translateDesiredAccuracy(1000).intValue());
        assertEquals(104, config.translateDesiredAccuracy(100).intValue());
        assertEquals(102, config.translateDesiredAccuracy(10).intValue());
        assertEquals(102, config.translateDesiredAccuracy(5).intValue());
    }

    @Test
    public void storedConfigIsResetWithoutSignature() {
        TSConfig.getInstance(app).updateWithBuilder().setDistanceFilter(50f).commit();
        // A new config over the stored one: the signature check (licence) refuses and resets it.
        TSConfig reloaded = new TSConfig(app);
        assertEquals(TSConfig.DEFAULT_DISTANCE_FILTER, reloaded.getDistanceFilter(), 0f);
    }
}
