package com.evsalin.sdk.lib.and;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The SDK's in-app browser: shows the address given in EXTRA_URL. The app is told it is paused
 * while this is open and resumed when it closes.
 */
public class EvsalinActivity extends Activity {

	public static final String EXTRA_URL = "url";

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String sUrl = getIntent().getStringExtra(EXTRA_URL);
		EvsalinUtil.logMessage(null, Log.DEBUG, "Browser opening " + sUrl);

		mWebView = new WebView(this);
		// a client of its own keeps followed links inside this view
		mWebView.setWebViewClient(new WebViewClient());
		setContentView(mWebView);
		if (sUrl != null) {
			mWebView.loadUrl(sUrl);
		}

		EvsalinViewCallback listener = EvsalinView.getEvsalinViewCallbackListener();
		if (listener != null) {
			// The pause is reported once the page has started loading; onDestroy sends the
			// matching resume.
			listener.onAdmApplicationPause();
		}
	}

	@Override
	protected void onDestroy() {
		// The listener is looked up again here, so the resume goes to whichever listener is set at
		// close, which need not be the one told of the pause.
		EvsalinViewCallback listener = EvsalinView.getEvsalinViewCallbackListener();
		if (listener != null) {
			listener.onAdmApplicationResume();
		}
		super.onDestroy();
	}

	/**
	 * Back goes back in the page history while there is one, else closes the browser.
	 */
	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}
}
