package com.pririvan.cricketworldcup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Xml;
import android.view.View;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The game's in-game ad client. A fetch asks the ad server for an XML answer
 * <ad><image>IMAGE ADDRESS</image><click>CLICK ADDRESS</click></ad>, then loads the image.
 * Each step is reported to the observer (codes 0..9, see notify() in the activities).
 */
public class InnerActiveAdClient implements Runnable {

	public static final String AD_REQUEST_URL = "http://inneractive.example/simpleM2M/clientRequestAd";

	// Observer codes
	static final int INITIATING_AD_REQUEST = 0;
	static final int AD_DATA_RECEIVED = 1;
	static final int BAD_XML_RESPONSE = 2;
	static final int XML_RESPONSE_OK = 3;
	static final int INITIATING_BANNER_IMAGE_REQUEST = 4;
	static final int BANNER_IMAGE_CORRUPTED = 5;
	static final int BANNER_IMAGE_RECEIVED = 6;
	static final int NETWORK_CONNECTION_ERROR = 7;
	static final int UNKNOWN_PROBLEM = 8;
	static final int AD_FETCH_COMPLETE = 9;

	Activity mActivity;
	IObserver mObserver;
	String sAppId;
	String sDistId;
	/**
	 * In seconds. getBytes multiplies it by 1000, and 0 means no timeout in HttpURLConnection.
	 */
	int iTimeoutSec;

	// The running fetch; null when none or after stop(). Only this thread may report.
	Thread mFetchThread;

	/**
	 * volatile because the fetch thread writes these and other threads read them.
	 */
	volatile Bitmap mAdImage;
	volatile String sClickUrl;
	volatile boolean bNewAd;

	public InnerActiveAdClient(Activity activity) {
		mActivity = activity;
	}

	public void init(String appId, String distId, int timeoutSeconds, IObserver observer) {
		sAppId = appId;
		sDistId = distId;
		iTimeoutSec = timeoutSeconds;
		mObserver = observer;
	}

	/** Starts a fetch on a new thread; does nothing while a fetch is still running. */
	public synchronized void fetchNewAd() {
		// Synchronized with stop() and bReport(), so mFetchThread changes under one lock.
		if (mFetchThread != null && mFetchThread.isAlive()) {
			ICE3DLogging.LogDebug(null, "InnerActiveAdClient: fetch already running");
			return;
		}
		// Cleared before the thread starts, so isNewAdAvailable stays false until this fetch
		// stores an image. The previous image stays readable.
		bNewAd = false;
		mFetchThread = new Thread(this);
		mFetchThread.start();
	}

	public boolean isNewAdAvailable() {
		return bNewAd;
	}

	public Bitmap getAdImage() {
		return mAdImage;
	}

	/** Opens the shown ad's click address in the browser. */
	public void activateAd() {
		// Read once into a local, so a fetch finishing meanwhile cannot change the address between
		// the check and its use.
		String sUrl = sClickUrl;
		if (sUrl == null || sUrl.length() == 0)
			return;
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
			mActivity.startActivity(i);
		} catch (Exception ex) {
			ICE3DLogging.LogThrowable(ex);
		}
	}

	public void setVisibility(int visibility) {
		View v = mActivity.findViewById(R.id.ingameadimage);
		if (v != null)
			v.setVisibility(visibility);
	}

	/** Ends a running fetch; no observer call follows once this returns. */
	public void stop() {
		Thread t;
		synchronized (this) {
			t = mFetchThread;
			// Cleared under the lock, so the old thread's next bReport fails. An interrupt does
			// not break a blocking HTTP read: the old thread may run on until its timeout, but it
			// stays silent. A later fetchNewAd may start a new thread meanwhile.
			mFetchThread = null;
		}
		if (t != null)
			t.interrupt();
	}

	// Reports a step if this thread is still the running fetch; false when it was stopped.
	synchronized boolean bReport(int code) {
		// Either a replaced thread or an interrupted one stops reporting.
		if (mFetchThread != Thread.currentThread() || Thread.currentThread().isInterrupted())
			return false;
		// Without an observer, steps still count as reported and the fetch goes on.
		if (mObserver != null)
			mObserver.notify(code, null);
		return true;
	}

	public void run() {
		try {
			// Every path ends with AD_FETCH_COMPLETE from finally, after any error code, unless
			// the fetch was stopped.
			vFetch();
		} catch (IOException ex) {
			ICE3DLogging.LogThrowable(ex);
			// Includes timeouts and HTTP error statuses, since getInputStream throws for those.
			bReport(NETWORK_CONNECTION_ERROR);
		} catch (Exception ex) {
			ICE3DLogging.LogThrowable(ex);
			bReport(UNKNOWN_PROBLEM);
		} finally {
			bReport(AD_FETCH_COMPLETE);
		}
	}

	void vFetch() throws Exception {
		if (!bReport(INITIATING_AD_REQUEST))
			return;
		String sReqUrl = AD_REQUEST_URL + "?aid=" + URLEncoder.encode(sAppId, "UTF-8")
				+ "&po=" + URLEncoder.encode(sDistId, "UTF-8");
		ICE3DLogging.LogDebug(null, "InnerActiveAdClient request: " + sReqUrl);
		String sXml = new String(getBytes(sReqUrl), "UTF-8");
		if (!bReport(AD_DATA_RECEIVED))
			return;

		// Read <image> and <click> from the answer
		String sImage = null;
		String sClick = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(sXml));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					// Tags are matched by name at any depth. A repeated <image> or <click>
					// overrides the earlier one.
					if ("image".equals(parser.getName()))
						sImage = parser.nextText().trim();
					else if ("click".equals(parser.getName()))
						sClick = parser.nextText().trim();
				}
				event = parser.next();
			}
		} catch (XmlPullParserException ex) {
			ICE3DLogging.LogThrowable(ex);
			// A parse failure drops the image, so it is reported as BAD_XML_RESPONSE.
			sImage = null;
		}
		// A missing <click> is allowed; activateAd then does nothing.
		if (sImage == null || sImage.length() == 0) {
			bReport(BAD_XML_RESPONSE);
			return;
		}
		if (!bReport(XML_RESPONSE_OK))
			return;

		if (!bReport(INITIATING_BANNER_IMAGE_REQUEST))
			return;
		byte[] data = getBytes(sImage);
		// decodeByteArray returns null for data it cannot decode.
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bmp == null) {
			bReport(BANNER_IMAGE_CORRUPTED);
			return;
		}
		synchronized (this) {
			// Checked again under the lock, so a stopped fetch never publishes its ad.
			if (mFetchThread != Thread.currentThread())
				return;
			mAdImage = bmp;
			sClickUrl = sClick;
			bNewAd = true;
		}
		bReport(BANNER_IMAGE_RECEIVED);
	}

	// GET an address with the client's timeout and return the body.
	byte[] getBytes(String sUrl) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(sUrl).openConnection();
		// Seconds to milliseconds, e.g. 10 gives 10000 for each of connect and read.
		conn.setConnectTimeout(iTimeoutSec * 1000);
		conn.setReadTimeout(iTimeoutSec * 1000);
		try {
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1)
				bos.write(buf, 0, n);
			is.close();
			return bos.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
