package com.zalrinia.android.plugins.kxlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DefaultLocale is suppressed because strings are lower-cased without a locale.
 */
@SuppressLint("DefaultLocale")
public class KxLibrary extends KxLibraryBase
{	
	/** desired image size, in pixels */
	private int _desiredSize= 600;
	
	/** desired filename for the chosen image */
	private String _desiredFileName= "image.jpg";

	/** the preferences file that holds the requestCode of each scheduled notification */
	private static final String SCHEDULED_NOTIFICATIONS= "KxLibraryNotifications";


	/**
	 * copy the file from source to destination
	 * @param source
	 * @param destination
	 * @return whether the whole file was copied
	 */
	static boolean CopyFile(String source, String destination) 
	{
		// Errors are logged and return false; the destination may then be missing or partial.
		try
		{
		    InputStream in= new FileInputStream(source);
		    OutputStream out = new FileOutputStream(destination);
	
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) != -1){
		        out.write(buf, 0, len);
		    }
	
		    in.close();
		    out.flush();
		    out.close();
		    return true;
		}
		catch (FileNotFoundException ex)
		{
			Log.e("tag", ex.getMessage());
		}
		catch (Exception ex)
		{
			Log.e("tag", ex.getMessage());			
		}
		return false;
	}  	
	
	
    /**
     * calculates a proper ratio, we only want a certain maximum res for the final image
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return
     */
	@SuppressWarnings("SuspiciousNameCombination")
	public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height= options.outHeight;
        final int width= options.outWidth;

        int inSampleSize= 1;

        // Sample size stays 1 unless the image exceeds the request in some dimension. Example:
        // 4000x3000 with 1200x1200 requested gives halves 2000x1500; both exceed 1200, so it
        // doubles to 2, then 1000 fails, returning 2 for a 2000x1500 decode.
        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight= height / 2;
            final int halfWidth= width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                   && (halfWidth / inSampleSize) > reqWidth)
            {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
	
	/**
	 * resize and crop the image. if twoX is specified the image will be sized to 1200. otherwise 600.
	 * @param bitmap
	 * @param twoX
	 * @throws java.io.IOException
	 * @param preview
	 */
	private void cropImage(Bitmap bitmap, Boolean twoX, Boolean preview) throws IOException
	{
		// Full images are 600 or 1200 px square, previews 256 or 512.
		int desiredSize= (twoX)?1200:600;
		if (preview)
			desiredSize= (twoX)?512:256;
		
		String path= getActivity().getExternalFilesDir("").getAbsolutePath();
		// With "image.jpg" this yields image.jpg.bin, image.jpg-2x.bin, image.jpg-preview.bin and
		// image.jpg-preview-2x.bin; the content is JPEG despite the suffix. Each call overwrites
		// its file.
		path += "/puzzles/custom/" + _desiredFileName + ((preview)?"-preview":"") + ((twoX)?"-2x":"") + ".bin";

		boolean wide= (bitmap.getWidth() > bitmap.getHeight());
		// Scale so the shorter side becomes desiredSize; a 1600x1200 image at 600 gets 600/1200 =
		// 0.5.
		float percentage= wide ? (float)desiredSize/bitmap.getHeight() : (float)desiredSize/bitmap.getWidth();
		Matrix matrix= new Matrix();
		matrix.postScale(percentage, percentage);

		Bitmap cropped;
		// Crop the centred square of the shorter side: for 1600x1200 the x offset is (1600-1200)/2
		// = 200, giving 1200x1200, scaled to 600x600. A square image takes the else branch with
		// offset 0.
		if (wide)
			cropped= Bitmap.createBitmap(bitmap, (bitmap.getWidth() - bitmap.getHeight()) / 2, 0, bitmap.getHeight(), bitmap.getHeight(), matrix, true);
		else
			cropped= Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - bitmap.getWidth()) / 2, bitmap.getWidth(), bitmap.getWidth(), matrix, true);

		if (cropped != null)
		{
			File file= new File(path);
			//noinspection ResultOfMethodCallIgnored
			file.getParentFile().mkdirs();

			Log.i(TAG, "cropping image to path: " + path);
			FileOutputStream stream= new FileOutputStream(file);
			cropped.compress(Bitmap.CompressFormat.JPEG, 95, stream);
			stream.close();
		}

	    System.gc();
	}
	
	
	private void resizeImageAtPath(String bitmapPath, String outputPath, Uri uri) throws IOException
    {
        System.gc();

        Bitmap bitmap;
        // From API 29 an image with a uri is read only through it and bitmapPath is just logged;
        // if uri can't be opened the bitmap stays null. Older versions, and images with no uri
        // (a photo, a downloaded image), decode the path, downsampled by a power of two toward
        // 1200x1200.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null)
        {
            bitmap= null;
            try (ParcelFileDescriptor descriptor= getActivity().getContentResolver().openFileDescriptor(uri, "r"))
            {
                if (descriptor != null)
                    bitmap= BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor());
            }
            catch (Exception ex)
            {
                // leave the bitmap null when the image can't be opened
            }
        }
        else
        {
            final BitmapFactory.Options options= new BitmapFactory.Options();
            options.inJustDecodeBounds= true;
            BitmapFactory.decodeFile(bitmapPath, options);
            options.inSampleSize= calculateInSampleSize(options, 1200, 1200);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds= false;
            bitmap= BitmapFactory.decodeFile(bitmapPath, options);
        }

        Log.i(TAG, "resizing image at path: " + bitmapPath);

        // All four sizes come from the same source bitmap, so it may only be recycled after the
        // last crop.
        cropImage(bitmap, false, false);
        cropImage(bitmap, true, false);
        cropImage(bitmap, false, true);
        cropImage(bitmap, true, true);

	    if (bitmap != null)
	        bitmap.recycle();

	    System.gc();
	}

	public void cameraPhotoTaken(String path)
	{
		// A null path means no photo was taken; Unity gets the cancel message.
		if (path == null)
		{
			UnitySendMessage("photoChooserCancelled", "");
			return;
		}

		String newPath= getActivity().getExternalFilesDir("").getAbsolutePath() + "/puzzles/custom/" + _desiredFileName + ".bin";
		try
		{
			resizeImageAtPath(path, newPath, null);
			UnitySendMessage("photoChooserSucceeded", newPath);
		}
		catch (IOException e)
		{
			Log.i(TAG, "file could not be found to resize it: " + path);
			UnitySendMessage("photoChooserCancelled", "");
		}
	}

	public void cancelAllNotifications()
	{
		// Each cancel has its own try block so a failure in one does not skip the other.
		try
		{
			NotificationManager nm= (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
		} catch (Exception ex)
		{
			Log.e(TAG, "Error cancelling all notifications: " + ex.getMessage());
		}

		try
		{
			// each alarm is found by its own requestCode, which scheduleNotification records
			SharedPreferences scheduled= getActivity().getSharedPreferences(SCHEDULED_NOTIFICATIONS, Context.MODE_PRIVATE);
			for (String requestCode : scheduled.getAll().keySet())
				cancelNotification(Integer.parseInt(requestCode));
			scheduled.edit().clear().apply();
		} catch (Exception ex)
		{
			Log.e(TAG, "Error cancelling all notifications: " + ex.getMessage());
		}
	}

	public void cancelNotification(int requestCode)
	{
		// The alarm and the tray entry are cancelled in separate try blocks so a failure in one
		// still runs the other.
		try
		{
			//first cancel the scheduled alarm, matching the one set in scheduleNotification
			final Intent alarmIntent= new Intent(getActivity(), AlarmManagerReceiver.class);
			// This must match the intent built in scheduleNotification (same receiver class and
			// requestCode) or the alarm is not found; extras play no part in the match.
			PendingIntent pi= PendingIntent.getBroadcast(getActivity(), requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			AlarmManager am= (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);
		} catch (Exception ex)
		{
			Log.e(TAG, "Error cancelling notification: " + ex.getMessage());
		}

		//now remove from notification tray
		try
		{
			NotificationManager nm= (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			// requestCode doubles as the notification id here.
			nm.cancel(requestCode);
		} catch (Exception ex)
		{
			Log.e(TAG, "Error cancelling notification part deux: " + ex.getMessage());
		}
	}


	public void photoAlbumChosePicassaImage(final Uri uri, final File newFile)
	{
		// Move slow stuff to a background thread
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					File mediaStorageDir;
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{
						mediaStorageDir= new File(Environment.getExternalStorageDirectory(), ".OCFL311");
					}
					else
					{
						mediaStorageDir= getActivity().getCacheDir();
					}

					if (!mediaStorageDir.exists())
						mediaStorageDir.mkdirs();

					FileOutputStream fout= new FileOutputStream(newFile);

					// STEP 1: Just get the image bounds
					AssetFileDescriptor fd= getActivity().getContentResolver().openAssetFileDescriptor(uri, "r");
					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
					bitmapOptions.inJustDecodeBounds = true;
					// The first pass reads only dimensions so the sample size can be chosen before
					// any pixels are decoded.
					BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, bitmapOptions);

					// STEP 2: Calculate sample size
					bitmapOptions.inSampleSize= calculateInSampleSize(bitmapOptions, _desiredSize, _desiredSize);

					// STEP 3: Decode!
					bitmapOptions.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, bitmapOptions);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fout);
					fout.close();
					fd.close();

					Log.i(TAG, "fetched Picassa bitmap and saved to disk: '" + newFile.getAbsolutePath() + "', " + bitmapOptions.inSampleSize);

					if (bitmap != null)
						bitmap.recycle();

					System.gc();

					// When all is done, it will call itself
					// from the background thread
					// back on the UI thread
					runSafelyOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							photoAlbumItemChosen(newFile.getAbsolutePath(), uri);
						}
					});
				}
				catch (Exception ex)
				{
					// Be sure to handle errors
					Log.i(TAG, "error fetching picassa bitmap: " + ex);
					photoAlbumItemChosen(null, null);
				}
			}
		}).start();
	}
    
	public void photoAlbumChoseRemoteImage(final String url, final File newFile)
	{
		// Move slow stuff to a background thread
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					File mediaStorageDir;
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{
						mediaStorageDir= new File(Environment.getExternalStorageDirectory(), ".OCFL311");
					}
					else
					{
						mediaStorageDir= getActivity().getCacheDir();
					}

					if (!mediaStorageDir.exists())
					{
						mediaStorageDir.mkdirs();
					}

		            //Open a URL Stream
                    URL fileUrl= new URL(url);
                    InputStream is= fileUrl.openStream();
	
					//This is the file we are writing the data to.
	                FileOutputStream os= new FileOutputStream(newFile);
	
	                try
	                {
                    byte[] buffer= new byte[1024];
                    int read;
                    // read returns -1 at the end of the stream; a zero-length read writes nothing
                    // and the loop continues.
                    while ((read = is.read(buffer, 0, buffer.length)) >= 0) 
                    {
                        os.write(buffer, 0, read);
                    }

					// When all is done, it will call itself
					// from the background thread
					// back on the UI thread
					runSafelyOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							photoAlbumItemChosen(newFile.getAbsolutePath(), null);
						}
					});
	                }
	                finally
	                {
	                	// Both streams are closed even if the copy throws.
	                	os.close();
	            		is.close();
	                }
				}
				catch (Exception ex)
				{
					// Be sure to handle errors
					Log.i(TAG, "error remote picassa bitmap: " + ex);
					photoAlbumItemChosen(null, null);
				}
			}
		}).start();
	}

	public void photoAlbumItemChosen(final String path, final Uri uri)
	{
		// A null path, also passed by the background loaders on error, reports a cancel to Unity.
		if (path == null)
		{
			UnitySendMessage("albumChooserCancelled", "");
			return;
		}
		Log.i(TAG, "photoAlbumItemChosen with path: " + path);

		String newPath= getActivity().getExternalFilesDir("").getAbsolutePath();
		// This is the same path cropImage writes for the 600 px full image, so Unity receives the
		// base file of the four.
		newPath += "/puzzles/custom/" + _desiredFileName + ".bin";
		
		try
		{
			resizeImageAtPath(path, newPath, uri);
			UnitySendMessage("albumChooserSucceeded", newPath);
		}
		catch (FileNotFoundException e)
		{
			Log.i(TAG, "file could not be found: " + path);
			UnitySendMessage("albumChooserCancelled", "");
		}
		catch (Exception ex)
		{
			Log.i(TAG, "photoAlbumItemChosen.Exception: " + ex.toString());
			UnitySendMessage("albumChooserCancelled", "");
		}
	}

	
	public void promptForPictureFromAlbum(int desiredSize, String filename)
	{
		// run the garbage collector while the user is distracted choosing a picture
		System.gc();

		// Size and name are kept in fields because the image arrives in a later callback; a second
		// prompt before the first finishes overwrites them.
		_desiredSize= desiredSize;
		_desiredFileName= filename;

	    runSafelyOnUiThread(new Runnable()
	    {
	        public void run()
	        {
	        	// The "type" extra selects the album or camera flow.
	        	final Intent intent= new Intent(getActivity(), KxLibraryProxyActivity.class);
	        	intent.putExtra("type", "album");
	        	getActivity().startActivity(intent);
	        }
	    });
	}

	public void promptToTakePhoto(int desiredSize, String filename)
	{
		// run the garbage collector while the user is distracted choosing a picture
		System.gc();

		_desiredSize= desiredSize;
		_desiredFileName= filename;

		runSafelyOnUiThread(new Runnable()
		{
			public void run()
			{
				final Intent intent= new Intent(getActivity(), KxLibraryProxyActivity.class);
				intent.putExtra("type", "camera");
				intent.putExtra("filename", filename);
				getActivity().startActivity(intent);
			}
		});
	}

	
	public boolean receivedNotification(String notificationJson)
	{
        // false tells the caller that Unity was not sent the notification, since no live activity
        // could receive it.
        if (isActivityAlive())
        {
			Log.i(TAG, "app IS in the foreground. sending notification to Unity");
			UnitySendMessage("notificationReceived", notificationJson);
			return true;
        }
        else
        {
            return false;
        }
	}

    
    
    @SuppressLint("DefaultLocale")
    public boolean saveImageToGallery(String path, String label)
    {
        try
        {
			File bitmapFile= new File(path);
	    	// The gallery title is the lower-cased name of the file's parent directory, not the
	    	// file name.
	    	String filepart= bitmapFile.getParentFile().getName().toLowerCase();

	    	Bitmap bitmap= BitmapFactory.decodeFile(path);

	        ContentResolver cr= getActivity().getContentResolver();
	        String result= ImageUtils.insertImageIntoGallery(cr, bitmap, filepart, null);
	        // true only when the gallery insert returned a result; any exception returns false.
	        return result != null;
		}
	    catch (Exception ex)
	    {
			Log.i(TAG, "saveImageToGallery failed: " + ex.getMessage());
	    }

	    return false;
	}
    
	
	public int scheduleNotification(String jsonParams)
    {
        try
        {
			// Every key read below is required: a missing key or wrong type throws JSONException
			// and the method returns -1 without scheduling anything.
			JSONObject params= new JSONObject(jsonParams);

			long secondsFromNow= params.getLong("secondsFromNow");
			int requestCode= params.getInt("requestCode");

			String title= params.getString("title");
			String subtitle= params.getString("subtitle");
			String tickerText= params.getString("tickerText");
			String extraData= params.getString("extraData");
			Boolean isGroupSummary= params.getBoolean("isGroupSummary");
			String groupKey= params.getString("groupKey");
			String smallIcon= params.getString("smallIcon");
			String largeIcon= params.getString("largeIcon");
			int color= params.getInt("color");
			int cancelId= params.getInt("cancelsNotificationId");
			// required in the params, but its value is not used
			params.getBoolean("useExactTiming");
			String soundUri= params.getString("soundUri");

			Activity activity= getActivity();
			Intent intent= new Intent(activity, AlarmManagerReceiver.class);

			intent.putExtra("title", title);
			intent.putExtra("subtitle", subtitle);
			intent.putExtra("tickerText", tickerText);
			intent.putExtra("extraData", extraData);
			intent.putExtra("isGroupSummary", isGroupSummary);
			intent.putExtra("requestCode", requestCode);
			intent.putExtra("soundUri", soundUri);

			// Empty icon strings are left out so the receiver sees no extra at all.
			if (smallIcon != null && smallIcon != "" && smallIcon.length() > 0)
			{
				Log.i(TAG, "using smallIcon value: " + smallIcon);
				intent.putExtra("smallIcon", smallIcon);
			}

			if (largeIcon != null && largeIcon != "" && largeIcon.length() > 0)
			{
				Log.i(TAG, "using largeIcon value: " + largeIcon);
				intent.putExtra("largeIcon", largeIcon);
			}

			// 0 means no colour is sent.
			if (color != 0)
				intent.putExtra("color", color);

			// A cancel id of 0 or below is not passed on.
			if (cancelId > 0)
				intent.putExtra("cancelsNotificationId", cancelId);

			if (groupKey != null && groupKey != "" && groupKey.length() > 0)
				intent.putExtra("groupKey", groupKey);

			String contextClassName= activity.getClass().getName();
			intent.putExtra("contextClassName", contextClassName);
	        
	        boolean vibrate= params.getBoolean("vibrate");
			Log.i(TAG, "requested vibrate: " + vibrate);
	        // Vibrate and sound go out as int 1 only when requested and are otherwise absent.
	        if (vibrate)
	        	intent.putExtra("vibrate", 1);

	        boolean sound= params.getBoolean("sound");
			Log.i(TAG, "requested sound: " + sound);
	        if (sound)
	        	intent.putExtra("sound", 1);
	
			// FLAG_UPDATE_CURRENT with the same requestCode reuses the pending intent and replaces
			// its extras, and setting an alarm with an equal pending intent replaces the earlier
			// alarm, so one requestCode holds at most one scheduled notification. Android 12 on
			// requires FLAG_IMMUTABLE or FLAG_MUTABLE; cancelNotification passes the same flags.
			PendingIntent pendingIntent= PendingIntent.getBroadcast(activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			AlarmManager alarmManager= (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
			
			// Seconds become wall-clock milliseconds: 3600 seconds adds 3,600,000 ms, one hour
			// from now.
			long deliveryTime= System.currentTimeMillis() + (secondsFromNow * 1000L);

			// RTC does not wake the device, so a notification due while it sleeps arrives when it
			// next wakes.
			alarmManager.set(AlarmManager.RTC, deliveryTime, pendingIntent);
			// remembered so that cancelAllNotifications can cancel this alarm
			activity.getSharedPreferences(SCHEDULED_NOTIFICATIONS, Context.MODE_PRIVATE).edit().putBoolean(String.valueOf(requestCode), true).apply();

			Log.i(TAG, "scheduleNotification: " + requestCode);
			// The caller's requestCode comes back on success, so -1 signals failure only while
			// callers never use -1 as a code.
			return requestCode;

		} catch (JSONException e)
        {
			e.printStackTrace();
		}

		return -1;
	}
	
	/**
	 * keeps the screen on and stops the device from locking it
	 * while the app's window is shown.
	 */
	public void setKeepScreenOn()
    {
        runSafelyOnUiThread(new Runnable()
        {
            public void run()
            {
            	// Window flags are changed on the UI thread; the flag lasts while this window is
            	// shown.
            	getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
	}

	public void shareWithNativeShareIntent(final String permalink, final String initialText, final String message, final String imagePath)
	{
	    runSafelyOnUiThread(new Runnable()
	    {
	        public void run()
	        {
	            Intent intent= new Intent();
	            intent.setAction(Intent.ACTION_SEND);
	            intent.putExtra(Intent.EXTRA_SUBJECT, initialText);
	            intent.putExtra(Intent.EXTRA_TEXT, permalink);



				File outputFile= new File(new File(getActivity().getFilesDir(), "photos"), "jigsaw.jpg");
				// The fixed name is cleared first so a leftover image from an earlier share is
				// never sent; when no file exists, its parent directory may need creating.
				if (outputFile.exists())
				{
					Log.i(TAG, "output photo already exists. deleting it now");
					//noinspection ResultOfMethodCallIgnored
					outputFile.delete();
				}
				else
					//noinspection ResultOfMethodCallIgnored
					outputFile.getParentFile().mkdirs();

				String outputPath= outputFile.getAbsolutePath();

				// Copying then deleting imagePath moves the image to the fixed share location. The
				// original stays when the copy fails.
				boolean copied= CopyFile(imagePath, outputPath);
				try
				{
					File deleteFile= new File(imagePath);
					if (copied)
						//noinspection ResultOfMethodCallIgnored
						deleteFile.delete();
				} catch (Exception ex)
				{
				}

				File imageFileToShare= new File(outputPath);
				// The authority must equal the FileProvider declared in the manifest, and the file
				// must lie under a path that provider exposes, or getUriForFile throws.
				Uri uri= FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", imageFileToShare);
				// The image is attached only if the copy produced a file; otherwise only the text
				// is shared.
				if (imageFileToShare.exists())
				{
					intent.putExtra(Intent.EXTRA_STREAM, uri);

					intent.setType("image/*");
					// Lets the app picked in the chooser read the content URI.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}

	            Log.i(TAG, "Starting Activity with Intent chooser");
	            getActivity().startActivity(Intent.createChooser(intent, message));
	        }
	    });
	}

	
}
