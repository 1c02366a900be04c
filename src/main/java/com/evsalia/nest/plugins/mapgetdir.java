/*
 * Opens a map app on a geo: URI built from a latitude and longitude, with an optional label. It
 * always replies with success.
 */
package com.evsalia.nest.plugins;

import android.content.Intent;
import android.net.Uri;

public class mapgetdir extends AbstractPlugin  {
	@Override
	public void execute(String[] params){
    	if(params != null && params.length >= 2) {
			String coordinate;
			// For example, ("1.5","2.5") gives geo:0,0?q=1.5,2.5, and adding "Home" gives
			// geo:0,0?q=1.5,2.5 (Home).
			if(params.length < 3)
				coordinate = String.format("geo:0,0?q=%s,%s", params[0], params[1]);		// Lat Lon
			else
				coordinate = String.format("geo:0,0?q=%s,%s (%s)", params[0], params[1], params[2]);		// Lat Lon (label) 
				
			Intent mapCall = new Intent(Intent.ACTION_VIEW, Uri.parse(coordinate));
			
			mapCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(mapCall);
    	}
		// This runs even when fewer than two params skip the intent, so the caller gets success
		// either way.
		callbackWithMessage(0, null);
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) { return false; }
}
