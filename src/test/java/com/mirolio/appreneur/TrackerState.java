package com.mirolio.appreneur;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper. The tracker's single instance and the form maps are static and live on between the
 * tests of one sandbox, while each test gets a new Application: reset() forgets them, as a new
 * process would, so that the next Application creates a fresh tracker.
 */
public final class TrackerState {
    public static void reset() throws Exception {
        NTracker tracker = NTracker.instance();
        if (tracker.getSession() != null) {
            tracker.getSession().pause();
        }
        Field instance = NTracker.class.getDeclaredField("__instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field navigation = NCustomNavigationTracker.class.getDeclaredField("instance");
        navigation.setAccessible(true);
        navigation.set(null, new NCustomNavigationTracker());
        NFormLifecycleCustomTracker.instance = null;
        NForm.reset();
        NForm.__resume = null;
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** The lines stored and not yet uploaded, in files/nlogs (read again if a flush moved them meanwhile). */
    public static String stored(Context context) throws Exception {
        while (true) {
            String pending = read(context, "track_pending.csv");
            String lines = read(context, "track.csv");
            if (pending.equals(read(context, "track_pending.csv"))) {
                return pending + lines;
            }
        }
    }

    private static String read(Context context, String name) throws Exception {
        File file = new File(context.getFilesDir(), "nlogs/" + name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    /** How many lines of that event type are among the lines. */
    public static int count(String lines, String type) {
        int n = 0;
        for (Matcher m = Pattern.compile("[{,]4:\"" + Pattern.quote(type) + "\"[,}]").matcher(lines); m.find(); ) n++;
        return n;
    }

    /** True when a line of that event type is among the lines. */
    public static boolean has(String lines, String type) {
        return count(lines, type) > 0;
    }

    /** Waits up to ten seconds for a line of that type to reach the collector and returns it. */
    public static String await(collector.Collector collector, String type) throws InterruptedException {
        return await(collector, type, "");
    }

    /** Waits up to ten seconds for a line of that type, holding that text, to reach the collector and returns it. */
    public static String await(collector.Collector collector, String type, String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            List<String> lines = collector.lines();
            for (String line : lines) {
                if (has(line, type) && line.contains(text)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type + " line with " + text + " among " + collector.lines());
    }
}
