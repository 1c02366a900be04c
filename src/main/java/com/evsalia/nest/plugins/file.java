/*
 * Reports metadata for, or deletes, the path in params[0], depending on whether params[1] is
 * "load" or "remove". The path must exist, or NotFoundError is sent. The metadata map has the same
 * shape as one filelist entry.
 */
package com.evsalia.nest.plugins;

import android.content.Intent;

import java.io.File;
import java.util.HashMap;

public class file extends AbstractPlugin {
	@Override
	public void execute(String[] params){
    	if(params == null || params.length < 2) {
    		super.callbackWithMessage(1, "ArgumentError");
    		return;
    	}
    	
    	File file = new File(params[0]);
    	if(!file.exists()) {
    		super.callbackWithMessage(1, "NotFoundError");
    		return;
    	}

    	if("load".equals(params[1])) {
    		HashMap<String, Object> json = new HashMap<String, Object>();
    		
    		json.put("path", file.getAbsolutePath());
		    // size appears only for regular files. Directories have no size key.
		    if(file.isFile())
		    	json.put("size", file.length());
		    json.put("type", file.isDirectory() ? "<dir>" : "< file>");
		    // lastModified is in milliseconds since the epoch.
		    json.put("date", file.lastModified());
		   
		    callbackWithObject(0, json);
    	}
    	else if("remove".equals(params[1])) {
    		// File.delete fails on a directory that is not empty, so this reports
    		// NoModificationAllowedError.
    		if(!file.delete()) {
    			super.callbackWithMessage(1, "NoModificationAllowedError");
    			return;
    		}
    		super.callbackWithMessage(0, "");
    	}
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) { return false; }
}
