/*
 * Tests that PermissionUtil.requestPermissions answers at once when the app already holds the
 * permission it checks, and otherwise waits for the main looper to deliver a denial. Each listener
 * is named, and its answer goes into one shared list, so a test can check which answers came and
 * in what order.
 */
package com.dorbefen.locationmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dorbefen.locationmanager.FreshLibrary;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.intentfilter.androidpermissions.PermissionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest extends FreshLibrary {
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test.
     */
    private final List<String> answers = new ArrayList<>();

    private PermissionManager.PermissionRequestListener listener(final String name) {
        return new PermissionManager.PermissionRequestListener() {
            @Override
            public void onPermissionGranted() {
                answers.add(name + " granted");
            }

            @Override
            public void onPermissionDenied() {
                answers.add(name + " denied");
            }
        };
    }

    @Test
    public void heldPermissionIsGrantedAtOnce() {
        // The permission that PermissionUtil checks (its name is hidden, "" at run time).
        shadowOf(app).grantPermissions(PermissionUtil.firstPermission);
        PermissionUtil.requestPermissions(app, listener("first"));
        assertEquals(Arrays.asList("first granted"), answers);
    }

    @Test
    public void missingPermissionIsAskedOnTheUiThreadAndDenied() {
        PermissionUtil.requestPermissions(app, listener("first"));
        PermissionUtil.requestPermissions(app, listener("second"));
        // No answer may arrive before the main looper runs, so a denial sent at once would fail
        // this check.
        assertTrue(answers.isEmpty());

        shadowOf(app.getMainLooper()).idle();

        // Both requests are denied, in the order they were made.
        assertEquals(Arrays.asList("first denied", "second denied"), answers);
        List<LocationProviderChangeEvent> events = posted(LocationProviderChangeEvent.class);
        assertFalse(events.isEmpty());
        // The first posted event reports the permission as not granted.
        assertFalse(events.get(0).isPermissionGranted());
    }
}
