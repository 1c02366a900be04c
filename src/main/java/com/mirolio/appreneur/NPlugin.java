/*
 * Base class for add-on modules: constructing one registers it with NTracker, and perform handles
 * a named event and reports back through NPluginCallback with a value or an error.
 */
package com.mirolio.appreneur;

import android.content.Context;

public abstract class NPlugin {

    public static final Integer RESULT_UNDEFINED = 0;
    public static final Integer RESULT_OK = 1;
    public static final Integer RESULT_BAD = 2;

    public NPlugin(final Context context) {
        NTracker.addPlugin(this);
    }

    public abstract void reset();

    public abstract Object perform(String event, Object params, NPluginCallback callback);

    public static interface NPluginCallback {
        public void complete(String event, Object value, Throwable e);
    }

}
