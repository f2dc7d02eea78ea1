package com.dorbefen.locationmanager;

/**
 * A stage of the library's string hiding whose decoder is not part of this code: each method
 * returns its argument unchanged.
 */
class StringDecryptorService {
    static String decrypt(String s) {
        return s;
    }

    static String onBind(String s) {
        return s;
    }
}
