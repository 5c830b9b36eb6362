/*
 * Runs both plug-ins the way a Unity game would, in one fixed order, printing what each call
 * returns. Setting UnityPlayer.currentActivity comes first, because both plug-ins reach Android
 * only through that field. After that come the synchronous image calls, then the album prompt, and
 * last the notification, whose alarm is fired by hand. The final loop prints the messages the game
 * received.
 */
package com.zalrinia.android.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zalrinia.android.plugins.kxlibrary.KxLibrary;
import com.zalrinia.android.plugins.photohelper.PhotoHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Does a Unity game's part under Robolectric: runs an activity as Unity's, calls both plug-ins
 * through instance() and prints what the game receives. Run it with: mvn -B test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
	@Test
	public void playTheGamesPart() throws Exception
	{
		// setup() drives the activity through create, start and resume, so it counts as alive when
		// the alarm later fires.
		Activity activity= Robolectric.buildActivity(Activity.class).setup().get();
		// getActivity() in both plug-in bases reads this field, so any plug-in call made before it
		// would find no activity.
		UnityPlayer.currentActivity= activity;

		File image= UnityHost.jpeg(new File(activity.getCacheDir(), "solved.jpg"), 800, 600);
		System.out.println("PhotoHelper.getImageSizeAtPath: " + PhotoHelper.instance().getImageSizeAtPath(image.getPath()));
		System.out.println("KxLibrary.saveImageToGallery: " + KxLibrary.instance().saveImageToGallery(image.getPath(), "Solved"));

		// The prompt only starts an activity; nothing is picked here, so no message reaches the
		// game from it.
		PhotoHelper.instance().promptForPictureFromAlbum(600, "custom1");
		System.out.println("promptForPictureFromAlbum started " + shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());

		// Every key is present, since KxLibraryTest shows that a JSON missing one is refused with
		// -1.
		int requestCode= KxLibrary.instance().scheduleNotification("{\"secondsFromNow\":5,\"requestCode\":42,\"title\":\"Daily puzzle\","
				+ "\"subtitle\":\"A new puzzle is ready\",\"tickerText\":\"New puzzle\",\"extraData\":\"daily\",\"isGroupSummary\":false,"
				+ "\"groupKey\":\"\",\"smallIcon\":\"\",\"largeIcon\":\"\",\"color\":0,\"cancelsNotificationId\":0,"
				+ "\"useExactTiming\":false,\"soundUri\":\"\",\"vibrate\":false,\"sound\":true}");
		System.out.println("KxLibrary.scheduleNotification: " + requestCode);

		// the alarm comes due while the game runs
		ShadowAlarmManager alarms= shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));
		// Firing only queues the broadcast; idling the main looper runs AlarmManagerReceiver. The
		// activity is still alive, so the notification reaches the game rather than the tray.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			System.out.println("Unity received " + item.msg);
	}
}
