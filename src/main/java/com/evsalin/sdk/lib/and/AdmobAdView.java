package com.evsalin.sdk.lib.and;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

/**
 * Wraps a single AdMob interstitial; the view itself shows nothing, it only drives the
 * interstitial and reports back to the owning Evsalin view.
 */
public class AdmobAdView extends WebView implements AdListener,EvsalinViewEvents{
	/** The owning Evsalin view. */
	private EvsalinView mAdmView=null;
	/**
	 * Static, so each new instance replaces the interstitial that getInterstitial() returns.
	 */
	private static InterstitialAd interstitial;
    // Global animation listener for animation events
	private EvsalinView.AnimationEndListener mAnimationListener;
	// Handle Loading completed
	private Handler mLoadCompleteH;
	// Display density
	private float mDp;

	public AdmobAdView(Context context,Handler loadingCompletedHandler,
			EvsalinView.AnimationEndListener animationListener, EvsalinView madView, String PUBLISHER_ID) {
		super(context);
		this.mLoadCompleteH = loadingCompletedHandler;
		this.mAdmView=madView;
		// The context must be an Activity, or this cast throws ClassCastException.
		Activity activity=(Activity)context;
		System.out.println("publisher is = "+PUBLISHER_ID);
		interstitial = new InterstitialAd(activity, PUBLISHER_ID);
        interstitial.setAdListener(this);
        interstitial.loadAd(new AdRequest());
		// Loading is completed, send message
		if(this.mLoadCompleteH != null) mLoadCompleteH.sendEmptyMessage(EvsalinView.MAKE_VISIBLE);
		// Set last; the owner reads this flag in onAdmCompleted to ignore the restart caused by
		// the interstitial's own activity.
		madView.bIsThirdPartyInterstitial=true;
	}

	public void vEvsalinCleanup(){
	}
    
	public void onDismissScreen(Ad arg0) {
		// Closing after the user dismisses the ad hands control back to the owner's completion
		// flow.
		mAdmView.vCloseView();
	}

	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		System.out.println("ntered into onFailedToRecieveAd");
		// A failed load closes the view just like a dismissal, so the flow continues without an
		// ad.
		mAdmView.vCloseView();		
	}

	public void onLeaveApplication(Ad arg0) {
		System.out.println("ntered into onLeaveApplication");
	}

	public void onPresentScreen(Ad arg0) {
		System.out.println("ntered into onPresentScreen");
	}

	public void onReceiveAd(Ad arg0)
	{
		System.out.println("Recieved Admob Ad");
		
		// Shows only the ad held in the static field; a callback from an older, replaced
		// interstitial is ignored.
		if (arg0 == interstitial) 
		{
	         interstitial.show(); 
	    }
	
	}
	public static InterstitialAd getInterstitial(){
		return interstitial;
	}
}
