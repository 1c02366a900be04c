/*
 * Hooks a form's host activity into the support FragmentManager so that fragment resume and pause
 * drive the matching NForm. Only forms whose origin is a FragmentActivity are handled, and other
 * origins are ignored. The remaining callbacks only call the superclass.
 */
package com.mirolio.appreneur;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

class NFragmentLifeCycleTrackerImpl {

    protected void registerFragmentLifecycle(NForm last) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            final Object origin = last.origin;
            if ( origin instanceof FragmentActivity ) {
                FragmentManager fm = ((FragmentActivity) origin).getSupportFragmentManager();
                // The true flag registers recursively, so fragments nested inside other fragments
                // are reported too. Each call adds another listener, so registering twice for one
                // activity would deliver each event twice.
                fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                        super.onFragmentAttached(fm, f, context);
                    }

                    @Override
                    public void onFragmentResumed(FragmentManager fm, Fragment f) {
                        super.onFragmentResumed(fm, f);
                        // Fragments without a registered form are skipped.
                        NForm form = NForm.find(f);
                        if (form != null) {
                            form.resume();
                        }
                    }

                    @Override
                    public void onFragmentPaused(FragmentManager fm, Fragment f) {
                        super.onFragmentPaused(fm, f);
                        NForm form = NForm.find(f);
                        if (form != null) {
                            form.pause();
                        }
                    }

                    @Override
                    public void onFragmentSaveInstanceState(FragmentManager fm, Fragment f, Bundle outState) {
                        super.onFragmentSaveInstanceState(fm, f, outState);
                    }

                    @Override
                    public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                        super.onFragmentDestroyed(fm, f);
                    }

                    @Override
                    public void onFragmentDetached(FragmentManager fm, Fragment f) {
                        super.onFragmentDetached(fm, f);
                    }
                }, true);
            }

        }
    }

}
