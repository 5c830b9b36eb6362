package com.zalrinia.android.plugins.kxlibrary;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * KxLibrary's trampoline activity. onCreate starts the picker or the camera according to the
 * "type" extra ("album" or "camera"); onActivityResult hands the outcome to KxLibrary and always
 * finishes.
 */
public class KxLibraryProxyActivity extends Activity
{
	private static final String TAG= "KxLibrary-Proxy";

	/** the request codes tell apart the results routed in onActivityResult */
	private static final int RESULT_CAMERA= 111;
	private static final int RESULT_ALBUM= 222;

	/** where the camera writes the photo; null until the camera starts */
	private String _currentPhotoPath;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String type= getIntent().getStringExtra("type");
		Log.i(TAG, "proxy received action: " + type);

		if ("album".equals(type))
		{
			Intent picker= new Intent(Intent.ACTION_GET_CONTENT);
			picker.setType("image/*");
			startActivityForResult(Intent.createChooser(picker, "Select Picture"), RESULT_ALBUM);
		}
		else if ("camera".equals(type))
		{
			try
			{
				// the camera writes files/photos/<filename>.jpg through our FileProvider, which
				// refuses a name that resolves outside photos
				File photo= new File(new File(getFilesDir(), "photos"), getIntent().getStringExtra("filename") + ".jpg");
				if (photo.exists())
					//noinspection ResultOfMethodCallIgnored
					photo.delete();
				else
					//noinspection ResultOfMethodCallIgnored
					photo.getParentFile().mkdirs();

				Uri outputUri= FileProvider.getUriForFile(this, getPackageName() + ".provider", photo);
				_currentPhotoPath= photo.getAbsolutePath();

				Intent camera= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				camera.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
				// the clip carries the write grant to the camera app on every version
				camera.setClipData(ClipData.newRawUri("", outputUri));
				camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				startActivityForResult(camera, RESULT_CAMERA);
			}
			catch (Exception ex)
			{
				Log.i(TAG, "error creating or taking photo: " + ex.getMessage());
				KxLibrary.instance().cameraPhotoTaken(null);
				finish();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		try
		{
			if (requestCode == RESULT_ALBUM)
				handleAlbum(resultCode, data);
			else if (requestCode == RESULT_CAMERA)
				KxLibrary.instance().cameraPhotoTaken((resultCode == RESULT_OK) ? _currentPhotoPath : null);
		}
		catch (Exception ex)
		{
			// the image could not be processed, so report that none was chosen
			Log.e(TAG, "fatal error retrieving image: " + ex.getMessage());
			if (requestCode == RESULT_ALBUM)
				KxLibrary.instance().photoAlbumItemChosen(null, null);
			else if (requestCode == RESULT_CAMERA)
				KxLibrary.instance().cameraPhotoTaken(null);
		}

		finish();
	}

	/**
	 * A local path is resized at once, an "http" path is downloaded, and an image with no path
	 * (a cloud image) is read through the content resolver; the last two report back later.
	 */
	private void handleAlbum(int resultCode, Intent data) throws IOException
	{
		KxLibrary library= KxLibrary.instance();
		if (resultCode != RESULT_OK)
		{
			library.photoAlbumItemChosen(null, null);
			return;
		}

		Uri uri= data.getData();
		String path= getPath(uri);
		Log.i(TAG, "selectedImagePath: " + path);

		if (path == null)
			library.photoAlbumChosePicassaImage(uri, createImageFile());
		else if (path.startsWith("http"))
			library.photoAlbumChoseRemoteImage(path, createImageFile());
		else
			library.photoAlbumItemChosen(path, uri);
	}

	/** the uri's DATA column; a uri that no provider answers gives its own path */
	private String getPath(Uri uri)
	{
		Cursor cursor= getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor == null)
			return uri.getPath();

		try
		{
			int column= cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			return (column != -1 && cursor.moveToFirst()) ? cursor.getString(column) : null;
		}
		finally
		{
			cursor.close();
		}
	}

	/** a new file in the cache that a fetched image is written to */
	private File createImageFile() throws IOException
	{
		return File.createTempFile("album_", ".jpg", getCacheDir());
	}
}
