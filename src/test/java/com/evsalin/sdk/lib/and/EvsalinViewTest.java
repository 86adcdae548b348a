package com.evsalin.sdk.lib.and;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pririvan.standin.StandInServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class EvsalinViewTest extends AdTestBase {

	/** Older API in a plain activity: static settings, then the view requests at once. */
	private EvsalinView vImageAd() throws Exception {
		// The statics must be set before the view is built, because the older API sends its
		// request on construction.
		answer(IMAGE);
		EvsalinView.setAppID("app7");
		EvsalinView.vSetParID("par9");
		EvsalinView.setGender("F");
		EvsalinView.setEvsalinViewCallbackListener(this);
		Activity host = run(Activity.class, null).get();
		EvsalinView v = new EvsalinView(host);
		host.setContentView(v);
		// The view becomes visible only after the image ad has loaded.
		poll("image shown", () -> v.getVisibility() == View.VISIBLE);
		return v;
	}

	// the form carries the settings; the image ad is shown; events in both forms
	@Test
	public void imageAdIsRequestedAndShown() throws Exception {
		EvsalinView v = vImageAd();
		String s = log.toString();
		// Fields are matched with their separators, so, for example, "&adtype=2&" cannot match
		// inside a longer value.
		for (String f : asList("admaid=app7&", "&adtype=2&", "&parid=par9&", "&gender=F&", "GET http://adserver.example/sdk/banner.png"))
			assertTrue(f + " in " + s, s.contains(f));
		// The image sits as the first child of the EvsalinImageView, which is the ad view's first
		// child.
		ImageView img = (ImageView) ((EvsalinImageView) v.getChildAt(0)).getChildAt(0);
		assertNotNull(img.getDrawable());
		assertTrue(img.isShown());
		vAssertFullScreen(v);
		// A successful image ad reports loaded in both forms, then ready+, with no completion.
		assertEquals(asList("loaded true", "loaded+ true", "ready+"), ev);
		assertEquals(Collections.singleton(v), views);
	}

	// 404, bad JSON, offline and no server each reach their callback; only F/M gender
	// sent; the ad delay holds back startfetch's offline report; that view, fetched again
	// online, shows its ad full screen
	@Test
	public void failuresReachTheirCallbacks() throws Exception {
		Activity host = run(Activity.class, null).get();
		EvsalinView.setEvsalinViewCallbackListener(this);
		EvsalinView.setGender("X");
		answer(null);
		// Each older-API view fetches at once; vExpect waits for the plain and per-view forms of
		// the same failure.
		new EvsalinView(host);
		vExpect("http 404", "http+ 404");
		assertFalse(log.toString().contains("gender="));
		answer("{broken");
		new EvsalinView(host);
		vExpect("exc", "exc+");
		vServe(OFF);
		new EvsalinView(host);
		vExpect("nonet", "nonet+");
		// With a 2 s ad delay, the offline report stays queued until the looper clock has moved 2
		// s.
		EvsalinView.setAdDelay(2);
		EvsalinView v = new EvsalinView(host, "a", 2, this);
		v.startfetch();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ev.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		vExpect("nonet", "nonet+");
		// The delay is cleared so that the retry goes out at once, and the network saved by
		// vServe(OFF) comes back.
		EvsalinView.setAdDelay(0);
		vNetwork(true);
		answer(IMAGE);
		v.startfetch();
		poll("ad after retry", () -> ev.contains("ready+"));
		vAssertFullScreen(v);
		// The port is bound and then freed, so the proxy points at a port with nothing listening
		// and the connection failure arrives as an exception callback.
		try (ServerSocket ss = new ServerSocket(0)) {
			StandInServer.useAsProxy(ss.getLocalPort());
		}
		// Clears the loaded and ready events of the retry, so vExpect sees only the new view's
		// failure.
		ev.clear();
		new EvsalinView(host);
		vExpect("exc", "exc+");
	}

	/** The interstitial's image area is the whole screen. */
	private static void vAssertFullScreen(EvsalinView v) {
		// Width and height are compared as one string, so a failure message shows both.
		ViewGroup.LayoutParams lp = ((ViewGroup) v.getChildAt(0)).getChildAt(0).getLayoutParams();
		DisplayMetrics dm = v.getResources().getDisplayMetrics();
		assertEquals(dm.widthPixels + "x" + dm.heightPixels, lp.width + "x" + lp.height);
	}

	private void vExpect(String... as) throws InterruptedException {
		// Waits for at least as many events as expected, then requires exact equality, so extra or
		// reordered events also fail.
		poll(as[0], () -> ev.size() >= as.length);
		assertEquals(asList(as), ev);
		ev.clear();
	}

	// the newer API requests only on startfetch, with the app id it was given
	@Test
	public void newerApiRequestsOnlyOnStartfetch() throws Exception {
		answer(IMAGE);
		Activity host = run(Activity.class, null).get();
		EvsalinView v = new EvsalinView(host, "app8", 2, this);
		shadowOf(Looper.getMainLooper()).idle();
		// The view builds no loading view until startfetch is called.
		assertEquals("no loading view before startfetch", 0, v.getChildCount());
		v.startfetch();
		poll("ready", () -> ev.contains("ready+"));
		// Exactly one POST was sent, which shows that construction alone did not request.
		assertEquals(1, posts());
		assertTrue(log.toString().contains("admaid=app8&"));
	}

	// a tap opens the click address in EvsalinActivity, which pauses and resumes the app
	@Test
	public void tapOpensClickAddressInBrowser() throws Exception {
		EvsalinView v = vImageAd();
		ev.clear();
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart form a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent i = app.getNextStartedActivity();
		// A second call returns null, so the tap started exactly one activity.
		assertNull("one browser per tap", app.getNextStartedActivity());
		assertEquals(EvsalinActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://adserver.example/sdk/click", i.getStringExtra(EvsalinActivity.EXTRA_URL));
		assertEquals(asList("click", "click+"), ev);
		// Running the browser activity through setup and destroy adds the pause and resume events
		// after the click events.
		run(EvsalinActivity.class, i).destroy();
		assertEquals(asList("click", "click+", "pause", "resume"), ev);
	}
}
