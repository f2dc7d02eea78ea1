/*
 * Checks when BackgroundGeolocation counts its main activity as alive, using activities built by
 * Robolectric. MainActivity makes the library after super.onCreate and EarlyActivity before it. In
 * both cases isMainActivityActive stays true until the last created activity is destroyed, and
 * only then is one ActivityDestroyed posted.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.dorbefen.locationmanager.FreshLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationTest extends FreshLibrary {
    /** An app's main activity, which makes the library after its super.onCreate. */
    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            BackgroundGeolocation.getInstance(this, getIntent());
        }
    }

    /** One that makes the library before its super.onCreate. */
    public static class EarlyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            BackgroundGeolocation.getInstance(this, getIntent());
            super.onCreate(savedInstanceState);
        }
    }

    public static class OtherActivity extends Activity {
    }

    @Test
    public void theActivityThatMakesTheLibraryIsCountedAlive() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        // The library made inside MainActivity.onCreate already counts that activity as alive.
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(app, null);
        assertTrue(bgGeo.isMainActivityActive());

        // A second activity created before main is destroyed keeps the library counting one alive,
        // so no ActivityDestroyed is posted.
        ActivityController<OtherActivity> other = Robolectric.buildActivity(OtherActivity.class).create();
        main.destroy();
        assertTrue(bgGeo.isMainActivityActive());
        assertEquals(0, posted(BackgroundGeolocation.ActivityDestroyed.class).size());

        // Only when the last created activity goes does the library turn inactive and post one
        // ActivityDestroyed.
        other.destroy();
        assertFalse(bgGeo.isMainActivityActive());
        assertEquals(1, posted(BackgroundGeolocation.ActivityDestroyed.class).size());
    }

    @Test
    public void anActivityThatMakesTheLibraryBeforeItsCreationIsCountedOnce() {
        // Even though the library is made before super.onCreate, the activity is counted once: a
        // single destroy brings the library to inactive.
        ActivityController<EarlyActivity> early = Robolectric.buildActivity(EarlyActivity.class).create();
        assertTrue(BackgroundGeolocation.getInstance(app, null).isMainActivityActive());

        early.destroy();
        assertFalse(BackgroundGeolocation.getInstance(app, null).isMainActivityActive());
        assertEquals(1, posted(BackgroundGeolocation.ActivityDestroyed.class).size());
    }
}
