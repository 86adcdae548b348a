package com.evsalin.sdk.lib.and;

/**
 * Addresses and keys of the ad SDK.
 */
public class EvsalinConstants {

	// the ad server that EvsalinView posts its requests to
	public static final String URL_LIVE = "http://adserver.example/sdk/getad.php";

	public static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
}
