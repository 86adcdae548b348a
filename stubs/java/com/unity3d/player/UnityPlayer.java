// Stand-in for the Unity Android player: the host activity and the message channel to game objects.
package com.unity3d.player;

import android.app.Activity;

/**
 * Holds the activity Unity runs in; messages to game objects are printed on one line.
 */
public class UnityPlayer {
	/** Set by Unity, or by whatever plays Unity's part. */
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String parameter) {
		System.out.println("UnitySendMessage " + gameObject + "." + method + "(\"" + parameter + "\")");
	}
}
