// Stand-in for the Google AdMob SDK (legacy com.google.ads): a full-screen ad that is always received and, when shown, closed at once.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * loadAd reports onReceiveAd on the main thread after it returns; show presents the ad and
 * dismisses it straight away, as if the user closed it.
 */
public class InterstitialAd implements Ad {
	private AdListener mAdListener;

	// The activity and publisher id are not needed by the stand-in
	public InterstitialAd(Activity activity, String publisherId) {
	}

	public void setAdListener(AdListener listener) {
		this.mAdListener = listener;
	}

	/**
	 * The request is ignored; onFailedToReceiveAd is never called.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mAdListener != null) mAdListener.onReceiveAd(InterstitialAd.this);
			}
		});
	}

	public void show() {
		if (mAdListener == null) return;
		mAdListener.onPresentScreen(this);
		mAdListener.onDismissScreen(this);
	}
}
