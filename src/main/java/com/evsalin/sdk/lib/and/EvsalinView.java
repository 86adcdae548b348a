/*
 * Shows ads: a background thread posts device, app and targeting data as a form to a fixed
 * endpoint, parses the JSON reply into an EvsalinAd, and a posted runnable then picks a child view
 * (rich media, AdMob, video, image or text) to show it. Most settings live in static fields shared
 * by every instance, set through the static setters or XML attributes. While fetching is enabled
 * and the view is attached or focused, a Timer repeats the request every mSecondsToRefreshAd
 * seconds; setFetchingAdsEnabled(false) cancels it and interrupts a waiting request. Child views
 * get mHandler and mAnimationListener, whose messages run on the handler's thread, and events
 * reach the app through mReporter.
 */
package com.evsalin.sdk.lib.and;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

//______________________________________________________________________________
// View container of the ad SDK
//______________________________________________________________________________
public class EvsalinView extends FrameLayout {

	// screen width in pixels
	public static int iWidth = 0;
	/**
	 * Display density in pixels per dp, set by initParameters and used to convert banner sizes; at
	 * 2.0, 3000 dp becomes 6000 px.
	 */
	private float mDp;	
	/**
	 * Every constructor overwrites this, so getEvsalinView returns the most recently constructed
	 * view.
	 */
	private static EvsalinView mEvsalinView;
	
	static InterstitialAd interstitial;
	/**
	 * The message codes equal the View visibility constants, so handleMessage can pass them
	 * straight to setVisibility.
	 */
	public static final int MAKE_VISIBLE = View.VISIBLE;
	public static final int MAKE_GONE = View.GONE;
	/**
	 * Must differ from View.VISIBLE (0) and View.GONE (8), which share the same message switch.
	 */
	private static final int ANIMATION_COMPLETE = 2;
	
	/**
	 * Alpha of the gradient's top color, out of 255, so about half transparent.
	 */
	private final int GRADIENT_TOP_ALPHA = 127;
	/**
	 * Fraction of the banner height where the gradient ends and the solid shine color begins; a
	 * height of 800 gives a stop at 590.
	 */
	private final double GRADIENT_STOP = 0.7375;
	public static int iAdInternalTimeout = 10;

	private EvsalinMraidView mMraidView;
	
	/**
	 * Replaced by each successful response on the request thread and read on the handler's thread
	 * by vRefreshView.
	 */
	public EvsalinAd mCurrentAd = null;

	/**
	 * Static, so it is built once, at screen size, and shared by every instance.
	 */
	private static BitmapDrawable sTextBannerBackground;
	private int mTextColor = Color.WHITE;
	private int mBackgroundColor = Color.TRANSPARENT;
	/**
	 * A value of 0 turns the refresh timer off; initParameters raises any value from 1 to 29 to
	 * 45.
	 */
	private int mSecondsToRefreshAd = 45;
	/**
	 * Static, so a change applies to every instance; 2 selects the interstitial path, and
	 * vRefreshView uses 0 for text banners.
	 */
	private static int mAdType = 2;
	private String mAnimationType = "left_to_right";
	private int mTextSize = 18;
	/**
	 * The pixel sizes and their dp forms are recomputed together by calculateBannerDimensions.
	 */
	private int mBannerHeight = 320;
	private int mBannerWidth = 320;
	private int mBannerHeightDp = 320;
	private int mBannerWidthDp = 320;
	/**
	 * Seconds between showing the loading view and adding the skip button.
	 */
	private static int mTimeOut = 15;
	/**
	 * Seconds the request thread sleeps before it sends; startfetch also waits this long before
	 * reporting no network.
	 */
	private static int iAdLoadDelay = 0;

	/**
	 * Both stay 0 until the first request fills them with the display size; after that they are
	 * sent unchanged.
	 */
	private int mParentWidth = 0;
	private int mParentHeight = 0;

	/**
	 * An empty value means the parameter is left out of the request.
	 */
	private static String sGender = "";
	private static String sAge = "";

	private static String sAppID = "";
	
	/**
	 * Null whenever no refresh is scheduled; onViewCallback creates one only while it is null, so
	 * a view has at most one Timer.
	 */
	private Timer mAdTimer = null;
	/**
	 * The request thread started last; vFetch checks it and stopRequestThread interrupts it.
	 */
	private Thread mRequestThread;
	private Context mContext;
	/**
	 * Filled by vGetmSettings; they stay empty when the telephony lookup fails.
	 */
	private String sIMEI = "";
	private String sMCC = "";
	private String sMNC = "";
	/**
	 * Static and filled lazily by the first request when empty, then reused by later requests.
	 */
	private static String sUserAgent = "";
	/**
	 * True while the last view added through vAddView is the loading view; rTimeOut checks it
	 * before adding the skip button.
	 */
	private boolean bIsLoading = false;
	private String sConnType = "";
	
	Display display;
	
	/**
	 * Built without a Looper argument, so it runs messages on the looper of the thread that
	 * constructs the view, whatever thread sends them.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case ANIMATION_COMPLETE: {
					vRemoveOldViews();
					break;
				}
				case MAKE_VISIBLE: {
					setVisibility(EvsalinView.MAKE_VISIBLE);
					break;					
				}
				case MAKE_GONE: {
					// Children are cleaned up and removed before the view hides.
					vRemoveOldViews();
					setVisibility(EvsalinView.MAKE_GONE);
					break;						
				}				
			}
		}
	};

	/**
	 * vRemoveOldViews cleans up and removes each entry before it handles the remaining children.
	 */
	private List<View> mOldViews = new ArrayList<View>();

	/**
	 * Turns an animation end, on whatever thread it is reported, into an ANIMATION_COMPLETE
	 * message for mHandler.
	 */
	private final AnimationEndListener mAnimationListener = new AnimationEndListener() {
		@Override
		public void onAnimationEnd() {
			mHandler.sendEmptyMessage(EvsalinView.ANIMATION_COMPLETE);
		}
	};
	
	/**
	 * Static, so one listener serves every instance; mReporter copies it into a local first, so a
	 * concurrent removal cannot pass the null check and then fail.
	 */
	private static EvsalinViewCallback mCallbackListener = null;
	
	/**
	 * Reports each event of this view to the listener in both forms, the newer one with this view.
	 * EvsalinAd and EvsalinMraidView report clicks through it.
	 */
	private final EvsalinViewCallback mReporter = new EvsalinViewCallback() {
		public void onAdmCompleted() {
			EvsalinViewCallback listener = mCallbackListener;
			if (listener != null) {
				listener.onAdmCompleted();
				listener.onAdmCompleted(EvsalinView.this);
			}
		}
		// The evsalinView argument is not used; the listener always receives the enclosing view.
		public void onAdmAdLoaded(boolean succeed, EvsalinView evsalinView) {
			EvsalinViewCallback listener = mCallbackListener;
			if (listener != null) {
				listener.onAdmAdLoaded(succeed, EvsalinView.this);
				listener.onAdmAdLoaded(EvsalinView.this, succeed);
			}
		}
		public void onAdmException(Exception exception) {
			EvsalinViewCallback listener = mCallbackListener;
			if (listener != null) {
				listener.onAdmException(exception);
				listener.onAdmException(EvsalinView.this, exception);
			}
		}
		public void onAdmIllegalHttpStatusCode(int statusCode, String message) {
			EvsalinViewCallback listener = mCallbackListener;
			if (listener != null) {
				listener.onAdmIllegalHttpStatusCode(statusCode, message);
				listener.onAdmIllegalHttpStatusCode(EvsalinView.this, statusCode, message);
			}
		}
		public void onAdmErrorNoNetwork() {
			EvsalinViewCallback listener = mCallbackListener;
			if (listener != null) {
				listener.onAdmErrorNoNetwork();
				listener.onAdmErrorNoNetwork(EvsalinView.this);
			}
		}
		public void onAdmAdClicked() {
			EvsalinViewCallback listener = mCallbackListener;
			if (listener != null) {
				listener.onAdmAdClicked();
				listener.onAdmAdClicked(EvsalinView.this);
			}
		}
	};
	/**
	 * The gate requestNewAd checks; a running request clears it and restores the earlier value
	 * when done, so refresh ticks during a request start none.
	 */
	private boolean mFetchAdsEnabled = true;
	/**
	 * Read from the mraid attribute and sent with each request.
	 */
	private boolean mIsMraidSupported = true;
	
	public boolean bIsThirdPartyInterstitial = false;
	/**
	 * Makes vCloseView run once; startfetch clears it.
	 */
	private boolean bIsClosing = false;
	/**
	 * True only while showInterstitial has added this view to the activity content.
	 */
	private boolean bOverContent = false;
	
	/**
	 * The XML constructor requests an ad at once.
	 */
	public EvsalinView(Context context, AttributeSet attrs) {
		this(context, attrs, true);
	}

	/**
	 * The newer API: the app id, ad type and listener go through the static setters before the
	 * view is set up, and nothing is requested until startfetch().
	 */
	public EvsalinView(Context context, String appId, int adType, EvsalinViewCallback listener) {
		// applySettings runs as an argument of this(), the only place code may run before the
		// constructor chain; it returns null, so the defaults of initParameters are used.
		this(context, applySettings(appId, adType, listener), false);
	}

	/**
	 * Static because it runs before the instance exists; it always returns null.
	 */
	private static AttributeSet applySettings(String appId, int adType, EvsalinViewCallback listener) {
		setAppID(appId);
		setAdType(adType);
		setEvsalinViewCallbackListener(listener);
		return null;
	}

	/**
	 * Shared setup; bFetchNow decides whether an offline start reports no network and whether the
	 * first request starts now.
	 */
	private EvsalinView(Context context, AttributeSet attrs, boolean bFetchNow) {
		super(context, attrs);
		mContext  = context;
		mEvsalinView = this;
		bIsLoading = false;
		// The default display supplies the screen size for iWidth, the request parameters and the
		// orientation.
		display = ((WindowManager) this.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// screen width in pixels
	    iWidth = display.getWidth();		
		
		EvsalinUtil.logMessage(null, Log.DEBUG,"** Constructor for view called **");
		
		// The view starts hidden; a MAKE_VISIBLE message or showInterstitial shows it later.
		setVisibility(View.GONE);
		setBackgroundColor(Color.BLACK);
		sConnType = EvsalinUtil.getNetwork(this.getContext());
		// sizes are set up even offline, for a startfetch once the network is back
		initParameters(attrs);
		// Offline, the permission checks, background drawable and telephony values are skipped;
		// startfetch checks the network again later.
		if(sConnType.equals("offline")) {
			if(bFetchNow) mReporter.onAdmErrorNoNetwork();
		} else {
			if (!EvsalinUtil.checkPermissionGranted(Manifest.permission.INTERNET, context)) {
				EvsalinUtil.logMessage(null, Log.DEBUG," *** ----------------------------- *** ");
				EvsalinUtil.logMessage(null, Log.DEBUG," *** Missing internet permissions! *** ");
				EvsalinUtil.logMessage(null, Log.DEBUG," *** ----------------------------- *** ");
				// Throwing from the constructor makes creating or inflating the view fail.
				throw new IllegalArgumentException("Missing internet permission!");
			}
			if (!EvsalinUtil.checkForBrowserDeclaration(this.getContext())) {
				EvsalinUtil.logMessage(null, Log.DEBUG," *** ----------------------------- *** ");
				EvsalinUtil.logMessage(null, Log.DEBUG," *** You must declare the activity com.evsalin.sdk.lib.and.EvsalinActivity in your manifest! *** ");
				EvsalinUtil.logMessage(null, Log.DEBUG," *** ----------------------------- *** ");
				throw new IllegalArgumentException("Missing Activity declaration!");
			}
			
			// drawable creation
			DisplayMetrics displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
			
			EvsalinUtil.logMessage(null, Log.DEBUG,"Display values: Width = " + displayMetrics.widthPixels + " ; Height = " + displayMetrics.heightPixels);
			
			// The rectangle covers the whole screen, so the text background fills the view at any
			// banner size.
			Rect r = new Rect(0,0,displayMetrics.widthPixels,displayMetrics.heightPixels);
			if (sTextBannerBackground == null) {
				sTextBannerBackground = generateBackgroundDrawable(r, mBackgroundColor,0xFFFFFF);
			}
	
			setClickable(true);
			setFocusable(true);
			setDescendantFocusability(EvsalinView.FOCUS_AFTER_DESCENDANTS);
			
			// The telephony values must exist before the first request, which sends them.
			vGetmSettings();
			if(bFetchNow)
				vFetch();
		}
	}	
	
	/**
	 * A new request starts only when no other request thread is alive, but the loading view is
	 * posted either way.
	 */
	private void vFetch() {
		// Starts the first request at once instead of waiting for the refresh timer. A callback of
		// the running request, on its own thread, may start the next one.
		if (mRequestThread == null || !mRequestThread.isAlive() || mRequestThread == Thread.currentThread()) {
			requestNewAd(false);
		}	
		System.out.println("ntered into evsalinView and mAdType = " + mAdType + " :: type = 2");
		// The loading view is shown only for interstitials (type 2), on the UI thread.
		if(mAdType == 2)
			mHandler.post(rShowLoading);
	}
	
	/**
	 * (Re)starts the view: fetching on, the offline check, a request after the ad delay and the
	 * interstitial's loading view. A view that has closed may close again after its next ad.
	 */
	public void startfetch() {
		// Clearing the flag lets vCloseView run again after the next ad.
		bIsClosing = false;
		// The flag is set directly, so no timer starts here; it starts on attach or focus through
		// onViewCallback.
		mFetchAdsEnabled = true;
		sConnType = EvsalinUtil.getNetwork(this.getContext());
		if(sConnType.equals("offline")) {
			// reported after the ad delay, so a listener that starts again on it retries at that pace
			mHandler.postDelayed(rNoNetwork, iAdLoadDelay * 1000L);
		} else {
			vFetch();
		}
	}
	
	/**
	 * Puts the view over the activity's content when it has no parent yet, and shows it.
	 */
	public void showInterstitial() {
		// Only an Activity context can host the view; a view already in a layout is just shown.
		if (getParent() == null && mContext instanceof Activity) {
			((Activity) mContext).addContentView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			bOverContent = true;
		}
		// The overridden setVisibility also applies the value to each child.
		setVisibility(View.VISIBLE);
	}
	
	/**
	 * Stops fetching, the refresh timer and any running request, and removes the children after
	 * their cleanup.
	 */
	public void destroy() {
		setFetchingAdsEnabled(false);
		vRemoveOldViews();
	}
	
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {  
    	EvsalinUtil.logMessage(null, Log.DEBUG,"onTouchEvent(MotionEvent event) fired");
    	boolean ret = false;
    	
    	// For AdMob ads, and before any ad has arrived, false is returned so the event is not
    	// consumed here.
    	if(mCurrentAd != null && !mCurrentAd.isAdmobAd()) {
	    	// the whole gesture is taken, but one tap is one click: it fires when the finger lifts
	    	if (event.getAction() == MotionEvent.ACTION_UP)
	    		mCurrentAd.handleClick();
	    	ret = true;
    	}
        
    	return ret;        
    }  	
    
	/**
	 * Passes null attributes, so the defaults apply and a request starts at once.
	 */
	public EvsalinView(Context context) {
		this(context, null);
		mContext = context;
	}
	
	/**
	 * A five-digit operator such as 12345 gives MCC 123 and MNC 45; any exception, such as a
	 * missing service or a shorter operator string, keeps the values set so far.
	 */
	private void vGetmSettings() {
		try {
			TelephonyManager telMgr = (TelephonyManager) this.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			sIMEI = telMgr.getDeviceId();
			sMCC = telMgr.getSimOperator().substring(0, 3);
			sMNC = telMgr.getSimOperator().substring(3);
		} catch (Exception e) {
		}
	}	
	
	/**
	 * Runs through mUpdateResults on the handler's thread; the checks run in order and the first
	 * match wins: no ad, rich media, AdMob, video, markup image, any non-text type, then text.
	 */
	private void vRefreshView() {
		if(mCurrentAd != null) {
			// check if its an exit ad
			if(mCurrentAd.getRenderType().equals("na")) {
				// no ad: say so, then close this view
				if (mCallbackListener != null) {
					// onAdmNoAd and onAdmAdReady go straight to the listener, not through
					// mReporter.
					mCallbackListener.onAdmNoAd(this);
				}
				vCloseView();
			} else {
				if (mCurrentAd.isMraid()) {
					
					vShowMraidView();
					
			    } else if(mCurrentAd.isAdmobAd()) {

					 if(mAdType == 2) {	
						 vShowAdmobInterstitialAd();
					 }else{	
						 vShowAdmobBannerAd();
					 }
			    } else if(mCurrentAd.isVastVideo()) {
			    	vShowVastVideoView();
			    } else if (mCurrentAd.isLoaddableViaMarkup()) {
			    	vShowImageView();
				} else if (mAdType != 0) {
					vShowImageView();
				} else {
					vShowTextView();				
				}
				// Success is reported only after the child view has been created.
				notifyListener(true);			
				if (mCallbackListener != null) {
					mCallbackListener.onAdmAdReady(this);
				}
			}
			
		} else {
			// Without an ad the children are removed, failure is reported and the view hides.
			removeAllViews();		
			notifyListener(false);
			setVisibility(EvsalinView.GONE);
		}
	}
	
	/**
	 * The loading view gets this view and the handler and is not added here; after mTimeOut
	 * seconds, 15000 ms by default, rTimeOut may add the skip button.
	 */
	private void vShowLoadingView() {
		System.out.println("ntered into vShowLoadingView");
		EvsalinLoadingView mLoadingView = new EvsalinLoadingView(this.getContext().getApplicationContext(), mHandler, mAnimationListener, this);
		EvsalinUtil.logMessage(null, Log.DEBUG,"Loading View");
		mHandler.postDelayed(rTimeOut, (mTimeOut * 1000L));
	}

	private void vShowMraidView() {
		EvsalinUtil.logMessage(null, Log.DEBUG,"Add rich media banner");
		// Fetching stops so no refresh replaces the rich media ad while it is shown.
		setFetchingAdsEnabled(false);
		// mReporter is passed so the ad's events reach the app listener.
		mMraidView = new EvsalinMraidView(this.getContext().getApplicationContext(), mReporter, mHandler, mAnimationListener, this);
		mMraidView.setAdType(mAdType);
		mMraidView.loadAd(mCurrentAd);
		
	}
	
	private void vShowImageView() {
		EvsalinUtil.logMessage(null, Log.DEBUG,"Add image banner");
		@SuppressWarnings("unused")
		EvsalinImageView mImageView = new EvsalinImageView(this.getContext().getApplicationContext(), mBannerWidthDp, mBannerHeightDp, mCurrentAd, mHandler, mAnimationListener, this);
		// Only markup ads stop fetching, so plain image banners keep refreshing on the timer.
		if(mCurrentAd.isLoaddableViaMarkup()) {
			setFetchingAdsEnabled(false);
		}
	}
	
	private void vShowVastVideoView() {
		EvsalinUtil.logMessage(null, Log.DEBUG,"Add Video banner");
		// Fetching stops so no refresh replaces the video while it plays.
		setFetchingAdsEnabled(false);
		@SuppressWarnings("unused")
		EvsalinVideoView mVideoView = new EvsalinVideoView(mContext, mBannerWidthDp, mBannerHeightDp, mCurrentAd, mHandler, mAnimationListener, this);
	}
	
	private void vShowAdmobInterstitialAd() {
		// Fetching stops so no refresh replaces the interstitial.
		setFetchingAdsEnabled(false);
		@SuppressWarnings("unused")
		AdmobAdView admobAdView = new AdmobAdView(mContext, mHandler, mAnimationListener, this, EvsalinConstants.ADMOB_PUBLISHER_ID);	
	}
	
	
	
	// Admob
	private void vShowAdmobBannerAd() { 
		setFetchingAdsEnabled(false);
		
		AdSize adSize = AdSize.BANNER;
		// The AdView takes an Activity, so this path needs mContext to be one, or the cast throws
		// ClassCastException.
		AdView adView = new AdView((Activity) mContext, adSize, EvsalinConstants.ADMOB_PUBLISHER_ID);
		AdRequest adReq = new AdRequest();

		adView.loadAd(adReq); 
		this.addView(adView);
		// The message makes the view and its children visible on the handler's thread.
		mHandler.sendEmptyMessage(EvsalinView.MAKE_VISIBLE);
	}
	
	
	/**
	 * Returns an reference to this view. 
	 */
	public static EvsalinView getEvsalinView() {
	    return mEvsalinView;
	  }	
	/**
	 * Invoked when Admob ad has failed; switches to an interstitial request with the given app id.
	 */
	public void onAdmobFailed(String newMAppId) {
		// The app id and ad type are static, so the switch applies to every instance; the next ad
		// comes on the refresh timer, as no request is started here.
		this.setAppID(newMAppId);
		this.setAdType(2);
		System.out.println("new mAppId = "+ newMAppId);
		this.setFetchingAdsEnabled(true);
		onViewCallback(true);
	  }	
	
	private void vShowTextView() {
		EvsalinUtil.logMessage(null, Log.DEBUG,"Add text banner");
		// The shared screen-sized drawable becomes the background behind the text.
		this.setBackgroundDrawable(sTextBannerBackground);
		@SuppressWarnings("unused")
		EvsalinTextView mTextView = new EvsalinTextView(this.getContext().getApplicationContext(), mCurrentAd.getText(), mTextSize, mTextColor, mHandler, mAnimationListener, this);
	}

	/**
	 * Each removed view gets its cleanup call first. Views that do not implement EvsalinViewEvents
	 * fail the cast, and that failure is ignored.
	 */
	private void vRemoveOldViews() {
		for (View view : mOldViews) {	
			try {
				((EvsalinViewEvents) view).vEvsalinCleanup();
			} catch (Exception e){}			
			this.removeView(view);
		}
		// Any exception ends the loop without a report, which leaves the remaining children
		// attached.
		try {		
		int childViewCounter = this.getChildCount();
		// from the last child, so that each removal leaves the lower indices in place
		for (int i=childViewCounter - 1; i >= 0; i--) {
			if(this.getChildAt(i) != null) {
				try {
					((EvsalinViewEvents) this.getChildAt(i)).vEvsalinCleanup();
				} catch (Exception e){}			
				// The child is removed only after its cleanup call.
				this.removeView(this.getChildAt(i));
			}
		}
		} catch (Exception e){}
	}
	
	/**
	 * Once an ad exists a late loading view is ignored, so it cannot cover the ad.
	 */
	public void vAddView(View mVue)  {
		if (mCurrentAd != null && (mVue instanceof EvsalinLoadingView)) {
			return;
		}
		if (mVue instanceof EvsalinLoadingView) {
			bIsLoading = true;
		} else {
			bIsLoading = false;
		}
		try {
			// All current children are removed first, so only the new view stays.
			vAnimateOldViews();
			this.addView(mVue);
		} catch (Exception e){}
	}	
	
	/**
	 * Removes every child from the last one down, without the cleanup call vRemoveOldViews makes.
	 */
	private void vAnimateOldViews() {
		int childViewCounter = this.getChildCount();
		if ( childViewCounter > 0)	{	
			for (int i=childViewCounter - 1; i >= 0; i--) {
				if (this.getChildAt(i) != null) {
					this.removeView(this.getChildAt(i));
				}
			}			
		}
	}		

	
	/**
	 * Translation values are fractions of the parent size: the left_to_right out animation moves
	 * from 0 to one parent width, and the matching in animation from -1 to 0. An unknown type or
	 * null gives null.
	 */
	private Animation createAnimation(boolean isOutAnimation) {
		Animation animation = null;
		if (isOutAnimation) {
			if (mAnimationType != null  && mAnimationType.equals("fade"))	{
				animation = new AlphaAnimation(1.0f, 0.0f);
				animation.setDuration(700);
			}else if (mAnimationType != null && mAnimationType.equals("left_to_right")) {
				animation = new TranslateAnimation( TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, TranslateAnimation.RELATIVE_TO_PARENT,  1.0f, TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
				animation.setDuration(900);
				animation.setInterpolator( new AccelerateInterpolator());
			} else if (mAnimationType != null && mAnimationType.equals("top_down")) {
				animation = new TranslateAnimation( TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
				animation.setDuration(900);
				animation.setInterpolator( new AccelerateInterpolator());
			} 
		} else {
			if (mAnimationType != null && mAnimationType.equals("fade")) {
				animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setDuration(1200);
			}else if (mAnimationType != null && mAnimationType.equals("left_to_right") ) {
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,  -1.0f, TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);

				animation.setDuration(900);
				animation.setInterpolator( new AccelerateInterpolator());
			}else if (mAnimationType != null && mAnimationType.equals("top_down")) {
				animation = new TranslateAnimation( TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, TranslateAnimation.RELATIVE_TO_PARENT,  -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);

				animation.setDuration(900);
				animation.setInterpolator( new AccelerateInterpolator());
			} 

		}
		return animation;
	}


	private void notifyListener(boolean succeed) {
		if (mCallbackListener != null) {
			// Going through mReporter makes both forms of the event fire.
			mReporter.onAdmAdLoaded(succeed, this);
		}else {
			EvsalinUtil.logMessage(null, Log.DEBUG,"Callback Listener not set");
		}
	}	
	
	/**
	 * Only a change does anything; children get the value before this view does.
	 */
	@Override
	public void setVisibility(int visibility) {
		int originVisibility = super.getVisibility();
		if (originVisibility != visibility) {
			synchronized (this) {
				 int childViewCounter = this.getChildCount();
				 for (int i=0; i< childViewCounter; i++) {
					 View child = this.getChildAt(i);
					 child.setVisibility(visibility);
				}
				super.setVisibility(visibility);  
			}
		}
	}
	
	
	private void initParameters(AttributeSet attrs) {
		// Density is read first because calculateBannerDimensions needs it.
		mDp = this.getContext().getApplicationContext().getResources().getDisplayMetrics().density;
		
		if (attrs != null) {
			// Custom attributes are looked up in the namespace of the app's own package.
			String namespace = "http://schemas.android.com/apk/res/" + this.getContext().getApplicationContext().getPackageName();
			if (namespace != null)
			EvsalinUtil.logMessage(null, Log.DEBUG,"namespace = " + namespace );
			
			mTextColor = attrs.getAttributeIntValue(namespace, "textColor", Color.WHITE);
			mBackgroundColor = attrs.getAttributeIntValue(namespace, "backgroundColor", Color.TRANSPARENT);
			mSecondsToRefreshAd = attrs.getAttributeIntValue(namespace, "secondsToRefresh", 45);
			// The type is read only when present, so a value set through setAdType survives a
			// layout without the attribute.
			if(attrs.getAttributeValue(namespace, "adtype") != null ) {
				mAdType = attrs.getAttributeIntValue(namespace, "adtype", 2);		
			}
			if(attrs.getAttributeValue(namespace, "animation") != null) {
				mAnimationType = attrs.getAttributeValue(namespace, "animation");
			}
			mTextSize = attrs.getAttributeIntValue(namespace, "textSize", 18);
			// Text size is held between 10 and 20; 25 becomes 20 and 8 becomes 10.
			if (mTextSize > 20) {
				EvsalinUtil.logMessage(null, Log.DEBUG,"The text size must be set to 20 at maximum.");
				mTextSize = 20;
			} else if (mTextSize < 10) {
				EvsalinUtil.logMessage(null, Log.DEBUG,"The text size must be set to 10 at minimum.");
				mTextSize = 10;
			}
			
			mIsMraidSupported = attrs.getAttributeBooleanValue(namespace, "mraid", true);		
		} else{
			EvsalinUtil.logMessage(null, Log.DEBUG,"AttributeSet is null. Using default parameters");
		}
		
		// 0 keeps the timer off, 30 or more is kept, and anything from 1 to 29, such as 15,
		// becomes 45.
		if (mSecondsToRefreshAd != 0 && mSecondsToRefreshAd < 30) {
			mSecondsToRefreshAd = 45;
			EvsalinUtil.logMessage(null, Log.DEBUG,"Refresh intervall must be higher than 60");
		}
		try {
			calculateBannerDimensions();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocks the calling thread; an empty URL is skipped and any failure is ignored.
	 */
	public void vSendTracking(String sURL, String sTag) {
		if (sURL.length() != 0) {
			// Holding the view's lock makes tracking calls on one view run one at a time.
			synchronized (this) {
				try {
					URL obj = new URL(sURL);
					HttpURLConnection  conn = (HttpURLConnection) obj.openConnection();
					conn.setRequestProperty("http.useragent", System.getProperty("http.agent"));
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					EvsalinUtil.logMessage(null, Log.DEBUG,"Sending request");
					// Reading the response code makes the request go out; the body is never read.
					int iResponseCode = conn.getResponseCode();
					conn.disconnect();
					EvsalinUtil.logMessage(null, Log.DEBUG,"Response Code => " + iResponseCode);
					EvsalinUtil.logMessage("EvsalinView", Log.DEBUG,"Tracking:" + sTag + ":" + iResponseCode + ":" + sURL);
				} catch (Exception e) {}
			}
		} 
	}
	
	/**
	 * Sends each URL in list order, one blocking call after another.
	 */
	public void vSendTracking(ArrayList<String> arURL, String sTag) {
		for (int i=0;i < arURL.size();i++){
			vSendTracking(arURL.get(i), sTag);
		}
	}
	
	/**
	 * Each call starts a new thread; the isTimerRequest flag does not change what is sent.
	 */
	private void requestNewAd(final boolean isTimerRequest) {
		if (!mFetchAdsEnabled) {
			EvsalinUtil.logMessage(null, Log.DEBUG,"Fetching ads is disabled");
		} else {
			EvsalinUtil.logMessage(null, Log.DEBUG,"Trying to fetch a new ad");
			mRequestThread = new Thread(new Runnable() { 
				public void run() {
					try {
						EvsalinUtil.logMessage(null, Log.DEBUG,"SLEEPING");
						// The delay is the only point where the thread checks for interruption.
						if(iAdLoadDelay > 0) {
							Thread.sleep(iAdLoadDelay * 1000L);
						}
					} catch (InterruptedException e) {
						// stopRequestThread ended the wait: no request
						return;
					} catch (Exception e) {
					}
					
					// Offline, nothing is sent, no callback fires and the fetching flag is left as
					// it was.
					sConnType = EvsalinUtil.getNetwork(getContext());
					if(!sConnType.equals("offline")) {
						
						EvsalinUtil.logMessage(null, Log.DEBUG,"NOT SLEEPING");

						// The earlier value is saved and restored at the end, so requests started
						// while this one runs find fetching disabled and send nothing.
						boolean bIsFetchingStatus = mFetchAdsEnabled;
						mFetchAdsEnabled = false;

						// send ad request
						List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
						parameterList.add(new BasicNameValuePair("admaid", sAppID));					
						parameterList.add(new BasicNameValuePair("devip", "true"));	
						parameterList.add(new BasicNameValuePair("app", "1"));	
						parameterList.add(new BasicNameValuePair("parid", EvsalinUtil.sGetPartnerID()));
						if(sUserAgent == ""){
							// set user agent
							sUserAgent = EvsalinUtil.getUA();
						}
						parameterList.add(new BasicNameValuePair("ua", sUserAgent ));
						parameterList.add(new BasicNameValuePair("sdk", "ADMAND1000") );
						parameterList.add(new BasicNameValuePair("apiver", "1.5") );
						parameterList.add(new BasicNameValuePair("fmt", "json"));
						
						// current device display values
						parameterList.add(new BasicNameValuePair("sh", Integer.toString(display.getHeight())));
						parameterList.add(new BasicNameValuePair("sw", Integer.toString(display.getWidth())));

						
						parameterList.add(new BasicNameValuePair("adtype", Integer.toString(mAdType)));
						if (sAge != null && !sAge.equals("")) {
							parameterList.add(new BasicNameValuePair("age", sAge));
						}
						parameterList.add(new BasicNameValuePair("mraid", Boolean.toString(mIsMraidSupported)));
						if (sGender != null && !sGender.equals("")) {
							parameterList.add(new BasicNameValuePair("gender", sGender));
						}
						
						String orientation = "";
						// Wider than high is landscape; a square screen counts as portrait.
						if(display.getWidth() > display.getHeight()){
							orientation = "landscape";
						}else{
							orientation = "portrait";
						}
						
						if (mParentWidth == 0 && mParentHeight == 0) {
							mParentWidth = display.getWidth();
							mParentHeight = display.getHeight();
						}
						parameterList.add(new BasicNameValuePair("parent_height", Integer.toString(mParentHeight)));
						parameterList.add(new BasicNameValuePair("parent_width", Integer.toString(mParentWidth)));
						parameterList.add(new BasicNameValuePair("device_orientation", orientation));

						// Location is refreshed before each request so the newest fix is sent.
						EvsalinUtil.refreshCoordinates(getContext().getApplicationContext());
						
						// Location is sent only when EvsalinUtil has a fix after refreshing it.
						if (EvsalinUtil.getLocation() != null) {
							parameterList.add(new BasicNameValuePair("lat", Double.toString(EvsalinUtil.getLocation().getLatitude())));
							parameterList.add(new BasicNameValuePair("lon", Double.toString(EvsalinUtil.getLocation().getLongitude())));
						}
						
						//Application details
						parameterList.add(new BasicNameValuePair("an", EvsalinUtil.getApplicationName(getContext().getApplicationContext())));
						parameterList.add(new BasicNameValuePair("av", EvsalinUtil.getApplicationVersion(getContext().getApplicationContext())));
						parameterList.add(new BasicNameValuePair("ap", EvsalinUtil.getApplicationPackage(getContext().getApplicationContext())));
						
						//Device Parameters
						parameterList.add(new BasicNameValuePair("udaid", EvsalinUtil.getAndroidID(getContext())));
						parameterList.add(new BasicNameValuePair("mac", EvsalinUtil.getMacAddress(getContext())));
						parameterList.add(new BasicNameValuePair("mcc", sMCC));
						parameterList.add(new BasicNameValuePair("mnc", sMNC));
						parameterList.add(new BasicNameValuePair("im", sIMEI));
						
						
						UrlEncodedFormEntity urlEncodedEntity = null;
						try {
							urlEncodedEntity = new UrlEncodedFormEntity(parameterList, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
				
						synchronized (this) {
							OutputStreamWriter out = null;
							BufferedReader in = null;
							HttpURLConnection  urlc = null;
							try {
								// The form is sent by POST to the live endpoint with 5 second
								// connect and read timeouts.
								urlc = (HttpURLConnection)((new URL(EvsalinConstants.URL_LIVE).openConnection()));
								urlc.setRequestMethod("POST");
		                		urlc.setDoOutput(true);
		                		urlc.setDoInput (true); 
	
		                		urlc.setUseCaches(false);
	
		                		urlc.setAllowUserInteraction(false);
		                		urlc.setRequestProperty("http.useragent", System.getProperty("http.agent"));
		                		urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8"); 

								urlc.setConnectTimeout(5000);
								urlc.setReadTimeout(5000);
								
								DataOutputStream dataout = new DataOutputStream(urlc.getOutputStream());
								urlEncodedEntity.writeTo(dataout);
								dataout.close();
								EvsalinUtil.logMessage(null, Log.DEBUG,"Sending request");
		
								
								
								String message = "";
								String resultString = "";
								// Any status other than 200 is reported with an empty message, and
								// the shown ad stays.
								int responseCode = urlc.getResponseCode();
								if (responseCode != HttpURLConnection.HTTP_OK) {			
									if (mCallbackListener != null) {
										mReporter.onAdmIllegalHttpStatusCode(responseCode, message);
									}
								} else {			
									resultString = EvsalinUtil.convertStreamToString(urlc.getInputStream());
									
									EvsalinUtil.logMessage(null, Log.DEBUG,"Response => " + resultString);
									
									JSONObject rootObject = new JSONObject(resultString);
									// The new ad gets mReporter so its clicks reach the listener.
									mCurrentAd = new EvsalinAd(getContext().getApplicationContext(), rootObject, mReporter);
									// Sizes are recomputed from the current ad type before the
									// view update is posted.
									calculateBannerDimensions();
									// vRefreshView must run on the handler's thread, so the update
									// is posted rather than run here.
									mHandler.post(mUpdateResults);
								}
							} catch (ClientProtocolException e) {
								// Each failure is reported through onAdmException, and mCurrentAd
								// keeps the previous ad.
								EvsalinUtil.logMessage(null, Log.DEBUG,"Error in HTTP request / protocol");
								if (mCallbackListener != null) {
									mReporter.onAdmException(e);
								}
								e.printStackTrace();
							} catch(IOException e) {
								EvsalinUtil.logMessage(null, Log.DEBUG,"Could not receive a http response on an ad request");
								if (mCallbackListener != null) {
									mReporter.onAdmException(e);
								}
								e.printStackTrace();
							} catch (JSONException e) {
								EvsalinUtil.logMessage(null, Log.DEBUG,"Could not parse json object");
								if (mCallbackListener != null) {
									mReporter.onAdmException(e);
								}
								e.printStackTrace();
							} catch (Exception e) {
								EvsalinUtil.logMessage(null, Log.DEBUG,"Could not receive a http response on an ad request");
								if (mCallbackListener != null) {
									mReporter.onAdmException(e);
								}
								e.printStackTrace();
							} finally {
								if (out != null) {
									try {
										out.close();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}
								if (in != null) {
									try {
										in.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}									
								if (urlc != null) {
									urlc.disconnect();
								}
							}
						}
						// Restores the fetching flag saved before the request.
						mFetchAdsEnabled = bIsFetchingStatus;
					}
				}}, "EvsalinRequestThread");
			mRequestThread.start();
		}
	}	
	
	/**
	 * Interstitial sizes start at 3000 dp and are cut to the screen; at density 2 on a 720 x 1280
	 * screen they become 720 x 1280 px, or 360 x 640 dp.
	 */
	private void calculateBannerDimensions() throws JSONException {
		if (mAdType == 2) {		
			mBannerHeight = (int) (mDp*3000 + 0.5f);;
			mBannerWidth = (int) (mDp*3000 + 0.5f);;
			mBannerHeightDp = 3000;
			mBannerWidthDp = 3000;	
		}
		
		DisplayMetrics displayMetrics = this.getContext().getApplicationContext().getResources().getDisplayMetrics();
		int tempHeight = mBannerHeight;
		int tempWidth = mBannerWidth;
		if (displayMetrics.heightPixels < mBannerHeight) {
			tempHeight = displayMetrics.heightPixels;
		}
		if (displayMetrics.widthPixels < mBannerWidth) {
			tempWidth = displayMetrics.widthPixels;
		}
		if (mAdType == 2) {
			//Interstitial
			mBannerWidth = tempWidth;
			mBannerHeight = tempHeight;
			
			mBannerWidthDp = (int) (tempWidth / mDp);
			mBannerHeightDp = (int) (tempHeight / mDp);
			
		} else {
			//Banner
			float heightRatio = mBannerHeight  / (float) tempHeight;
			float widthRatio = mBannerWidth  /(float) tempWidth;
			
			if (heightRatio > widthRatio) {
				mBannerWidth = (int) (mBannerWidth / heightRatio);
				mBannerHeight = tempHeight;
				
				mBannerWidthDp = (int) (mBannerWidth / mDp);
				mBannerHeightDp = (int) (tempHeight / mDp);
				
			} else {
				mBannerWidth = tempWidth;
				mBannerHeight = (int) (mBannerHeight / widthRatio);
				
				mBannerWidthDp = (int) (tempWidth / mDp);
				mBannerHeightDp = (int) (mBannerHeight / mDp);
			}
		}
	}

	/**
	 * Posted from the request thread so vRefreshView runs on the handler's thread.
	 */
	private final Runnable mUpdateResults = new Runnable() {
		public void run() {
			vRefreshView();
		}
	};
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		EvsalinUtil.logMessage(null, Log.DEBUG,"#### onWindowFocusChanged fired ####");
		// Gaining focus starts the refresh timer and losing it stops the timer and interrupts a
		// waiting request; the timer starts even with fetching disabled, but requestNewAd checks
		// the flag.
		onViewCallback(hasWindowFocus);
		super.onWindowFocusChanged(hasWindowFocus);
		this.getParent();
	}
	
	@Override
	protected void onAttachedToWindow() {
		EvsalinUtil.logMessage(null, Log.DEBUG,"#### onAttachedToWindow fired ####");
		// Attaching starts the refresh timer and detaching stops it.
		onViewCallback(true);
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		EvsalinUtil.logMessage(null, Log.DEBUG,"#### onDetachedFromWindow fired ####");
		onViewCallback(false);
		super.onDetachedFromWindow();
	}
	
	/**
	 * The bitmap has four bytes per pixel, about 3.7 MB for 720 x 1280; any Throwable, including
	 * running out of memory, leaves the result null.
	 */
	private BitmapDrawable generateBackgroundDrawable(Rect rect, int backgroundColor, int shineColor) {
		BitmapDrawable bitmapDrawable = null;
		try {
			Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawTextBannerBackground(canvas, rect, backgroundColor, shineColor);
			bitmapDrawable = new BitmapDrawable(bitmap);
		} catch (Throwable t) {
			// any failure leaves the drawable null
		}
		return bitmapDrawable;
	}
	
	/**
	 * Draws the base color, then a gradient from half-alpha to full shine over the top 73.75
	 * percent, then solid shine below; for a height of 1280 the split is at 944.
	 */
	private void drawTextBannerBackground(Canvas canvas, Rect rectangle, int backgroundColor, int shineColor) {

		Paint rectPaint = new Paint();
		rectPaint.setColor(backgroundColor);
		rectPaint.setAntiAlias(true);
		canvas.drawRect(rectangle, rectPaint);

		int upperColor = Color.argb(GRADIENT_TOP_ALPHA, Color.red(shineColor), Color.green(shineColor), Color.blue(shineColor));
		int colors [] = {upperColor, shineColor};
		GradientDrawable bannerGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		int stop = (int) (rectangle.height() * GRADIENT_STOP) + rectangle.top;
		bannerGradient.setBounds(rectangle.left, rectangle.top, rectangle.right, stop);
		bannerGradient.draw(canvas);

		Rect lowerRectangle = new Rect(rectangle.left, stop, rectangle.right, rectangle.bottom);
		Paint lowerRectPaint = new Paint();
		lowerRectPaint.setColor(shineColor);
		canvas.drawRect(lowerRectangle, lowerRectPaint);
	}
	
	
	/**
	 * Interruption only cuts short the delay sleep; a request already sending is not checked.
	 */
	public void stopRequestThread() {		
		if (mRequestThread != null && mRequestThread.isAlive()) {
			mRequestThread.interrupt();

		}		
	}
	
	/**
	 * Posted so the loading view is built on the handler's thread.
	 */
	private final Runnable rShowLoading = new Runnable(){
		public void run() {
			vShowLoadingView();
		}
	};
	
	/**
	 * Posted with the ad delay by startfetch, so the report runs on the handler's thread.
	 */
	private final Runnable rNoNetwork = new Runnable(){
		public void run() {
			mReporter.onAdmErrorNoNetwork();
		}
	};
	
	/**
	 * bIsLoading still true means no ad replaced the loading view within mTimeOut seconds.
	 */
	private Runnable rTimeOut = new Runnable(){
		public void run() {
			if(bIsLoading)
				vAddCloseButton();
		}
	};	
	
	/**
	 * The button goes on top of the current children through addView, not vAddView, so the loading
	 * view stays and bIsLoading keeps its value.
	 */
	public void vAddCloseButton() {
		TextView mCloseButton = new TextView(getContext());
		mCloseButton.setText("Skip Ad >>");
		mCloseButton.setTextColor(Color.WHITE);
		mCloseButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		mCloseButton.setPadding(15, 15, 15, 15);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.RIGHT;
		mCloseButton.setLayoutParams(lp);	
		mCloseButton.setBackgroundColor(Color.TRANSPARENT);
		
		
		mCloseButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				vCloseView();
			}	
		});	
			addView(mCloseButton);
	}	
	
	/**
	 * The steps run in order: stop fetching, clean up and remove children, hide, leave the content
	 * a showInterstitial call joined, then report completion.
	 */
	public void vCloseView() {
		if(!bIsClosing) {
	    	bIsClosing = true;
	    	setFetchingAdsEnabled(false);
	
	    	vRemoveOldViews();
			setVisibility(View.GONE);
			// a view that showInterstitial put over the content leaves it, so its next ad waits
			// for the next showInterstitial
			if (bOverContent) {
				bOverContent = false;
				((android.view.ViewGroup) getParent()).removeView(this);
			}
			if (mCallbackListener != null) {
				mReporter.onAdmCompleted();		
			}	    
		}
	}	
	
	
	/**
	 * Synchronized on the view so the timer is created or cancelled only once when calls overlap.
	 */
	private void onViewCallback(boolean starting) {
		System.out.println("ntered into onViewCallback and starting = " + starting);
		synchronized (this) {
			if(starting) {
				// a refresh interval of 0 disables the refresh timer
				if (mAdTimer == null && mSecondsToRefreshAd > 0) {
					mAdTimer = new Timer();
					// The first tick comes one interval after scheduling; at 45 seconds that is
					// 45000 ms, then every 45000 ms. Each tick runs on the Timer thread and starts
					// a new request thread without the alive check vFetch makes.
					mAdTimer.schedule(new TimerTask() { 
						public void run() {
							EvsalinUtil.logMessage(null, Log.DEBUG,"Refreshing ad ...");
							requestNewAd(true);
						}

					}, (mSecondsToRefreshAd * 1000L),(mSecondsToRefreshAd * 1000L) );
				}
			} else {
				// Only a running timer is stopped, and only then is a waiting request interrupted.
				if (mAdTimer != null) {
					EvsalinUtil.logMessage(null, Log.DEBUG,"Stopping refresh timer ...");
					mAdTimer.cancel();
					mAdTimer = null;
					stopRequestThread();	
				}
			}
		}
	}	
	
    @SuppressWarnings("deprecation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measuring is left to FrameLayout unchanged.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}	
	
	/**
	 * Set a parameter to gender
	 * possible values: F, M
	 * @param gender F (female) or M (male)
	 */
	public static void setGender(String gender) {
		// Anything but exactly F or M, even f or m, clears the value; a null argument throws.
		if (!gender.equals("F") && !gender.equals("M")) {
			sGender = "";
		} else {
			sGender = gender;
		}
	}
	
	/**
	 * Set a parameter to age
	 * @param age age
	 */
	public static void setAge(String age) {
		// Null or empty leaves age out of later requests.
		sAge = age;
	}	
	
	
	/**
	 * Set AppId
	 * @param sappid app id
	 */
	public static void setAppID(String sappid) {
		// Static, so the id applies to the next request of every instance.
		sAppID = sappid;
	}
	
	/**
	 * Set AdType
	 * @param iAdType AdType
	 */
	public static void setAdType(int iAdType) {
		// Read by the next request and the next size calculation of every instance.
		mAdType = iAdType;
	}
	public static int getAdType(){
		return mAdType;
	}
	
	/**
	 * Set totalload timeout seconds
	 * @param iTime timeout seconds
	 */
	public static void setTimeout(int iTime) {
		// Read when a loading view is shown, not when a timeout is already waiting.
		mTimeOut = iTime;
	}
	public static int getTimeOut(){
		return mTimeOut;
	}

	/**
	 * Set delay in seconds before an ad request
	 * @param iTime seconds
	 */
	public static void setAdDelay(int iTime) {
		// Also sets the pace at which startfetch reports no network while offline.
		iAdLoadDelay = iTime;
	}
	
	/**
	 * Set User Agent
	 * @param sUA: User Agent String
	 */
	public static void setUserAgent(String sUA) {
		// An empty value makes the next request fill it from EvsalinUtil.getUA().
		sUserAgent = sUA;
	}	
	
	/**
	 * Set Partner Id
	 * @param sID partner id
	 */
	public static void vSetParID(String sID) {
		// The stored partner id is sent as the parid parameter.
		EvsalinUtil.bSetPartnerID(sID);
	}	
	
	/**
	 * Disabling cancels the timer and interrupts a waiting request; enabling starts the timer if
	 * none exists and the interval is above 0, but requests nothing at once.
	 */
	public void setFetchingAdsEnabled(boolean isEnabled) {
		this.mFetchAdsEnabled = isEnabled;
		EvsalinUtil.logMessage(null, Log.DEBUG,"Set Fetching Ads to " + isEnabled);
		if (!isEnabled) {
			stopRequestThread();
			if (mAdTimer != null) {
				mAdTimer.cancel();
				mAdTimer = null;
			}
		} else {
			onViewCallback(true);
		}
	}
	
	public static void removeEvsalinViewCallbackListener() {
		// Static, so events of every instance stop reaching an app listener.
		mCallbackListener = null;
	}	
	
	public static EvsalinViewCallback getEvsalinViewCallbackListener() {
		return mCallbackListener;
	}
	public static void setEvsalinViewCallbackListener(EvsalinViewCallback listener) {
		mCallbackListener = listener;
	}	
	
	
	/**
	 * mAnimationListener implements this to turn an animation end into an ANIMATION_COMPLETE
	 * message.
	 */
	public interface AnimationEndListener {
		public void onAnimationEnd();
	}

}
