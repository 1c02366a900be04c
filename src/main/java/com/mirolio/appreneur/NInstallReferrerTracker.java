/*
 * Reads the install referrer once through the Android Install Referrer library: connect stores the
 * callback and opens the connection, and the setup result arrives at
 * onInstallReferrerSetupFinished. On success the referrer string is passed to the callback and
 * also sent as a referrer.install event with click and install-begin timestamps, then the
 * connection is closed. Other response codes only log a warning, and the callback is not invoked
 * for them.
 */
package com.mirolio.appreneur;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

final class NInstallReferrerTracker implements InstallReferrerStateListener {
    interface Callback {
        void callback (int responseCode, String referrerUrl);
    }
    private Callback callback;
    private InstallReferrerClient client;

    /**
     * Must run before any setup result, since onInstallReferrerSetupFinished uses both the stored
     * callback and the client.
     */
    void connect(Context context, Callback callback) {
        this.callback = callback;
        client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(this);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case InstallReferrerResponse.OK:
                try {
                    ReferrerDetails response = client.getInstallReferrer();
                    final String referrerUrl = response.getInstallReferrer();
                    Debug.println("onInstallReferrerSetupFinished -> referrer : %s", referrerUrl);
                    // Called before the event is built, so an exception thrown by the callback
                    // skips the event; it is caught below and the connection still ends.
                    callback.callback(InstallReferrerResponse.OK, referrerUrl);
                    NTracker.instance().track(NLog.TRACK_REFERRER_INSTALL)
                            .param("referrer", referrerUrl)
                            .param("click_ts", response.getReferrerClickTimestampSeconds())
                            .param("install_ts", response.getInstallBeginTimestampSeconds())
                            .submit();
                } catch (Exception e) {
                    Debug.e("onInstallReferrerSetupFinished -> %s", e.getMessage());
                    e.printStackTrace();
                } finally {
                    // Runs on success and failure alike, so the connection is closed after a
                    // single read.
                    client.endConnection();
                }
                break;
            case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                Debug.w("onInstallReferrerSetupFinished FEATURE_NOT_SUPPORTED");
                break;
            case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                Debug.w("onInstallReferrerSetupFinished SERVICE_UNAVAILABLE");
                break;
            case InstallReferrerResponse.DEVELOPER_ERROR:
                Debug.w("onInstallReferrerSetupFinished DEVELOPER_ERROR");
                break;
            case InstallReferrerResponse.SERVICE_DISCONNECTED:
                Debug.w("onInstallReferrerSetupFinished SERVICE_DISCONNECTED");
                break;
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // Drops the client reference; no reconnection is attempted here.
        client = null;
        Debug.d("onInstallReferrerServiceDisconnected");
    }
}
