/*
 * Builds one vertical column whose header and footer frames wrap their content while the content
 * view takes the height left over. Plugins fill the frames through show, and keep the banner view
 * and its state here between calls. setContentView has to come before init, which adds the content
 * view as the middle child, so the children sit at indexes 0, 1 and 2.
 */
package com.evsalia.nest;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The screen's layout: a header slot, the content view and a footer slot, top to bottom.
 * Plugins call it from the script bridge's thread, so view changes run on the UI thread.
 */
public class SimpleLayoutManager {
	private final Activity activity;
	private LinearLayout layoutContent;
	private FrameLayout header;
	private FrameLayout footer;
	private View contentView;
	private View bannerView;
	/**
	 * Volatile so a value set on one thread is seen by a plugin polling it on another.
	 */
	private volatile int bannerState;

	public SimpleLayoutManager(Activity activity) {
		this.activity = activity;
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;
	}

	public void init() {
		layoutContent = new LinearLayout(activity);
		layoutContent.setOrientation(LinearLayout.VERTICAL);
		header = new FrameLayout(activity);
		footer = new FrameLayout(activity);
		layoutContent.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1 gives the content all the space the two wrapping frames leave.
		layoutContent.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		layoutContent.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public View getLayoutContent() {
		return layoutContent;
	}

	public View getBannerView() {
		return bannerView;
	}

	public void setBannerView(View bannerView) {
		this.bannerView = bannerView;
	}

	public int getBannerState() {
		return bannerState;
	}

	public void setBannerState(int bannerState) {
		this.bannerState = bannerState;
	}

	public void setHeaderView(View view) {
		show(header, view);
	}

	public void setFooterView(View view) {
		show(footer, view);
	}

	public void clearHeader() {
		show(header, null);
	}

	public void clearFooter() {
		show(footer, null);
	}

	public void update() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				layoutContent.requestLayout();
			}
		});
	}

	/**
	 * Clears the slot first, then detaches the view from any parent, since Android refuses to add
	 * a view that already has one; this is how the banner moves from header to footer. A null view
	 * just empties the slot.
	 */
	private void show(final FrameLayout slot, final View view) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				slot.removeAllViews();
				if (view != null) {
					if (view.getParent() != null) {
						((ViewGroup) view.getParent()).removeView(view);
					}
					view.setVisibility(View.VISIBLE);
					slot.addView(view);
				}
			}
		});
	}
}
