/*
 * Sets the current window's screen brightness from a JavaScript call, either to an absolute value
 * or by adding to the current one, and reports the applied value back. The window update runs on
 * the UI thread through runOnUiThread, and the callback is sent from there after the value is
 * clamped.
 */
package com.evsalia.nest.plugins;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;

/**
 * バックライト明るさ<br>
 * JS側からのプラグイン構成<br>
 * plugins.backlight(key, brightness[, "add"]);<br>
 * <br>
 * <例>常に値をセット
 * plugins.backlight(key, 0.8);<br>
 * <br>
 * <例>現在の値から加減算
 * plugins.backlight(key, 0.1, "add");<br>
 * 0.9が設定される<br>
 * plugins.backlight(key, -0.1, "add");<br>
 * 0.8に戻る<br>
 * <br>
 * <返却値><br>
 * {brightness:0.8}
 */
public class backlight extends AbstractPlugin {

	@Override
	public void execute(final String[] data) {
		if (data == null || data.length < 1) {
			super.callbackWithMessage(1, "ArgumentError");
			return;
		}

		final Activity activity = (Activity) getContext();
		activity.runOnUiThread(new Runnable(){
			public void run() {
				Window window = activity.getWindow();
				WindowManager.LayoutParams params = window.getAttributes();
				float bright = Float.parseFloat(data[0]);
				if (data.length > 1 && "add".equalsIgnoreCase(data[1])) {
					if (params.screenBrightness < 0) { // no override yet
						// A negative window value means there is no override yet, so the system
						// setting, which runs from 0 to 255, is first scaled to 0..1; for example
						// 204/255 = 0.8, and adding 0.1 then gives 0.9.
						params.screenBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255f;
					}
					params.screenBrightness += bright;
				} else {
					params.screenBrightness = bright;
				}
				// 0.01以下は、無効になる。
				if (params.screenBrightness < 0.01f) {
					params.screenBrightness = 0.01f;
				}
				// The value is kept within 0.01..1.0; for example, 0.95 plus 0.1 becomes 1.0.
				if (params.screenBrightness > 1.0f) {
					params.screenBrightness = 1.0f;
				}
				window.setAttributes(params);

				HashMap<String, Object> result = new HashMap<String, Object>();
				result.put("brightness", params.screenBrightness);
				callbackWithObject(0, result);
			}
        });
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

}
