/*
 * Implements every AdListener callback as a no-op, so a subclass overrides only the events it
 * needs.
 */
package com.evsalia.nest;

public class AdListenerAdapter implements AdListener {
	@Override
	public void onAdLoaded() {
	}

	@Override
	public void onAdFailedToLoad(int error) {
	}

	@Override
	public void onAdImpression() {
	}

	@Override
	public void onAdClick() {
	}
}
