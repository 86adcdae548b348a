/*
 * A RelativeLayout that plays a video ad on a SurfaceView, with a centered spinner and a
 * controller bar, and reports playback tracking events. The constructor builds the views and picks
 * either the cached file's descriptor or the URL as the data source. It then adds itself to the ad
 * view, starts a polling thread and schedules a close button. surfaceCreated sets the display and
 * begins async preparation, and onPrepared fits the surface to the video, starts playback and
 * shows the controller. onCompletion or vEvsalinCleanup sets the volatile bFinishedPlaying flag,
 * which ends the polling thread; that thread shares the quartile flags with the player callbacks.
 */
package com.evsalin.sdk.lib.and;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class EvsalinVideoView extends RelativeLayout implements SurfaceHolder.Callback, EvsalinVideoConView.MediaPlayerControl, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, android.media.MediaPlayer.OnErrorListener, EvsalinViewEvents
{
    private static String LOGTAG = "EvsalinVideoView";
    /**
     * Bound to the looper of the thread that constructs the view; it carries only the delayed
     * close-button task, which vEvsalinCleanup removes.
     */
    private Handler     handler = new Handler();    
    private Context     mContext;
    private ProgressBar mProgressBar;
    /**
     * Optional; when not null it gets MAKE_VISIBLE once the video is prepared.
     */
    private Handler     mLoadCompleteH;

    /**
     * Each event flag goes from false to true at most once, so each tracking event is sent at most
     * once per view.
     */
    private boolean bEvnt_ImpressionStatusSent   = false;
    private boolean bEvnt_FirstQuartileStatusSend= false;
    private boolean bEvnt_SecondQuartileStatusSend= false;
    private boolean bEvnt_thirdQuartileStatusSend= false;
    /**
     * Volatile because the polling thread reads it while player callbacks and vEvsalinCleanup
     * write it on other threads.
     */
    private volatile boolean bFinishedPlaying = false;
    /**
     * Viewed share of the video in percent, from 0 to 100, rounded to two decimals.
     */
    private double  dVideoViewedPercentage = 0;
    /**
     * Keeps prepareAsync to a single call when the surface is created more than once.
     */
    private boolean bPrepareStarted = false;
    
    private EvsalinAd          mAd;
    private EvsalinView        mAdmView;
    
    private RelativeLayout.LayoutParams lpRelLayout;
    private RelativeLayout.LayoutParams lpVideoView;
    private SurfaceView   mSurfaceView;
    private RelativeLayout.LayoutParams lpMediaController;
    private EvsalinVideoConView   mMediaController;
    private StreamingMediaPlayer mMediaPlayer;
    private RelativeLayout.LayoutParams lpProgress;

    public EvsalinVideoView(Context context, int newWidth, int newHeight, EvsalinAd ad, Handler loadingCompletedHandler,
            EvsalinView.AnimationEndListener animationListener, EvsalinView madView)
    {
        super(context);
        
        mContext = context;
        mAd = ad;
        mAdmView = madView;
        mLoadCompleteH = loadingCompletedHandler;

        bEvnt_ImpressionStatusSent=false;
        bEvnt_SecondQuartileStatusSend = false;
        bEvnt_thirdQuartileStatusSend = false;
        
        lpRelLayout = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        // The size is only a starting point: onPrepared overwrites width and height to match the
        // video's aspect ratio.
        lpVideoView = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 
                LayoutParams.WRAP_CONTENT);
        lpVideoView.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        lpProgress  = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpProgress.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        lpProgress.addRule(RelativeLayout.CENTER_HORIZONTAL);

        
        mSurfaceView = new SurfaceView(mContext);
        mSurfaceView.setLayoutParams(lpVideoView);
        
        lpMediaController = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpMediaController.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        lpMediaController.addRule(RelativeLayout.CENTER_HORIZONTAL);
        
        setLayoutParams(lpRelLayout);
        EvsalinUtil.logMessage(LOGTAG, Log.DEBUG, "showVideo()");
        
        // Preparation is deferred until this callback reports the surface, so nothing plays before
        // the display exists.
        SurfaceHolder videoHolder = mSurfaceView.getHolder();
        videoHolder.addCallback(this);

        mMediaController = new EvsalinVideoConView(mContext);
        
        // The player drives the controller's pause button and progress bar directly.
        mMediaPlayer = new StreamingMediaPlayer(context, null, 
                                   mMediaController.mPauseButton, null, mMediaController.mProgress, true);

            try {
            mMediaController.setPadding(0, 10, 0, 10);
            mMediaController.setLayoutParams(lpMediaController);
            
            // play from the cache if present, otherwise stream and cache the file
            EvsalinFileCache fc = EvsalinFileCache.getInstance(mContext);
            File fCached = fc.getFile(mAd.getBannerUrl());
        if( fCached.exists())
        {
          // The cached file is passed as a descriptor, and the stream is closed right after
          // setDataSource returns.
          FileInputStream inputStream = new FileInputStream(fCached);   
          mMediaPlayer.setDataSource(inputStream.getFD());      
          inputStream.close();
        }
        else
        {
          mMediaPlayer.setDataSource(mAd.getBannerUrl());
          mMediaPlayer.downloadFile(mAd.getBannerUrl(), fCached);          
        } 
            
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            
            // The small spinner stays visible until onPrepared hides it.
            mProgressBar = new ProgressBar(mContext,null,android.R.attr.progressBarStyleSmall);
            mProgressBar.setLayoutParams(lpProgress);
            mProgressBar.setVisibility(VISIBLE);
            
            this.addView(mSurfaceView);
            this.addView(mProgressBar);
            
            mAdmView.vAddView(this);
            startVideoTracking();

            // Runs after iAdInternalTimeout seconds, for example 5 gives a 5000 ms delay, and adds
            // the close button only when the ad type is 2; failures are ignored.
            handler.postDelayed(new Runnable(){
                public void run() {
                    try{
                    	if(EvsalinView.getAdType() == 2)
                    		mAdmView.vAddCloseButton();
                    }catch(Exception ex){}
                }
            }, EvsalinView.iAdInternalTimeout*1000L
            );

        } catch (Exception e) {
            // Any failure during setup is only logged, so the view may be left partly built.
            EvsalinUtil.logMessage(LOGTAG, Log.ERROR, "Create, error:"+e.toString());
        }
    }

    private void startVideoTracking() {
        try{
            new Thread(new Runnable() 
            {
                // A 50 ms interval bounds how late a quartile event can fire after its threshold
                // is crossed.
                int     iTimer      = 50; // in ms
                
                public void run() 
                {
                    // Polls every 50 ms until onCompletion or vEvsalinCleanup (an ad closed
                    // early) sets bFinishedPlaying, a volatile flag.
                    while (!bFinishedPlaying) 
                    {
                        try {
                            Thread.sleep(iTimer);
                            
                            // Position is sampled only while playing, so paused time triggers no
                            // events.
                            if (mMediaPlayer.isPlaying())
                            {
                                Double currentPosition = (double) mMediaPlayer.getCurrentPosition();
                                Double totalDuration = (double) mMediaPlayer.getDuration();
                            
                                // Checked again after sampling, because completion may have set
                                // the flag during the sleep.
                                if(bFinishedPlaying)
                                    continue;
                                else 
                                {
                                    // The impression goes out on the first poll with a position
                                    // above 0; the else-if means no quartile is checked in that
                                    // same poll.
                                    if(bEvnt_ImpressionStatusSent==false && currentPosition > 0)
                                    {
                                        sendVideoVASTStatus("impression");
                                        bEvnt_ImpressionStatusSent = true;
                                    }
                                    else if(totalDuration > 0)
                                    {
                                        // For total 20000 ms and position 5000 ms: 15000 ms
                                        // remain, that is 75 percent, so 100 - 75 = 25 percent
                                        // viewed, which sends firstquartile.
                                        Double playedPercentage = totalDuration - currentPosition;
                                        Double perInDecimal = (playedPercentage/totalDuration *100);
                                        Double videoViewed = 100 - perInDecimal;
                                        dVideoViewedPercentage = RoundTo2Decimals(videoViewed);
                                        // The else-if chain sends at most one quartile per poll; a
                                        // jump straight past 50 sends firstquartile now and
                                        // midpoint on the next poll.
                                        if(dVideoViewedPercentage >= 25 && !bEvnt_FirstQuartileStatusSend)
                                        {
                                            bEvnt_FirstQuartileStatusSend = true;
                                            sendVideoVASTStatus("firstquartile");
                                        }
                                        else if(dVideoViewedPercentage >= 50 && !bEvnt_SecondQuartileStatusSend)
                                        {
                                            bEvnt_SecondQuartileStatusSend = true;
                                            sendVideoVASTStatus("midpoint");
                                        }
                                        else if(dVideoViewedPercentage >= 75 && !bEvnt_thirdQuartileStatusSend)
                                        {
                                            bEvnt_thirdQuartileStatusSend = true;
                                            sendVideoVASTStatus("thirdquartile");
                                        }                                        
                                    }
                                }
                            }
                        } catch (Exception e) {}
                    }
                }
            }).start();
        }catch(Exception ex){}
    }
    
    /**
     * Each event gets its own thread, so neither the UI thread nor the polling thread waits on the
     * request. Impression uses the impression pixel, and other events use mVastTrackers by name.
     * An event with no tracker is dropped.
     */
    private void sendVideoVASTStatus(String sEvent){
        try{
            new Thread(new Runnable() {
                public void run() {
                    if(sEvent.equals("impression"))
                    {
                        mAdmView.vSendTracking(mAd.getImpressionTrackingPixel(), "impression");
                    }
                    else if( mAd.mVastTrackers.containsKey(sEvent))                      
                        mAdmView.vSendTracking(mAd.mVastTrackers.get(sEvent), sEvent);
                }
            }).start();
        } catch(Exception ex) {}
    }
    
  /**
   * Rounds to at most two decimals, e.g. 33.3333 becomes 33.33; formatted with a dot separator in
   * every locale, so that the text parses back.
   */
  double RoundTo2Decimals(double val) {
      // The pattern drops trailing zeros, so 25.0 formats as "25" and parses back to 25.0.
      DecimalFormat df2 = new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US));
      return Double.valueOf(df2.format(val));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) 
    {
        EvsalinUtil.logMessage(LOGTAG, Log.ERROR, "onError");
        // Returning false marks the error as not handled, so MediaPlayer goes on to call its
        // completion listener.
        return false;
    }

    public void onPrepared(MediaPlayer mp) {
        
        EvsalinUtil.logMessage(LOGTAG, Log.ERROR, "onPrepared");
        mProgressBar.setVisibility(GONE);
        // Skipped when no load-complete handler was given.
        if(mLoadCompleteH!=null)
            mLoadCompleteH.sendEmptyMessage(EvsalinView.MAKE_VISIBLE);
        
        try{
            
            int surfaceView_Width = mSurfaceView.getWidth();
            int surfaceView_Height = mSurfaceView.getHeight();
            

            float video_Width = mMediaPlayer.getVideoWidth();
            float video_Height = mMediaPlayer.getVideoHeight();
            // For a 1080x600 surface and a 1280x720 video: the width ratio is 0.84, above the
            // height ratio of 0.83. Height is then the tighter fit, giving 600 high and 600*1.78 =
            // 1066 wide.
            float ratio_width = surfaceView_Width / video_Width;
            float ratio_height = surfaceView_Height / video_Height;
            float aspectratio = video_Width / video_Height;

            ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();

            if (ratio_width > ratio_height) {
                layoutParams.width = (int) (surfaceView_Height * aspectratio);
                layoutParams.height = surfaceView_Height;
            } else {
                layoutParams.width = surfaceView_Width;
                layoutParams.height = (int) (surfaceView_Width / aspectratio);
            }
            mSurfaceView.setLayoutParams(layoutParams);
        }catch(Exception ex){}
        
        // Playback starts before the controller is bound to this view and shown, and the start
        // event is sent last.
        mMediaPlayer.start();
        mMediaController.setMediaPlayer(this);
        mMediaController.setAnchorView(this);
        mMediaController.show();
        sendVideoVASTStatus("start");
    }

    public void onCompletion(MediaPlayer mp) {
    	EvsalinUtil.logMessage(LOGTAG, Log.INFO, "onCompletion");
    	bFinishedPlaying = true;
    	// Complete is reported only for a video that reached its third quartile.
    	if(bEvnt_thirdQuartileStatusSend)
    		sendVideoVASTStatus("complete");
    	try{
	    	// Stop and release run only while the player still reports playing.
	    	if(mMediaPlayer != null && mMediaPlayer.isPlaying())
	    	{
	    		mMediaPlayer.stop();
	    		mMediaPlayer.release();    		
	    	}
    	}catch(Exception ex){}
        // The ad view is closed whether or not the release succeeded.
        mAdmView.vCloseView();
    }

    // surface callbacks
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
    }

    /**
     * Preparation waits for the surface, because the display must be set before the player can
     * render. A surface created again (the app back from the background) only gets the display.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        mMediaPlayer.setDisplay(holder);
        if (!bPrepareStarted) {
            bPrepareStarted = true;
            mMediaPlayer.prepareAsync();
        }
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
    }

    // MediaController callbacks
    @Override
    public void start() {
      mMediaPlayer.start();
      if(bEvnt_ImpressionStatusSent)
          sendVideoVASTStatus("resume");
    }

    @Override
    public void pause() {
      mMediaPlayer.pause();
      // Every pause from the controller sends a pause event, with no check for duplicates.
      sendVideoVASTStatus("pause");
    }

    @Override
    public int getDuration() {
      // Returns 0 when the player throws, for example after release.
      int i = 0;
      try{
          i = mMediaPlayer.getDuration();
      }catch(Exception ex){}
      return i;
    }

    @Override
    public int getCurrentPosition() {
      // Returns 0 when the player throws, for example after release.
      int i = 0;
      try{
          i = mMediaPlayer.getCurrentPosition();
      }catch(Exception ex){}
      return i;
    }

    @Override
    public void seekTo(int pos) {
      mMediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying()
    {
        // Reports not playing when the player throws.
        boolean i =false;
        try{
          i = mMediaPlayer.isPlaying();
        }catch(Exception ex){}
        return i;
    }

    @Override
    public int getBufferPercentage() {
      // A constant 0, since buffering progress is not tracked here.
      return 0;
    }

    @Override
    public boolean canPause() {
      return true;
    }

    @Override
    public boolean canSeekBackward() {
      return true;
    }

    @Override
    public boolean canSeekForward() {
      // The controller is told forward seeking is not allowed, while backward seeking is.
      return false;
    }

    @Override
    public boolean isFullScreen() {
      return false;
    }

    @Override
    public void toggleFullScreen() {}

    /**
     *  Stops and releases the media player, and drops the pending close button.
     */
      public void vEvsalinCleanup(){
        // Setting the flag first ends the polling thread before the player is torn down.
        bFinishedPlaying = true;
        // A null token removes every pending task on this handler, including the close-button
        // task.
        handler.removeCallbacksAndMessages(null);
        try{
            if(mMediaPlayer != null)
            {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        } catch (Exception ex){}    
      }
      
} // end of class
