/*
 * Drives banner and interstitial ads from Unity, and reports interstitial events back to Unity as
 * messages. Each public call posts its view work to the activity's UI thread. A banner view sits
 * in a FrameLayout inside a full-screen RelativeLayout that is added to the activity's content,
 * and prepLayout or prepLayout2 build that nesting and place the frame by an alignment code.
 * Interstitials go through a request, ready, show cycle: a request puts a new view in the slot and
 * clears its ready flag, onAdmAdReady sets the flag, and a show call uses it up. The callbacks
 * find the slot by comparing the reporting view with each interstitial field, then notify Unity
 * and, in most cases, schedule another fetch.
 */
package com.evsalin.sdk.lib.and.unity;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.evsalin.sdk.lib.and.EvsalinView;
import com.evsalin.sdk.lib.and.EvsalinViewCallback;
import com.unity3d.player.UnityPlayer;

/**
 * Bridges Unity calls to two banner slots and four interstitial slots. Each slot holds at most one
 * EvsalinView, and this object is the callback for all of them.
 */
public class EvsalinUnityPlugin implements EvsalinViewCallback {

	/**
	 * Shared object handed out by instance(); it is created on the first call.
	 */
	private static EvsalinUnityPlugin mInstance = null;
	private static String TAG = "Evsalin";
	/**
	 * Delay passed to setAdDelay before a retry fetch after a failure callback; a completed
	 * interstitial refetches with delay 0 instead.
	 */
	private static int RETRY_TIMEOUT = 10;

	/**
	 * Interstitial slots, set only by the requestInterstitalAd methods; the callbacks find a slot
	 * by comparing references with these fields.
	 */
	private EvsalinView mEvsalinInterstitial1 = null;
	private EvsalinView mEvsalinInterstitial2 = null;
	private EvsalinView mEvsalinInterstitial3 = null;
	private EvsalinView mEvsalinInterstitial4 = null;

	/**
	 * Banner slots; a null slot makes the next show call build a new view and layout, and a
	 * non-null slot makes it re-show the existing one.
	 */
	private EvsalinView mEvsalinBanner1 = null;
	private EvsalinView mEvsalinBanner2 = null;

	/**
	 * Frames that hold the banner views. prepLayout and prepLayout2 create each one once and keep
	 * reusing it.
	 */
	private FrameLayout mAdLayout1;
	private FrameLayout mAdLayout2;

	/**
	 * Full-screen containers added to the activity content; the destroy calls detach them from
	 * their parent.
	 */
	private RelativeLayout mRootLayout1;
	private RelativeLayout mRootLayout2;

	/**
	 * When set, it replaces Unity's current activity for all UI work, and messages to Unity are
	 * only logged, not delivered.
	 */
	public Activity mActivity = null;

	/**
	 * Set true only in onAdmAdReady, and cleared by both request and show, so each loaded
	 * interstitial can be shown at most once.
	 */
	private boolean bIsInterstitialReady1 = false;
	private boolean bIsInterstitialReady2 = false;
	private boolean bIsInterstitialReady3 = false;
	private boolean bIsInterstitialReady4 = false;

	/**
	 * Returns the same object on every call after the first.
	 */
	public static EvsalinUnityPlugin instance() {
		if (mInstance == null) {
			mInstance = new EvsalinUnityPlugin();

		}
		return mInstance;
	}


	/**
	 * All UI posting goes through here, so setting mActivity redirects every call to that
	 * activity.
	 */
	private Activity getActivity() {
		return (mActivity != null ? mActivity : UnityPlayer.currentActivity);
	}

	/**
	 * Logs every message, then forwards it to Unity through UnityPlayer only when no activity was
	 * set on mActivity.
	 */
	private void UnitySendMessage(String go, String m, String p) {
		Log.println(Log.DEBUG, "EVSALIN_UNITY", "UnitySendMessage:" + go + ":" + m + ":" + p);
		if (mActivity != null) {
			Log.i(TAG, "UnitySendMessage: " + go + ", " + m + ", " + p);
		} else {
			UnityPlayer.UnitySendMessage(go, m, p);
		}
	}

	/**
	 * Calls a static EvsalinView method directly, so it needs no slot and is not posted to the UI
	 * thread.
	 */
	public void setPartnerID(String sPartnerID) {
		EvsalinView.vSetParID(sPartnerID);
	}

	/**
	 * Toggles between two paths on the UI thread: an existing banner is made visible and
	 * refetched, and an empty slot gets a new view, layout and content view.
	 */
	public void showBannerAd(final String mAppID, final int alignment) {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Re-showing keeps the old layout, so the alignment passed with this call is
				// ignored while the slot is filled.
				if (mEvsalinBanner1 != null) {
					hideBannerAd(false);
				} else {

					// Banners pass 1 to the constructor where interstitials pass 2.
					mEvsalinBanner1 = new EvsalinView(getActivity(), mAppID, 1, EvsalinUnityPlugin.this);
					mEvsalinBanner1.startfetch();
					// Must run before addView, because on the first show mAdLayout1 is still null
					// until prepLayout creates it.
					prepLayout(alignment);
					mAdLayout1.addView(mEvsalinBanner1);
					// Puts the root over the whole activity content, and the frame inside it is
					// placed by the alignment rules.
					getActivity().addContentView(mRootLayout1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					mRootLayout1.setVisibility(View.VISIBLE);

				}

			}
		});
	}

	/**
	 * Same flow as showBannerAd, but for the second banner slot and its own layouts through
	 * prepLayout2.
	 */
	public void showBannerAd1(final String mAppID, final int alignment) {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (mEvsalinBanner2 != null) {
					hideBannerAd1(false);
				} else {

					mEvsalinBanner2 = new EvsalinView(getActivity(), mAppID, 1, EvsalinUnityPlugin.this);
					mEvsalinBanner2.startfetch();
					prepLayout2(alignment);
					mAdLayout2.addView(mEvsalinBanner2);
					getActivity().addContentView(mRootLayout2, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					mRootLayout2.setVisibility(View.VISIBLE);

				}

			}
		});
	}

	/**
	 * Does nothing when the slot is empty at call time. True hides the view and stops fetching,
	 * and false shows the view and starts a fetch again.
	 */
	public void hideBannerAd(final boolean shouldHide) {
		if (mEvsalinBanner1 != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Log.println(Log.DEBUG, "EVSALIN_UNITY", "hideBannerAd Called");
					// a destroy queued before this task may have cleared the slot
					if (mEvsalinBanner1 == null) return;
					if (shouldHide) {
						mEvsalinBanner1.setVisibility(View.GONE);
						mEvsalinBanner1.setFetchingAdsEnabled(false);
					} else {
						// Used by showBannerAd to bring back a banner that is already in the slot.
						mEvsalinBanner1.setVisibility(View.VISIBLE);
						mEvsalinBanner1.startfetch();
					}
				}
			});
		}
	}

	/**
	 * Same as hideBannerAd, but for the second banner slot.
	 */
	public void hideBannerAd1(final boolean shouldHide) {
		if (mEvsalinBanner2 != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Log.println(Log.DEBUG, "EVSALIN_UNITY", "hideBannerAd Called");
					// a destroy queued before this task may have cleared the slot
					if (mEvsalinBanner2 == null) return;
					if (shouldHide) {
						mEvsalinBanner2.setVisibility(View.GONE);
						mEvsalinBanner2.setFetchingAdsEnabled(false);
					} else {
						mEvsalinBanner2.setVisibility(View.VISIBLE);
						mEvsalinBanner2.startfetch();
					}
				}
			});
		}
	}



	/**
	 * Removes the first banner from the screen and clears its slot, so the next showBannerAd
	 * builds a new one.
	 */
	public void destroyBannerAd() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Log.println(Log.DEBUG, "EVSALIN_UNITY", "destroyBannerAd Called");
				// Needs both the banner and its frame; if either is null the posted task does
				// nothing.
				if ((mEvsalinBanner1 != null) && (mAdLayout1 != null)) {
					mAdLayout1.removeAllViews();
					mAdLayout1.setVisibility(View.GONE);

					// Detaches the frame from the old root, so prepLayout can add the reused frame
					// to a new root later.
					mRootLayout1.removeAllViews();
					// Any exception while detaching the root is ignored, so the view is still
					// destroyed and the slot cleared.
					try {
						if (mRootLayout1.getParent() != null) {
							((ViewGroup) mRootLayout1.getParent()).removeView(mRootLayout1);
						}
					} catch (Exception e) {
					}

					// Clearing the slot also makes later hide and refresh calls no-ops until the
					// next show.
					mEvsalinBanner1.destroy();
					mEvsalinBanner1 = null;
				}
			}
		});
	}

	/**
	 * Same teardown as destroyBannerAd, for the second banner slot and its layouts.
	 */
	public void destroyBannerAd1() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Log.println(Log.DEBUG, "EVSALIN_UNITY", "destroyBannerAd Called");
				if ((mEvsalinBanner2 != null) && (mAdLayout2 != null)) {
					mAdLayout2.removeAllViews();
					mAdLayout2.setVisibility(View.GONE);

					mRootLayout2.removeAllViews();
					try {
						if (mRootLayout2.getParent() != null) {
							((ViewGroup) mRootLayout2.getParent()).removeView(mRootLayout2);
						}
					} catch (Exception e) {
					}

					mEvsalinBanner2.destroy();
					mEvsalinBanner2 = null;
				}
			}
		});
	}



	/**
	 * Like the show and hide calls, this is posted to the UI thread, where the slot is set and
	 * cleared.
	 */
	public void refreshBannerAd() {
		Log.println(Log.DEBUG, "EVSALIN_UNITY", "refreshBannerAd Called");
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (mEvsalinBanner1 != null) {
					mEvsalinBanner1.startfetch();
				}
			}
		});

	}


	/**
	 * Starts a new fetch on the second banner if it exists; an empty slot makes this a no-op.
	 */
	public void refreshBannerAd1() {
		Log.println(Log.DEBUG, "EVSALIN_UNITY", "refreshBannerAd Called");
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (mEvsalinBanner2 != null) {
					mEvsalinBanner2.startfetch();
				}
			}
		});

	}




	/**
	 * Refetches the interstitial in slot 1 on the UI thread; this does not touch its ready flag.
	 */
	public void refreshInterstitialAd1() {
		Log.println(Log.DEBUG, "EVSALIN_UNITY", "refreshInterstitialAd Called");
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (mEvsalinInterstitial1 != null) {
					mEvsalinInterstitial1.startfetch();
				}
			}
		});
	}

	public void refreshInterstitialAd2() {
		Log.println(Log.DEBUG, "EVSALIN_UNITY", "refreshInterstitialAd Called");
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (mEvsalinInterstitial2 != null) {
					mEvsalinInterstitial2.startfetch();
				}
			}
		});
	}

	public void refreshInterstitialAd3() {
		Log.println(Log.DEBUG, "EVSALIN_UNITY", "refreshInterstitialAd Called");
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (mEvsalinInterstitial3 != null) {
					mEvsalinInterstitial3.startfetch();
				}
			}
		});
	}

	public void refreshInterstitialAd4() {
		Log.println(Log.DEBUG, "EVSALIN_UNITY", "refreshInterstitialAd Called");
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (mEvsalinInterstitial4 != null) {
					mEvsalinInterstitial4.startfetch();
				}
			}
		});
	}

	/**
	 * Replaces slot 1 with a new interstitial view and starts loading it at once.
	 */
	public void requestInterstitalAd1(final String mAppID) {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {

				mEvsalinInterstitial1 = null;
				mEvsalinInterstitial1 = new EvsalinView(getActivity(), mAppID, 2, EvsalinUnityPlugin.this);
				// Cleared before the fetch starts, so a show call can't act on a flag left over
				// from the previous view.
				bIsInterstitialReady1 = false;
				// A zero delay makes the first fetch immediate; the failure callbacks later raise
				// it to RETRY_TIMEOUT.
				mEvsalinInterstitial1.setAdDelay(0);
				mEvsalinInterstitial1.startfetch();
			}
		});

	}

	/**
	 * Same as requestInterstitalAd1, for slot 2.
	 */
	public void requestInterstitalAd2(final String mAppID) {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				mEvsalinInterstitial2 = null;
				mEvsalinInterstitial2 = new EvsalinView(getActivity(), mAppID, 2, EvsalinUnityPlugin.this);
				bIsInterstitialReady2 = false;
				mEvsalinInterstitial2.setAdDelay(0);
				mEvsalinInterstitial2.startfetch();
			}
		});

	}

	/**
	 * Same as requestInterstitalAd1, for slot 3.
	 */
	public void requestInterstitalAd3(final String mAppID) {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {

				mEvsalinInterstitial3 = null;
				mEvsalinInterstitial3 = new EvsalinView(getActivity(), mAppID, 2, EvsalinUnityPlugin.this);
				bIsInterstitialReady3 = false;
				mEvsalinInterstitial3.setAdDelay(0);
				mEvsalinInterstitial3.startfetch();
			}
		});

	}

	/**
	 * Same as requestInterstitalAd1, for slot 4.
	 */
	public void requestInterstitalAd4(final String mAppID) {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {

				mEvsalinInterstitial4 = null;
				mEvsalinInterstitial4 = new EvsalinView(getActivity(), mAppID, 2, EvsalinUnityPlugin.this);
				bIsInterstitialReady4 = false;
				mEvsalinInterstitial4.setAdDelay(0);
				mEvsalinInterstitial4.startfetch();
			}
		});

	}

	/**
	 * Shows slot 1 only when it is filled and marked ready; otherwise the call does nothing and
	 * sends nothing back.
	 */
	public void showInterstitalAd1() {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Log.println(Log.DEBUG, "EVSALIN_UNITY", "showInterstitalAd Called");
				if (mEvsalinInterstitial1 != null) {
					if (bIsInterstitialReady1 == true) {
						// The flag is cleared before the show call, so a second show before the
						// next ready callback does nothing.
						bIsInterstitialReady1 = false;
						mEvsalinInterstitial1.showInterstitial();
					}
				}
			}
		});
	}

	/**
	 * Same as showInterstitalAd1, for slot 2.
	 */
	public void showInterstitalAd2() {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Log.println(Log.DEBUG, "EVSALIN_UNITY", "showInterstitalAd Called");

				if (mEvsalinInterstitial2 != null) {
					if (bIsInterstitialReady2 == true) {
						bIsInterstitialReady2 = false;
						mEvsalinInterstitial2.showInterstitial();
					}
				}

			}
		});
	}

	/**
	 * Same as showInterstitalAd1, for slot 3.
	 */
	public void showInterstitalAd3() {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Log.println(Log.DEBUG, "EVSALIN_UNITY", "showInterstitalAd Called");

				if (mEvsalinInterstitial3 != null) {
					if (bIsInterstitialReady3 == true) {
						bIsInterstitialReady3 = false;
						mEvsalinInterstitial3.showInterstitial();
					}
				}

			}
		});
	}

	/**
	 * Same as showInterstitalAd1, for slot 4.
	 */
	public void showInterstitalAd4() {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Log.println(Log.DEBUG, "EVSALIN_UNITY", "showInterstitalAd Called");

				if (mEvsalinInterstitial4 != null) {
					if (bIsInterstitialReady4 == true) {
						bIsInterstitialReady4 = false;
						mEvsalinInterstitial4.showInterstitial();
					}
				}

			}
		});
	}

	@Override
	public void onAdmAdClicked(EvsalinView mAdmView) {
	}


	/**
	 * Sends Unity a message whose name contains the slot number; views in no interstitial slot,
	 * such as banners, get no message.
	 */
	@Override
	public void onAdmAdLoaded(EvsalinView mAdmView, boolean succeed) {


		if ((mAdmView == mEvsalinInterstitial1)) {
			UnitySendMessage("EvsalinAndroidManager", "onAdmAdLoadedInterstitial1", "");

		} else if ((mAdmView == mEvsalinInterstitial2)) {
			UnitySendMessage("EvsalinAndroidManager", "onAdmAdLoadedInterstitial2", "");
		} else if ((mAdmView == mEvsalinInterstitial3)) {
			UnitySendMessage("EvsalinAndroidManager", "onAdmAdLoadedInterstitial3", "");
		} else if ((mAdmView == mEvsalinInterstitial4)) {
			UnitySendMessage("EvsalinAndroidManager", "onAdmAdLoadedInterstitial4", "");
		}
	}

	/**
	 * Stops the slot from fetching again and marks it ready; the message name is the same for all
	 * four slots.
	 */
	@Override
	public void onAdmAdReady(EvsalinView mAdmView) {


		if ((mAdmView == mEvsalinInterstitial1)) {

			// Fetching is stopped here so the loaded interstitial is kept for a show call.
			mEvsalinInterstitial1.setFetchingAdsEnabled(false);
			bIsInterstitialReady1 = true;
			UnitySendMessage("EvsalinAndroidManager", "onAdmAdReadyInterstitial", "");

		} else if ((mAdmView == mEvsalinInterstitial2)) {

			mEvsalinInterstitial2.setFetchingAdsEnabled(false);
			bIsInterstitialReady2 = true;
			UnitySendMessage("EvsalinAndroidManager", "onAdmAdReadyInterstitial", "");

		} else if ((mAdmView == mEvsalinInterstitial3)) {

			mEvsalinInterstitial3.setFetchingAdsEnabled(false);
			bIsInterstitialReady3 = true;
			UnitySendMessage("EvsalinAndroidManager", "onAdmAdReadyInterstitial", "");

		} else if ((mAdmView == mEvsalinInterstitial4)) {

			mEvsalinInterstitial4.setFetchingAdsEnabled(false);
			bIsInterstitialReady4 = true;
			UnitySendMessage("EvsalinAndroidManager", "onAdmAdReadyInterstitial", "");

		}

	}


	/**
	 * Runs after an interstitial has been shown, and starts the next load at once with zero delay.
	 */
	@Override
	public void onAdmCompleted(EvsalinView mAdmView) {


		if ((mAdmView == mEvsalinInterstitial1)) {

			mEvsalinInterstitial1.setAdDelay(0);
			mEvsalinInterstitial1.startfetch();
			// Sends the same message name that the failure callbacks send.
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");

		} else if ((mAdmView == mEvsalinInterstitial2)) {

			mEvsalinInterstitial2.setAdDelay(0);
			mEvsalinInterstitial2.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");

		} else if ((mAdmView == mEvsalinInterstitial3)) {

			mEvsalinInterstitial3.setAdDelay(0);
			mEvsalinInterstitial3.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");

		} else if ((mAdmView == mEvsalinInterstitial4)) {

			mEvsalinInterstitial4.setAdDelay(0);
			mEvsalinInterstitial4.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");

		}

	}

	/**
	 * Schedules a retry after RETRY_TIMEOUT for the slot that failed and tells Unity; the ready
	 * flag stays false.
	 */
	@Override
	public void onAdmErrorNoNetwork(EvsalinView mAdmView) {


		if ((mAdmView == mEvsalinInterstitial1)) {

			mEvsalinInterstitial1.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial1.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");

		} else if ((mAdmView == mEvsalinInterstitial2)) {

			mEvsalinInterstitial2.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial2.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");

		} else if ((mAdmView == mEvsalinInterstitial3)) {

			mEvsalinInterstitial3.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial3.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");

		} else if ((mAdmView == mEvsalinInterstitial4)) {

			mEvsalinInterstitial4.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial4.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");

		}
	}


	/**
	 * Handled like onAdmErrorNoNetwork: the slot retries after RETRY_TIMEOUT, the exception object
	 * goes unread, and Unity gets the shared failure message.
	 */
	@Override
	public void onAdmException(EvsalinView mAdmView, Exception exception) {


		if ((mAdmView == mEvsalinInterstitial1)) {
			mEvsalinInterstitial1.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial1.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");
		} else if ((mAdmView == mEvsalinInterstitial2)) {
			mEvsalinInterstitial2.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial2.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");
		} else if ((mAdmView == mEvsalinInterstitial3)) {
			mEvsalinInterstitial3.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial3.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");
		} else if ((mAdmView == mEvsalinInterstitial4)) {
			mEvsalinInterstitial4.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial4.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");
		} 



	}


	/**
	 * A response with no ad is treated like a network error: retry after RETRY_TIMEOUT and send
	 * the same message.
	 */
	@Override
	public void onAdmNoAd(EvsalinView mAdmView) {


		if ((mAdmView == mEvsalinInterstitial1)) {

			mEvsalinInterstitial1.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial1.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");

		} else if ((mAdmView == mEvsalinInterstitial2)) {

			mEvsalinInterstitial2.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial2.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");

		} else if ((mAdmView == mEvsalinInterstitial3)) {

			mEvsalinInterstitial3.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial3.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");

		} else if ((mAdmView == mEvsalinInterstitial4)) {

			mEvsalinInterstitial4.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial4.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");

		}

	}


	/**
	 * The status code and reason phrase are not passed on; the slot retries after RETRY_TIMEOUT
	 * like the other failures.
	 */
	@Override
	public void onAdmIllegalHttpStatusCode(EvsalinView mAdmView, int statusCode, String reasonPhrase) {


		if ((mAdmView == mEvsalinInterstitial1)) {

			mEvsalinInterstitial1.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial1.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");

		} else if ((mAdmView == mEvsalinInterstitial2)) {

			mEvsalinInterstitial2.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial2.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");

		} else if ((mAdmView == mEvsalinInterstitial3)) {

			mEvsalinInterstitial3.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial3.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");

		} else if ((mAdmView == mEvsalinInterstitial4)) {

			mEvsalinInterstitial4.setAdDelay(RETRY_TIMEOUT);
			mEvsalinInterstitial4.startfetch();
			UnitySendMessage("EvsalinAndroidManager", "onAdmErrorNoNetworkInterstitial", "");

		}

	}


	/**
	 * Places the first banner's frame inside a new full-screen root by alignment code. For
	 * example, 5 adds ALIGN_PARENT_BOTTOM and CENTER_HORIZONTAL, giving bottom centre.
	 */
	private void prepLayout(int alignment) {

		// The frame is made once and reused across show and destroy cycles.
		if (mAdLayout1 == null) {
			mAdLayout1 = new FrameLayout(getActivity());
		}
		// may have been hidden by destroyBannerAd
		mAdLayout1.setVisibility(View.VISIBLE);

		if (mRootLayout1 == null) {
			mRootLayout1 = new RelativeLayout(getActivity());
		}


		// Wrap-content params for the frame; the switch adds the placement rules to them.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Codes 0 to 6 map to top-left, top-centre, top-right, centre, bottom-left, bottom-centre
		// and bottom-right. Any other value adds no rules, so RelativeLayout puts the frame at its
		// top-left.
		switch (alignment) {
			case 0:
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				break;
			case 1:
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				break;
			case 2:
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				break;
			case 3:
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				break;
			case 4:
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				break;
			case 5:
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				break;
			case 6:
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				break;
		}

		// The same lp is passed again to addView below, so the frame keeps these rules inside the
		// new root.
		mAdLayout1.setLayoutParams(lp);
		// A fresh root is built on every call, so showBannerAd always adds a root that has no
		// parent yet.
		mRootLayout1 = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mRootLayout1.setLayoutParams(rlp);
		mRootLayout1.removeAllViews();
		mRootLayout1.addView(mAdLayout1, lp);
	}



	/**
	 * Same layout building as prepLayout, for the second banner's frame and root.
	 */
	private void prepLayout2(int alignment) {

		if (mAdLayout2 == null) {
			mAdLayout2 = new FrameLayout(getActivity());
		}
		// may have been hidden by destroyBannerAd1
		mAdLayout2.setVisibility(View.VISIBLE);

		if (mRootLayout2 == null) {
			mRootLayout2 = new RelativeLayout(getActivity());
		}


		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		switch (alignment) {
			case 0:
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				break;
			case 1:
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				break;
			case 2:
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				break;
			case 3:
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				break;
			case 4:
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				break;
			case 5:
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				break;
			case 6:
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				break;
		}

		mAdLayout2.setLayoutParams(lp);
		mRootLayout2 = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mRootLayout2.setLayoutParams(rlp);
		mRootLayout2.removeAllViews();
		mRootLayout2.addView(mAdLayout2, lp);
	}
	
	
}
