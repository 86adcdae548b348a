/*
 * Checks the framework's file access in a started game: named resource packs read by offset or as
 * a stream, raw sound files read whole by name, and numbered data-file handles with open modes and
 * seeks. Each test draws one frame before using the framework and ends the game afterwards. Every
 * read returns a four-byte big-endian count and then the data, and in the packs read here byte i
 * equals i modulo 256.
 */
package com.pririvan.cricketworldcup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The engine's resource packs, raw files and data files through the framework. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesAndFilesTest {
	private ActivityController<WorldCupCricket> c;
	private ICE3DAndroidFramework af;

	@Before
	public void setUp() throws Exception {
		c = GameKit.startGame();
		GameKit.firstFrame(c.get());
		af = WorldCupCricket.getAndroidFramework();
	}

	@After
	public void tearDown() {
		GameKit.end(c);
	}

	/** The count prefix of a read, then the bytes it announces. */
	private static byte[] got(byte[] buf) {
		// A negative count such as -1 marks the end of data and comes back as one byte, so a test
		// can compare it as {-1}.
		int n = ByteBuffer.wrap(buf).getInt();
		return n < 0 ? new byte[] {(byte) n} : Arrays.copyOfRange(buf, 4, 4 + n);
	}

	@Test
	public void packsAreSelectedByNameAndReadWithTheCountPrefix() {
		assertEquals(3000, af.getDefaultResourceSize());
		String[] names = {"CRICKET.dat", "effects_vfx.dat", "extradata.dat", "multitexture.dat", "stadium.dat"};
		int[] sizes = {3000, 512, 256, 1024, 2048};
		for (int i = 0; i < names.length; i++) {
			assertTrue(af.selectResourceLoader(names[i]));
			assertEquals(sizes[i], af.getDefaultResourceSize());
			// Nine bytes asked at the last offset yield one byte, so reads stop at the pack's end.
			assertArrayEquals(new byte[] {(byte) (sizes[i] - 1)}, got(af.readDefaultResource(sizes[i] - 1, 9)));
		}
		assertFalse(af.selectResourceLoader("pitch.dat"));
		assertFalse(af.selectResourceLoader(null));
		// Failed selections, null included, keep the last pack, stadium.dat.
		assertEquals(2048, af.getDefaultResourceSize());

		assertTrue(af.selectResourceLoader("cricket.dat"));
		assertTrue(af.resetResource());
		assertArrayEquals(new byte[] {0, 1, 2, 3}, got(af.readResource(4)));
		assertTrue(af.skipResourceBytes(250));
		// After 4 bytes and a 250-byte skip the stream is at 254, so three bytes give 254, 255 and
		// then 0.
		assertArrayEquals(new byte[] {(byte) 254, (byte) 255, 0}, got(af.readResource(3)));
		byte[] big = got(af.readResource(5000));
		// The 5000-byte request is cut to the loader's buffer limit; it starts at offset 257,
		// whose byte is 1.
		assertEquals(af.getDefaultResourceLoaderMaxBufferSize(), big.length);
		assertEquals(1, big[0]);
		// With a 2048-byte limit the stream stands at 2305, leaving 695 bytes.
		assertEquals(3000 - 257 - 2048, got(af.readResource(2048)).length);
		assertArrayEquals(new byte[] {-1}, got(af.readResource(1)));
		assertTrue(af.resetResource());
		assertArrayEquals(new byte[] {0}, got(af.readResource(1)));
		// The offset read ignores the stream position: 300 modulo 256 is 44.
		assertArrayEquals(new byte[] {44, 45}, got(af.readDefaultResource(300, 2)));
	}

	@Test
	public void readFileGivesARawResourceByFileName() throws Exception {
		assertArrayEquals(Files.readAllBytes(Paths.get("res/raw/bowled.wav")), af.readFile("bowled.wav"));
		assertNull(af.readFile("pitch.wav"));
	}

	@Test
	public void dataFilesOpenInTheirModesSeekFromEachOriginAndShare32Handles() {
		File f = new File(c.get().getDir("data", 0), "save.bin");
		// Mode 2 creates or truncates the file for writing; the first free handle is 0.
		int h = af.fopen("save.bin", 2);
		assertEquals(0, h);
		assertEquals(10, af.fwrite(h, new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, 10));
		af.fclose(h);
		h = af.fopen("save.bin", 4);
		assertEquals(2, af.fwrite(h, new byte[] {10, 11}, 2));
		af.fclose(h);
		assertEquals(12, f.length());

		h = af.fopen("save.bin", 1);
		assertEquals(0, h);
		// Mode 1 is read-only, so writing returns -1.
		assertEquals(-1, af.fwrite(h, new byte[1], 1));
		assertArrayEquals(new byte[] {0, 1, 2}, got(af.fread(h, 3)));
		assertEquals(5, af.fseek(h, 5, 0));
		assertArrayEquals(new byte[] {5}, got(af.fread(h, 1)));
		// Origin 1 counts from the current position: after byte 5 it is 6, and minus 2 gives 4.
		assertEquals(4, af.fseek(h, -2, 1));
		assertArrayEquals(new byte[] {4}, got(af.fread(h, 1)));
		assertEquals(2, af.fseek(h, 2, 1));
		assertArrayEquals(new byte[] {7}, got(af.fread(h, 1)));
		assertEquals(8, af.fseek(h, 4, 2)); // 4 back from the end
		assertArrayEquals(new byte[] {8, 9, 10, 11}, got(af.fread(h, 100)));
		assertArrayEquals(new byte[] {-1}, got(af.fread(h, 1)));
		af.fclose(h);
		// A closed handle gets the bare count -1 with no data bytes.
		assertArrayEquals(new byte[] {-1, -1, -1, -1}, af.fread(h, 1));
		assertEquals(-1, af.fseek(h, 0, 0));

		af.fclose(af.fopen("save.bin", 2));
		assertEquals(0, f.length());
		assertEquals(-1, af.fopen("none.bin", 1));
		assertEquals(-1, af.fopen("save.bin", 3));

		for (int i = 0; i < 32; i++)
			assertEquals(i, af.fopen("f" + i, 2));
		assertEquals(-1, af.fopen("more", 2));
		af.fclose(5);
		// Closing handle 5 frees it for the next open once all 32 are taken.
		assertEquals(5, af.fopen("more", 2));
	}
}
