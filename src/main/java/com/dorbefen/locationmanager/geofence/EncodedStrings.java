package com.dorbefen.locationmanager.geofence;

/**
 * A stage of the library's string hiding whose decoder is not part of this code: each method
 * returns its argument unchanged.
 */
class EncodedStrings {
    static String prepare(String s) {
        return s;
    }
}
