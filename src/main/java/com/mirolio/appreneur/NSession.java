/*
 * Tracks one usage session: start stamps an id from the current time and begins a daemon Timer
 * through resume, pause cancels the timer and freezes the lifetime stopwatch, and stop ends
 * everything and clears the id. While active, each tick adds the interval to a keep-alive counter
 * and calls the tracker's keepAlive once the KeepAlive threshold is reached; every tick also calls
 * flush. Both calls go by reflection. A SessionStopDetector is updated on each transition and tick
 * so that, given SharedPreferences, the id and last-seen time are persisted.
 */
package com.mirolio.appreneur;

import android.content.SharedPreferences;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

// 사용자의 서비스 이용 세션을 관리한다.
public class NSession {

    protected static final int TIMER_INTERVAL = 5;

    private volatile boolean started = false; // start, end function
    private volatile boolean active = false; //in main thread >> Acitivty,Fragment life
    private String sessionId;
    private volatile int timeInterval = TIMER_INTERVAL; // 5 sec

    /**
     * The tracker is used only as the target of the reflective keepAlive and flush calls, so its
     * own class must declare those methods with one NForm parameter.
     */
    NSession(Object tracker) {
        this.tracker = tracker;
    }

    /**
     * Replaces the default detector, which has no preferences and persists nothing; it must be set
     * before start for the new id to be written.
     */
    protected void setSessionStopDetector(SessionStopDetector sessionStopDetector) {
        this.sessionStopDetector = sessionStopDetector;
    }

    @Override
    public String toString() {
        return sessionId == null ? "<NULL>" : sessionId;
    }

    public String sessionId() {
        return sessionId;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isActive() {
        return active;
    }

    protected NForm getCurrentForm() {
        return currentForm;
    }

    protected void setCurrentForm(NForm currentForm) {
        this.currentForm = currentForm;
    }

    private NForm currentForm;

    private Timer timer;
    private Object tracker;
    private volatile long timeTick = 0;

    /**
     * tick() returns a fixed 300, so the keep-alive fires after 300 seconds of active time; with
     * the default 5-second interval that is every 60 timer ticks.
     */
    static class KeepAlive {
        private long tick = 5;

        public void update() {
            if (tick < 3600) tick += 5;
            else tick = 300;
        }

        public long tick() {
            return 300;
        }
    }

    private KeepAlive keepAlive = new KeepAlive();
    private boolean useKeepAlive = true;

    /**
     * A call while started is ignored, and the id is the start time in milliseconds as text.
     * resume runs before the detector is started, so its detector update records nothing; the
     * start and update calls below write the new id.
     */
    protected void start(int interval) {
        if(started) return;
        lifeTime.reset(true);
        sessionId = "" + System.currentTimeMillis();
        timeInterval = interval;
        resume();
        started = true;

        sessionStopDetector.start(sessionId);
        sessionStopDetector.update();
    }

    /**
     * Works without a prior start because a null timer is skipped; clearing the id makes toString
     * return "<NULL>", and the detector removes its persisted keys.
     */
    protected void stop() {
        if (timer != null)
            timer.cancel();

        lifeTime.stop();

        timer = null;
        started = false;
        active = false;
        sessionId = null; //clear session id

        sessionStopDetector.stop();
    }

    /**
     * The timer is built only when none exists, so repeated resumes do not schedule twice; the
     * first tick comes one full interval later and then repeats at a fixed rate.
     */
    protected void resume() {
        active = true;
        lifeTime.resume();

        sessionStopDetector.update();
        if (timer == null) {
            timer = new Timer(true);
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (active && useKeepAlive) {
                        timeTick += timeInterval;
                        if (timeTick >= keepAlive.tick()) {
                            timeTick = 0;
                            trigger("keepAlive", null);
                            keepAlive.update();
                        }
                    }
                    trigger("flush", null);

                    sessionStopDetector.update();
                }

            }, timeInterval * 1000, timeInterval * 1000);
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, so it is dropped for resume to rebuild; timeTick is
     * kept, so keep-alive counting continues where it stopped.
     */
    protected void pause() {
        active = false;
        lifeTime.pause();

        if (timer != null){
            timer.cancel();
        }
        timer = null;

        sessionStopDetector.update();
    }

    // 세션 유지 시간 확인
    private NStopWatch lifeTime = new NStopWatch(false);
    private SessionStopDetector sessionStopDetector = new SessionStopDetector(null);

    /**
     * Whole seconds of active time; the long division happens before rounding, so 2999 ms gives 2.
     */
    public long elapsed() {
        return Math.round(lifeTime.elapsed() / 1000);
    }

    static class SessionStopDetector {

        public SessionStopDetector(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        private long timestamp = 0;
        private String sessionId;

        private AtomicInteger state = new AtomicInteger(0);
        private SharedPreferences preferences;

        private void start(String sessionId) {
            state.set(1);
            this.sessionId = sessionId;
            update();   // to insure init timestamp
        }

        private void stop() {
            reset();
            state.set(0);
        }

        private void update() {
            if (state.get() == 1) {
                timestamp = NLog.currentUnixTime();

                if (preferences != null) {
                    SharedPreferences.Editor prefs = preferences.edit();
                    prefs.putString("session.id", this.sessionId);
                    prefs.putLong("session.ts", this.timestamp);
                    prefs.apply();
                }
            }
        }

        /**
         * Loads any previously persisted id and timestamp into this object and returns true when
         * an id key exists; a missing timestamp reads as -1.
         */
        public boolean check() {
            if (preferences.contains("session.id")) {
                sessionId = preferences.getString("session.id", null);
                timestamp = preferences.getLong("session.ts", -1);
                return true;
            }

            return false;
        }

        public String sessionId() {
            return this.sessionId;
        }

        public long timestamp() {
            return this.timestamp;
        }

        public void reset() {
            if (preferences == null) return;
            SharedPreferences.Editor prefs = preferences.edit();
            prefs.remove("session.id");
            prefs.remove("session.ts");
            prefs.apply();
        }

    }

    protected void onActivityCreated(NForm form) {
        setCurrentForm(form);
    }

    protected void onActivityDestroyed(NForm form) {
    }

    protected void onActivityResumed(NForm form) {
        setCurrentForm(form);
    }

    //for keepAlive time
    protected void clearKeepAliveTick() {
        timeTick = 0;
    }

    /**
     * A null policy or any positive value enables keep-alive; zero or a negative value disables
     * it.
     */
    protected void setPolicyKeepAlive(Double d) {
        useKeepAlive = (d==null || 0.0 < d);
    }

    /**
     * The method is looked up on the tracker's own class by the event name with one NForm
     * parameter; any failure, including a missing method, is printed and swallowed so the timer
     * thread keeps running.
     */
    private void trigger(String event, NForm form) {
        try {
            Method m = tracker.getClass().getDeclaredMethod(event, NForm.class);
            m.invoke(this.tracker, form);
        } catch (Throwable e) { e.printStackTrace(); }
    }

}
