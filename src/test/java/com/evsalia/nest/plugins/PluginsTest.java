/*
 * Runs each plugin the way the page does, through App.execute with key "k", and checks both the
 * answer and the effect on the system under Robolectric's shadows. answer unpacks the __fCallback
 * URL: code 0 marks success and code 1 an error, whose data is usually an error name such as
 * ArgumentError or NotFoundError. Each test gets a fresh launch and a work folder in the cache for
 * its files, and Contacts plays the system's contacts provider where a test registers it.
 */
package com.evsalia.nest.plugins;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evsalia.nest.App;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mirolio.appreneur.TrackerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	private App app;
	private File dir;

	@Before
	public void launch() throws Exception {
		app = new App();
		// Files the file plugins read and write live here; mkdirs leaves an existing folder as it
		// is.
		dir = new File(app.activity.getCacheDir(), "work");
		dir.mkdirs();
	}

	/**
	 * Runs after each test so TrackerState's reset happens even when the test fails.
	 */
	@After
	public void forget() throws Exception {
		TrackerState.reset();
	}

	/** Checks that the page was answered with that code and returns the data it was given. */
	private static JsonElement answer(String url, int code) {
		// DOTALL lets the data group cross line breaks; the greedy (.*) takes everything up to the
		// final parenthesis, so data containing ")" still parses.
		Matcher m = Pattern.compile("javascript:__fCallback\\(\"k\", (\\d+), (.*)\\)", Pattern.DOTALL).matcher(url);
		assertTrue(url, m.matches());
		assertEquals(url, code, Integer.parseInt(m.group(1)));
		// The data is parsed as JSON, so a string answer comes back as a JSON primitive and null
		// as JsonNull.
		return JsonParser.parseString(m.group(2));
	}

	private File file(String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void backlightSetsAndAddsTheBrightness() {
		// with no brightness of its own yet, the app adds to the system's
		Settings.System.putInt(app.activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
		// System brightness 102 of 255 is 0.4, so adding 0.1 gives 0.5.
		assertEquals(0.5, answer(app.execute("backlight", "k", "0.1", "add"), 0).getAsJsonObject().get("brightness").getAsDouble(), 1e-6);
		assertEquals(0.8, answer(app.execute("backlight", "k", "0.8"), 0).getAsJsonObject().get("brightness").getAsDouble(), 1e-6);
		// Once 0.8 has been set, add works from the app's own value: 0.8 + 0.1 = 0.9, which the
		// window attributes also hold.
		assertEquals(0.9, answer(app.execute("backlight", "k", "0.1", "add"), 0).getAsJsonObject().get("brightness").getAsDouble(), 1e-6);
		assertEquals(0.9f, app.activity.getWindow().getAttributes().screenBrightness, 1e-6);
		// With no value the plugin answers code 1 with ArgumentError.
		assertEquals("ArgumentError", answer(app.execute("backlight", "k"), 1).getAsString());
	}

	@Test
	public void bannerMovesBetweenHeaderAndFooterAndHides() {
		ViewGroup root = (ViewGroup) app.layout.getLayoutContent();
		ViewGroup header = (ViewGroup) root.getChildAt(0);
		ViewGroup footer = (ViewGroup) root.getChildAt(2);
		// Placing the banner answers with null data and makes it a shown child of the header.
		assertTrue(answer(app.execute("banner", "k", "{\"position\":\"header\"}"), 0).isJsonNull());
		assertEquals(app.layout.getBannerView(), header.getChildAt(0));
		assertTrue(header.getChildAt(0).isShown());
		answer(app.execute("banner", "k", "{\"position\":\"footer\"}"), 0);
		// Moving to the footer must leave the header empty, since a view has only one parent.
		assertEquals(0, header.getChildCount());
		assertEquals(app.layout.getBannerView(), footer.getChildAt(0));
		answer(app.execute("banner", "k", "{\"position\":\"hide\"}"), 0);
		assertEquals(0, header.getChildCount() + footer.getChildCount());
	}

	@Test
	public void bannerWaitsWhileTheAdIsLoading() {
		// State 1 makes the plugin hold its answer, so execute returns the URL loaded before it.
		app.layout.setBannerState(1);
		String before = app.lastUrl();
		assertEquals(before, app.execute("banner", "k", "{\"position\":\"footer\"}"));
		app.layout.setBannerState(2);
		// After the state turns 2, a second of looper time is enough for the plugin to look again
		// and place the banner in the footer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		answer(app.lastUrl(), 0);
		assertEquals(app.layout.getBannerView(), ((ViewGroup) ((ViewGroup) app.layout.getLayoutContent()).getChildAt(2)).getChildAt(0));
	}

	@Test
	public void batteryAnswersLevelAndPlugged() {
		// the system keeps the battery state as a sticky broadcast
		app.activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42).putExtra("plugged", 1));
		// The plugin reads the sticky battery broadcast, reporting level 42, and plugged 1 as
		// true.
		JsonObject battery = answer(app.execute("battery", "k"), 0).getAsJsonObject();
		assertEquals(42, battery.get("level").getAsInt());
		assertTrue(battery.get("plugged").getAsBoolean());
	}

	@Test
	public void browseropenShowsTheUrlAndAnswersWhereTheUserLeft() {
		app.execute("browseropen", "k", "https://example.org/start");
		// browseropen starts WebViewActivity for a result; the test builds that activity from the
		// same intent to play the user's side.
		Intent intent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		ActivityController<WebViewActivity> browser = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		WebView web = (WebView) ((ViewGroup) browser.get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://example.org/start", web.getUrl());

		browser.get().onBackPressed();
		assertTrue(browser.get().isFinishing());
		// The activity's result is handed back by hand, and idling lets the plugin's answer reach
		// the page: the URL the user left on.
		shadowOf(app.activity).receiveResult(intent, shadowOf(browser.get()).getResultCode(), shadowOf(browser.get()).getResultIntent());
		App.idle();
		assertEquals("https://example.org/start", answer(app.lastUrl(), 0).getAsString());
	}

	/** The system's contacts provider: Ada with one phone number, Alan with two, each contact with its vCard (Alan's of unknown length). */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Each query answers only LOOKUP_KEY rows, ada then alan, whatever projection or
			// selection it was given.
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts.LOOKUP_KEY});
			cursor.addRow(new Object[] {"ada"});
			cursor.addRow(new Object[] {"alan"});
			if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
				cursor.addRow(new Object[] {"alan"}); // the phone table holds a row for each number
			}
			return cursor;
		}

		@Override
		public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
			try {
				File card = new File(getContext().getCacheDir(), uri.getLastPathSegment() + ".vcf");
				Files.write(card.toPath(), ("BEGIN:VCARD\r\nFN:" + uri.getLastPathSegment() + "\r\nEND:VCARD\r\n").getBytes("UTF-8"));
				// Ada's descriptor gives the file's real length; Alan's says UNKNOWN_LENGTH, so
				// the plugin has to read that card to its end.
				long length = "ada".equals(uri.getLastPathSegment()) ? card.length() : AssetFileDescriptor.UNKNOWN_LENGTH;
				return new AssetFileDescriptor(ParcelFileDescriptor.open(card, ParcelFileDescriptor.MODE_READ_ONLY), 0, length);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	@Test
	public void contactsvcfAnswersEachContactsVCardOnce() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Though alan appears twice in the phone rows, each card is expected once, ada's then
		// alan's, joined with no separator.
		assertEquals("BEGIN:VCARD\r\nFN:ada\r\nEND:VCARD\r\nBEGIN:VCARD\r\nFN:alan\r\nEND:VCARD\r\n",
				answer(app.execute("contactsvcf", "k"), 0).getAsString());
	}

	@Test
	public void databaseOpensFromTheAssetsRunsSqlAndDrops() {
		// Deleted first so openDatabase must create nest.sqlite itself; the name "nest" maps to
		// this file under the app's databases folder.
		File db = new File("/data/data/com.evsalia.nest/databases/nest.sqlite");
		db.delete();
		assertEquals("", answer(app.execute("database", "k", "openDatabase", "nest"), 0).getAsString());
		assertTrue(db.exists());
		// executeSql takes the SQL and its bind values as a JSON array; the memo table has to come
		// with the opened database.
		JsonObject insert = answer(app.execute("database", "k", "executeSql", "nest", "INSERT INTO memo (text) VALUES (?)", "[\"hello\"]"), 0).getAsJsonObject();
		assertEquals(1, insert.get("rowsAffected").getAsInt());
		JsonObject select = answer(app.execute("database", "k", "executeSql", "nest", "SELECT id, text FROM memo WHERE text = ?", "[\"hello\"]"), 0).getAsJsonObject();
		// For the SELECT, rowsAffected is expected to be 1, the one row found.
		assertEquals(1, select.get("rowsAffected").getAsInt());
		assertEquals("hello", select.getAsJsonArray("rows").get(0).getAsJsonObject().get("text").getAsString());

		answer(app.execute("database", "k", "dropDatabase", "nest"), 0);
		assertFalse(db.exists());
		// A name with parent-folder steps is refused with "openDatabase Error" and code 1.
		assertEquals("openDatabase Error", answer(app.execute("database", "k", "openDatabase", "../../nest"), 1).getAsString());
	}

	@Test
	public void downloadEnqueuesTheRequestAndShowsTheDownloads() {
		answer(app.execute("download", "k", "https://example.org/f.zip", "{\"title\":\"F\",\"cellular\":true,\"showView\":\"true\"}"), 0);
		DownloadManager dm = (DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		DownloadManager.Request request = shadowOf(dm).getRequest(0);
		assertEquals("F", shadowOf(request).getTitle().toString());
		assertEquals(Uri.parse("https://example.org/f.zip"), shadowOf(request).getUri());
		// cellular true allows mobile as well as Wi-Fi; showView, given as the string "true",
		// opens the downloads screen.
		assertEquals(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app.activity).getNextStartedActivity().getAction());

		assertEquals("ArgumentError", answer(app.execute("download", "k"), 1).getAsString());
	}

	@Test
	public void fileLoadsAndRemoves() throws Exception {
		File file = file("a.txt", "abc");
		JsonObject info = answer(app.execute("file", "k", file.getPath(), "load"), 0).getAsJsonObject();
		assertEquals(file.getAbsolutePath(), info.get("path").getAsString());
		assertEquals(3, info.get("size").getAsInt());
		// A plain file reports its type as "< file>", with a space; directories report "<dir>".
		assertEquals("< file>", info.get("type").getAsString());
		answer(app.execute("file", "k", file.getPath(), "remove"), 0);
		assertFalse(file.exists());
		// After remove, the same load fails with NotFoundError.
		assertEquals("NotFoundError", answer(app.execute("file", "k", file.getPath(), "load"), 1).getAsString());
	}

	@Test
	public void filelistListsFoldersFirstByNameWithoutHiddenFiles() throws Exception {
		file("b.txt", "b");
		file("A.txt", "a");
		file(".hidden", "h");
		new File(dir, "sub").mkdir();
		JsonArray list = answer(app.execute("filelist", "k", dir.getPath()), 0).getAsJsonArray();
		// The hidden dot file is left out, leaving three entries: the folder, then A.txt before
		// b.txt.
		assertEquals(3, list.size());
		assertEquals("<dir>", list.get(0).getAsJsonObject().get("type").getAsString());
		assertEquals(new File(dir, "A.txt").getAbsolutePath(), list.get(1).getAsJsonObject().get("path").getAsString());
		assertEquals(new File(dir, "b.txt").getAbsolutePath(), list.get(2).getAsJsonObject().get("path").getAsString());

		assertEquals("NotFoundError", answer(app.execute("filelist", "k", new File(dir, "none").getPath()), 1).getAsString());
		// Listing a path that is a file, not a folder, fails with NotReadableError.
		assertEquals("NotReadableError", answer(app.execute("filelist", "k", new File(dir, "b.txt").getPath()), 1).getAsString());
	}

	@Test
	public void filereaderReadsAsTextAndAsDataUrl() throws Exception {
		// The é checks that text is read as UTF-8 and that the data URL encodes the UTF-8 bytes
		// with type text/plain.
		File file = file("note.txt", "héllo");
		assertEquals("héllo", answer(app.execute("filereader", "k", file.getPath(), "readAsText"), 0).getAsJsonObject().get("result").getAsString());
		assertEquals("data:text/plain;base64," + Base64.encodeToString("héllo".getBytes("UTF-8"), Base64.NO_WRAP),
				answer(app.execute("filereader", "k", file.getPath(), "readAsDataURL"), 0).getAsJsonObject().get("result").getAsString());
		assertEquals("NotFoundError", answer(app.execute("filereader", "k", dir.getPath() + "/none", "readAsText"), 1).getAsString());
	}

	@Test
	public void filewriterWritesOverwritesAndAppends() throws Exception {
		String path = new File(dir, "out.txt").getPath();
		answer(app.execute("filewriter", "k", path, "writeAsText", "one", "false", "false"), 0);
		// The arguments after the text are two flags: with the first false, an existing file is
		// refused with ExistError.
		assertEquals("ExistError", answer(app.execute("filewriter", "k", path, "writeAsText", "two", "false", "false"), 1).getAsString());
		// First flag true allows the existing file and second flag true appends, giving "onetwo".
		answer(app.execute("filewriter", "k", path, "writeAsText", "two", "true", "true"), 0);
		assertEquals("onetwo", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
		// First true and second false overwrite, so only "three" remains.
		answer(app.execute("filewriter", "k", path, "writeAsText", "three", "true", "false"), 0);
		assertEquals("three", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
	}

	@Test
	public void flashlightTurnsTheTorchOnAndOffOrHasNoFlash() {
		// Without the camera-flash feature, the answer is code 1 with the feature's name.
		assertEquals("FEATURE_CAMERA_FLASH", answer(app.execute("flashlight", "k", "on"), 1).getAsString());

		shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		answer(app.execute("flashlight", "k", "on"), 0);
		// Reads the camera the flashlight class holds statically, to see the torch mode and
		// preview it set.
		Camera camera = flashlight.camera;
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isPreviewing());
		answer(app.execute("flashlight", "k", "off"), 0);
		// Turning off must release the camera.
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void mapgetdirOpensTheMapWithOrWithoutALabel() {
		// Without a label the map URI is geo:0,0?q=lat,lng; a label is appended as " (label)".
		answer(app.execute("mapgetdir", "k", "35.1", "139.2"), 0);
		assertEquals(Uri.parse("geo:0,0?q=35.1,139.2"), shadowOf(app.activity).getNextStartedActivity().getData());
		answer(app.execute("mapgetdir", "k", "35.1", "139.2", "Home"), 0);
		Intent map = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals(Uri.parse("geo:0,0?q=35.1,139.2 (Home)"), map.getData());
	}

	@Test
	public void sendobjectSharesTextOrAnImage() throws Exception {
		// Plain text is shared as ACTION_SEND with EXTRA_TEXT.
		answer(app.execute("sendobject", "k", "hello"), 0);
		Intent text = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, text.getAction());
		assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));

		byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
		answer(app.execute("sendobject", "k", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)), 0);
		Intent image = shadowOf(app.activity).getNextStartedActivity();
		assertEquals("image/png", image.getType());
		// An image data URL is decoded into a .png file shared by EXTRA_STREAM, byte for byte
		// equal to the input, with the MIME type from the URL.
		File written = new File(((Uri) image.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(written.getName().endsWith(".png"));
		assertArrayEquals(png, Files.readAllBytes(written.toPath()));

		// A MIME type with two slashes is rejected with "Invalid data".
		assertEquals("Invalid data", answer(app.execute("sendobject", "k", "data:image/a/b;base64,AAAA"), 1).getAsString());

		// no app can share it
		shadowOf(app.activity.getApplication()).checkActivities(true);
		// With checkActivities on and nothing to resolve the share, the plugin answers code 1.
		answer(app.execute("sendobject", "k", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)), 1);
	}

	@Test
	public void vibrateVibratesForTheGivenTime() {
		Vibrator vibrator = (Vibrator) app.activity.getSystemService(Context.VIBRATOR_SERVICE);
		// The plugin vibrates for the milliseconds given, here 500.
		answer(app.execute("vibrate", "k", "500"), 0);
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
		assertTrue(shadowOf(vibrator).isVibrating());

		// A device reporting no vibrator gets NotSupportedError.
		shadowOf(vibrator).setHasVibrator(false);
		assertEquals("NotSupportedError", answer(app.execute("vibrate", "k", "500"), 1).getAsString());
	}

	@Test
	public void trackerWritesPageActionErrorAndPurchaseLines() throws Exception {
		// Four event kinds, each written to the tracker's store; the checks look for each kind's
		// name and a value it carried.
		answer(app.execute("tracker", "k", "page", "p1", "/index.html", "1"), 0);
		answer(app.execute("tracker", "k", "action", "p1", "2", "tap"), 0);
		answer(app.execute("tracker", "k", "error", " bad thing "), 0);
		answer(app.execute("tracker", "k", "purchase", "order-1", "2", "9.5", "USD"), 0);
		String stored = TrackerState.stored(app.activity);
		// The stored text escapes / as \/ in "/index.html", and the error message is stored
		// trimmed.
		assertTrue(stored, stored.contains("4:\"page\"") && stored.contains("8:\"\\/index.html\""));
		assertTrue(stored, stored.contains("4:\"action\"") && stored.contains("14:\"tap\""));
		assertTrue(stored, stored.contains("4:\"error\"") && stored.contains("16:\"bad thing\""));
		assertTrue(stored, stored.contains("4:\"purchase\"") && stored.contains("18:\"order-1\"") && stored.contains("20:9.5"));

		// page with none of its arguments fails with ArgumentError.
		assertEquals("ArgumentError", answer(app.execute("tracker", "k", "page"), 1).getAsString());
	}

	@Test
	public void anUnknownOrAFailingPluginIsAnsweredWithAnError() {
		// An unknown plugin name answers with the class name it was looked up as, in the plugins
		// package.
		assertEquals("com.evsalia.nest.plugins.nosuch", answer(app.execute("nosuch", "k"), 1).getAsString());
		// A number argument that does not parse answers with the NumberFormatException message as
		// is.
		assertEquals("For input string: \"soon\"", answer(app.execute("tracker", "k", "page", "p1", "/index.html", "soon"), 1).getAsString());
	}
}
