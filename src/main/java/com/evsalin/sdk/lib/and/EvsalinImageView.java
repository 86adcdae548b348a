package com.evsalin.sdk.lib.and;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image ad: the banner image, or for a markup ad the ad's HTML in a WebView, centred in the ad
 * view at the given size in dp. Clicks are left to EvsalinView.onTouchEvent.
 */
public class EvsalinImageView extends FrameLayout implements EvsalinViewEvents {

	private Handler mUiHandler = new Handler(Looper.getMainLooper());
	private Handler mLoadCompleteH;
	private EvsalinView mAdmView;
	private EvsalinAd mAd;
	private ImageView mImageView;
	private WebView mWebView;

	/**
	 * Sizes are in dp. The view adds itself to the ad view before any content loads.
	 */
	public EvsalinImageView(Context context, int newWidth, int newHeight, EvsalinAd ad, Handler loadingCompletedHandler,
			EvsalinView.AnimationEndListener animationListener, EvsalinView madView) {
		super(context);
		mAd = ad;
		mAdmView = madView;
		mLoadCompleteH = loadingCompletedHandler;
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// dp to px, e.g. 320dp at density 2 gives 640px
		float fDp = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel, e.g. 53dp at density 1.5 is 79.5, which gives
		// 80px.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (newWidth * fDp + 0.5f), (int) (newHeight * fDp + 0.5f), Gravity.CENTER);

		if (mAd.isLoaddableViaMarkup()) {
			mWebView = new WebView(context);
			mWebView.getSettings().setJavaScriptEnabled(true);
			addView(mWebView, lp);
			mAdmView.vAddView(this);
			mWebView.loadDataWithBaseURL(null, mAd.getMarkup(), "text/html", "utf-8", null);
			// A markup ad counts as loaded as soon as the load starts, without waiting for the
			// page to finish.
			vLoadCompleted();
		} else {
			mImageView = new ImageView(context);
			addView(mImageView, lp);
			mAdmView.vAddView(this);
			vDownloadImage();
		}

		// For an interstitial the close button comes after the internal timeout, in seconds.
		if (EvsalinView.getAdType() == 2) {
			mUiHandler.postDelayed(new Runnable() {
				public void run() {
					mAdmView.vAddCloseButton();
				}
			}, EvsalinView.iAdInternalTimeout * 1000L);
		}
	}

	/**
	 * Downloads and decodes the banner on a worker thread and sets it on the UI thread. A failure
	 * is only logged, and the view stays empty.
	 */
	private void vDownloadImage() {
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(mAd.getBannerUrl()).openConnection();
					// Five seconds each to connect and to read, so a stalled server only ends in
					// the logged failure.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					InputStream in = conn.getInputStream();
					final Bitmap bmp = BitmapFactory.decodeStream(in);
					in.close();
					// An undecodable image sends no load-complete message, so MAKE_VISIBLE never
					// comes for this ad.
					if (bmp == null) {
						EvsalinUtil.logMessage(null, Log.DEBUG, "Could not decode banner image " + mAd.getBannerUrl());
						return;
					}
					mUiHandler.post(new Runnable() {
						public void run() {
							// The bitmap is set from the UI thread, since views must not be
							// touched from the worker.
							mImageView.setImageBitmap(bmp);
							vLoadCompleted();
						}
					});
				} catch (Exception e) {
					EvsalinUtil.logMessage(null, Log.DEBUG, "Could not download banner image " + mAd.getBannerUrl() + ": " + e);
				} finally {
					// Disconnects after a failure as well as after success.
					if (conn != null) conn.disconnect();
				}
			}
		}, "EvsalinImageThread").start();
	}

	private void vLoadCompleted() {
		if (mLoadCompleteH != null) mLoadCompleteH.sendEmptyMessage(EvsalinView.MAKE_VISIBLE);
	}

	/**
	 * Takes every touch from the children (the markup WebView would consume it) without consuming
	 * it, so it reaches EvsalinView.onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	public void vEvsalinCleanup() {
		// Only the markup variant has a WebView; the image variant has nothing to release.
		if (mWebView != null) mWebView.destroy();
	}
}
