/*
 * Runs the launch flow around the game: a pre-roll Evsalin interstitial, then WorldCupCricket,
 * then on return either EvsalinAdEnd as a post-roll or finish. onStart decides each step from the
 * flags bShowAtStart, bShowAtEnd, bAdSkippedPreroll and bIsAdClicked. The onAdm callbacks end the
 * pre-roll by setting bAdSkippedPreroll and posting UI_START_MAIN_GM. Each transition goes as a
 * message through UIHandler, which calls nGmStart, nPostRollStart or finish on the main thread.
 * The static ctx, set in onCreate, lets vRetFE bring this activity back to the front so that
 * onStart runs again in its post-game branch.
 */
package com.pririvan.cricketworldcup;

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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evsalin.sdk.lib.and.EvsalinLoadingViewB;
import com.evsalin.sdk.lib.and.EvsalinUtil;
import com.evsalin.sdk.lib.and.EvsalinView;
import com.evsalin.sdk.lib.and.EvsalinViewCallback;

import java.lang.ref.WeakReference;

public class EvsalinAdStart extends Activity implements EvsalinViewCallback{	
	
	public static String 	GLO_APP_NAME			= "Evsalin";
	/**
	 * Last created instance, kept so the static vRetFE can start activities; null until onCreate
	 * runs.
	 */
	private static Context ctx 						= null;
	EvsalinView 				mEvsalinView 			= null; 

	private String 			mAppID = "YOUR_EVSALIN_APP_ID";
	FrameLayout 	llMain 	= null;
	private Handler uiHandler=null;
	
	/**
	 * Chooses whether onStart loads the pre-roll; false sends the game straight away.
	 */
	private boolean bShowAtStart=true;
	/**
	 * Chooses whether the post-game onStart opens EvsalinAdEnd or just finishes.
	 */
	private boolean bShowAtEnd=true;
	/**
	 * When true, a missing network during the pre-roll shows an error dialog and exits instead of
	 * starting the game.
	 */
	private boolean bAdMandatory = false;
	/**
	 * Set when an ad is clicked or a third-party interstitial loads; the next onStart clears it
	 * and does nothing else.
	 */
	private boolean bIsAdClicked = false;
	/**
	 * Becomes true once the pre-roll phase is over by any route (shown, failed, offline or
	 * disabled). That switches onStart and the callbacks to their post-game branches.
	 */
	private boolean bAdSkippedPreroll = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvsalinUtil.logMessage(null, Log.DEBUG, "init:onCreate");
		ctx = this;
		this.uiHandler = new UIHandler(this);
		
		// don't require title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		llMain = new FrameLayout(this);
		try {
			ApplicationInfo ai = this.getApplicationInfo();
		    PackageManager pm = this.getPackageManager();		    
			CharSequence c = pm.getApplicationLabel(ai);
			if(c != null)
				GLO_APP_NAME = " "+c.toString();
			else
				GLO_APP_NAME = "Game";
		}
		catch(Exception e){
			
		}
		LayoutParams llMainPM= new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        llMain.setLayoutParams(llMainPM);
        this.setContentView(llMain);
	}
	/**
	 * Unlike nPostRollStart, this does not finish, so this activity stays below the game and its
	 * onStart runs again when it comes back to the front; if starting fails, the activity
	 * finishes.
	 */
	protected void nGmStart(){
		try{
			EvsalinUtil.logMessage(null, Log.DEBUG, "init:nGmStart");
			llMain.removeAllViews();
			if(mEvsalinView != null){
				mEvsalinView = null;
			}
	    	Intent intent = new Intent(this,WorldCupCricket.class );
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	startActivity(intent);
		}
		catch(Exception e){
			finish();	
		}

	}
	/**
	 * Hands over to EvsalinAdEnd and finishes this activity, so the start flow is not run again.
	 */
	protected void nPostRollStart(){
		try{
			EvsalinUtil.logMessage(null, Log.DEBUG, "init:nGmStart");
			llMain.removeAllViews();
			if(mEvsalinView != null){
				mEvsalinView = null;
			}
	    	// EvsalinAdEnd runs its own single ad and finishes when that ad ends.
	    	Intent intent = new Intent(this,EvsalinAdEnd.class );
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	startActivity(intent);
	    	finish();
		}
		catch(Exception e){
			finish();	
		}

	}	
	
	private void vLoadViews(){
		EvsalinUtil.logMessage(null, Log.DEBUG, "init:vLoadViews");
		FrameLayout fl = new FrameLayout(this);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		fl.setLayoutParams(flp);
		
		FrameLayout.LayoutParams llMainP= new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);		
		
		llMain.removeAllViews();
		
		mEvsalinView = null;
		
		// This activity is the callback, so the SDK's events arrive at the onAdm methods below.
		mEvsalinView = new EvsalinView(this,this.mAppID,2,this);
        EvsalinLoadingViewB mviewL = new EvsalinLoadingViewB(this, mEvsalinView);
        fl.addView(mviewL, llMainP);
        llMain.addView(fl);
        mEvsalinView.startfetch();
		
	}
	/**
	 * Queues the code and text for UIHandler; the work runs later on the main thread, not in this
	 * call.
	 */
	private void sendUIMessage(String sText, int iID){
        Message msg = Message.obtain(this.uiHandler, iID);
        msg.obj = sText;
        this.uiHandler.sendMessage(msg);
    }


	/**
	 * Weak reference so that pending messages don't keep a finished activity from being collected.
	 */
	static class UIHandler extends Handler{
		private final WeakReference<EvsalinAdStart> mTarget;
		private static final int SHOW_DIALOG_TOAST		= 1;
		private static final int UI_START_MAIN_GM		= 2;
		private static final int UI_DIALOG_ALERT		= 3;
		private static final int UI_DIALOG_ERR_AND_EXIT	= 4;
		private static final int UI_EXIT				= 5;
		/**
		 * Code for the post-game step, handled by nPostRollStart.
		 */
		private static final int UI_SHOW_POSTROLL		= 6;
				
		UIHandler(EvsalinAdStart target) {
			this.mTarget = new WeakReference<EvsalinAdStart>(target);
		}
		
		final void exitApp() {						
			EvsalinAdStart target = this.mTarget.get();
			target.finish();
		}
		
		@Override
		public void handleMessage(Message msg) {			
			EvsalinAdStart target = this.mTarget.get();			
			switch (msg.what) {
				case SHOW_DIALOG_TOAST: {												
					target.showResultToast(msg.obj.toString());
					break;
				}
				// Sent by onStart or the onAdm callbacks, each time together with setting
				// bAdSkippedPreroll.
				case UI_START_MAIN_GM: {
					EvsalinUtil.logMessage(null, Log.DEBUG, "calling nStart from handler...");
					target.nGmStart();
					break;
				}
				case UI_SHOW_POSTROLL: {
					target.nPostRollStart();
					break;
				}	
				case UI_EXIT: {					
					this.exitApp();
					break;
				}
				case UI_DIALOG_ALERT: {
					target.showAlert(msg.obj.toString());
					break;
				}
				case UI_DIALOG_ERR_AND_EXIT: {
					// Text sent as the "" literal exits at once; any other text is shown in a
					// dialog that can only be closed with Ok, which then exits.
					if(msg.obj.toString() == ""){
						this.exitApp();
					}
					else{
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(target);
						alertDialogBuilder.setTitle(GLO_APP_NAME);
						alertDialogBuilder.setMessage(msg.obj.toString());
						
						alertDialogBuilder.setCancelable(false);
						alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								exitApp();							
							}
						});				
						
						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();					
						// show it
						alertDialog.show();
					}
					break;
				}
				default:
					break;
			}
			super.handleMessage(msg);
	    }
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onRestart(){
		EvsalinUtil.logMessage(null, Log.DEBUG, "init:onRestart");
		super.onRestart();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EvsalinUtil.logMessage(null, Log.DEBUG, "init:onStart");		
		// Example: the user clicks the ad, leaves and comes back. This onStart only resets the
		// flag, so no ad is reloaded and no step is advanced.
		if(bIsAdClicked){
			bIsAdClicked = false;
		}
		else{
			
			// The first onStart loads the pre-roll. Later onStarts, after the game, go to the
			// post-roll or exit.
			if(!bAdSkippedPreroll){
				if(bShowAtStart) {
					vLoadViews();
				} else {
					// The flag is set before posting, so the onStart that follows the game takes
					// the post-game branch.
					bAdSkippedPreroll = true;
					sendUIMessage( "", UIHandler.UI_START_MAIN_GM);
				}
			}
			else{
				if(bShowAtEnd) {
					sendUIMessage( "", UIHandler.UI_SHOW_POSTROLL);
				} else {
					sendUIMessage( "", UIHandler.UI_EXIT);
				}
			}		
		}	
	}	
		
	@Override
	protected void onResume() {
		super.onResume();		
		EvsalinUtil.logMessage(null, Log.DEBUG, "init:onResume");	
	}
	@Override
	protected void onDestroy(){
		EvsalinUtil.logMessage(null, Log.DEBUG, "init:onDestroy");
		super.onDestroy();
	}
	@Override
	protected void onStop(){
		super.onStop();
		EvsalinUtil.logMessage(null, Log.DEBUG, "init:onStop");	
	}
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}	
	
	public void onAdmCompleted(EvsalinView madView){
		// Drops the ad's views before the next step.
		llMain.removeAllViews();
		EvsalinUtil.logMessage(null, Log.DEBUG, "onAdmCompleted");
		
		// The first completion ends the pre-roll and launches the game; a completion after that
		// exits.
		if(!bAdSkippedPreroll)
		{
			bAdSkippedPreroll = true;
			sendUIMessage( "", UIHandler.UI_START_MAIN_GM);					
		}
		else{
			sendUIMessage( "", UIHandler.UI_EXIT);
		}
	}
	
	public void onAdmAdLoaded(EvsalinView madView,boolean succeded){
		EvsalinUtil.logMessage(null, Log.DEBUG, "onAdmAdLoaded");
		if(succeded){
			EvsalinUtil.logMessage(null, Log.DEBUG, "Ad Loaded");
			// A loaded third-party interstitial sets the click flag too, so the onStart after it
			// is ignored.
			if(madView.bIsThirdPartyInterstitial){
				bIsAdClicked = true;
			}
		}
		else{
			EvsalinUtil.logMessage(null, Log.DEBUG, "Ad Not Loaded");
		}
	}
	
	public void onAdmAdReady(EvsalinView madView){
		madView.showInterstitial();
	}
	
	public void onAdmException(EvsalinView madView,Exception e){
		EvsalinUtil.logMessage(null, Log.DEBUG, "onAdmException");
		// Same branching as onAdmCompleted, but the ad views are not cleared here.
		if(!bAdSkippedPreroll)
		{			
			sendUIMessage( "", UIHandler.UI_START_MAIN_GM);
			bAdSkippedPreroll = true;				
		}
		else{
			sendUIMessage( "", UIHandler.UI_EXIT);
		}
		
	}
	public void onAdmIllegalHttpStatusCode(EvsalinView madView,int statusCode,String message){
		EvsalinUtil.logMessage(null, Log.DEBUG, "onAdmIllegalHttpStatusCode");
		if(!bAdSkippedPreroll)
		{			
			sendUIMessage( "", UIHandler.UI_START_MAIN_GM);
			bAdSkippedPreroll = true;				
		}
		else{
			sendUIMessage( "", UIHandler.UI_EXIT);
		}
	}	
	public void onAdmAdClicked(EvsalinView madView){
		EvsalinUtil.logMessage(null, Log.DEBUG, "onAdmAdClicked");
		bIsAdClicked = true;
	}	
	public void onAdmErrorNoNetwork(EvsalinView madView){
		EvsalinUtil.logMessage(null, Log.DEBUG, "onAdmErrorNoNetwork");
		// Example: with bAdMandatory during the pre-roll, the dialog reads " Cricket requires a
		// valid internet connection" and Ok exits. Otherwise this follows the same branching as
		// onAdmException.
		if(bAdMandatory && !bAdSkippedPreroll){
			sendUIMessage(GLO_APP_NAME+" requires a valid internet connection", UIHandler.UI_DIALOG_ERR_AND_EXIT);
		}
		else{
			if(bAdSkippedPreroll){
				
				sendUIMessage( "", UIHandler.UI_EXIT);
			}
			else{
				sendUIMessage( "", UIHandler.UI_START_MAIN_GM);
				bAdSkippedPreroll = true;
			}
		}
		
	}
	/**
	 * No-fill posts nothing, so this callback on its own neither starts the game nor exits.
	 */
	public void onAdmNoAd(EvsalinView madView){
		
	}
	
	
	/**
	 * Restarts this activity through ctx with FLAG_ACTIVITY_CLEAR_TOP, which reuses an existing
	 * instance and closes activities above it in its task. Any exception, including a null ctx, is
	 * swallowed, and true is returned regardless.
	 */
	static public boolean vRetFE(boolean bFreeEdn)
	{		
		EvsalinUtil.logMessage(null, Log.DEBUG, "vRetFE");
		try {
			Intent myIntent = new Intent(ctx, EvsalinAdStart.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ctx.startActivity(myIntent);
		} catch (Exception e) {
		}
		return true;
	}
	/**
	 * The int is not used; this just calls the boolean form.
	 */
	static public void vRetFE(int iPopUp)
	{
		vRetFE(true);
	}
		
	/**
	 * Runs through runOnUiThread, so it works from any thread.
	 */
	private void showResultToast(String msg){		
		runOnUiThread(new Runnable() {
			public void run() {				
				Toast toast = Toast.makeText(EvsalinAdStart.this, msg, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}
	
	/**
	 * A non-cancelable notice whose Ok only dismisses it; exceptions while showing it are
	 * swallowed.
	 */
	private void showAlert(String msg){
		try{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(GLO_APP_NAME);
			alertDialogBuilder.setMessage(msg);				
			alertDialogBuilder.setCancelable(false);
				
			alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
				}
			});				
				
			alertDialogBuilder.show();
		}
		catch(Exception e){
			
		}
	}
	
}
