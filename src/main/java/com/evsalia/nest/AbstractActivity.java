/*
 * Hosts one WebView that shows the app page, either the configured NEST.env.app.url or the bundled
 * asset index, and links that page to native code. onCreate sets up the WebView, installs the two
 * client classes and the __Android bridge, wires a PluginAdapter and a GcmAdapter, then loads the
 * page. When each page finishes loading, the client injects NEST.xlib.execute so page calls reach
 * the plugin adapter through __fExecute. It then pushes the device token and replays the launch
 * intent's form and url extras. pageUrl is set on every page start, and every bridge method checks
 * it through isAppPage before acting. File, camera and location requests send their results back
 * through listeners registered with the plugin adapter, or through the stored geolocation
 * callback.
 */
package com.evsalia.nest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.evsalia.nest.plugins.PluginAdapter;
import com.evsalia.nest.utils.IOUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractActivity extends FragmentActivity {
	
	/**
	 * Used when no url is configured; back and destroy notify the page only while the current url
	 * begins with this one.
	 */
	private final	String		NEST_APP_URL	= "file:///android_asset/app/index.html";
	
	/**
	 * Package-private so subclasses in this package log under the same tag.
	 */
	final	String				TAG		= "main";
	
	private	WebView				mainView;
	private PluginAdapter		pluginAdapter;
	private	GcmAdapter			gcmAdapter;
	/**
	 * The callback and the origin are held from the permission request until
	 * onRequestPermissionsResult answers the WebView with them; a second prompt before that answer
	 * replaces the first.
	 */
	private GeolocationPermissions.Callback geolocationCallback;
	private String				geolocationOrigin;
	/**
	 * Volatile because onPageStarted writes it on the UI thread, while bridge methods read it on
	 * the WebView's JavaScript thread.
	 */
	private volatile String		pageUrl;
	/**
	 * Protected so subclasses can add a banner and install the manager's final content.
	 */
	protected	SimpleLayoutManager	layoutManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The WebView is placed inside the layout manager rather than set directly, so that a
		// subclass can lay a banner out around it.
		this.layoutManager	= new SimpleLayoutManager(this);	//for Ad Banner
		this.mainView	= new WebView(this);
		this.layoutManager.setContentView(mainView);
		
		WebSettings settings = this.mainView.getSettings();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowUniversalAccessFromFileURLs(true);
		}
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setGeolocationEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		
		// An explicit database path is only needed before KitKat; later WebViews manage the
		// location themselves.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			this.mainView.getSettings().setDatabasePath("/data/data/" + this.mainView.getContext().getPackageName() + "/databases/");
		}
		settings.setGeolocationDatabasePath(getFilesDir().getPath());
		
		this.mainView.setHorizontalScrollBarEnabled(true);
		this.mainView.setVerticalScrollBarEnabled(true);
		this.mainView.setScrollbarFadingEnabled(true);
		this.mainView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		this.mainView.setWebViewClient(new WebViewClientImpl());
		this.mainView.setWebChromeClient(new WebChromeClientImpl());
		// Page scripts reach WebAppInterface as __Android; the script injected after each page
		// load calls __Android.__fExecute.
		this.mainView.addJavascriptInterface(new WebAppInterface(), "__Android");

		// The adapter gets the context, view and layout manager before any page loads, so plugin
		// calls from the first page can use them.
		pluginAdapter = new PluginAdapter();
		pluginAdapter.setContext(this);
		pluginAdapter.setView(this.mainView);
		pluginAdapter.setLayoutManager(this.layoutManager);
		
		// Must be created before loadUrl, because onPageFinished calls onNewGcmToken, which reads
		// gcmAdapter.
		gcmAdapter = getGcmAdapter();
		gcmAdapter.onCreate(savedInstanceState);
		
		loadUrl();
		// Orientation stays free until the page calls lockOrientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * With a sender id, tries to build GcmAdapterImpl by reflection through its (Context, String)
	 * constructor. Any failure there, such as a missing class, a missing constructor or a failed
	 * cast, falls back to the plain GcmAdapter. The plain adapter is also used when no sender id
	 * is configured, in which case it receives null.
	 */
	private GcmAdapter getGcmAdapter() {
		String senderId = getSenderID();
		if (senderId != null) {
			try {
				// Optional implementation, looked up by name when it is part of the build
				GcmAdapter gcmAdapter = (GcmAdapter) Class.forName("com.evsalia.nest.GcmAdapterImpl").
						getConstructor(Context.class, String.class).newInstance(this, senderId);
				// Only the reflected implementation gets a handler, so only it pushes new tokens
				// to the page.
				gcmAdapter.setHandler(new GcmHandler() {
					@Override
					public void onNewToken() {
						onNewGcmToken();
					}
				});
				Log.i(TAG, "Load GcmAdapterImpl");
				return gcmAdapter;
			} catch (Exception e) {
				// fall back to the default adapter
			}
		}
		Log.i(TAG, "Load GcmAdapter");
		return new GcmAdapter(this, senderId);
	}

	/**
	 * Writes the token into NEST.env.app.deviceToken by running a javascript: url, and skips a
	 * null or empty token. It runs both from the token handler and after every page load, so the
	 * page gets the token whichever of the two comes last.
	 */
	private void onNewGcmToken() {
		String token = gcmAdapter.getToken();
		if (token != null && !token.isEmpty()) {
			String url = String.format("javascript:(function () { NEST.env.app.deviceToken = '%s'; })()", token);
			mainView.loadUrl(url);
			Log.d(TAG, "onPageLoadFinished : " + url);
		}
	}

	/**
	 * pageUrl is set before loading because isAppPage dereferences it and may run before
	 * onPageStarted. For example, with no NEST.env.app.url configured, both pageUrl and the loaded
	 * page are the asset index.
	 */
	private void loadUrl() {
		String url = CFG.instance(this).getString("NEST.env.app.url");
		pageUrl = url != null ? url : NEST_APP_URL;
		if (url != null) {
			this.mainView.loadUrl(url);
		} else {
			this.mainView.loadUrl(NEST_APP_URL);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		gcmAdapter.checkPlayServices();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// In native-app mode back never navigates history or closes the activity; it only calls
		// the page's __back() while the bundled index is shown, and otherwise does nothing.
		if (isJsNativeApp() && mainView != null) {
			if (mainView.getUrl() != null && mainView.getUrl().startsWith(NEST_APP_URL)) {
				Log.i(TAG, "onBackPressed");
				mainView.loadUrl("javascript:__back()");
			}
		} else if (mainView != null && mainView.canGoBack()) {
			mainView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	// The page whose calls the bridge answers: one of the app's assets or its configured url.
	private boolean isAppPage() {
		// Both tests are plain prefix matches: any asset page passes, and so does any url that
		// begins with the configured url character for character.
		String appUrl = CFG.instance(this).getString("NEST.env.app.url");
		return pageUrl.startsWith("file:///android_asset/") || (appUrl != null && pageUrl.startsWith(appUrl));
	}

	private boolean isJsNativeApp() {
		// parseBoolean is true only for "true" in any letter case; a missing key uses the default
		// "false", so any other value means false.
		String value = CFG.instance(this).getString("NEST.env.app.nativeApp", "false");
		return Boolean.parseBoolean(value);
	}

	private String getSenderID() {
		// Returns null when no sender id is configured, and that selects the plain GcmAdapter.
		return CFG.instance(this).getString("NEST.env.app.senderId");
	}

	@Override
	protected void onDestroy() {
		// The page's __terminated() is called before super.onDestroy, while the WebView is still
		// alive.
		if (isJsNativeApp() && mainView != null) {
			if (mainView.getUrl() != null && mainView.getUrl().startsWith(NEST_APP_URL)) {
				Log.i(TAG, "onDestroy");
				mainView.loadUrl("javascript:__terminated()");
			}
		}
		super.onDestroy();
	}
	
	private void animate(WebView view) {
        Animation animation = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in);
        view.startAnimation(animation);
    }
	
	/**
	 * These codes let each listener registered with the plugin adapter ignore results that were
	 * meant for the other request.
	 */
	private static final int REQUEST_FILECHOOSER	= 1001;
	private static final int REQUEST_IMAGE_CAPTURE	= 1002;
	
	protected void __openFileChooser(final ValueCallback<Uri> vc, final String acceptType, final String hint) {
		// Passes the picked Uri, or null when the request is cancelled or returns no data, to vc.
		// It unregisters itself in finally, so it handles only one result even if vc throws.
		final ActivityResultListener chooserResult = new ActivityResultListener() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				if (requestCode != REQUEST_FILECHOOSER) {
					return;
				}
				try {
					Uri uri = (data != null && resultCode == Activity.RESULT_OK) ? data.getData() : null;
					vc.onReceiveValue(uri);
				} finally {
					pluginAdapter.remove(this);
				}
			}
		};
		// The type is lower-cased, so "Image/PNG" also gets the gallery-or-camera dialog; every
		// other type goes to the system chooser.
		if (!acceptType.toLowerCase().startsWith("image/")) {
			pluginAdapter.add(chooserResult);
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType(acceptType);
			startActivityForResult(Intent.createChooser(i, "Choose a File"), REQUEST_FILECHOOSER);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setCancelable(true);
			builder.setItems(new String[] { "Photo Gallery", "Camera" }, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The which index follows the order of the items array: 0 is the gallery and 1
					// is the camera.
					if (which == 0) { //Photo Gallery
						pluginAdapter.add(chooserResult);
						Intent i = new Intent(Intent.ACTION_GET_CONTENT);
						i.addCategory(Intent.CATEGORY_OPENABLE);
						i.setType(acceptType);
						startActivityForResult(i, REQUEST_FILECHOOSER);
					} else if (which == 1) { //Camera
						// Write access decides the outcome: with it the camera writes a full-size
						// file, and without it only the thumbnail bitmap comes back.
						boolean accessStorage = AbstractActivity.this.getPackageManager().checkPermission(
								Manifest.permission.WRITE_EXTERNAL_STORAGE, AbstractActivity.this.getPackageName()) == PackageManager.PERMISSION_GRANTED;
						
						// The path takes the form <package>/IMG_yyyyMMdd_hhmmss.png under the
						// public Pictures directory; hh is the 12-hour clock.
						final String relPath = String.format("%s/IMG_%s.png", 
								AbstractActivity.this.getPackageName(), new SimpleDateFormat("yyyyMMdd_hhmmss").format(new Date()));
						final File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), relPath);
						final Uri imageUri = Uri.fromFile(imageFile);
						if (accessStorage) {
							// The package folder is deleted and created again before each capture,
							// so it only ever holds the latest camera image.
							IOUtils.deleteDirectory(imageFile.getParentFile());
							imageFile.getParentFile().mkdirs();
							Log.i(TAG, "ACTION_IMAGE_CAPTURE : " + imageFile);
						}
						// On RESULT_OK with write access, the file is resized in place and its Uri
						// is returned. Without write access, the thumbnail is written to a cache
						// PNG and that file's Uri is returned. Any other result code returns null.
						pluginAdapter.add(new ActivityResultListener() {
							@Override
							public void onActivityResult(int requestCode, int resultCode, Intent data) {
								if (requestCode != REQUEST_IMAGE_CAPTURE) {
									return;
								}
								try {
									if (resultCode == Activity.RESULT_OK) {
										if (accessStorage) {
											IOUtils.resizeImageFile(imageFile);
											vc.onReceiveValue(imageUri);
										} else {
											// Without EXTRA_OUTPUT the camera returns its small
											// bitmap in the "data" extra.
											Bitmap bitmap = (Bitmap)data.getExtras().get("data");
											File cacheFile = new File(getCacheDir(), "image." + System.currentTimeMillis() + ".png");
											
											FileOutputStream os = null;
											try {
												os = new FileOutputStream(cacheFile);
												bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
												// The stream is closed before the Uri is handed over
												// so the file is complete; finally closes it again
												// to cover the case where compress throws.
												IOUtils.close(os);
												
												bitmap.recycle();
												
												Uri uri = Uri.fromFile(cacheFile);
												vc.onReceiveValue(uri);
											} catch (Exception e) {
												vc.onReceiveValue(null);
												e.printStackTrace();
											} finally {
												// The cache file is only marked for deletion when
												// the VM exits, so the page can still read it after
												// vc returns.
												cacheFile.deleteOnExit();
												IOUtils.close(os);
											}
										}
									} else {
										vc.onReceiveValue(null);
									}
								} finally {
									pluginAdapter.remove(this);
								}
							}
						});
						
						Intent cameraImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						if (accessStorage) {
							// The camera is given an output file only when it can be written,
							// matching the branch the listener takes.
							cameraImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
						}
						AbstractActivity.this.startActivityForResult(cameraImageIntent, REQUEST_IMAGE_CAPTURE);
					}
				}
			});
			builder.setInverseBackgroundForced(true);
			builder.show();
		}
	}
	
	/**
	 * Reads the whole stream in 2048-byte chunks and returns a data URL that is always labelled
	 * image/png, whatever the real type. Any exception prints its stack trace and returns null.
	 * NO_WRAP keeps the Base64 text on one line so it fits inside a JavaScript string literal.
	 */
	public String getPhotoBase64Encoded(Uri uri) {
        InputStream inputStream = null;
        try {
            inputStream = getContentResolver().openInputStream(uri);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int read;

            while((read = inputStream.read(buffer))> 0) {
                byteBuffer.write(buffer, 0, read);
            }
            return "data:image/png;base64," + Base64.encodeToString(byteBuffer.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
            	if (inputStream != null) {
                    inputStream.close();
            	}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	@Override
    protected synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The plugin adapter sees each result first, which includes the file chooser and camera
    	// listeners registered above.
    	pluginAdapter.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String form = bundle.getString("form");
			if (form != null) {
				mainView.loadUrl("javascript:__show(" + JSONObject.quote(form) + ")");
			}
			final String url = bundle.getString("url");
			if (url != null) {
				new Handler().postDelayed(new Runnable() { //지연 실행
					@Override
					public void run() {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}
				}, 500);
			}
		}
	}

	/**
	 * Ties the requestPermissions call made in the geolocation prompt to this result.
	 */
	private static final int REQUEST_FINE_LOCATION	= 2002;
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_FINE_LOCATION) {
			// An empty grantResults, as from an interrupted request, counts as a denial; the
			// answer is not kept for later prompts.
			boolean result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (geolocationCallback != null) {
				geolocationCallback.invoke(geolocationOrigin, result, false);
			}
		}
	}

	/**
	 * Each method is called by page scripts and returns silently unless isAppPage accepts the
	 * current pageUrl.
	 */
	public class WebAppInterface {
    	
		WebAppInterface() {
		}
		
		@JavascriptInterface
        public void exit() {
            if (!isAppPage()) return;
            finish();
        }
		
    	@JavascriptInterface
    	public void startActivity(String url) {
    		if (!isAppPage()) return;
    		Log.i(TAG, "WebAppInterface::startActivity(" + url);
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    		AbstractActivity.this.startActivity(intent);
    	}
    	
		@JavascriptInterface
		public void openFileChooser(String acceptType) {
			if (!isAppPage()) return;
			ValueCallback<Uri> callback = new ValueCallback<Uri>() {
				@Override
				public void onReceiveValue(Uri uri) {
					Log.i(TAG, "WebAppInterface::onReceiveValue(" + uri);
					mainView.loadUrl("javascript:__gCallback(\"" + getPhotoBase64Encoded(uri) + "\")");
					System.gc();
				}
			};
			__openFileChooser(callback, "image/*", null);
    	}

		@JavascriptInterface
		public void lockOrientation(String... orientations) {
			if (!isAppPage()) return;
			if (orientations != null && orientations.length > 0) {
				final String orientation = orientations[0].toLowerCase();
				if (orientation.contains("portrait")) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if (orientation.contains("landscape")) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			}
		}

		@JavascriptInterface
		public void __fExecute(String... params) {
		    if (!isAppPage()) return;
		    pluginAdapter.invoke(params);
		}
	}
	
	private class WebViewClientImpl extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.e(TAG, "WebViewClientImpl::onReceivedError(" + description);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isJsNativeApp()) {
				if (url.startsWith("file:///android_asset/")) {
					return super.shouldOverrideUrlLoading(view, url);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				}
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Updated when loading starts, so the bridge sees the new page before it finishes
			// loading.
			pageUrl = url;
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The steps run in this order: show the view, inject execute, push the token, replay
			// the intent extras, then remove the extras so later page loads do not replay them.
			animate(view);
			view.setVisibility(View.VISIBLE);
			
			// Each defined argument is turned into a string, while null and undefined pass through
			// unchanged, because != undefined is false for both. For example, execute("a", 2,
			// undefined) sends ["a", "2", undefined].
			String script =	"NEST.xlib.execute = function() {"
						+	" var a = [];"
						+	" for(var i=0; i<arguments.length; i++)"
						+	" if (arguments[i] != undefined)"
						+	" a.push(arguments[i].toString());"
						+	" else"
						+	" a.push(arguments[i]);"
						+	" __Android.__fExecute(a);"
						+	" };";
			view.loadUrl("javascript:" + script);

			onNewGcmToken();
			onNewIntent(getIntent());
			getIntent().removeExtra("form");
			getIntent().removeExtra("url");

			super.onPageFinished(view, url);
		}
	}
	
	private	class WebChromeClientImpl extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			Log.i(TAG,"WebChromeClientImpl::onConsoleMessage(" + cm.message());
			return super.onConsoleMessage(cm);
		}
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) { 
			Log.i(TAG,"WebChromeClientImpl::onExceededDatabaseQuota(" + currentQuota);
	// Each overflow grants ten times the current quota, for example 1,000,000 bytes becomes
	// 10,000,000.
	quotaUpdater.updateQuota(currentQuota*10);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& ContextCompat.checkSelfPermission(AbstractActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(AbstractActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
					ActivityCompat.requestPermissions(AbstractActivity.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_FINE_LOCATION);
					geolocationOrigin = origin;
					geolocationCallback = callback;
				} else {
					callback.invoke(origin, false, false);
				}
			} else {
				callback.invoke(origin, true, false);
			}
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			this.openFileChooser(uploadMsg, "image/*", null);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			this.openFileChooser(uploadMsg, acceptType, null);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			AbstractActivity.this.__openFileChooser(uploadMsg, acceptType, capture);
		}

	}

	/**
	 * Lets the anonymous classes above get the activity, for example to build the dialog.
	 */
	public Activity getActivity() {
		return this;
	}
}
