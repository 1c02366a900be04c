/*
 * Runs queued jobs one at a time on a daemon worker thread that execute creates lazily and that
 * shuts itself down after TIME_TO_LIVE idle seconds. The semaphore wakes the worker for new jobs,
 * and a monitor thread checks every 10 ms whether the running job has outlived its timeout; if so
 * it interrupts the worker and starts a replacement that continues with the rest of the queue. The
 * job field is shared by worker and monitor, and the thread field tells a replaced worker to exit.
 */
package com.mirolio.appreneur;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

//-----------------------------------------------------------------------------
// QTAsyncTask
final class QTAsyncTask {

    private final String name;
    private final int TIME_TO_LIVE;

    public QTAsyncTask(String name, int ttl) {
        this.name = name;
        this.TIME_TO_LIVE = ttl;
    }

    private final List<Job> queue = Collections.synchronizedList(new ArrayList<Job>());
    /**
     * Starts with one permit, so the first wait returns at once even with nothing queued; each
     * execute adds one more.
     */
    private final Semaphore semaphore = new Semaphore(1, false);
    private volatile Thread thread = null;
    private Thread monitor = null;

    abstract static class Job {

        private volatile long timeStart = 0;
        private final int timeout;

        public Job() {
            this.timeout = -1;
        }

        public Job(int timeout) {
            this.timeout = timeout;
        }

        void runInternal() throws Exception {
            timeStart = System.currentTimeMillis();
            run();
        }

        public abstract void run() throws Exception;

        public long timeStart() {
            return timeStart;
        }

        public int timeout() {
            return timeout;
        }

        /**
         * The timeout is in milliseconds and -1 means none; a job with timeout 500 expires once
         * more than 500 ms have passed since runInternal began, and never before it starts.
         */
        public boolean expired() {
            return timeout > -1 && timeStart > 0
                    && ((System.currentTimeMillis() - timeStart) > timeout);
        }
    }

    private volatile Job job = null;

    /**
     * Clearing job first keeps the monitor from seeing the timed-out job again; the old worker
     * sees thread no longer equal to itself and exits.
     */
    private void restart() {
        job = null;

        thread = new Thread(name) {
            @Override
            public void run() {
                try {
                    while (!isInterrupted() && thread == this) {
                        // The empty check and shutdown run under the same lock as execute, so a
                        // job added at that moment either keeps this worker alive or finds thread
                        // null and respawns.
                        if (!semaphore.tryAcquire(TIME_TO_LIVE, TimeUnit.SECONDS)) {
                            synchronized (QTAsyncTask.this) {
                                if (queue.isEmpty()) {
                                    shutdown();
                                    break;
                                }
                            }
                        } else {
                            // A permit can arrive with no job, such as the initial one, so the
                            // queue is checked again.
                            if (!queue.isEmpty()) {
                                if (!isInterrupted()) {
                                    job = queue.remove(0);
                                    try {
                                        job.runInternal();
                                    } catch (InterruptedException e) {
                                        // Interruption from a job ends this worker; other failures
                                        // are printed and the worker moves on.
                                        throw e;
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // A replaced worker must not clear the job field that its replacement
                            // now owns.
                            if (thread == this) job = null;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private void respawn() {
        synchronized (this) {
            if (thread == null) {
                Debug.println("QTAsyncTask.respawn");
                restart();
                monitor = new Thread(name + "-monitor") {
                    @Override
                    public void run() {
                        while (!isInterrupted()) {
                            try {
                                sleep(10);
                                synchronized (QTAsyncTask.this) {
                                    if (job != null && job.expired()) {
                                        Debug.println("QTAsyncTask timeout");
                                        // The expired job is dropped, not retried; remaining
                                        // queued jobs keep their permits for the new worker.
                                        thread.interrupt();
                                        restart();
                                    }
                                }
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                };
                monitor.setDaemon(true);
                monitor.start();
            }
        }
    }

    public synchronized void execute(Job t) {
        respawn();
        queue.add(t);
        semaphore.release();
    }

    void join() throws InterruptedException {
        if (thread != null && !thread.isInterrupted())
            thread.join();
    }

    public int taskCount() {
        return queue.size();
    }

    public void shutdown() {
        Debug.println("QTAsyncTask.shutdown");
        synchronized (this) {
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
            if (monitor != null) {
                monitor.interrupt();
                monitor = null;
            }
        }
    }
}
