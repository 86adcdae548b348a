package com.pririvan.standin;

import android.app.Activity;

import com.evsalin.sdk.lib.and.EvsalinView;
import com.evsalin.sdk.lib.and.unity.EvsalinUnityPlugin;
import com.evsalin.sdk.lib.and.unity.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part for the plug-in: opens the host activity, requests an interstitial, shows it
 * once ready and closes it, then shows a banner at the bottom. The stand-in UnityPlayer prints each
 * message the plug-in sends to Unity.
 *
 *   mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() throws Exception {
		StandInServer server = AppHost.startServer();
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		EvsalinUnityPlugin plugin = EvsalinUnityPlugin.instance();

		plugin.requestInterstitalAd1("YOUR_EVSALIN_APP_ID");
		// as Unity does, show it once the plug-in said it is ready
		for (int i = 0; i < 50 && !said("onAdmAdReadyInterstitial"); i++) {
			wait(1);
		}
		plugin.showInterstitalAd1();
		wait(EvsalinView.iAdInternalTimeout + 1);
		AppHost.tap(activity, "Skip Ad >>");
		wait(2);
		plugin.showBannerAd("YOUR_EVSALIN_APP_ID", 5);
		wait(2);
		new AppHost().printScreen(activity);
		server.stop();
	}

	static boolean said(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EVSALIN_UNITY")) {
			if (item.msg.contains(message)) {
				return true;
			}
		}
		return false;
	}

	static void wait(int seconds) throws Exception {
		for (int i = 0; i < seconds * 5; i++) {
			Thread.sleep(40);
			AppHost.idle(Duration.ofMillis(200));
		}
	}
}
