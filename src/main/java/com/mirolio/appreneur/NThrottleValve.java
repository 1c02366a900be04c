/*
 * Fixed-window rate limiter: call counts an event and passes while at most threshold events fall
 * in the current window of tspan milliseconds, and a call arriving tspan or more after the window
 * began starts a new window counting itself.
 */
package com.mirolio.appreneur;

import java.util.Locale;

// 해당 트래커 이벤트의 전송 여부 판단
final class NThrottleValve {

    private final long begin;
    private volatile long last;
    private volatile long count = 0;
    private volatile long windowStart;
    private volatile long total = 0;
    private final long tspan;
    private final long threshold;

    NThrottleValve(long tspan, long limit) {
        begin = now();
        last = begin;
        windowStart = begin;
        this.tspan = tspan;
        this.threshold = limit;
    }

    public boolean call() {
        last = now();
        count = count + 1;
        total = total + 1;
        // Example with tspan 1000 and limit 3: four calls within one second make the fourth return
        // false; a call at 1000 ms resets the count to 1 and passes.
        if (tspan <= last - windowStart) {
            reset(1, last);
        }

        return validate(last);
    }

    private void reset(long count, long begin) {
        this.count = count;
        windowStart = begin;
    }

    /**
     * Starts a new window with nothing counted.
     */
    public void reset() {
        reset(0, now());
    }

    private boolean validate(long now) {
        return count <= threshold || tspan <= now - windowStart;
    }

    public boolean validate() {
        return validate(now());
    }

    private long now() {
        return System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "%d times / %d ms -> %s, Total : %d times / %d ms",
                count,
                (last - windowStart),
                (validate() ? "OK" : "BAD"),
                total,
                (last - begin));
    }
}
