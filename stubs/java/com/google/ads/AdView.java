// Stand-in for the Google AdMob SDK (legacy com.google.ads): a banner view that draws a filled rectangle once loaded.
package com.google.ads;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A banner of the given size in dp; after loadAd it shows one solid rectangle.
 */
public class AdView extends View {
	private final AdSize mAdSize;
	private final Paint mPaint = new Paint();
	// Set by loadAd; nothing is drawn before
	private boolean bLoaded = false;

	public AdView(Activity activity, AdSize adSize, String publisherId) {
		super(activity);
		this.mAdSize = adSize;
		mPaint.setColor(Color.rgb(0x33, 0x66, 0xCC));
		mPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Ignores the request and fetches nothing; drawing starts at once.
	 */
	public void loadAd(AdRequest request) {
		bLoaded = true;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float fDp = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (mAdSize.getWidth() * fDp + 0.5f), (int) (mAdSize.getHeight() * fDp + 0.5f));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bLoaded) canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
	}
}
