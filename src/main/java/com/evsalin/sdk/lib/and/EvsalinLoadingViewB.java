package com.evsalin.sdk.lib.and;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Frame for a full-screen ad: a centred busy indicator with the ad view over it. The ad view stays
 * hidden until it has an ad, so the indicator shows until then.
 */
public class EvsalinLoadingViewB extends FrameLayout {

	/**
	 * madView must not have a parent yet, since ViewGroup.addView throws IllegalStateException for
	 * a view that already has one.
	 */
	public EvsalinLoadingViewB(Context context, EvsalinView madView) {
		super(context);

		ProgressBar mProgressBar = new ProgressBar(context);
		mProgressBar.setIndeterminate(true);
		addView(mProgressBar, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		// added last, so it is drawn over the indicator
		addView(madView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}
