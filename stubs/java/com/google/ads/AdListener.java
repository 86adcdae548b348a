// Stand-in for the Google AdMob SDK (legacy com.google.ads): the events an ad reports.
package com.google.ads;

/**
 * Receives the events of an ad.
 */
public interface AdListener {
	public void onReceiveAd(Ad ad);

	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	public void onPresentScreen(Ad ad);

	public void onDismissScreen(Ad ad);

	public void onLeaveApplication(Ad ad);
}
