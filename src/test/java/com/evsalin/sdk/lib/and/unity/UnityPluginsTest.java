package com.evsalin.sdk.lib.and.unity;

import static android.widget.RelativeLayout.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evsalin.sdk.lib.and.EvsalinView;
import com.pririvan.standin.StandInServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

/** The plug-ins as Unity calls them, on MainActivity as Unity's current activity. */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private StandInServer server;
	private File ad;
	private MainActivity act;

	@Before
	public void setUp() throws Exception {
		File sdk = tmp.newFolder("sdk");
		for (String s : new String[] {"getad.php", "banner.png"})
			Files.copy(new File("stubs/server/files/sdk/" + s).toPath(), new File(sdk, s).toPath());
		ad = new File(sdk, "getad.php");
		server = new StandInServer(tmp.getRoot());
		StandInServer.useAsProxy(server.start());
		// A zero ad delay makes each request go out at once; tearDown sets it again for the next
		// test.
		EvsalinView.setAdDelay(0);
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Gives the plug-ins MainActivity as Unity's current activity.
		UnityPlayer.currentActivity = act;
	}

	@After
	public void tearDown() {
		// Clears the static listener, so the next test starts without one.
		EvsalinView.removeEvsalinViewCallbackListener();
		EvsalinView.setAdDelay(0);
		server.stop();
	}

	/** Messages sent to Unity's EvsalinAndroidManager with this method name. */
	private static int sent(String m) {
		// Lines are matched exactly, so, for example, onAdmAdLoadedInterstitial1 does not count
		// toward onAdmAdLoadedInterstitial.
		int n = 0;
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("EVSALIN_UNITY"))
			if (i.msg.equals("UnitySendMessage:EvsalinAndroidManager:" + m + ":")) n++;
		return n;
	}

	private static void await(BooleanSupplier c) throws InterruptedException {
		// Up to 1000 rounds of 20 ms give about 20 s, long enough for the retry test, which waits
		// at least 9 s.
		for (int i = 0; i < 1000 && !c.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(c.getAsBoolean());
	}

	/** Unity's calls come from the game's thread: the UI thread runs what they post afterwards. */
	private static void fromGame(Runnable calls) throws InterruptedException {
		// Joining before idling queues everything the calls posted, and the looper then runs it in
		// order.
		Thread t = new Thread(calls);
		t.start();
		t.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The ad views on screen, in window order. */
	private List<EvsalinView> views() {
		List<EvsalinView> l = new ArrayList<>();
		collect(act.getWindow().getDecorView(), l);
		return l;
	}

	private static void collect(View v, List<EvsalinView> l) {
		if (v instanceof EvsalinView) l.add((EvsalinView) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), l);
	}

	private boolean shown(int n) {
		List<EvsalinView> l = views();
		// True only for exactly n ad views that are all visible on screen.
		return l.size() == n && l.stream().allMatch(View::isShown);
	}

	/** The banner's frame carries exactly these rules. */
	private static void assertAligned(EvsalinView v, int... rules) {
		// The rules sit on the layout params of the banner's parent frame; counting the non-zero
		// rules rejects any rule beyond those expected.
		int[] r = ((LayoutParams) ((View) v.getParent()).getLayoutParams()).getRules();
		int n = 0;
		for (int x : r) if (x != 0) n++;
		assertEquals(rules.length, n);
		for (int x : rules) assertEquals(TRUE, r[x]);
	}

	@Test
	public void pluginBannersShownAtAlignmentHiddenDestroyedAndShownAgain() throws Exception {
		EvsalinUnityPlugin p = EvsalinUnityPlugin.instance();
		// The alignments asserted next show that position 5 gives bottom-centre and 2 gives
		// top-right; later, 0 gives top-left, 4 bottom-left and 3 centred.
		p.showBannerAd("a1", 5);
		p.showBannerAd1("a2", 2);
		await(() -> shown(2));
		EvsalinView b1 = views().get(0), b2 = views().get(1);
		assertAligned(b1, ALIGN_PARENT_BOTTOM, CENTER_HORIZONTAL);
		assertAligned(b2, ALIGN_PARENT_TOP, ALIGN_PARENT_RIGHT);
		// Hiding the first slot leaves the second banner visible.
		p.hideBannerAd(true);
		assertFalse(b1.isShown());
		assertTrue(b2.isShown());
		p.hideBannerAd(false);
		assertTrue(b1.isShown());
		p.destroyBannerAd();
		assertNull(b1.getParent());
		// The new first-slot banner is a different view, and it comes after the second slot's
		// banner in window order.
		p.showBannerAd("a1", 0);
		await(() -> shown(2));
		assertNotSame(b1, views().get(1));
		assertAligned(views().get(1), ALIGN_PARENT_TOP, ALIGN_PARENT_LEFT);
		// a hide queued behind a destroy finds the slot empty
		fromGame(() -> {
			p.destroyBannerAd();
			p.hideBannerAd(true);
			p.destroyBannerAd1();
			p.hideBannerAd1(false);
		});
		assertTrue(views().isEmpty());
	}

	@Test
	public void pluginInterstitialsShownOnlyOnceReadyAndRefetchedAfterCompletion() throws Exception {
		EvsalinUnityPlugin p = EvsalinUnityPlugin.instance();
		p.requestInterstitalAd1("a");
		p.requestInterstitalAd2("a");
		p.requestInterstitalAd3("a");
		p.requestInterstitalAd4("a");
		// Showing before the ad is ready adds no view.
		p.showInterstitalAd1();
		assertTrue(views().isEmpty());
		// One ready message arrives for each of the four slots, each with one loaded message of
		// its own number.
		await(() -> sent("onAdmAdReadyInterstitial") == 4);
		Runnable[] show = {p::showInterstitalAd1, p::showInterstitalAd2, p::showInterstitalAd3, p::showInterstitalAd4};
		for (int n = 1; n <= 4; n++) {
			assertEquals(1, sent("onAdmAdLoadedInterstitial" + n));
			show[n - 1].run();
			// Each show adds exactly one more visible view.
			assertTrue(shown(n));
		}
		// Skip closes the first one: Unity is told and the slot fetches the next ad, shown once ready
		views().get(0).vCloseView();
		assertEquals(1, sent("onAdmErrorNoNetworkInterstitial"));
		p.showInterstitalAd1();
		assertTrue(shown(3));
		await(() -> sent("onAdmAdReadyInterstitial") == 5);
		assertEquals(2, sent("onAdmAdLoadedInterstitial1"));
		p.showInterstitalAd1();
		assertTrue(shown(4));
	}

	@Test
	public void pluginInterstitialRetriedAfterRetryTimeoutOnFailure() throws Exception {
		// The answer is saved, then deleted so that the first request fails; writing it back after
		// the failure report lets the retry succeed.
		byte[] answer = Files.readAllBytes(ad.toPath());
		ad.delete();
		EvsalinUnityPlugin.instance().requestInterstitalAd2("a");
		await(() -> sent("onAdmErrorNoNetworkInterstitial") == 1);
		long t = System.currentTimeMillis();
		Files.write(ad.toPath(), answer);
		await(() -> sent("onAdmAdReadyInterstitial") == 1);
		// At least 9 s pass between the restored answer and the ready message, because the retry
		// waits out its timeout rather than reacting to the file.
		assertTrue(System.currentTimeMillis() - t >= 9000);
		assertEquals(1, sent("onAdmAdLoadedInterstitial2"));
	}

	@Test
	public void pluginoBannerAndInterstitial() throws Exception {
		EvsalinUnityPlugino p = EvsalinUnityPlugino.instance();
		// Position 4 puts the banner at bottom-left.
		p.showBannerAd("a", 4);
		await(() -> shown(1));
		EvsalinView b = views().get(0);
		assertAligned(b, ALIGN_PARENT_BOTTOM, ALIGN_PARENT_LEFT);
		assertEquals(1, sent("onAdmAdLoadedBanner"));
		assertEquals(1, sent("onAdmAdReadyBanner"));
		p.hideBannerAd(true);
		assertFalse(b.isShown());
		fromGame(() -> {
			p.destroyBannerAd();
			p.hideBannerAd(false);
		});
		assertTrue(views().isEmpty());
		p.showBannerAd("a", 3);
		await(() -> shown(1));
		assertAligned(views().get(0), CENTER_HORIZONTAL, CENTER_VERTICAL);
		p.destroyBannerAd();

		// requested again while the first still fetches: the first one's events reach nothing
		p.requestInterstitalAd("a");
		p.requestInterstitalAd("a");
		p.showInterstitalAd();
		assertTrue(views().isEmpty());
		await(() -> sent("onAdmAdReadyInterstitial") == 1);
		// Waiting until no request thread remains, then idling, makes any late message from the
		// first request visible to the counts below; the banner count is 2 from the two banners
		// shown earlier.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("EvsalinRequestThread")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, sent("onAdmAdLoadedInterstitial"));
		assertEquals(2, sent("onAdmAdLoadedBanner"));
		p.showInterstitalAd();
		assertTrue(shown(1));
		// Closing the interstitial sends one message under the name asserted next and fetches
		// again, which leads to the second ready message.
		views().get(0).vCloseView();
		assertEquals(1, sent("onAdmExceptionInterstitial"));
		await(() -> sent("onAdmAdReadyInterstitial") == 2);
	}

	@Test
	public void pluginoBannerFailureReportedAndSilentOnceDestroyed() throws Exception {
		ad.delete();
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		// Failures on background threads are collected instead of crashing; the finally block
		// restores the previous handler even if an await fails.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			EvsalinUnityPlugino.instance().showBannerAd("a", 0);
			await(() -> sent("onAdmExceptionBanner") == 1);
			// destroy wakes the pending retry, whose failure then comes back with no banner
			EvsalinUnityPlugino.instance().destroyBannerAd();
			// By the time no request thread remains, the woken retry has finished, so any crash it
			// caused is in the list.
			await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("EvsalinRequestThread")));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(h);
		}
		assertTrue(crashes.toString(), crashes.isEmpty());
	}

	@Test
	public void mainActivityOpensWithItsLayoutAndMenu() {
		assertTrue(((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0) instanceof RelativeLayout);
		// the menu the window would hand over; the activity fills it without the framework's own
		Menu m = new RoboMenu(act);
		assertTrue(act.onCreateOptionsMenu(m));
		// The settings item's title is the test_text string resource.
		assertEquals(act.getString(R.string.test_text), m.findItem(R.id.action_settings).getTitle().toString());
	}
}
