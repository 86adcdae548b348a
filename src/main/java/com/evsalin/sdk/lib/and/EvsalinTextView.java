package com.evsalin.sdk.lib.and;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Text ad: the ad's text centred in the ad view. The view is not clickable, so a touch reaches
 * EvsalinView.onTouchEvent, which handles the click.
 */
public class EvsalinTextView extends TextView {

	private EvsalinView mAdmView;

	public EvsalinTextView(Context context, String text, int textSize, int textColor, Handler loadingCompletedHandler,
			EvsalinView.AnimationEndListener animationListener, EvsalinView madView) {
		super(context);
		mAdmView = madView;
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setText(text);
		// Sized in sp, so the text follows the user's font scale.
		setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		setTextColor(textColor);
		setGravity(Gravity.CENTER);

		EvsalinUtil.logMessage(null, Log.DEBUG, "Text view created");
		mAdmView.vAddView(this);
		// Reported loaded at once, since a text ad has nothing to download.
		if (loadingCompletedHandler != null) loadingCompletedHandler.sendEmptyMessage(EvsalinView.MAKE_VISIBLE);

		// For an interstitial the close button comes after the internal timeout, in seconds.
		if (EvsalinView.getAdType() == 2) {
			// Posted to the main looper, so the close button is added on the UI thread whichever
			// thread built the view.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					mAdmView.vAddCloseButton();
				}
			}, EvsalinView.iAdInternalTimeout * 1000L);
		}
	}
}
