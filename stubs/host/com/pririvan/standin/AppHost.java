package com.pririvan.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Stand-in for the device that runs the app, under Robolectric: it starts the launcher activity
 * (or the one -Dapp.activity names) with the stand-in server up and the proxy set, runs the main
 * looper a few seconds at a time, starts each activity the app starts, drives the GL surface's
 * renderer with a plain GL10 (Robolectric draws no GL), plays every media source (a few seconds
 * long) and creates the surface of each SurfaceView that shows, taps the views -Dapp.taps names
 * in order (id name or text, comma-separated) and prints each screen it reaches.
 *
 *   mvn -q test -Dtest=AppHost -Dapp.taps="Skip Ad >>,promo_newskip_button"
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	static final String PKG = "com.pririvan.cricketworldcup";

	// a plain GL10: glGetString answers "stand-in", everything else does nothing
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getName().equals("glGetString") ? "stand-in" : null);

	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	final Set<GLSurfaceView.Renderer> surfaces = new HashSet<>();
	final Set<View> created = new HashSet<>();
	String lastScreen = "";

	@Test
	public void run() throws Exception {
		StandInServer server = startServer();
		// every media source plays, five seconds long (Robolectric's player refuses unknown media)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		start(new Intent(Intent.ACTION_MAIN).setClassName(PKG, System.getProperty("app.activity", PKG + ".EvsalinAdStart")));
		settle();
		for (String target : System.getProperty("app.taps", "").split(",")) {
			if (target.length() > 0) {
				tap(top(), target);
				settle();
			}
		}
		server.stop();
	}

	static StandInServer startServer() throws Exception {
		// the device's identity, which Robolectric leaves unset
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("000000000000000");
		StandInServer server = new StandInServer(new File(System.getProperty("server.root", "stubs/server/files")));
		StandInServer.useAsProxy(server.start());
		return server;
	}

	Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the app for -Dapp.seconds of its time (12 by default), then prints the screen. */
	void settle() throws Exception {
		int frames = Integer.getInteger("app.frames", 3);
		// Each step sleeps 40 ms but advances the looper 200 ms: 12 app seconds take 60 steps,
		// about 2.4 s of real sleep.
		for (int i = 0; i < Integer.getInteger("app.seconds", 12) * 5 && !stack.isEmpty(); i++) {
			Thread.sleep(40);
			idle(Duration.ofMillis(200));
			// Unlike a GL thread, this draws only app.frames frames per settle, 3 by default.
			if (frames > 0 && drawFrame()) {
				frames--;
			}
			createSurface();
			// The video is ended at the sixth step, 1.2 s of looper time, whatever its length.
			if (i == 5) {
				endVideo();
			}
			follow();
		}
		printScreen(top());
	}

	static void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	/** Starts the activities the app started, and brings back the one below a finished one. */
	void follow() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			start(intent);
		}
		while (!stack.isEmpty() && top().isFinishing()) {
			ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
			done.pause().stop().destroy();
			System.out.println("[host] closed " + done.get().getClass().getName());
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).restart().resume();
			}
		}
	}

	void start(Intent intent) throws Exception {
		if (intent.getComponent() == null) {
			// the browser: the user looks and comes back
			System.out.println("[host] opens " + intent.getData() + " outside the app");
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).pause().resume();
			}
			return;
		}
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		for (int i = 0; i < stack.size(); i++) {
			// Only CLEAR_TOP is honoured; any other flags still stack a new activity.
			if (stack.get(i).get().getClass() == cls && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				while (stack.size() > i + 1) {
					stack.remove(stack.size() - 1).pause().stop().destroy();
				}
				System.out.println("[host] back to " + cls.getName());
				stack.get(i).newIntent(intent).restart().resume();
				return;
			}
		}
		System.out.println("[host] starts " + cls.getName());
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		stack.add(Robolectric.buildActivity(cls, intent).setup());
	}

	/** A video on screen has played to its end (Robolectric plays none). */
	void endVideo() {
		VideoView video = (VideoView) find(top().getWindow().getDecorView(), v -> v instanceof VideoView && v.isShown());
		if (video != null && shadowOf(video).getCurrentVideoState() == ShadowVideoView.START) {
			System.out.println("[host] the video has ended");
			shadowOf(video).getOnCompletionListener().onCompletion(null);
		}
	}

	/** A SurfaceView on screen gets its surface once, as the device creates it (Robolectric creates none). */
	void createSurface() {
		View view = find(top().getWindow().getDecorView(), v -> v instanceof SurfaceView && !(v instanceof GLSurfaceView) && v.isShown() && !created.contains(v));
		if (view != null) {
			created.add(view);
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
				callback.surfaceCreated(holder);
			}
		}
	}

	/** One frame of the GL surface on screen, as the GL thread would draw it. */
	boolean drawFrame() throws Exception {
		View glView = find(top().getWindow().getDecorView(), v -> v instanceof GLSurfaceView && v.isShown());
		if (glView == null) {
			return false;
		}
		java.lang.reflect.Method getter = glView.getClass().getMethod("getDemoRenderer");
		getter.setAccessible(true);
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) getter.invoke(glView);
		if (surfaces.add(renderer)) {
			renderer.onSurfaceCreated(GL, null);
			renderer.onSurfaceChanged(GL, glView.getWidth(), glView.getHeight());
		}
		renderer.onDrawFrame(GL);
		return true;
	}

	/** Taps the shown view whose id name, text or description is the target. */
	static void tap(Activity activity, String target) {
		View v = find(activity.getWindow().getDecorView(), x -> x.isShown() && target.equals(describe(x, true)));
		if (v == null) {
			System.out.println("[host] nothing to tap: " + target);
			return;
		}
		System.out.println("[host] taps " + target);
		if (v.hasOnClickListeners()) {
			v.performClick();
		} else {
			long now = SystemClock.uptimeMillis();
			// The touch lands at (1, 1), down and up at the same instant.
			v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		}
	}

	/** The id name of a view, or with matchText its text or description when it has no id. */
	static String describe(View v, boolean matchText) {
		String s = "";
		if (v.getId() != View.NO_ID) {
			try {
				s = v.getResources().getResourceEntryName(v.getId());
				if (matchText) {
					return s;
				}
			} catch (Exception e) {
			}
		}
		CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
		if (matchText) {
			return text == null ? "" : text.toString();
		}
		return v.getClass().getSimpleName() + (s.length() > 0 ? " #" + s : "") + (text != null && text.length() > 0 ? " \"" + text + "\"" : "");
	}

	interface Match {
		boolean is(View v);
	}

	static View find(View v, Match match) {
		if (match.is(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Prints the activity and its shown views with their ids and texts, when they changed. */
	void printScreen(Activity activity) {
		if (activity == null) {
			System.out.println("[host] the app has closed");
			return;
		}
		StringBuilder sb = new StringBuilder("== " + activity.getClass().getName() + "\n");
		list(activity.getWindow().getDecorView(), "  ", sb);
		if (!sb.toString().equals(lastScreen)) {
			System.out.print(sb);
			lastScreen = sb.toString();
		}
	}

	static void list(View v, String indent, StringBuilder sb) {
		if (!v.isShown()) {
			return;
		}
		sb.append(indent).append(describe(v, false)).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				list(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
			}
		}
	}
}
