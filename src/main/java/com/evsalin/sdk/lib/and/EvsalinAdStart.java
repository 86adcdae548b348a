/*
 * Shows an interstitial ad before and after the game activity, driven by callbacks from
 * EvsalinView. onCreate builds a full-screen layout and either loads an ad view or starts the game
 * right away. Each ad callback marks a phase done and posts a message to UIHandler, which then
 * starts the game, shows a dialog or finishes. When the game returns here through onRestart or
 * through onNewIntent (reached via vRetFE), another ad view is loaded if bShowAtEnd is set. The
 * fields isPreRollComplete, isPostRollComplete, bIgnoreRestart and iCurrPos carry the current
 * phase between these calls.
 */
package com.evsalin.sdk.lib.and;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pririvan.cricketworldcup.WorldCupCricket;

import java.lang.ref.WeakReference;

/**
 * 
 *Activity to display Sink Ads
 */
public class EvsalinAdStart extends Activity implements EvsalinViewCallback
{
	/**
	 * Message codes that UIHandler switches on; sendUIMessage posts each one with a string in
	 * msg.obj.
	 */
	private static final int UI_START_MAIN_GM  			=2;
	private static final int UI_EXIT 					=5;
	private static final int UI_DIALOG_ERR_AND_EXIT		=4;
	private static final int UI_DIALOG_ALERT			=3;
	private static final int SHOW_DIALOG_TOAST			=1;
	
	/**
	 * Set in onCreate from the app label with a leading space, or to "Game" when the label is
	 * null; used as the dialog title and in the no-network message.
	 */
	public static String GLO_APP_NAME					= "";
	/**
	 * Holds the most recently created instance so the static vRetFE can start an activity without
	 * being given a reference.
	 */
	private static Context ctx=null;
	EvsalinView mEvsalinView = null;
		
	private String mAppID="YOUR_EVSALIN_APP_ID";
	private String sPartnerID="";
	private int iTimeOut=20;
	LinearLayout llMain=null;
	private Handler uiHandler=null;
		
	/**
	 * When true, onCreate loads an ad first; when false, the game starts directly and
	 * isPreRollComplete starts out true.
	 */
	private boolean bShowAtStart=true;
	private boolean bShowAtEnd=true;
	/**
	 * Read only in onAdmErrorNoNetwork: when true and still at the beginning, the user gets an
	 * error dialog and the activity exits instead of starting the game.
	 */
	private boolean bAdMandatory=false;
	private int iCurrPos=0; //0-Beginning, 1-Last
	/**
	 * onAdmCompleted reads these flags to tell the first ad from the end ad; onRestart reads them
	 * to decide between loading the end ad and finishing.
	 */
	private boolean isPreRollComplete = false;
	private boolean isPostRollComplete = false;
	/**
	 * Set after a third-party interstitial completes, so the next onRestart is skipped once and
	 * leaves the phase unchanged.
	 */
	private boolean bIgnoreRestart = false;
	/**
	 * Set in onDestroy and cleared in onResume; onAdmCompleted does nothing while it is true.
	 */
	private boolean bIsDestroyed = false;
	
	static class UIHandler extends Handler             // handles Threading issues of Updating UI
	{
		/**
		 * A weak reference keeps a queued message from holding the activity alive.
		 */
		private final WeakReference<EvsalinAdStart>    mTarget;
                                                       	 // Static defs of Handler
		UIHandler(EvsalinAdStart target)                  // Constructor
		{
			mTarget = new WeakReference<EvsalinAdStart>(target);
		}
		public void handleMessage(Message msg) {          // Dispatch message and call appropriate method
			final EvsalinAdStart target = mTarget.get();

			switch (msg.what)
			{	
			case SHOW_DIALOG_TOAST:
					target.showResultToast(msg.obj.toString());	
					break;
	
			case UI_START_MAIN_GM:
					System.out.println("calling nStart from handler...");
					target.nGmStart();
					break;

			case UI_DIALOG_ALERT:
					target.showAlert(msg.obj.toString());
					break;
			
			case UI_DIALOG_ERR_AND_EXIT:
					// An empty text exits at once; any other text is shown in a non-cancelable
					// dialog whose Ok button exits.
					if (msg.obj.toString() == "")
							exitApp();
					else
					{
						AlertDialog.Builder alertDialogBuilder= 
								new AlertDialog.Builder(target);
						alertDialogBuilder.setTitle(GLO_APP_NAME);
						alertDialogBuilder.setMessage(msg.obj.toString());
						alertDialogBuilder.setCancelable(false);
						alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog,int id) {
				                exitApp();
				            }
				          });
						alertDialogBuilder.show();	
					}
					break;

			case UI_EXIT:
					exitApp();
					break;
			}
			super.handleMessage(msg);
		}
		
		final void exitApp()
		{
			final EvsalinAdStart target = mTarget.get();
			target.finish();
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no start ad there is no pre-roll to wait for, so that phase counts as done from the
		// start.
		isPreRollComplete = !bShowAtStart;
		isPostRollComplete = false;
		ctx=this;
		uiHandler = new UIHandler(this);
		// Android requires window features to be requested before setContentView, which is called
		// at the end of this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		iCurrPos=0;
		
		llMain = new LinearLayout(this);
		try{
				ApplicationInfo ai = this.getApplicationInfo();
				PackageManager pm = getPackageManager();
				CharSequence c = pm.getApplicationLabel(ai);
				if(c!=null)
					GLO_APP_NAME=" "+c.toString();
				else
					GLO_APP_NAME="Game";			
			}catch(Exception e)
			{}
		
		LinearLayout.LayoutParams llMainPM=new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		
		llMain.setLayoutParams(llMainPM);
		
		// Both paths leave llMain as the content view; nGmStart empties it before launching the
		// game.
		if(bShowAtStart)
		{			
			vLoadViews();
		}
		else nGmStart();
		
		setContentView(llMain);		
	}

	/**
	 * Method to start main game 
	 */
	protected void nGmStart() 
	{
		// Any failure while launching the game finishes this activity instead.
		try
		{
			// remove Evsalin view
			llMain.removeAllViews();
			mEvsalinView = null;
			//start the main game
			iCurrPos=1;
			// The game runs as a new-task activity while this one stays behind. Coming back here
			// lands in onNewIntent or onRestart, which decide whether to show the end ad.
			Intent intent = new Intent(this, WorldCupCricket.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
    	}catch(Exception e)
    	{
    		finish();
    	} 
	}
	
	private void vLoadViews()
	{		
		LinearLayout.LayoutParams llMainP=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);		
		// Only one ad view is kept in the layout; static settings must be set before the
		// EvsalinView is constructed.
		llMain.removeAllViews();
		mEvsalinView=null;
		EvsalinView.setAppID(mAppID);
		EvsalinView.setAdType(2);
		EvsalinView.setTimeout(iTimeOut);
		EvsalinView.setEvsalinViewCallbackListener(this);		
		EvsalinView.vSetParID(sPartnerID);
		mEvsalinView=new EvsalinView(this);
		mEvsalinView.setLayoutParams(llMainP);
		llMain.addView(mEvsalinView);	
	}
	
	private void sendUIMessage(String sText, int iID)        // Threading issue
	{
		// Message.obtain takes a pooled message for this handler. Every caller passes a non-null
		// string, empty when no text is needed, so the handler's toString call has a value.
		Message msg = Message.obtain(uiHandler, iID);
		msg.obj = sText;
		uiHandler.sendMessage(msg);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	public void onRestart()
	{
		super.onRestart();
		// Example with the default flags: after the first ad, onAdmCompleted sets
		// isPreRollComplete. When this activity later restarts, the third branch marks post-roll
		// done and loads the end ad; any restart after that finishes.
		if (bIgnoreRestart)
		{
			bIgnoreRestart = false;		
		}
		else if (isPostRollComplete)
		{
			finish();
		}
		else if (isPreRollComplete && bShowAtEnd)
		{
			// The flag is set before the ad loads, so a restart while the end ad is showing
			// finishes the activity.
			isPostRollComplete = true;
			vLoadViews();
		}
		else
		{
			finish();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
    protected void onStart() {
        super.onStart();
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		bIsDestroyed = false;
	}
	@Override
	protected void onDestroy()
	{
		bIsDestroyed = true;
		
		super.onDestroy();
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
    protected void onStop()	{
	    super.onStop();
    }    
	    
    @Override
    public void onNewIntent(Intent intent) 
    {
    	System.out.println("ntered into onNewIntent");
	    super.onNewIntent(intent);
	    
	    // An "exit" boolean extra finishes at once; otherwise the game has handed control back
	    // here, and the end ad is shown if enabled.
	    if(intent.getBooleanExtra("exit",false))
	    {
	    	// if explicity exit call in application
	    	finish();
	    }
	    else 
	    {
	    	super.onNewIntent(intent);
	    	// Moves to the end phase, so error callbacks now exit instead of starting the game
	    	// again.
	    	iCurrPos=1;    		    		
	    	if(bShowAtEnd)
	    		vLoadViews();
	    	else 
	    		finish();
	    }
 
	}
    
    
    public void onAdmCompleted()
    {
    	if(!bIsDestroyed)
    	{
    	Log.d("EvsalinAdStart", "onAdmCompleted and icurrPos = " + iCurrPos);
    	try
    	{
    		llMain.removeAllViews();
    		// When the ad was a third-party interstitial, the next onRestart is ignored once, so
    		// it neither loads another ad nor finishes.
    		if(mEvsalinView.bIsThirdPartyInterstitial)
    			bIgnoreRestart = true;
    	} catch(Exception e){}
    
		try{
	
			// The first completion starts the game; a completion after that, for the end ad,
			// exits. Exceptions in this step are swallowed.
			if(isPreRollComplete)
			{
				
				isPostRollComplete = true;
				sendUIMessage("", UI_EXIT);
				
			}
			else
			{
				isPreRollComplete = true;
				sendUIMessage("", UI_START_MAIN_GM);
			}
			
			mEvsalinView.bIsThirdPartyInterstitial=false;
		}catch(Exception e)
		{
			
		}
    	}
	}
    
	public void onAdmAdLoaded(boolean succeed, EvsalinView evsalinView){
		if (succeed) {
			Log.d("EvsalinAdStart", "Ad successfully loaded");
		} else {
			Log.d("EvsalinAdStart", "Ad could not be loaded");
		}		
	}

	public void onAdmException(Exception exception) {
		Log.d("EvsalinAdStart", "onAdmException");
	}
	
	public void onAdmIllegalHttpStatusCode(int statusCode, String message) {
		Log.d("EvsalinAdStart", "onAdmIllegalHttpStatusCode");
		// The ad is skipped: at the beginning the game starts, and at the end the activity exits.
		if(iCurrPos==0)
		{
			sendUIMessage("", UI_START_MAIN_GM);
		}
		else
			sendUIMessage("", UI_EXIT);
	}

	public void onAdmAdClicked() {
		Log.d("EvsalinAdStart", "Ad clicked");
	}

	public void onAdmApplicationPause() {
		Log.d("EvsalinAdStart", "onAdmApplicationPause");
		onPause();
	}

	public void onAdmApplicationResume() {
		Log.d("EvsalinAdStart", "onAdmApplicationResume");
		onResume();
		
	}

	public void onAdmErrorNoNetwork() {		
		Log.d("EvsalinAdStart", "onAdmErrorNoNetwork");
		// Example: bAdMandatory is false by default, so with no network at the beginning the game
		// starts anyway.
		if(bAdMandatory && iCurrPos==0)
		{
			sendUIMessage(GLO_APP_NAME+" requires a valid internet connection", UI_DIALOG_ERR_AND_EXIT);
		}
		else
		{
			if(iCurrPos==0)
			{
				sendUIMessage("", UI_START_MAIN_GM);
			}
			else
				sendUIMessage("", UI_EXIT);
		}
	}
	
	/**
	 * Starts this activity from the stored context with FLAG_ACTIVITY_CLEAR_TOP, so activities
	 * above it in its task are cleared. It returns true whatever happens, even when the start
	 * throws.
	 */
	public static boolean vRetFE(boolean bFi)
	{
		try{
			Intent myIntent=new Intent(ctx,com.evsalin.sdk.lib.and.EvsalinAdStart.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ctx.startActivity(myIntent);
		}catch(Exception e)
		{}
		return true;
	}
	
	/**
	 * Delegates to the boolean form.
	 */
	public static void vRetFE(int iPopUp)
	{	
		vRetFE(true);		
	}

	private void showResultToast(String msg)
	{
		 // runOnUiThread lets this be called from any thread; when called on the UI thread, as
		 // from the handler, it runs at once.
		 runOnUiThread(
		   new Runnable() 
		   {
			    public void run() 
			    {
			        Toast toast =
			                Toast.makeText(EvsalinAdStart.this, msg, Toast.LENGTH_LONG);
			        toast.show();
			    }
			});			 	  
	}

	private void showAlert(String msg) {
		try {			
			AlertDialog.Builder alertDialogBuilder= 
					new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(GLO_APP_NAME);
			alertDialogBuilder.setMessage(msg).setCancelable(false)
					.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
				          // Ok only dismisses the dialog; exceptions while building or showing it
				          // are ignored.
				          public void onClick(DialogInterface dialog,int id) 
				          {
				          }
				          });
			alertDialogBuilder.show();
	}catch(Exception e)
	{
		
	}
	}

}
