/*
 * Checks, under Robolectric, that tracker calls made through a screen's form and through the
 * static error tracker end up as lines in the on-disk log that TrackerState.stored reads back. It
 * also checks that a screen drops events past a burst limit until its time span ends, and that the
 * tracker's crash handler writes its report before handing the exception on. Each test builds its
 * own App and checks the stored text by substring and by per-type counts, so the assertions depend
 * on the exact line format, including the escaped quotes of nested JSON.
 */
package com.mirolio.appreneur;

import com.evsalia.nest.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * Clears the tracker singleton, the form maps and the default exception handler, so the next
     * test's App creates a fresh tracker instead of reusing this one.
     */
    @After
    public void forget() throws Exception {
        TrackerState.reset();
    }

    @Test
    public void eventsOnAScreenAreWritten() throws Exception {
        App app = new App();
        NForm main = NForm.find(app.activity);
        main.trackEvent("tap");
        main.trackPurchase("gem", 2, 9.5);
        main.trackPayment("card", 1, 3.0);
        // This call and the Facebook object below produce the two user lines counted further down.
        main.trackAccount("u1", "Ann", null, "F", 1990);
        main.trackAccountForFacebookJSONObject(new JSONObject("{\"id\":\"42\",\"name\":\"Bo\",\"birthday\":\"01/02/1991\",\"gender\":\"male\"}"));
        main.trackError("oops");
        main.trackUncaughtError("boom");
        main.trackAdImpression();
        main.trackAdClick();
        // The three static calls add to the screen's own: two more error lines and one more
        // uncaught one, giving the counts of three and two checked below.
        NErrorTracker.trackError("save", new IllegalStateException("disk"));
        NErrorTracker.trackError("load", "missing");
        NErrorTracker.trackCrash(new RuntimeException("fatal"));

        String stored = TrackerState.stored(app.activity);
        for (String type : new String[] {"action", "purchase", "payment", "ad.impression", "ad.click"}) {
            assertTrue(type, TrackerState.has(stored, type));
        }
        assertTrue(stored, stored.contains("14:\"tap\"") && stored.contains("18:\"gem\"") && stored.contains("18:\"card\""));
        assertEquals(2, TrackerState.count(stored, "user"));
        assertTrue(stored, stored.contains("15:\"u1\"") && stored.contains("15:\"42\""));
        // The Facebook fields are stored as escaped JSON inside the line: gender male is kept as
        // fb_gender and also mapped to M, and the birthday 01/02/1991 yields yearOfBirth 1991.
        assertTrue(stored, stored.contains("fb_gender\\\":\\\"male") && stored.contains("\\\"gender\\\":\\\"M") && stored.contains("yearOfBirth\\\":1991"));
        assertEquals(3, TrackerState.count(stored, "error"));
        assertTrue(stored, stored.contains("16:\"oops\"") && stored.contains("14:\"save\"") && stored.contains("disk"));
        assertEquals(2, TrackerState.count(stored, "error.uncaught"));
        assertTrue(stored, stored.contains("16:\"boom\"") && stored.contains("fatal"));
    }

    @Test
    public void aScreenIsThrottledWithinItsTimeSpanOnly() throws Exception {
        App app = new App();
        NForm main = NForm.find(app.activity);
        // Twelve events in one burst: burst10, the eleventh, must be stored and burst11, the
        // twelfth, dropped.
        for (int i = 0; i < 12; i++) {
            main.trackEvent("burst" + i);
        }
        String stored = TrackerState.stored(app.activity);
        assertTrue(stored.contains("14:\"burst10\""));
        assertFalse(stored.contains("14:\"burst11\""));

        // After more than a second the span has passed, so a purchase and an event on the same
        // screen are both accepted again.
        Thread.sleep(1100);
        main.trackPurchase("later", 1, 1.0);
        main.trackEvent("later");
        stored = TrackerState.stored(app.activity);
        assertTrue(stored, stored.contains("18:\"later\"") && stored.contains("14:\"later\""));
    }

    @Test
    public void uncaughtExceptionIsReportedBeforeThePreviousHandlerRuns() throws Exception {
        final List<String> seenByPrevious = new ArrayList<String>();
        // Clears any handler left by an earlier tracker, so the handler set next is the one in
        // place when the tracker is created.
        TrackerState.reset();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    seenByPrevious.add(TrackerState.stored(RuntimeEnvironment.getApplication()));
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        // Creating the tracker replaces the default handler; the call below goes to that one,
        // which must store an error.uncaught line holding the message before the earlier handler
        // reads the log.
        NTracker.create(RuntimeEnvironment.getApplication());
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crashed"));
        assertEquals(1, seenByPrevious.size());
        assertTrue(seenByPrevious.get(0), TrackerState.has(seenByPrevious.get(0), "error.uncaught") && seenByPrevious.get(0).contains("crashed"));
    }
}
