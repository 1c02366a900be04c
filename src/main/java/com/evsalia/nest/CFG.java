package com.evsalia.nest;

import android.content.Context;

import com.evsalia.nest.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read once from the asset nest.cfg (java.util.Properties text).
 * A missing asset means no settings.
 */
public class CFG {
	private static CFG instance;
	private final Properties properties = new Properties();

	private CFG(Context context) {
		InputStream is = null;
		try {
			is = context.getAssets().open("nest.cfg");
			properties.load(is);
		} catch (IOException e) {
			// no settings
		} finally {
			IOUtils.close(is);
		}
	}

	public static synchronized CFG instance(Context context) {
		if (instance == null) {
			instance = new CFG(context.getApplicationContext());
		}
		return instance;
	}

	public String getString(String key) {
		return properties.getProperty(key);
	}

	public String getString(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}
}
