/*
 * Opens a URL from JavaScript in WebViewActivity and, when that activity returns, sends the string
 * in its "data" extra back as the result.
 */
package com.evsalia.nest.plugins;

import android.content.Intent;
import android.util.Log;

/**
 * JavaScriptから呼び出された時は、
 * WebViewActivityでWebページを表示する
 */

public class browseropen
        extends AbstractPlugin {
    /**
     * WebViewActivityのリクエストコード
     */
    private static final int WEB = 2001;

    public void execute(String[] args) {
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("URL", args[0]);
        startActivityForResult(intent, WEB);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WEB) {
            if (data != null) {
                String url = data.getStringExtra("data");
                Log.i("browseropen", url);
                callbackWithObject(0, url);
            }
        } else {
            // Returns true for request codes other than WEB and false once WEB is handled; a null
            // result intent sends no callback.
            return true;
        }
        return false;
    }
}
