// Stand-in for the Flurry analytics and ads SDK: sessions are not recorded and no ad is ever available.
package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Keeps the ad listener; sessions do nothing and there is never an ad to show.
 */
public class FlurryAgent {
	/**
	 * Kept but never called: no ad event arrives.
	 */
	private static FlurryAdListener mAdListener = null;

	public static void setAdListener(FlurryAdListener listener) {
		mAdListener = listener;
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void initializeAds(Context context) {
	}

	/** No ad to show. */
	public static boolean isAdAvailable(Context context, String adSpace, FlurryAdSize size, long timeout) {
		return false;
	}

	/** Shows nothing in the container. */
	public static boolean getAd(Context context, String adSpace, ViewGroup container, FlurryAdSize size, long timeout) {
		return false;
	}
}
