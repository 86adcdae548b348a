/*
 * Drives WorldCupCricket under Robolectric and checks what its renderer, GL view and activity pass
 * to the engine framework. Most tests install GameKit.Rec as the framework through recorder(), so
 * each engine call lands as a string in a list that take() returns and clears. The tests then call
 * the renderer's onDrawFrame by hand, acting as the GL thread, and compare what one frame
 * delivered. The field c holds the activity each test starts, and tearDown hands it to
 * GameKit.end, which destroys it and resets the game's statics so one test's engine does not reach
 * the next.
 */
package com.pririvan.cricketworldcup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * What reaches the engine from the game's renderer, views and activity.
 * Recorded calls read "event:w,l" with the engine's codes: 0 down, 1 up, 2 drag, 3 hover,
 * 4 key down, 5 key up, 8 resume, 10 size, 13 back key.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineBridgeTest {
	/**
	 * Set by each test through GameKit.startGame, directly or through recorder(); it stays null if
	 * a test fails before starting, and GameKit.end accepts that.
	 */
	private ActivityController<WorldCupCricket> c;

	@After
	public void tearDown() {
		GameKit.end(c);
	}

	/**
	 * Builds a single-pointer event with zero down and event times and no meta state; the tests
	 * expect x and y to reach the engine unchanged, so (5, 6) shows up as "0:5,6".
	 */
	private static MotionEvent touch(int action, int x, int y) {
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	/**
	 * Rec takes the activity in its constructor, so the game must be started first; frames drawn
	 * after this report to the recorder rather than to a framework of their own.
	 */
	private GameKit.Rec recorder() throws Exception {
		c = GameKit.startGame();
		GameKit.Rec f = new GameKit.Rec(c.get());
		WorldCupCricket.setAndroidFramework(f);
		return f;
	}

	@Test
	public void firstFrameBuildsTheEngineAndLaterFramesTick() throws Exception {
		c = GameKit.startGame();
		IGGLSurfaceView v = c.get().getDemoGLSurfaceView();
		DemoRenderer r = v.getDemoRenderer();
		assertTrue(r.getRenderThread().isAlive());
		// firstFrame runs onSurfaceCreated, onSurfaceChanged at 800 by 480 and one onDrawFrame,
		// and only after that does the static framework exist.
		GameKit.firstFrame(c.get());
		ICE3DAndroidFramework af = WorldCupCricket.getAndroidFramework();
		assertNotNull(af);
		assertEquals("cricket.dat", af.getIce3DDefaultResourceLoader().getName());
		// The vendor name comes from GameKit.GL, whose every String-returning call answers
		// StandInGL.
		assertEquals("StandInGL", r.getGLVendorName());

		// a touch queued now is handed to the engine by the next frame's tick
		v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 6));
		assertFalse(logged("dispatching down event"));
		r.onDrawFrame(GameKit.GL);
		assertTrue(logged("dispatching down event"));
		assertSame(af, WorldCupCricket.getAndroidFramework());

		// Destroying the activity clears the static framework and stops the render thread.
		c.pause().stop().destroy();
		assertNull(WorldCupCricket.getAndroidFramework());
		assertFalse(r.getRenderThread().isAlive());
	}

	/**
	 * Matches whole messages only, among those that ShadowLog has captured under the ICE3D-d tag
	 * so far.
	 */
	private static boolean logged(String msg) {
		return ShadowLog.getLogsForTag("ICE3D-d").stream().anyMatch(l -> msg.equals(l.msg));
	}

	@Test
	public void eachFrameSendsSizeOneClickAndTickWhileDragsAndHoversGoAtOnce() throws Exception {
		GameKit.Rec f = recorder();
		IGGLSurfaceView v = c.get().getDemoGLSurfaceView();
		DemoRenderer r = v.getDemoRenderer();
		// Code 10 carries the view's measured width and height, and the test expects it at the
		// start of every frame.
		String size = "10:" + v.getMeasuredWidth() + "," + v.getMeasuredHeight();

		// Before any press a move goes out at once as a hover (3); after the press moves go out at
		// once as drags (2), and the second move to the same point 7,8 is dropped as a repeat.
		v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 2));
		v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 6));
		v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 7, 8));
		v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 7, 8));
		v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 9, 8));
		v.onTouchEvent(touch(MotionEvent.ACTION_UP, 9, 8));
		// Key A is not sent at once; it waits in the click queue and later arrives with the down
		// code 0 and the key code as w.
		v.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(List.of("3:1,2", "2:7,8", "2:9,8"), f.take());

		// Each frame drains exactly one queued click: first the press at 5,6, then the release at
		// 9,8, then the key, and on the fourth frame the queue is empty so only the size and the
		// tick remain.
		r.onDrawFrame(GameKit.GL);
		assertEquals(List.of(size, "0:5,6", "loop"), f.take());
		r.onDrawFrame(GameKit.GL);
		assertEquals(List.of(size, "1:9,8", "loop"), f.take());
		r.onDrawFrame(GameKit.GL);
		assertEquals(List.of(size, "0:" + KeyEvent.KEYCODE_A + ",0", "loop"), f.take());
		r.onDrawFrame(GameKit.GL);
		assertEquals(List.of(size, "loop"), f.take());

		// after a release the first drag is sent even where the last one was
		v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 9, 8));
		v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 9, 8));
		// Only the drag shows here because the press went into the click queue, which waits for
		// the next frame.
		assertEquals(List.of("2:9,8"), f.take());
	}

	@Test
	public void fullClickQueueDropsTheNewestAndPausedLoopSendsNothing() throws Exception {
		GameKit.Rec f = recorder();
		DemoRenderer r = c.get().getDemoGLSurfaceView().getDemoRenderer();
		// Fifty-one downs are queued straight through the framework; the queue holds fifty, so the
		// one with w 50 is dropped.
		for (int i = 0; i < 51; i++)
			f.handleNativeFrameworkEvent(ICE3DEvents.MOUSE_DOWN_EVENT, i, 0);
		// While the loop is paused a frame sends nothing at all, not even the size or the tick.
		f.pauseLoop(true);
		r.onDrawFrame(GameKit.GL);
		assertEquals(List.of(), f.take());

		f.pauseLoop(false);
		List<String> downs = new ArrayList<>();
		// Fifty-one frames are more than enough to drain fifty clicks at one per frame; the filter
		// keeps only downs, since each frame also sends the size and the tick.
		for (int i = 0; i < 51; i++) {
			r.onDrawFrame(GameKit.GL);
			f.take().stream().filter(s -> s.startsWith("0:")).forEach(downs::add);
		}
		assertEquals(50, downs.size());
		// The survivors run from 0 to 49 in order, so the queue is first in, first out, and
		// overflow discards the newest rather than the oldest.
		assertEquals("0:0,0", downs.get(0));
		assertEquals("0:49,0", downs.get(49));
	}

	@Test
	public void backKeyPauseResumeAndRotationReachTheEngine() throws Exception {
		GameKit.Rec f = recorder();
		WorldCupCricket a = c.get();
		// The back key is consumed on both down and up and reaches the engine as key down 4 and
		// key up 5 with the engine's back code 13; the menu key is declined and sends nothing.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertEquals(List.of("4:13,0", "5:13,0"), f.take());

		// Pausing only pauses the sounds and clears the static bResumed flag.
		c.pause();
		assertEquals(List.of("pauseSounds"), f.take());
		assertFalse(WorldCupCricket.bResumed);
		// The loop is paused by hand before resuming to show that resume both unpauses it and
		// sends event 8 after restarting the sounds.
		f.pauseLoop(true);
		c.resume();
		assertEquals(List.of("resumeSounds", "8:0,0"), f.take());
		assertFalse(f.isLoopPaused());
		assertTrue(WorldCupCricket.bResumed);

		// A request for portrait plus a portrait configuration keeps the same activity instance,
		// and the requested orientation reads landscape afterwards.
		a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Configuration cfg = new Configuration(a.getResources().getConfiguration());
		cfg.orientation = Configuration.ORIENTATION_PORTRAIT;
		c.configurationChange(cfg);
		assertSame(a, c.get());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
	}

	@Test
	public void registerAppPostsTheDeviceFormToTheGivenAddress() throws Exception {
		// The local HttpServer on an ephemeral port keeps the request body for /register and
		// answers 200 with no body (length -1).
		AtomicReference<String> body = new AtomicReference<>();
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/register", ex -> {
			body.set(new String(ex.getRequestBody().readAllBytes()));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		s.start();
		try {
			c = GameKit.startGame();
			GameKit.firstFrame(c.get());
			// Called on the framework that the first frame builds, with null as the second
			// argument.
			WorldCupCricket.getAndroidFramework().registerApp(
					"http://127.0.0.1:" + s.getAddress().getPort() + "/register", null);
		} finally {
			// The body is read only after the server stops, so the test relies on registerApp
			// having finished its request before it returns.
			s.stop(0);
		}
		String b = body.get();
		assertNotNull(b);
		// Checked as substrings of the form body: the device id is the one GameKit.phone sets, the
		// vendor comes from GameKit.GL, and play time is 0 for this fresh start.
		for (String field : new String[] {"platform=android", "appname=com.pririvan.cricketworldcup",
				"appvercode=1", "deviceid=356938035643809", "glvendor=StandInGL", "playtime=0"})
			assertTrue(b, b.contains(field));
	}
}
