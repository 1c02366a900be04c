/*
 * Collects analytics events into a local database file and uploads them over HTTP from one
 * process-wide instance. create() loads a JSON config asset, sets up persistent client and install
 * identifiers in SharedPreferences, configures the HttpAdapter, and once per process installs a
 * crash hook, lifecycle callbacks and a repeating alarm. Activity callbacks drive session start,
 * pause, resume and stop. Each event goes through an NLog.Builder whose onSubmit stamps location,
 * version and session id, appends to the database and may schedule an asynchronous flush. Flushes
 * skip when offline or busy and turn uploads off on HTTP error statuses; registered plugins get
 * "event" calls after start.
 */
package com.mirolio.appreneur;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mirolio.appreneur.receiver.NBootReceiver;
import com.mirolio.appreneur.receiver.NSessionMonitorReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reached through instance(). create() must run first, because most methods read the context,
 * database and preferences that setupDefault assigns.
 */
public final class NTracker {
    private static final String PRODUCT = "appreneur";
    private static final String SDK_VERSION = "1.0108210721";
    private static final String SDK_RELEASE_VERSION = "1.1.8";
    /**
     * Compared with the "gcm.data.tag" extra in checkTrackerSelfPushMessage to recognise pushes
     * that carry this tag.
     */
    protected static final String PUSH_TAG = "https://push.example";

    /**
     * Upload endpoint used unless the config asset supplies a "url" key.
     */
    private static final String DEFAULT_URL = "https://collector.example/console/client/collect/v1.4/";

    /**
     * Preference key written true after a 401 response; setupDefault reads it, so later launches
     * start with uploads disabled.
     */
    private static final String APM_UNAUTHORIZED = "APM_UNAUTHORIZED";

    private Context context;
    private NSession session;
    private NDatabaseFile database;
    /**
     * Parsed config asset. While null, getConfigurationAsBool returns the caller's default for
     * every key.
     */
    private Map<?, ?> configuration;
    /**
     * Built lazily by getFormLifecycleTracker and set back to null in start(), so the next
     * lifecycle call rebuilds it from the current flags.
     */
    private NFormLifecycleTracker formLifecycleTracker;
    private String version;
    /**
     * Set when a clientId or instId had to be generated; controls the install-only params of the
     * start event and the plugin "install" event.
     */
    private volatile boolean isNewClient = false;
    /**
     * When true, flush jobs return before uploading; post() still appends events to the database.
     */
    private volatile boolean disabled = false;
    private String url = DEFAULT_URL;
    private String authKey;

    /**
     * isTrackEnabled() returns its negation, and every onSubmit drops the event while it is true.
     */
    private volatile boolean stopTrackAll = false;
    /**
     * When false, the network checks report no network unless Wi-Fi is connected.
     */
    private volatile boolean useCarrierDataNetwork = true;
    private volatile boolean useUncaughtException = true;

    private volatile boolean autoTrackForm = true;

    private volatile boolean webViewApp = false;

    private SharedPreferences preferences;
    private String clientId;
    private String instId;

    /**
     * Interval passed to session.start() in start().
     */
    private int timeInterval = NSession.TIMER_INTERVAL;
    private HttpAdapter httpAdapter = new HttpAdapter();
    private volatile boolean setupFinished = false;
    /**
     * Set by background memory trims and screen-off, cleared by the next onActivityResumed, which
     * then may submit app.resume.
     */
    private AtomicBoolean inBackground = new AtomicBoolean(false);
    private static NTracker __instance = null;
    private volatile Double latitude;
    private volatile Double longitude;
    /**
     * Static and created lazily on the first runAsync call.
     */
    private static QTAsyncTask THREAD_POOL_EXECUTOR;
    /**
     * Read from the "ignoreActivities" config list and handed to the form tracker only when that
     * tracker is created.
     */
    private List<String> ignoreViewNames;

    private NTracker() {
        formLifecycleTracker = null;
    }
    public void setStopTrackAll(boolean stopTrackAll) {
        this.stopTrackAll = stopTrackAll;
    }
    public boolean isStopTrackAll() {
        return this.stopTrackAll;
    }
    public void setUseCarrierDataNetwork(boolean useCarrierDataNetwork) {
        this.useCarrierDataNetwork = useCarrierDataNetwork;
    }
    public void setUseUncaughtException(boolean useUncaughtException) {
        this.useUncaughtException = useUncaughtException;
    }
    public void setAutoTrackForm(boolean autoTrackForm) {
        this.autoTrackForm = autoTrackForm;
    }
    /**
     * Boxed into the volatile Double fields that post() copies onto every log; both stay null
     * until this is called.
     */
    public void setLatitudeLongitude(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
    protected void setUrl(String url) {
        this.url = url;
    }
    protected void setWebViewApp(boolean webViewApp) {
        this.webViewApp = webViewApp;
    }
    protected void setIgnoreViewNames(List<String> ignoreViewNames) {
        this.ignoreViewNames = ignoreViewNames;
    }
    protected NSession getSession() {
        return session;
    }
    /**
     * Unlike getSession, never returns null; it creates a session but does not start it.
     */
    protected NSession getSafeSession() {
        if (session == null) {
            session = new NSession(this);
        }
        return session;
    }
    public String getAuthKey() {
        return authKey;
    }
    public String getClientId() {
        return clientId;
    }
    private void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
    /**
     * Lazily builds the singleton, with a second null check inside the class lock so two racing
     * first callers still end up with one instance.
     */
    public static NTracker instance() {
        if(__instance == null) {
            synchronized(NTracker.class) {
                if(__instance == null) {
                    __instance = new NTracker();
                }
            }
        }
        return __instance;
    }
    /**
     * setupDefault must come before trackInstallReferrer, which reads the preferences it assigns.
     * Repeated calls reload config and identifiers, while hooks, callbacks and the alarm are
     * installed only once because setupDefault checks setupFinished.
     */
    public static NTracker create(Application application) {
        Debug.println("create(%s SDK_RELEASE_VERSION : %s, (%s)", PRODUCT, SDK_RELEASE_VERSION, "2021-07-21 15:01:27");
        Debug.mode(application);
        NTracker instance = instance();
        instance.setupDefault(application);
        instance.trackInstallReferrer();
        return instance;
    }
    /**
     * Schedules a repeating broadcast to NBootReceiver unless one is already registered. The
     * period comes from the receiver's "period" metadata in minutes, with 1 when that key is
     * missing. If getReceiverInfo returns null, no alarm is set. If the lookup throws, the
     * exception is swallowed and the default period is kept.
     */
    static void setAlarm(Context context) {
        try {
            Intent intent = new Intent(context, NBootReceiver.class);
            intent.setAction("NTracker.Alarm");
            // FLAG_NO_CREATE returns an existing matching PendingIntent or null, so this probe
            // keeps repeated calls from re-registering the alarm.
            boolean alarmUp = (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null);
            if (!alarmUp) {
                long period = 1000 * 60 * 60 * 24 * 5;
                try {
                    ComponentName receiver = new ComponentName(context, NBootReceiver.class);
                    PackageManager pm = context.getPackageManager();
                    ActivityInfo info = pm.getReceiverInfo(receiver, PackageManager.GET_META_DATA);
                    if (info != null) {
                        Bundle bundle = info.metaData;
                        if (bundle != null) {
                            int minutes = bundle.getInt("period", 1);
                            // Minutes to milliseconds; for example period 30 gives 1000 * 60 * 30
                            // = 1,800,000 ms.
                            period = (long) (1000) * 60 * minutes;
                            Debug.println("AlarmManager period : %d,  minutes : %d", period, minutes);
                        }
                    } else {
                        Debug.println("setAlarm -> disabled");
                        return;
                    }
                } catch (Exception ex) {

                }
                PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Elapsed-realtime clock with wakeup, first fire one minute from now, then every
                // period.
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * 60, period, pending);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Registers a broadcast to NSessionMonitorReceiver that repeats every minute, starting one
     * minute from now. It is called from start(), and the same FLAG_NO_CREATE probe keeps it to
     * one registration.
     */
    static void setAlarmForSessionStop(Context context) {
        try {
            Intent intent = new Intent(context, NSessionMonitorReceiver.class);
            intent.setAction("App.Alive");
            boolean alarmUp = (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null);
            if(!alarmUp) {
                PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * 60, 1000 * 60, pending);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Reads the "<PRODUCT>.config" asset as JSON into a Map and caches it in the configuration
     * field. A missing asset throws IOException to the caller; setupDefault catches it. The stream
     * is closed on every path.
     */
    Map<?, ?> getConfiguration() throws IOException {
        InputStream inputStream = null;
        AssetManager am = context.getAssets();
        try {
            inputStream = am.open(String.format(Locale.US, "%s.config", PRODUCT));
            InputStreamReader reader = new InputStreamReader(inputStream);
            Gson gson = new GsonBuilder().create();
            return (configuration = gson.fromJson(reader, Map.class));
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    boolean inBackground() {
        return inBackground.get();
    }
    protected static Boolean isTrackEnabled() {
        return !instance().isStopTrackAll();
    }
    /**
     * Reads a per-feature flag from the config, defaulting to true when the key is absent or no
     * config was loaded.
     */
    protected static Boolean isTrackEnabled(String key) {
        return instance().getConfigurationAsBool(key, true);
    }
    /**
     * The stored value must be a JSON boolean; any other type makes the cast throw
     * ClassCastException to the caller.
     */
    protected Boolean getConfigurationAsBool(String name, Boolean defaultValue) {
        if (configuration != null) {
            Boolean value;
            if ((value = (Boolean) configuration.get(name)) != null) {
                return value;
            }
        }
        return defaultValue;
    }
    /**
     * Returns the toString of each non-null element when the key holds a JSON array. It returns
     * null when the key is missing, is not a list, or reading it throws.
     */
    protected List<String> getConfigurationAsStringList(String name) {
        try {
            if (configuration != null) {
                Object value;
                if ((value = configuration.get(name)) != null && (value instanceof List)) {
                    List<String> stringList = new ArrayList<String>();
                    for (Object v : ((List<?>) value)) {
                        if (v != null) {
                            stringList.add(v.toString());
                        }
                    }
                    return stringList;
                }
            }
        } catch (Throwable ignore) {
        }
        return null;
    }
    /**
     * Assigns context, database, config-driven flags, identifiers and HttpAdapter settings on
     * every call. The part after the setupFinished check runs only once per process.
     */
    private void setupDefault(Application context) {
        String temporaryUrl;
        this.context = context;
        // Created once and reused across repeated create() calls.
        if(database == null) {
            database = new NDatabaseFile(context);
        }
        try {
            Map<?, ?> configuration;
            if((configuration = getConfiguration()) != null) {
                // clientKey becomes authKey. Without it, start() returns early and no session or
                // events follow.
                authKey = (String) configuration.get("clientKey");
                if((temporaryUrl = (String) configuration.get("url")) != null) {
                    setUrl(temporaryUrl);
                }
                setStopTrackAll(getConfigurationAsBool("stopTrackAll", false));
                setAutoTrackForm(getConfigurationAsBool("autoTrackForm", true));
                setUseUncaughtException(getConfigurationAsBool("useUncaughtException", true));
                setUseCarrierDataNetwork(getConfigurationAsBool("useCarrierDataNetwork", true));
                setWebViewApp(getConfigurationAsBool("webViewApp", false));
                setIgnoreViewNames(getConfigurationAsStringList("ignoreActivities"));
                // Builds the form tracker now, so it must follow the setters above that it reads:
                // autoTrackForm, webViewApp and ignoreViewNames.
                getFormLifecycleTracker();
            }
        } catch(Exception e) {
            Debug.e("Critical : %s.config format (SDK_RELEASE_VERSION : %s)", PRODUCT, SDK_RELEASE_VERSION);
            e.printStackTrace();
        }
        preferences = getDefaultPreferences();
        clientId = preferences.getString("clientId", null);
        instId = preferences.getString("instId", null);
        String model = preferences.getString("model", null);
        // A stored model that differs from Build.MODEL, including none on first run, discards the
        // clientId and resets the database. A preferences file restored onto another device
        // therefore gets a new id and an empty queue.
        if (!Build.MODEL.equals(model)) {
            clientId = null;
            database.reset();
        }
        if(clientId == null) {
            clientId = IOUtils.getSystemId(context);
            SharedPreferences.Editor prefEdit = preferences.edit();
            prefEdit.putString("clientId", clientId);
            prefEdit.putString("model", Build.MODEL);
            prefEdit.apply();
            isNewClient = true;
        }
        if(instId == null) {
            // instId is the install time in epoch milliseconds, generated once and persisted.
            instId = String.valueOf(System.currentTimeMillis());
            SharedPreferences.Editor prefEdit = preferences.edit();
            prefEdit.putString("instId", instId);
            prefEdit.apply();
            isNewClient = true;
        }
        // Restores the persisted 401 ban, so this process never uploads.
        if(preferences.getBoolean(APM_UNAUTHORIZED, false)) {
            setDisabled(true);
        }
        httpAdapter.setAuthKey(authKey);
        httpAdapter.setClientId(clientId);
        httpAdapter.setSdkVersion(SDK_VERSION);
        httpAdapter.setInstId(instId);
        httpAdapter.setUrl(url);
        // Seven semicolon-separated fields: platform, OS release, model, CPU arch, "Tablet" or
        // empty, locale, and a final empty field. For example
        // "Android;12;ModelA;arm64-v8a;;en_US;" for a phone.
        httpAdapter.setDevice(String.format(Locale.US, "%s;%s;%s;%s;%s;%s;%s", "Android"
                , Build.VERSION.RELEASE
                , Build.MODEL
                , System.getProperty("os.arch")
                , IOUtils.isTablet(context) ? "Tablet" : ""
                , Locale.getDefault().toString()
                , ""
        ));
        // Server policies are persisted as "policy.<name>", or removed when the value is null.
        // "keepalive" is also parsed as a double and applied to a live session; start() reads it
        // back for later sessions.
        httpAdapter.setNewPolicyCallback(new HttpAdapter.NewPolicyCallback() {
            @Override
            public void onNewPolicy(String name, String value) {
                if ("keepalive".equals(name)) {
                    Double timeout = Double.parseDouble(value);
                    if (session != null) {
                        session.setPolicyKeepAlive(timeout);
                    }
                }
                SharedPreferences.Editor prefEdit = preferences.edit();
                if (value != null) {
                    prefEdit.putString("policy." + name, value);
                } else {
                    prefEdit.remove("policy." + name);
                }
                prefEdit.apply();
            }
        });
        version = IOUtils.getApplicationVersion(context);
        // Everything below runs once per process; later create() calls stop here.
        if (setupFinished) {
            return;
        }
        if (useUncaughtException) {
            // The previous default handler is kept and called after tracking, so the platform's
            // normal crash handling still runs.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                // The throttle's validate/call pair limits how many crash events are submitted.
                // The previous handler runs either way.
                NThrottleValve throttleValve = new NThrottleValve(1000, 3);
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    if(throttleValve.validate()) {
                        throttleValve.call();
                        // _track schedules a flush right after writing, rather than waiting for
                        // the size threshold.
                        _track("error.uncaught", true).exception(ex).submit();
                    }
                    previousHandler.uncaughtException(thread, ex);
                }
            });
        }
        monitorApplicationLifeCycle(context);
        setAlarm(context);
        setupFinished = true;
    }
    /**
     * Lazily opens a private preferences file named "__" + PRODUCT + package name; context must
     * already be set.
     */
    SharedPreferences getDefaultPreferences() {
        if (preferences == null) {
            preferences = context.getSharedPreferences("__" + PRODUCT + context.getPackageName(), Context.MODE_PRIVATE);
        }
        return preferences;
    }
    /**
     * Uses the automatic tracker only when autoTrackForm is on and webViewApp is off; otherwise it
     * uses the shared custom-tracker instance.
     */
    protected NFormLifecycleTracker getFormLifecycleTracker() {
        if(formLifecycleTracker == null) {
            if (autoTrackForm && !webViewApp) {
                formLifecycleTracker = new NFormLifecycleAutoTracker();
            } else {
                formLifecycleTracker = NFormLifecycleCustomTracker.instance();
            }
            formLifecycleTracker.setIgnoreViewNames(ignoreViewNames);
        }
        return formLifecycleTracker;
    }
    public static void verbose(boolean verbose) {
        Debug.verbose(verbose);
    }
    /**
     * Called on every onActivityCreated. It is a no-op without authKey or when the session is
     * already started, so only the first activity of a session runs the steps below.
     */
    protected void start() {
        if(authKey == null) {
            Debug.println("start (clientKey -> null), %s SDK_RELEASE_VERSION : %s", PRODUCT, SDK_RELEASE_VERSION);
            return;
        }
        if(session != null && session.isStarted()) return;
        if(session == null) session = new NSession(this);
        Debug.println("start()");
        // Clears the form tracker so the next lifecycle call rebuilds it, and resets form state
        // for the new session.
        formLifecycleTracker = null;
        NForm.reset();
        session.setSessionStopDetector(new NSession.SessionStopDetector(getDefaultPreferences()));
        session.start(timeInterval);
        database.validateFile();
        setAlarmForSessionStop(context);
        String keepalive = preferences.getString("policy.keepalive", null);
        // Restores the keepalive policy persisted by the policy callback; a non-numeric stored
        // value makes Double.valueOf throw.
        session.setPolicyKeepAlive(keepalive != null ? Double.valueOf(keepalive) : null);
        NLog.reset();
        // installer and file are sent only for new clients. For each useTrack* key, "0" is sent
        // when the config value is false or missing, and null when it is true. For example, a
        // config without useTrackEvent sends "api.cfg.useTrackEvent" = "0".
        track("start", true)
                .param("rooted", IOUtils.isDevRooted() ? 1 : null)
                .param("installer", isNewClient ? IOUtils.getStore(context) : null)
                .param("file", isNewClient ? IOUtils.getApkFileNameInDownload(context) : null)
                .param("display-metrics", IOUtils.getDisplayMetrics(context))
                .param("bundle-id", IOUtils.getBundleId(context))
                .param("version-code", IOUtils.getApplicationVersionCode(context))
                .param("instant-app", IOUtils.isInstantApp(context) ? 1 : null)
                // config
                .param("api.cfg.useCarrierDataNetwork", useCarrierDataNetwork ? null : "0")
                .param("api.cfg.useUncaughtException", useUncaughtException ? "1" : "0")
                .param("api.cfg.autoTrackForm", autoTrackForm ? "1" : null)
                .param("api.cfg.webViewApp", !webViewApp ? null : "1")
                .param("api.cfg.useTrackActivity", getConfigurationAsBool("useTrackActivity", false) ? null : "0")
                .param("api.cfg.useTrackFragment", getConfigurationAsBool("useTrackFragment", false) ? null : "0")
                .param("api.cfg.useTrackDialog", getConfigurationAsBool("useTrackDialog", false) ? null : "0")
                .param("api.cfg.useTrackEvent", getConfigurationAsBool("useTrackEvent", false) ? null : "0")
                .param("api.cfg.useTrackPurchase", getConfigurationAsBool("useTrackPurchase", false) ? null : "0")
                .param("api.cfg.useTrackPayment", getConfigurationAsBool("useTrackPayment", false) ? null : "0")
                .param("api.cfg.useTrackAccount", getConfigurationAsBool("useTrackAccount", false) ? null : "0")
                .param("api.cfg.useTrackError", getConfigurationAsBool("useTrackError", false) ? null : "0")
                .param("api.cfg.useTrackAdImpression", getConfigurationAsBool("useTrackAdImpression", false) ? null : "0")
                .param("api.cfg.useTrackAdClick", getConfigurationAsBool("useTrackAdClick", false) ? null : "0")
                .submit();
        // Runs 800 ms later on the calling thread's looper. It flushes, then notifies plugins: new
        // clients get "install" first and "start" from its completion callback, so start follows
        // install.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                _flush();
                if(isNewClient) {
                    perform("event", Arrays.asList("app", "install"), new NPlugin.NPluginCallback() {
                        @Override
                        public void complete(String eventName, Object params, Throwable ex) {
                            perform("event", Arrays.asList("app", "start"));
                        }
                    });
                } else {
                    perform("event", Arrays.asList("app", "start"));
                }
            }
        }, 800);
    }
    /**
     * The stop event is submitted before session.stop(), so post() still finds the session id and
     * elapsed time.
     */
    private void stop() {
        Debug.println("::stop()");
        if(session != null) {
            _track("stop", true).submit();
            session.stop();
        }
    }
    /**
     * Uploads one chunk read from the database on the shared executor. It returns without work
     * when disabled, offline or when the adapter is busy. read() returning null means nothing is
     * queued.
     */
    private void _flush() {
        runAsync(new QTAsyncTask.Job(3000) {
            @Override
            public void run() {
                if(disabled) return;
                if (!isNetworkAvailable() || httpAdapter.isBusy()) return;
                NStopWatch stopWatch = new NStopWatch(true);
                InputStream inputStream = database.read();
                if(inputStream != null) {
                    try {
                        httpAdapter.post(inputStream);
                        // complete() runs only after post returns without an exception.
                        database.complete();
                        // After a successful upload, the keepalive tick counter of the running
                        // session is cleared.
                        if(session != null) {
                            session.clearKeepAliveTick();
                        }
                    } catch (ConnectException ignored) {
                    } catch (SocketTimeoutException ignored) {
                    } catch (HttpAdapter.NHttpException ex) {
                        // A 401 also writes the persisted ban, so later launches stay disabled. A
                        // 412 or any other status disables uploads only for this process.
                        if (HttpURLConnection.HTTP_UNAUTHORIZED == ex.status) {
                            setDisabled(true);
                            setDisabledPermanently(true);
                            Debug.println("flush 401 - UNAUTHORIZED");
                        } else if (HttpURLConnection.HTTP_PRECON_FAILED == ex.status) {
                            Debug.println("flush 412 - PRECONDITION");
                            setDisabled(true);
                        } else {
                            Debug.e("HTTP : %d , %s, %s", ex.status, ex.getMessage(), url);
                            setDisabled(true);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // Runs on every path once read() returned a stream: the stream is closed
                        // and the database unlocked.
                        IOUtils.close(inputStream);
                        database.unlock();
                        if (stopWatch.elapsed() > 1000) {
                            Debug.w("Network time : " + stopWatch.elapsed());
                        }
                    }
                }
            }
        });
    }
    /**
     * Writes the ban flag read by setupDefault; it does nothing when preferences were never
     * opened.
     */
    private void setDisabledPermanently(boolean ban) {
        if(preferences != null) {
            SharedPreferences.Editor editor = null;
            try {
                editor = preferences.edit();
                editor.putBoolean(APM_UNAUTHORIZED, ban);
            } catch(Throwable ignore) {
                ignore.printStackTrace();
            } finally {
                if(editor != null) {
                    editor.apply();
                }
            }
        }
    }
    /**
     * Stamps location, app version and the session id (only when the session has one), then
     * appends the serialized log to the database.
     */
    private void post(NLog log) {
        log.latitude = latitude;
        log.longitude = longitude;
        log.appVer = version;
        if(session != null && session.sessionId() != null) {
            log.sessionId = session.sessionId();
        }
        database.write(log.toMessage());
    }
    private Long getSessionTime() {
        if(session != null) {
            return session.elapsed();
        }
        return null;
    }
    public NLog.Builder track(String name) {
        return track(name, true);
    }
    /**
     * Records the name and time for the app.resume debounce. Submission is dropped when
     * stopTrackAll is set or condition is false. A flush is scheduled only when needFlush() is
     * true or database.length() exceeds 1024. sessionTime is null without a session.
     */
    protected NLog.Builder track(String name, final boolean condition) {
        _last = name;
        _time = System.currentTimeMillis();
        return new NLog.Builder(name) {
            @Override
            public void onSubmit() {
                if(!isTrackEnabled() || !condition) return;
                post(log);
                if(needFlush() || database.length() > 1024) {
                    _flush();
                }
            }
        }.sessionTime(getSessionTime());
    }

    /**
     * Same as track(name, condition), but every accepted event schedules a flush straight away.
     */
    NLog.Builder _track(String name, final boolean condition) {
        _last = name;
        _time = System.currentTimeMillis();
        return new NLog.Builder(name) {
            @Override
            public void onSubmit() {
                if(!isTrackEnabled() || !condition) return;
                post(log);
                _flush();
            }
        }.sessionTime(getSessionTime());
    }
    /**
     * Plugins in registration order without duplicates, filled by addPlugin and walked by perform.
     */
    private Set<NPlugin> pluginSet = new LinkedHashSet<NPlugin>();
    /**
     * Runs only while no referrer is stored. Class.forName throws if the install referrer library
     * is absent; that is caught, logged, and gives false. The callback persists the referrer it
     * receives.
     */
    private boolean trackInstallReferrer() {
        try {
            Debug.println("pref.referrer : %s", preferences.getString("referrer", null));
            if(preferences.getString("referrer", null) == null) {
                Class.forName("com.android.installreferrer.api.InstallReferrerClient");
                Debug.println("NInstallReferrerTracker::connecting");
                NInstallReferrerTracker tracker = new NInstallReferrerTracker();
                tracker.connect(context, new NInstallReferrerTracker.Callback() {
                    @Override
                    public void callback(int i, String referrer) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("referrer", referrer);
                        editor.apply();
                    }
                });
                Debug.println("NInstallReferrerTracker::connected");
            }
            return true;
        } catch(Throwable e)  {
            Debug.e(e.getMessage());
        }
        return false;
    }
    /**
     * Time and name of the last event passed to track or _track; onActivityResumed uses both to
     * debounce app.resume.
     */
    private long _time = 0;
    private String _last = null;
    /**
     * Returns true and logs push.message when the push bundle's tag equals PUSH_TAG; the event is
     * gated by the useTrackPush config flag.
     */
    public boolean checkTrackerSelfPushMessage(Bundle extra) {
        if(extra != null) {
            String tag = extra.getString("gcm.data.tag");
            if(PUSH_TAG.equals(tag)) {
                Debug.println("Tracker Self Message");
                _track("push.message", isTrackEnabled("useTrackPush")).submit();
                return true;
            }
        }
        return false;
    }
    private String pushToken;
    /**
     * Ignores null or blank tokens and a token equal to the last one registered in this process;
     * the last token is kept only in memory.
     */
    public void registerPushToken(String pushToken) {
        if(pushToken != null && !"".equals(pushToken.trim())) {
            if(pushToken.equals(this.pushToken)) return;
            this.pushToken = pushToken;
            track("push.token", isTrackEnabled("useTrackPush")).pushToken(pushToken).param("bundle-id", IOUtils.getBundleId(context)).submit();
        }
    }
    /**
     * When no session id exists, the stop detector is consulted. If it reports an earlier session,
     * a "kill" event is written once, backdated to that session's timestamp and id. The detector
     * is reset in finally so the same session is not reported again. Returns true in this case,
     * false when a session id exists.
     */
    protected Object checkSessionAlive() {
        if(session == null || session.sessionId() == null) {
            NSession.SessionStopDetector detector =
                    new NSession.SessionStopDetector(getDefaultPreferences());

            if(detector.check()) {
                try {
                    new NLog.Builder("kill") {
                        @Override
                        public void onSubmit() {
                            if(!isTrackEnabled())
                                return;
                            log.ts = detector.timestamp();
                            // post() overwrites sessionId only when a session has an id, which
                            // this branch rules out, so the detector's id is kept.
                            log.sessionId = detector.sessionId();
                            post(log);
                            _flush();
                        }
                    }.submit();
                } finally {
                    detector.reset();
                }
            } else {
                _flush();
            }
            return true;
        }
        return false;
    }
    /**
     * Does nothing when offline or the adapter is busy. Queued data is flushed; otherwise a
     * keepalive.bk event is submitted, which flushes right away.
     */
    public void keepAlive() {
        if(!isNetworkAvailable() || httpAdapter.isBusy()) return;
        if(database.exist()) {
            _flush();
        } else {
            _track("keepalive.bk", isTrackEnabled("useKeepAlive")).submit();
        }
    }
    public void keepAliveOnBoot() {
        Debug.println("NBootReceiver::onReceive");
        keepAlive();
    }
    /**
     * Tracks a keepalive carrying the session's current form when nothing is queued and a session
     * exists; otherwise it flushes.
     */
    protected void keepAlive(NForm form) {
        if(!database.exist() && session != null) {
            _track("keepalive", isTrackEnabled("useKeepAlive")).form(session.getCurrentForm()).submit();
        } else {
            _flush();
        }
    }
    protected void flush(NForm form) {
        _flush();
    }
    /**
     * Needs API 14 or later; below that, no lifecycle, memory or screen callbacks are registered.
     */
    private void monitorApplicationLifeCycle(Application application) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            application.registerComponentCallbacks(new ComponentCallbacks2() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {

                }
                @Override
                public void onLowMemory() {

                }
                // Marks the app as backgrounded, records app.pause only while the session is
                // active, then pauses the session.
                private void pause() {
                    inBackground.set(true);
                    if (session != null) {
                        if (session.isActive()) {
                            NForm form = session.getCurrentForm();
                            _track("app.pause", isTrackEnabled("useTrackLifeCycle"))
                                    .form(form)
                                    .submit();
                        }
                        session.pause();
                    }
                }
                @Override
                public void onTrimMemory(int level) {
                    // Only UI_HIDDEN and BACKGROUND trim levels count as leaving the foreground;
                    // other levels are ignored.
                    if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                            || level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
                        pause();
                    }
                }
            });
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                // Counts activities created minus destroyed, not visible ones.
                private AtomicInteger activityCount = new AtomicInteger(0);

                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    activityCount.incrementAndGet();
                    start();
                    getFormLifecycleTracker().onActivityCreated(activity, savedInstanceState);
                    // Only the first created activity can lead to app.active.
                    if(activityCount.get() <= 1) {
                        setAppActive();
                    }
                }
                public void onActivityStarted(Activity activity) {
                }
                public void onActivityResumed(Activity activity) {
                    if (session != null) session.resume();
                    getFormLifecycleTracker().onActivityResumed(activity);
                    // Only the first resume after a background signal reaches the debounce below.
                    if(inBackground.get()) {
                        inBackground.set(false);
                        // app.resume is skipped when the last tracked event was app.resume under
                        // 30 s ago. For example, resumes at t and t+10 s give one event, unless
                        // another event was tracked in between.
                        if(!"app.resume".equals(_last) || ((System.currentTimeMillis() - _time) > 1000 * 30)) {
                            _track("app.resume", NTracker.isTrackEnabled("useTrackLifeCycle")).submit();
                        }
                    }
                }
                public void onActivityPaused(Activity activity) {
                    if (session != null) session.pause();
                    getFormLifecycleTracker().onActivityPaused(activity);
                }
                public void onActivityStopped(Activity activity) {
                }
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    getFormLifecycleTracker().onActivitySaveInstanceState(activity, outState);
                }
                public void onActivityDestroyed(Activity activity) {
                    getFormLifecycleTracker().onActivityDestroyed(activity);

                    // When the count reaches zero, stop runs only if it is still zero 200 ms
                    // later, so an activity created in that gap keeps the session.
                    if(activityCount.decrementAndGet() == 0) {
                        // Application to Background
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(activityCount.get() == 0) {

                                    Debug.println("Terminated(");

                                    NTracker.this.stop();
                                }
                            }
                        }, 200);
                    }
                }
            });

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            application.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // USER_PRESENT does nothing. SCREEN_OFF marks the app as backgrounded and
                    // pauses the session, only when not already backgrounded.
                    if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        if (!inBackground.get()) {
                            inBackground.set(true);
                            if (session != null) {
                                session.pause();
                            }
                        }
                    }
                }
            }, filter);
        } else {
            Debug.println("Failed monitor ApplicationLifeCycle ");
        }
    }

    /**
     * Submits app.active only if NForm.CREATION_INDEX is 0 and a session exists both now and 400
     * ms later. bk reports whether the app was backgrounded at that moment.
     */
    private void setAppActive() {
        if(NForm.CREATION_INDEX == 0  && session != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(NForm.CREATION_INDEX == 0  && session != null) {
                        _track("app.active", true)
                                .param("bk", inBackground.get() ? 1 : 0)
                                .submit();
                    }
                }
            }, 400);
        }
    }
    /**
     * Offers the event to plugins in order and stops at the first one that returns RESULT_OK. An
     * exception from any plugin ends the loop and gives null.
     */
    Object perform(String event, Object params, NPlugin.NPluginCallback callback) {
        if(pluginSet != null) {
            try {
                for (NPlugin plugin : pluginSet) {
                    Object result = plugin.perform(event, params, callback);
                    if (NPlugin.RESULT_OK.equals(result)) {
                        return NPlugin.RESULT_OK;
                    }
                }
            } catch (Throwable ex) { 
                ex.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Uses a callback that ignores completion.
     */
    Object perform(String event, Object params) {
        return perform(event, params, new NPlugin.NPluginCallback() {
            @Override
            public void complete(String eventName, Object params, Throwable ex) {

            }
        });
    }
    /**
     * The set ignores duplicates; any failure is swallowed.
     */
    static void addPlugin(NPlugin plugin) {
        try {
            instance().pluginSet.add(plugin);
        } catch(Throwable ignore) {

        }
    }
    /**
     * Creates the shared executor on first use.
     */
    void runAsync(QTAsyncTask.Job task) {
        if(THREAD_POOL_EXECUTOR == null) {
            THREAD_POOL_EXECUTOR = new QTAsyncTask(PRODUCT, 5);
        }
        if (THREAD_POOL_EXECUTOR != null) {
            THREAD_POOL_EXECUTOR.execute(task);
        }
    }
    /**
     * From API 23 on, the active network counts only with Wi-Fi or cellular transport; any other
     * transport gives false. When carrier data is disabled, only Wi-Fi counts. Any exception also
     * gives false.
     */
    private boolean isNetworkAvailable() {
        boolean result = false;
        try {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return isNetworkAvailableU60();
            }
            boolean wifiConnected = false;
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network activeNetwork = manager.getActiveNetwork();
            if(activeNetwork != null) {
                NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(activeNetwork);
                wifiConnected = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                boolean cellConnected = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                if(!useCarrierDataNetwork && !wifiConnected) {
                    Debug.println("WIFI not connected");
                    return false;
                }
                if(wifiConnected || cellConnected) {
                    result = true;
                }
            }
        } catch(Throwable ex) {
            Debug.println("Network Reachability %s", ex.getMessage());
        }
        return result;
    }
    @SuppressWarnings("deprecation")
    private boolean isNetworkAvailableU60() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if(networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            Debug.println("Not connected");
            return false;
        }
        boolean wifiConnected = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
        if(!useCarrierDataNetwork && !wifiConnected) {
            Debug.println("WIFI not connected");
            return false;
        }
        return true;
    }
}
