/*
 * Lists the entries of a directory, by default the external storage root, as a list of maps with
 * path, size for files, type and date. Hidden entries are filtered out. Directories come first,
 * and within each group entries sort by name without regard to case.
 */
package com.evsalia.nest.plugins;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class filelist extends AbstractPlugin {
	@Override
	public void execute(String[] params){
		File root = Environment.getExternalStorageDirectory();
		
    	if(params != null && params.length > 0 && params[0]!= null ) {
	    	// A null params[0] keeps the default root. Any other string is used as given.
	    	root = new File(params[0]);
    	}
    	if(!root.exists()) {
    		super.callbackWithMessage(1, "NotFoundError");
    		return;
    	}
    	
    	// skip hidden files
    	File[] files = root.listFiles(new FileFilter() {
    		@Override
    		public boolean accept(File file) {
    			return !file.isHidden(); 
    		}
    	});
    	// listFiles returns null when the root is not a directory or cannot be read, so both cases
    	// report NotReadableError.
    	if(files == null) {
    		super.callbackWithMessage(1, "NotReadableError");
    		return;
    	}
    	
    	Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
	            // For example, a directory "b" sorts before a file "A.txt", while the files
	            // "a.txt" and "B.txt" sort as a.txt then B.txt. Entries that are neither files nor
	            // directories fall through to the name comparison.
	            if (f1.isDirectory() && f2.isFile())
	                return -1;
	            else if (f1.isFile() && f2.isDirectory())
	                return 1;
	            else
	            	return f1.getName().compareToIgnoreCase(f2.getName());
			}
    	});
    	
    	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    	for(File file : files) {
    		HashMap<String, Object> json = new HashMap<String, Object>();
    		
    		json.put("path", file.getAbsolutePath());
    		if(file.isFile())
    			json.put("size", file.length());
    		// The "< file>" marker has a space, the same string the file plugin uses, so callers
    		// can compare types across both plugins.
    		json.put("type", file.isDirectory() ? "<dir>" : "< file>");
    		json.put("date", file.lastModified());
    		
    		list.add(json);
    	}
    	
    	super.callbackWithObject(0, list);
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) { return false; }
}
