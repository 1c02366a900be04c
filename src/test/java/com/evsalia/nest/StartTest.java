/*
 * Launches the app once and checks what the manifest wiring and launch set up: the classes Android
 * picked, the tracker's key and client id, the layout in the content view and the bridge on the
 * WebView.
 */
package com.evsalia.nest;


import com.mirolio.appreneur.NTracker;
import com.mirolio.appreneur.TrackerState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void forget() throws Exception {
		TrackerState.reset();
	}

	@Test
	public void launcherOpensThePageWithTheBridgeAndTheTrackerSetUp() throws Exception {
		App app = new App();
		assertTrue(app.activity instanceof MainActivity);
		assertTrue(app.activity.getApplication() instanceof MainApplication);
		assertEquals("nest-local-key", NTracker.instance().getAuthKey());
		assertNotNull(NTracker.instance().getClientId());

		// The layout manager's column must be the first child of android.R.id.content.
		assertEquals(app.layout.getLayoutContent(), ((android.view.ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals("file:///android_asset/app/index.html", app.web.getUrl());
		assertNotNull(app.bridge);

		// the page has loaded: the app installs NEST.xlib.execute on it
		shadowOf(app.web).getWebViewClient().onPageFinished(app.web, app.web.getUrl());
		// Finishing the load injects a script that defines NEST.xlib.execute to forward its
		// arguments to __Android.__fExecute.
		assertTrue(app.lastUrl().contains("NEST.xlib.execute = function()") && app.lastUrl().contains("__Android.__fExecute(a)"));
	}
}
