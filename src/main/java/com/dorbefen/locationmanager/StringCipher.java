package com.dorbefen.locationmanager;

/**
 * A stage of the library's string hiding whose decoder is not part of this code: each method
 * returns its argument unchanged.
 */
class StringCipher {
    static String decipher(String s) {
        return s;
    }

    static String decrypt(String s) {
        return s;
    }

    static String onReceive(String s) {
        return s;
    }
}
