package com.mirolio.appreneur.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirolio.appreneur.NTracker;

/**
 * On boot and on the tracker's repeating alarm, sends a keepalive or flushes the stored events.
 */
public class NBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("NTracker.Alarm".equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            NTracker.instance().keepAliveOnBoot();
        }
    }
}
