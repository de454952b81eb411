/*
 * Keeps one Log and one level for the whole process; the level is volatile, so a change made on
 * any thread is seen by the next log call.
 */
package com.norvazo.logging;

/**
 * Hands out the shared {@link Log}. The level is how many kinds of message get through:
 * 0 nothing (set at start), 1 errors, 2 errors and warnings, 3 errors, warnings and info
 * (SettingsActivity sets 3 when "send log" is on, 2 when it is off).
 */
public class LogFactory {

    static final int NONE = 0;
    static final int ERROR = 1;
    static final int WARNING = 2;
    static final int INFO = 3;

    private static final Log log = new Log();

    private static volatile int logLevel = NONE;

    public static Log get() {
        return log;
    }

    /**
     * Any int is stored; values above 3 act like INFO and values below 1 like NONE, since every
     * check uses >=.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    static int getLogLevel() {
        return logLevel;
    }
}
