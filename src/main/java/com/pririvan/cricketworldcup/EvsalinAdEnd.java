/*
 * Shows one Evsalin interstitial as a closing screen and then finishes itself. onCreate sets a
 * full-screen FrameLayout as the content view and caches the app label. The first onStart runs
 * vLoadViews, which builds an EvsalinView with this activity as its callback and starts fetching.
 * The SDK reports back through the onAdm methods: a ready ad is shown at once, and the callbacks
 * that end the ad route through UIHandler, whose exitApp calls finish on the main thread.
 */
package com.pririvan.cricketworldcup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class EvsalinAdEnd extends Activity implements EvsalinViewCallback{	
	public static String	sGCMREGID				= "";
	/**
	 * Shared by every instance and overwritten in onCreate with the app label; used as the title
	 * of both dialogs.
	 */
	public static String 	GLO_APP_NAME = "Evsalin";
	
/**
 * Stays null until the first onStart, and onStart tests that null to avoid fetching a second ad.
 */
EvsalinView mEvsalinView = null;
	private String mAppID = "YOUR_EVSALIN_APP_ID";
	FrameLayout llMain = null;
	/**
	 * Created in onCreate on the main thread, so it is bound to that thread's looper;
	 * sendUIMessage depends on it being set.
	 */
	private Handler uiHandler=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvsalinUtil.logMessage(null, Log.DEBUG, "init:onCreate");
		this.uiHandler = new UIHandler(this);
		
		// don't require title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		llMain = new FrameLayout(this);
		try {
			// The label gets a leading space, e.g. a label Cricket becomes " Cricket". A null
			// label gives "Game", and any exception leaves the previous value.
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
        // Must follow requestWindowFeature, since Android rejects window features requested after
        // content is set.
        this.setContentView(llMain);
	}
	
	/**
	 * Any earlier ad views are cleared first, so the screen shows a single loading view over a
	 * fresh EvsalinView.
	 */
	private void vLoadViews(){
		EvsalinUtil.logMessage(null, Log.DEBUG, "init:vLoadViews");
		// Wrapper that holds the loading view; the loading view is built around the EvsalinView.
		FrameLayout fl = new FrameLayout(this);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		fl.setLayoutParams(flp);
		
		FrameLayout.LayoutParams llMainP= new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);		
		
		llMain.removeAllViews();
		
		mEvsalinView = null;
		
		// This activity is passed as the callback, so SDK events arrive at the onAdm methods;
		// startfetch runs only after the loading view is attached to the screen.
		mEvsalinView = new EvsalinView(this,this.mAppID,2,this);
        EvsalinLoadingViewB mviewL = new EvsalinLoadingViewB(this, mEvsalinView);
        fl.addView(mviewL, llMainP);
        llMain.addView(fl);
        mEvsalinView.startfetch();
		
	}
	private void sendUIMessage(String sText, int iID){
        // Message.obtain takes a pooled message with what set to iID. The text rides in obj, and
        // the handler processes it later on its looper, not inside this call.
        Message msg = Message.obtain(this.uiHandler, iID);
        msg.obj = sText;
        this.uiHandler.sendMessage(msg);
    }


	/**
	 * Holds the activity through a WeakReference so that queued messages do not keep a finished
	 * activity from being collected.
	 */
	static class UIHandler extends Handler{
		private final WeakReference<EvsalinAdEnd> mTarget;
		/**
		 * Message codes. In this class UI_START_MAIN_GM and UI_EXIT both just finish the activity,
		 * and only UI_EXIT is sent.
		 */
		private static final int SHOW_DIALOG_TOAST		= 1;
		private static final int UI_START_MAIN_GM		= 2;
		private static final int UI_DIALOG_ALERT		= 3;
		private static final int UI_DIALOG_ERR_AND_EXIT	= 4;
		private static final int UI_EXIT				= 5;
		
		UIHandler(EvsalinAdEnd target) {
			this.mTarget = new WeakReference<EvsalinAdEnd>(target);
		}
		
		/**
		 * Ends only this activity via finish, not the process.
		 */
		final void exitApp() {						
			EvsalinAdEnd target = this.mTarget.get();
			target.finish();
		}
		
		@Override
		public void handleMessage(Message msg) {			
			EvsalinAdEnd target = this.mTarget.get();			
			switch (msg.what) {
				case SHOW_DIALOG_TOAST: {												
					target.showResultToast(msg.obj.toString());
					break;
				}
				case UI_START_MAIN_GM: {
					this.exitApp();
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
	protected void onStart() {
		super.onStart();
		EvsalinUtil.logMessage(null, Log.DEBUG, "init:onStart");
		// Only the first onStart fetches; returning to this activity keeps the ad it shows.
		if(mEvsalinView == null)
			vLoadViews();
	}
	/**
	 * Any end of the ad, whether completed, errored, offline or with no fill, sends UI_EXIT and
	 * closes this screen.
	 */
	public void onAdmCompleted(EvsalinView madView){		
		sendUIMessage( "", UIHandler.UI_EXIT);
	}
	/**
	 * The load result is only logged; the ad is shown from onAdmAdReady.
	 */
	public void onAdmAdLoaded(EvsalinView madView,boolean succeded){
		EvsalinUtil.logMessage(null, Log.DEBUG, "onAdmAdLoaded");
	}
	public void onAdmAdReady(EvsalinView madView){
		madView.showInterstitial();
	}
	public void onAdmException(EvsalinView madView,Exception e){
		sendUIMessage( "", UIHandler.UI_EXIT);
	}
	/**
	 * Status code and message are not used.
	 */
	public void onAdmIllegalHttpStatusCode(EvsalinView madView,int statusCode,String message){
		
		sendUIMessage( "", UIHandler.UI_EXIT);
	}	
	public void onAdmAdClicked(EvsalinView madView){
		EvsalinUtil.logMessage(null, Log.DEBUG, "onAdmAdClicked");
	}	
	public void onAdmErrorNoNetwork(EvsalinView madView){
		sendUIMessage( "", UIHandler.UI_EXIT);
		
	}	
	public void onAdmNoAd(EvsalinView madView){
		sendUIMessage( "", UIHandler.UI_EXIT);
	}
		
	/**
	 * Posts through runOnUiThread, so it can be called from any thread; msg is captured by the
	 * Runnable.
	 */
	private void showResultToast(String msg){		
		runOnUiThread(new Runnable() {
			public void run() {				
				Toast toast = Toast.makeText(EvsalinAdEnd.this, msg, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}
	
	/**
	 * A non-cancelable notice whose Ok button only dismisses it; any exception while building or
	 * showing it is swallowed.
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
