package com.pririvan.cricketworldcup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pririvan.standin.StandInServer;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared by the game's tests: the game as the app builds it, its renderer driven as the GL thread would. */
final class GameKit {
	/** A GL10 that names itself "StandInGL" and does nothing else. */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] {GL10.class}, (p, m, a) -> m.getReturnType() == String.class ? "StandInGL" : null);

	/** Idles the main looper until the condition holds, at most 10 s. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue("timed out", cond.getAsBoolean());
	}

	/** The device's phone id, which Robolectric leaves unset. */
	static void phone() {
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("356938035643809");
	}

	/** Points the JVM's proxy at a closed port, so every server call fails. */
	static void noServer() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			StandInServer.useAsProxy(s.getLocalPort());
		}
	}

	/** WorldCupCricket with no server: its failed promo fetch leads to the main screen. */
	static ActivityController<WorldCupCricket> startGame() throws Exception {
		noServer();
		phone();
		ActivityController<WorldCupCricket> c = Robolectric.buildActivity(WorldCupCricket.class).setup();
		waitFor(() -> c.get().getDemoGLSurfaceView() != null);
		return c;
	}

	/** The GL thread's first callbacks; the first frame builds the real framework. */
	static DemoRenderer firstFrame(WorldCupCricket a) {
		DemoRenderer r = a.getDemoGLSurfaceView().getDemoRenderer();
		r.onSurfaceCreated(GL, null);
		r.onSurfaceChanged(GL, 800, 480);
		r.onDrawFrame(GL);
		return r;
	}

	/** Destroys the activity (if still alive) and resets the game's statics. */
	static void end(ActivityController<?> c) {
		if (c != null && !c.get().isDestroyed())
			c.pause().stop().destroy();
		WorldCupCricket.setAndroidFramework(null);
		WorldCupCricket.self = null;
		WorldCupCricket.bResumed = true;
		CricketFever.self = null;
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** The framework with the engine's entry points recorded ("event:w,l" and "loop"). */
	static class Rec extends ICE3DAndroidFramework {
		final List<String> calls = new ArrayList<>();

		Rec(WorldCupCricket a) {
			super(a);
		}

		@Override
		public int nativeHandleEvent(int id, int type, int w, int l) {
			calls.add(type + ":" + w + "," + l);
			return 0;
		}

		@Override
		public int nativeLoop(int id, long time) {
			calls.add("loop");
			return 0;
		}

		@Override
		public void PauseAllSounds() {
			calls.add("pauseSounds");
			super.PauseAllSounds();
		}

		@Override
		public void ResumeAllSounds() {
			calls.add("resumeSounds");
			super.ResumeAllSounds();
		}

		/** Returns the calls so far and forgets them. */
		List<String> take() {
			List<String> l = new ArrayList<>(calls);
			calls.clear();
			return l;
		}
	}
}
