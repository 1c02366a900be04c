/*
 * Exercises the tracker's push, broadcast, alarm, install-referrer and plugin paths under
 * Robolectric. Push tokens and messages are checked against the on-disk log, and boot and alarm
 * broadcasts against a local Collector that receives uploads. A lost session is checked through
 * the kill line written on the next start, and the Play Store referrer service through a shadowed
 * package manager and bind service. Receivers run on the main looper, so most tests idle it after
 * a broadcast or tracker creation before asserting, and each test ends by stopping the collector,
 * if one was started, and resetting the tracker's static state.
 */
package com.mirolio.appreneur;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.evsalia.nest.App;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.messaging.RemoteMessage;
import com.mirolio.appreneur.receiver.NBootReceiver;
import com.mirolio.appreneur.receiver.NSessionMonitorReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import collector.Collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushAndReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Collector collector;

    @After
    public void forget() throws Exception {
        // Only bootAndAlarmKeepAliveOrFlush starts a collector, so in the other tests the field
        // stays null.
        if (collector != null) collector.stop();
        TrackerState.reset();
    }

    @Test
    public void pushTokenIsRegisteredOnce() throws Exception {
        // The repeated token and the blank one must not add lines: exactly one push.token line,
        // carrying token-1 as escaped JSON, is expected.
        NTracker.instance().registerPushToken("token-1");
        NTracker.instance().registerPushToken("token-1");
        NTracker.instance().registerPushToken(" ");
        String stored = TrackerState.stored(app);
        assertEquals(1, TrackerState.count(stored, "push.token"));
        assertTrue(stored, stored.contains("push_token\\\":\\\"token-1"));
    }

    @Test
    public void trackersOwnPushMessagesAreTracked() throws Exception {
        Bundle own = new Bundle();
        // A Bundle whose gcm.data.tag equals the tracker's own tag is recognised; an empty Bundle
        // is not.
        own.putString("gcm.data.tag", NTracker.PUSH_TAG);
        assertTrue(NTracker.instance().checkTrackerSelfPushMessage(own));
        assertFalse(NTracker.instance().checkTrackerSelfPushMessage(new Bundle()));

        Bundle data = new Bundle();
        data.putString("tag", "https://tracker.example");
        assertTrue(NFirebaseCloudMessageTracker.checkTrackerSelfPushMessage(new RemoteMessage(data)));
        // Same tag in the data, but with gcm.n.e and gcm.n.tag set as well, this message is not
        // taken as the tracker's own.
        Bundle other = new Bundle();
        other.putString("gcm.n.e", "1");
        other.putString("gcm.n.tag", "news");
        other.putString("tag", "https://tracker.example");
        assertFalse(NFirebaseCloudMessageTracker.checkTrackerSelfPushMessage(new RemoteMessage(other)));
        // Two push.message lines are expected, one for each message recognised above.
        assertEquals(2, TrackerState.count(TrackerState.stored(app), "push.message"));

        // a plugin that handles the message itself takes it over
        new Recorder(NPlugin.RESULT_OK);
        // Still recognised, yet the count stays at two, so no further push.message line is
        // written.
        assertTrue(NFirebaseCloudMessageTracker.checkTrackerSelfPushMessage(new RemoteMessage(data)));
        assertEquals(2, TrackerState.count(TrackerState.stored(app), "push.message"));
    }

    @Test
    public void bootAndAlarmKeepAliveOrFlush() throws Exception {
        // Starts the local collector on a fixed port and key; the awaits below read what reaches
        // it.
        collector = Collector.start(18476, "nest-local-key");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        // The alarm already scheduled at this point must target NBootReceiver; it is kept so it
        // can be fired later.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(new ComponentName(app, NBootReceiver.class), shadowOf(alarm.operation).getSavedIntent().getComponent());

        // Idling the main looper runs the boot receiver, which must lead to a keepalive.bk line
        // reaching the collector.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        TrackerState.await(collector, "keepalive.bk");

        // Firing the saved alarm must bring this submitted note line to the collector.
        NTracker.instance().track("note").submit();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        TrackerState.await(collector, "note");
    }

    @Test
    public void killedSessionIsReportedOnce() throws Exception {
        // Starting the App opens a session whose id is kept to check against the kill line.
        new App();
        String killed = NTracker.instance().getSession().sessionId();
        // the process dies without stop; a new one starts
        TrackerState.reset();
        NTracker.create(app);

        // The same App.Alive broadcast is sent twice; the lost session must still give exactly one
        // kill line, and that line must carry the old session id.
        Intent alive = new Intent(app, NSessionMonitorReceiver.class).setAction("App.Alive");
        app.sendBroadcast(alive);
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(alive);
        shadowOf(Looper.getMainLooper()).idle();
        String stored = TrackerState.stored(app);
        assertEquals(1, TrackerState.count(stored, "kill"));
        for (String line : stored.split("\n")) {
            if (TrackerState.has(line, "kill")) assertTrue(line, line.contains("1:\"" + killed + "\""));
        }
    }

    @Test
    public void installReferrerIsReadOnceAndSent() throws Exception {
        // the Play Store's part
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        // A store package and its referrer service, declared with the bind action's intent filter,
        // let the tracker find and bind the service.
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Binding to the service yields this stub, whose answer is a Bundle with the referrer
        // string and the click and install-begin times.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=nest");
                details.putLong("referrer_click_timestamp_seconds", 11);
                details.putLong("install_begin_timestamp_seconds", 22);
                return details;
            }
        });

        // Two runs, each starting from reset state as a new process would, must read the referrer
        // into the default preferences yet send referrer.install only once, with click_ts 11 taken
        // from the stub.
        for (int run = 0; run < 2; run++) {
            TrackerState.reset();
            NTracker.create(app);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("utm_source=nest", NTracker.instance().getDefaultPreferences().getString("referrer", null));
        String stored = TrackerState.stored(app);
        assertEquals(1, TrackerState.count(stored, "referrer.install"));
        assertTrue(stored, stored.contains("referrer\\\":\\\"utm_source") && stored.contains("click_ts\\\":11"));
    }

    /**
     * Plugin that logs each event with its params, completes the callback at once and returns the
     * result given at construction; the tests only construct it and then read its events list.
     */
    static class Recorder extends NPlugin {
        final List<String> events = new ArrayList<String>();
        final Integer result;

        Recorder(Integer result) {
            super(RuntimeEnvironment.getApplication());
            this.result = result;
        }

        /**
         * Nothing to clear: the list belongs to each instance.
         */
        public void reset() {
        }

        public Object perform(String event, Object params, NPluginCallback callback) {
            events.add(event + " " + params);
            // The callback gets a null third argument before the result is returned.
            callback.complete(event, params, null);
            return result;
        }
    }

    @Test
    public void pluginsSeePageActionAndAppEventsInOrder() throws Exception {
        // Constructed before the App starts, so it is already there for the first page event.
        Recorder plugin = new Recorder(NPlugin.RESULT_UNDEFINED);
        App started = new App();
        // Idling for a second runs posted work, after which the page and app events must have
        // reached the plugin in the asserted order, followed by the action from the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NForm.find(started.activity).trackEvent("tap");
        assertEquals(Arrays.asList("event [page, Main]", "event [app, install]", "event [app, start]", "event [action, Main, tap]"),
                plugin.events);
    }
}
