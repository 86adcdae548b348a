/*
 * Runs the app's single activity: a promo screen, then an intro video, then the main OpenGL game
 * view with ad overlays, and it saves the time spent in the foreground. onCreate shows the promo
 * layout and starts a background thread that fetches a promoted game from a remote server. UI
 * updates from that thread and from the ad client go through activityHandler, which onCreate
 * creates on the main thread. The OK and Skip buttons lead to the intro video, and when the video
 * completes, loadMainLayout builds the game screen. The onPause/onResume pair queues the next
 * screen in commandToExecute and runs it on return; onDestroy tears down native and render state
 * and ends the process.
 */
package com.pririvan.cricketworldcup;

import android.app.Activity;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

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
import java.util.Properties;

public class CricketFever extends Activity implements IObserver,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Null until loadMainLayout runs, so onPause and onResume use it to tell whether the game
	 * screen is already showing.
	 */
	private IGGLSurfaceView mGLView;

	// The current activity
	public static CricketFever self;

	private static ICE3DAndroidFramework androidFramework;

	public static boolean bResumed = true;
	public static boolean bTextureReloaded = true;

	public static ICE3DAndroidFramework getAndroidFramework() {
		return CricketFever.androidFramework;
	}

	public static void setAndroidFramework(
			ICE3DAndroidFramework _androidFramework) {
		CricketFever.androidFramework = _androidFramework;
	}

	/**
	 * Saved-time file in private app storage, written by endTimeStampLog and read, then deleted,
	 * by getPrevPlayTime.
	 */
	private static String TIMESTAMP_SAV_FILE = "appactivetime.dat";

	/**
	 * Marker lines that must surround the stored time; getPrevPlayTime returns 0 unless both match
	 * exactly.
	 */
	private static String TIMESTAMP_LOG_START_TAG = "0xdeadbeef";
	private static String TIMESTAMP_LOG_END_TAG = "0xbeefdead";
	protected Bitmap igGameAdImage;

	protected String promotedGameLink;
	/**
	 * startTime is the wall-clock millis of the last onResume, or 0 while paused; totalActiveTime
	 * sums the foreground intervals of this instance; prevActiveTime holds the value read from the
	 * file.
	 */
	protected long startTime;
	protected long totalActiveTime;
	protected long prevActiveTime;
	/**
	 * Bound to the main thread because onCreate creates it there, so Runnables posted from worker
	 * threads can touch views.
	 */
	private Handler activityHandler;
	protected boolean bTimeStampStarted;

	public Handler getActivityHandler() {
		return activityHandler;
	}

	public long getPrevActiveTime() {
		return prevActiveTime;
	}

	protected Button igPromoSkipButton;

	protected Button igPromoOkButton;

	protected TextView gameNameView;

	protected TextView gameDescView;

	protected ImageView gameIconView;

	protected VideoView videoView;

	/**
	 * Constructor
	 */
	public CricketFever() {

	}

	/**
	 * Replaces the current screen with the intro video; completion leads to loadMainLayout through
	 * onCompletion. If setting up the video throws, it goes straight to the main layout.
	 */
	protected void loadIntroVideo() {

		try {
			setContentView(R.layout.introvideo);
			videoView = (VideoView) findViewById(R.id.videoview);
			// Builds a resource URI for the raw resource named intro inside this package.
			Uri vpath = Uri
					.parse("android.resource://com.pririvan.cricketworldcup/raw/" + "intro");
			videoView.setVideoURI(vpath);
			videoView.setOnCompletionListener(this);
			videoView.setOnErrorListener(this);
			videoView.requestFocus();
			videoView.start();

		} catch (Exception e1) {
			ICE3DLogging.LogThrowable(e1);
			loadMainLayout();
		}

	}

	InnerActiveAdClient adClient;

	public InnerActiveAdClient getAdClient() {
		return adClient;
	}

	ImageView ingameadimage;
	ImageView iadImage;
	Button goButton;
	Button skipButton;

	/**
	 * One-shot action that onResume runs and then clears; set when the activity leaves mid-flow so
	 * the next screen loads on return.
	 */
	protected Runnable commandToExecute;

	public static CricketFever getCurrentActivity() {
		return self;
	}

	public void onCompletion(MediaPlayer mp) {
		loadMainLayout();
	}

	/**
	 * Only logs. Returning false reports the error as not handled, which leaves the default error
	 * handling to the video view.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		ICE3DLogging.LogDebug(null, "MediaPlayer Error:  [what]" + what
				+ "     [extra]" + extra);
		return false;
	}

	/**
	 * Hides every ad view, unpauses the native loop when a framework exists, requests the next ad
	 * and shows the game view again.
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
	 * Builds the game screen and the ad overlays; this activity registers itself as the ad
	 * client's observer, so ad events arrive in notify. Every overlay except the in-game image
	 * starts hidden, leaving only the GL view visible.
	 */
	protected void loadMainLayout() {
		setContentView(R.layout.main);
		mGLView = (IGGLSurfaceView) findViewById(R.id.cricketfeverglview);

		adClient = new InnerActiveAdClient(this);

		adClient.init("YOUR_INNERACTIVE_APP_ID", "YOUR_DISTRIBUTION_ID", 10, this);

		adClient.fetchNewAd();

		ingameadimage = (ImageView) findViewById(R.id.ingameadimage);
		// Tapping either the small in-game ad or the full-screen ad image follows the same path,
		// onAdClicked.
		ingameadimage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				onAdClicked();

			}
		});

		iadImage = (ImageView) findViewById(R.id.iadImage);
		iadImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onAdClicked();
			}
		});

		goButton = (Button) findViewById(R.id.go_button);
		// Go dismisses the full-screen ad and requests a new one, like onAdClicked, but leaves the
		// native loop's pause state untouched.
		goButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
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
		// Skip hides the full-screen ad and its buttons and unpauses the loop, but leaves the
		// in-game ad image's visibility as it was.
		skipButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				iadImage.setVisibility(View.INVISIBLE);
				goButton.setVisibility(View.INVISIBLE);
				skipButton.setVisibility(View.INVISIBLE);
				if (androidFramework != null)
					androidFramework.pauseLoop(false);
				if (adClient != null) {
					adClient.fetchNewAd();
				}
				mGLView.setVisibility(View.VISIBLE);
			}
		});

		adClient.setVisibility(View.INVISIBLE);
		goButton.setVisibility(View.INVISIBLE);
		skipButton.setVisibility(View.INVISIBLE);

		mGLView.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets up the promo screen and starts fetching the promo ad
	 * 
	 * @param savedInstanceState
	 *            Bundle instance of the saved state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before anything else so getCurrentActivity returns this instance during the rest of
		// creation.
		CricketFever.self = this;
		super.onCreate(savedInstanceState);

		// The time is read only while prevActiveTime is still 0, and the read deletes the file, so
		// a saved value is used once.
		if (prevActiveTime == 0) {
			prevActiveTime = getPrevPlayTime(TIMESTAMP_SAV_FILE);
		}
		if (!bTimeStampStarted) {
			startTimeStampLog(TIMESTAMP_SAV_FILE);
			bTimeStampStarted = true;
		}

		ICE3DLogging.LogInfo(null, "CricketFever::onCreate called");

		activityHandler = new Handler();

		// Both promo buttons stay invisible until the promo thread has filled in the name,
		// description and icon.
		setContentView(R.layout.igpromo);
		gameNameView = (TextView) findViewById(R.id.gamename);
		gameDescView = (TextView) findViewById(R.id.gamedesc);
		gameIconView = (ImageView) findViewById(R.id.gameicon);

		igPromoOkButton = (Button) findViewById(R.id.promo_ok_button);
		igPromoSkipButton = (Button) findViewById(R.id.promo_skip_button);
		igPromoOkButton.setVisibility(View.INVISIBLE);
		igPromoSkipButton.setVisibility(View.INVISIBLE);

		// Opens the promoted link in another activity; the intro video is queued rather than
		// loaded now, so it starts when this activity resumes after the browser.
		igPromoOkButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(promotedGameLink));
				startActivity(browserIntent);

				commandToExecute = new Runnable() {
					public void run() {
						loadIntroVideo();
					}
				};
			}
		});

		igPromoSkipButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loadIntroVideo();
			}
		});

		// The fetch runs on its own thread; on success it reveals the promo buttons, and on
		// failure it loads the intro video.
		promoClient = new _IGPromoClient(this);
		promoClient.init();

	}

	/**
	 * Shows the full-screen ad with its Go and Skip buttons and hides the GL view. The work is
	 * posted to the main-thread handler, so this can be called from any thread.
	 */
	public void requestAdPage() {

		try {
			// A Thread passed to Handler.post is used only as a Runnable; its run executes on the
			// main thread and the thread itself is never started.
			activityHandler.post(new Thread(new Runnable() {
				public void run() {
					try {

						iadImage.setImageBitmap(adClient.getAdImage());
						ingameadimage.setVisibility(View.INVISIBLE);
						iadImage.setVisibility(View.VISIBLE);
						goButton.setVisibility(View.VISIBLE);
						skipButton.setVisibility(View.VISIBLE);
						mGLView.setVisibility(View.INVISIBLE);

					} catch (Exception e) {
						ICE3DLogging.LogThrowable(e);
					}

				}
			}));

		} catch (Exception e) {
			ICE3DLogging.LogThrowable(e);
		}

	}

	/**
	 * Shows the in-game ad image with the client's current bitmap when true, hides it when false;
	 * both cases are posted to the main thread.
	 */
	public void setIngameAd(boolean bEnable) {
		if (bEnable == true) {

			activityHandler.post(new Thread(new Runnable() {
				public void run() {
					try {
						ingameadimage.setVisibility(View.VISIBLE);
						ingameadimage.setImageBitmap(adClient.getAdImage());
					} catch (Exception e) {
						ICE3DLogging.LogThrowable(e);
					}

				}
			}));

		} else {
			activityHandler.post(new Thread(new Runnable() {
				public void run() {
					try {
						ingameadimage.setVisibility(View.INVISIBLE);
					} catch (Exception e) {
						ICE3DLogging.LogThrowable(e);
					}

				}
			}));
		}

	}

	protected void onPause() {

		ICE3DLogging.LogInfo(null, "onPause called");
		super.onPause();

		// Adds the interval since onResume and zeroes startTime, so a second onPause without a
		// resume adds nothing. For example, a resume at 1000 and a pause at 6000 add 5000 ms.
		if (startTime > 0) {

			long currTime = System.currentTimeMillis();
			totalActiveTime += (currTime - startTime);
			startTime = 0;
		}

		// Game screen showing: pause its GL surface, and onResume will resume it.
		if (mGLView != null) {
			mGLView.onPause();
			if (mGLView.getDemoRenderer() != null) {

			}
		} else if (videoView != null) {
			// Intro video showing: pause it and, on return, drop the video and go straight to the
			// main layout instead of replaying it.
			try {
				videoView.pause();
			} catch (Exception e) {
			}
			commandToExecute = new Runnable() {
				public void run() {
					videoView = null;
					loadMainLayout();
				}
			};
		} else if (commandToExecute == null) {
			// Promo screen showing: go to the main layout on return, unless the OK button has
			// already queued the intro video.
			commandToExecute = new Runnable() {
				public void run() {
					loadMainLayout();
				}
			};

		}

	}

	protected void onResume() {
		ICE3DLogging.LogInfo(null, "onResume called");
		super.onResume();

		// A queued screen change takes priority; the GL view is resumed only when nothing was
		// queued.
		if (commandToExecute != null) {
			commandToExecute.run();
			commandToExecute = null;
		} else if (mGLView != null) {
			mGLView.onResume();
		}

		if (androidFramework != null) {
			androidFramework.pauseLoop(false);
		}
		// Starts the next foreground interval that onPause will measure.
		startTime = System.currentTimeMillis();
	}

	protected void onDestroy() {
		super.onDestroy();
		ICE3DLogging.LogInfo(null, "onDestroy called");

		// Native resources are freed first and the static reference is cleared, so later null
		// checks skip the framework.
		try {
			if (androidFramework != null) {
				androidFramework.freeNativeFramework();
				androidFramework = null;
			}
		} catch (Exception e) {
			ICE3DLogging.LogThrowable(e);
		}

		if (mGLView != null) {
			if (mGLView.getDemoRenderer() != null) {
				try {
					mGLView.getDemoRenderer().killRenderThread();
					// After asking the render thread to stop, join waits for it to end before the
					// ad client is stopped and the process killed.
					mGLView.getDemoRenderer().getRenderThread().join();
				} catch (Exception e) {
					ICE3DLogging.LogThrowable(e);
				}
			}
		}
		if (adClient != null) {
			adClient.stop();
			adClient = null;
		}
		// Saved before killProcess, since nothing runs after it; the stored value is
		// totalActiveTime for this instance only.
		endTimeStampLog(TIMESTAMP_SAV_FILE);
		// Ends the whole process, so static fields such as self and androidFramework are not
		// carried into a later launch.
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	/**
	 * Observer callback from the ad client; each known event code is logged, and no state changes.
	 */
	public void notify(int code, Object eventData) {
		switch (code) {
		case InnerActiveAdClient.INITIATING_AD_REQUEST:
			ICE3DLogging.LogDebug(null, "INITIATING_AD_REQUEST");
			break;
		case InnerActiveAdClient.AD_DATA_RECEIVED:
			ICE3DLogging.LogDebug(null, "AD_DATA_RECEIVED");
			break;
		case InnerActiveAdClient.BAD_XML_RESPONSE:
			ICE3DLogging.LogDebug(null, "BAD_XML_RESPONSE");
			break;
		case InnerActiveAdClient.XML_RESPONSE_OK:
			ICE3DLogging.LogDebug(null, "XML_RESPONSE_OK");
			break;
		case InnerActiveAdClient.INITIATING_BANNER_IMAGE_REQUEST:
			ICE3DLogging.LogDebug(null, "INITIATING_BANNER_IMAGE_REQUEST");
			break;
		case InnerActiveAdClient.BANNER_IMAGE_CORRUPTED:
			ICE3DLogging.LogDebug(null, "BANNER_IMAGE_CORRUPTED");
			break;
		case InnerActiveAdClient.BANNER_IMAGE_RECEIVED:
			ICE3DLogging.LogDebug(null, "BANNER_IMAGE_RECEIVED");
			break;
		case InnerActiveAdClient.NETWORK_CONNECTION_ERROR:
			ICE3DLogging.LogDebug(null, "NETWORK_CONNECTION_ERROR");
			break;
		case InnerActiveAdClient.UNKNOWN_PROBLEM:
			ICE3DLogging.LogDebug(null, "UNKNOWN_PROBLEM");
			break;
		case InnerActiveAdClient.AD_FETCH_COMPLETE:
			ICE3DLogging.LogDebug(null, "AD_FETCH_COMPLETE");
			break;
		default:
			ICE3DLogging.LogDebug(null, "Something different");
			break;
		}

	}

	public IGGLSurfaceView getDemoGLSurfaceView() {
		return mGLView;
	}

	/**
	 * Reads the three-line format that endTimeStampLog writes. It returns the middle line as a
	 * long only when both marker lines match; a missing file, short file or bad number is logged
	 * and gives 0. The finally block deletes the file in every case.
	 */
	public long getPrevPlayTime(String filename) {
		FileInputStream fis = null;
		DataInputStream reader = null;
		long playTime = 0;

		try {
			String fl;
			fis = this.openFileInput(filename);
			reader = new DataInputStream(fis);

			fl = reader.readLine();
			ICE3DLogging.LogDebug(null, "StartTag: " + fl);
			if (fl.equals(TIMESTAMP_LOG_START_TAG) == false) {
				return 0;
			}
			String playTimeStr = reader.readLine();
			ICE3DLogging.LogDebug(null, "playTime: " + playTimeStr);
			fl = reader.readLine();
			ICE3DLogging.LogDebug(null, "endTag: " + fl);
			if (fl.equals(TIMESTAMP_LOG_END_TAG) == false) {
				return 0;
			}
			// Parsed only after both markers pass, so a file with a bad end marker gives 0 even if
			// its number is valid.
			playTime = Long.parseLong(playTimeStr);

		} catch (Exception ex) {
			ICE3DLogging.LogThrowable(ex);

		} finally {
			if (reader != null) {
				try {
					reader.close();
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

	public void startTimeStampLog(String file) {

	}

	/**
	 * Overwrites the file with the start marker, the decimal totalActiveTime and the end marker,
	 * each on its own line. For example, 5000 is written as the start tag, then 5000, then the end
	 * tag.
	 */
	public void endTimeStampLog(String filename) {
		FileOutputStream fileOut = null;
		OutputStreamWriter writer = null;

		try {
			fileOut = openFileOutput(filename, MODE_WORLD_READABLE);
			writer = new OutputStreamWriter(fileOut);
			String playTimeStr = Long.toString(totalActiveTime);
			writer.write(TIMESTAMP_LOG_START_TAG + "\n");
			writer.write(playTimeStr + "\n");
			writer.write(TIMESTAMP_LOG_END_TAG + "\n");
		} catch (Exception ex) {
			ICE3DLogging.LogThrowable(ex);
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (Exception ex) {
					ICE3DLogging.LogThrowable(ex);
				}
			}
		}
	}

	/**
	 * Keeps the activity in landscape orientation on configuration changes
	 * 
	 * @param newConfig
	 *            Configuration current configuration
	 */

	public void onConfigurationChanged(Configuration newConfig) {

		// Asks for landscape again after each configuration change that reaches this method.
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/**
	 * Standard override to handle the key down event
	 * 
	 * @param keyCode
	 *            int key code
	 * @param event
	 *            KeyEvent key event
	 */

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and forwarded to the native framework as a key-down event only while a
		// framework exists; otherwise the default activity handling applies.
		boolean retval = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && androidFramework != null) {
			try {
				ICE3DAndroidFramework framework = CricketFever
						.getAndroidFramework();
				if (framework != null) {
					framework.handleNativeFrameworkEvent(
							ICE3DEvents.KEY_DOWN_EVENT,
							ICE3DEvents.KEY_BACK, 0);
				}
			} catch (Exception ex) {
				ICE3DLogging.LogThrowable(ex);
			}
			retval = true;
		} else
			retval = super.onKeyDown(keyCode, event);
		return retval;
	}

	/**
	 * Standard override to handle the key up event
	 * 
	 * @param keyCode
	 *            int key code
	 * @param event
	 *            KeyEvent key event
	 */

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean retval = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && androidFramework != null) {
			try {
				ICE3DAndroidFramework framework = CricketFever
						.getAndroidFramework();
				if (framework != null) {
					framework.handleNativeFrameworkEvent(
							ICE3DEvents.KEY_UP_EVENT, ICE3DEvents.KEY_BACK, 0);
				}
			} catch (Exception ex) {
				ICE3DLogging.LogThrowable(ex);
			}
			retval = true;
		} else
			retval = super.onKeyUp(keyCode, event);
		return retval;
	}

	static {
		// Runs once when the class is initialized, before any instance exists, so the native
		// library is loaded before the framework calls into it; an Exception is logged and not
		// rethrown.
		try {
			String gamelib = "icewcc";
			ICE3DLogging.LogDebug(null, "Loading " + gamelib);
			System.loadLibrary(gamelib);
			ICE3DLogging.LogDebug(null, "Loaded " + gamelib);
		} catch (Exception ex) {
			Log.v("InitException", ex.toString());
		}
	}

	_IGPromoClient promoClient;

	/**
	 * Background worker that fetches the promo, holds the fetched name, description and icon, and
	 * hands them to the UI through activityHandler.
	 */
	private class _IGPromoClient implements Runnable {
		Thread thd;
		CricketFever parent;
		Bitmap gameIcon;
		String gameName;
		String gameDesc;

		public _IGPromoClient(CricketFever p) {
			parent = p;
		}

		/**
		 * If starting the thread fails, it skips the promo and intro and builds the main layout
		 * directly.
		 */
		public void init() {
			try {
				ICE3DLogging.LogDebug(null, "Starting promo client thread...........");
				thd = new Thread(this);
				thd.start();
			} catch (Exception e) {
				ICE3DLogging.LogThrowable(e);
				parent.loadMainLayout();
			}
		}

		/**
		 * Runs on the worker thread, so the network calls in fetchAd stay off the main thread. Any
		 * exception, including a malformed server response, falls back to the intro video.
		 */
		public void run() {
			try {
				ICE3DLogging.LogDebug(null, "  Trying to fetch promo ad");
				fetchAd();
				ICE3DLogging.LogDebug(null, "  trying to display promo");
				activityHandler.post(new Thread(new Runnable() {
					public void run() {
						igPromoOkButton.setVisibility(View.VISIBLE);
						igPromoSkipButton.setVisibility(View.VISIBLE);
						gameNameView.setText(gameName.toCharArray(), 0,
								gameName.length());
						gameDescView.setText(gameDesc.toCharArray(), 0,
								gameDesc.length());
						gameIconView.setImageBitmap(gameIcon);
					}
				}));

			} catch (Exception e) {
				ICE3DLogging.LogThrowable(e);
				activityHandler.post(new Thread(new Runnable() {
					public void run() {
						parent.loadIntroVideo();
					}
				}));

			}

		}

		/**
		 * Reads the stream byte by byte to the end and decodes it with the default charset; an
		 * exception returns an empty string and drops what was read.
		 */
		String getString(InputStream st) {
			String s = "";
			try {
				int c;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				while (true) {
					c = st.read();
					if (c == -1)
						break;
					bos.write(c);
				}
				s = bos.toString();

			} catch (Exception e) {
			}
			return s;
		}

		/**
		 * Two-step request: it fetches the ad server address from a fixed boot URL, then calls
		 * that address with device and app details as query parameters. It parses the reply into
		 * the promo fields, downloads the icon and only then saves the new ad id.
		 */
		void fetchAd() throws Exception {
			FileInputStream fis = null;
			DataInputStream reader = null;

			FileOutputStream fos = null;

			// Defaults to "0" when the last-ad file is missing or unreadable, so the first request
			// sends lastad=0.
			String lastAd = "0";
			String fileName = "lastadid.txt";
			try {
				fis = openFileInput(fileName);

				reader = new DataInputStream(fis);

				lastAd = reader.readLine();

			} catch (Exception ex) {
				ICE3DLogging.LogThrowable(ex);

			}
			if (fis != null) {
				fis.close();
			}
			Properties props = new Properties();
			props.setProperty("lastad", lastAd);

			// The package is the class name up to its last dot, so
			// com.pririvan.cricketworldcup.CricketFever gives com.pririvan.cricketworldcup; it is
			// used both for the version lookup and as appname.
			String qualifiedClassName = parent.getClass().getName();
			String packagePrefix = qualifiedClassName.substring(0,
					qualifiedClassName.lastIndexOf('.'));

			String appverstr = "1";
			try {
				PackageManager manager = parent.getPackageManager();
				PackageInfo info = manager.getPackageInfo(packagePrefix, 0);
				appverstr = info.versionCode + "";
			} catch (Exception ex) {
				ICE3DLogging.LogThrowable(ex);

			}
			String appplat = "android";
			String platver = Build.VERSION.SDK + "";
			props.setProperty("p", appplat);
			props.setProperty("pv", platver);

			DisplayMetrics dm = new DisplayMetrics();
			parent.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int w = dm.widthPixels;
			int h = dm.heightPixels;
			props.setProperty("w", "" + w);
			props.setProperty("h", "" + h);
			String devid = "";
			try {

				TelephonyManager tmanager = (TelephonyManager) parent
						.getSystemService(Context.TELEPHONY_SERVICE);
				devid = tmanager.getDeviceId();
			} catch (Exception ex) {
				ICE3DLogging.LogThrowable(ex);
			}

			// A null device id is sent as an empty value, because Properties cannot hold null.
			props.setProperty("eid", devid == null ? "" : devid);

			String modname = Build.MODEL;

			props.setProperty("model", modname);
			props.setProperty("appname", packagePrefix);
			props.setProperty("appversion", appverstr);

			// The boot URL returns the address of the actual ad server
			String urlstr = "http://promo.example/adserver/";
			URL url = new URL(urlstr);
			URLConnection connection = url.openConnection();
			InputStream st = connection.getInputStream();
			urlstr = getString(st);
			st.close();

			ICE3DLogging.LogDebug(null, "AD URL: " + urlstr);

			String urlparams = "";

			// Joins the encoded pairs with '&', adding it only before the second and later pairs;
			// the pair order follows the Properties enumeration, not insertion order.
			int i = 0;
			for (Enumeration keys = props.propertyNames(); keys
					.hasMoreElements();) {
				String key = (String) keys.nextElement();
				String val = props.getProperty(key);
				if (i > 0) {
					urlparams = urlparams + "&";
				}
				i++;
				urlparams = urlparams + URLEncoder.encode(key) + "="
						+ URLEncoder.encode(val);
			}

			urlstr = urlstr + "?" + urlparams;

			ICE3DLogging.LogDebug(null, "Complete AD URL: " + urlstr);

			URL url2 = new URL(urlstr);
			URLConnection connection2 = url2.openConnection();

			InputStream st2 = connection2.getInputStream();
			String retstr = getString(st2);
			st2.close();

			ICE3DLogging.LogDebug(null, retstr);
			// Response fields are separated by '~': ad id, name, icon URL, description, link
			int pos = 0;
			// Each field, including the last link, must be followed by '~'. A missing separator
			// makes indexOf return -1, substring throws and the promo falls back to the intro
			// video. For "7~Name~ICON~Desc~LINK~": lastAd is "7", pos becomes 1, and gameName is
			// taken from index 2 up to the next '~'.
			lastAd = retstr.substring(pos, retstr.indexOf('~', pos));
			pos = retstr.indexOf('~');
			// pos always points at the '~' before the next field, so each field runs from pos + 1
			// to the next separator.
			gameName = retstr.substring(pos + 1,
					retstr.indexOf('~', pos + 1));
			pos = retstr.indexOf('~', pos + 1);
			String icon = retstr.substring(pos + 1,
					retstr.indexOf('~', pos + 1));
			pos = retstr.indexOf('~', pos + 1);
			gameDesc = retstr.substring(pos + 1,
					retstr.indexOf('~', pos + 1));
			pos = retstr.indexOf('~', pos + 1);
			promotedGameLink = retstr
					.substring(pos + 1, retstr.indexOf('~', pos + 1));

			URL urlObj = new URL(icon);

			URLConnection ucon = urlObj.openConnection();

			InputStream is2 = ucon.getInputStream();
			BufferedInputStream bis2 = new BufferedInputStream(is2, 8192);

			// The icon is downloaded before the ad id is saved, so a failed download leaves the
			// previous id in the file.
			gameIcon = BitmapFactory.decodeStream(bis2);
			bis2.close();
			try {

				// Stores the shown ad's id as the first line, which the next fetch reads back as
				// lastad.
				fos = openFileOutput(fileName, MODE_WORLD_READABLE);
				OutputStreamWriter writer = new OutputStreamWriter(fos);

				ICE3DLogging.LogDebug(null, fos.toString());
				writer.write(lastAd);
				writer.write("\n");
				writer.flush();
			} catch (Exception ex) {
				ICE3DLogging.LogThrowable(ex);
			}
			if (fos != null) {
				fos.close();
			}
		}
	}

}
