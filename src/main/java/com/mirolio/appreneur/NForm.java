/*
 * Tracks each app screen as a form: Activities and web URLs each get an NForm stored in a static
 * map keyed by their origin object, and each form is linked to its predecessor through prev and
 * depth. Construction, or create(), registers the form through init(), which picks the predecessor
 * and reports creation to the session. start(), resume(), pause() and destroy() are then driven by
 * lifecycle callbacks and emit page records through the tracker. A pause record is held as a
 * deferred Runnable and is submitted only by flush(), which the next form's start(), a later pause
 * or destroy() triggers. Dialogs and fragments follow their parent's resume and pause, and
 * destroy() cascades to all child lists.
 */
package com.mirolio.appreneur;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NForm {
	/**
	 * Callback used for per-child iteration in forEach and for the destroy and pause hooks.
	 */
	interface NFormListener {
		void execute(NForm form);
	}

	/**
	 * Each new form takes the next value as its index; reset() sets it back to 0.
	 */
	protected static volatile int CREATION_INDEX = 0;
	/**
	 * Maps an origin object (an Activity or a URL string) to its form. reset() fills it with a
	 * synchronized LinkedHashMap, so iteration follows insertion order.
	 */
	static Map<Object, NForm> forms;
	/**
	 * Most recent non-web form; init() uses it as the predecessor when none is given.
	 */
	static NForm __last;

	/**
	 * Key used both in saved-instance Bundles and in Intent extras to carry the origin's hash code
	 * between instances.
	 */
	protected static final String TRACK_HASHKEY = "____nform";
	protected NTracker tracker;
	protected NSession session;

	protected Object origin;
	protected NForm prev;

	protected String name = "";
	protected int depth;
	protected volatile boolean destroyed = false;
	protected String callerName;
	/**
	 * Raised when instance state is saved; each destroy() decrements it and skips teardown while
	 * it was positive, so the form outlives an activity recreation.
	 */
	protected int retainCount = 0;
	protected int restoreCount = 0;
	protected int resumeCount = 0;
	protected int index = CREATION_INDEX++;
	protected volatile boolean started = false;
	/**
	 * False for URL-based forms; init() destroys the predecessor when an unmanaged form reuses its
	 * name.
	 */
	protected volatile boolean managed = true;
	protected volatile boolean webForm = false;
	protected NStopWatch lifeTime;

	protected Map<String, Object> data = new HashMap<String, Object>();
	protected List<NForm> dialogs = new ArrayList<NForm>();
	protected List<NForm> fragments = new ArrayList<NForm>();
	protected List<NForm> webForms = new ArrayList<NForm>();
	protected NFormListener onDestroyListener;
	protected NFormListener onPauseListener;

	/**
	 * Each tracking method checks validate() and only then call(); resumeValve is set to null
	 * after its first refusal, which turns off that check.
	 */
	protected NThrottleValve eventValve = new NThrottleValve(1 * 1000L, 10L);
	protected NThrottleValve errorValve = new NThrottleValve(1 * 1000L, 3L);
	protected NThrottleValve resumeValve = new NThrottleValve(1 * 1000L, 3L);

	/**
	 * Pending submission run by flush(); defer() sets it, and resume() may set it to a no-op.
	 */
	protected Runnable defered;

	protected NForm() {
	}

	public void setPrev(NForm prev) {
		this.prev = prev;
	}

	public NForm withPrev(NForm prev) {
		this.prev = prev;
		return this;
	}

	public NForm prev() {
		return prev;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public int depth() {
		return depth;
	}

	/**
	 * Integer rather than int so that "no predecessor" can be returned as null.
	 */
	public Integer prevDepth() {
		return prev != null ? prev.depth() : null;
	}

	public long formTime() {
		return lifeTime.elapsed();
	}

	public String name() {
		return name;
	}

	public String prevName() {
		if (prev() != null) {
			return prev().name();
		} else {
			return null;
		}
	}

	/**
	 * Locale.US keeps the digits ASCII whatever the device locale is.
	 */
	protected String instanceId() {
		return String.format(Locale.US, "%d", index);
	}

	protected void setCallerName(String name) {
		this.callerName = name;
	}

	private static Map<Object, NForm> createFormMap() {
		return new LinkedHashMap<Object, NForm>();
	}

	static void reset() {
		Debug.println("NForm.reset()");
		forms = Collections.synchronizedMap(createFormMap());
		__last = null;
		CREATION_INDEX = 0;
	}

	public static NForm create(Activity origin, Bundle savedInstance) {
		return create(NForm.toName(origin), origin, savedInstance);
	}

	/**
	 * Resolution order: (1) a form whose origin hash matches the one saved in the Bundle is
	 * restored with how=1; (2) an existing form with the same name is restored with how=2; (3) a
	 * form already keyed by this activity is returned as it is and logged; (4) otherwise a new
	 * form is built. A Bundle without the key yields 0 from getInt.
	 */
	public static NForm create(String name, Activity activity, Bundle savedInstance) {
		if (savedInstance != null) {			
			int hashCode = savedInstance.getInt(TRACK_HASHKEY);
			NForm formAtHashCode = NForm.forms.get(new FakeHashObject(hashCode));			
			if (formAtHashCode != null) {
				return formAtHashCode.restore(activity, 1);
			}
		}
		
		NForm formWithName = NForm.findByName(name);
		if (formWithName != null && formWithName.name().equals(name)) {
			return formWithName.restore(activity, 2);
		}
		
		NForm formOfActivity = NForm.find(activity);
		if (formOfActivity != null) {
			Debug.e("NForm.dup(" + name);
			return formOfActivity;
		} else {
			return new NForm(activity, name);
		}
	}

	public static NForm createWithWebURI(String name, NForm prev) {
		return new NForm(name, prev, true);
	}

	/**
	 * Rebuilds the map when it is null, so lookups work before any explicit reset().
	 */
	public static synchronized NForm find(Object origin) {
		if (origin != null) 
		{
			if ( forms == null ) 
			{
				Debug.e("NForm.find forms => NULL");
				NForm.reset();
			}
			return forms.get(origin);
		} 
		else return null;
	}

	/**
	 * Scans every entry and keeps the last match, which under insertion order is the most recently
	 * added form of that class.
	 */
	static synchronized NForm findByClass(Class<?> originClass) {
		NForm result = null;
		if (originClass != null) {
			String originClassName = originClass.getName();
			for (Map.Entry<Object, NForm> entry : forms.entrySet()) {
				NForm form = entry.getValue();
				if (form.origin.getClass().getName().equals(originClassName)) {
					result = form;
				}
			}
		}
		return result;
	}

	/**
	 * A null ComponentName returns null; when several forms match, the last match is kept.
	 */
	static synchronized NForm findByComponentName(ComponentName cn) {
		NForm result = null;
		if (cn != null) {
			String cname = cn.getClassName();
			for (Map.Entry<Object, NForm> entry : forms.entrySet()) {
				NForm form = entry.getValue();
				if (form.origin.getClass().getName().equals(cname)) {
					result = form;
				}
			}
		}
		
		return result;
	}

	/**
	 * Returns the first match in insertion order.
	 */
	static synchronized NForm findByName(String name) {
		for (Map.Entry<Object, NForm> entry : forms.entrySet()) {
			NForm form = entry.getValue();
			if ( form.name().equals(name)) {
				return form;
			}
		}
		
		return null;
	}

	/**
	 * Returns the map's live values view, not a snapshot.
	 */
	protected static Collection<NForm> allForms() {
		return forms.values();
	}

	static synchronized void addForm(Object e, NForm f) {
		NForm.forms.put(e, f);
	}

	protected NForm(Activity origin) {
		this(origin, NForm.toName(origin));
	}

    /**
     * Lookup key that matches any stored key having the same hash code.
     */
    static class FakeHashObject {
        int hashCode;
        public FakeHashObject(int hashCode) {
            this.hashCode = hashCode;
        }
        /**
         * HashMap.get calls the lookup key's equals with each stored key, so this object finds an
         * Activity key through the Activity's own hashCode.
         */
        public int hashCode() {
            return this.hashCode;
        }
        public boolean equals(Object any) {
            return any != null && any.hashCode() == this.hashCode;
        }
    }

	/**
	 * Predecessor precedence: __last, replaced by the parent activity's form, then by the form
	 * whose origin hash arrived in the Intent; the calling activity's form is used only when prev
	 * is still null. A parent without a form sets prev to null, which lets the later fallbacks
	 * apply.
	 */
	protected NForm(Activity origin, String name) {
		this.origin = origin;
		this.name = name;
		
		NForm prev = null;
		NForm current = getLast();
		
		if (current != null) {
			prev = current;
		}
		
		Activity parent = origin.getParent();
		if (parent != null) {
			prev = NForm.find(parent);
		}

		Intent intent = origin.getIntent();
		if (intent != null) {
			// 0 is getIntExtra's default and means no caller hash was sent.
			int hashCodeOfCaller = intent.getIntExtra(NForm.TRACK_HASHKEY, 0);
			if (hashCodeOfCaller != 0) {
				NForm form = NForm.forms.get(new FakeHashObject(hashCodeOfCaller));
				if (form != null) {
					prev = form;
				}
			}
		}
		
		// fall back to the form of the calling activity
		if (prev == null) {
			ComponentName cn = origin.getCallingActivity();
			NForm form = NForm.findByComponentName(cn);
			if (form != null) {
				prev = form;
			}
		}

		// init() must run first so the form is in the map before fragment tracking attaches to it.
		init(prev);
		registerFragmentLifecycle();
	}

	/**
	 * Web form constructor: the URL string is the origin, the form is unmanaged, and no fragment
	 * tracking is registered.
	 */
	protected NForm(String url, NForm prev, boolean isWeb) {
		origin = url;
		name = toName(url);
		managed = false;
		webForm = isWeb;
		init(prev);
	}

	protected boolean isWebForm() {
		return webForm;
	}

	protected boolean isActivityBase() {
		return origin != null && origin instanceof Activity;
	}

	public static String toName(String url) {
		String name = url;
		try {
			url = new URI(url).getPath();
			if (url.indexOf("/android_asset") == 0) {
				url = url.substring(14);
			}
			if (url.length() == 0) {
				name = "/";
			} else {
				name = url;
			}
		} catch (Exception e) {
		}
		return name;
	}

	/**
	 * Removes every "Activity" and every underscore from the simple class name:
	 * "Main_SettingsActivity" becomes "MainSettings".
	 */
	public static String toName(Activity origin) {
		return origin.getClass().getSimpleName().replace("Activity", "").replaceAll("[_]", "");
	}

	public String toString() {
		return name();
	}

	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * Forms are equal when their names match; a String equal to the name also matches, and
	 * hashCode agrees because both use toString().
	 */
	public boolean equals(Object o) {
		if (o != null) {
			return toString().equals(o.toString());
		} else {
			return false;
		}
	}

	/**
	 * Creates the stopwatch, registers the form and makes it __last. A predecessor with the same
	 * name counts as re-entry: the form inherits its depth and prev and records callerName (used
	 * as "__self" in start). Otherwise depth is one more than the predecessor's. Example: A (depth
	 * 1), then B (depth 2), then B again gives depth 2 with prev A.
	 */
	protected void init(NForm prev) {
		this.lifeTime = new NStopWatch(this.isWebForm());
		NForm.addForm(origin, this);

		NForm last = (prev == null) ? getLast() : prev;
		
		// last is already captured, so overwriting __last here doesn't affect the comparison
		// below.
		setLast(this);

		if (last != null) {
			if (this.name.equals(last.name())) {
				this.setDepth(last.depth());
				this.setPrev(last.prev());
				this.setCallerName(last.name());
				this.lifeTime.resumeOrStart();
				if (!managed) last.destroy();
			} 
			else {
				setDepth(last.depth() + 1);
				setPrev(last);
			}
		} 
		else {
			setDepth(1);
		}

		tracker = NTracker.instance();
		tracker.start();
		session = tracker.getSafeSession();
		session.onActivityCreated(this);
	}

	public NForm start() {
		return start(null);
	}
	
	/**
	 * Flushes the predecessor's pending pause first so it is submitted before this page record.
	 * Only the first call tracks; __self is 1 on a same-name re-entry and null otherwise.
	 */
	protected NForm start(Map<String, Object> params) {
		NForm.__resume = this;
		if ( prev != null ) {
			prev.flush();
		}
		
		if (!started) {
			_track("page", this.isTrackEnabled())
            .formInit(this)
            .params(params)
            .param("__self", name().equals(callerName) ? 1 : null)
            .submit();

			Debug.println("NLog.TRACK_FORM(" + this + "," + depth());			
			this.tracker.perform("event", Arrays.asList("page", this.name()));
		}
		started = true;
		return this;
	}

	protected void retain() {
		retainCount++;
	}

	/**
	 * Moves the form to a new origin object (a recreated activity) and clears destroyed. Open
	 * dialogs belonged to the old instance and are destroyed. how is used only in the log.
	 */
	protected NForm restore(Object origin, final Object how) {
		Debug.println("NLog.TRACK_FORM_RESTORE(%s, %d, %s", name(), depth(), how == null ? "<NULL>" : how );
		// Removing the old key before adding the new one matters when both are the same object; in
		// the other order the fresh entry would be removed.
		NForm.forms.remove(this.origin);
		NForm.addForm(origin, this);
		inspect("static Map<Object, NForm> forms", forms);
		this.origin = origin;
		restoreCount++;
		this.destroyed = false;

		forEach(this.dialogs, new NFormListener() {
			public void execute(NForm f) {
				f.destroy();
			}
		});

		setLast(this);
		this.lifeTime.resumeOrStart();
		NForm.__resume = this;
		
		return this;
	}

	boolean inBackground() {
		return tracker.inBackground();
	}
	
	static NForm __resume;
	
	/**
	 * Does nothing to tracking while the stopwatch is already running. For an activity form that
	 * has already started, the first resume only raises resumeCount from 0 to 1, because create()
	 * already sent "page"; later resumes, and every resume of a non-activity form, send
	 * page.resume.
	 */
	public void resume() {
		Debug.println("NLog.TRACK_ACTIVITY_RESUME(" + this + "," + depth() + ", LT : " + this.lifeTime.isRunning() + ", BK : " + inBackground() );
		if (!this.lifeTime.isRunning()) {
			this.lifeTime.resumeOrStart();
			
			this.session.onActivityResumed(this);
			
			if (!this.isStarted()) {
				this.start(null);
			} else if ( ( this.resumeCount++ > 0 ) || !this.isActivityBase() ) {
				// When a record is pending and no other form has resumed since, the pending record
				// is replaced by a deferred page.resume, dropping the pause builder; otherwise
				// page.resume is submitted now and a no-op placeholder is left.
				if ( defered != null && ( __resume == null || __resume == this ) ) {
					defer("page.resume", this.isTrackEnabled())
	                    .formResume(this);
				} else {
					_track("page.resume", this.isTrackEnabled())
	                    .formResume(this)
	                    .submit();
					
					defered = new Runnable() {
						public void run() {
							
						}
					};
				}
				
				// After the first refusal the valve is dropped, so page.bug is sent once and later
				// resumes are no longer checked.
				if ( this.resumeValve != null ) {
					if (this.resumeValve.validate()) this.resumeValve.call();
					else {
						Debug.println("TOO MANY RESUME");
						this.resumeValve = null;
						_track("page.bug", this.isTrackEnabled())
	                    .form(this)
	                    .submit();
					}
				}
			}
		}
		
		// Runs even when nothing was tracked, so this form becomes current and last.
		NForm.__resume = this;
		setLast(this);
		this.forEach(this.dialogs, new NFormListener() {
			public void execute(NForm dialog) {
				dialog.resume();
			}
		});
		
		this.forEach(this.fragments, new NFormListener() {
			public void execute(NForm fragment) {
				fragment.resume();
			}
		});
	}

	/**
	 * Pauses children first. If the stopwatch was running and pause() succeeds, page.pause is
	 * deferred; it is flushed right away only when another form has become current, otherwise it
	 * waits for the next start(), pause(), resume() or destroy().
	 */
	public void pause() {
		this.forEach(this.dialogs, new NFormListener() {
			public void execute(NForm dialog) {
				dialog.pause();
			}
		});

		this.forEach(this.fragments, new NFormListener() {
			public void execute(NForm fragment) {
				fragment.pause();
			}
		});
		
		if ( this.lifeTime.isRunning() && this.lifeTime.pause() ) {
			this.defer("page.pause", this.isTrackEnabled())
                .formPause(this);
			
			Debug.println("NLog.TRACK_FORM_PAUSE(" + this + "," + depth());
			if ( NForm.__resume != this ) {
				flush();
			}
		}
		
		if (this.onPauseListener != null) {
			this.onPauseListener.execute(this);
		}
	}

	/**
	 * A repeat call returns early, and a retained form uses up one retain. Teardown order: stop
	 * the stopwatch, flush the pending record, notify the session, unregister, cascade to children
	 * (whose listeners edit these lists), run the listener, and send page.destroy only if the
	 * stopwatch had been running. The finally block clears defered even on early returns.
	 */
	public void destroy() {
		try {
			Debug.println("NLog.TRACK_FORM_DESTROY(" + this + "," + depth());
			if (this.destroyed) {
				return;
			}
			if (this.retainCount-- > 0) {
				return;
			}
			
			this.destroyed = true;
			boolean wasRunning = this.lifeTime.isRunning();
			this.lifeTime.pause();

			this.flush();

			this.session.onActivityDestroyed(this);
			NForm.forms.remove(this.origin);
			inspect("static Map<Object, NForm> forms", forms);

			forEach(this.webForms, new NFormListener() {
				public void execute(NForm webForm) {
					webForm.destroy();
				}
			});

			forEach(this.dialogs, new NFormListener() {
				public void execute(NForm dialog) {
					dialog.destroy();
				}
			});

			forEach(this.fragments, new NFormListener() {
				public void execute(NForm fragment) {
					fragment.destroy();
				}
			});

			if (this.onDestroyListener != null) {
				this.onDestroyListener.execute(this);
			}

			if (wasRunning) {
				track("page.destroy", this.isTrackEnabled())
                    .formClose(this)
                    .submit();
			}
		} 
		finally {
			this.defered = null;
		}
	}

	protected boolean isStarted() {
		return this.started;
	}

	protected boolean isDestroyed() {
		return this.destroyed;
	}

	/**
	 * ===========================================================================================
	 * 
	 * TRACK UN-INSTRUMENTED FORMS
	 * 
	 * ===========================================================================================
	 */
	public NDialog dialog(final String name) {
		// The destroy listener removes exactly this instance from the parent's dialog list.
		final NDialog d = new NDialog(this, name);
		d.setOnDestroyListener(new NFormListener() {
			public void execute(NForm form) {
				// Removal goes by identity: a dialog with the same name stays.
				for (int i = 0; i < NForm.this.dialogs.size(); i++) {
					if (NForm.this.dialogs.get(i) == d) NForm.this.dialogs.remove(i);
				}
			}
		});
		this.dialogs.add(d);
		return d;
	}

	protected boolean isTrackEnabled() {
		return NTracker.isTrackEnabled("useTrackActivity");
	}

	protected boolean isTrackEnabled(String option) {
		return NTracker.isTrackEnabled(option);
	}

	/**
	 * Both track variants require useTrackActivity and the given condition together.
	 */
	protected NLog.Builder track(String type, boolean enabledCondition) {
        return this.tracker.track(type, this.isTrackEnabled() && enabledCondition);
    }

	protected NLog.Builder _track(String type, boolean enabledCondition) {
        return this.tracker._track(type, this.isTrackEnabled() && enabledCondition);
    }

	/**
	 * Builds the record now but submits it, marked immediately, only when flush() runs it; any
	 * previously pending Runnable is replaced without running.
	 */
	protected NLog.Builder defer(final String type, boolean enabled) {
		final NLog.Builder builder = this.track(type, enabled);
		defered = new Runnable() {
			public void run() {
				Debug.println("FLUSH(%s, %s, %d", type, NForm.this.name(), NForm.this.depth());
				builder.immediately(true).submit();
			}
		};
		return builder;
	}
	
	/**
	 * Returns true when something ran; the finally block clears defered even if run() throws, so a
	 * failing record is not retried.
	 */
	protected boolean flush() {
		try {
			if ( defered != null ) {
				defered.run();
				return true;
			}
			return false;
		} finally {
			defered = null;
		}
	}

	/**
	 * ===========================================================================================
	 * 
	 * TRACKING API
	 * 
	 * ===========================================================================================
	 */

	public void trackEvent(String name) {
		// Every event-style method shares eventValve, so purchases, payments and account records
		// use up the same allowance as actions.
		if (eventValve.validate()) {
			eventValve.call();
			track("action", this.isTrackEnabled("useTrackEvent"))
                .event(this, NLog.ifunset(name))
                .submit();
			this.tracker.perform("event", Arrays.asList("action", this.name(), name));
		}
        else Debug.println("TOO MANY REQUESTS");
	}

	public void trackPurchase(String name, int quantity, double totalPrice) {
		if (eventValve.validate()) {
			eventValve.call();
            _track("purchase", this.isTrackEnabled("useTrackPurchase"))
                .purchase(this, NLog.ifunset(name), quantity, totalPrice, "$")
                .submit();
		}
        else Debug.println("TOO MANY REQUESTS");
	}

	public void trackPayment(String name, int quantity, double totalPrice) {
		if (eventValve.validate()) {
			eventValve.call();
            _track("payment", this.isTrackEnabled("useTrackPayment"))
                .payment(this, NLog.ifunset(name), quantity, totalPrice, "$")
                .submit();
		}
        else Debug.println("TOO MANY REQUESTS");
	}

	public void trackAccount(String account, String name, String avatar, String gender, Integer yob) {
		this.trackAccount(account, name, avatar, gender, yob, null);
	}

	public void trackAccount(String account, String name, String avatar, String gender, Integer yob,
			Map<String, Object> customParams) {
		if (eventValve.validate()) {
			eventValve.call();
            _track("user", this.isTrackEnabled("useTrackAccount"))
                .form(this)
                .account(account, name, avatar)
                .gender(gender)
                .yearOfBirth(yob)
                .params(customParams)
                .submit();
		}
        else Debug.println("TOO MANY REQUESTS");
	}

	/**
	 * Works through reflection on any object whose own class declares has(String) and
	 * getString(String); getDeclaredMethod does not see inherited methods. email falls back to id;
	 * "male" and "female" map to M and F and other values pass through. A birthday "07/04/1990"
	 * gives 1990, and an unparsable one leaves yob null. Any reflection failure stops the record.
	 */
	public void trackAccountForFacebookJSONObject(Object jsonObject) {
		if (jsonObject != null) {
			Class<?> clazz;
			try {
				clazz = jsonObject.getClass();
				Method getString = clazz.getDeclaredMethod("getString", String.class);
				Method has = clazz.getDeclaredMethod("has", String.class);

				String fbId = (Boolean) has.invoke(jsonObject, "id") ? (String) getString.invoke(jsonObject, "id") : null;
				String fbEmail = (Boolean) has.invoke(jsonObject, "email") ? (String) getString.invoke(jsonObject, "email") : null;
				String fbName = (Boolean) has.invoke(jsonObject, "name") ? (String) getString.invoke(jsonObject, "name") : null;
				String fbBday = (Boolean) has.invoke(jsonObject, "birthday") ? (String) getString.invoke(jsonObject, "birthday") : null;
				String fbGender = (Boolean) has.invoke(jsonObject, "gender") ? (String) getString.invoke(jsonObject, "gender") : null;

				String email = fbEmail != null ? fbEmail : fbId;
				String gender = fbGender;
				if ("male".equals(gender))
					gender = "M";
				else if ("female".equals(gender))
					gender = "F";

				Integer yob = null;
				if (fbBday != null) {
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
						Calendar c = Calendar.getInstance();
						c.setTime(sdf.parse(fbBday));
						yob = c.get(Calendar.YEAR);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The avatar URL is built only when an id exists.
				String avatar = fbId != null ? String.format("https://graph.facebook.com/%s/picture?type=normal", fbId) : null;

				if (eventValve.validate()) {
					eventValve.call();
					_track("user", this.isTrackEnabled("useTrackAccount"))
                        .form(this)
                        .account(email, fbName, avatar)
                        .gender(gender)
                        .yearOfBirth(yob)
                        .param("origin", "facebook").param("fb_id", fbId).param("fb_gender", fbGender)
                        .param("fb_birthday", fbBday)
                        .submit();
				} else
					Debug.println("TOO MANY REQUESTS");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * signin, signout, subscribe and unsubscribe all use the useTrackSignIn option.
	 */
	private void trackSignIn() {
		if (eventValve.validate()) {
			eventValve.call();
            _track("signin", this.isTrackEnabled("useTrackSignIn"))
                .form(this)
                .submit();
		}
        else Debug.println("TOO MANY REQUESTS");
	}

	private void trackSignOut() {
		if (eventValve.validate()) {
			eventValve.call();
			_track("signout", this.isTrackEnabled("useTrackSignIn"))
                .form(this)
                .submit();
		}
        else Debug.println("TOO MANY REQUESTS");
	}

	private void trackSubscription() {
		if (eventValve.validate()) {
			eventValve.call();
            _track("subscribe", this.isTrackEnabled("useTrackSignIn"))
                .form(this)
                .submit();
		}
        else Debug.println("TOO MANY REQUESTS");
	}

	private void trackUnSubscription() {
		if (eventValve.validate()) {
			eventValve.call();
            _track("unsubscribe", this.isTrackEnabled("useTrackSignIn"))
                .form(this)
                .submit();
		}
        else Debug.println("TOO MANY REQUESTS");
	}

	/**
	 * Blank or whitespace-only messages are skipped. Errors use errorValve, which is separate from
	 * the event allowance.
	 */
	void trackUncaughtError(String error) {
		if (error != null && !"".equals(error.trim())) {
			if (errorValve.validate()) {
				errorValve.call();
                _track("error.uncaught", this.isTrackEnabled("useUncaughtException"))
                    .form(this)
                    .error(NLog.ifunset(error))
                    .submit();
			}
            else Debug.println("TOO MANY ERRORS");
		}
	}

	public void trackError(String error) {
		if (error != null && !"".equals(error.trim())) {
			if (errorValve.validate()) {
				errorValve.call();
                _track("error", this.isTrackEnabled("useTrackError"))
                    .form(this)
                    .error(NLog.ifunset(error))
                    .submit();
			}
            else Debug.println("TOO MANY ERRORS");
        }
	}

	public void trackError(Throwable th) {
		if (th != null) {
			if (errorValve.validate()) {
				errorValve.call();
                _track("error", this.isTrackEnabled("useTrackError"))
                    .form(this)
                    .error(th)
                    .submit();
			} 
			else Debug.println("TOO MANY ERRORS");
		}
	}

	public void trackAdImpression() {
		if (eventValve.validate()) {
			eventValve.call();
			track("ad.impression", this.isTrackEnabled("useTrackAdImpression"))
                .form(this)
                .submit();
		}
        else Debug.println("TOO MANY REQUESTS");
	}

	public void trackAdClick() {
		if (eventValve.validate()) {
			eventValve.call();
			_track("ad.click", this.isTrackEnabled("useTrackAdClick"))
                .form(this)
                .submit();
		}
        else Debug.println("TOO MANY REQUESTS");
	}

	protected NForm getLast() {
		return __last;
	}

	/**
	 * null clears __last; web forms never replace it, so a native form stays the default
	 * predecessor.
	 */
	protected void setLast(NForm form) {
		if (form == null) {
			__last = null;
		} else if (!form.isWebForm()) {
			__last = form;
		}
	}
	
	public void setData(String key, Object data) {
		this.data.put(key, data);
	}

	public Object getData(String key) {
		return this.data.get(key);
	}

	protected void setOnDestroyListener(NFormListener listener) {
		this.onDestroyListener = listener;
	}

	protected void setOnPauseListener(NFormListener listener) {
		this.onPauseListener = listener;
	}

	/**
	 * Iterates over a snapshot because child destroy listeners remove entries from the list being
	 * walked.
	 */
	protected void forEach(List<NForm> list, NFormListener listener) {
		ArrayList<NForm> copy = new ArrayList<NForm>();
		copy.addAll(list);
		for (NForm f : copy) {
			listener.execute(f);
		}
	}
	
	private void registerFragmentLifecycle() {
		// Fragment lifecycle tracking is registered only on API level 11 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new NFragmentLifeCycleTracker().registerFragmentLifecycle(this);
		}
	}

	protected void register(final NForm fragmentForm) {
		// The child's destroy listener removes it from this list again.
		this.fragments.add(fragmentForm);
		fragmentForm.setOnDestroyListener(new NFormListener() {
			public void execute(NForm form) {
				NForm.this.fragments.remove(fragmentForm);
			}
		});
	}

	private void inspect(String field, Map<?, ?> map) {
	}

	public void trackIntent(Intent intent) {
		// The next activity's constructor reads this hash to link back to this form; for a web
		// form the hash is that of the URL string.
		intent.putExtra(NForm.TRACK_HASHKEY, this.origin.hashCode());
	}

}
