/*
 * Plays sound effects and music through Android MediaPlayer objects, each created from a raw
 * resource and kept in one of 32 fixed slots. Load returns a slot index, and every other call uses
 * that index as its handle. Each slot keeps its own playing, paused or stopped state next to its
 * player, and Play, Pause, Resume and Stop decide what to do from that state. The completion
 * callback puts a finished sound back to stopped. A slot is freed only by Release or ReleaseAll,
 * which also release its player.
 */
package com.pririvan.cricketworldcup;

import android.media.MediaPlayer;

public class AndroidSoundManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Slot capacity. Once every slot is filled, Load returns -1 until a slot is released.
	 */
	public static final int MAX_SOUND_SLOTS = 32;
	public final static int SOUND_STOPPED = 0;
	public final static int SOUND_PLAYING = 1;
	public final static int SOUND_PAUSED = 2;
	public final static int SOUND_NOT_READY = 3;
	
	/**
	 * Turns a state code into its constant's name for log lines. Any other value gives
	 * UNKNOWN_STATE.
	 */
	public static String getSoundStateName(int state)
	{
		String stateStr = "UNKNOWN_STATE";
		switch(state)
		{
			case SOUND_STOPPED:   stateStr = "SOUND_STOPPED";
			break;
			case SOUND_PLAYING:   stateStr = "SOUND_PLAYING";
			break;
			case SOUND_PAUSED:   stateStr = "SOUND_PAUSED";
			break;
			case SOUND_NOT_READY:   stateStr = "SOUND_NOT_READY";
			break;
			
		}
		
		return stateStr;
	}
	
	
	/**
	 * One slot entry: the file name used for lookup, the loop flag, the player and the state this
	 * manager keeps for it.
	 */
	class SoundMedia
	{
		public String name;
		public boolean isLooped;
		public MediaPlayer mp;
		public int state;
		public AndroidSoundManager smd;
		public int index;
		
		public SoundMedia()
		{
			name = "";
			state = SOUND_STOPPED;
		}
		
		/**
		 * Compares names without regard to case. Because it takes a SoundMedia, it overloads
		 * Object.equals instead of overriding it.
		 */
		public  boolean equals(SoundMedia m)
		{
			if(m == null || m.name == null)
				return false;
			
			return m.name.equalsIgnoreCase(name);
		}
	}
	
	
	/**
	 * A slot's index is the handle that callers get back from Load. A null entry marks a free
	 * slot.
	 */
	private SoundMedia [] soundList = new SoundMedia[MAX_SOUND_SLOTS];
	
	
	/**
	 * Marks the slot owning the finished player stopped, so a later Play call starts a non-looping
	 * sound that ended again.
	 */
	public void onCompletion(MediaPlayer mp)
	{
		ICE3DLogging.LogDebug(null, "onCompletion called");

		
		// i is declared outside the loop so the check below can see it. If i reaches
		// MAX_SOUND_SLOTS, no slot owns the finished player.
		int i;
		for(i=0; i<MAX_SOUND_SLOTS; i++)
		{
			if(soundList[i]!= null && mp == soundList[i].mp)
				break;
		}
		
		if((i == MAX_SOUND_SLOTS) || (soundList[i] == null))
			return;
		
		soundList[i].state = SOUND_STOPPED;
	}
	
	/**
	 * Matches names exactly and with case, unlike SoundMedia.equals, and returns the lowest
	 * matching slot. Slots whose player is null are skipped.
	 */
	public int getSoundMediaIndex(String filename)
	{
		if(filename == null || soundList == null)
			return -1;
		
		// TODO:: Check what happens if the same file is added again.
		for(int i = 0; i<MAX_SOUND_SLOTS;i++)
		{
			if(soundList[i] != null && soundList[i].mp != null && filename.equals(soundList[i].name))
				return i;
		}
		
		return -1;
	}
	
	
	public SoundMedia getSoundMedia(String filename)
	{
		int indx = getSoundMediaIndex(filename);
		if(indx < 0)
			return  null;
		
		return soundList[indx];
	}
	
	
	/**
	 * Returns the lowest null index. For example, if slots 0 to 2 are filled and slot 1 is then
	 * released, the next Load goes into slot 1.
	 */
	protected int _getFirstFreeSlot()
	{
		int i;
		for(i = 0; i< MAX_SOUND_SLOTS; i++)
		{
			if(soundList[i] == null)
				return i;
		}
		
		return -1;
	}
	
	public int _addSoundMediaToList(SoundMedia sndMedia)
	{
		return 0;
	}
	
	public int Load(String fileName, boolean loopEnable)
	{
		ICE3DLogging.LogDebug(null, "Sound: Trying to load " + fileName);
		
		int emptySlot;
		// A name that is already loaded returns its existing slot, and this call's loop flag is
		// ignored.
		int indx = getSoundMediaIndex(fileName);
		if(indx >= 0)
			return indx;

		// indx is still -1 here, so a full table returns -1.
		if((emptySlot = _getFirstFreeSlot()) < 0)
		{
			ICE3DLogging.LogDebug(null, "File: " + fileName + " not found");
			return indx;
		}


		
		int resId = RawResources.getId(fileName);
		
		if(resId < 0)
			return -1;
		
		try
		{
			MediaPlayer mp = MediaPlayer.create(ICE3DAndroidFramework.getActivity(), resId);
			
			if(mp == null)
			{
				ICE3DLogging.LogDebug(null, "Problem while creating mediaplayer");
				return -1;
			}

			
			mp.setLooping(loopEnable);
			mp.setOnCompletionListener(this);
			mp.setOnErrorListener(this);
			
			SoundMedia sndMedia = new SoundMedia();
			
			sndMedia.name = fileName;
			sndMedia.isLooped = loopEnable;
			sndMedia.mp = mp;
			
			
			// The slot is filled only after the player is set up. An exception before this point
			// leaves the slot free and returns -1.
			soundList[emptySlot] = sndMedia;
			ICE3DLogging.LogDebug(null, "Sound loaded");
			indx = emptySlot;
		}
		catch(Exception e)
		{
			ICE3DLogging.LogThrowable(e);
		}
		
		
		return indx;
		
		
	}
	
	public short SetMedia(String fileName, boolean isContineous, int channelId)
	{
		return 0;
	}
	
	/**
	 * The index is not range-checked, so an empty slot throws. The volume is clamped to 0..100 and
	 * scaled linearly: 150 becomes 1.0 and 25 becomes 0.25.
	 */
	public void SetVolume(int soundIndex, short volume)
	{
		if(soundList[soundIndex].mp != null)
		{
			if(volume > 100)
				volume = 100;
			else if(volume < 0)
				volume = 0;
			
			float fVolume = volume/100f;
			
			soundList[soundIndex].mp.setVolume(fVolume, fVolume);
		}
	}
	
	public void Pause(int soundIndex)
	{
		try
		{
			if(soundIndex < 0 || soundIndex >= MAX_SOUND_SLOTS || soundList[soundIndex] == null || soundList[soundIndex].mp == null)
				return;
		
			// Only a slot that is not paused and not stopped is paused, so a stopped sound is
			// never marked paused.
			if(soundList[soundIndex].mp != null && soundList[soundIndex].state != SOUND_PAUSED && soundList[soundIndex].state != SOUND_STOPPED)
			{
				ICE3DLogging.LogDebug(null, "Pausing sound " + soundList[soundIndex].name);
				soundList[soundIndex].mp.pause();
				soundList[soundIndex].state = SOUND_PAUSED;
			}
		}
		catch(Exception e)
		{
			ICE3DLogging.LogThrowable(e);
		}
		
	}
	
	public void Stop(int soundIndex)
	{
		try
		{
			if(soundIndex < 0 || soundIndex >= MAX_SOUND_SLOTS || soundList[soundIndex] == null || soundList[soundIndex].mp == null)
				return;
		
			if(soundList[soundIndex].mp != null && soundList[soundIndex].state != SOUND_STOPPED)
			{
				ICE3DLogging.LogDebug(null, "Stopping sound " + soundList[soundIndex].name);
				// Pausing and seeking to 0 avoids MediaPlayer.stop. After stop, the player would
				// need preparing again before start, whereas this way Play can simply start it.
				soundList[soundIndex].mp.pause();
				soundList[soundIndex].mp.seekTo(0);
				soundList[soundIndex].state = SOUND_STOPPED;
			}
		}
		catch(Exception e)
		{
			ICE3DLogging.LogThrowable(e);
		}
		
	}
	
	public void Play(int soundIndex)
	{
		try
		{	
			ICE3DLogging.LogDebug(null, "Requesting to play sound: " + soundIndex);
			if(soundIndex < 0 || soundIndex >= MAX_SOUND_SLOTS || soundList[soundIndex] == null || soundList[soundIndex].mp == null)
				return;
		
			// start continues from the current position. After Stop that position is 0; after
			// Pause it is where the sound was paused.
			if(soundList[soundIndex].mp != null && soundList[soundIndex].state != SOUND_PLAYING)
			{
				soundList[soundIndex].mp.start();
				soundList[soundIndex].state = SOUND_PLAYING;
			}
		
		}
		catch(Exception e)
		{
			ICE3DLogging.LogThrowable(e);
		}
		
	}
	
	public void Resume(int soundIndex)
	{
		try
		{
			if(soundIndex < 0 || soundIndex >= MAX_SOUND_SLOTS ||soundList[soundIndex] == null || soundList[soundIndex].mp == null)
				return;
		
			// Stopped slots are skipped, so ResumeAllSounds wakes only sounds that were paused and
			// leaves stopped ones silent.
			if(soundList[soundIndex].mp != null && soundList[soundIndex].state != SOUND_PLAYING &&  soundList[soundIndex].state != SOUND_STOPPED )
			{
				ICE3DLogging.LogDebug(null, "Resuming sound " + soundList[soundIndex].name + " state:"+getSoundStateName(soundList[soundIndex].state));
				soundList[soundIndex].mp.start();
				soundList[soundIndex].state = SOUND_PLAYING;
			}
		}
		catch(Exception e)
		{
			ICE3DLogging.LogThrowable(e);
		}
		
	}
	
	public void StopAllSounds()
	{
		for(int i=0; i<MAX_SOUND_SLOTS; i++)
		{
			if( ( soundList[i] == null)|| (soundList[i].mp == null) )
				continue;
			
			Stop(i);
		}
	}
	
	/**
	 * Pause skips sounds that are already stopped, so calling this and then ResumeAllSounds
	 * restarts only the sounds that were playing.
	 */
	public void PauseAllSounds()
	{
		for(int i=0; i<MAX_SOUND_SLOTS; i++)
		{
			if( ( soundList[i] == null)|| (soundList[i].mp == null) )
				continue;
			
			Pause(i);
		}
	}
	
	public void ResumeAllSounds()
	{
		for(int i=0; i<MAX_SOUND_SLOTS; i++)
		{
			if( ( soundList[i] == null)|| (soundList[i].mp == null) )
				continue;
			
			Resume(i);
		}
	}
	
	public void SetMP4(String fileName)
	{
		
	}
	
	public void ReleaseAll()
	{
		for(int i=0; i<MAX_SOUND_SLOTS; i++)
			Release(i);
	}
	
	/**
	 * The index is not range-checked. After release, the slot is null and the next Load can reuse
	 * it.
	 */
	public void Release(int soundIndex)
	{
		try
		{
			if(soundList[soundIndex] != null)
			{
				if(soundList[soundIndex].mp != null)
				{
					soundList[soundIndex].mp.stop();
					soundList[soundIndex].mp.reset();
					soundList[soundIndex].mp.release();
					soundList[soundIndex].mp = null;
				}
				soundList[soundIndex] = null;
			}
		}
		catch(Exception e)
		{
			ICE3DLogging.LogThrowable(e);
		}
		
	}
	
	/**
	 * GetState and the accessors below index the array directly, so an empty slot throws
	 * NullPointerException.
	 */
	public int GetState(int soundIndex)
	{
		return soundList[soundIndex].state;
	}
	
	
	public boolean Seek(int soundIndex, int Offset)
	{
		soundList[soundIndex].mp.seekTo(Offset);
		return true;
	}
	
	public boolean Seek(int soundIndex, int Offset, int size)
	{
		soundList[soundIndex].mp.seekTo(Offset);
		return true;
	}
	
	public int GetCurrentPosition(int soundIndex)
	{
		return soundList[soundIndex].mp.getCurrentPosition();
	}
	
	public int GetDuration(int soundIndex)
	{
		return soundList[soundIndex].mp.getDuration();
	}
	
	public void SetLooping(int soundIndex, boolean loop)
	{
		soundList[soundIndex].mp.setLooping(loop);
	}
	/**
	 * Returning false makes MediaPlayer call onCompletion after an error, which marks the slot
	 * stopped.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		ICE3DLogging.LogDebug(null, "Something went wrong: " + what + "   [" +extra+"]");
		return false;
	}
}
