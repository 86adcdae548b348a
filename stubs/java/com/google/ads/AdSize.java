// Stand-in for the Google AdMob SDK (legacy com.google.ads): banner sizes in dp.
package com.google.ads;

/**
 * A banner size in dp.
 */
public class AdSize {
	/** The standard banner, 320x50 dp. */
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int iWidth;
	private final int iHeight;

	private AdSize(int width, int height) {
		this.iWidth = width;
		this.iHeight = height;
	}

	public int getWidth() {
		return iWidth;
	}

	public int getHeight() {
		return iHeight;
	}
}
