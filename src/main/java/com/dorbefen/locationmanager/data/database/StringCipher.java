package com.dorbefen.locationmanager.data.database;

/**
 * A stage of the library's string hiding whose decoder is not part of this code: each method
 * returns its argument unchanged.
 */
class StringCipher {
    static String destroy(String s) {
        return s;
    }
}
