package com.evsalin.sdk.lib.and;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.pririvan.standin.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

/** Rule: the ad server stand-in on a temporary folder, an activity, and the events of its ad view. */
class RenderFixture extends TemporaryFolder {
	static final Path SDK = Paths.get("stubs/server/files/sdk");
	StandInServer mServer;
	Activity mActivity;
	EvsalinView mView;
	/**
	 * A copy-on-write list, so tests can read it while callbacks may add from other threads.
	 */
	final List<String> mEvents = new CopyOnWriteArrayList<String>();
	/**
	 * Only these callbacks add tags; any other event leaves no trace in mEvents.
	 */
	final EvsalinViewCallback mListener = new EvsalinViewCallback() {
		public void onAdmAdLoaded(EvsalinView v, boolean b) { mEvents.add("loaded"); }
		public void onAdmCompleted(EvsalinView v) { mEvents.add("completed"); }
		public void onAdmAdClicked(EvsalinView v) { mEvents.add("clicked"); }
		public void onAdmNoAd(EvsalinView v) { mEvents.add("noad"); }
		public void onAdmIllegalHttpStatusCode(EvsalinView v, int c, String s) { mEvents.add("status " + c); }
		public void onAdmException(EvsalinView v, Exception e) { mEvents.add("exception " + e); }
	};

	@Override
	protected void before() throws Throwable {
		super.before();
		// Creates sdk and sdk/track, because the tracker files are copied into that subfolder.
		Files.createDirectories(getRoot().toPath().resolve("sdk/track"));
		for (String s : new String[] {"banner.png", "video.mp4", "track/impression", "track/start", "track/firstquartile", "track/midpoint", "track/thirdquartile", "track/complete"})
			Files.copy(SDK.resolve(s), getRoot().toPath().resolve("sdk").resolve(s));
		mServer = new StandInServer(getRoot());
		StandInServer.useAsProxy(mServer.start());
		EvsalinView.setTimeout(15);
		EvsalinView.setAdDelay(0);
		EvsalinView.iAdInternalTimeout = 10;
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Override
	protected void after() {
		if (mView != null) mView.vCloseView();
		mServer.stop();
		super.after();
	}

	/** An ad view as the app builds it, fetching with the answer (a file under stubs' sdk folder; null: none) until the first event. */
	EvsalinView show(String sAnswer, int iAdType) throws Exception {
		// REPLACE_EXISTING lets successive show calls switch the answer; a null answer keeps
		// whatever file is already there, so a 404 needs show(null) before any answer has been
		// written.
		if (sAnswer != null) Files.copy(SDK.resolve(sAnswer), getRoot().toPath().resolve("sdk/getad.php"), StandardCopyOption.REPLACE_EXISTING);
		// The previous view is closed before the events are cleared, so its completion does not
		// leak into the new list.
		if (mView != null) mView.vCloseView();
		mEvents.clear();
		mView = new EvsalinView(mActivity, "app-1", iAdType, mListener);
		mActivity.setContentView(mView);
		mView.startfetch();
		waitFor(() -> !mEvents.isEmpty());
		return mView;
	}

	/**
	 * 300 rounds of a looper idle plus a 30 ms sleep give about 9 s before the test fails.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(30);
		}
		fail("timed out");
	}

	/**
	 * Pre-order depth-first search that returns v itself when it matches, otherwise the first
	 * match in child order, or null.
	 */
	static <T> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}
}
