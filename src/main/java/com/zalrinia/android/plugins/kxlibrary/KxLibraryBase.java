package com.zalrinia.android.plugins.kxlibrary;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * What KxLibrary shares with its host: the single instance Unity calls, Unity's activity and the
 * messages back to the game object "KxLibraryManager".
 */
public class KxLibraryBase
{
	protected static final String TAG = "KxLibrary";

	/** the Unity game object that receives this plug-in's messages */
	public static final String GAME_OBJECT = "KxLibraryManager";

	private static KxLibrary _instance;

	public static synchronized KxLibrary instance()
	{
		if (_instance == null)
			_instance= new KxLibrary();
		return _instance;
	}

	/** Unity's current activity */
	protected Activity getActivity()
	{
		return UnityPlayer.currentActivity;
	}

	protected void UnitySendMessage(String method, String message)
	{
		UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
	}

	/** runs the task on the activity's UI thread; an exception is logged, not thrown */
	protected void runSafelyOnUiThread(final Runnable task)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					task.run();
				}
				catch (Exception ex)
				{
					Log.e(TAG, "error on the UI thread", ex);
				}
			}
		});
	}

	/** true while Unity's activity exists and is neither finishing nor destroyed */
	protected boolean isActivityAlive()
	{
		Activity activity= getActivity();
		return activity != null && !activity.isFinishing() && !activity.isDestroyed();
	}
}
