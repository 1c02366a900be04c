/*
 * Vibrates the device for the duration in args[0], using the system Vibrator. It reports
 * ArgumentError when no argument is given, NotSupportedError when the device lacks a vibrator, and
 * code 0 otherwise.
 */
package com.evsalia.nest.plugins;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

public class vibrate extends AbstractPlugin {
    @Override
    public void execute(String[] args) {

        if (args == null || args.length < 1) {
            super.callbackWithMessage(1, "ArgumentError");
            return;
        }

        Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (!vibrator.hasVibrator()) {
            super.callbackWithMessage(1, "NotSupportedError");
            return;
        }

        // args[0] is the time to vibrate, in milliseconds.
        Log.i("Vibrator", "timeout : " + args[0]);
        // A non-numeric duration throws NumberFormatException before any callback.
        vibrator.vibrate(Long.parseLong(args[0]));
        super.callbackWithMessage(0, "");
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
