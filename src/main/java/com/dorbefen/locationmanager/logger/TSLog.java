/*
 * Wraps an SLF4J logger whose events also reach a SQLite appender; the level and history settings
 * here change that one logger and appender. The string helpers only format message text, putting a
 * bracketed kind in front of it or drawing a box around it.
 */
package com.dorbefen.locationmanager.logger;

import java.io.File;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.android.SQLiteAppender;

import org.slf4j.LoggerFactory;

/**
 * The library's logger: an SLF4J logger bound to logback-android, whose events are stored by a
 * {@link SQLiteAppender} in the database that {@link SqliteLogStore} reads and clears.
 */
public class TSLog {
    /**
     * The casts below need SLF4J to be bound to logback-classic, or class loading fails with a
     * ClassCastException.
     */
    public static final org.slf4j.Logger logger = LoggerFactory.getLogger(TSLog.class);

    // Log levels 0 (off) to 5 (trace).
    private static final Level[] LEVELS = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};
    private static final String BOX_LINE = "+--------------------------------------------------------------";

    /**
     * The appender must get its logger context and be started before it is attached, which the
     * static block does in that order.
     */
    private static final SQLiteAppender appender = new SQLiteAppender();

    static {
        Logger libraryLogger = (Logger) logger;
        appender.setContext(libraryLogger.getLoggerContext());
        appender.start();
        libraryLogger.addAppender(appender);
    }

    /**
     * The level is clamped to 0..5, e.g. 9 gives TRACE and -2 gives OFF.
     */
    public static void setLogLevel(int level) {
        ((Logger) logger).setLevel(LEVELS[Math.max(0, Math.min(level, LEVELS.length - 1))]);
    }

    public static void setMaxHistory(int days) {
        // The appender takes a duration string, e.g. 7 becomes "7 days".
        appender.setMaxHistory(days + " days");
    }

    public static File getDatabaseFile() {
        return appender.getDatabaseFile(appender.getFilename());
    }

    public static String header(String text) {
        // Produces a blank line, a ruled line, "| " with the text, and another ruled line.
        return "\n" + BOX_LINE + "\n| " + text + "\n" + BOX_LINE + "\n";
    }

    public static String boxRow(String text) {
        return "| " + text + "\n";
    }

    public static String info(String text) {
        return mark("info", text);
    }

    public static String warn(String text) {
        return mark("warn", text);
    }

    public static String error(String text) {
        return mark("error", text);
    }

    public static String notice(String text) {
        return mark("notice", text);
    }

    public static String ok(String text) {
        return mark("ok", text);
    }

    public static String on(String text) {
        return mark("on", text);
    }

    public static String off(String text) {
        return mark("off", text);
    }

    public static String calendar(String text) {
        return mark("calendar", text);
    }

    private static String mark(String kind, String text) {
        // E.g. kind "warn" and text "no fix" give "[warn] no fix".
        return "[" + kind + "] " + text;
    }
}
