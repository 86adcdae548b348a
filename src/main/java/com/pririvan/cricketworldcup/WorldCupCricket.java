/*
 * Hosts the game's native 3D engine inside one Android activity and surrounds it with a promo
 * screen and two kinds of ads. On creation it loads the native library, starts a background check
 * that picks either the Flurry full-page ad or the InnerActiveAdClient banner, reads the stored
 * play time, and shows a promo layout while a worker thread fetches a promoted game. Either promo
 * button, or a failed fetch, switches to the main GL layout. Lifecycle callbacks pause and resume
 * the engine and its sounds, add up active time between onResume and onPause, and on destroy free
 * the engine, write the time file and kill the process. A Runnable held in commandToExecute lets
 * onPause and the promo button put off a layout switch until the next onResume.
 */
package com.pririvan.cricketworldcup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

public class WorldCupCricket extends Activity implements IObserver,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Stays null until loadMainLayout runs, and onPause and onResume branch on that, so a null
	 * value means the promo screen or video is still showing.
	 */
	private IGGLSurfaceView mGLView;

	/**
	 * Static and shared by every caller of getAndroidFramework; set from outside through
	 * setAndroidFramework and set back to null in onDestroy after the native side is freed, so
	 * each use checks for null first.
	 */
	private static ICE3DAndroidFramework androidFramework = null;

	public static boolean bResumed = true;
	public static boolean bTextureReloaded = true;

	public static ICE3DAndroidFramework getAndroidFramework() {
		return androidFramework;
	}

	public static void setAndroidFramework(
			ICE3DAndroidFramework _androidFramework) {
		androidFramework = _androidFramework;
	}

	/**
	 * Private app file holding three lines: the start tag, the total active milliseconds and the
	 * end tag. getPrevPlayTime reads it and then deletes it, and endTimeStampLog rewrites it.
	 */
	private static String TIMESTAMP_SAV_FILE = "appactivetime.dat";
	/**
	 * These tags bracket the number; a file whose first or third line does not match is ignored
	 * and yields 0.
	 */
	private static String TIMESTAMP_LOG_START_TAG = "0xdeadbeef";
	private static String TIMESTAMP_LOG_END_TAG = "0xbeefdead";

	/**
	 * Milliseconds added up over each resume-to-pause interval of this instance; onDestroy writes
	 * it out through endTimeStampLog.
	 */
	protected long totalActiveTime;
	/**
	 * Value read from the previous run's file; onCreate reads it only while it is still 0.
	 */
	protected long prevActiveTime;
	protected boolean bTimeStampStarted;
	/**
	 * Wall-clock time of the last onResume. A value of 0 means no interval is open, which stops
	 * onPause from counting the same interval twice.
	 */
	protected long startTime;

	public long getPrevActiveTime() {
		return prevActiveTime;
	}

	Button skipButton;
	Button goButton;
	InnerActiveAdClient adClient;
	ImageView ingameadimage, iadImage;

	/**
	 * Work queued for the next onResume, which runs it once and then clears it; set when the promo
	 * link opens a browser or when onPause leaves the promo or video screen.
	 */
	protected Runnable commandToExecute;

	/**
	 * Written by the getAdNetwork task and read by requestAdPage to choose between the Flurry
	 * full-page ad and the banner. Being static, it keeps its value across activity instances in
	 * the same process.
	 */
	public static boolean isFlurryAd = false;
	public InnerActiveAdClient getAdClient() {
		return adClient;
	}

	protected VideoView videoView;

	/**
	 * Assigned at the start of onCreate so static code can reach the live activity through
	 * getCurrentActivity.
	 */
	public static WorldCupCricket self;

	public static WorldCupCricket getCurrentActivity() {
		return self;
	}

	public void onCompletion(MediaPlayer mp) {
		loadMainLayout();
	}

	/**
	 * Returning false lets the MediaPlayer go on to call onCompletion, so a playback error still
	 * ends in the main layout.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		ICE3DLogging.LogDebug(null, "MediaPlayer Error:  [what]" + what
				+ "     [extra]" + extra);
		return false;
	}

	protected TextView gameNameView;
	protected TextView gameDescView;
	protected ImageView gameIconView;
	protected ImageButton igPromoOkButton;
	protected ImageButton igPromoSkipButton;

	_IGPromoClient promoClient;
	protected String promotedGameLink;
	protected Bitmap igGameAdImage;

	/**
	 * Goes straight to the main layout; no video is played here.
	 */
	protected void loadIntroVideo() {
		loadMainLayout();
	}

	/**
	 * Shared by both ad images: hides the ad overlay and its buttons, unpauses the engine loop,
	 * asks for a fresh ad, shows the GL view again and then activates the ad client.
	 */
	private void onAdClicked() {
		ingameadimage.setVisibility(View.INVISIBLE);
		iadImage.setVisibility(View.INVISIBLE);
		goButton.setVisibility(View.INVISIBLE);
		skipButton.setVisibility(View.INVISIBLE);
		if (androidFramework != null) {
			androidFramework.pauseLoop(false);
		}
		if (adClient != null) {
			adClient.fetchNewAd();
		}
		mGLView.setVisibility(View.VISIBLE);
		adClient.activateAd();
	}

	/**
	 * Replaces the whole content view, so every call builds a new GL view and a new ad client and
	 * rebinds every listener. It must run on the UI thread; callers reach it through onCompletion,
	 * loadIntroVideo, commandToExecute or a failed promo thread start.
	 */
	protected void loadMainLayout() {
		setContentView(R.layout.main);
		mGLView = (IGGLSurfaceView) findViewById(R.id.cricketfeverglview);
		adClient = new InnerActiveAdClient(this);
		adClient.init("YOUR_INNERACTIVE_APP_ID", "YOUR_INNERACTIVE_DIST_ID", 10, this);
		adClient.fetchNewAd();
		ingameadimage = (ImageView) findViewById(R.id.ingameadimage);
		ingameadimage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onAdClicked();
			}
		});
		iadImage = (ImageView) findViewById(R.id.iadImage);
		iadImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onAdClicked();
			}
		});
		goButton = (Button) findViewById(R.id.go_button);
		goButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				// Same steps as onAdClicked except that the engine loop is not unpaused here.
				ingameadimage.setVisibility(View.INVISIBLE);
				iadImage.setVisibility(View.INVISIBLE);
				goButton.setVisibility(View.INVISIBLE);
				skipButton.setVisibility(View.INVISIBLE);
				if (adClient != null) {
					adClient.fetchNewAd();
				}
				mGLView.setVisibility(View.VISIBLE);
				adClient.activateAd();
			}
		});
		skipButton = (Button) findViewById(R.id.skip_button);
		skipButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				// Leaves ingameadimage as it is, and beyond unpausing the loop also sends the
				// engine a resume event so it carries on from where the ad interrupted it.
				iadImage.setVisibility(View.INVISIBLE);
				goButton.setVisibility(View.INVISIBLE);
				skipButton.setVisibility(View.INVISIBLE);
				if (androidFramework != null) {
					androidFramework.pauseLoop(false);
					try {
						androidFramework.handleNativeFrameworkEvent(
								ICE3DEvents.APP_RESUME_EVENT, 0, 0);
					} catch (Exception ex) {
						ICE3DLogging.LogThrowable(ex);
					}
				}
				if (adClient != null) {
					adClient.fetchNewAd();
				}
				mGLView.setVisibility(View.VISIBLE);
			}
		});
		// Starting state: ad views and buttons hidden and the GL view shown; requestAdPage or
		// setIngameAd reveal the ads later.
		adClient.setVisibility(View.INVISIBLE);
		goButton.setVisibility(View.INVISIBLE);
		skipButton.setVisibility(View.INVISIBLE);
		mGLView.setVisibility(View.VISIBLE);
	}

	static {
		// Runs once when the class loads, before any instance exists, so the engine's native
		// methods can be bound before onCreate; a caught failure is only logged.
		try
		{
			String gamelib = "icewcc";
			ICE3DLogging.LogDebug(null, "Loading " + gamelib);
			System.loadLibrary(gamelib);
			ICE3DLogging.LogDebug(null, "Loaded " + gamelib);
		}
		catch(Exception ex)
		{
			Log.v("InitException", ex.toString());
		}
	}

	 /**
	  * Queried by getAdNetwork; a body of exactly "2" selects the Flurry ads.
	  */
	 public static String ADNetworkURL =   "http://adnetwork.example/ads/get_ads.php"; 
	@Override
	/** Called when the activity is first created. */
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so static lookups such as getCurrentActivity already see this
		// instance.
		self = this;
		super.onCreate(savedInstanceState);
		
		FlurryAdListener myAdListener = new MyAdListener();
		FlurryAgent.setAdListener(myAdListener);
		// Runs in the background, so isFlurryAd keeps its old value until the request finishes.
		new getAdNetwork().execute();
		
		// The read also deletes the file, so it is done only while the field is still 0.
		if(prevActiveTime==0)
			prevActiveTime = getPrevPlayTime(TIMESTAMP_SAV_FILE);
		if(!bTimeStampStarted)
		{
			startTimeStampLog(TIMESTAMP_SAV_FILE);
			bTimeStampStarted = true;
		}
		ICE3DLogging.LogInfo(null, "CricketFever::onCreate called");
		// The promo layout comes first, with its buttons hidden until the worker thread has data
		// to show.
		setContentView(R.layout.newigpromo);
		gameNameView = (TextView) findViewById(R.id.gamename);
		gameDescView = (TextView) findViewById(R.id.gamedesc);
		gameIconView = (ImageView) findViewById(R.id.gameicon);
		igPromoOkButton = (ImageButton) findViewById(R.id.promo_newgo_button);
		igPromoSkipButton = (ImageButton) findViewById(R.id.promo_newskip_button);
		igPromoOkButton.setVisibility(View.INVISIBLE);
		igPromoSkipButton.setVisibility(View.INVISIBLE);
		// Opens the promoted link in a browser and queues loadIntroVideo, so that coming back to
		// the app lands on the main layout through onResume.
		igPromoOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent browserIntent = new Intent(
						Intent.ACTION_VIEW, Uri
								.parse(promotedGameLink));
				browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				startActivity(browserIntent);
				commandToExecute = new Runnable() {
					public void run() {
						loadIntroVideo();
					}
				};
			}
		});
		igPromoSkipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				loadIntroVideo();
			}
		});
		// Starts the worker thread that fetches the promo; it posts either the promo content or a
		// switch to the intro back to the UI thread.
		promoClient = new _IGPromoClient(this);
		promoClient.init();
		
	}
	@Override
	protected void onStart() {
		super.onStart();
		try
		{
			// Each onStart opens an analytics session that the matching onStop closes; failures
			// are logged and ignored.
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			FlurryAgent.initializeAds(this);
		}
		catch(Exception e)
		{
			Log.d("WorldCupCricket onStart", e.toString());
		}
	
	}

	@Override
	protected void onStop() {
		super.onStop();
		try{
			FlurryAgent.onEndSession(this);
		}
		catch(Exception e){Log.d("IPLACTIVITY on STOP ", e.toString());}
		ICE3DLogging.LogInfo(null, "onStop called");
	}


	RelativeLayout relativeLayoutFullScreenFlurry;
	/**
	 * May be called from any thread, because all work is posted to the UI thread. In the Flurry
	 * branch the full-screen container is created once, with id 104, and laid over the content.
	 * When an ad is available the engine is paused and the GL view hidden until
	 * MyAdListener.onAdClosed reverses both; when none is available the loop is simply unpaused.
	 */
	public void requestAdPage() {
		try {
		this.runOnUiThread(new Runnable() {
            public void run() {
            	if(isFlurryAd)
            	{
	            	try {
	            		if(relativeLayoutFullScreenFlurry==null)
		            	{
		            		relativeLayoutFullScreenFlurry = new RelativeLayout(WorldCupCricket.this);
							relativeLayoutFullScreenFlurry.setId(104);
							WorldCupCricket.this.addContentView(relativeLayoutFullScreenFlurry, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		            	}
						if(FlurryAgent.isAdAvailable(WorldCupCricket.this, "SPLASH_BANNER_FULLPAGE", FlurryAdSize.FULLSCREEN, 3000))
						{
							if(WorldCupCricket.this.getAndroidFramework()!=null)
								WorldCupCricket.this.getAndroidFramework().pauseLoop(true);
							relativeLayoutFullScreenFlurry.setVisibility(View.VISIBLE);
							mGLView.setVisibility(View.INVISIBLE);
							FlurryAgent.getAd(WorldCupCricket.this, "SPLASH_BANNER_FULLPAGE", relativeLayoutFullScreenFlurry, FlurryAdSize.FULLSCREEN, 3000);
							relativeLayoutFullScreenFlurry.setPadding(0, 0, 0, 0);
						}
						else
						{
							if(WorldCupCricket.this.getAndroidFramework()!=null)
								WorldCupCricket.this.getAndroidFramework().pauseLoop(false);	
						}
		            } catch (Exception e) {
		            	e.printStackTrace();
			        }
            	}
            	else
            	{
	            	try {
	        			// Banner branch: shows the current ad bitmap full screen with the go and
	        			// skip buttons and hides the GL view; either button restores it.
	        			iadImage.setImageBitmap(adClient.getAdImage());
	        			ingameadimage.setVisibility(View.INVISIBLE);
	        			iadImage.setVisibility(View.VISIBLE);
	        			goButton.setVisibility(View.VISIBLE);
	        			skipButton.setVisibility(View.VISIBLE);
	        			mGLView.setVisibility(View.INVISIBLE);
	        		} catch (Exception ex) {
	        			ICE3DLogging.LogThrowable(ex);
	        		}
            	}
            }
        });
		} catch(Exception e) {
			ICE3DLogging.LogThrowable(e);
		}
	}

	/**
	 * Turns the small in-game ad image on or off on the UI thread; turning it on also reloads the
	 * bitmap from the ad client.
	 */
	public void setIngameAd(boolean bEnable) {
		if (bEnable) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						ingameadimage.setVisibility(View.VISIBLE);
						ingameadimage.setImageBitmap(adClient.getAdImage());
					} catch (Exception ex) {
						ICE3DLogging.LogThrowable(ex);
					}
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						ingameadimage.setVisibility(View.INVISIBLE);
					} catch (Exception ex) {
						ICE3DLogging.LogThrowable(ex);
					}
				}
			});
		}
	}

	@Override
	protected void onPause() {
		ICE3DLogging.LogInfo(null, "onPause called");

		super.onPause();
		try
		{
			if(androidFramework != null)
				androidFramework.PauseAllSounds();
		}
		catch(Exception ex)
		{
		}
		// Closes the open interval; for example resuming at 1000 and pausing at 61000 adds 60000
		// ms, and resetting startTime to 0 keeps a second onPause from adding it again.
		if(startTime>0)
		{
			long currTime = System.currentTimeMillis();
			totalActiveTime += currTime - startTime;
			startTime = 0; 
		}
		// With the GL view present only its renderer is paused. Otherwise the video or promo
		// screen was showing, and onResume is told to go straight to the main layout rather than
		// return to it.
		if (mGLView != null) {
			mGLView.onPause();
			if(mGLView.getDemoRenderer()!=null)
			{
			}
		} else if (videoView != null) {
			try {
				videoView.pause();
			} catch (Exception ex) {

			}
			// Drops the video view so a later onPause takes the promo branch, and swaps in the
			// main layout in place of the interrupted video.
			commandToExecute = new Runnable() {
				public void run() {
					videoView = null;
					loadMainLayout();
				}
			};
		} else {
			commandToExecute = new Runnable() {
				public void run() {
					loadMainLayout();
				}
			};
		}
	}

	@Override
	protected void onResume() {
		ICE3DLogging.LogInfo(null, "onResume called");
		super.onResume();
		
		// A queued command runs in place of mGLView.onResume because loadMainLayout builds a fresh
		// view; it is cleared so it runs only once.
		if (commandToExecute != null) {
			commandToExecute.run();
			commandToExecute = null;
		} else if (mGLView != null) {
			mGLView.onResume();
		}
		// On every resume the engine loop is unpaused, its sounds restarted and a resume event
		// sent, each guarded separately so one failure does not stop the others.
		if (WorldCupCricket.getAndroidFramework() != null) {
			WorldCupCricket.getAndroidFramework().pauseLoop(false);
			try {
				WorldCupCricket.getAndroidFramework().ResumeAllSounds();
			} catch (Exception ex) {
				
			}
			try {
				WorldCupCricket.getAndroidFramework()
						.handleNativeFrameworkEvent(ICE3DEvents.APP_RESUME_EVENT,
								0, 0);
			} catch (Exception ex) {
				ICE3DLogging.LogThrowable(ex);
			}
			
		}
		// Opens a new active-time interval that the next onPause will close.
		startTime = System.currentTimeMillis();
	}

	@Override
	protected void onDestroy() {
		// Frees the native engine, stops the render thread and waits for it, stops the ad client,
		// writes the play time, and finally kills the process so no static state such as
		// androidFramework or isFlurryAd carries into the next launch.
		super.onDestroy();
		ICE3DLogging.LogInfo(null, "onDestroy called");
		try {
			if (androidFramework != null) {
				androidFramework.onClose();
				androidFramework.freeNativeFramework();
				androidFramework = null;
			}
		} catch (Exception ex) {
			ICE3DLogging.LogThrowable(ex);
		}
		if (mGLView != null && mGLView.getDemoRenderer() != null) {
			try {
				mGLView.getDemoRenderer().killRenderThread();
				mGLView.getDemoRenderer().getRenderThread().join();
			} catch (Exception ex) {
				ICE3DLogging.LogThrowable(ex);
			}
		}
		if (adClient != null) {
			adClient.stop();
			adClient = null;
		}
		endTimeStampLog(TIMESTAMP_SAV_FILE);
		FlurryAgent.setAdListener(null);

		android.os.Process.killProcess(android.os.Process.myPid());
	}
	

	/**
	 * Receives ad client status events and only logs them; none changes the screen.
	 */
	public void notify(int event, Object userData) {
		switch (event) {
		case InnerActiveAdClient.INITIATING_AD_REQUEST: {
			ICE3DLogging.LogDebug(null, "INITIATING_AD_REQUEST");

			break;
		}
		case InnerActiveAdClient.AD_DATA_RECEIVED: {
			ICE3DLogging.LogDebug(null, "AD_DATA_RECEIVED");

			break;
		}
		case InnerActiveAdClient.BAD_XML_RESPONSE: {
			ICE3DLogging.LogDebug(null, "BAD_XML_RESPONSE");

			break;
		}
		case InnerActiveAdClient.XML_RESPONSE_OK: {
			ICE3DLogging.LogDebug(null, "XML_RESPONSE_OK");

			break;
		}
		case InnerActiveAdClient.INITIATING_BANNER_IMAGE_REQUEST: {
			ICE3DLogging.LogDebug(null, "INITIATING_BANNER_IMAGE_REQUEST");
			break;
		}
		case InnerActiveAdClient.BANNER_IMAGE_CORRUPTED: {
			ICE3DLogging.LogDebug(null, "BANNER_IMAGE_CORRUPTED");
			break;
		}
		case InnerActiveAdClient.BANNER_IMAGE_RECEIVED: {
			ICE3DLogging.LogDebug(null, "BANNER_IMAGE_RECEIVED");
			break;
		}
		case InnerActiveAdClient.NETWORK_CONNECTION_ERROR: {
			ICE3DLogging.LogDebug(null, "NETWORK_CONNECTION_ERROR");
			break;
		}
		case InnerActiveAdClient.UNKNOWN_PROBLEM: {
			ICE3DLogging.LogDebug(null, "UNKNOWN_PROBLEM");
			break;
		}
		case InnerActiveAdClient.AD_FETCH_COMPLETE: {
			ICE3DLogging.LogDebug(null, "AD_FETCH_COMPLETE");
			break;
		}
		default: {
			ICE3DLogging.LogDebug(null, "Something different");
			break;
		}

		}
	}

	/**
	 * Runs fetchAd on its own thread. The fields it fills are written there and read afterwards in
	 * the Runnable it posts to the UI thread; any exception from fetchAd sends the UI to
	 * loadIntroVideo instead.
	 */
	private class _IGPromoClient implements Runnable {
		WorldCupCricket parent;
		Thread thd;

		String gameName;
		String gameDesc;
		Bitmap gameIcon;

		public _IGPromoClient(WorldCupCricket par) {
			this.parent = par;
		}

		public void init() {
			try {
				ICE3DLogging.LogDebug(null,
						"Starting promo client thread...........");
				thd = new Thread(this);
				thd.start();
			} catch (Exception ex) {
				ICE3DLogging.LogThrowable(ex);
				// If the thread cannot be started the promo is skipped and the main layout is
				// loaded at once.
				parent.loadMainLayout();
			}
		}

		public void run() {
			try {
				ICE3DLogging.LogDebug(null, "  Trying to fetch promo ad");
				fetchAd();
				ICE3DLogging.LogDebug(null, "  trying to display promo");
				WorldCupCricket.this.runOnUiThread(new Runnable() {
					public void run() {
						igPromoOkButton.setVisibility(View.VISIBLE);
						igPromoSkipButton.setVisibility(View.VISIBLE);
						gameNameView.setText(gameName.toCharArray(), 0,
								gameName.length());
						gameDescView.setText(gameDesc.toCharArray(), 0,
								gameDesc.length());
						gameIconView.setImageBitmap(gameIcon);
					}
				});
			} catch (Exception ex) {
				ICE3DLogging.LogThrowable(ex);
				WorldCupCricket.this.runOnUiThread(new Runnable() {
					public void run() {
						parent.loadIntroVideo();
					}
				});
			}
		}

		/**
		 * Reads the stream one byte at a time until the end and decodes it with the platform
		 * default charset; it returns an empty string if reading throws.
		 */
		String getString(InputStream is) {
			String str = "";
			try {
				int ch;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				while ((ch = is.read()) != -1) // read the response one byte at a time
					bos.write(ch);

				return bos.toString();
			} catch (Exception ex) {
			}
			return str;
		}

		/**
		 * Reads the last shown ad id (default "0"), builds the request from device and app
		 * details, parses five fields from the response, downloads the icon, and only then saves
		 * the new ad id so the next request reports it.
		 */
		void fetchAd() throws Exception {
			FileInputStream fis = null;
			String lastAd = "0";
			String filename = "lastadidfever.txt";
			try {
				fis = WorldCupCricket.this.openFileInput(filename);
				DataInputStream dis = new DataInputStream(fis);
				lastAd = dis.readLine();
			} catch (Exception ex) {
				ICE3DLogging.LogThrowable(ex);
			}
			if (fis != null)
				fis.close();

			Properties params = new Properties();
			params.setProperty("lastad", lastAd);
			String appClass = parent.getClass().getName();
			// Drops the last dotted segment of the class name, for example
			// com.pririvan.cricketworldcup.WorldCupCricket gives com.pririvan.cricketworldcup.
			String packageName = appClass.substring(0, appClass
					.lastIndexOf('.'));
			String appVer = "1";
			try {
				PackageManager manager = parent.getPackageManager();
				PackageInfo info = manager.getPackageInfo(packageName, 0);
				appVer = "" + info.versionCode;
			} catch (Exception ex) {
				ICE3DLogging.LogThrowable(ex);
			}
			String appPlatform = "newandroid";
			String platformVersion = "" + Build.VERSION.SDK;
			params.setProperty("p", appPlatform);
			params.setProperty("pv", platformVersion);
			DisplayMetrics dm = new DisplayMetrics();
			parent.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			params.setProperty("w", "" + width);
			params.setProperty("h", "" + height);
			String eid = "";
			try {
				TelephonyManager telMan = (TelephonyManager) parent
						.getSystemService(Context.TELEPHONY_SERVICE);
				eid = telMan.getDeviceId();
			} catch (Exception ex) {
				ICE3DLogging.LogThrowable(ex);
			}
			params.setProperty("eid", eid == null ? "" : eid);
			String deviceModel = Build.MODEL;
			params.setProperty("model", deviceModel);
			params.setProperty("appname", "com.pririvan.cricketworldcup");
			params.setProperty("appversion", appVer);

			String reqParam = "appname=" + packageName + "&appversion="
					+ appVer + "&appplatform=" + appPlatform
					+ "&platformversion=" + platformVersion + "&w=" + width
					+ "&h=" + height + "&eid=" + eid + "&model=" + deviceModel;
			reqParam += "&lastad=" + lastAd;
			// The whole string is encoded as one piece, so its separators are escaped as well; for
			// example "w=480&h=320" becomes "w%3D480%26h%3D320".
			reqParam = URLEncoder.encode(reqParam);
			String bootURL = "http://promo.example/getpromo/getPromotion.php?"
					+ reqParam;
			ICE3DLogging.LogDebug(null, "BOOT URL: " + bootURL);
			String adURL = bootURL;
			ICE3DLogging.LogDebug(null, "AD URL: " + adURL);

			// Append now
			Enumeration<?> e = params.propertyNames();
			String key;
			String value;
			String encodedParams = "";
			int c = 0;
			// Each key and value is encoded on its own and the pairs are joined with '&'; the
			// order follows the Properties enumeration, which is hash order rather than insertion
			// order.
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				value = params.getProperty(key);
				if (c > 0)
					encodedParams += "&";
				c++;
				encodedParams += URLEncoder.encode(key) + "="
						+ URLEncoder.encode(value);
			}

			adURL += "&" + encodedParams;
			ICE3DLogging.LogDebug(null, "Complete AD URL: " + adURL);
			// Now send the request to the ad server
			URL url = new URL(adURL);
			URLConnection servletConnection = url.openConnection();
			servletConnection.setConnectTimeout(30000);
			servletConnection.setReadTimeout(30000);
			String responseString = null;
			try {
				InputStream is = servletConnection.getInputStream();
				responseString = getString(is);
				is.close();
				ICE3DLogging.LogDebug(null,
						"RESPONSE STRING : " + responseString + " ########");
			} catch (Exception exp) {
				ICE3DLogging.LogThrowable(exp);
			}
			ICE3DLogging.LogDebug(null, responseString);

			// Response fields are separated by '~': ad id, name, icon URL, description, link
			int index = 0;
			// The response is split on '~' and each field must be followed by one. For example
			// "17~Name~icon~Desc~link~" gives lastAd "17", gameName "Name", iconURL "icon",
			// gameDesc "Desc" and link "link". A missing '~' makes indexOf return -1 and substring
			// throw, and a null response throws as well; run catches either and skips the promo.
			lastAd = responseString.substring(index, responseString.indexOf(
					'~', index));

			index = responseString.indexOf('~');
			gameName = responseString.substring(index + 1, responseString
					.indexOf('~', index + 1));

			index = responseString.indexOf('~', index + 1);
			String iconURL = responseString.substring(index + 1, responseString
					.indexOf('~', index + 1));

			index = responseString.indexOf('~', index + 1);
			gameDesc = responseString.substring(index + 1, responseString
					.indexOf('~', index + 1));

			index = responseString.indexOf('~', index + 1);
			promotedGameLink = responseString.substring(index + 1,
					responseString.indexOf('~', index + 1));

			// decodeStream returns null for data it cannot decode, which leaves the icon view
			// empty.
			servletConnection = new URL(iconURL).openConnection();
			BufferedInputStream bis = new BufferedInputStream(
					servletConnection.getInputStream(), 8192);
			gameIcon = BitmapFactory.decodeStream(bis);
			bis.close();

			FileOutputStream fos = null;
			try {
				// The id file is rewritten only after parsing and the icon download have both
				// succeeded, since any earlier exception leaves this method first.
				fos = WorldCupCricket.this.openFileOutput(filename,
						Context.MODE_WORLD_WRITEABLE);
				OutputStreamWriter osw = new OutputStreamWriter(fos);
				ICE3DLogging.LogDebug(null, fos.toString());
				osw.write(lastAd);
				osw.write("\n");
				osw.flush();
			} catch (Exception ex) {
				ICE3DLogging.LogThrowable(ex);
			}
			if (fos != null)
				fos.close();
		}
	}

	public IGGLSurfaceView getDemoGLSurfaceView() {
		return mGLView;
	}
	
	/**
	 * Expects start tag, number and end tag on three lines, and returns 0 when the file is
	 * missing, a tag differs or the number does not parse. The file is deleted in finally in every
	 * case, so the same time is never read twice.
	 */
	public long getPrevPlayTime(String filename) {
		long playTime = 0;
		DataInputStream dis = null;
		try {
			FileInputStream fis = openFileInput(filename);
			dis = new DataInputStream(fis);
			String strPlayTime, strStartTag, strEndTag;
			strStartTag = dis.readLine();
			ICE3DLogging.LogDebug(null, "StartTag: " + strStartTag);
			if (strStartTag.equals(TIMESTAMP_LOG_START_TAG)) {
				strPlayTime = dis.readLine();
				ICE3DLogging.LogDebug(null, "playTime: " + strPlayTime);
				strEndTag = dis.readLine();
				ICE3DLogging.LogDebug(null, "endTag: " + strEndTag);
				if (strEndTag.equals(TIMESTAMP_LOG_END_TAG)) {
					playTime = Long.parseLong(strPlayTime);
				}
			}
		} catch (Exception ex) {
			ICE3DLogging.LogThrowable(ex);
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception ex) {
					ICE3DLogging.LogThrowable(ex);
				}
			}
			try {
				deleteFile(filename);
			} catch (Exception ex) {
				ICE3DLogging.LogThrowable(ex);
			}
		}
		return playTime;
	}
	
	public void startTimeStampLog(String filename)
	{
	}
	
	/**
	 * Overwrites the file with the three lines getPrevPlayTime expects; with totalActiveTime 60000
	 * the middle line is "60000".
	 */
	public void endTimeStampLog(String filename)
	{
		OutputStreamWriter out = null;
		try {
				FileOutputStream fos = openFileOutput(filename,
				Context.MODE_WORLD_WRITEABLE);
				out = new OutputStreamWriter(fos);
				String strPlayTime = Long.toString(totalActiveTime);
				out.write(TIMESTAMP_LOG_START_TAG + "\n");
				out.write(strPlayTime + "\n");
				out.write(TIMESTAMP_LOG_END_TAG + "\n");
		} catch (Exception ex) {
			ICE3DLogging.LogThrowable(ex);
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (Exception ex) {
					ICE3DLogging.LogThrowable(ex);
				}
			}
		}
	}
	
	@Override
	  public void onConfigurationChanged(Configuration newConfig)
	  {
	    super.onConfigurationChanged(newConfig);
	    // Asks for landscape again on every configuration change.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	  }

	/**
	 * When an engine exists the back key goes to it and is reported as handled, so the default
	 * behaviour of finishing the activity does not happen; otherwise the default handling applies.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && androidFramework != null) {
			try {
				ICE3DAndroidFramework fwk = WorldCupCricket.getAndroidFramework();
				if (fwk != null) {
					fwk.handleNativeFrameworkEvent(ICE3DEvents.KEY_DOWN_EVENT,
							ICE3DEvents.KEY_BACK, 0);
				}
			} catch (Exception ex) {
				ICE3DLogging.LogThrowable(ex);
			}
			bHandled = true;
		} else {
			bHandled = super.onKeyDown(keyCode, event);
		}
		return bHandled;
	}
	
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean bHandled = false;
		// Mirrors onKeyDown so the engine receives both halves of each back key press.
		if (keyCode == KeyEvent.KEYCODE_BACK && androidFramework != null) {
			try {
				ICE3DAndroidFramework fwk = WorldCupCricket.getAndroidFramework();
				if (fwk != null) {
					fwk.handleNativeFrameworkEvent(ICE3DEvents.KEY_UP_EVENT,
							ICE3DEvents.KEY_BACK, 0);
				}
			} catch (Exception ex) {
				ICE3DLogging.LogThrowable(ex);
			}
			bHandled = true;
		} else {
			bHandled = super.onKeyUp(keyCode, event);
		}
		return bHandled;
	}
	
	/**
	 * Fetches a selector from ADNetworkURL in the background: a body of "2" turns on Flurry ads,
	 * and anything else, including a failed request, selects the banner.
	 */
	class getAdNetwork extends AsyncTask<Void, Void, Void> {

		ProgressDialog pDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			URL url;
			String responseString = null;
			try{
			url = new URL(ADNetworkURL);
			URLConnection servletConnection = url.openConnection();
			servletConnection.setConnectTimeout(30000);
			servletConnection.setReadTimeout(30000);
			int ch;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream is = servletConnection.getInputStream();
			while ((ch = is.read()) != -1) // read the response one byte at a time
				bos.write(ch);
			is.close();
			
			responseString =  bos.toString();
			} catch(Exception e){
				// Any failure is treated as the non-Flurry answer, which also keeps the check in
				// finally from meeting a null string.
				responseString = "1";
				ICE3DLogging.LogThrowable(e);
				}
			finally {
				Log.d("CRICKETFEVER ", "***********************  ADNETWORK RETURNED" + responseString);
				if(responseString.equalsIgnoreCase("2"))
				{
					WorldCupCricket.isFlurryAd = true;
				}
				else
				{
					WorldCupCricket.isFlurryAd = false;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
		}
		
		
	}
	
	/**
	 * Only onAdClosed changes state; it undoes what the Flurry branch of requestAdPage did by
	 * unpausing and resuming the engine and showing the GL view again.
	 */
	public class MyAdListener implements FlurryAdListener
	{		
		
		public void willDismissAd(String myAdSpaceName) {
		
			Log.d("LISTENER", "1");
		}

	
		public void willLeaveApplication(String myAdSpaceName) {
			Log.d("LISTENER", "2");
		}
	
		
		
		public void didReward(String myAdSpaceName, Map<String, String> arg1)
		{
			Log.d("LISTENER", "3");
		}

		@Override
		public void onAdClosed(String arg0) {
			if(WorldCupCricket.this.getAndroidFramework()!=null)
			{
				WorldCupCricket.this.getAndroidFramework().pauseLoop(false);
				try {
					WorldCupCricket.this.getAndroidFramework().handleNativeFrameworkEvent(
									ICE3DEvents.APP_RESUME_EVENT, 0, 0);
				} catch (Exception ex) {
					ICE3DLogging.LogThrowable(ex);

				}
			}
			
			WorldCupCricket.this.mGLView.setVisibility(View.VISIBLE);
			Log.d("LISTENER *********************  ", "41");
		}

		@Override
		public void onApplicationExit(String arg0) {
			Log.d("LISTENER", "5");
		}

		@Override
		public void onRenderFailed(String arg0) {
			Log.d("LISTENER", "6");
		}

		@Override
		public void spaceDidFailToReceiveAd(String arg0) {
		}

		@Override
		public void spaceDidReceiveAd(String arg0) {
		}

		@Override
		public boolean shouldDisplayAd(String arg0, FlurryAdType arg1) {
			Log.d("LISTENER", "8");
			// Every ad the library offers is allowed to show.
			return true;
		}
	}
}
