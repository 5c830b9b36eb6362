package com.zalrinia.android.plugins.kxlibrary;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.OutputStream;

public class ImageUtils
{
	private static final String TAG= "KxLibrary-ImageUtils";

	/**
	 * Adds the bitmap to MediaStore's images as a JPEG. Returns the new row's content URI as a
	 * string, or null when it fails; a row that could not be written is removed again.
	 */
	public static String insertImageIntoGallery(ContentResolver cr, Bitmap source, String title, String description)
	{
		long now= System.currentTimeMillis();
		ContentValues values= new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
		values.put(MediaStore.Images.Media.DESCRIPTION, description);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// DATE_ADDED counts seconds, DATE_TAKEN milliseconds
		values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
		values.put(MediaStore.Images.Media.DATE_TAKEN, now);

		Uri url= null;
		try
		{
			url= cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			try (OutputStream out= cr.openOutputStream(url))
			{
				if (!source.compress(Bitmap.CompressFormat.JPEG, 95, out))
					throw new IllegalStateException("the bitmap could not be written");
			}
			return url.toString();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "failed to insert the image: " + ex);
			if (url != null)
				cr.delete(url, null, null);
			return null;
		}
	}
}
