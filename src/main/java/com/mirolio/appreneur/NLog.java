/*
 * Models one analytics record and turns it into a compact text line. A Builder subclass creates
 * the NLog, fills page, action, purchase, error and free-form parameters through chained calls,
 * and decides in onSubmit what submitting does; needFlush marks records that ask for immediate
 * delivery. toMessage writes each non-null field as its index in KEYS followed by a quoted or raw
 * value, so the numbers only make sense together with that list's order. Each record takes the
 * next value of a process-wide sequence counter and its creation time in seconds.
 */
package com.mirolio.appreneur;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NLog {
    public static final String TRACK_FORM = "page";
    public static final String TRACK_FORM_PAUSE = "page.pause";
    public static final String TRACK_FORM_RESUME = "page.resume";
    public static final String TRACK_FORM_RESTORE = "page.restore";
    public static final String TRACK_FORM_DESTROY = "page.destroy";
    protected static final String TRACK_FORM_BUG = "page.bug";
    public static final String TRACK_EVENT = "action";
    public static final String TRACK_ERROR = "error";
    public static final String TRACK_UNCAUGHTED = "error.uncaught";
    public static final String TRACK_FBCM = "push.token";
    public static final String TRACK_REMOTE_MESSAGE = "push.message";
    public static final String TRACK_ACTIVE = "app.active";
    public static final String TRACK_PURCHASE = "purchase";
    public static final String TRACK_RESUME = "app.resume";
    public static final String TRACK_PAUSE = "app.pause";
    public static final String TRACK_AD_IMPRESSION = "ad.impression";
    public static final String TRACK_AD_CLICK = "ad.click";
    public static final String TRACK_USER = "user";
    public static final String TRACK_PAYMENT = "payment";
    static final String TRACK_SIGNIN = "signin";
    static final String TRACK_SIGNOUT = "signout";
    static final String TRACK_SUBSCRIBE = "subscribe";
    static final String TRACK_UNSUBSCRIBE = "unsubscribe";
    public static final String TRACK_REFERRER_INSTALL = "referrer.install";

    // AD
    public static final String AD_TYPE_BANNER = "B";
    public static final String AD_TYPE_INTERSTITIAL = "I";
    public static final String AD_TYPE_NATIVE = "N";
    public static final String AD_TYPE_VIDEO = "V";

    public static final String GENDER_MALE = "M";
    public static final String GENDER_FEMALE = "F";
    public static final String GENDER_OTHER = "O";


    /**
     * Shared counter for request_seq; the constructor pre-increments it, so the first record after
     * reset gets 1.
     */
    private static long REQUEST_SEQ = 0;

    /**
     * A name's position in this list is the numeric key toMessage writes, so session_id is 1 and
     * timezone is 23; index 0 holds an empty name that no field uses. Reordering or inserting
     * entries changes every key after that point.
     */
    private static final List<String> KEYS = Arrays.asList("", "session_id", "request_seq", "request_date", "request_type", "app_ver",
            "latitude", "longitude", "page_id", "prev_page", "page_depth", "prev_depth",
            "page_time", "session_time", "action_id", "user_id", "error", "parameters",
            "purchase_name", "purchase_count", "purchase_value", "purchase_currency", "referral",
            "timezone");

    static void reset() {
        REQUEST_SEQ = 0;
    }

    static long currentUnixTime() {
        return System.currentTimeMillis()/1000L;
    }

    /**
     * SimpleDateFormat pattern Z gives the current offset as a sign plus four digits, such as
     * +0100; it is computed when the message is built, not when the record was created.
     */
    static String timezone() {
        return new SimpleDateFormat("Z", Locale.US).format(new Date());
    }


    private static Gson gson =  new GsonBuilder().create();

    final String type;
    String sessionId;
    String appVer;
    Double latitude;
    Double longitude;
    long requestSeq;
    long ts;
    String userId;
    Map<String, Object> params;
    String action;
    String purchaseName;
    Integer purchaseCount;
    Double purchaseValue;
    String currency;
    Object error;
    String page;
    Integer pageDepth;
    String pagePrev;
    Integer prevDepth;
    Long pageTime;
    Long sessionTime;


    NLog(String type) {
        // Sequence number and timestamp are fixed at construction, not at submit.
        this.requestSeq = ++REQUEST_SEQ;
        this.ts = currentUnixTime();
        this.type = type;
    }

    public String toMessage() {
        Map<String, Object> props = new HashMap<String, Object>();

        props.put("session_id", sessionId);
        props.put("request_seq", requestSeq);
        props.put("request_date", ts);
        props.put("request_type", type);
        props.put("timezone", timezone());

        // view
        props.put("page_id", page);
        props.put("page_depth", pageDepth);
        props.put("prev_page", pagePrev);
        props.put("prev_depth", prevDepth);
        props.put("page_time", pageTime);
        props.put("session_time", sessionTime);

        // action
        props.put("user_id", userId);
        props.put("action_id", action);
        props.put("app_ver", appVer);
        props.put("latitude", latitude);
        props.put("longitude", longitude);
        props.put("parameters", params);

        // error
        props.put("error", error);

        // purchase
        props.put("purchase_name", purchaseName);
        props.put("purchase_count", purchaseCount);
        props.put("purchase_value", purchaseValue);
        props.put("purchase_currency", currency);

        StringBuilder buff = new StringBuilder();

        buff.append("{");
        int size = 0;
        // HashMap order decides field order, so it can vary. Null values are skipped, and size
        // counts only written fields so commas go only between them: sessionId "s1" and requestSeq
        // 7 contribute 1:"s1" and 2:7.
        for (Map.Entry<String, Object> prop : props.entrySet()) {
            String key = prop.getKey();
            int index = KEYS.indexOf(key);
            Object prepared = prop.getValue();
            if (prepared != null) {
                if (size++ > 0) {
                    buff.append(",");
                }
                // Numbers and other non-text values come back from escape unchanged and are
                // appended as their toString form.
                buff.append(index).append(":").append(escape(prepared));
            }
        }
        buff.append("}\n");
        return buff.toString();
    }

    /**
     * Strings become quoted, escaped literals; maps are first turned into JSON by Gson and then
     * quoted as one string; a Throwable is replaced by its quoted stack trace. Anything else, such
     * as a number, is returned as is.
     */
    private Object escape(Object prepared) {
        if (prepared instanceof CharSequence) {
            return escapeJs(prepared.toString());
        } else if (prepared instanceof Map) {
            return escapeJs(gson.toJson(prepared));
        } else if (prepared instanceof Throwable) {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            PrintStream printer = new PrintStream(byteOut);
            ((Throwable) prepared).printStackTrace(printer);
            printer.flush();
            prepared = escapeJs(new String(byteOut.toByteArray()));
        }
        return prepared;
    }

    /**
     * Returns a double-quoted literal with backslash escapes; null or empty input gives just two
     * quote marks.
     */
    private String escapeJs(String string) {
        if ((string == null) || (0 == string.length()))
            return "\"\"";
        StringBuilder sb = new StringBuilder(string.length() + 4);

        char c;
        sb.append('"');
        for (int i = 0; i < string.length(); i++) {
            c = string.charAt(i);
            switch (c) {
                case '"':
                case '\\':
                    sb.append('\\');
                    sb.append(c);
                    break;
                // The forward slash is escaped too, giving \/.
                case '/':
                    sb.append('\\');
                    sb.append(c);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < ' ') {
                        String t = "000" + Integer.toHexString(c);
                        sb.append("\\u" + t.substring(t.length() - 4));
                    } else {
                        sb.append(c);
                    }

            }
        }
        sb.append('"');
        return sb.toString();
    }


    /**
     * Puts the marker "(unset)" in place of null.
     */
    protected static String ifunset(String value) {
        return (value == null) ? "(unset)" : value;
    }

    /**
     * Collects the fields of one NLog; subclasses decide in onSubmit how the record is delivered.
     */
    public static abstract class Builder {
        final String type;
        final NLog log;
        /**
         * Set by the calls for page init and close, errors, gender, birth year, purchases,
         * payments and push tokens; immediately can overwrite it either way.
         */
        boolean needFlush = false;

        Builder(String type) {
            this.type = type;
            log = new NLog(type);
        }

        public Builder sessionTime(Long since) {
            log.sessionTime = since;
            return this;
        }

        /**
         * A null form leaves all page fields unset, so they are left out of the message.
         */
        public Builder form(NForm form) {
            if (form != null) {
                log.page = form.name();
                log.pageDepth = form.depth();
                log.pagePrev = form.prevName();
                log.prevDepth = form.prevDepth();
                log.pageTime = form.formTime();
            }
            return this;
        }

        /**
         * Sets the same fields as form plus the immediate-delivery flag; formPause and formResume
         * do not set the flag.
         */
        public Builder formInit(NForm form) {
            form(form);
            needFlush = true;
            return this;
        }

        public Builder formPause(NForm form) {
            form(form);
            return this;
        }

        public Builder formResume(NForm form) {
            form(form);
            return this;
        }

        public Builder formClose(NForm form) {
            form(form);
            needFlush = true;
            return this;
        }

        protected Builder action(String action) {
            log.action = action;
            return this;
        }

        public Builder error(String error) {
            log.error = error;
            needFlush = true;
            return this;
        }

        public Builder error(Throwable e) {
            log.error = e;
            needFlush = true;
            return this;
        }

        public Builder exception(Throwable e) {
            log.error = e;
            needFlush = true;
            return this;
        }

        public Builder event(NForm form, String action) {
            form(form);
            log.action = action;
            return this;
        }

        /**
         * Valid only on a user record; otherwise it throws IllegalArgumentException before
         * anything changes. Null arguments add no parameter because param skips nulls.
         */
        public Builder account(String userid, String name, String photoUrl) {
            if (!TRACK_USER.equals(type)) {
                throw new IllegalArgumentException("Log Type requires TRACK_USER");
            }
            if (userid != null) {
                log.userId = userid;
            }
            param("user_id", userid);
            param("user_name", name);
            param("user_photoUrl", photoUrl);
            return this;
        }

        public Builder gender(String gender) {
            if (!TRACK_USER.equals(type)) {
                throw new IllegalArgumentException("Log Type requires TRACK_USER");
            }
            needFlush = true;
            return param("gender", gender);
        }

        public Builder yearOfBirth(Integer yearOfBirth) {
            if (!TRACK_USER.equals(type)) {
                throw new IllegalArgumentException("Log Type requires TRACK_USER");
            }
            needFlush = true;
            return param("yearOfBirth", yearOfBirth);
        }

        /**
         * Null or empty maps are ignored; otherwise the entries are merged into the existing
         * parameters, and a repeated key replaces the earlier value.
         */
        public Builder params(Map<String, Object> params) {
            if (params != null && params.size() > 0) {
                if (log.params == null) {
                    log.params = params;
                } else {
                    log.params.putAll(params);
                }
            }
            return this;
        }

        /**
         * A null value is dropped rather than stored, so the key stays absent from the parameters.
         */
        public Builder param(String key, Object value) {
            if (value != null) {
                if (log.params == null) {
                    log.params = new HashMap<String, Object>();
                }
                log.params.put(key, value);
            }
            return this;
        }

        /**
         * Each non-null Bundle value is stored as its toString text, so numbers arrive as strings
         * in the message.
         */
        public Builder params(Bundle params) {
            if (params != null) {
                if (log.params == null) {
                    log.params = new HashMap<String, Object>();
                }
                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    if (value != null) {
                        log.params.put(key, value.toString());
                    }
                }
            }
            return this;
        }

        /**
         * Throws unless the record type is purchase; payment below does the same for payment
         * records, and both fill the purchase_* fields.
         */
        public Builder purchase(NForm form, String name, int count, double value, String currencyCode) {
            if (!TRACK_PURCHASE.equals(type)) {
                throw new IllegalArgumentException("Log Type requires TRACK_PURCHASE");
            }
            form(form);
            log.purchaseName = name;
            log.purchaseCount = count;
            log.purchaseValue = value;
            log.currency = currencyCode;
            needFlush = true;
            return this;
        }

        public Builder payment(NForm form, String name, int count, double value, String currencyCode) {
            if (!TRACK_PAYMENT.equals(type)) {
                throw new IllegalArgumentException("Log Type requires TRACK_PAYMENT");
            }
            form(form);
            log.purchaseName = name;
            log.purchaseCount = count;
            log.purchaseValue = value;
            log.currency = currencyCode;
            needFlush = true;
            return this;
        }

        public Builder pushToken(String token) {
            needFlush = true;
            return param("push_token", token);
        }

        /**
         * Delegates to the subclass's onSubmit; this class sends nothing itself.
         */
        public void submit() {
            onSubmit();
        }

        boolean needFlush() {
            return needFlush;
        }

        /**
         * Overrides the flag set by earlier calls, and later calls that set the flag can turn it
         * back on.
         */
        Builder immediately(boolean flush) {
            this.needFlush = flush;
            return this;
        }

        abstract void onSubmit();
    }

}
