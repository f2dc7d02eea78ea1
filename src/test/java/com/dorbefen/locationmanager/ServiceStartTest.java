/*
 * Checks that starting BackgroundGeolocationService without a licence is refused. The service
 * posts two settings failures and then a StartedEvent with started false. It also stops itself and
 * leaves the config disabled.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest extends FreshLibrary {
    @Test
    public void startWithoutLicenceIsRefused() {
        // create followed by startCommand with flags 0 and start id 1 runs onStartCommand as a
        // real service start would.
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class, new Intent())
                .create().startCommand(0, 1).get();

        // posted(Object.class) returns every event in order, so the checks cover both the order
        // and the exact count.
        List<Object> events = posted(Object.class);
        assertEquals(3, events.size());
        assertTrue(events.get(0) instanceof SettingsFailureEvent);
        assertTrue(events.get(1) instanceof SettingsFailureEvent);
        assertFalse(((StartedEvent) events.get(2)).started);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(TSConfig.getInstance(app).getEnabled());
    }
}
