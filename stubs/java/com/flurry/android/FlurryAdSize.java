// Stand-in for the Flurry analytics and ads SDK: where an ad is placed.
package com.flurry.android;

/**
 * Ad placement.
 */
public enum FlurryAdSize {
	FULLSCREEN
}
