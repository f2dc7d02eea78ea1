/*
 * Checks that TSConfig.print lines reach the SQLite log store only once the log level is raised
 * above the default, and that clearLogs empties the store. At level 3 the stored text holds the
 * INFO level, the print method's name and the config's JSON.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.FreshLibrary;
import com.dorbefen.locationmanager.adapter.TSConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqliteLogStoreTest extends FreshLibrary {
    @Test
    public void libraryLinesLandInTheStoreUntilCleared() {
        TSConfig config = TSConfig.getInstance(app);
        config.print();
        // Log level 0 (the default) stores nothing.
        assertFalse(SqliteLogStore.readLogs().contains("distanceFilter"));

        // Level 3 lets INFO lines through, so the second print is stored.
        config.updateWithBuilder().setLogLevel(3).commit();
        config.print();
        String logs = SqliteLogStore.readLogs();
        assertTrue(logs.contains("INFO"));
        assertTrue(logs.contains("print"));
        assertTrue(logs.contains("\"distanceFilter\": 10"));

        // clearLogs reports success, and the printed config is gone afterwards.
        assertTrue(SqliteLogStore.clearLogs());
        assertFalse(SqliteLogStore.readLogs().contains("distanceFilter"));
    }
}
