/*
 * Starts a download through the system DownloadManager and replies as soon as the request is
 * queued, not when it finishes. The fields dm and downloadId are shared between execute and the
 * receiver it registers. The receiver reads them when the broadcast arrives, so it queries
 * whichever id the most recent execute stored. Optional JSON settings in params[1] set the title,
 * allow cellular data and open the system downloads screen.
 */
package com.evsalia.nest.plugins;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.gson.GsonBuilder;

import java.util.HashMap;

public class download extends AbstractPlugin {
	private long downloadId;
	private DownloadManager dm ;
	
	@Override
	public void execute(String[] params){
    	if(params == null || params.length < 1) {
    		super.callbackWithMessage(1, "ArgumentError");
    		return;
    	}
    	
    	// The receiver is registered anew on each execute. It logs a successful status, then
    	// unregisters itself on the first completion broadcast it gets.
    	final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downloadId);
					Cursor c = dm.query(query);
					if (c.moveToFirst()) {
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
							Log.i("download", "DownloadManager.STATUS_SUCCESSFUL");
						}
					}
					c.close();
					getContext().unregisterReceiver(this);
				}
			}
		};
    	
    	getContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    	dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    	
    	DownloadManager.Request request = new DownloadManager.Request(Uri.parse(params[0]));
    	// Downloads are limited to Wi-Fi unless the options set cellular, which adds mobile
    	// networks.
    	request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
    	
    	boolean showView = false;
    	if(params.length > 1 && params[1] != null) {
    		// If params[1] is not valid JSON, the error is logged and the defaults stay in place:
    		// Wi-Fi only, no title and no downloads screen.
    		try {
	    		HashMap<String, Object> data = new GsonBuilder()
	    				.create()
	    				.fromJson(params[1], HashMap.class);
	    		
	    		String title = (String) data.get("title");
	    		boolean cellular = checkBool(data.get("cellular"));
	    		showView = checkBool(data.get("showView"));
	    		
	    		if(title!=null)
	    			request.setTitle(title);
	    		
	    		if(cellular)
	    			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
    		}
    		catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	// dm.enqueue returns the id the receiver later filters by. Success is reported right after
    	// this, so the caller never learns the final status.
    	downloadId = dm.enqueue(request);
    	super.callbackWithMessage(0, "");
    	
    	if(showView) {
    		Intent intent = new Intent();
    		intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
    		startActivity(intent);
    	}
	}
	
	/**
	 * Returns true for Boolean.TRUE or any value whose text is "true" in any letter case, such as
	 * "TRUE". Null, numbers such as 1.0 and other strings give false.
	 */
	boolean checkBool(Object v) {
		if(v != null) {
			if(Boolean.TRUE.equals(v))
				return true;
			if("true".equalsIgnoreCase(v.toString()))
				return true;
			return false;
		}
		return false;
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) { return false; }
}
