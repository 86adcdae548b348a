package com.evsalin.sdk.lib.and;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Busy indicator shown in the ad view while the first ad is requested. It adds itself to the ad
 * view; EvsalinView recognises it by its class (bIsLoading, skip button after the timeout).
 */
public class EvsalinLoadingView extends FrameLayout {

	public EvsalinLoadingView(Context context, Handler loadingCompletedHandler,
			EvsalinView.AnimationEndListener animationListener, EvsalinView madView) {
		super(context);
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Indeterminate, because nothing here reports how far the request has got.
		ProgressBar mProgressBar = new ProgressBar(context);
		mProgressBar.setIndeterminate(true);
		// The indicator keeps its own size and sits in the middle of the ad view.
		addView(mProgressBar, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		EvsalinUtil.logMessage(null, Log.DEBUG, "Loading view created");
		madView.vAddView(this);
		// The ad view starts hidden: show it at once (this runs on the UI thread), unless it
		// dropped this view for an ad already there. A message could come after the ad closed.
		if (getParent() == madView)
			madView.setVisibility(EvsalinView.MAKE_VISIBLE);
	}
}
