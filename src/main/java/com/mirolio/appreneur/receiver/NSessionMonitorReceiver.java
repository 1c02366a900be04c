package com.mirolio.appreneur.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirolio.appreneur.NTracker;

import java.lang.reflect.Method;

/**
 * On the tracker's minute alarm, reports a session that ended without stop, or flushes.
 */
public class NSessionMonitorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("App.Alive".equals(intent.getAction())) {
            try {
                Method m = NTracker.class.getDeclaredMethod("checkSessionAlive");
                m.setAccessible(true);
                m.invoke(NTracker.instance());
            } catch (Throwable e) { e.printStackTrace(); }
        }
    }
}
