package com.zalrinia.android.plugins.photohelper;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * What PhotoHelper shares with its host: the single instance Unity calls, Unity's activity and
 * the messages back to the game object "PhotoHelperManager".
 */
public class PhotoHelperBase {

	protected static final String TAG = "PhotoHelper";

	/** the Unity game object that receives this plug-in's messages */
	public static final String GAME_OBJECT = "PhotoHelperManager";

	private static PhotoHelper _instance;

	public static synchronized PhotoHelper instance() {
		if (_instance == null)
			_instance = new PhotoHelper();
		return _instance;
	}

	/** Unity's current activity */
	protected Activity getActivity() {
		return UnityPlayer.currentActivity;
	}

	protected void UnitySendMessage(String method, String message) {
		UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
	}

	/** runs the task on the activity's UI thread; an exception is logged, not thrown */
	protected void runSafelyOnUiThread(final Runnable task) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (Exception e) {
					Log.e(TAG, "error on the UI thread", e);
				}
			}
		});
	}
}
