/*
 * Exercises the launched app from the page's side and the system's side: calls on the __Android
 * bridge, the WebView's clients, activity lifecycle and result callbacks, and the banner's ad
 * listener. Each test builds a fresh App, so launch has already run and its posted work has idled.
 * Answers are read back as the last URL the WebView loaded. Work the app posts with a delay only
 * runs when a test advances the main looper by hand.
 */
package com.evsalia.nest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;
import com.mirolio.appreneur.TrackerState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
	/**
	 * JUnit runs this after every test, even a failing one, so TrackerState is reset before the
	 * next test.
	 */
	@After
	public void forget() throws Exception {
		TrackerState.reset();
	}

	@Test
	public void bridgeExitsStartsAndLocksOrientation() throws Exception {
		App app = new App();
		app.bridge.startActivity("https://example.org/a");
		Intent started = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://example.org/a"), started.getData());

		// A capitalised "Portrait" still locks portrait, and "any" falls back to unspecified.
		app.bridge.lockOrientation("Portrait");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
		app.bridge.lockOrientation("landscape");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());
		app.bridge.lockOrientation("any");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.activity.getRequestedOrientation());

		// the user follows a link to another site: its page gets no answer from the bridge
		WebViewClient client = shadowOf(app.web).getWebViewClient();
		client.onPageStarted(app.web, "https://example.org/elsewhere", null);
		// Once the WebView has started a page outside the app, both startActivity and exit are
		// expected to do nothing.
		app.bridge.startActivity("https://example.org/b");
		app.bridge.exit();
		assertNull(shadowOf(app.activity).getNextStartedActivity());
		assertFalse(app.activity.isFinishing());

		// Returning to the app's own index page lets exit finish the activity again.
		client.onPageStarted(app.web, "file:///android_asset/app/index.html", null);
		app.bridge.exit();
		assertTrue(app.activity.isFinishing());
	}

	/**
	 * Writes a 4×4 PNG to the file and returns its bytes, for comparing with the data URL the page
	 * gets.
	 */
	private static byte[] png(File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		FileOutputStream os = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void fileChooserAnswersThePickedImageFromTheGallery() throws Exception {
		App app = new App();
		app.bridge.openFileChooser("image/*");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the chooser dialog is the gallery, which starts an ACTION_GET_CONTENT pick for
		// a result.
		shadowOf(dialog).clickOnItem(0);
		Intent pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		// the gallery answers with a picked image
		File image = new File(app.activity.getCacheDir(), "picked.png");
		byte[] bytes = png(image);
		shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		// The page gets the image back through __gCallback as a base64 data URL with no line
		// breaks, so the expected string is built from the same bytes.
		assertEquals("javascript:__gCallback(\"data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\")", app.lastUrl());
	}

	@Test
	public void fileChooserAnswersAFileOfAnotherType() throws Exception {
		App app = new App();
		final List<Uri> picked = new ArrayList<Uri>();
		// the page's <input type="file" accept="text/plain">, as the WebView hands it to the app
		WebChromeClient chrome = shadowOf(app.web).getWebChromeClient();
		// Invoked by reflection through the chrome client's runtime class, the way the WebView
		// hands a file input to the app.
		Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class);
		open.setAccessible(true);
		open.invoke(chrome, new ValueCallback<Uri>() {
			public void onReceiveValue(Uri uri) {
				picked.add(uri);
			}
		}, "text/plain");
		Intent chooser = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		Uri file = Uri.parse("content://documents/notes.txt");
		shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
		// For text/plain the chosen URI goes straight to the page's callback, unchanged and
		// exactly once.
		assertEquals(Collections.singletonList(file), picked);
	}

	@Test
	public void fileChooserAnswersTheCameraPicture() throws Exception {
		// Registers MediaScanner under MediaStore's authority before launch, so the app's calls
		// there reach it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		App app = new App();
		app.bridge.openFileChooser("image/*");
		// Item 1 is the camera, whose capture intent carries the EXTRA_OUTPUT URI the picture must
		// be written to.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent capture = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

		// the camera writes its picture where it was asked to
		File image = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		byte[] bytes = png(image);
		// The camera returns no data intent; the app must read the picture from the output path it
		// chose.
		shadowOf(app.activity).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals("javascript:__gCallback(\"data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\")", app.lastUrl());
	}

	/** The system's media scanner, which a file:// camera output goes through on its way out. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	@Test
	public void backKeyGoesToThePageInNativeAppMode() throws Exception {
		App app = new App();
		// The back key is handed to the page as __back() and the activity stays open.
		app.activity.onBackPressed();
		assertEquals("javascript:__back()", app.lastUrl());
		assertFalse(app.activity.isFinishing());
	}

	@Test
	public void closingTellsThePage() throws Exception {
		App app = new App();
		// Running the lifecycle down to destroy leaves __terminated() as the last URL loaded.
		app.controller.pause().stop().destroy();
		assertEquals("javascript:__terminated()", app.lastUrl());
	}

	@Test
	public void newIntentShowsTheFormOrOpensTheUrl() throws Exception {
		App app = new App();
		app.controller.newIntent(new Intent().putExtra("form", "news \"1\""));
		// The form name is JSON-quoted, so news "1" reaches the page as __show("news \"1\"") with
		// its quotes escaped.
		assertEquals("javascript:__show(\"news \\\"1\\\"\")", app.lastUrl());

		app.controller.newIntent(new Intent().putExtra("url", "https://example.org/push"));
		// A url extra is opened only after a delay: nothing at once, then the ACTION_VIEW after
		// 500 ms of looper time.
		assertNull(shadowOf(app.activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent view = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.org/push"), view.getData());

		// a url the app was launched with opens once, however often the page loads
		app.activity.setIntent(new Intent().putExtra("url", "https://example.org/launch"));
		WebViewClient client = shadowOf(app.web).getWebViewClient();
		client.onPageFinished(app.web, "file:///android_asset/app/index.html");
		client.onPageFinished(app.web, "file:///android_asset/app/index.html");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(Uri.parse("https://example.org/launch"), shadowOf(app.activity).getNextStartedActivity().getData());
		// The second page load must not start the launch URL again.
		assertNull(shadowOf(app.activity).getNextStartedActivity());
	}

	@Test
	public void geolocationPromptFollowsThePermissionAnswer() throws Exception {
		App app = new App();
		final List<Boolean> answers = new ArrayList<Boolean>();
		GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
			@Override
			public void invoke(String origin, boolean allow, boolean retain) {
				answers.add(allow);
			}
		};
		shadowOf(app.web).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", callback);
		// The prompt turns into a runtime request for ACCESS_FINE_LOCATION, and the WebView's
		// callback is held until the user answers.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
		assertTrue(answers.isEmpty());

		// the user denies the location permission
		app.activity.onRequestPermissionsResult(2002, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				new int[] {PackageManager.PERMISSION_DENIED});
		// A denial reaches the callback once with allow false.
		assertEquals(Arrays.asList(false), answers);
	}

	@Test
	public void bannerLoadsAndIsReportedOrIsDroppedOnFailure() throws Exception {
		App app = new App();
		// After launch the banner state is 2 and the banner view is an AdView.
		assertEquals(2, app.layout.getBannerState());
		AdView ad = (AdView) app.layout.getBannerView();

		// the page's tracker plugin has made its page current; the ad service reports an impression and a click
		app.execute("tracker", "k", "page", "p1", "/index.html", "1");
		ad.getAdListener().onAdLoaded();
		ad.performClick();
		String stored = TrackerState.stored(app.activity);
		// Both ad events are expected in the tracker's stored text once a page is current.
		assertTrue(stored, TrackerState.has(stored, "ad.impression"));
		assertTrue(stored, TrackerState.has(stored, "ad.click"));

		ad.getAdListener().onAdFailedToLoad(3);
		// The failure is handled through posted work, so the looper is idled before the state
		// reads 3 and the view is gone.
		App.idle();
		assertEquals(3, app.layout.getBannerState());
		assertNull(app.layout.getBannerView());
	}
}
