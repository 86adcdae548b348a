/*
 * Plays the vast answer through EvsalinView on Robolectric's ShadowMediaPlayer. Each test sets the
 * fake media length through the media info provider, and the player's shadow is captured as it is
 * created. play calls surfaceCreated by hand to start playback, and playback time moves only when
 * playTo advances the main looper's clock. Trackers count as sent from the SDK's log lines under
 * the EvsalinView tag. The cached copy of the video is deleted before and after each test, so
 * every test starts uncached unless it writes the file itself.
 */
package com.evsalin.sdk.lib.and;

import static com.evsalin.sdk.lib.and.RenderFixture.find;
import static com.evsalin.sdk.lib.and.RenderFixture.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The video ad (render type vast) from the cache or streamed, its trackers and control bar. */
@RunWith(RobolectricTestRunner.class)
public class EvsalinVideoTest {
	private static final String VIDEO = "http://adserver.example/sdk/video.mp4";
	@Rule
	public RenderFixture f = new RenderFixture();
	private ShadowMediaPlayer mPlayer;
	private File mCached;

	@Before
	public void setUp() {
		// The default media is 1000 ms long with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(1000, 0));
		// A later player creation overwrites the shadow, so mPlayer is always the most recent
		// player.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> mPlayer = shadow);
		// The path the cache uses for this video address, deleted so that play streams from the
		// network instead.
		mCached = EvsalinFileCache.getInstance(RuntimeEnvironment.getApplication()).getFile(VIDEO);
		mCached.delete();
	}

	@After
	public void tearDown() {
		mCached.delete();
	}

	private EvsalinView play() throws Exception {
		EvsalinView v = f.show("kinds/vast.json", 2);
		SurfaceHolder holder = find(v, SurfaceView.class).getHolder();
		// Playback starts only from the surface callback, so the test delivers it directly.
		find(v, EvsalinVideoView.class).surfaceCreated(holder);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, v.getVisibility());
		return v;
	}

	private static void playTo(int iMs) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(iMs));
	}

	/**
	 * A tracker counts only when the log line shows status 200 for its address, e.g.
	 * "Tracking:midpoint:200:…/track/midpoint".
	 */
	private static boolean tracked(String sEvent) {
		return ShadowLog.getLogsForTag("EvsalinView").stream()
				.anyMatch(l -> l.msg.equals("Tracking:" + sEvent + ":200:http://adserver.example/sdk/track/" + sEvent));
	}

	// in a locale with a decimal comma, with viewed shares that have fractions (28.89, 56.67, 84.44)
	@Test
	@Config(qualifiers = "de")
	public void streamsAndCachesSendsTrackersAsPlaybackPassesThemAndClosesAtEnd() throws Exception {
		// With 900 ms of media, the clock stands at 260, 510, 760 and 1010 ms after the steps
		// below, which are 28.89%, 56.67% and 84.44% of the length and then past the end; this
		// crosses each quartile in turn.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(900, 0));
		EvsalinView v = play();
		assertEquals(DataSource.toDataSource(VIDEO), mPlayer.getDataSource());
		// Streaming also fills the cache; the wait lasts until the cached file is as long as the
		// source file.
		waitFor(() -> mCached.length() == RenderFixture.SDK.resolve("video.mp4").toFile().length());
		waitFor(() -> tracked("start"));
		playTo(10);
		waitFor(() -> tracked("impression"));
		for (String s : new String[] {"firstquartile", "midpoint", "thirdquartile", "complete"}) {
			// Each tracker must still be unsent before the clock moves past its point.
			assertFalse(s, tracked(s));
			playTo(250);
			waitFor(() -> tracked(s));
		}
		assertEquals(Arrays.asList("loaded", "completed"), f.mEvents);
		assertEquals(View.GONE, v.getVisibility());
	}

	@Test
	public void skippedInterstitialReleasesPlayerAndEndsTracking() throws Exception {
		// A 30 s video with a 1 s internal timeout has no skip TextView at 800 ms but has one at
		// 1000 ms, before playback could end by itself.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(30000, 0));
		EvsalinView.iAdInternalTimeout = 1;
		// Threads existing before playback are snapshotted, so the final wait checks only the new
		// ones for EvsalinVideoView frames.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		EvsalinView v = play();
		playTo(800);
		assertNull(find(v, TextView.class));
		playTo(200);
		find(v, TextView.class).performClick();
		assertEquals(Arrays.asList("loaded", "completed"), f.mEvents);
		assertEquals(View.GONE, v.getVisibility());
		assertEquals(ShadowMediaPlayer.State.END, mPlayer.getState());
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t))
				.noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("EvsalinVideoView")));
	}

	// the surface comes back during playback (app back from the background), then the ad is closed
	// before its close button is due
	@Test
	public void surfaceCreatedAgainKeepsPlayingAndCloseDropsPendingButton() throws Exception {
		EvsalinView v = play();
		// as on a device, a call in a state that does not take it throws
		mPlayer.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		playTo(100);
		EvsalinVideoView vv = find(v, EvsalinVideoView.class);
		vv.surfaceCreated(find(v, SurfaceView.class).getHolder());
		playTo(100);
		assertTrue(vv.isPlaying());
		// The close comes before the button is due at the fixture's 10 s internal timeout; running
		// 10 s more shows that no button is added afterwards.
		v.vCloseView();
		playTo(10000);
		assertEquals(0, v.getChildCount());
	}

	@Test
	public void playsCachedFileAndSeeksOnlyBack() throws Exception {
		// A three-byte cached file is played in place of the address and is not rewritten, so its
		// length stays 3.
		Files.write(mCached.toPath(), new byte[] {1, 2, 3});
		play();
		assertNotEquals(DataSource.toDataSource(VIDEO), mPlayer.getDataSource());
		assertEquals(3, mCached.length());
		playTo(500);
		int iPos = mPlayer.getCurrentPositionRaw();
		SeekBar bar = find(f.mView, SeekBar.class);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		// A forward seek past the current position is refused: the bar snaps back and no seek is
		// pending (-1); a backward seek to 200 reaches the player.
		l.onProgressChanged(bar, 900, true);
		assertEquals(iPos, bar.getProgress());
		assertEquals(-1, mPlayer.getPendingSeek());
		l.onProgressChanged(bar, 200, true);
		assertEquals(200, mPlayer.getPendingSeek());
	}
}
