/*
 * Each method compares the current LogFactory level against its kind before writing, so a level
 * change takes effect on the next call. The tag is the source class's full name.
 */
package com.norvazo.logging;

/**
 * Writes to android.util.Log under the caller's class name, skipping the kinds the level set in
 * {@link LogFactory} turns off.
 */
public class Log {

    /**
     * Package-private, so code outside the package gets its Log from LogFactory.get.
     */
    Log() {
    }

    public void e(Class<?> source, String message) {
        if (LogFactory.getLogLevel() >= LogFactory.ERROR) {
            // String.valueOf turns a null message into the text null, because android.util.Log
            // refuses null messages.
            android.util.Log.e(source.getName(), String.valueOf(message));
        }
    }

    public void e(Class<?> source, String message, Throwable e) {
        if (LogFactory.getLogLevel() >= LogFactory.ERROR) {
            android.util.Log.e(source.getName(), String.valueOf(message), e);
        }
    }

    public void w(Class<?> source, String message) {
        if (LogFactory.getLogLevel() >= LogFactory.WARNING) {
            android.util.Log.w(source.getName(), String.valueOf(message));
        }
    }

    public void w(Class<?> source, String message, Throwable e) {
        if (LogFactory.getLogLevel() >= LogFactory.WARNING) {
            android.util.Log.w(source.getName(), String.valueOf(message), e);
        }
    }

    public void i(Class<?> source, String message) {
        if (LogFactory.getLogLevel() >= LogFactory.INFO) {
            android.util.Log.i(source.getName(), String.valueOf(message));
        }
    }
}
