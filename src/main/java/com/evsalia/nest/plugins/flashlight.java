/*
 * Turns the camera flash torch on or off through the legacy Camera API. The static camera is
 * shared by all instances and guarded by a lock on the class, so concurrent calls cannot open it
 * twice or release it while it is being opened.
 */
package com.evsalia.nest.plugins;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

public class flashlight extends AbstractPlugin {
	static
	Camera camera;

	@Override
	public void execute(String[] params){
    	if(params == null || params.length < 1) {
    		super.callbackWithMessage(1, "ArgumentError");
    		return;
    	}

        if(!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
        	super.callbackWithMessage(1, "FEATURE_CAMERA_FLASH");
        	return;
        }
        
		synchronized(flashlight.class) {
		    try {
		    	// The torch turns on for "on" in any case or "true" in any case, since
		    	// Boolean.parseBoolean ignores case. Every other value turns it off.
		    	if("on".equalsIgnoreCase(params[0]) || Boolean.parseBoolean(params[0])) {
		        	// A repeated "on" while the camera is held is a no-op that still reports
		        	// success.
		        	if(camera == null) {
		        		camera = Camera.open();
		        		Camera.Parameters p = camera.getParameters();
		        		
		        		p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		        		camera.setParameters(p);
		        		camera.startPreview();
		        	}
		        	super.callbackWithMessage(0, "");
		    	}
		    	else {
		    		if(camera != null) {
		        		camera.stopPreview();
		        		camera.release();
		        	}
		    		// The field is cleared even when it was already null, so "off" always succeeds
		    		// without touching the camera.
		    		camera = null;
		        	super.callbackWithMessage(0, "");
		    	}
		    }
		    catch(Exception e) {
		    	e.printStackTrace();
		    	super.callbackWithMessage(1, e.getMessage());
		    }
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) { return false; }
}
