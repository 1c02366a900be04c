/*
 * Application whose onCreate sets up NTracker before any activity of the app starts.
 */
package com.evsalia.nest;

import android.app.Application;

import com.mirolio.appreneur.NTracker;

public class MainApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NTracker.create(this);
	}
}
