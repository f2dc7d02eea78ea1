/*
 * Checks that SensorUtils.merge keeps the keys of both JSON objects and takes the second object's
 * value for a shared key, so b goes from 2 to 3.
 */
package com.dorbefen.locationmanager.util;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensorUtilsTest {
    @Test
    public void mergeKeepsBothAndKeysOfTheSecondWin() throws Exception {
        JSONObject merged = SensorUtils.merge(new JSONObject("{\"a\":1,\"b\":2}"), new JSONObject("{\"b\":3,\"c\":4}"));
        assertEquals("{\"a\":1,\"b\":3,\"c\":4}", merged.toString());
    }
}
