/*
 * Bridges page navigation inside a WebView to NForm tracking. Page scripts call
 * __NWebTracker.message with JSON; JSIF parses it into a JSObject and reflectively invokes its own
 * method named by the object field. JSIF keeps page forms in a list where later entries are deeper
 * pages: pageLoad creates a child form or returns to an existing one and destroys those after it,
 * pageUnload pauses and later destroys, and the track methods route events to the form matching
 * the page's uri, referrer and iframe flag. The hosting form's pause and destroy are forwarded to
 * the current page and to cleanup.
 */
package com.mirolio.appreneur;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class NWebViewTracker {

    private JSIF jsif;

    @Deprecated
    public NWebViewTracker(WebView webView) {
        this.init(webView, null);
    }

    /**
     * Uses the form registered for the activity; if there is none, the form hash saved under
     * TRACK_HASHKEY in the saved state is used to look one up.
     */
    public NWebViewTracker(WebView webView, Activity activity, Bundle savedState) {
        NForm parent = NForm.find(activity);

        if (parent == null && savedState != null && NForm.forms != null) {
            int hash = savedState.getInt(NForm.TRACK_HASHKEY);
            if(NForm.forms == null) {
                Debug.e("NForm.forms => NULL at NWebViewTracker");
                NForm.reset();
            }
            parent = NForm.forms.get(new NForm.FakeHashObject(hash));
        }

        this.init(webView, parent);
    }

    /**
     * Same lookup as the activity constructor, for a fragment.
     */
    public NWebViewTracker(WebView webView, Fragment fragment, Bundle savedState) {
        NForm parent = NForm.find(fragment);

        if (parent == null && savedState != null && NForm.forms != null) {
            int hash = savedState.getInt(NForm.TRACK_HASHKEY);
            if(NForm.forms == null) {
                Debug.e("NForm.forms => NULL at NWebViewTracker");
                NForm.reset();
            }
            parent = NForm.forms.get(new NForm.FakeHashObject(hash));
        }

        this.init(webView, parent);
    }

    /**
     * parent may be null; the first page form is then started without a parent.
     */
    public NWebViewTracker(WebView webView, NForm parent) {
        this.init(webView, parent);
    }

    /**
     * With a parent, destroying it destroys every page form and pausing it pauses the current
     * page.
     */
    private void init(WebView webView, NForm parent) {
        Debug.println("NWebViewTracker::init(" + parent);
        jsif = new JSIF();
        jsif.owner = parent;
        webView.addJavascriptInterface(jsif, "__NWebTracker");

        if (parent != null) {
            parent.setOnDestroyListener(new NForm.NFormListener() {
                @Override public void execute(NForm object) {
                    jsif.cleanup();
                }
            });
            parent.setOnPauseListener(new NForm.NFormListener() {
                @Override public void execute(NForm object) {
                    pause();
                }
            });
        }
    }

    //------------------------------------------------------------------------------------------
    // public
    //------------------------------------------------------------------------------------------
    /**
     * WebView 를 종료하지 않고 onStop() 만 호출한는 경우
     */
    public void stop() {
        // Destroys all page forms and clears the current one; later page messages build a new
        // list.
        jsif.cleanup();
    }

    /**
     * WebView 에서 HTML5 Video 재생 시작 하는 등 화면 경과 없이 Pause 가 필요 한 경우
     */
    public void pause() {
        // Only the current page form is paused; before any page loads nothing happens.
        NForm current = jsif.getCurrent();

        if (current != null) {
            current.pause();
        }
    }

    /**
     * WebView 에서 HTML5 Video 재생 종료 등 화면 경과 없이 Resume 가 필요 한 경우
     */
    public void resume() {
        NForm current = jsif.getCurrent();

        if (current != null) {
            current.resume();
        }
    }

    //------------------------------------------------------------------------------------------
    // class
    //------------------------------------------------------------------------------------------
    static class JSObject extends LinkedHashMap<String, Object> {
        @Override
        public String toString() {
            // Serializes the map back to JSON for log output.
            return (new GsonBuilder()).create().toJson(this);
        }

        public String getUri() {
            return (String) get("uri");
        }

        public String getReferrer() {
            // Missing and empty referrers both become "", so find compares one value for both.
            String referrer = (String) get("referrer");
            return (referrer == null || "".equals(referrer)) ? "" : referrer;
        }

        public boolean isIFrame() {
            // A missing or unparsable flag reads as 0.0, so only a value of exactly 1 marks an
            // iframe.
            return getDouble("iframe") == 1.0;
        }

        public String getString(String name, String defaultValue) {
            String r = (String) get(name);
            return (r != null ? r : defaultValue);
        }

        public String getString(String name) {
            return getString(name, null);
        }

        /**
         * The value's text is parsed and truncated, so "2.7" gives 2; missing or unparsable values
         * are logged and give 0.
         */
        public int getInt(String name) {
            Object o = null;

            try {
                o = get(name);
                // JSON numbers arrive as Double ("2.0"), so parse through double
                if (o != null) return (int) Double.parseDouble(o.toString().trim());
            } catch (Exception ex) {
                Debug.println("getInt -> %s, %s", name, o == null ? "<NULL>" : o.toString());
            }

            return 0;
        }

        /**
         * Same parsing as getInt, but a missing or unparsable value gives null so optional fields
         * stay unset.
         */
        public Integer getInteger(String name) {
            Object o = null;

            try {
                o = get(name);
                if (o != null) return (int) (Double.parseDouble(o.toString().trim()));
            } catch (Exception ex) {
                Debug.println("getInteger -> %s, %s", name, o == null ? "<NULL>" : o.toString());
            }

            return null;
        }

        public double getDouble(String name) {
            Object o = null;

            try {
                o = get(name);
                if (o != null) return Double.parseDouble(o.toString().trim());
            } catch (Exception ex) {
                Debug.println("getDouble -> %s, %s", name, o == null ? "<NULL>" : o.toString());
            }

            return 0.0;
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> getMap(String name) {
            Object o = null;

            try {
                o = get(name);
                // A value that is not a Map fails this cast, is logged and gives null.
                if (o != null) return (Map<String, Object>) o;
            } catch (Exception ex) {
                Debug.println("getMap -> %s, %s", name, o == null ? "<NULL>" : o.toString());
            }

            return null;
        }
    }

    static class JSIF {

        public NForm owner;
        private Gson gson = new GsonBuilder().setPrettyPrinting().create();
        /**
         * Page forms in creation order, deepest last; pageNew adds each one and its destroy
         * listener removes it.
         */
        private ArrayList<NForm> forms = new ArrayList<>();

        /**
         * Synchronized so messages are handled one at a time; the object field must name a JSIF
         * method taking a single JSObject, and any parse, lookup or invocation error is logged and
         * dropped.
         */
        @JavascriptInterface
        public synchronized void message(String json) {
            try {
                Debug.println("NWebViewTracker.message(" + json);
                JSObject jso = gson.fromJson(json, JSObject.class);
                Method m = this.getClass().getDeclaredMethod((String) jso.get("object"), JSObject.class);
                m.invoke(this, jso);
            } catch (Throwable ex) {
                Debug.e("json parse error message(" + (json == null ? "<NULL>" : json));
                ex.printStackTrace();
            }
        }

        /**
         * Without an explicit parent the newest form becomes the parent, and the parent is paused
         * before the child starts.
         */
        private void pageNew(JSObject jso, NForm parent) {
            if (parent == null && !forms.isEmpty()) {
                parent = forms.get(forms.size() - 1);
            }
            Debug.println("pageNew(" + jso);
            if (parent != null) parent.pause();

            NForm nform = NForm.createWithWebURI(jso.getUri(), parent).start();
            nform.setOnDestroyListener(new NForm.NFormListener() {
                @Override public void execute(NForm object) {
                    forms.remove(object);
                }
            });
            forms.add(nform);

            nform.setData("referrer", jso.getReferrer());

            if (jso.isIFrame()) {
                nform.setData("iframe", "1");
                // An iframe page marks its non-iframe parent as an iframe container, which
                // setCurrent uses to keep that parent running while the iframe is current.
                if(parent != null && !"1".equals(parent.getData("iframe"))) {
                    parent.setData("iframe-container", "1");
                }
            } else {
                nform.setData("iframe", "0");
            }

            setCurrent(nform);
        }

        /**
         * Read without the JSIF lock by NWebViewTracker.pause and resume and by the delayed unload
         * check.
         */
        private volatile NForm current = null;

        /**
         * Pauses the matching page, then after 200 ms destroys it only if the current page is
         * shallower; e.g. an unloaded form at depth 2 with current at depth 1 is destroyed, while
         * a move to a deeper page leaves it paused.
         */
        void pageUnload(JSObject jso) {
            NForm orig = find(jso.getUri(), jso.getReferrer(), (jso.isIFrame() ? "1" : "0"));

            if (orig != null) {
                orig.pause();
                final NForm exists = orig;
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        NForm cur = getCurrent();
                        if(cur != null) {
                            if (exists.depth() > cur.depth()) {
                                exists.destroy();
                            }
                        }
                    }
                }, 200);
            }
        }

        /**
         * Only looks the page up and logs when nothing matches; no form is resumed.
         */
        void pageResume(JSObject jso) {
            NForm nform = find(jso.getUri(), jso.getReferrer(), jso.isIFrame() ? "1" : "0");

            if(nform == null) {
                Debug.println("ERROR : pageResume(",jso);
            }
        }

        /**
         * Example: with forms [A, B, C, D] a load matching B makes B current and resumed, pauses
         * A, and destroys D then C, leaving [A, B].
         */
        void pageLoad(final JSObject jso) {
            NForm nform = find(jso.getUri(), jso.getReferrer(), jso.isIFrame() ? "1" : "0");
            int n = forms.size();

            // The first page hangs under the owner form; otherwise the parent is the newest form
            // whose uri equals the referrer, and when none exists yet creation waits 20 ms and
            // looks again, passing whatever it finds, even null.
            if (nform == null) {
                //새로 생성
                if (n == 0) pageNew(jso, owner);
                else {
                    String referrer = jso.getReferrer();
                    final NForm origin = find(referrer);

                    if (referrer != null && origin == null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override public void run() {
                                pageNew(jso, find(jso.getReferrer()));
                            }
                        }, 20);
                    } else {
                        pageNew(jso, origin);
                    }
                }
            } else {
                //go into existed child
                Debug.println("pageLoad:exists(" + nform);
                setCurrent(nform);
                nform.resume();

                // Pausing does not change the list, so the re-evaluated indexOf bound stays the
                // same.
                for (int i = 0; i < forms.indexOf(nform); ++i) {
                    NForm tmp = forms.get(i);
                    if (tmp != null && tmp != nform) tmp.pause();
                }

                // Walking from the end keeps lower indexes valid while each destroyed form's
                // listener removes it from the list.
                for (int i = forms.size() - 1; i >= forms.indexOf(nform); --i) {
                    NForm tmp = forms.get(i);
                    if (tmp != null && tmp != nform) tmp.destroy();
                }
            }
        }

        /**
         * Searches newest first so the latest of duplicate pages wins; a match needs origin,
         * stored referrer and stored iframe flag all equal.
         */
        private NForm find(String uri, String referrer, String iframe) {
            for (int i = forms.size() - 1; i >= 0; --i) {
                NForm tmp = forms.get(i);
                if (uri.equals(tmp.origin)) {
                    String formReferrer = (String) tmp.getData("referrer");
                    String formIframe = (String) tmp.getData("iframe");

                    if (formIframe.equals(iframe) && formReferrer.equals(referrer)) {

                        return tmp;
                    }
                }
            }

            return null;
        }

        /**
         * Newest form whose origin equals uri; a null uri matches nothing.
         */
        private NForm find(String uri) {
            if (uri != null) {
                for (int i = forms.size() - 1; i >= 0; --i) {
                    NForm tmp = forms.get(i);
                    if (uri.equals(tmp.origin)) {
                        return tmp;
                    }
                }
            }

            return null;
        }

        /**
         * Destroys newest first, then clears whatever the destroy listeners left and forgets the
         * current page.
         */
        private synchronized void cleanup() {
            for (int i = forms.size() - 1; i >= 0; --i) {
                forms.get(i).destroy();
            }
            forms.clear();
            current = null;
        }

        /**
         * The outgoing form is paused unless it is an iframe container and the incoming form is an
         * iframe, so a page and its iframe run together; reselecting the current form pauses
         * nothing. The global form lifecycle tracker hears every change.
         */
        private void setCurrent(NForm nform) {
            boolean pause = true;

            if(current != null && current != nform) {
                if("1".equals(current.getData("iframe-container"))
                    && "1".equals(nform.getData("iframe"))) {
                    pause = false;
                }
            }

            if(pause && current != null && current != nform) {
                current.pause();
            }

            current = nform;
            NTracker.instance().getFormLifecycleTracker().setCurrent(nform);
        }

        /**
         * Resolves the form a track message belongs to from its page identity rather than from
         * current, so events from an iframe reach the iframe's own form.
         */
        private NForm getCurrent(JSObject jso) {
            NForm r = find(jso.getUri(), jso.getReferrer(), jso.isIFrame() ? "1" : "0");
            if(r == null) {
                Debug.println("NWebViewTracker:getCurrent() -> null, " + jso);
            }
            return r;
        }

        public NForm getCurrent() {
            return current;
        }

        public void trackEvent(JSObject jso) {
            NForm nform = getCurrent(jso);
            if(nform != null) {
                nform.trackEvent(jso.getString("eventId"));
            }
        }

        /**
         * count is truncated to int, and a missing count or amount becomes 0.
         */
        public void trackPurchase(JSObject jso) {
            NForm nform = getCurrent(jso);
            if(nform != null) {
                nform.trackPurchase(jso.getString("name"), jso.getInt("count"), jso.getDouble("amount"));
            }
        }

        public void trackPayment(JSObject jso) {
            NForm nform = getCurrent(jso);
            if(nform != null) {
                nform.trackPayment(jso.getString("name"), jso.getInt("count"), jso.getDouble("amount"));
            }
        }

        /**
         * yearOfBirth stays null when absent, and extras is passed as the raw parsed map or null.
         */
        public void trackAccount(JSObject jso) {
            NForm nform = getCurrent(jso);
            if(nform != null) {
                nform.trackAccount(jso.getString("userId"), jso.getString("name"), jso.getString("photoUrl"), jso.getString("gender"),
                        jso.getInteger("yearOfBirth"), jso.getMap("extras"));
            }
        }

        public void trackError(JSObject jso) {
            NForm nform = getCurrent(jso);
            if(nform != null) {
                nform.trackError(jso.getString("error"));
            }
        }

        public void trackAdImpression(JSObject jso) {
            NForm nform = getCurrent(jso);
            if(nform != null) {
                nform.trackAdImpression();
            }
        }

        public void trackAdClick(JSObject jso) {
            NForm nform = getCurrent(jso);
            if(nform != null) {
                nform.trackAdClick();
            }
        }

        /**
         * Joins each error field as "key : value" per line; e.g. {message: x, line: 3.0} gives
         * "message : x\nline : 3.0" after trimming.
         */
        public void trackOnError(JSObject jso) {
            NForm nform = getCurrent(jso);
            if (nform != null) {
                Map<String, Object> map = (Map<String, Object>) jso.get("error");
                StringBuilder e = new StringBuilder();

                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    e.append(entry.getKey()).append(" : ").append(entry.getValue()).append("\n");
                }
                nform.trackUncaughtError(e.toString().trim());
            }
        }
    }

}
