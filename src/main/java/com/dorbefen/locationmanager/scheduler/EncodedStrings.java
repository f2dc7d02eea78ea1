package com.dorbefen.locationmanager.scheduler;

/**
 * A stage of the library's string hiding whose decoder is not part of this code: each method
 * returns its argument unchanged.
 */
class EncodedStrings {
    static String compare(String s) {
        return s;
    }
}
