package com.evsalin.sdk.lib.and;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Media player that can also copy the streamed video into the file cache, showing the download
 * as the progress bar's secondary progress.
 */
public class StreamingMediaPlayer extends MediaPlayer
{
	private static String LOGTAG = "StreamingMediaPlayer";
	private static final int iBufferSize = 16384;

	private ProgressBar mProgressBar;
	private boolean bCache;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public StreamingMediaPlayer(Context context, TextView textStreamed, ImageButton playButton,
			Button streamButton, ProgressBar progressBar, boolean bCache)
	{
		super();
		mProgressBar = progressBar;
		this.bCache = bCache;
	}

	/**
	 * Copies the video at sAddress into fInto on a background thread ("EvsalinVideoDownload"),
	 * which is returned; null (nothing done) for a null file or when caching is off.
	 */
	public Thread downloadFile(final String sAddress, final File fInto)
	{
		if (fInto == null || !bCache)
			return null;
		Thread tDownload = new Thread(new Runnable() {
			public void run() {
				vDownload(sAddress, fInto);
			}
		}, "EvsalinVideoDownload");
		tDownload.start();
		return tDownload;
	}

	/**
	 * Writes into a temporary file beside fInto and renames it when complete, so the cache never
	 * holds a partial video.
	 */
	private void vDownload(String sAddress, File fInto)
	{
		File fTemp = null;
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			// The temporary file sits in the same directory, so renameTo stays on one filesystem.
			// createTempFile gives each download its own name.
			fTemp = File.createTempFile(fInto.getName() + ".part", ".tmp", fInto.getParentFile());
			conn = (HttpURLConnection) new URL(sAddress).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status other than 200 is a failure, and the temporary file is then deleted.
			int iStatus = conn.getResponseCode();
			if (iStatus != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP status " + iStatus);

			// -1 when the server sends no length; then no progress is shown and the size is not
			// checked.
			long lTotal = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(fTemp);
			byte[] buf = new byte[iBufferSize];
			long lRead = 0;
			int iLastPercent = -1;
			int n;
			while ((n = in.read(buf)) != -1)
			{
				out.write(buf, 0, n);
				lRead += n;
				if (lTotal > 0)
				{
					// Computed in long, e.g. 5,242,880 of 10,485,760 bytes gives 50. A post is
					// made only when the percent changes.
					int iPercent = (int) (lRead * 100 / lTotal);
					if (iPercent != iLastPercent)
					{
						iLastPercent = iPercent;
						vPostSecondaryProgress(iPercent);
					}
				}
			}
			// Closed before the size check and the rename, so every byte is on disk. Nulling out
			// keeps finally from closing it twice.
			out.close();
			out = null;
			if (lTotal > 0 && lRead != lTotal)
				throw new IOException("incomplete, " + lRead + " of " + lTotal + " bytes");
			// A failed rename counts as a failed download, and finally deletes the temporary file.
			if (!fTemp.renameTo(fInto))
				throw new IOException("cannot rename " + fTemp + " to " + fInto);
			vPostSecondaryProgress(100);
			EvsalinUtil.logMessage(LOGTAG, Log.DEBUG, "cached " + sAddress + " (" + lRead + " bytes)");
		} catch (Exception e) {
			EvsalinUtil.logMessage(LOGTAG, Log.ERROR, "download of " + sAddress + " failed: " + e.toString());
		} finally {
			// Errors while closing are ignored; the outcome has already been logged.
			try { if (out != null) out.close(); } catch (IOException e) {}
			try { if (in != null) in.close(); } catch (IOException e) {}
			if (conn != null)
				conn.disconnect();
			// after a success the temporary file is gone (renamed)
			if (fTemp != null && fTemp.exists())
				fTemp.delete();
		}
	}

	// Sets the secondary progress on the UI thread, scaled from percent to the bar's maximum.
	private void vPostSecondaryProgress(final int iPercent)
	{
		if (mProgressBar == null)
			return;
		mHandler.post(new Runnable() {
			public void run() {
				// Scaled to the bar's maximum, e.g. 50 percent of a maximum of 1000 gives 500.
				mProgressBar.setSecondaryProgress(iPercent * mProgressBar.getMax() / 100);
			}
		});
	}
}
