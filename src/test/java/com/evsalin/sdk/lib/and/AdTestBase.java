package com.evsalin.sdk.lib.and;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.pririvan.standin.StandInServer;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared by the ad tests: the stand-in ad server (its printed request lines are kept in log), this
 * class as the listener recording every event ("+" marks the form with the view), polling, and
 * cleanup of the SDK's statics and refresh timers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase implements EvsalinViewCallback {
	protected static final String IMAGE = "{\"render_type\":\"image\",\"banner_url\":\"http://adserver.example/sdk/banner.png\",\"click_url\":\"http://adserver.example/sdk/click\"}";
	protected static final String NA = "{\"render_type\":\"na\"}";
	/**
	 * Sentinel compared by reference in vServe, so only this constant, not an equal string built
	 * elsewhere, takes the network away.
	 */
	protected static final String OFF = "offline";
	/**
	 * The real stdout, kept so the tee below can wrap it and tearDownServer can put it back.
	 */
	private static final PrintStream OUT = System.out;

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * These containers are thread-safe because the waits below sleep while other threads may
	 * append to them.
	 */
	protected final StringBuffer log = new StringBuffer();
	protected final List<String> ev = Collections.synchronizedList(new ArrayList<String>());
	protected final Set<EvsalinView> views = ConcurrentHashMap.newKeySet();
	private final List<Activity> acts = new ArrayList<Activity>();
	private StandInServer server;
	private NetworkInfo net;

	@Before
	public void setUpServer() throws IOException {
		// Each byte goes to the real stream and is also appended as one char, so only single-byte
		// text such as the request lines reads back intact; autoflush is on.
		System.setOut(new PrintStream(new FilterOutputStream(OUT) {
			@Override
			public void write(int b) throws IOException {
				super.write(b);
				log.append((char) b);
			}
		}, true));
		// The banner lands at sdk/banner.png under the served root, the path IMAGE points at.
		Files.copy(Paths.get("stubs/server/files/sdk/banner.png"), new File(tmp.newFolder("sdk"), "banner.png").toPath());
		server = new StandInServer(tmp.getRoot());
		// start returns the listening port, which useAsProxy takes, as the bare port in the later
		// test shows.
		StandInServer.useAsProxy(server.start());
		// Resets the statics so a test never inherits settings a failed earlier test left behind.
		vReset();
	}

	@After
	public void tearDownServer() {
		// Runs before the server stops and the statics are reset, so no still-attached ad keeps
		// refreshing into the next test.
		for (Activity a : acts) vDestroyAds(a.getWindow().getDecorView());
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.setOut(OUT);
		vReset();
	}

	/**
	 * Restores every SDK static a test may change to the defaults the tests assume, including the
	 * listener, which is set back to null.
	 */
	private static void vReset() {
		EvsalinView.setEvsalinViewCallbackListener(null);
		EvsalinView.setAppID("");
		EvsalinView.setAdType(2);
		EvsalinView.setAdDelay(0);
		EvsalinView.setTimeout(15);
		EvsalinView.setGender("");
		EvsalinView.vSetParID("");
		EvsalinView.iAdInternalTimeout = 10;
	}

	// stops the 45 s refresh timers of views still attached
	private static void vDestroyAds(View v) {
		// Depth-first walk that stops at an ad view and does not search inside it.
		if (v instanceof EvsalinView) ((EvsalinView) v).destroy();
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) vDestroyAds(((ViewGroup) v).getChildAt(i));
	}

	/** The ad server's answer; null removes it (404). */
	protected void answer(String sJson) throws IOException {
		// The server answers sdk/getad.php from this file; Files.write replaces an earlier answer,
		// and deleting the file makes the next request a 404.
		File f = new File(tmp.getRoot(), "sdk/getad.php");
		if (sJson == null) f.delete();
		else Files.write(f.toPath(), sJson.getBytes("UTF-8"));
	}

	/** Answers the ad server's address with s, or for OFF takes the active network away. */
	protected void vServe(String s) throws IOException {
		// Reference comparison: any other string, even "offline" built elsewhere, is written as
		// the answer.
		if (s != OFF) answer(s);
		else vNetwork(false);
	}

	/**
	 * vNetwork(false) saves the active network before removing it, and vNetwork(true) restores the
	 * saved one; calling true with no earlier false restores null, so the network stays down.
	 */
	protected void vNetwork(boolean bOn) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!bOn) net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(bOn ? net : null);
	}

	/**
	 * Splitting with limit -1 keeps trailing empty pieces, so the piece count is always the match
	 * count plus one; for example, a log "aPOST…bPOST…" splits into 3 pieces, giving 2 posts.
	 */
	protected int posts() {
		return log.toString().split("POST http://adserver.example/sdk/getad.php", -1).length - 1;
	}

	/**
	 * setup runs the activity through create, start and resume; recording it lets tearDownServer
	 * destroy the ads inside its window.
	 */
	protected <T extends Activity> ActivityController<T> run(Class<T> c, Intent i) {
		ActivityController<T> ac = Robolectric.buildActivity(c, i).setup();
		acts.add(ac.get());
		return ac;
	}

	/** Runs the main looper until cond holds, for up to 10 s. */
	protected static void poll(String sWhat, BooleanSupplier cond) throws InterruptedException {
		// 400 rounds of a looper idle plus a 25 ms sleep give about 10 s; the final check after
		// the loop fails with sWhat as the message.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			Thread.sleep(25);
		}
		assertTrue(sWhat, cond.getAsBoolean());
	}

	/** The class name of the next activity started, waiting for it. */
	protected static String started() throws InterruptedException {
		// A one-element array carries the intent out of the lambda; getNextStartedActivity
		// consumes each intent, so repeated calls return later starts.
		Intent[] i = new Intent[1];
		poll("an activity started", () -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return i[0].getComponent().getClassName();
	}

	/**
	 * Plain-form callbacks record only a tag; onAdmAdLoaded's tag includes its boolean, e.g.
	 * "loaded true".
	 */
	public void onAdmCompleted() { ev.add("done"); }
	public void onAdmAdLoaded(boolean b, EvsalinView v) { ev.add("loaded " + b); }
	public void onAdmException(Exception e) { ev.add("exc"); }
	public void onAdmIllegalHttpStatusCode(int i, String s) { ev.add("http " + i); }
	public void onAdmErrorNoNetwork() { ev.add("nonet"); }
	public void onAdmAdClicked() { ev.add("click"); }
	public void onAdmApplicationPause() { ev.add("pause"); }
	public void onAdmApplicationResume() { ev.add("resume"); }
	/**
	 * Per-view forms add "+" to the tag and add the view to the set, so a test can check that one
	 * view sent all of its events.
	 */
	public void onAdmCompleted(EvsalinView v) { views.add(v); ev.add("done+"); }
	public void onAdmAdLoaded(EvsalinView v, boolean b) { views.add(v); ev.add("loaded+ " + b); }
	public void onAdmAdReady(EvsalinView v) { views.add(v); ev.add("ready+"); }
	public void onAdmException(EvsalinView v, Exception e) { views.add(v); ev.add("exc+"); }
	public void onAdmIllegalHttpStatusCode(EvsalinView v, int i, String s) { views.add(v); ev.add("http+ " + i); }
	public void onAdmAdClicked(EvsalinView v) { views.add(v); ev.add("click+"); }
	public void onAdmErrorNoNetwork(EvsalinView v) { views.add(v); ev.add("nonet+"); }
	public void onAdmNoAd(EvsalinView v) { views.add(v); ev.add("noad+"); }
}
