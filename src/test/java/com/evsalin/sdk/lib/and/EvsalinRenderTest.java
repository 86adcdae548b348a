/*
 * Renders each kind of server answer through RenderFixture and checks which child view appears,
 * the view's visibility and the exact event sequence. The time-dependent parts, such as the skip
 * button and the internal timeout, advance only when the main looper's clock is moved with
 * idleFor, not with real sleeps.
 */
package com.evsalin.sdk.lib.and;

import static com.evsalin.sdk.lib.and.RenderFixture.find;
import static com.evsalin.sdk.lib.and.RenderFixture.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdView;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each kind of ad rendered by EvsalinView from the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class EvsalinRenderTest {
	@Rule
	public RenderFixture f = new RenderFixture();

	/**
	 * Moves the main looper's clock forward and runs every task that falls due within the span.
	 */
	private static void idleFor(int iMs) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(iMs));
	}

	/**
	 * The skip button is the first TextView in the tree with exactly this text; null means no such
	 * button yet, which lets tests assert that it is not shown.
	 */
	private static TextView skip(View v) {
		TextView t = find(v, TextView.class);
		return t != null && "Skip Ad >>".contentEquals(t.getText()) ? t : null;
	}

	@Test
	public void imageInterstitialShowsBitmapThenClosesByButtonAfterInternalTimeout() throws Exception {
		// With a 2 s internal timeout, no button exists after 1500 ms but one does after 2000 ms,
		// so the button appears once the timeout passes.
		EvsalinView.iAdInternalTimeout = 2;
		EvsalinView v = f.show("getad.php", 2);
		ImageView iv = find(v, ImageView.class);
		waitFor(() -> iv.getDrawable() != null);
		assertEquals(View.VISIBLE, v.getVisibility());
		assertTrue(((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() > 0);
		idleFor(1500);
		assertNull(skip(v));
		idleFor(500);
		skip(v).performClick();
		assertEquals(View.GONE, v.getVisibility());
		// Closing by the button sends completed and nothing else, e.g. no clicked event.
		assertEquals(Arrays.asList("loaded", "completed"), f.mEvents);
	}

	@Test
	public void eachKindTakesItsBranch() throws Exception {
		// markup before text, text only for ad type 0
		WebView wv = find(f.show("kinds/markup.json", 0), WebView.class);
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("sdk/click"));
		assertEquals(View.VISIBLE, f.mView.getVisibility());
		EvsalinView v = f.show("kinds/text.json", 0);
		assertEquals("Cricket Stars: play the new season", find(v, TextView.class).getText().toString());
		assertEquals(View.VISIBLE, v.getVisibility());
		// The same text answer shows no TextView for ad type 1, only an ImageView, because text is
		// rendered only for ad type 0.
		assertNull(find(f.show("kinds/text.json", 1), TextView.class));
		assertNotNull(find(f.mView, ImageView.class));
		// AdMob: the interstitial shows and is dismissed; the banner is added
		f.show("kinds/admob.json", 2);
		waitFor(() -> f.mEvents.contains("completed"));
		assertNotNull(find(f.show("kinds/admob.json", 1), AdView.class));
		assertEquals(View.VISIBLE, f.mView.getVisibility());
		// no ad closes the view
		v = f.show("kinds/na.json", 2);
		assertEquals(Arrays.asList("noad", "completed"), f.mEvents);
		assertEquals(View.GONE, v.getVisibility());
	}

	@Test
	public void loadingViewThenSkipWhenNoAdArrives() throws Exception {
		EvsalinView.setTimeout(1);
		// A null answer writes no getad.php, so the first event is the 404; with the 1 s timeout
		// the skip button is due after 1000 ms of looper time.
		EvsalinView v = f.show(null, 2);
		assertEquals("status 404", f.mEvents.get(0));
		assertNotNull(find(v, EvsalinLoadingView.class));
		assertNull(skip(v));
		idleFor(1000);
		assertEquals(View.VISIBLE, v.getVisibility());
		skip(v).performClick();
		assertEquals("completed", f.mEvents.get(1));
		// Completion removes every child, the loading view included.
		assertEquals(0, v.getChildCount());
	}

	// the ad of a later fetch replaces the loading view and its skip button
	@Test
	public void laterAdReplacesLoadingViewAndItsSkip() throws Exception {
		EvsalinView.setTimeout(1);
		EvsalinView v = f.show(null, 2);
		idleFor(1000);
		assertNotNull(skip(v));
		// Files.copy without REPLACE_EXISTING succeeds here only because show(null) left no answer
		// file in place.
		Files.copy(RenderFixture.SDK.resolve("getad.php"), f.getRoot().toPath().resolve("sdk/getad.php"));
		v.startfetch();
		waitFor(() -> find(v, ImageView.class) != null);
		// A single child shows that the image ad took the place of both the loading view and its
		// skip button.
		assertEquals(1, v.getChildCount());
	}

	@Test
	public void mraidOpensLinksInBrowserAndClosesOnMraidClose() throws Exception {
		EvsalinView v = f.show("kinds/mraid.json", 1);
		EvsalinMraidView wv = find(v, EvsalinMraidView.class);
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("mraid://close"));
		// Returning true means the view handles the link itself, by starting EvsalinActivity with
		// the address as an extra, as checked next.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://adserver.example/sdk/click"));
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EvsalinActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://adserver.example/sdk/click", i.getStringExtra(EvsalinActivity.EXTRA_URL));
		// The close address ends the ad, adding completed after the earlier click.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "mraid://close");
		assertEquals(Arrays.asList("loaded", "clicked", "completed"), f.mEvents);
		assertEquals(View.GONE, v.getVisibility());
	}
}
