/*
 * Exposes one shared object that lets a Unity game drive one banner and one interstitial
 * EvsalinView, and relays each view's callbacks to Unity as named messages with empty payloads.
 * Each public banner or interstitial call posts its work to the activity's UI thread, so view
 * creation, layout and field changes run there in call order. showBannerAd builds the banner once,
 * wraps it in an overlay placed by prepLayout, and adds that overlay over the activity's content.
 * Later show and hide calls only toggle visibility and fetching, and destroyBannerAd tears the
 * views down so the next show rebuilds them. An interstitial must be requested and then reported
 * ready through onAdmAdReady before showInterstitalAd displays it, while failure, no-ad and
 * completion callbacks restart fetching on the view that reported them.
 */
package com.evsalin.sdk.lib.and.unity;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.evsalin.sdk.lib.and.EvsalinView;
import com.evsalin.sdk.lib.and.EvsalinViewCallback;
import com.unity3d.player.UnityPlayer;

/**
 * Bridges Evsalin banner and interstitial ads to Unity; ad events are sent to the
 * Unity object called EvsalinAndroidManager.
 **/
public class EvsalinUnityPlugino implements EvsalinViewCallback {

	// singleton
	private static EvsalinUnityPlugino mInstance = null;

	/**
	 * Used only when mActivity is set, where messages are logged under this tag instead of being
	 * sent.
	 */
	private static String TAG = "Evsalin";
	/**
	 * Passed to setAdDelay before refetching after a failure or no-fill; the unit is whatever
	 * EvsalinView expects.
	 */
	private static int RETRY_TIMEOUT = 10; // if failed ad then retry after
											// this delay.

	public Activity mActivity = null;

	/**
	 * Null until showBannerAd builds it and again after destroyBannerAd; callbacks compare
	 * incoming views against it by identity.
	 */
	private EvsalinView mEvsalinBanner = null;
	/**
	 * Holds the banner and is positioned inside the overlay by the alignment rules; it is reused
	 * across show calls once created.
	 */
	private FrameLayout mAdLayout;
	private RelativeLayout mRootLayout;

	private EvsalinView mEvsalinInterstitial = null;
	/**
	 * Set true only by onAdmAdReady for the current interstitial, and cleared by
	 * requestInterstitalAd and by each show, so a ready ad is shown at most once.
	 */
	private boolean bIsInterstitialReady = false;

	/**
	 * The singleton class object
	 * 
	 * @return The singleton class object
	 **/
	public static EvsalinUnityPlugino instance() {
		// Created on first use; later calls return the same object, so all callers share the
		// banner and interstitial state.
		if (mInstance == null)
			mInstance = new EvsalinUnityPlugino();
		return mInstance;
	}

	private Activity getActivity() {
		// An explicitly set mActivity takes precedence over Unity's current activity for every
		// view and UI-thread call.
		return (mActivity != null) ? mActivity : UnityPlayer.currentActivity;
	}

	private void UnitySendMessage(String go, String m, String p) {

	    Log.println(Log.DEBUG, "EVSALIN_UNITY", "UnitySendMessage:" + go + ":" +m +":" + p);

		// When mActivity has been set, messages are only logged and never reach Unity; otherwise
		// they go to the named Unity object and method.
		if(mActivity != null){
			Log.i(TAG, "UnitySendMessage: " + go + ", " + m + ", " + p);
		}else {
			UnityPlayer.UnitySendMessage(go, m, p);
		}	
	}


	/**
	 * Set the Partner ID
	 * 
	 * @param sPartnerID
	 *            The partner ID passed to EvsalinView
	 **/
	public void setPartnerID(String sPartnerID) {
		EvsalinView.vSetParID(sPartnerID);
	}



	/**
	 * Show the banner automatically
	 **/
	public void showBannerAd(final String mAppID,final int alignment) {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				if (mEvsalinBanner != null) {
					// An existing banner is made visible again and refetched; the alignment
					// argument is then ignored and the banner keeps its old position.
					hideBannerAd(false);
				} else {
					mEvsalinBanner = new EvsalinView(getActivity(), mAppID, 1, EvsalinUnityPlugino.this);					
					mEvsalinBanner.setAdDelay(0);
					mEvsalinBanner.startfetch();
					// Must run before addView, because it creates mAdLayout on first use and
					// builds the overlay that is attached next.
					prepLayout(alignment);
					mAdLayout.addView(mEvsalinBanner);

					// The overlay fills the whole window above the existing content, so the
					// alignment rules place the ad relative to the screen.
					getActivity().addContentView(mRootLayout,
							new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));

					mRootLayout.setVisibility(View.VISIBLE);

				}				
			}
		});
	}

	/**
	 * Hide the banner
	 * 
	 * @param shouldHide
	 *            Hide flag. if true then hide.
	 **/
	public void hideBannerAd(final boolean shouldHide) {
		// Returns before posting if no banner exists; the UI-thread task checks again because a
		// queued destroy may run first.
		if (mEvsalinBanner == null)
			return;

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

			    Log.println(Log.DEBUG, "EVSALIN_UNITY", "hideBannerAd Called");
				// a destroyBannerAd queued before this task may have cleared the field
				if (mEvsalinBanner == null)
					return;
				if (shouldHide) {
					// Hiding also stops fetching, so a hidden banner makes no requests until it is
					// shown again.
					mEvsalinBanner.setVisibility(View.GONE);
					mEvsalinBanner.setFetchingAdsEnabled(false);
				} else {
					mEvsalinBanner.setVisibility(View.VISIBLE);						
					mEvsalinBanner.setAdDelay(0);
					mEvsalinBanner.startfetch();
				}

			}
		});

	}

	public void destroyBannerAd() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

			    Log.println(Log.DEBUG, "EVSALIN_UNITY", "destroyBannerAd Called");

				// mAdLayout is null only if prepLayout never ran, so this guard also covers a
				// destroy call made before any show.
				if(mEvsalinBanner != null && mAdLayout != null){
					mAdLayout.removeAllViews();
					mAdLayout.setVisibility(View.GONE);

					mRootLayout.removeAllViews();
					// Detaches the overlay from the activity content; any exception is ignored so
					// that the banner is still destroyed and cleared below.
					try{
						if(mRootLayout.getParent() != null) {
							((ViewGroup) mRootLayout.getParent()).removeView(mRootLayout);
						  }
						}catch(Exception e){
						}
					
					// Destroyed before the field is cleared; once it is null, late callbacks from
					// this view match neither field and are ignored.
					mEvsalinBanner.destroy();

					mEvsalinBanner = null;
				}

			}
		});
	}

	/**
	 * Refresh the banner
	 **/
	public void refreshBannerAd() {
		Log.println(Log.DEBUG, "EVSALIN_UNITY", "refreshBannerAd Called");

		// Like the other banner methods, this runs on the UI thread, where destroyBannerAd clears
		// the field.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEvsalinBanner != null){
					mEvsalinBanner.setAdDelay(0);
					mEvsalinBanner.startfetch();
				}
			}
		});
	}

	/**
	 * Unlike requestInterstitalAd, this leaves bIsInterstitialReady as it is and reuses the
	 * current view.
	 */
	public void refreshInterstitialAd() {
		Log.println(Log.DEBUG, "EVSALIN_UNITY", "refreshInterstitialAd Called");

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEvsalinInterstitial != null){
					mEvsalinInterstitial.setAdDelay(0);
					mEvsalinInterstitial.startfetch();
				}
			}
		});
	}

	/**
	 * Request the fullscreen ad
	 * 
	 * @param mAppID
	 *            The app ID for the interstitial
	 **/
	public void requestInterstitalAd(final String mAppID) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Any previous interstitial is dropped; its callbacks then match neither field and
				// are ignored.
				mEvsalinInterstitial = null;
				mEvsalinInterstitial = new EvsalinView(getActivity(), mAppID, 2, EvsalinUnityPlugino.this);

				// Reset before fetching, so showInterstitalAd does nothing until the new view
				// reports ready.
				bIsInterstitialReady = false;
				mEvsalinInterstitial.setAdDelay(0);				
				mEvsalinInterstitial.startfetch();

			}
		});
	}

	/**
	 * Show the full-screen ad. Need to call requestInterstitalAd previously
	 * 
	 * @see #requestInterstitalAd(String)
	 **/
	public void showInterstitalAd() {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {


				Log.println(Log.DEBUG, "EVSALIN_UNITY", "showInterstitalAd Called");
				if (mEvsalinInterstitial != null) {
					// When the ad is not ready, the call does nothing and sends no message to
					// Unity.
					if (bIsInterstitialReady){
						// Cleared before showing, so a second call made before the next ready
						// callback does nothing.
						bIsInterstitialReady = false;
						mEvsalinInterstitial.showInterstitial();						
					}
				}

			}
		});

	}

	/**
	 * Returns the display's density factor from DisplayMetrics, for example 2.0 where one dp is
	 * two pixels.
	 */
	private float getScreenDensity() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}

	private void prepLayout(int alignment) {

		if (mAdLayout == null) {
			mAdLayout = new FrameLayout(getActivity());
		}
		// may have been hidden by destroyBannerAd
		mAdLayout.setVisibility(View.VISIBLE);

		if(mRootLayout == null){
			mRootLayout = new RelativeLayout(getActivity());
		}

		// Wrap-content size lets the banner define the layout's size, while the rules below pin it
		// inside the full-screen overlay.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);


		// Values 0 to 6 each choose a position; for example, 5 adds bottom and horizontal-centre
		// rules. Any other value adds no rules, so RelativeLayout places the ad at its top-left.
		switch (alignment) {
	        case 0:
	            // top left
	            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
	            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	            break;
	        case 1:
	            // top center
	            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
	            break;
	        case 2:
	            // top right
	            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
	            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
	            break;
	        case 3:
	            // center
	            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
	            lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
	            break;
			case 4:
				// bottom left
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				break;
			case 5:
				// bottom center
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				break;
			case 6:
				// bottom right
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				break;
			default:
				// no alignment rules
				break;
		}

		mAdLayout.setLayoutParams(lp);

		mRootLayout = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		mRootLayout.setLayoutParams(rlp);
		mRootLayout.removeAllViews();
		// mAdLayout must have no parent here; on a later show, destroyBannerAd's removeAllViews on
		// the old overlay has already detached it.
		mRootLayout.addView(mAdLayout, lp);
	}

	@Override
	public void onAdmAdLoaded(EvsalinView mAdmView, boolean succeed) {
		// Callbacks are told apart by identity; a view that is neither the current interstitial
		// nor the banner is ignored.
		if (mAdmView == mEvsalinInterstitial) {
			UnitySendMessage("EvsalinAndroidManager", "onAdmAdLoadedInterstitial", "");
		} else if (mAdmView == mEvsalinBanner) {
			UnitySendMessage("EvsalinAndroidManager", "onAdmAdLoadedBanner", "");
		}
	}

	@Override
	public void onAdmAdReady(EvsalinView mAdmView) {
		if (mAdmView == mEvsalinInterstitial) {
			// Stopping fetches keeps the ready ad from being replaced before showInterstitalAd
			// displays it.
			mEvsalinInterstitial.setFetchingAdsEnabled(false);
			bIsInterstitialReady = true;
			UnitySendMessage("EvsalinAndroidManager", "onAdmAdReadyInterstitial", "");
		} else if (mAdmView == mEvsalinBanner) {
			UnitySendMessage("EvsalinAndroidManager", "onAdmAdReadyBanner", "");
		}
	}

	@Override
	public void onAdmErrorNoNetwork(EvsalinView mAdmView) {
		if (mAdmView == mEvsalinInterstitial) {
			// Network failures retry after RETRY_TIMEOUT and report the exception message for the
			// view type that failed.
			mEvsalinInterstitial.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmExceptionInterstitial", "");
		} else if (mAdmView == mEvsalinBanner) {
			// a callback arriving after destroyBannerAd finds no banner
			mEvsalinBanner.setAdDelay(RETRY_TIMEOUT);
			mEvsalinBanner.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmExceptionBanner", "");
		}
	}

	@Override
	public void onAdmException(EvsalinView mAdmView, Exception exception) {
		// Retries the same way as a network failure; the exception itself is not forwarded to
		// Unity.
		if (mAdmView == mEvsalinInterstitial) {
			mEvsalinInterstitial.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmExceptionInterstitial", "");
		} else if (mAdmView == mEvsalinBanner) {
			mEvsalinBanner.setAdDelay(RETRY_TIMEOUT);
			mEvsalinBanner.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmExceptionBanner", "");
		}
	}

	@Override
	public void onAdmIllegalHttpStatusCode(EvsalinView mAdmView, int statusCode, String message) {
		// The status code and message are not forwarded; Unity receives the same exception message
		// as for other failures.
		if (mAdmView == mEvsalinInterstitial) {
			mEvsalinInterstitial.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmExceptionInterstitial", "");
		} else if (mAdmView == mEvsalinBanner) {
			mEvsalinBanner.setAdDelay(RETRY_TIMEOUT);
			mEvsalinBanner.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmExceptionBanner", "");
		}
	}

	@Override
	public void onAdmAdClicked(EvsalinView mAdmView) {
		if (mAdmView == mEvsalinInterstitial) {
			UnitySendMessage("EvsalinAndroidManager", "onAdmAdClickedInterstitial", "");
		} else if (mAdmView == mEvsalinBanner) {
			UnitySendMessage("EvsalinAndroidManager", "onAdmAdClickedBanner", "");
		}
	}

	@Override
	public void onAdmCompleted(EvsalinView mAdmView) {
		if (mAdmView == mEvsalinInterstitial) {
			// A completed view starts a new fetch right away with zero delay, and then the same
			// message as a failure is sent.
			mEvsalinInterstitial.setAdDelay(0);
			mEvsalinInterstitial.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmExceptionInterstitial", "");
		} else if (mAdmView == mEvsalinBanner) {
			mEvsalinBanner.setAdDelay(0);
			mEvsalinBanner.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmExceptionBanner", "");
		}
	}

	@Override
	public void onAdmNoAd(EvsalinView mAdmView) {
		// An empty response is retried after RETRY_TIMEOUT, like the other failures.
		if (mAdmView == mEvsalinInterstitial) {
			mEvsalinInterstitial.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmExceptionInterstitial", "");
		} else if (mAdmView == mEvsalinBanner) {
			mEvsalinBanner.setAdDelay(RETRY_TIMEOUT);
			mEvsalinBanner.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmExceptionBanner", "");
		}
	}
}
