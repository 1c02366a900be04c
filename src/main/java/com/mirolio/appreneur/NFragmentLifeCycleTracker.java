/*
 * Forwards fragment-lifecycle registration to NFragmentLifeCycleTrackerImpl, only on Honeycomb or
 * newer.
 */
package com.mirolio.appreneur;

import android.os.Build;

class NFragmentLifeCycleTracker {

    protected void registerFragmentLifecycle(NForm last) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new NFragmentLifeCycleTrackerImpl().registerFragmentLifecycle(last);
        }
    }


}
