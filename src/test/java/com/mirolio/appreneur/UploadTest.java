/*
 * Robolectric tests that drive the tracker's upload path against a local HTTP server on one fixed
 * port. That server is either the Collector, which checks the auth key and keeps the lines it
 * receives, or the server built by serve, which answers with scripted statuses and keeps the raw
 * bodies. Each test sets up its case and then polls with waitFor until an asynchronous effect
 * shows up, such as a file appearing or vanishing, a stored preference, or a line at the server.
 * stop shuts down whichever server ran and calls TrackerState.reset, and restart rebuilds NTracker
 * the way a new process would.
 */
package com.mirolio.appreneur;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.evsalia.nest.App;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import collector.Collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Collector and serve both bind localhost on this port, so only one of them can listen at a
     * time, and stop must free it before the next test starts.
     */
    private static final int PORT = 18476;
    private Application app;
    private Collector collector;
    private HttpServer server;
    /**
     * The server's handler thread adds to this list while the test thread reads it, hence the
     * synchronized wrapper; its size also chooses the next scripted status.
     */
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void application() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() throws Exception {
        // Either field may still be null when a test never started that server, so each is checked
        // before stopping.
        if (collector != null) collector.stop();
        if (server != null) server.stop(0);
        TrackerState.reset();
    }

    /** A collector of the test's own: it answers with these statuses in turn (the last repeats) and keeps the bodies. */
    private void serve(final String body, final int... statuses) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream read = new ByteArrayOutputStream();
                for (int b; (b = in.read()) != -1; ) read.write(b);
                // The status is picked before the body is added, so request n gets statuses[n]
                // until the last entry, which then repeats; with (201, 200) the first request gets
                // 201 and every later one gets 200.
                int status = statuses[Math.min(bodies.size(), statuses.length - 1)];
                bodies.add(read.toString("UTF-8"));
                // Only a 201 carries the given body; for any other status -1 tells HttpServer to
                // send no body, since a length of 0 would mean a chunked response instead.
                byte[] answer = status == 201 ? body.getBytes("UTF-8") : new byte[0];
                exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
    }

    private SharedPreferences preferences() {
        // The tests read clientId, instId, policy.keepalive and APM_UNAUTHORIZED from this
        // preferences file.
        return app.getSharedPreferences("__appreneurcom.evsalia.nest", 0);
    }

    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times, 100 ms apart (about 10 s), then asserts one last call, so a late
        // success still passes and a failure reports what was awaited.
        for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(100);
        assertTrue(what, condition.call());
    }

    private static void restart() throws Exception {
        TrackerState.reset();
        NTracker.create(RuntimeEnvironment.getApplication());
    }

    @Test
    public void setupSendsStartWithTheConfiguredKeyAndKeepsTheIds() throws Exception {
        collector = Collector.start(PORT, "nest-local-key");
        new App();
        // Idling the main looper for a second lets the callbacks posted by the App's startup run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String start = TrackerState.await(collector, "start");
        // The escaped quotes match JSON that is itself quoted inside the start line.
        assertTrue(start, start.contains("bundle-id\\\":\\\"com.evsalia.nest"));
        TrackerState.await(collector, "page");
        final File pending = new File(app.getFilesDir(), "nlogs/track_pending.csv");
        // The pending file is gone once the collector has taken the batch, so the ids checked next
        // are read after a full upload.
        waitFor("the batch is completed", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() { return !pending.exists(); }
        });

        String clientId = preferences().getString("clientId", null);
        assertEquals(NTracker.instance().getClientId(), clientId);
        assertNotNull(preferences().getString("instId", null));
        // The client id must come back from preferences after a restart, not be generated again.
        restart();
        assertEquals(clientId, NTracker.instance().getClientId());
    }

    @Test
    public void withoutAClientKeyTheAppRunsUntracked() throws Exception {
        // Reflection clears the tracker's key, which stands for an app built without a client key.
        Field key = NTracker.class.getDeclaredField("authKey");
        key.setAccessible(true);
        key.set(NTracker.instance(), null);
        // a screen the tracker ignores makes no form, and so no session
        NTracker.instance().getFormLifecycleTracker().setIgnoreViewNames(Collections.singletonList("MainActivity"));
        // One App whose MainActivity is on the ignore list and one that is tracked normally; with
        // no key, neither may start the session.
        App ignored = new App();
        NTracker.instance().getFormLifecycleTracker().setIgnoreViewNames(null);
        App tracked = new App();
        ignored.controller.pause().stop().destroy();
        tracked.controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(NTracker.instance().getSession().isStarted());
    }

    @Test
    public void deviceIdBytesBecomeHexDigits() {
        // Each byte becomes two lowercase digits with its leading zero kept: 0x00→00, 0x0f→0f,
        // 0x10→10, 0xff→ff.
        assertEquals("000f10ff", IOUtils.toHexString(new byte[] {0x00, 0x0f, 0x10, (byte) 0xff}));
    }

    @Test
    public void failedConnectKeepsTheBatchForTheNextFlush() throws Exception {
        // No server listens yet, so this flush fails and the batch has to stay in the pending
        // file.
        NTracker.instance().track("note").submit();
        NTracker.instance().flush(null);
        final File pending = new File(app.getFilesDir(), "nlogs/track_pending.csv");
        waitFor("the batch is kept", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() { return pending.exists(); }
        });

        collector = Collector.start(PORT, "nest-local-key");
        waitFor("the kept batch arrives", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                // The flush is repeated on every poll so that the kept batch is sent again once
                // the collector is up.
                NTracker.instance().flush(null);
                return TrackerState.has(collector.lines().toString(), "note");
            }
        });
    }

    @Test
    public void aPostThatFailsBeforeConnectingThrowsItsErrorAndFreesTheAdapter() throws Exception {
        HttpAdapter http = new HttpAdapter();
        http.setUrl("http://localhost:" + PORT + "/");
        http.setAuthKey("nest-local-key");
        http.setClientId("c1");
        try {
            // available() fails before any connection is made; the same IOException must reach the
            // caller, and afterwards the adapter must no longer report itself busy.
            http.post(new InputStream() {
                public int read() { return -1; }
                public int available() throws java.io.IOException { throw new java.io.IOException("gone"); }
            });
            fail();
        } catch (java.io.IOException e) {
            assertEquals("gone", e.getMessage());
        }
        assertFalse(http.isBusy());
    }

    private static boolean alive(String name) {
        // Threads are found by name among all live threads, because the queue does not expose its
        // worker or monitor.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name) && thread.isAlive()) return true;
        }
        return false;
    }

    @Test
    public void theUploadQueueOutlivesAFailedJobAndEndsWhenIdle() throws Exception {
        QTAsyncTask tasks = new QTAsyncTask("queue-test", 1);
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        // The first job throws; the second must still run, which shows that one failing job does
        // not end the queue.
        tasks.execute(new QTAsyncTask.Job() {
            public void run() { throw new IllegalStateException("broken"); }
        });
        tasks.execute(new QTAsyncTask.Job() {
            public void run() { ran.add("next"); }
        });
        waitFor("the next job runs", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() { return ran.size() == 1; }
        });
        // idle past its time to live, the worker and its monitor end
        waitFor("the threads end", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() { return !alive("queue-test") && !alive("queue-test-monitor"); }
        });
    }

    @Test
    public void aJobPastItsTimeoutIsLeftToItselfAndTheQueueGoesOn() throws Exception {
        QTAsyncTask tasks = new QTAsyncTask("timeout-test", 5);
        final List<Thread> workers = Collections.synchronizedList(new ArrayList<Thread>());
        // A job with a 100 timeout that keeps running for about 500 ms and swallows interrupts.
        tasks.execute(new QTAsyncTask.Job(100) {
            public void run() {
                workers.add(Thread.currentThread());
                // a job that ignores being interrupted
                for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; ) {
                    try { Thread.sleep(10); } catch (InterruptedException ignored) { }
                }
            }
        });
        tasks.execute(new QTAsyncTask.Job() {
            public void run() { workers.add(Thread.currentThread()); }
        });
        waitFor("the next job runs", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() { return workers.size() == 2; }
        });
        // The second job has to run on a different thread, so the queue did not wait for the stuck
        // job; the join then checks that the abandoned thread still finishes on its own.
        assertNotSame(workers.get(0), workers.get(1));
        workers.get(0).join(2000);
        assertFalse(workers.get(0).isAlive());
    }

    @Test
    public void policyIsStoredAndTheSessionTimerFlushesAndKeepsAlive() throws Exception {
        // The first POST gets 201 with a policy that sets keepalive to 300, and every later POST
        // gets 200 with no body.
        serve("{\"content\":[{\"keepalive\":300}]}", 201, 200);
        new App();
        waitFor("the policy is stored", new java.util.concurrent.Callable<Boolean>() {
            // The policy value is stored as the string form of a double, hence "300.0".
            public Boolean call() { return "300.0".equals(preferences().getString("policy.keepalive", null)); }
        });

        // an event that asks for no flush goes out with the timer's next tick
        NTracker.instance().track("note").submit();
        waitFor("the timer flushes", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() { return TrackerState.has(bodies.toString(), "note"); }
        });
        // the keepalive is due at the next tick
        Field tick = NSession.class.getDeclaredField("timeTick");
        tick.setAccessible(true);
        // 295 is five below the policy's 300.
        tick.setLong(NTracker.instance().getSession(), 295);
        waitFor("the timer keeps alive", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() { return TrackerState.has(bodies.toString(), "keepalive"); }
        });
    }

    @Test
    public void unauthorizedDisablesUploadsForGood() throws Exception {
        // The collector expects a different key, so it answers the flush with 401.
        collector = Collector.start(PORT, "another-key");
        NTracker.instance().track("note").submit();
        NTracker.instance().flush(null);
        waitFor("401 is remembered", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() { return preferences().getBoolean("APM_UNAUTHORIZED", false); }
        });
        collector.stop();

        // The restart shows that the 401 is remembered across processes: even with the right key,
        // nothing arrives within the second that follows.
        restart();
        collector = Collector.start(PORT, "nest-local-key");
        NTracker.instance().track("again").submit();
        NTracker.instance().flush(null);
        Thread.sleep(1000);
        assertTrue(collector.lines().isEmpty());
    }

    @Test
    public void otherStatusDisablesUploadsForTheProcessOnly() throws Exception {
        // The first POST gets 500 and every later one gets 200.
        serve("", 500, 200);
        NTracker.instance().track("note").submit();
        NTracker.instance().flush(null);
        waitFor("the post is answered", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() { return bodies.size() == 1; }
        });
        NTracker.instance().track("again").submit();
        NTracker.instance().flush(null);
        // Within this process the second flush must send nothing, and unlike a 401, the 500 must
        // not set the persisted flag.
        Thread.sleep(1000);
        assertEquals(1, bodies.size());
        assertFalse(preferences().getBoolean("APM_UNAUTHORIZED", false));

        restart();
        waitFor("a new process sends again", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                NTracker.instance().flush(null);
                // The first body is the one answered with 500, so only the later bodies are
                // searched for the new event.
                return TrackerState.has(bodies.subList(1, bodies.size()).toString(), "again");
            }
        });
    }
}
