/*
 * Drives the engine's sound layers through Robolectric's media player in a started game: sounds
 * loaded by file name through the framework, effects in ICE3DSoundManager, and one streamed
 * resource in ICE3DSoundPlayer. setUp installs the media-info provider and the creation listener
 * before the game starts, so every source counts as a one-second clip and each MediaPlayer created
 * lands in players in creation order.
 */
package com.pririvan.cricketworldcup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PREPARED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The engine's sounds: AndroidSoundManager, ICE3DSoundManager and ICE3DSoundPlayer. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	private ActivityController<WorldCupCricket> c;
	private ICE3DAndroidFramework af;
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Without media info Robolectric's player refuses a source, which the last test uses to
		// force a load failure.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((mp, s) -> players.add(mp));
		c = GameKit.startGame();
		GameKit.firstFrame(c.get());
		af = WorldCupCricket.getAndroidFramework();
	}

	@After
	public void tearDown() {
		GameKit.end(c);
	}

	@Test
	public void engineSoundsLoadOncePlayPauseStopResumeAndRelease() {
		int menu = af.LoadSound("menu_bg.wav", true);
		// Loading a loaded name returns its id and creates no player, so the first load's looping
		// flag stays.
		assertEquals(menu, af.LoadSound("menu_bg.wav", false));
		int bat = af.LoadSound("bat_to_ball.wav", false);
		assertNotEquals(menu, bat);
		assertEquals(-1, af.LoadSound("pitch.wav", false));
		// The repeated and the missing name created no player, and the game created none before,
		// so index 0 is the menu loop and index 1 the bat sound.
		assertEquals(2, players.size());
		assertTrue(players.get(0).isLooping());
		assertFalse(players.get(1).isLooping());
		ShadowMediaPlayer m = shadowOf(players.get(0)), b = shadowOf(players.get(1));

		af.PlaySound(menu);
		af.PlaySound(bat);
		assertEquals(STARTED, m.getState());
		af.PauseSound(bat);
		assertEquals(PAUSED, b.getState());
		af.PauseAllSounds();
		assertEquals(PAUSED, m.getState());
		// Resume-all also restarts the bat sound, which was paused on its own before the global
		// pause.
		af.ResumeAllSounds();
		assertEquals(STARTED, m.getState());
		assertEquals(STARTED, b.getState());

		// a stopped sound is rewound and not resumed, only played again
		af.StopSound(bat);
		af.StopAllSounds();
		// Stopping leaves a sound paused rather than in Robolectric's stopped state.
		assertEquals(PAUSED, m.getState());
		assertEquals(0, b.getCurrentPositionRaw());
		af.ResumeAllSounds();
		assertEquals(PAUSED, b.getState());
		af.PlaySound(bat);
		assertEquals(STARTED, b.getState());
		// one that played to its end plays again
		b.invokeCompletionListener();
		af.PlaySound(bat);
		assertEquals(STARTED, b.getState());

		af.ReleaseSound(bat);
		assertEquals(END, b.getState());
		// The released sound's id goes to the next load.
		assertEquals(bat, af.LoadSound("bowled.wav", false));
		c.pause().stop().destroy();
		// Destroying the activity releases the sounds still loaded.
		assertEquals(END, m.getState());
	}

	@Test
	public void effectsKeepTheirStreamUntilStopped() {
		ICE3DSoundManager sm = new ICE3DSoundManager(af);
		int id = sm.load("click_4.wav");
		assertNotEquals(-1, id);
		assertEquals(-1, sm.load("pitch.wav"));
		// An effect that never played cannot be paused; after stop it has no stream, so a second
		// stop and a resume fail.
		assertFalse(sm.pause(id));
		assertTrue(sm.play(id, true));
		assertTrue(sm.pause(id));
		assertTrue(sm.resume(id));
		assertTrue(sm.stop(id));
		assertFalse(sm.stop(id));
		assertFalse(sm.resume(id));
		sm.release();
	}

	@Test
	public void streamedSoundChangesStateAndFailsWithoutMedia() throws Exception {
		ICE3DSoundPlayer p = new ICE3DSoundPlayer(af, R.raw.menu_bg);
		ShadowMediaPlayer s = shadowOf(players.get(0));
		p.play();
		assertEquals(STARTED, s.getState());
		p.pause();
		assertEquals(PAUSED, s.getState());
		p.resume();
		assertEquals(STARTED, s.getState());
		p.stop();
		// Stop leaves the player prepared, so play starts it again without reloading.
		assertEquals(PREPARED, s.getState());
		p.play();
		assertEquals(STARTED, s.getState());
		p.release();
		assertEquals(END, s.getState());

		ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
		// With the source refused, construction throws, and LoadSound reports -1.
		assertThrows(ICE3DSoundPlayer.ICE3DSoundPlayerException.class, () -> new ICE3DSoundPlayer(af, R.raw.bowled));
		assertEquals(-1, af.LoadSound("cheer_for_6.wav", false));
	}
}
