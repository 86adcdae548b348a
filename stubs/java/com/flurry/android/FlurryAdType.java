// Stand-in for the Flurry analytics and ads SDK: the kind of ad about to be shown.
package com.flurry.android;

/**
 * Ad kind.
 */
public enum FlurryAdType {
	WEB_BANNER,
	WEB_TAKEOVER,
	VIDEO_TAKEOVER
}
