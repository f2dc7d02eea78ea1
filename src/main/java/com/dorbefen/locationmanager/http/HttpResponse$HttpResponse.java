package com.dorbefen.locationmanager.http;

/**
 * A stage of the library's string hiding whose decoder is not part of this code: each method
 * returns its argument unchanged.
 */
class HttpResponse$HttpResponse {
    static String run(String s) {
        return s;
    }
}
