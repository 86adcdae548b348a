// Stand-in for the Flurry analytics and ads SDK: the ad events an app listens to.
package com.flurry.android;

/**
 * Receives the events of an ad space.
 */
public interface FlurryAdListener {
	public void onAdClosed(String adSpace);

	public void onApplicationExit(String adSpace);

	public void onRenderFailed(String adSpace);

	public void spaceDidFailToReceiveAd(String adSpace);

	public void spaceDidReceiveAd(String adSpace);

	public boolean shouldDisplayAd(String adSpace, FlurryAdType type);
}
