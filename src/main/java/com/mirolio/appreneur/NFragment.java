/*
 * NForm specialisation for support-library fragments. create reuses an existing form when it can
 * find one, first through the hash code saved in the state bundle, then by name among the
 * fragments registered on the host activity's form; otherwise it builds a new one. Setup that
 * needs the host activity, which is choosing a parent form and registering with the holder, waits
 * in lazyInit until the fragment is attached. resume starts the form's timer and sends a start
 * event the first time and a resume event afterwards, while pause also flushes.
 */
package com.mirolio.appreneur;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

public class NFragment extends NForm {
    private Fragment fragment;
    private boolean lazyInit = false;

    @Override
    protected boolean isTrackEnabled() {
        return NTracker.isTrackEnabled("useTrackFragment");
    }


    public static NFragment create(Fragment fragment, Bundle savedInstanceState) {
        return create(toName(fragment), fragment, savedInstanceState);
    }

    public static NFragment create(String name, Fragment fragment, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Bundle.getInt yields 0 when the key is absent; the code then serves as the lookup
            // key into the forms registry.
            int code = savedInstanceState.getInt(TRACK_HASHKEY);
            NFragment f = (NFragment) forms.get(new NForm.FakeHashObject(code));
            if (f != null){
                return f._restore(fragment);
            }
        }
        FragmentActivity a = fragment.getActivity();
        if (a != null) {
            //find holder
            NForm prev = find(a);
            if (prev == null) {
                // Falls back to a form registered for the same activity class.
                prev = findByClass(a.getClass());
            }
            if (prev != null) {
                for ( NForm child : prev.fragments) {
                    if (child.name().equals(name)) {
                        return ((NFragment)child)._restore(fragment);
                    }
                }
            }
        }
        return new NFragment(name, fragment);
    }

    public static String toName(Fragment f) {
        return f.getClass().getSimpleName();
    }


    protected NFragment(String name, Fragment fragment) {
        super();
        origin = fragment;
        this.name = name;
        this.fragment = fragment;
        NForm.addForm(origin, this);
        if (fragment.getActivity() != null) {
            lazyInit();
        }
    }

    /**
     * Parent precedence is the last form by default, then the host activity's form, then the
     * parent fragment's form if one is tracked. The flag is set after the block, so later calls
     * only log.
     */
    private void lazyInit() {
        Debug.println("NLog.TRACK_LAZY_INIT(" +  this);
        if (!lazyInit) {
            NForm parent = getLast();
            final NForm direct = find(fragment.getActivity());            //holder
            Fragment p = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                p = fragment.getParentFragment();      //parent
            }
            if (direct != null) {
                parent = direct;
            }
            if (p != null) {
                NForm pf = find(p);
                if (pf != null) {
                    parent = pf;
                }
            }
            init(parent);
            if (direct != null) {
                direct.register(this);
            }
        }
        lazyInit = true;
    }

    /**
     * Rebinds a found form to the new Fragment instance, clears the destroyed mark, counts the
     * restore and makes it the form to resume.
     */
    private NFragment _restore(Fragment fragment) {
        Debug.println("NLog.TRACK_FORM_RESTORE(" + this);
        origin = fragment;
        this.fragment = fragment;
        destroyed = false;
        ++restoreCount;
        __resume = this;
        return this;
    }


    @Override
    public NFragment start() {
        __resume = this;
        if (prev != null) {
            prev.flush();
        }
        return this;
    }

    boolean isVisible() {
        if ( fragment != null) {
            return fragment.isVisible();
        }
        return false;
    }

    @Override
    public void resume() {
        // An invisible fragment is not resumed while the app is in the background.
        if ( inBackground() && isVisible() == false ) {
            return;
        }
        forEach(dialogs, new NFormListener() {
            public void execute(NForm f) {
                f.resume();
            }
        });
        if (lifeTime.isRunning() == false) {
            Debug.println("NLog.TRACK_FRAGMENT_RESUME(" +  this);
            lifeTime.resumeOrStart();
            // First resume finishes the deferred setup, then starts with parameter fragment=1;
            // later resumes send a page.resume event instead.
            if (!isStarted()) {
                lazyInit();
                Map<String, Object> params = new HashMap<>();
                params.put("fragment",1);
                start(params);
            } else {
                _track(NLog.TRACK_FORM_RESUME, isTrackEnabled()).formResume(this).submit();
            }
        }
        __resume = this;
    }

    @Override
    public void pause() {
        super.pause();
        super.flush();
    }

    /**
     * Empty, so setLast calls on a fragment form have no effect.
     */
    @Override
    protected void setLast(NForm last) {

    }


}
