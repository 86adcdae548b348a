// Stand-in for the Google AdMob SDK (legacy com.google.ads): an ad request, with its error codes.
package com.google.ads;

/**
 * A request for one ad; it carries no options.
 */
public class AdRequest {

	/** Why an ad could not be received. */
	public enum ErrorCode {
		NO_FILL,
		NETWORK_ERROR,
		INTERNAL_ERROR,
		INVALID_REQUEST
	}
}
