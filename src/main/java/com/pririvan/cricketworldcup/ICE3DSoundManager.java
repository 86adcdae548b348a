/*
 * Plays short sounds through a SoundPool of up to five simultaneous streams. load turns a resource
 * name into a sound id. play starts a sound and records its stream id in streamIds, keyed by sound
 * id; pause, resume and stop look entries up there, and pauseAll and resumeAll walk the whole map.
 * The volume setters change only the levels that later play calls use.
 */
package com.pririvan.cricketworldcup;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ICE3DSoundManager {

	private SoundPool soundPool;
	private float rightVolume;
	private float leftVolume;
	/**
	 * Maps a sound id to its most recent stream id; playing the same sound again replaces the
	 * entry, so only the newest stream is controlled.
	 */
	private Map<Integer, Integer> streamIds;

	ICE3DSoundManager(ICE3DAndroidFramework ice3DAndroid){
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

		streamIds = new HashMap<Integer, Integer>(30);
		
		AudioManager mgr = (AudioManager)ice3DAndroid.getIceAndroidActivity().getSystemService(Context.AUDIO_SERVICE);
		if(mgr != null){
			// Both channels start at the music stream's current volume as AudioManager reports it.
			rightVolume = leftVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		
	}

	public int load(String name)
	{
		int retVal = -1;

		try
		{
			
			int resourceId = RawResources.getId(name);
			
			// A negative resource id skips loading and leaves the result at -1.
			if(resourceId >= 0){
				retVal = soundPool.load(ICE3DAndroidFramework.getActivity(), resourceId, 1);
			}
			
		}
		catch (Exception e)
		{
			ICE3DLogging.LogThrowable(e);
		}

		return retVal;
	}

	public synchronized void pauseAll()
	{
		try {
			
			Set<Map.Entry<Integer, Integer>> set = streamIds.entrySet();
			
			Iterator<Map.Entry<Integer, Integer>> iterator = set.iterator();
			
			while(iterator.hasNext()){
				
				Map.Entry<Integer, Integer> entry = iterator.next();
				
				Integer v = entry.getValue();
				
				if(v != null){
					soundPool.pause(v);
				}
			}
			
		} catch (Exception e) {
			ICE3DLogging.LogThrowable(e);
		}
	}
	public synchronized void resumeAll()
	{
		try {
			
			Set<Map.Entry<Integer, Integer>> set = streamIds.entrySet();
			
			Iterator<Map.Entry<Integer, Integer>> iterator = set.iterator();
			
			while(iterator.hasNext()){
				
				Map.Entry<Integer, Integer> entry = iterator.next();
				
				Integer v = entry.getValue();
				
				if(v != null){
					soundPool.resume(v);
				}
			}
			
		} catch (Exception e) {
			ICE3DLogging.LogThrowable(e);
		}
	}

	public synchronized boolean pause(int nAppSoundId)
	{
		boolean retVal = false;

		try
		{
			int retPlayID = getStreamId(nAppSoundId);
			if(retPlayID >= 0)
			{
				soundPool.pause(retPlayID);
				retVal = true;
			}
		}
		catch(Exception ex)
		{
			ICE3DLogging.LogThrowable(ex);
		}

		return retVal;
	}

	public synchronized boolean resume(int nAppSoundId)
	{
		boolean retVal = false;

		try
		{
			int retPlayID = getStreamId(nAppSoundId);
			if(retPlayID >= 0)
			{
				soundPool.resume(retPlayID);
				retVal = true;
			}
		}
		catch(Exception ex)
		{
			ICE3DLogging.LogThrowable(ex);
		}

		return retVal;
	}

	public synchronized boolean stop(int nAppSoundId)
	{
		boolean retVal = false;

		try
		{
			int soundID = getStreamId(nAppSoundId);
			if(soundID != -1)
			{
				soundPool.stop(soundID);
				
				// Once the entry is removed, pause, resume and stop for this sound return false
				// until it is played again.
				streamIds.remove(nAppSoundId);

				retVal = true;

			}
		}
		catch(Exception ex)
		{
			ICE3DLogging.LogThrowable(ex);
		}

		return retVal;
	}
	
	public synchronized boolean play(int soundId, boolean bLoop){
		int loop = 0;
		boolean bRet = false;
		
		if(bLoop){
			// -1 tells SoundPool to loop until stopped; 0 plays once.
			loop = -1;
		}
		
		try {

			int playId  = soundPool.play(soundId, leftVolume, rightVolume, 1, loop, 1.0f);
			
			// SoundPool.play returns 0 when it fails, so nothing is stored and false is returned.
			if(playId != 0){
				streamIds.put(soundId, playId);
				bRet = true;
			}
		} catch (Exception e) {
			ICE3DLogging.LogThrowable(e);
		}
		return bRet;
	}
	
	protected synchronized int getStreamId(int nAppSoundId)
	{
		int retSoundID = -1;

		Integer val = streamIds.get(nAppSoundId);
		if(val != null){
			retSoundID = val.intValue();
		}
		
		
		return retSoundID;
	}

	public void setVolume(float volume){

		rightVolume = volume;
		leftVolume = volume;
	}

	public void setLeftVolume(float volume){

		leftVolume = volume;
	}

	public void setRightVolume(float volume){

		rightVolume = volume;
	}

	public synchronized void release()
	{
		try {
			soundPool.release();
		} catch (Exception e) {
			ICE3DLogging.LogThrowable(e);
		}
	}

}
