package com.zalrinia.android.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Does Unity's part for the tests: its activity, and what the game receives. */
public final class UnityHost
{
	private UnityHost() {}

	/**
	 * A running activity set as Unity's. Both FileProviders keep their roots by authority in a
	 * static map, which would still name an earlier test's data folder, so the maps are cleared.
	 */
	public static ActivityController<Activity> start() throws Exception
	{
		for (String provider : new String[] { "androidx.core.content.FileProvider", "android.support.v4.content.FileProvider" })
		{
			Field cache= Class.forName(provider).getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>)cache.get(null)).clear();
		}
		ActivityController<Activity> controller= Robolectric.buildActivity(Activity.class).setup();
		UnityPlayer.currentActivity= controller.get();
		return controller;
	}

	/** the messages the game received, as "GameObject.method(message)" */
	public static List<String> messages()
	{
		List<String> messages= new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			messages.add(item.msg);
		return messages;
	}

	/** writes a JPEG of that size */
	public static void jpeg(OutputStream out, int width, int height)
	{
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
	}

	/** a JPEG file of that size */
	public static File jpeg(File file, int width, int height) throws IOException
	{
		file.getParentFile().mkdirs();
		try (OutputStream out= new FileOutputStream(file))
		{
			jpeg(out, width, height);
		}
		return file;
	}

	/** a JPEG of that size added to MediaStore's images, as the album holds it */
	public static Uri albumImage(ContentResolver cr, int width, int height) throws IOException
	{
		ContentValues values= new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "album.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri uri= cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (OutputStream out= cr.openOutputStream(uri))
		{
			jpeg(out, width, height);
		}
		return uri;
	}

	/** checks the share chooser that was started last and returns the image it sends, if any */
	public static Uri sharedImage(Activity unity, String subject, String text)
	{
		Intent send= shadowOf(unity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
		return send.getParcelableExtra(Intent.EXTRA_STREAM);
	}

	/** the four square crops of name, 600, 1200, 256 and 512 px, in puzzles/custom */
	public static void assertCrops(Activity activity, String name)
	{
		File dir= new File(activity.getExternalFilesDir(""), "puzzles/custom");
		String[] suffixes= { ".bin", "-2x.bin", "-preview.bin", "-preview-2x.bin" };
		int[] sizes= { 600, 1200, 256, 512 };
		for (int i= 0; i < sizes.length; i++)
		{
			BitmapFactory.Options options= new BitmapFactory.Options();
			options.inJustDecodeBounds= true;
			BitmapFactory.decodeFile(new File(dir, name + suffixes[i]).getPath(), options);
			assertEquals(name + suffixes[i], sizes[i] + "x" + sizes[i], options.outWidth + "x" + options.outHeight);
		}
	}
}
