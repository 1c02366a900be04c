/*
 * A package-private contract with no code of its own: callbacks that mirror Android's activity
 * lifecycle, plus setters for the current form, the view names to skip and an on/off switch.
 */
package com.mirolio.appreneur;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;

/**
 * Receives the activity lifecycle from NTracker and maps it onto forms.
 */
interface NFormLifecycleTracker {
    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityDestroyed(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle outState);

    void setCurrent(NForm current);

    void setIgnoreViewNames(List<String> ignoreViewNames);

    void setEnabled(boolean enabled);
}
