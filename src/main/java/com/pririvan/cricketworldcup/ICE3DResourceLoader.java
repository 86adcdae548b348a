/*
 * Reads a raw Android resource through one InputStream in chunks of at most 2048 bytes. Each read
 * returns a shared buffer whose first four bytes give the big-endian count read. open must come
 * before any read, skip or close, since they use the stream it sets. The positioned read rewinds
 * with reset and then skips forward.
 */
package com.pririvan.cricketworldcup;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class ICE3DResourceLoader {

	private InputStream inputStream;

	File file;
	private ICE3DAndroidFramework ice3DAndroidFramework;
	private String name;
	private byte[] buffer;
	private int resourceSize;
	private int MAX_BUFFER_SIZE = 2048;

	public ICE3DResourceLoader(ICE3DAndroidFramework ice3DAndroid) {
		ice3DAndroidFramework = ice3DAndroid;

		buffer = new byte[MAX_BUFFER_SIZE + 4];
	}

	public void open(String resName, int resId) throws Exception {
		inputStream = WorldCupCricket.self.getResources().openRawResource(resId);
		// The size is taken from available() once, when the resource is opened.
		resourceSize = inputStream.available();

		name = resName;
	}

	public String getName() {
		return name;
	}

	public int getResourceSize() {
		return resourceSize;
	}

	/**
	 * Returns true whenever the stream exists and skip does not throw, even if fewer bytes were
	 * skipped.
	 */
	public boolean skip(final int numbyte) {
		boolean retVal = false;

		try {
			if (inputStream != null) {
				inputStream.skip(numbyte);
				retVal = true;
			}
		} catch (Exception e) {
			ICE3DLogging.LogThrowable(e);
		}

		return retVal;
	}

	public boolean reset() {
		boolean retVal = false;

		try {
			if (inputStream != null) {
				try {
					inputStream.reset();
				} catch (Exception e) {

					try {
						inputStream.close();
					} catch (Exception e2) {
					}

					inputStream = new FileInputStream(file);
				}
				retVal = true;
			}
		} catch (Exception e) {
			ICE3DLogging.LogThrowable(e);
		}

		return retVal;
	}

	/**
	 * The first four bytes of the returned buffer hold the big-endian count
	 * of bytes read.
	 */
	public byte[] read(int byteToRead) {
		int sz = byteToRead;
		if (sz > MAX_BUFFER_SIZE) {
			sz = MAX_BUFFER_SIZE;
		}

		try {
			byteToRead = inputStream.read(buffer, 4, sz);

			buffer[0] = (byte) ((byteToRead & 0xFF000000) >> 24);
			buffer[1] = (byte) ((byteToRead & 0x00FF0000) >> 16);
			buffer[2] = (byte) ((byteToRead & 0x0000FF00) >> 8);
			buffer[3] = (byte) ((byteToRead & 0x000000FF));

		} catch (Exception e) {
			// On failure the header reads zero, so the caller sees a count of no bytes.
			buffer[0] = 0;
			buffer[1] = 0;
			buffer[2] = 0;
			buffer[3] = 0;
			ICE3DLogging.LogThrowable(e);
		}

		return buffer;
	}

	public byte[] read(int position, int byteToRead) {
		int sz = byteToRead;
		if (sz > MAX_BUFFER_SIZE) {
			sz = MAX_BUFFER_SIZE;
		}

		try {
			// Rewinding first makes position count from the resource's first byte rather than from
			// the last read.
			inputStream.reset();
			inputStream.skip(position);
			byteToRead = inputStream.read(buffer, 4, sz);

			buffer[0] = (byte) ((byteToRead & 0xFF000000) >> 24);
			buffer[1] = (byte) ((byteToRead & 0x00FF0000) >> 16);
			buffer[2] = (byte) ((byteToRead & 0x0000FF00) >> 8);
			buffer[3] = (byte) ((byteToRead & 0x000000FF));

		} catch (Exception e) {
			buffer[0] = 0;
			buffer[1] = 0;
			buffer[2] = 0;
			buffer[3] = 0;
			ICE3DLogging.LogThrowable(e);
		}

		return buffer;
	}

	public void close() {
		try {
			inputStream.close();
		} catch (Exception e) {
			ICE3DLogging.LogThrowable(e);
		}
	}

	/**
	 * This is the largest count a single read can return.
	 */
	public int getMaxBufferSize() {
		return MAX_BUFFER_SIZE;
	}

}
