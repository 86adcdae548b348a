/*
 * Wraps one file in the app's private "data" directory as a read, write or append stream with
 * C-like read, write, seek and close calls. The constructor opens the stream through _open, which
 * also records the File and, in read mode, its starting size. read, skip and _reset use those
 * values to fill the shared result buffer and to reposition by reopening the file. Output streams
 * are flushed by close.
 */
package com.pririvan.cricketworldcup;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class ICE3DFile {

	/**
	 * Origins for skip: from the start, from the current position, or counted back from the end of
	 * the file.
	 */
	public static final int SEEK_SET = 0;
	public static final int SEEK_CUR = 1;
	public static final int SEEK_END = 2;
	
	/**
	 * File mode
	 */
	public static final int FILE_MODE_READ  =  1;
	/**
	 * The values are distinct bits, but _open matches one exact value only; any other mode, a
	 * combination included, yields no stream and the constructor throws.
	 */
	public static final int FILE_MODE_WRITE =  2;
	public static final int FILE_MODE_APPEND = 4;
	
	private int mode;
	private String filename;

	private File currFile;
	/**
	 * Size from available() taken when the file is opened for reading; skip derives positions from
	 * it.
	 */
	private int fsize;
	
	/**
	 * Holds the open FileInputStream or FileOutputStream; skip replaces it with a fresh stream
	 * when it repositions.
	 */
	private Object fobj;
	private byte[] buffer;
	private int MAX_BUFFER_SIZE = 2048;
	
	public ICE3DFile(String filename, int mode) throws Exception
	{
		this.mode = mode;
		
		// Open the file
		fobj = _open(filename, mode);
		
		// The four extra bytes hold the byte-count header that read writes in front of the data.
		buffer = new byte[MAX_BUFFER_SIZE+4];

		// Check whether the file is opened or not
		if(fobj == null)
		{
			throw new Exception("Could not open file");
		}
	}
	
	private Object _open(final String fileName, final int mode) throws Exception
	{
		Object o = null;
		
		ICE3DLogging.LogDebug(null, "Trying to open "+fileName+" in ["+mode+"] mode");
		
		try
		{
			File DataDir = ICE3DAndroidFramework.getActivity().getDir("data", Context.MODE_PRIVATE);
			DataDir.createNewFile();
			
			File f = new File(DataDir, fileName);
			
			switch (mode)
			{
				case FILE_MODE_WRITE:
					if(f.createNewFile())
					{
						ICE3DLogging.LogDebug(null, "File Created");
					}
					else
					{
						ICE3DLogging.LogDebug(null, "File Already exists");
					}
					if(f.canWrite() == false){
						f = null;
					}
					o = new FileOutputStream(f);
					break;
				case FILE_MODE_APPEND:
					if(f.createNewFile())
					{
						ICE3DLogging.LogDebug(null, "File Created");
					}
					else
					{
						ICE3DLogging.LogDebug(null, "File Already exists");
					}
					if(f.canWrite() == false){
						f = null;
					}
					o = new FileOutputStream(f, true);
					break;
				case FILE_MODE_READ:
					if(!f.exists() ){
						ICE3DLogging.LogDebug(null, "File does not exist");
						break;
					}
					currFile = f;
					o = new FileInputStream(f);
					fsize = ((FileInputStream)o).available();
					break;
				default:
					break;
				}
				
				currFile = f;
		} 
		catch (IOException e) 
		{
			ICE3DLogging.LogThrowable(e);
			throw e;
		}
		
		return o;

	}
	
	
	/**
	 * 
	 * @param size
	 * @return Pointer to the buffer in which byte are read; its first four
	 *         bytes hold the big-endian count of bytes read
	 */
	public byte[] read(final int size)
	{
		byte[] output = null;

		if(mode != FILE_MODE_READ)
		{
			ICE3DLogging.LogDebug(null, "File is not opened in read-mode");
		}
		else
		{
			try {
				
				FileInputStream fis  = (FileInputStream)fobj;

				int sz  = size;
				// Caps a request at 2048 bytes so the data fits after the four-byte header.
				if(sz > MAX_BUFFER_SIZE)
				{
					sz = MAX_BUFFER_SIZE;
				}
				
				int bytesRead = fis.read(buffer, 4, sz);
				
				// Big-endian count: 300 bytes read gives 0, 0, 1, 0x2C, and at end of stream read
				// returns -1, giving four 0xFF bytes. The same array comes back on every call, so
				// the next read overwrites it.
				buffer[0] = (byte)((bytesRead & 0xFF000000)>>24);
				buffer[1] = (byte)((bytesRead & 0x00FF0000)>>16);
				buffer[2] = (byte)((bytesRead & 0x0000FF00)>>8);
				buffer[3] = (byte)((bytesRead & 0x000000FF));				
					
				output = buffer;
				
			} catch (Exception e) {
				ICE3DLogging.LogThrowable(e);
			}
		}
		
		return output;
	}
	
	
	/**
	 * 
	 * @param input
	 * @param size
	 * @return Number of bytes written to the file, or -1 on failure.
	 */
	public int write(byte[] input, final int size)
	{
		int written = -1;
		
		// Any mode but read may write; success returns size, and a failed or refused write returns
		// -1.
		if(mode != FILE_MODE_READ)
		{
			try {
				
				FileOutputStream fos  = (FileOutputStream)fobj;
				
				fos.write(input, 0, size);
				written = size;
				
			} catch (Exception e) {
				
				ICE3DLogging.LogThrowable(e);

			}
		}
		
		return written;
	}
	
	protected FileInputStream _reset(FileInputStream fis)
	{
		try {
				// FileInputStream keeps no mark, so reset fails and the catch reopens currFile at
				// its start.
				fis.reset();
		} catch (Exception e) {
			try {
				fis.close();
			} catch (Exception e2) {
			}
			try {
				fis = new FileInputStream(currFile);
			} catch (Throwable t) {
			}
		}
		return fis;
	}
	
	/**
	 * 
	 * @param offset
	 * @param from
	 * @return Number of bytes skipped
	 */
	public long skip(final int offset, final int from)
	{
		long output = 0;
		
		try
		{
			if (fobj instanceof FileInputStream) 
			{
				FileInputStream fis  = (FileInputStream)fobj;

				if (from == ICE3DFile.SEEK_CUR) 
				{
					if (offset < 0) 
					{
						// The current position is fsize minus what remains: fsize 1000 with 600
						// available is 400, so offset -100 reopens and skips 300.
						int actSkipBytes = fsize - (fis.available() ) + offset;
						fis = _reset(fis);
						fobj = fis;
						output = fis.skip(actSkipBytes);	
					} 
					else 
					{
						output = fis.skip(offset);
					}
				} 
				else if (from == ICE3DFile.SEEK_SET )
				{
					// Reopening puts the stream at byte 0, so skipping offset lands on that
					// absolute position.
					close();
					fobj = null;
					fobj = new FileInputStream(currFile);
					fis = (FileInputStream)fobj;
					
					output = fis.skip(offset);
				} 
				else if(from == ICE3DFile.SEEK_END)
				{
					close();
					fobj = null;
					fobj = new FileInputStream(currFile);
					fis = (FileInputStream)fobj;
					
					// Here offset counts back from the end: fsize 1000 and offset 10 skip to 990.
					output = fis.skip(fsize - offset);
				}
			}
		}
		catch (Exception e)
		{
			ICE3DLogging.LogThrowable(e);
		}
		
		return output;
	}
	
	public void close()
	{
		try {
			
			if (fobj instanceof FileInputStream) {
				
				FileInputStream fis  = (FileInputStream)fobj;
				fis.close();
				
			}else if (fobj instanceof FileOutputStream) {
				
				FileOutputStream fos  = (FileOutputStream)fobj;
				fos.flush();
				fos.close();
			}
			
		} catch (Exception e2) {
			ICE3DLogging.LogThrowable(e2);
		}
	}

}
