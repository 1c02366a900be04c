/*
 * Writes params[2] as text to the path in params[0]. params[3] must be exactly "true" to allow
 * writing over an existing file. params[4] equal to "true" appends, and any other value truncates.
 * Only the "writeAsText" mode is handled.
 */
package com.evsalia.nest.plugins;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class filewriter extends AbstractPlugin {
	@Override
	public void execute(String[] params){
    	if(params == null || params.length < 5) {
    		super.callbackWithMessage(1, "ArgumentError");
    		return;
    	}
    	File file = new File(params[0]);
    	// The existence check runs before the mode check, so an unknown mode on an existing file
    	// reports ExistError rather than NoSuchMethodError.
    	if("true".equals(params[3]) == false && file.exists()) {
    		callbackWithMessage(1, "ExistError");
    		return;
    	}
    	boolean append = "true".equals(params[4]);
    	
    	if("writeAsText".equals(params[1])) {
	    	FileOutputStream fos = null;
	    	try {
	    		fos = new FileOutputStream(file, append);
	    		// getBytes uses the platform default charset.
	    		fos.write(params[2].getBytes());
	    		callbackWithMessage(0, "");
	    	}
			catch(Exception e) {
				callbackWithMessage(1, e.getMessage());
				e.printStackTrace();
			}
			finally {
				try {if(fos != null) fos.close();} catch(IOException e) {e.printStackTrace();}
			}
    	}
    	else {
    		callbackWithMessage(1, "NoSuchMethodError");
    	}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) { return false; }
}
