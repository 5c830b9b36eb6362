/*
 * Checks KxLibrary end to end under Robolectric, with a fresh Unity activity for each test. Picker
 * and camera flows go through three steps: the plug-in starts KxLibraryProxyActivity, the test
 * rebuilds it from the started intent, and then feeds it a result. Notifications are scheduled as
 * JSON and their alarms fired by hand, with the Unity activity kept alive or destroyed to steer
 * delivery. Outcomes are read from the "Unity" log through UnityHost.messages() and from the
 * shadowed notification tray and MediaStore.
 */
package com.zalrinia.android.plugins.kxlibrary;

import static com.zalrinia.android.plugins.UnityHost.albumImage;
import static com.zalrinia.android.plugins.UnityHost.assertCrops;
import static com.zalrinia.android.plugins.UnityHost.jpeg;
import static com.zalrinia.android.plugins.UnityHost.messages;
import static com.zalrinia.android.plugins.UnityHost.sharedImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.zalrinia.android.plugins.UnityHost;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class KxLibraryTest
{
	/**
	 * Kept so the notification tests can destroy Unity's activity and send an alarm to the tray.
	 */
	private ActivityController<Activity> controller;
	private Activity unity;
	/**
	 * instance() returns one object for the whole JVM, so every test here shares it; only the
	 * activity it reaches changes per test.
	 */
	private final KxLibrary library= KxLibrary.instance();

	@Before
	public void setUp() throws Exception
	{
		// start() also clears both FileProvider root caches, so provider URIs resolve under this
		// test's data folder.
		controller= UnityHost.start();
		unity= controller.get();
	}

	/** runs the proxy that the plug-in started */
	private KxLibraryProxyActivity startProxy()
	{
		// The plug-in starts the proxy from Unity's activity, so the intent is taken from that
		// activity's shadow.
		Intent started= shadowOf(unity).getNextStartedActivity();
		assertEquals(KxLibraryProxyActivity.class.getName(), started.getComponent().getClassName());
		// Building from the started intent hands onCreate its "type" and "filename" extras, so the
		// proxy starts the picker or the camera.
		return Robolectric.buildActivity(KxLibraryProxyActivity.class, started).setup().get();
	}

	/** answers the proxy's picker or camera request and returns the request */
	private Intent answer(KxLibraryProxyActivity proxy, int resultCode, Intent data)
	{
		// This is the request the proxy made in onCreate; its request code routes the result in
		// onActivityResult.
		Intent request= shadowOf(proxy).getNextStartedActivityForResult().intent;
		shadowOf(proxy).receiveResult(request, resultCode, data);
		// onActivityResult finishes on every path, including failure, so a proxy still running
		// here means a result was lost.
		assertTrue(proxy.isFinishing());
		return request;
	}

	private String crop(String name)
	{
		// The path that success messages name; assertCrops checks this file and its three
		// siblings.
		return new File(unity.getExternalFilesDir(""), "puzzles/custom/" + name + ".bin").getAbsolutePath();
	}

	@Test
	public void albumPictureBecomesFourCrops() throws Exception
	{
		// No awaitMessage follows, because handleAlbum reports an image that has a file path at
		// once.
		Uri picked= albumImage(unity.getContentResolver(), 800, 640);
		library.promptForPictureFromAlbum(600, "pick");
		Intent request= answer(startProxy(), Activity.RESULT_OK, new Intent().setData(picked));

		// The proxy wraps its GET_CONTENT picker in a chooser, so the request itself is
		// ACTION_CHOOSER.
		assertEquals(Intent.ACTION_CHOOSER, request.getAction());
		assertEquals("KxLibraryManager.albumChooserSucceeded(" + crop("pick") + ")", messages().get(0));
		assertCrops(unity, "pick");
	}

	@Test
	public void cameraPhotoBecomesFourCrops() throws Exception
	{
		library.promptToTakePhoto(600, "snap");
		KxLibraryProxyActivity proxy= startProxy();
		Uri output= shadowOf(proxy).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The authority is the package name plus ".provider", and "snap" becomes photos/snap.jpg
		// under the app's files folder.
		assertEquals("content://com.zalrinia.android.plugins.provider/photos/snap.jpg", output.toString());

		// the camera writes its photo through the FileProvider
		try (OutputStream out= unity.getContentResolver().openOutputStream(output))
		{
			// A portrait 640x960 image, so the crops must come out square from a non-square
			// source.
			jpeg(out, 640, 960);
		}
		// No data intent is needed: with RESULT_OK the proxy reports the path it saved in
		// _currentPhotoPath.
		answer(proxy, Activity.RESULT_OK, null);

		assertEquals("KxLibraryManager.photoChooserSucceeded(" + crop("snap") + ")", messages().get(0));
		assertCrops(unity, "snap");
	}

	@Test
	public void imagesWithNoLocalPathAreFetchedThenCropped() throws Exception
	{
		// a provider that gives no file path, as a cloud image's does: read through the resolver
		jpeg(new File(unity.getFilesDir(), "photos/cloud.jpg"), 700, 500);
		// FileProvider answers queries without a DATA column, so getPath returns null and the
		// proxy takes the fetch branch with a temp file.
		Uri cloud= Uri.parse("content://com.zalrinia.android.plugins.provider/photos/cloud.jpg");
		library.promptForPictureFromAlbum(600, "cloud");
		answer(startProxy(), Activity.RESULT_OK, new Intent().setData(cloud));
		// The fetch reports later from another thread, so the message is waited for.
		awaitMessage();
		assertEquals("KxLibraryManager.albumChooserSucceeded(" + crop("cloud") + ")", messages().get(0));
		assertCrops(unity, "cloud");

		// an image at a URL is downloaded
		String url= jpeg(new File(unity.getCacheDir(), "remote.jpg"), 500, 700).toURI().toString();
		// Called directly, not through the proxy; with no new prompt, the result is named after
		// the last prompt's "cloud".
		library.photoAlbumChoseRemoteImage(url, new File(unity.getCacheDir(), "download.jpg"));
		awaitMessage();
		assertEquals("KxLibraryManager.albumChooserSucceeded(" + crop("cloud") + ")", messages().get(1));
	}

	/** lets a background load post its result to the main looper */
	private void awaitMessage() throws InterruptedException
	{
		// Polls until the message count grows, for at most 200 × 25 ms, about 5 s. It does not
		// fail on timeout; the assertion after it does.
		int count= messages().size();
		for (int i= 0; i < 200 && messages().size() == count; i++)
		{
			Thread.sleep(25);
			// Idling runs whatever the background load posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void cancelsAndUnreadableImagesReportCancelled() throws Exception
	{
		library.promptForPictureFromAlbum(600, "none");
		// A non-OK result makes handleAlbum call photoAlbumItemChosen(null, null), which the game
		// sees as cancelled.
		answer(startProxy(), Activity.RESULT_CANCELED, null);

		// an image that can't be read
		library.promptForPictureFromAlbum(600, "none");
		// The file is never written, so the pick cannot be processed, and the test expects a
		// second albumChooserCancelled.
		answer(startProxy(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(unity.getCacheDir(), "gone.jpg"))));

		library.promptToTakePhoto(600, "none");
		answer(startProxy(), Activity.RESULT_CANCELED, null);

		assertEquals("[KxLibraryManager.albumChooserCancelled(), KxLibraryManager.albumChooserCancelled(), "
				+ "KxLibraryManager.photoChooserCancelled()]", messages().toString());
	}

	/**
	 * Builds a complete schedule request; cancelsId becomes cancelsNotificationId, which the
	 * receiver cancels before posting.
	 */
	private static String notification(int requestCode, int cancelsId) throws Exception
	{
		return new JSONObject().put("secondsFromNow", 60).put("requestCode", requestCode)
				.put("title", "Daily puzzle").put("subtitle", "A new puzzle is ready").put("tickerText", "New puzzle")
				.put("extraData", "daily").put("isGroupSummary", false).put("groupKey", "puzzles")
				.put("smallIcon", "").put("largeIcon", "").put("color", 0xff3366cc).put("cancelsNotificationId", cancelsId)
				.put("useExactTiming", false).put("soundUri", "").put("vibrate", true).put("sound", true).toString();
	}

	private ShadowAlarmManager alarms()
	{
		return shadowOf((AlarmManager)unity.getSystemService(Context.ALARM_SERVICE));
	}

	private ShadowNotificationManager tray()
	{
		return shadowOf((NotificationManager)unity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private void fireNextAlarm()
	{
		// Firing only queues the broadcast; idling the main looper makes
		// AlarmManagerReceiver.onReceive run.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void notificationGoesToALiveUnity() throws Exception
	{
		// scheduleNotification returns the request code it was given, and the alarm is wall-clock
		// RTC, not a wakeup type.
		assertEquals(12, library.scheduleNotification(notification(12, 0)));
		assertEquals(AlarmManager.RTC, alarms().peekNextScheduledAlarm().type);
		fireNextAlarm();

		String message= messages().get(0);
		assertTrue(message, message.startsWith("KxLibraryManager.notificationReceived({"));
		// The JSON sits between the first '{' and the closing ')' of "notificationReceived(...)".
		JSONObject json= new JSONObject(message.substring(message.indexOf('{'), message.length() - 1));
		assertEquals("Daily puzzle", json.getString("title"));
		assertEquals(12, json.getInt("requestCode"));
		// receivedNotification accepted it for the live activity, so the receiver returned before
		// posting to the tray.
		assertEquals(0, tray().size());
	}

	@Test
	public void notificationGoesToTheTrayWithoutUnity() throws Exception
	{
		library.scheduleNotification(notification(12, 7));
		((NotificationManager)unity.getSystemService(Context.NOTIFICATION_SERVICE)).notify(7, new Notification());
		// Destroying the activity makes the receiver post to the tray, with the requestCode as the
		// notification id.
		controller.pause().stop().destroy();
		fireNextAlarm();

		assertTrue(messages().isEmpty());
		assertEquals(1, tray().size());
		Notification shown= tray().getNotification(12);
		assertEquals("Daily puzzle", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A new puzzle is ready", shown.extras.getString(Notification.EXTRA_TEXT));
		// 0xff3366cc is negative as an int, yet the "color" extra reaches the notification
		// unchanged.
		assertEquals(0xff3366cc, shown.color);
		Intent opens= shadowOf(shown.contentIntent).getSavedIntent();
		// Tapping opens the class named in the "contextClassName" extra, which here is Unity's
		// activity class.
		assertEquals(unity.getClass().getName(), opens.getComponent().getClassName());
		assertEquals("daily", opens.getStringExtra("extraData"));
	}

	@Test
	public void cancelledNotificationNeitherFiresNorStays() throws Exception
	{
		library.scheduleNotification(notification(5, 0));
		controller.pause().stop().destroy();
		fireNextAlarm();
		// Scheduling 5 again sets a new alarm, so both an alarm and a tray entry exist for the
		// cancel.
		library.scheduleNotification(notification(5, 0));
		assertEquals(1, tray().size());

		library.cancelNotification(5);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(0, tray().size());
	}

	@Test
	public void cancelAllClearsTheTrayAndTheAlarms() throws Exception
	{
		// Destroyed before scheduling, so both fired alarms land in the tray while the third stays
		// pending.
		controller.pause().stop().destroy();
		library.scheduleNotification(notification(1, 0));
		library.scheduleNotification(notification(2, 0));
		fireNextAlarm();
		fireNextAlarm();
		assertEquals(2, tray().size());
		library.scheduleNotification(notification(3, 0));

		library.cancelAllNotifications();
		assertEquals(0, tray().size());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void notificationWithAMissingKeyIsNotScheduled() throws Exception
	{
		JSONObject json= new JSONObject(notification(3, 0));
		json.remove("title");
		// A missing key gives -1 and sets no alarm.
		assertEquals(-1, library.scheduleNotification(json.toString()));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void imageIsSavedToTheGallery() throws Exception
	{
		File image= jpeg(new File(unity.getFilesDir(), "Puzzles/castle.jpg"), 320, 200);
		assertTrue(library.saveImageToGallery(image.getPath(), "Castle"));

		try (Cursor row= unity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, MediaStore.Images.Media.TITLE + " = ?", new String[] { "puzzles" }, null))
		{
			assertTrue(row.moveToFirst());
			byte[] saved= Files.readAllBytes(new File(row.getString(0)).toPath());
			// 255,216 are the two bytes that open every JPEG file.
			assertEquals("JPEG", (saved[0] & 0xff) + "," + (saved[1] & 0xff), "255,216");
			BitmapFactory.Options options= new BitmapFactory.Options();
			options.inJustDecodeBounds= true;
			BitmapFactory.decodeFile(row.getString(0), options);
			assertEquals("320x200", options.outWidth + "x" + options.outHeight);
		}
	}

	@Test
	public void imageThatCannotBeWrittenLeavesNoGalleryRow()
	{
		// a path with no image decodes to null on a device (Robolectric's graphics make one up)
		ContentResolver cr= unity.getContentResolver();
		// A null bitmap makes compress throw after the row was inserted; the catch deletes that
		// row and returns null.
		assertNull(ImageUtils.insertImageIntoGallery(cr, null, "broken", null));
		try (Cursor rows= cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.TITLE + " = ?", new String[] { "broken" }, null))
		{
			assertEquals(0, rows.getCount());
		}
	}

	@Test
	public void screenIsKeptOn()
	{
		library.setKeepScreenOn();
		assertTrue((unity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void shareSendsTheMovedImageAndText() throws Exception
	{
		File image= jpeg(new File(unity.getCacheDir(), "solved.jpg"), 100, 100);
		// The first argument is sent as EXTRA_TEXT and the second as EXTRA_SUBJECT.
		library.shareWithNativeShareIntent("https://example.com/p/1", "I solved it", "Share", image.getPath());

		assertEquals(Uri.parse("content://com.zalrinia.android.plugins.provider/photos/jigsaw.jpg"), sharedImage(unity, "I solved it", "https://example.com/p/1"));
		// The image is moved, not copied, into files/photos/jigsaw.jpg, the path the FileProvider
		// shares.
		assertFalse(image.exists());
		assertTrue(new File(unity.getFilesDir(), "photos/jigsaw.jpg").exists());

		// with no image only the text goes
		library.shareWithNativeShareIntent("https://example.com/p/1", "I solved it", "Share", image.getPath());
		// The source was moved by the first share, so this time no EXTRA_STREAM is attached.
		assertNull(sharedImage(unity, "I solved it", "https://example.com/p/1"));
	}
}
