/*
 * Routes Activity lifecycle callbacks to the NForm that tracks each screen: resume, pause and
 * destroy are forwarded to the matching form. Saving state marks the form retained and records the
 * activity's hash code so the form can be found again after recreation. A form given to setCurrent
 * wins over lookup by origin until it is destroyed.
 */
package com.mirolio.appreneur;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

public class NFormLifecycleCustomTracker implements NFormLifecycleTracker {
    static NFormLifecycleCustomTracker instance;
    private NForm current;

    public static NFormLifecycleCustomTracker instance() {
        if (instance == null) {
            instance = new NFormLifecycleCustomTracker();
        }
        return instance;
    }

    /**
     * While a current form is set and not destroyed, it is returned whatever the origin; otherwise
     * the registry lookup by origin decides, which may give null.
     */
    public NForm find(Object origin) {
        if (current != null && !current.isDestroyed()) {
            return current;
        }
        return NForm.find(origin);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        NForm f = find(activity);
        if (f != null) {
            f.resume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        NForm f = find(activity);
        if (f != null) {
            f.pause();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        NForm f = find(activity);
        if (f != null) {
            f.destroy();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        NForm f = find(activity);
        if (f != null) {
            f.retain();
            // Stored under NForm.TRACK_HASHKEY; NFragment.create reads the same key from its saved
            // state to look the form up again.
            outState.putInt(NForm.TRACK_HASHKEY, activity.hashCode());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void setCurrent(NForm f) {
        this.current = f;
    }

    public NForm getCurrent() {
        return current;
    }

    @Override
    public void setIgnoreViewNames(List<String> names) {

    }

    /**
     * Pauses every form in the shared NForm.forms registry, not only the current one.
     */
    public void pauseAll() {
        for (Map.Entry<Object, NForm> entry : NForm.forms.entrySet()) {
            NForm f = entry.getValue();
            f.pause();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {

    }
}
