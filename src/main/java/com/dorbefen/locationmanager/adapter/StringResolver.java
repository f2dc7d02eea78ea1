package com.dorbefen.locationmanager.adapter;

/**
 * A stage of the library's string hiding whose decoder is not part of this code: each method
 * returns its argument unchanged.
 */
class StringResolver {
    static String resolve(String s) {
        return s;
    }
}
