/*
 * Holds one ad parsed from the ad server's JSON answer and acts on its click. The constructor
 * copies the string keys and groups the vast_trackers object into one address list per event name.
 * The is... tests compare the render type with a fixed word. handleClick starts EvsalinActivity on
 * the click address, then reports to the callback.
 */
package com.evsalin.sdk.lib.and;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad as answered by the ad server. Missing keys read as "" (or no trackers).
 */
public class EvsalinAd {

	private Context mContext;
	private EvsalinViewCallback mCallback;

	private String sRenderType;
	private String sBannerUrl;
	private String sMarkup;
	private String sText;
	private String sClickUrl;
	private String sImpressionUrl;

	// VAST event name (start, firstquartile, midpoint, ...) -> tracking addresses
	public HashMap<String, ArrayList<String>> mVastTrackers = new HashMap<String, ArrayList<String>>();

	public EvsalinAd(Context context, JSONObject json, EvsalinViewCallback callback) throws JSONException {
		mContext = context;
		mCallback = callback;
		// optString with a non-null fallback never yields null, so the equals tests and the length
		// check below cannot fail on a missing key.
		sRenderType = json.optString("render_type", "");
		sBannerUrl = json.optString("banner_url", "");
		sMarkup = json.optString("markup", "");
		sText = json.optString("text", "");
		sClickUrl = json.optString("click_url", "");
		sImpressionUrl = json.optString("impression_url", "");

		JSONObject trackers = json.optJSONObject("vast_trackers");
		if (trackers != null) {
			Iterator<String> keys = trackers.keys();
			while (keys.hasNext()) {
				String sEvent = keys.next();
				// getJSONArray throws when an event's value is not an array, so one bad event
				// fails the whole constructor instead of being skipped.
				JSONArray urls = trackers.getJSONArray(sEvent);
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < urls.length(); i++) {
					list.add(urls.getString(i));
				}
				mVastTrackers.put(sEvent, list);
			}
		}
	}

	public String getRenderType() {
		return sRenderType;
	}

	public boolean isMraid() {
		// The match is exact and case-sensitive, e.g. "MRAID" passes none of the four tests.
		return sRenderType.equals("mraid");
	}

	public boolean isAdmobAd() {
		return sRenderType.equals("admob");
	}

	public boolean isVastVideo() {
		return sRenderType.equals("vast");
	}

	public boolean isLoaddableViaMarkup() {
		return sRenderType.equals("markup");
	}

	public String getText() {
		return sText;
	}

	public String getBannerUrl() {
		return sBannerUrl;
	}

	public String getMarkup() {
		return sMarkup;
	}

	public String getImpressionTrackingPixel() {
		return sImpressionUrl;
	}

	/**
	 * Opens the click address in the SDK's browser and reports the click; nothing without one.
	 */
	public void handleClick() {
		if (sClickUrl.length() == 0) {
			return;
		}
		EvsalinUtil.logMessage(null, Log.DEBUG, "Ad clicked, opening " + sClickUrl);
		Intent intent = new Intent(mContext, EvsalinActivity.class);
		// NEW_TASK lets startActivity work when mContext is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EvsalinActivity.EXTRA_URL, sClickUrl);
		mContext.startActivity(intent);
		// The click is reported only after startActivity returned; with no callback the report is
		// skipped.
		if (mCallback != null) {
			mCallback.onAdmAdClicked();
		}
	}
}
