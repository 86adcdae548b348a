package com.evsalin.sdk.lib.and;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Control bar of the video ad: a pause/play button and a seek bar that follows playback.
 * The viewer may only seek back.
 */
public class EvsalinVideoConView extends LinearLayout
{
	private static String LOGTAG = "EvsalinVideoConView";
	// progress update period, in ms
	private static final int iUpdateInterval = 500;
	// the seek bar counts in per mille of the duration
	private static final int iProgressMax = 1000;

	public ImageButton mPauseButton;
	public SeekBar     mProgress;

	private MediaPlayerControl mPlayer;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean bShowing = false;

	/**
	 * What the bar needs from the player it controls.
	 */
	public interface MediaPlayerControl
	{
		void start();
		void pause();
		int getDuration();
		int getCurrentPosition();
		void seekTo(int pos);
		boolean isPlaying();
		int getBufferPercentage();
		boolean canPause();
		boolean canSeekBackward();
		boolean canSeekForward();
		boolean isFullScreen();
		void toggleFullScreen();
	}

	// Refreshes the bar and posts itself again while the bar is shown.
	private Runnable mUpdater = new Runnable() {
		public void run() {
			if (!bShowing)
				return;
			vUpdateProgress();
			vUpdatePauseButton();
			mHandler.postDelayed(this, iUpdateInterval);
		}
	};

	public EvsalinVideoConView(Context context)
	{
		super(context);
		setOrientation(HORIZONTAL);

		mPauseButton = new ImageButton(context);
		mPauseButton.setImageResource(android.R.drawable.ic_media_pause);
		mPauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vDoPauseResume();
			}
		});

		mProgress = new SeekBar(context);
		mProgress.setMax(iProgressMax);
		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser)
					vUserSeek(progress);
			}
			public void onStartTrackingTouch(SeekBar bar) {}
			public void onStopTrackingTouch(SeekBar bar) {}
		});

		addView(mPauseButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Width 0 with weight 1 gives the seek bar all the width the button leaves.
		addView(mProgress, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
	}

	public void setMediaPlayer(MediaPlayerControl player)
	{
		mPlayer = player;
		// The icon is set at once to match the new player's state.
		vUpdatePauseButton();
	}

	/**
	 * Puts the bar into the anchor, a ViewGroup, keeping the layout parameters the bar was given.
	 */
	public void setAnchorView(View anchor)
	{
		// A view can have only one parent, so the bar leaves its old one first; otherwise addView
		// would throw.
		ViewGroup vgOld = (ViewGroup) getParent();
		if (vgOld != null)
			vgOld.removeView(this);
		// addView(View) uses this view's own getLayoutParams()
		((ViewGroup) anchor).addView(this);
	}

	/**
	 * Makes the bar visible and starts following playback.
	 */
	public void show()
	{
		setVisibility(VISIBLE);
		// The guard keeps a second show() from starting another updater chain, which would refresh
		// the bar twice per period.
		if (!bShowing)
		{
			bShowing = true;
			mHandler.post(mUpdater);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Nothing left to follow once the bar leaves the window.
		super.onDetachedFromWindow();
		// Reset here, so a later show() starts the updater again.
		bShowing = false;
		mHandler.removeCallbacks(mUpdater);
	}

	private void vUpdateProgress()
	{
		if (mPlayer == null)
			return;
		mProgress.setProgress(iPerMille(mPlayer.getCurrentPosition()));
	}

	private int iPerMille(int iPos)
	{
		int iDuration = mPlayer.getDuration();
		// A zero or unknown (negative) duration puts the bar at 0 instead of dividing by zero.
		if (iDuration <= 0)
			return 0;
		// Computed in long, e.g. a position of 3,000,000 ms times 1000 would overflow an int.
		// 30,000 ms of 120,000 ms gives 250.
		return (int) ((long) iPos * iProgressMax / iDuration);
	}

	private void vUpdatePauseButton()
	{
		if (mPlayer == null)
			return;
		if (mPlayer.isPlaying())
			mPauseButton.setImageResource(android.R.drawable.ic_media_pause);
		else
			mPauseButton.setImageResource(android.R.drawable.ic_media_play);
	}

	private void vDoPauseResume()
	{
		if (mPlayer == null)
			return;
		if (mPlayer.isPlaying())
		{
			// A player that cannot pause keeps playing, and the icon is still refreshed to match.
			if (mPlayer.canPause())
				mPlayer.pause();
		}
		else
			mPlayer.start();
		vUpdatePauseButton();
	}

	/**
	 * A user's move of the seek bar: refused (bar set back) in a direction the player does not
	 * allow, otherwise a seek through the control.
	 */
	private void vUserSeek(int iProgress)
	{
		if (mPlayer == null)
			return;
		int iCurrent = mPlayer.getCurrentPosition();
		// The inverse of iPerMille: 250 per mille of 120,000 ms gives 30,000 ms.
		int iNewPos = (int) ((long) mPlayer.getDuration() * iProgress / iProgressMax);
		if ((iNewPos > iCurrent && !mPlayer.canSeekForward()) || (iNewPos < iCurrent && !mPlayer.canSeekBackward()))
		{
			EvsalinUtil.logMessage(LOGTAG, Log.DEBUG, "seek refused: " + iNewPos);
			// Moves the bar back to the playing position. setProgress from code has fromUser
			// false, so it does not call vUserSeek again.
			mProgress.setProgress(iPerMille(iCurrent));
			return;
		}
		// No seek is made when the target equals the current position.
		if (iNewPos != iCurrent)
			mPlayer.seekTo(iNewPos);
	}
}
