package com.pririvan.cricketworldcup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.evsalin.sdk.lib.and.AdTestBase;
import com.evsalin.sdk.lib.and.EvsalinLoadingViewB;
import com.evsalin.sdk.lib.and.EvsalinView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The app's ad screens as the app joins them; WorldCupCricket is only checked as the started intent. */
public class AdFlowTest extends AdTestBase {
	private static final String GAME = WorldCupCricket.class.getName();

	// pre-roll in EvsalinLoadingViewB, then the game on completion, error, bad status or no
	// network; back from the game it opens the post-roll and finishes
	@Test
	public void launcherShowsPreRollThenGameThenPostRoll() throws Exception {
		answer(IMAGE);
		ActivityController<EvsalinAdStart> c = run(EvsalinAdStart.class, null);
		EvsalinView v = c.get().mEvsalinView;
		ViewParent p = v.getParent();
		assertTrue(p instanceof EvsalinLoadingViewB);
		assertSame(c.get().llMain, p.getParent().getParent());
		poll("pre-roll shown", v::isShown);
		v.vCloseView();
		assertEquals(GAME, started());
		c.pause().stop().restart();
		assertEquals(EvsalinAdEnd.class.getName(), started());
		assertTrue(c.get().isFinishing());
		for (String s : new String[] {"{", null, OFF}) {
			vServe(s);
			run(EvsalinAdStart.class, null);
			assertEquals(s, GAME, started());
		}
	}

	// one fetch, and the post-roll closes when the ad ends, fails, has no fill or finds no network
	@Test
	public void postRollClosesWhenAdEndsFailsHasNoFillOrIsOffline() throws Exception {
		for (String s : new String[] {IMAGE, "{", null, NA, OFF}) {
			log.setLength(0);
			vServe(s);
			EvsalinAdEnd a = run(EvsalinAdEnd.class, null).get();
			poll(s, () -> {
				if (a.mEvsalinView.isShown()) a.mEvsalinView.vCloseView();
				return a.isFinishing();
			});
			assertEquals(s, s == OFF ? 0 : 1, posts());
		}
	}

	// the older start screen shows the ad from its static settings, then the game; back from
	// the game the post-roll, whose end finishes; an "exit" extra finishes
	@Test
	public void olderStartScreenRunsAdGamePostRollAndExit() throws Exception {
		answer(IMAGE);
		ActivityController<com.evsalin.sdk.lib.and.EvsalinAdStart> c = run(com.evsalin.sdk.lib.and.EvsalinAdStart.class, null);
		ViewGroup ll = (ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
		EvsalinView v = (EvsalinView) ll.getChildAt(0);
		poll("ad shown", () -> posts() == 1 && v.isShown());
		assertTrue(log.toString().contains("admaid=YOUR_EVSALIN_APP_ID&"));
		v.vCloseView();
		assertEquals(GAME, started());
		answer(NA);
		c.pause().stop().restart();
		poll("post-roll ended", c.get()::isFinishing);
		assertEquals(2, posts());
		c = run(com.evsalin.sdk.lib.and.EvsalinAdStart.class, null);
		assertFalse(c.get().isFinishing());
		c.newIntent(new Intent().putExtra("exit", true));
		assertTrue(c.get().isFinishing());
	}
}
