package com.evsalia.nest;

import android.content.Context;
import android.os.Bundle;

/**
 * The push adapter used when the build holds no GcmAdapterImpl: with no push service it has no token.
 */
public class GcmAdapter {
	protected final Context context;
	protected final String senderId;
	protected GcmHandler handler;

	public GcmAdapter(Context context, String senderId) {
		this.context = context;
		this.senderId = senderId;
	}

	public void setHandler(GcmHandler handler) {
		this.handler = handler;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public boolean checkPlayServices() {
		return false;
	}

	public String getToken() {
		return null;
	}
}
