/*
 * Callbacks for ad events: loaded, load failed with an error code, impression and click.
 */
package com.evsalia.nest;

public interface AdListener {
	void onAdLoaded();

	void onAdFailedToLoad(int error);

	void onAdImpression();

	void onAdClick();
}
