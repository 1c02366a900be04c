/*
 * Lets apps whose screens are managed by hand drive the form lifecycle by an origin key, through
 * the shared instance from i(). push pauses every tracked form, starts a new NForm chained to the
 * newest one, tags it with the origin and makes it current. pause, resume, destroy and action look
 * the form up by that origin. A form's destroy listener removes it from the list. Error, purchase,
 * payment and ad calls go to whichever form was last set current, and do nothing when there is
 * none.
 */
package com.mirolio.appreneur;

import java.util.ArrayList;

/**
  * Use this class instead of Activity Life Cycle
  * You can use this class When LifeCycle of the screen is manually managed
  */
public class NCustomNavigationTracker {
    private static NCustomNavigationTracker instance = new NCustomNavigationTracker();
    public static NCustomNavigationTracker i() {
        return instance;
    }
    
    /**
     * Ordered oldest to newest, so the last entry is the parent passed to the next push.
     */
    private ArrayList<NForm> forms = new ArrayList<NForm>();
    /**
     * Each tracking call reads this once into a local, so a concurrent change cannot null it
     * between the check and the use.
     */
    private volatile NForm current = null;

    /**
     * Scans from newest to oldest, so when origins are duplicated the latest form wins; a null
     * origin matches nothing.
     */
    private NForm find(String origin) {
        if (origin != null) {
            for (int i = forms.size() - 1; i >= 0; i--) {
                NForm f = forms.get(i);
                if (origin.equals(f.getData("origin"))) {
                    return f;
                }
            }
        }
        return null;
    }

    public void push(String origin, String name, int category) {
        NForm last = null;
        int pos = forms.size();
        if (pos > 0) {
            last = forms.get(pos-1);
        }

        // Every open form is paused before the new one starts, leaving only the new form resumed.
        for (int i = 0; i < pos; i++) {
            NForm f = forms.get(i);
            f.pause();
        }

        final NForm f = NForm.createWithWebURI(name, last).start();
        f.setData("origin", origin);
        // Removing the form on destroy keeps find from returning it afterwards.
        f.setOnDestroyListener(new NForm.NFormListener() {
            @Override
            public void execute(NForm form) {
                forms.remove(form);
            }
        });
        forms.add(f);

        f.resume();
        setCurrentForm(f);
    }

    public void pause(String origin, int category) {
        NForm f = find(origin);
        if (f != null) {
            f.pause();
        }
    }
    
    public void resume(String origin, int category) {
        NForm f = find(origin);
        if (f != null) {
            f.resume();
            setCurrentForm(f);
        }
    }
  
    public void destroy(String origin, int category) {
        NForm f = find(origin);
        if (f != null) {
            f.destroy();
        }
    }
  
  public void setCurrentForm(NForm form) {
    current = form;
  }

    public void action(String origin, int category, String type) {
        NForm form = find(origin);
        if (form != null) {
            form.trackEvent(type);
        }
    }

    /**
     * Sends "error.uncaught" tied to the current form directly through NTracker; message must not
     * be null because it is trimmed.
     */
    public void uncaughted(String message) {
        NForm c = current;
        if (c != null) {
            NTracker.instance().track("error.uncaught").form(c).error(message.trim()).submit();
        }
    }

    public void error(String message) {
        NForm c = current;
        if (c != null) {
            c.trackError(message.trim());
        }
    }

    public void purchase(String orderId, int quantity, double price, String currency) {
        NForm c = current;
        if (c != null) {
            c.trackPurchase(orderId, quantity, price);
        }
    }

    public void payment(String productCode, int quantity, double price, String currency) {
        NForm c = current;
        if (c != null) {
            c.trackPayment(productCode, quantity, price);
        }
    }

    public void ad_impr() {
        NForm c = current;
        if (c != null) {
            c.trackAdImpression();
        }
    }

    public void ad_click() {
        NForm c = current;
        if (c != null) {
            c.trackAdClick();
        }
    }
}
