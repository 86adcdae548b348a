package com.evsalin.sdk.lib.and;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Rich media ad: the ad's markup in a WebView with JavaScript on. The address mraid://close closes
 * the ad view; any other address the user opens goes to EvsalinActivity and counts as a click.
 */
public class EvsalinMraidView extends WebView implements EvsalinViewEvents {

	private static final String MRAID_CLOSE = "mraid://close";

	private Handler mUiHandler = new Handler(Looper.getMainLooper());
	private EvsalinViewCallback mCallback;
	private Handler mLoadCompleteH;
	private EvsalinView mAdmView;
	private int mAdType = 0;

	public EvsalinMraidView(Context context, EvsalinViewCallback callback, Handler loadingCompletedHandler,
			EvsalinView.AnimationEndListener animationListener, EvsalinView madView) {
		super(context);
		mCallback = callback;
		mLoadCompleteH = loadingCompletedHandler;
		mAdmView = madView;
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String sUrl) {
				EvsalinUtil.logMessage(null, Log.DEBUG, "MRAID address: " + sUrl);
				if (sUrl.startsWith(MRAID_CLOSE)) {
					mAdmView.vCloseView();
				} else {
					Intent intent = new Intent(getContext(), EvsalinActivity.class);
					intent.putExtra(EvsalinActivity.EXTRA_URL, sUrl);
					// The context need not be an Activity, and starting an activity from any other
					// context needs a new task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(intent);
					if (mCallback != null) mCallback.onAdmAdClicked();
				}
				// True in both branches, so the WebView itself never navigates away from the ad
				// markup.
				return true;
			}
		});
		// Joins the ad view before loadAd gives it any content.
		mAdmView.vAddView(this);
	}

	/**
	 * Must be called before loadAd, because only loadAd checks for type 2. Unlike the other ad
	 * views, this one does not read EvsalinView.getAdType().
	 */
	public void setAdType(int iAdType) {
		mAdType = iAdType;
	}

	public void loadAd(EvsalinAd ad) {
		loadDataWithBaseURL(null, ad.getMarkup(), "text/html", "utf-8", null);
		// Sent right after loading rather than from onPageFinished, so the ad shows while its
		// page is still loading.
		if (mLoadCompleteH != null) mLoadCompleteH.sendEmptyMessage(EvsalinView.MAKE_VISIBLE);

		// For an interstitial the close button comes after the internal timeout, in seconds.
		if (mAdType == 2) {
			mUiHandler.postDelayed(new Runnable() {
				public void run() {
					mAdmView.vAddCloseButton();
				}
			}, EvsalinView.iAdInternalTimeout * 1000L);
		}
	}

	public void vEvsalinCleanup() {
		// The WebView cannot be used again after this.
		destroy();
	}
}
