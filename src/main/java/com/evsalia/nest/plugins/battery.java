/*
 * Reports the battery level and whether the device is on USB or AC power by registering a one-shot
 * receiver for the battery-changed broadcast. Because that broadcast is sticky, registering
 * delivers the current state, and the receiver answers once and then unregisters itself.
 */
package com.evsalia.nest.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.HashMap;

/**
 * バッテリー残量を取得する<br>
 */
public class battery extends AbstractPlugin {

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra("level", 0);
            // 2: USB給電, 1: AC給電
            boolean charging = (intent.getIntExtra("plugged", -1) == BatteryManager.BATTERY_PLUGGED_USB ||
                                 intent.getIntExtra("plugged", -1) == BatteryManager.BATTERY_PLUGGED_AC);
            HashMap<String, Object> result = new HashMap<String, Object>();
            result.put("level", level);
            result.put("plugged", charging);
            callbackWithObject(0, result);
            // Unregistering after the first delivery keeps later battery changes from sending more
            // callbacks to the same key.
            getContext().unregisterReceiver(this);
        }
    };

    @Override
    public void execute(String[] data) {
        getContext().registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
