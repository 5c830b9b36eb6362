/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, the engine that hosts the plug-ins. It is
 * not Unity: it holds the current activity and logs each message the game would receive. Built
 * with the plug-ins so they compile and run under Robolectric; left out of the packaged jar.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	/** the activity Unity runs in; the host sets it */
	public static Activity currentActivity;

	/** logs gameObject, method and message under the tag "Unity" */
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
