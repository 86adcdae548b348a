package com.pririvan.cricketworldcup;

/**
 * Hands out integer handles (0-31) for open ICE3DFile objects, in the manner of C file
 * descriptors.
 */
public class ICE3DFileManager {
	
	private int MAX_OPENED_FILES = 32;
	private ICE3DFile[] fileList = null;
	

	public ICE3DFileManager() {
		fileList = new ICE3DFile[MAX_OPENED_FILES];
	}
	
	/**
	 * 
	 * @param filename
	 * @param mode
	 * @return index in the array 
	 */
	public int open(final String filename, final int mode)
	{
		// Returns the lowest free index, so a closed handle number is reused by the next open.
		int fd = _getFirstFreeSlot();
		
		if(fd < 0)
		{
			// All 32 slots are taken.
			fd = -1;
		}
		else
		{
			try
			{
				ICE3DFile fp = new ICE3DFile(filename, mode);
			
				if(fp != null)
					fileList[fd] = fp;
				else
					return -1;
			} 
			catch (Exception e) 
			{
				ICE3DLogging.LogThrowable(e);
				return -1;
			}
		}
		
		return fd;
	}
	
	/**
	 * 
	 * @return index of first free slot 
	 */
	protected int _getFirstFreeSlot()
	{
		int retIndex = -1;
		
		for (int i = 0; i < MAX_OPENED_FILES; i++) 
		{
			if(fileList[i] == null)
			{
				retIndex = i;
				break;
			}
		}
		
		return retIndex;
	}
	
	/**
	 * Returns null for an out-of-range or unused handle, and callers treat null as not found.
	 */
	protected ICE3DFile _getFile(int fd)
	{
		ICE3DFile retVal = null;
		
		if( (fd >= 0) && (fd < MAX_OPENED_FILES) )
		{
			retVal = fileList[fd];
		}
		
		return retVal;
	}
	
	protected void _releaseFile(int fd)
	{
		if( (fd >= 0) && (fd < MAX_OPENED_FILES) )
		{
			fileList[fd] = null;
		}
	}
	
	/**
	 * Closes the file and frees its slot
	 * @param fd
	 */
	public void close(int fd)
	{
		ICE3DFile fp = _getFile(fd);
		
		if(fp != null)
		{
			fp.close();
			
			// The slot is freed only after the file has closed, so the handle stays valid until
			// then.
			_releaseFile(fd);
		}
	}
	
	/**
	 * 
	 * @param output
	 * @param size
	 * @return Number of bytes written to the file.
	 */
	public int write(int fd, byte[] output, final int size)
	{
		ICE3DFile fp = _getFile(fd);
		if(fp == null)
		{
			return -1;
		}
		
		return fp.write(output, size);
	}
	

	/**
	 * 
	 * @param size
	 * @return Pointer to the buffer in which byte are read 
	 */
	public byte[] read(int fd, final int size)
	{
		byte[] retVal = null;
		
		ICE3DFile fp = _getFile(fd);
		if(fp == null)
		{
			ICE3DLogging.LogDebug(null, "File with id="+fd+" not found");
		}
		else
		{
			retVal = fp.read(size);
		}
		
		return retVal;
	}
	
	
	/**
	 * 
	 * @param offset
	 * @param from
	 * @return Number of bytes skipped, or -1 if the file is not found
	 */
	public int seek(int fd, final int offset, final int from)
	{
		int retLocation = -1;
		
		ICE3DFile fp = _getFile(fd);
		if(fp != null)
		{
			// Narrows the long skip count to int; the result is a byte count, not an absolute
			// position.
			retLocation = (int)fp.skip(offset, from);
		}
		
		return retLocation;
		
	}

}
