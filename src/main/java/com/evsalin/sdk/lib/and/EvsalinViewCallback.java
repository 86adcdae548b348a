package com.evsalin.sdk.lib.and;

/**
 * Listener of an EvsalinView. Every event comes in two forms: the older one without the view and
 * the newer one with the reporting view first. EvsalinView reports both, so an implementer
 * overrides only the form it uses.
 */
public interface EvsalinViewCallback {

	/**
	 * Every method has an empty default, so an implementer needs to override none of them.
	 */
	public default void onAdmCompleted() {}

	/**
	 * Note the argument order: here succeed comes before the view, while the newer form takes the
	 * view first.
	 */
	public default void onAdmAdLoaded(boolean succeed, EvsalinView evsalinView) {}

	public default void onAdmException(Exception exception) {}

	public default void onAdmIllegalHttpStatusCode(int statusCode, String message) {}

	public default void onAdmErrorNoNetwork() {}

	public default void onAdmAdClicked() {}

	public default void onAdmApplicationPause() {}

	public default void onAdmApplicationResume() {}

	public default void onAdmCompleted(EvsalinView evsalinView) {}

	public default void onAdmAdLoaded(EvsalinView evsalinView, boolean succeed) {}

	/**
	 * onAdmAdReady and onAdmNoAd exist only in the form with the view.
	 */
	public default void onAdmAdReady(EvsalinView evsalinView) {}

	public default void onAdmException(EvsalinView evsalinView, Exception exception) {}

	public default void onAdmIllegalHttpStatusCode(EvsalinView evsalinView, int statusCode, String message) {}

	public default void onAdmAdClicked(EvsalinView evsalinView) {}

	public default void onAdmErrorNoNetwork(EvsalinView evsalinView) {}

	public default void onAdmNoAd(EvsalinView evsalinView) {}
}
