/*
 * Gives plugins one way to answer the page: the key and data are turned into JSON, built into a
 * javascript: URL and loaded through a post on the view's thread, so callers may be on any thread.
 * Activity results ride on the shared listener list, where each startActivityForResult adds a
 * listener that forwards every result to onActivityResult.
 */
package com.evsalia.nest.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.evsalia.nest.ActivityResultListener;
import com.google.gson.Gson;

import java.util.List;

/**
 * A plugin that the page runs through NEST.xlib.execute(plugin, key, args...).
 * PluginAdapter sets its fields, then calls init() and execute(args); the answer reaches the page as
 * __fCallback(key, code, data).
 */
public abstract class AbstractPlugin {
	/**
	 * Must be an Activity when startActivityForResult is used, since that method casts it.
	 */
	protected Context context;
	protected View view;
	protected String fKey;
	protected Object layoutManager;
	protected List<ActivityResultListener> activityResultListenerList;

	public void init() {
	}

	public abstract void execute(String[] args);

	public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

	public Context getContext() {
		return context;
	}

	public void callbackWithMessage(int code, String message) {
		callbackWithObject(code, message);
	}

	public void callbackWithObject(int code, Object data) {
		callback(view, fKey, code, data);
	}

	static void callback(final View view, String fKey, int code, Object data) {
		Gson gson = new Gson();
		// Gson quotes both values, so key "k", code 0 and data "x" give
		// javascript:__fCallback("k", 0, "x"), and null data gives null.
		final String url = String.format("javascript:__fCallback(%s, %d, %s)", gson.toJson(fKey), code, gson.toJson(data));
		view.post(new Runnable() {
			public void run() {
				((WebView) view).loadUrl(url);
			}
		});
	}

	public void postDelayed(Runnable runnable, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
	}

	public void startActivity(Intent intent) {
		context.startActivity(intent);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		// Registered before the activity starts so the result finds it; it stays while
		// onActivityResult returns true and is removed on the first false.
		activityResultListenerList.add(new ActivityResultListener() {
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				if (!AbstractPlugin.this.onActivityResult(requestCode, resultCode, data)) {
					activityResultListenerList.remove(this);
				}
			}
		});
		((Activity) context).startActivityForResult(intent, requestCode);
	}
}
