/*
 * Reads the whole file at params[0] into memory, then returns it in a map under "result". In
 * "readAsDataURL" mode it is a base64 data URL whose MIME type comes from
 * ContentType.getContentType. In "readAsText" mode it is text decoded with the platform default
 * charset. Read errors report the exception message with code 1.
 */
package com.evsalia.nest.plugins;

import android.content.Intent;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class filereader extends AbstractPlugin  {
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

		FileInputStream fis = null;
		
		try {
	    	fis = new FileInputStream(file);
			byte[] readbytes = new byte[1024*4];
			int i;
			
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// read returns -1 at end of stream, which ends the loop. The buffer is 4 KB, so a 10
			// KB file takes three reads.
			while ((i = fis.read(readbytes)) > 0) {
				byteArrayOutputStream.write(readbytes, 0, i);
			}
	    	
	    	if("readAsDataURL".equals(params[1])) {
	    		String header = String.format("data:%s;base64,", ContentType.getContentType(file));
	    		// NO_WRAP keeps the base64 on one line. For example, the bytes "abc" give
	    		// data:<type>;base64,YWJj.
	    		String dataURL = header + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
	    		
	    		Map<String, Object> res = new HashMap<String, Object>();
	    		res.put("result", dataURL);
	    		callbackWithObject(0, res);
	    	}
	    	else if("readAsText".equals(params[1])) {
	    		Map<String, Object> res = new HashMap<String, Object>();
	    		// ByteArrayOutputStream.toString() decodes with the platform default charset.
	    		res.put("result", byteArrayOutputStream.toString());
	    		callbackWithObject(0, res);
	    	}
		}
		catch(Exception e) {
			super.callbackWithMessage(1, e.getMessage());
			e.printStackTrace();
		}
		finally {
			try {if(fis != null) fis.close();} catch(IOException e) {e.printStackTrace();}
		}
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) { return false; }
}
