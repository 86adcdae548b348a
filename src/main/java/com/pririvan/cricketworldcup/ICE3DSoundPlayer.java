/*
 * Wraps a MediaPlayer created from one resource, with play, pause, resume, stop and release. Each
 * call does nothing once release has cleared the player, and the boolean methods always return
 * true.
 */
package com.pririvan.cricketworldcup;

import android.media.MediaPlayer;

public class ICE3DSoundPlayer {


	protected MediaPlayer mediaPlayer;
	

	public ICE3DSoundPlayer(ICE3DAndroidFramework ice3DAndroid, int resId) throws ICE3DSoundPlayerException{
		
		mediaPlayer = MediaPlayer.create(ice3DAndroid.getIceAndroidActivity(), resId);
		
		if(mediaPlayer == null){
			// MediaPlayer.create returns null when it cannot build a player, and this surfaces
			// that as a checked exception.
			throw new ICE3DSoundPlayerException("could not create MediaPlayer object from resId " + resId);
		}
	}
	
	public boolean play(){
		
		if(mediaPlayer!= null)
		{
			mediaPlayer.start();
		}
		
		return true;
	}
	
	public boolean stop(){
		
		if(mediaPlayer!= null)
		{
			mediaPlayer.stop();
			// Prepared again, so play() and resume() can start it after a stop.
			try {
				mediaPlayer.prepare();
			} catch (Exception e) {
				ICE3DLogging.LogThrowable(e);
			}
		}
		
		return true;
	}
	
	public boolean pause(){
		
		if(mediaPlayer != null)
		{
			mediaPlayer.pause();
		}
		
		return true;
	}
	
	public boolean resume(){
		
		if(mediaPlayer != null)
		{
			mediaPlayer.start();
		}
		
		return true;
	}
	
	public void setVolume(float leftVol, float rightVol) { }
	
	public void release(){
		if(mediaPlayer != null)
		{
			mediaPlayer.release();
			
			// Nulling the field turns every later call into a no-op instead of touching a released
			// player.
			mediaPlayer = null;
		}
	}

	public static class ICE3DSoundPlayerException extends Exception{

		public ICE3DSoundPlayerException(String message) {
			super(message);
		}

	}

}
