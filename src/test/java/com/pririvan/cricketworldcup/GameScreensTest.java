/*
 * Checks the screens that WorldCupCricket and CricketFever show before play: the promo fetched
 * from a StandInServer, the intro video, the main GL screen and the active time kept in
 * appactivetime.dat. serve writes each answer file under a temporary folder that the server reads
 * and points the JVM's HTTP proxy at it, so requests to the example hosts in URLs are answered
 * from those files. promo launches a screen and blocks until a given button becomes visible.
 * tearDown ends the activity, resets the game's statics and proxy settings, and stops any server.
 */
package com.pririvan.cricketworldcup;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pririvan.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/** The game's screens: promo, intro video, main screen and play time. */
@RunWith(RobolectricTestRunner.class)
public class GameScreensTest {
	/**
	 * Private app file for the saved active time: a marker line, the milliseconds, then a second
	 * marker line.
	 */
	private static final String PLAY_TIME = "appactivetime.dat";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInServer server;
	/**
	 * Kept so a second launch can point the proxy back at the same server after GameKit.end has
	 * cleared the proxy properties.
	 */
	private int port;
	private ActivityController<? extends Activity> c;

	@After
	public void tearDown() {
		GameKit.end(c);
		if (server != null)
			server.stop();
	}

	/**
	 * Arguments come in pairs, a path relative to the server root and then that file's body, so
	 * the count must be even. Each call also sets the phone id and copies the 320 by 50 banner to
	 * getpromo/icon.png so that promo answers can name it as their icon.
	 */
	private void serve(String... pathsAndAnswers) throws Exception {
		GameKit.phone();
		for (int i = 0; i < pathsAndAnswers.length; i += 2) {
			File f = new File(tmp.getRoot(), pathsAndAnswers[i]);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), pathsAndAnswers[i + 1].getBytes(UTF_8));
		}
		File icon = new File(tmp.getRoot(), "getpromo/icon.png");
		icon.getParentFile().mkdirs();
		Files.copy(Paths.get("stubs/server/files/simpleM2M/banner.png"), icon.toPath()); // 320 x 50
		server = new StandInServer(tmp.getRoot());
		port = server.start();
		StandInServer.useAsProxy(port);
	}

	/**
	 * Reads a whole private app file as UTF-8; a missing file makes openFileInput throw.
	 */
	private static String read(Context ctx, String name) throws Exception {
		try (InputStream in = ctx.openFileInput(name)) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	/**
	 * Writes the three-line shape the game reads back, with the fixed first and third lines around
	 * the milliseconds; mode 0 is private mode.
	 */
	private static void writePlayTime(String ms) throws Exception {
		try (FileOutputStream o = RuntimeEnvironment.getApplication().openFileOutput(PLAY_TIME, 0)) {
			o.write(("0xdeadbeef\n" + ms + "\n0xbeefdead\n").getBytes(UTF_8));
		}
	}

	/** Launches the screen and waits for its promo buttons. */
	private <T extends Activity> T promo(Class<T> cls, int buttonId) throws Exception {
		ActivityController<T> ac = Robolectric.buildActivity(cls).setup();
		// c is set before waiting so that tearDown still destroys the activity if the wait times
		// out.
		c = ac;
		T a = ac.get();
		GameKit.waitFor(() -> a.findViewById(buttonId).getVisibility() == View.VISIBLE);
		return a;
	}

	@Test
	public void promoShowsTheServersGameGoOpensItAndSkipStartsTheGame() throws Exception {
		// The promo answer is tilde-separated: id, name, icon URL, description and link, with a
		// trailing separator.
		serve("getpromo/getPromotion.php",
				"7~Cricket Stars~http://promo.example/getpromo/icon.png~Bowl fast~http://promo.example/games/stars~");
		WorldCupCricket a = promo(WorldCupCricket.class, R.id.promo_newgo_button);
		assertEquals("Cricket Stars", ((TextView) a.findViewById(R.id.gamename)).getText().toString());
		assertEquals("Bowl fast", ((TextView) a.findViewById(R.id.gamedesc)).getText().toString());
		BitmapDrawable icon = (BitmapDrawable) ((ImageView) a.findViewById(R.id.gameicon)).getDrawable();
		assertEquals(320, icon.getBitmap().getWidth());
		assertEquals(50, icon.getBitmap().getHeight());
		// The promo id is stored with a newline in lastadidfever.txt.
		assertEquals("7\n", read(a, "lastadidfever.txt"));

		a.findViewById(R.id.promo_newgo_button).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://promo.example/games/stars", i.getDataString());
		// Opening the link does not show the game view yet; only the resume that follows, as on
		// return from the browser, builds it.
		assertNull(a.getDemoGLSurfaceView());
		c.pause().resume(); // back from the browser
		assertNotNull(a.getDemoGLSurfaceView());
		// The first activity is ended here so the second launch starts clean; end also clears the
		// proxy properties, so useAsProxy is called again before that launch.
		GameKit.end(c);

		StandInServer.useAsProxy(port);
		WorldCupCricket b = promo(WorldCupCricket.class, R.id.promo_newskip_button);
		b.findViewById(R.id.promo_newskip_button).performClick();
		assertNotNull(b.getDemoGLSurfaceView());
		// Skip builds the game view in place and starts no other activity.
		assertNull(shadowOf(b).getNextStartedActivity());
	}

	@Test
	public void failedPromoLeadsToTheGameAndActiveTimeIsSavedAndReadBack() throws Exception {
		writePlayTime("1234");
		long t0 = System.currentTimeMillis();
		c = GameKit.startGame();
		WorldCupCricket a = (WorldCupCricket) c.get();
		assertEquals(1234, a.getPrevActiveTime());
		// The saved 1234 ms is read into getPrevActiveTime at start, and after that the file no
		// longer exists.
		assertFalse(a.getFileStreamPath(PLAY_TIME).exists());

		// time spent paused does not count
		c.pause();
		long t1 = System.currentTimeMillis();
		Thread.sleep(300);
		long t2 = System.currentTimeMillis();
		c.resume();
		Thread.sleep(100);
		c.pause().stop().destroy();
		long t3 = System.currentTimeMillis();
		String[] saved = read(a, PLAY_TIME).split("\n");
		assertEquals("0xdeadbeef", saved[0]);
		assertEquals("0xbeefdead", saved[2]);
		long ms = Long.parseLong(saved[1]);
		// The total must cover at least the 100 ms slept while resumed and at most launch-to-pause
		// plus resume-to-destroy (t1 - t0 + t3 - t2), which leaves out the 300 ms spent paused.
		assertTrue(saved[1], ms >= 100 && ms <= t1 - t0 + t3 - t2);

		c = GameKit.startGame();
		// A second launch reads back exactly the value the first one saved.
		assertEquals(ms, ((WorldCupCricket) c.get()).getPrevActiveTime());
	}

	@Test
	public void cricketFeverShowsItsPromoThenTheIntroVideoThenTheGame() throws Exception {
		// The index file's body is the URL of the promo file, which holds a promo answer in the
		// same tilde-separated form.
		serve("adserver/index", "http://promo.example/adserver/promo.txt", "adserver/promo.txt",
				"8~Cricket Fever Pro~http://promo.example/getpromo/icon.png~Chase~http://promo.example/games/pro~");
		writePlayTime("42");
		CricketFever a = promo(CricketFever.class, R.id.promo_skip_button);
		assertEquals(42, a.getPrevActiveTime());
		assertEquals("Cricket Fever Pro", ((TextView) a.findViewById(R.id.gamename)).getText().toString());
		// CricketFever stores its promo id in lastadid.txt, a different file from the one
		// WorldCupCricket uses.
		assertEquals("8\n", read(a, "lastadid.txt"));

		a.findViewById(R.id.promo_skip_button).performClick();
		ShadowVideoView v = shadowOf((VideoView) a.findViewById(R.id.videoview));
		// Skip starts the raw intro resource in the VideoView; calling the completion listener by
		// hand acts as the video ending and leads to the game view.
		assertEquals("android.resource://com.pririvan.cricketworldcup/raw/intro", v.getVideoURIString());
		assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
		v.getOnCompletionListener().onCompletion(null);
		assertNotNull(a.getDemoGLSurfaceView());
	}
}
