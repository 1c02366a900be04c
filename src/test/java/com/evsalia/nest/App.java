package com.evsalia.nest;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the app launched as Android does, its WebView and the object it registered as __Android.
 */
public class App {
	public final ActivityController<? extends AbstractActivity> controller;
	public final AbstractActivity activity;
	public final SimpleLayoutManager layout;
	public final WebView web;
	public final AbstractActivity.WebAppInterface bridge;

	@SuppressWarnings("unchecked")
	public App() throws Exception {
		controller = (ActivityController<? extends AbstractActivity>) Launcher.launch();
		activity = controller.get();
		layout = activity.layoutManager;
		web = (WebView) ((android.view.ViewGroup) layout.getLayoutContent()).getChildAt(1);
		bridge = (AbstractActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("__Android");
	}

	/** What the page's NEST.xlib.execute(plugin, key, args...) does; returns what reached the page. */
	public String execute(String... params) {
		bridge.__fExecute(params);
		idle();
		return lastUrl();
	}

	public String lastUrl() {
		return shadowOf(web).getLastLoadedUrl();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
