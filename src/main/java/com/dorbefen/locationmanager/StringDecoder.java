package com.dorbefen.locationmanager;

/**
 * A stage of the library's string hiding whose decoder is not part of this code: each method
 * returns its argument unchanged.
 */
class StringDecoder {
    static String decode(String s) {
        return s;
    }
}
