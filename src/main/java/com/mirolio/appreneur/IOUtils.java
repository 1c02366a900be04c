/*
 * Gathers device and app facts for the tracker: version, an identifier for the install, screen
 * size, tablet, root and emulator checks, installer and package name, plus helpers for closing
 * streams and hex encoding. getSystemId is the main chain: it tries the Android ID, then a
 * hardware address from getInternalId, then the MediaDrm unique id from getWideVineId, then a
 * random UUID, and passes whichever succeeds first through wrap. Most lookups catch exceptions and
 * return null or a default, so callers must handle null results. The class has no fields, so no
 * state is kept between calls.
 */
package com.mirolio.appreneur;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class IOUtils {

	/**
	 * Null is ignored and an IOException is only printed, so callers can close in a finally block
	 * without their own try, as NDatabaseFile.write does.
	 */
	static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) { 	
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Returns this package's versionName; if the package lookup throws, the "0.0.0" default is
	 * returned instead.
	 */
	static String getApplicationVersion(Context context) {
		String result = "0.0.0";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			result = pi.versionName;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}
	
	static long getApplicationVersionCode(Context context) {
		return 0;
	}
	
	/**
	 * Takes the absolute value of the String hash so wrap appends it as plain digits.
	 */
	static int hashCode(String pString) {
		return Math.abs(pString.hashCode());
	}
	
	/**
	 * Appends the model's hash to the id, keeps only letters, digits, '-' and '_', lowercases, and
	 * cuts to 40 characters; e.g. "AbC:1" with model hash 123 becomes "AbC:1123", then "abc1123".
	 */
	static String wrap(String pString) {
		String hash = pString + hashCode(android.os.Build.MODEL);
		String result = hash.replaceAll("[^a-zA-Z0-9-_]", "");
		result = result.toLowerCase(Locale.US);
		if (result.length() > 40) {
			result = result.substring(0,40);
		}
		return result;
	}
	
	static String getSystemId(Context context) {
		// Android ID
		String systemId = getAndroidId(context);
		// Null, empty and this one fixed value are rejected, so the chain falls through to the
		// hardware address.
		if (systemId != null && !"".equals(systemId) && !"9774d56d682e549c".equals(systemId)) {
			return wrap(systemId);
		}
		// Network hardware address
		systemId = getInternalId(context);
		if (systemId != null && !"".equals(systemId)) {
			return wrap(systemId);
		}
		// WideVine Key Info
		systemId = getWideVineId();
		if (systemId != null) {
			return wrap(systemId);
		}
		// Random UUID
		systemId = UUID.randomUUID().toString();
		systemId = systemId.replace("-","");
		return wrap(systemId);
	}
	
	static String getAdId(Context context) {
		return null;
	}
	
	/**
	 * Asks a MediaDrm built with a fixed scheme UUID for its device unique id bytes and turns them
	 * into text; API levels below 18, an empty or null array, or any exception yield null.
	 */
	static String getWideVineId() {
		String deviceUniqueId = "";
		boolean hasKey = false;
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				MediaDrm mediaDrm = new MediaDrm(new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL));
				byte[] mediaByteName = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
				mediaDrm.release();
				if (mediaByteName != null && mediaByteName.length > 0) {
					// Keep alphanumeric bytes as characters and hex-encode the others.
					for (int i = 0; i < mediaByteName.length; i++) {
						// Example: bytes 0x41 and 0x2B become "A" and "2b", giving "A2b".
						if (0x30 <= mediaByteName[i] && mediaByteName[i] <= 0x39  // 0~9
								|| 0x41 <= mediaByteName[i] && mediaByteName[i] <= 0x5a  // A~Z
								|| 0x61 <= mediaByteName[i] && mediaByteName[i] <= 0x7a // a~z
								) {
							deviceUniqueId += new String(new byte[] {mediaByteName[i]});
						} else {
							deviceUniqueId += toHexString(new byte[] {mediaByteName[i]});
						}
					}
					deviceUniqueId = deviceUniqueId.trim();
					hasKey = deviceUniqueId != null;
				}
			}
		} catch (Throwable e) { }
		return hasKey ? deviceUniqueId : null;
	}
	
	/**
	 * Each byte becomes two lowercase hex digits, masked with 0xFF so negative bytes map to 80
	 * through ff; e.g. {-1, 10} gives "ff0a".
	 */
	public static String toHexString(byte[] buffer) {
		String hexChars = "0123456789abcdef";
		char[] hexArray = hexChars.toCharArray();
		char[] hexChar = new char[buffer.length * 2];
		for ( int j = 0; j < buffer.length; j++ ) {
			int v = buffer[j] & 0xFF;
			hexChar[j * 2] = hexArray[v >>> 4];
			hexChar[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChar);
	}

static String getApkFileNameInDownload(Context context) {
	return null;
}

static String getAndroidId(Context context) {
		try {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Uses the first interface that is up, not loopback or virtual, and has a hardware address
	 * longer than two bytes, written as unsigned decimal bytes with no separators; e.g. 00:1A:FF
	 * gives "026255". Returns null if no interface qualifies or enumeration throws.
	 */
	static String getInternalId(Context context) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (!intf.isUp() || intf.isLoopback() || intf.isVirtual()) {
					continue;
				}
				byte[] mac = intf.getHardwareAddress();
				if (mac == null || mac.length <= 2) {
					continue;
				}
				StringBuilder buf = new StringBuilder();
				for (int idx=0; idx < mac.length; idx++)
					buf.append(mac[idx] & 0xFF);
				return buf.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Only API 26 and above can ask; older levels and failures report false.
	 */
	static boolean isInstantApp(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				return context.getPackageManager().isInstantApp();
			} catch (Throwable e) {
			}
		}
		return false;
	}
	
	/**
	 * Model names starting "SM-" are decided by the "SM-T" prefix alone; other devices fall back
	 * to the screen-layout size class, where large or above counts as a tablet.
	 */
	static boolean isTablet(Context context) {
		if (Build.MODEL != null && Build.MODEL.startsWith("SM-")) {
			return Build.MODEL.startsWith("SM-T");
		}
		int screenSize = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		int xlargeBits = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE);
		return (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) || (xlargeBits == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}
	
	/**
	 * Gives the default display as "shortxlong" pixels, so portrait and landscape give the same
	 * string, e.g. "1080x1920" either way; returns null for a null context or API below 13.
	 */
	static String getDisplayMetrics(Context context) {
		if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics d = new DisplayMetrics();
			display.getMetrics(d);
			String space = null;
			if (d.widthPixels > d.heightPixels) {
				space = String.format(Locale.US, "%dx%d", d.heightPixels, d.widthPixels);
			} else {
				space = String.format(Locale.US, "%dx%d", d.widthPixels, d.heightPixels);
			}
			return space;
		}
		return null;
	}
	
	/**
	 * Returns true as soon as any listed path exists; it only checks whether the files exist and
	 * runs nothing.
	 */
	static boolean isDevRooted() {
		boolean result = false;
		String[] paths = new String[] {
			"/system/app/Superuser.apk",
			"/sbin/su",
			"/system/bin/su",
			"/system/xbin/su",
			"/data/local/xbin/su",
			"/data/local/bin/su",
			"/system/sd/xbin/su",
			"/system/bin/failsafe/su",
			"/data/local/su",
			"/su/bin/su"
		};
		
		for (String path: paths) {
			File f = new File(path);
			if (f.exists()) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns true on the first match among the fingerprint, model, manufacturer, brand plus
	 * device, and product checks.
	 */
	static boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic")
		|| Build.FINGERPRINT.startsWith("unknown")
		|| Build.MODEL.contains("google_sdk")
		|| Build.MODEL.contains("Emulator")
		|| Build.MODEL.contains("Android SDK built for x86")
		|| Build.MANUFACTURER.contains("Genymotion")
		|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
		|| "google_sdk".equals(Build.PRODUCT);
	}
	
	/**
	 * Installer package name, or null when it is unknown or the call throws.
	 */
	static String getStore(Context context) {
		String ret = null;
		try {
			ret = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		} catch (Throwable e) {
		}
		return ret;
	}
	
	static String getBundleId(Context context) {
		String ret = null;
		try {
			ret = context.getApplicationContext().getPackageName();
		} catch (Throwable e) {
		}
		return ret;
	}
	
	/**
	 * Discards every byte written to it and keeps no state.
	 */
	static class NullOutputStream extends OutputStream {
		public NullOutputStream() {
		}
		public void write(byte[] b, int off, int len) {
		}
		public void write(int b) {
		}
	}
}
