package com.dorbefen.locationmanager.settings;

import android.content.Context;

/**
 * Whether the library's settings have been loaded; the services do no work before.
 */
public class Settings {
    private static boolean loaded = false;

    /**
     * Called as the configuration loads.
     */
    public static void load(Context context) {
        loaded = true;
    }

    public static boolean isValid(Context context) {
        return loaded;
    }
}
