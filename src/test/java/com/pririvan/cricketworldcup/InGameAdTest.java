/*
 * Tests WorldCupCricket's in-game ads against a StandInServer whose root is a temporary folder:
 * InnerActiveAdClient's fetch reports, the full ad page that the engine asks for through
 * enableADScreen, the small in-game banner, and the engine's calls to open links and finish. start
 * launches the game and waits for the ad client's first fetch, and framework draws one frame so
 * the engine framework exists. onGl then runs engine calls on a separate thread, as the GL thread
 * would, and idles the main looper so that the UI changes they post can be asserted. The static
 * isFlurryAd and the proxy properties are reset around every test.
 */
package com.pririvan.cricketworldcup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.pririvan.standin.StandInServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The in-game ads (InnerActiveAdClient, the ad page, Flurry choice) and the engine's activity calls. */
@RunWith(RobolectricTestRunner.class)
public class InGameAdTest {
	/**
	 * The click target named in the ad XML; both the go button and the in-game banner open it.
	 */
	static final String CLICK = "http://inneractive.example/simpleM2M/click";
	/**
	 * A minimal ad answer with an image and a click element; its banner URL maps to the file that
	 * serveAd copies into the server root.
	 */
	static final String AD = "<ad><image>http://inneractive.example/simpleM2M/banner.png</image><click>"
			+ CLICK + "</click></ad>";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	StandInServer server;
	ActivityController<WorldCupCricket> ctl;
	WorldCupCricket a;

	@Before
	public void setUp() throws Exception {
		WorldCupCricket.isFlurryAd = false;
		server = new StandInServer(tmp.getRoot());
		// The server takes an ephemeral port and the JVM proxy points at it, so the example ad
		// hosts resolve to files under tmp.
		StandInServer.useAsProxy(server.start());
	}

	@After
	public void tearDown() {
		// Only a test that called start has an activity to destroy.
		if (ctl != null)
			ctl.pause().stop().destroy();
		WorldCupCricket.setAndroidFramework(null);
		WorldCupCricket.isFlurryAd = false;
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	void serve(String path, String body) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), body.getBytes("UTF-8"));
	}

	/**
	 * Writes the ad answer at the client's request path and copies the banner beside it, replacing
	 * any earlier copy so repeated calls do not fail.
	 */
	void serveAd(String xml) throws Exception {
		serve("simpleM2M/clientRequestAd", xml);
		Files.copy(Paths.get("stubs/server/files/simpleM2M/banner.png"),
				new File(tmp.getRoot(), "simpleM2M/banner.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void until(BooleanSupplier b) throws Exception {
		// Polls for up to 10 s, idling the main looper on each turn so posted callbacks run; on
		// timeout the assertion fails instead of returning.
		long end = System.currentTimeMillis() + 10000;
		while (!b.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
	}

	// Launches the game: no promo file (404) leads to loadMainLayout, whose client's first fetch is awaited
	void start() throws Exception {
		ctl = Robolectric.buildActivity(WorldCupCricket.class).setup();
		a = ctl.get();
		until(() -> a.getAdClient() != null);
		// A null thread means no fetch is running; join gives up without error after 10 s.
		Thread t = a.getAdClient().mFetchThread;
		if (t != null)
			t.join(10000);
		idle();
	}

	// The engine's first frame builds the framework
	ICE3DAndroidFramework framework() {
		// Answers glGetString with a fixed name and null to every other call, which is enough for
		// the renderer's first frame.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(p, m, x) -> m.getName().equals("glGetString") ? "stand-in" : null);
		DemoRenderer r = a.getDemoGLSurfaceView().getDemoRenderer();
		// onSurfaceChanged gives the frame its size before onDrawFrame; onSurfaceCreated is not
		// called here.
		r.onSurfaceChanged(gl, 800, 480);
		r.onDrawFrame(gl);
		assertNotNull(WorldCupCricket.getAndroidFramework());
		return WorldCupCricket.getAndroidFramework();
	}

	// The engine calls from its GL thread
	static void onGl(Runnable r) throws Exception {
		Thread t = new Thread(r);
		t.start();
		// The join waits at most 10 s, and the idle that follows runs whatever the call posted to
		// the main thread.
		t.join(10000);
		idle();
	}

	List<Integer> fetchCodes() throws Exception {
		List<Integer> codes = new CopyOnWriteArrayList<>();
		// A fresh client rather than the activity's, so its listener sees one fetch from its first
		// report on; 9 closes every sequence these tests expect, so the wait stops there.
		InnerActiveAdClient c = new InnerActiveAdClient(a);
		c.init("app", "dist", 10, (code, data) -> codes.add(code));
		c.fetchNewAd();
		until(() -> codes.contains(9));
		return codes;
	}

	int vis(int id) {
		return a.findViewById(id).getVisibility();
	}

	void assertOpened(String url) {
		// Takes the next started activity, so each opened link can be checked only once.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(url, i.getDataString());
	}

	@Test
	public void goodAdReportsEachStep() throws Exception {
		serveAd(AD);
		start();
		// A served ad with a loadable banner yields 0, 1, 3, 4, 6, 9.
		assertEquals(Arrays.asList(0, 1, 3, 4, 6, 9), fetchCodes());
	}

	@Test
	public void badXmlAndNoServerAreReported() throws Exception {
		serveAd("no xml <");
		start();
		// Unparseable XML yields 0, 1, 2, 9.
		assertEquals(Arrays.asList(0, 1, 2, 9), fetchCodes());
		server.stop();
		// With the server stopped the request itself fails, yielding 0, 7, 9.
		assertEquals(Arrays.asList(0, 7, 9), fetchCodes());
	}

	@Test
	public void adScreenFetchesThenShowsPageGoAndSkip() throws Exception {
		start();
		ICE3DAndroidFramework fw = framework();
		InnerActiveAdClient c = a.getAdClient();
		// The first fetch found no ad file, so no ad is ready; the ad is served only afterwards.
		assertFalse(c.isNewAdAvailable());
		serveAd(AD);
		onGl(fw::enableADScreen);
		// With no ad ready, enableADScreen leaves the loop running and shows neither the page nor
		// the go button.
		assertFalse(fw.isLoopPaused());
		assertNotEquals(View.VISIBLE, vis(R.id.iadImage));
		assertNotEquals(View.VISIBLE, vis(R.id.go_button));
		until(c::isNewAdAvailable);

		onGl(fw::enableADScreen);
		// With an ad ready, the engine's loop pauses and the ad page covers the GL view, which is
		// made INVISIBLE rather than GONE.
		assertTrue(fw.isLoopPaused());
		ImageView page = a.findViewById(R.id.iadImage);
		assertEquals(View.VISIBLE, page.getVisibility());
		// The page shows the very bitmap the client holds.
		assertSame(c.getAdImage(), ((BitmapDrawable) page.getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, vis(R.id.go_button));
		assertEquals(View.VISIBLE, vis(R.id.skip_button));
		assertEquals(View.INVISIBLE, vis(R.id.cricketfeverglview));

		// Go opens the click link, closes the page and shows the game again; the client then has
		// an ad ready once more, which the next page needs.
		a.findViewById(R.id.go_button).performClick();
		assertOpened(CLICK);
		assertNotEquals(View.VISIBLE, vis(R.id.iadImage));
		assertEquals(View.VISIBLE, vis(R.id.cricketfeverglview));
		until(c::isNewAdAvailable);

		onGl(fw::enableADScreen);
		// Skip closes the page without opening anything and restarts the loop.
		a.findViewById(R.id.skip_button).performClick();
		assertFalse(fw.isLoopPaused());
		assertNotEquals(View.VISIBLE, vis(R.id.iadImage));
		assertNotEquals(View.VISIBLE, vis(R.id.skip_button));
		assertEquals(View.VISIBLE, vis(R.id.cricketfeverglview));
	}

	@Test
	public void flurryAnswerWithoutFlurryAdResumesLoop() throws Exception {
		// With this answer in place isFlurryAd becomes true, and enableADScreen then unpauses the
		// loop and shows no go button.
		serve("ads/get_ads.php", "2");
		serveAd(AD);
		start();
		until(() -> WorldCupCricket.isFlurryAd);
		ICE3DAndroidFramework fw = framework();
		fw.pauseLoop(true);
		onGl(fw::enableADScreen);
		assertFalse(fw.isLoopPaused());
		assertNotEquals(View.VISIBLE, vis(R.id.go_button));
	}

	@Test
	public void engineShowsAndHidesAdOpensLinksAndCompletes() throws Exception {
		serveAd(AD);
		start();
		ICE3DAndroidFramework fw = framework();
		ImageView ad = a.findViewById(R.id.ingameadimage);
		// showIngameAD fills the banner view with the client's current ad bitmap.
		onGl(fw::showIngameAD);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertSame(a.getAdClient().getAdImage(), ((BitmapDrawable) ad.getDrawable()).getBitmap());
		fw.pauseLoop(true);
		// A banner click opens the link, hides the banner and unpauses the loop that was paused
		// just before.
		ad.performClick();
		assertOpened(CLICK);
		assertFalse(fw.isLoopPaused());
		assertNotEquals(View.VISIBLE, ad.getVisibility());
		onGl(fw::showIngameAD);
		// hideIngameAD leaves the banner INVISIBLE, so it keeps its space in the layout.
		onGl(fw::hideIngameAD);
		assertEquals(View.INVISIBLE, ad.getVisibility());

		onGl(() -> fw.openLinkInBrowser("http://promo.example/game"));
		// Opening a link from the engine pauses the loop as well as starting the VIEW intent.
		assertTrue(fw.isLoopPaused());
		assertOpened("http://promo.example/game");
		fw.pauseLoop(false);
		// notifyCompletion finishes the activity and leaves the loop paused, even though it was
		// unpaused just before.
		onGl(fw::notifyCompletion);
		assertTrue(a.isFinishing());
		assertTrue(fw.isLoopPaused());
	}
}
