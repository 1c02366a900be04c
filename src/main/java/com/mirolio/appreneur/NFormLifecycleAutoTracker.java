/*
 * Forwards Activity lifecycle callbacks to NForm. Creation builds or restores a form and starts it
 * unless the activity's simple class name is ignored; resume, pause and destroy act on the form
 * found for that activity. Saving state retains the form and writes the activity's hash so that
 * NForm.create can find it again.
 */
package com.mirolio.appreneur;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;

class NFormLifecycleAutoTracker implements NFormLifecycleTracker {
    private List<String> ignoreViewNames;

    NFormLifecycleAutoTracker() {}

    public void setIgnoreViewNames(List<String> ignoreViewNames) {
        this.ignoreViewNames = ignoreViewNames;
    }

    private NForm find(Object activity) {
        return NForm.find(activity);
    }

    public void onActivityCreated(Activity activity, Bundle savedInstance) {
        if (activity != null) {
            // A null ignore list means every activity is tracked.
            if (this.ignoreViewNames == null ||
                    !this.ignoreViewNames.contains(activity.getClass().getSimpleName())) {
                NForm.create(activity, savedInstance).start();
            } 
        }
    }

    public void setEnabled(boolean enabled) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        NForm form = find(activity);
        if (form != null) form.resume();
    }

    public void setCurrent(NForm current) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        NForm form = find(activity);
        if (form != null) {
            form.pause();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        NForm form = find(activity);
        if (form != null) {
            form.destroy();    
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outstate) {
        NForm form = find(activity);
        if (form != null) {
            // Retaining first makes the destroy that comes with recreation skip teardown, and the
            // stored hash lets create() restore this same form.
            form.retain();
            outstate.putInt(NForm.TRACK_HASHKEY, activity.hashCode());
        }
    }

}
