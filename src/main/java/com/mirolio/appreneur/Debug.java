/*
 * Gates logging under one tag with two volatile flags: a verbose switch set by callers, and a
 * debug flag. The debug flag starts true and is replaced by the app's debuggable bit once mode
 * gets a context. Info, debug and verbose output needs both flags, warnings need only verbose, and
 * errors always log. Each call swallows any Throwable, including one from a bad format string, so
 * logging never throws into callers.
 */
package com.mirolio.appreneur;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

final class Debug {
    private static final String TAG = "NTracker";

    private static volatile boolean _verbose = false;
    private static volatile boolean _debug = true;

    static void verbose(boolean enable) {
        _verbose = enable;
    }

    static void mode(Context ctx) {
        if (ctx != null) {
            // Only the FLAG_DEBUGGABLE bit of the app's flags decides the debug state.
            _debug = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (_debug) {
                // w also requires verbose, so this line appears only if verbose(true) was called
                // before mode.
                w("ApplicationInfo.FLAG_DEBUGGABLE : %s", (_debug ? "ON" : "OFF"));
            }
        }
    }

    private static String format(String message, Object... args) {
        // With no arguments the message is returned unformatted, so a literal '%' in it can't
        // break String.format.
        if (args == null || args.length == 0) {
            return message;
        }
        return String.format(message, args);
    }

    static void println(String message, Object... args) {
        if (_verbose && _debug) {
            try {
                Log.i(TAG, format(message, args));
            } catch (Throwable ignore) {}
        }
    }

    public static void d(String message, Object... args) {
        if (_verbose && _debug) {
            try {
                Log.d(TAG, format(message, args));
            } catch (Throwable ignore) {}
        }
    }

    public static void w(String message, Object... args) {
        if (_verbose) {
            try {
                Log.w(TAG, format(message, args));
            } catch (Throwable ignore) {}
        }
    }

    public static void e(String message, Object... args) {
        try {
            Log.e(TAG, format(message, args));
        } catch (Throwable ignore) {}
    }

    public static void v(String message, Object... args) {
        if (_verbose && _debug) {
            try {
                Log.v(TAG, format(message, args));
            } catch (Throwable ignore) {}
        }
    }
}
