package com.dorbefen.locationmanager.logger;

/**
 * Codes that mark the library's debug events (e.g. 33: stop-timeout cancelled, 34: stop-timeout
 * started).
 */
public class LogCodes {
    /**
     * Logs the code when debug is on.
     */
    public static void emit(int code, boolean debug) {
        if (debug) {
            TSLog.logger.debug(TSLog.notice(Integer.toString(code)));
        }
    }
}
