/*
 * Measures running time across pauses: time holds the sum of finished running stretches and resume
 * marks when the current stretch began, so elapsed adds the live stretch only while running.
 */
package com.mirolio.appreneur;

//-----------------------------------------------------------------------------
// NStopWatch
final class NStopWatch {
    /**
     * Stays -1 until the first reset, which resumeOrStart checks to decide whether to start fresh.
     */
    private long start = -1;
    private long stop = -1;
    private long time = 0;
    private long suspend = 0;
    private long resume = 0;
    private volatile boolean running = false;

    public NStopWatch(boolean autoStart) {
        if(autoStart) start();
    }

    public NStopWatch copy() {
        NStopWatch ret = new NStopWatch(false);
        ret.start = this.start;
        ret.stop = this.stop;
        ret.time = this.time;
        ret.suspend = this.suspend;
        ret.resume = this.resume;
        ret.running = this.running;
        return ret;
    }

    public boolean isRunning() {
        return running;
    }

    public long start() {
        reset(true);
        return start;
    }

    /**
     * Zeroes the accumulated time and moves every mark to now; passing false leaves the watch
     * stopped at zero.
     */
    public void reset(boolean running) {
        start = now();
        resume = start;
        suspend = start;
        time = 0;
        this.running = running;
    }

    /**
     * Example: running 3000 ms then pausing adds 3000 to time; after resume and 2000 more ms,
     * elapsed reports 5000. Returns false when already paused.
     */
    public boolean pause() {
        if(running) {
            running = false;
            long tick = now();
            time += tick - resume;
            resume = tick;
            suspend = tick;
            return true;
        }
        return false;
    }

    public void resumeOrStart() {
        if(start == -1)
            start();
        else {
            if(!running)
                resume = now();
        }
        running = true;
    }

    public void resume() {
        if(!running) {
            resume = now();
            running = true;
        }
    }

    /**
     * The pause moment becomes the stop time; a later resume still continues accumulating.
     */
    public long stop() {
        pause();
        stop = suspend;
        return stop;
    }

    public long elapsed() {
        if(!running) return time;

        return time + (now() - resume);
    }

    public long resumeTime() {
        if(!running) return 0;

        return now() - resume;
    }

    private long now() {
        return System.currentTimeMillis();
    }
}
