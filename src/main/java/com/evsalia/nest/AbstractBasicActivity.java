/*
 * Adds a banner ad to the base web activity. After the base onCreate builds the WebView layout, it
 * gives the layout manager a hidden AdView, calls init, and makes the manager's content the window
 * content. The banner state passed to the manager is 1 after creation, 2 once an ad loads and 3
 * after a load failure.
 */
package com.evsalia.nest;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mirolio.appreneur.NCustomNavigationTracker;

public abstract class AbstractBasicActivity extends AbstractActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);

		addGoogleAdView();
		
		// init runs only after the banner is set, and the content it produces then replaces the
		// activity's content view.
		layoutManager.init();
		setContentView(layoutManager.getLayoutContent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void addGoogleAdView() {
		AdView adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.BANNER);
		adView.setVisibility(View.GONE);
		adView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layoutManager.setBannerView(adView);
		layoutManager.setBannerState(1);
		
		adView.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdLoaded() {
				Log.i(TAG, "onAdLoaded");
				// The tracker is told about each load and each open, through ad_impr and ad_click.
				NCustomNavigationTracker.i().ad_impr();
				layoutManager.setBannerState(2);
			}
			
			@Override
			public void onAdOpened() {
				Log.i(TAG, "OnAdOpened");
				NCustomNavigationTracker.i().ad_click();
			}

			// On failure the banner is removed from the manager and the header and footer are
			// cleared before the state becomes 3.
			public void onAdFailedToLoad(int errorCode) {
				Log.i(TAG, String.format("Ad failed to load with error code %d.", errorCode));
				layoutManager.setBannerView(null);
				layoutManager.clearHeader();
				layoutManager.clearFooter();
				layoutManager.setBannerState(3);
			}
		});
		adView.loadAd(new AdRequest.Builder().build());
	}
}
