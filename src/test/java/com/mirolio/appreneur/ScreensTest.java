/*
 * Checks that screens of several kinds produce page lifecycle lines at the local collector:
 * activities, web pages reported by the page script, dialogs and support fragments. A collector is
 * started before and stopped after every test, and the helpers poll its received lines for an
 * event type together with a page name. Page names appear JSON-escaped in the lines, hence the \\/
 * in web page paths. Tests drive lifecycles through Robolectric controllers or by feeding JSON
 * messages straight into the WebView's JavaScript interface, then wait for the expected lines
 * rather than asserting at once.
 */
package com.mirolio.appreneur;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evsalia.nest.App;
import com.evsalia.nest.plugins.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import collector.Collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Collector collector;

    @Before
    public void collect() throws Exception {
        collector = Collector.start(18476, "nest-local-key");
    }

    @After
    public void stop() throws Exception {
        // Stops this test's collector, then resets the tracker's static state for the next test.
        collector.stop();
        TrackerState.reset();
    }

    /**
     * Matches the page as written in the line, quoted after its key, so the name passed in must
     * already be escaped as in JSON.
     */
    private void await(String type, String page) throws InterruptedException {
        TrackerState.await(collector, type, "8:\"" + page + "\"");
    }

    /** Waits up to ten seconds for n lines of that type for that page, and returns how many came. */
    private int awaitCount(String type, String page, int n) throws InterruptedException {
        // Each pass recounts all lines received so far and stops once n are seen; the result can
        // exceed n when more arrived before that pass, e.g. three matching lines with n of 2
        // return 3, which the equality asserts catch.
        int count = 0;
        for (int i = 0; i < 100 && count < n; i++, Thread.sleep(100)) {
            count = 0;
            for (String line : collector.lines()) {
                if (TrackerState.has(line, type) && line.contains("8:\"" + page + "\"")) count++;
            }
        }
        return count;
    }

    @Test
    public void activitiesAreTrackedAutomatically() throws Exception {
        App app = new App();
        await("page", "Main");

        // the browser opens over the app, then the user comes back
        app.controller.pause();
        // Opening the browser over the paused main screen must give page.pause for Main and a page
        // line for WebView.
        ActivityController<WebViewActivity> browser = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("URL", "https://example.org/")).setup();
        await("page.pause", "Main");
        await("page", "WebView");
        // Returning: the browser pauses, Main resumes and the browser is torn down, giving
        // page.resume for Main and page.pause for WebView.
        browser.pause();
        app.controller.resume();
        browser.stop().destroy();
        await("page.resume", "Main");
        await("page.pause", "WebView");

        app.controller.pause().stop().destroy();
        // Idling lets work posted after destroy run, after which a stop line must reach the
        // collector.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TrackerState.await(collector, "stop");
    }

    @Test
    public void customTrackerFollowsTheCurrentWebPage() throws Exception {
        // Set before the App, so its activity gets no form of its own and pages come from the web
        // tracker, as the null find below asserts.
        NTracker.instance().setWebViewApp(true);
        App app = new App();
        // Registers the JavaScript interface that webTracker fetches.
        new NWebViewTracker(app.web, app.activity, null);
        webTracker(app.web).message("{\"object\":\"pageLoad\",\"uri\":\"file:///android_asset/app/index.html\",\"referrer\":\"\",\"iframe\":0}");
        await("page", "\\/app\\/index.html");
        assertTrue(NForm.find(app.activity) == null);

        // Destroying the activity must end the current web page with page.pause.
        app.controller.pause().stop().destroy();
        await("page.pause", "\\/app\\/index.html");
    }

    @Test
    public void goingBackUnderAParentFormEndsTheLaterPages() throws Exception {
        App app = new App();
        new NWebViewTracker(app.web, app.activity, null);
        NWebViewTracker.JSIF page = webTracker(app.web);
        // Loads index, cart and pay, then index again with no referrer and cart once more; cart
        // must be tracked as a page on each of its two loads.
        String index = "file:///android_asset/app/index.html", cart = "file:///android_asset/app/cart.html";
        page.message("{\"object\":\"pageLoad\",\"uri\":\"" + index + "\",\"referrer\":\"\",\"iframe\":0}");
        page.message("{\"object\":\"pageLoad\",\"uri\":\"" + cart + "\",\"referrer\":\"" + index + "\",\"iframe\":0}");
        page.message("{\"object\":\"pageLoad\",\"uri\":\"file:///android_asset/app/pay.html\",\"referrer\":\"" + cart + "\",\"iframe\":0}");
        page.message("{\"object\":\"pageLoad\",\"uri\":\"" + index + "\",\"referrer\":\"\",\"iframe\":0}");
        page.message("{\"object\":\"pageLoad\",\"uri\":\"" + cart + "\",\"referrer\":\"" + index + "\",\"iframe\":0}");
        // Waiting for two and getting exactly two also rules out a third cart page that arrived by
        // then.
        assertEquals(2, awaitCount("page", "\\/app\\/cart.html", 2));
    }

    /**
     * Fetches the object the tracker registered with the shadowed WebView under __NWebTracker, so
     * tests can send messages as the page script would.
     */
    private static NWebViewTracker.JSIF webTracker(WebView web) {
        return (NWebViewTracker.JSIF) shadowOf(web).getJavascriptInterface("__NWebTracker");
    }

    @Test
    public void webPagesAreTrackedFromTheirMessages() throws Exception {
        App app = new App();
        NWebViewTracker tracker = new NWebViewTracker(app.web, app.activity, null);
        NWebViewTracker.JSIF page = webTracker(app.web);
        // Page a loads, an action is tracked on it, b opens from a and unloads, then a loads
        // again; stopping the tracker after idling must end a with page.destroy.
        page.message("{\"object\":\"pageLoad\",\"uri\":\"file:///a.html\",\"referrer\":\"\",\"iframe\":0}");
        page.message("{\"object\":\"trackEvent\",\"uri\":\"file:///a.html\",\"referrer\":\"\",\"iframe\":0,\"eventId\":\"tap\"}");
        page.message("{\"object\":\"pageLoad\",\"uri\":\"file:///b.html\",\"referrer\":\"file:///a.html\",\"iframe\":0}");
        page.message("{\"object\":\"pageUnload\",\"uri\":\"file:///b.html\",\"referrer\":\"file:///a.html\",\"iframe\":0}");
        page.message("{\"object\":\"pageLoad\",\"uri\":\"file:///a.html\",\"referrer\":\"\",\"iframe\":0}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        tracker.stop();

        // Expected: a's page and action, a paused by b, b's page, a resumed on return, b paused,
        // and a destroyed by stop.
        await("page", "\\/a.html");
        await("action", "\\/a.html");
        await("page.pause", "\\/a.html");
        await("page", "\\/b.html");
        await("page.resume", "\\/a.html");
        await("page.pause", "\\/b.html");
        await("page.destroy", "\\/a.html");
    }

    @Test
    public void dialogsAreTracked() throws Exception {
        App app = new App();
        // The Main screen's form creates the dialog; starting and destroying it must give page and
        // page.destroy lines named Confirm.
        NDialog dialog = NForm.find(app.activity).dialog("Confirm");
        dialog.start();
        dialog.destroy();
        await("page", "Confirm");
        await("page.destroy", "Confirm");
    }

    public static class PageFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Hands the fragment and its saved state to the tracker so that its callbacks are
            // followed.
            NFragment.create(this, savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A bare View is enough for the fragment to be shown.
            return new View(inflater.getContext());
        }
    }

    public static class SupportHostActivity extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Adds the fragment on first creation only; after a recreate the fragment manager
            // restores it, and adding it again would make a second one. commitNow adds it before
            // onCreate returns.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PageFragment(), "page").commitNow();
            }
        }
    }

    @Test
    public void supportFragmentsAreTrackedThroughTheirCallbacks() throws Exception {
        ActivityController<SupportHostActivity> host = Robolectric.buildActivity(SupportHostActivity.class).setup();
        await("page", "SupportHost");
        await("page", "PageFragment");
        // Fragment pages carry a fragment flag of 1, seen escaped in the line text.
        assertTrue(collector.lines().toString().contains("fragment\\\":1"));
        host.pause();
        await("page.pause", "PageFragment");
    }

    @Test
    public void aFragmentIsStillTrackedAfterARotation() throws Exception {
        ActivityController<SupportHostActivity> host = Robolectric.buildActivity(SupportHostActivity.class).setup();
        await("page", "PageFragment");
        // Recreating the activity, as on a rotation, must give exactly one page.resume for the
        // restored fragment.
        host.recreate();
        assertEquals(1, awaitCount("page.resume", "PageFragment", 1));

        // the app goes to the background and comes back
        host.pause().stop();
        // Trims memory with UI_HIDDEN after stop, as when the app goes to the background, before
        // restarting; the return must add a second page.resume.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        host.start().resume();
        assertEquals(2, awaitCount("page.resume", "PageFragment", 2));
    }
}
