/*
 * Forwards tracking events from plugin calls to the NCustomNavigationTracker singleton. The first
 * argument names the event kind, and the remaining arguments are read by position for each kind,
 * with counts, timestamps and amounts parsed as numbers. The method is synchronized, so concurrent
 * calls reach the tracker one at a time. A kind that matches no branch is ignored, yet it is still
 * answered with success.
 */
package com.evsalia.nest.plugins;

import android.content.Intent;
import android.util.Log;

import com.mirolio.appreneur.NCustomNavigationTracker;

public class tracker extends AbstractPlugin {
    @Override
    public synchronized void execute(String[] args) {

        // Fewer than two arguments is reported as ArgumentError before any kind is examined.
        if (args == null || args.length < 2) {
            super.callbackWithMessage(1, "ArgumentError");
            return;
        }

        // Layout: kind, page id, referrer, timestamp. The timestamp must parse as an int, or
        // NumberFormatException leaves execute.
        if ("page".equals(args[0])) {
            String id = args[1];
            String referrer = args[2];
            int ts = Integer.parseInt(args[3]);

            Log.i("TRACK", "pageInit(" + id + ", " + referrer + ", " + ts);
            NCustomNavigationTracker.i().push(id, referrer, ts);
        }
        else if ("page.pause".equals(args[0])) {
            // The pause, resume and destroy kinds take the id from args[2] and the timestamp from
            // args[3]; args[1] is not read.
            String id = args[2];
            int ts = Integer.parseInt(args[3]);
            NCustomNavigationTracker.i().pause(id, ts);
        }
        else if ("page.resume".equals(args[0])) {
            String id = args[2];
            int ts = Integer.parseInt(args[3]);
            NCustomNavigationTracker.i().resume(id, ts);
        }
        else if ("page.destroy".equals(args[0])) {
            String id = args[2];
            int ts = Integer.parseInt(args[3]);
            NCustomNavigationTracker.i().destroy(id, ts);
        }
        else if ("action".equals(args[0])) {
            // Action events put the timestamp before the data, unlike page events.
            String name = args[1];
            int ts = Integer.parseInt(args[2]);
            String data = args[3];
            NCustomNavigationTracker.i().action(name, ts, data);
        }
        else if ("error.uncaught".equals(args[0])) {
            String message = args[1].trim();
            // The trimmed message is compared against one fixed syntax-error text, and that
            // message is dropped. Any other message is passed on untrimmed.
            if (!"Uncaught SyntaxError: Invalid or unexpected token".equals(message)) {
                NCustomNavigationTracker.i().uncaughted(args[1]);
            }
        }
        else if ("error".equals(args[0])) {
            NCustomNavigationTracker.i().error(args[1]);
        } else if ("purchase".equals(args[0])) {
            String id = args[1];
            String quantity = args[2];
            String value = args[3];
            String currency = args[4];
            // Quantity parses as int and value as double, so "2" and "9.99" become 2 and 9.99;
            // currency passes through as given. Payment uses the same layout.
            NCustomNavigationTracker.i().purchase(id, Integer.parseInt(quantity), Double.parseDouble(value), currency);
        } else  if ("payment".equals(args[0])) {
            String id = args[1];
            String quantity = args[2];
            String value = args[3];
            String currency = args[4];
            NCustomNavigationTracker.i().payment(id, Integer.parseInt(quantity), Double.parseDouble(value), currency);
        } else if ("ad.impression".equals(args[0])) {
            NCustomNavigationTracker.i().ad_impr();
        } else if ("ad.click".equals(args[0])) {
            NCustomNavigationTracker.i().ad_click();
        }

        // Every kind reaches this point, including unknown ones.
        super.callbackWithMessage(0, "");
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }
}
