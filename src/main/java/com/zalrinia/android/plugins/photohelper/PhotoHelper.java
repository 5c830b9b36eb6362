/*
 * Receives images from PhotoHelperProxyActivity and turns them into square JPEG files under the
 * app's external files directory, reporting each outcome through UnitySendMessage.
 * promptForPictureFromAlbum and promptToTakePhoto store the requested size and file name in
 * fields, then start the proxy activity. The proxy later calls photoAlbumItemChosen or
 * cameraPhotoTaken, or one of two background fetchers that write a local file and then call
 * photoAlbumItemChosen. Each successful result goes through resizeImageAtPath, which decodes one
 * downsampled bitmap and writes up to four crops from it. The class also copies files, reports
 * image dimensions, keeps the screen on and opens a share chooser.
 */
package com.zalrinia.android.plugins.photohelper;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * _desiredSize and _desiredFileName are shared by all callbacks, so a new prompt before the
 * previous result arrives overwrites the values that result will use.
 */
@SuppressLint("DefaultLocale")
public class PhotoHelper extends PhotoHelperBase
{

	/**
	 * Copies a file from aSourcePath to aDestinationPath.
	 *
	 * @param aSourcePath
	 *            The full path of the file to be copied.
	 * @param aDestinationPath
	 *            The full path of the location where the file is to be copied.
	 * @return whether the whole file was copied; failures are also logged.
	 */
	static boolean CopyFile(String aSourcePath, String aDestinationPath)
	{
		// Bytes pass through a 1024-byte buffer until read returns -1. True is returned only after
		// the output is flushed and closed, and any exception before that yields false.
		try
		{
			InputStream fileInputStream = new FileInputStream(aSourcePath);
			OutputStream fileOutputStream = new FileOutputStream(aDestinationPath);

			byte dataBuffer[] = new byte[1024];
			int readLength = 0;
			while ((readLength = fileInputStream.read(dataBuffer)) != -1)
			{
				fileOutputStream.write(dataBuffer, 0, readLength);
			}
			fileInputStream.close();
			fileOutputStream.flush();
			fileOutputStream.close();
			return true;
		} catch (FileNotFoundException ex)
		{
			Log.e("tag", ex.getMessage());
		} catch (Exception e2)
		{
			Log.e("tag", e2.getMessage());
		}
		return false;
	}

	/**
	 * Expects options already filled by a bounds-only decode. The factor doubles while half of
	 * each side divided by it still exceeds the request. Example: 4000x3000 with 1200x1200 gives
	 * halves 2000x1500; at 1 both exceed 1200, so it becomes 2; at 2 the 1000 is not above 1200,
	 * so 2 is returned and the decode is 2000x1500. An image already within bounds returns 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Both are set by the two prompt methods; _desiredSize is read only by
	 * photoAlbumChosePicassaImage to bound its decode, and _desiredFileName names every file
	 * cropImage writes.
	 */
	private int _desiredSize = 600;
	private String _desiredFileName = "image.jpg";

	/**
	 * Crops the image to a centered square, scales it and writes it as JPEG
	 * into the custom puzzles directory.
	 * 
	 * @param realImage
	 *            : source image
	 * @param large
	 *            : writes the double-size ("-2x") variant
	 * @param preview
	 *            : writes the preview ("-preview") variant
	 * @throws IOException
	 */
	private void cropImage(Bitmap realImage, Boolean large, Boolean preview)
			throws IOException {

		// The value is the side length of the square output: 600 or 1200 for full images, 256 or
		// 512 for previews.
		int maxImageSize = large ? 1200 : 600;
		if (preview)
			maxImageSize = large ? 512 : 256; // max preview size

		String basePath = getActivity().getExternalFilesDir("")
				.getAbsolutePath();
		// Suffixes are added in a fixed order, so name "cat" with preview and large gives
		// cat-preview-2x.bin; the content is JPEG despite the .bin extension.
		String resultPath = basePath + "/puzzles/custom/" + _desiredFileName
				+ (preview ? "-preview" : "") + (large ? "-2x" : "") + ".bin";

		boolean landscape = realImage.getWidth() > realImage.getHeight();

		// Scale comes from the shorter side so that side becomes exactly maxImageSize, and a
		// smaller source is enlarged. Example: 2000x1500 with size 600 gives 600/1500 = 0.4.
		float scale = 0.0f;

		if (landscape)
			scale = maxImageSize / (float) (realImage.getHeight());
		else
			scale = maxImageSize / (float) (realImage.getWidth());

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		Bitmap croppedImage = null;
		// The square window is centered on the longer axis: for 2000x1500 it starts at x =
		// (2000-1500)/2 = 250 and is 1500x1500, which the matrix scales to 600x600 with filtering.
		if (landscape)
			croppedImage = Bitmap.createBitmap(realImage, (realImage.getWidth()
					- realImage.getHeight()) / 2, 0, realImage.getHeight(),
					realImage.getHeight(), matrix, true);
		else
			croppedImage = Bitmap.createBitmap(realImage, 0, (realImage
					.getHeight() - realImage.getWidth()) / 2,
					realImage.getWidth(), realImage.getWidth(), matrix, true);

		if (croppedImage != null) {

			File result = new File(resultPath);
			// Creates puzzles/custom on first use; an existing file of the same name is then
			// overwritten.
			result.getParentFile().mkdirs();

			Log.i(TAG, "cropping image to path: " + resultPath);

			FileOutputStream out = new FileOutputStream(result);

			croppedImage.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
		}

		System.gc();

	}

	/**
	 * Decodes in two passes, bounds and then pixels at a power-of-two sample size aimed at 1200
	 * per side. All four crops come from that one bitmap, which is recycled once they are written.
	 */
	private void resizeImageAtPath(String filePath, String outputPath)
			throws IOException {

		System.gc();
		Bitmap realImage = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, 1200, 1200);

		// Must be cleared, or the second decode would also return no bitmap.
		options.inJustDecodeBounds = false;

		realImage = BitmapFactory.decodeFile(filePath, options);

		Log.i(TAG, "resizing image at path: " + filePath);

		cropImage(realImage, false, false); // 600x600
		cropImage(realImage, true, false); // 1200x1200
		cropImage(realImage, false, true); // 256x256
		cropImage(realImage, true, true); // 512x512

		if (realImage != null)
			realImage.recycle();

		System.gc();
	}

	/**
	 * A null path, sent by the proxy on cancel or failure, reports photoChooserCancelled. On
	 * success the reported path is the 600-pixel file written by the first cropImage call; an
	 * IOException while resizing is also reported as cancelled.
	 */
	public void cameraPhotoTaken(String imagePath) {

		if (imagePath == null) {
			UnitySendMessage("photoChooserCancelled", "");
		} else {
			String basePath = getActivity().getExternalFilesDir("")
					.getAbsolutePath();
			String resultPath = basePath + "/puzzles/custom/" + _desiredFileName + ".bin";

			try {
				resizeImageAtPath(imagePath, resultPath);
				UnitySendMessage("photoChooserSucceeded", resultPath);
			} catch (IOException e) {
				Log.i(TAG,
						"file could not be found to resize it: " + imagePath);
				UnitySendMessage("photoChooserCancelled", "");
			}
		}

	}

	/**
	 * Decodes bounds only, so no pixels load; the result is width, comma, height with no spaces,
	 * such as "4000,3000".
	 */
	public String getImageSizeAtPath(String path) {
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bitmapOptions);
		int imageWidth = bitmapOptions.outWidth;
		int imageHeight = bitmapOptions.outHeight;

		return imageWidth + "," + imageHeight;
	}

	/**
	 * Work runs on a new thread so the caller returns at once. The image is decoded twice through
	 * the same descriptor: bounds first, to pick a sample size against _desiredSize, then pixels,
	 * which are written to outputFile as JPEG. On success photoAlbumItemChosen is posted with that
	 * file, which then makes the cropped outputs; any exception reports null.
	 */
	public void photoAlbumChosePicassaImage(Uri uri, final File outputFile)
	{
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {

					File path;
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						path = new File(Environment.getExternalStorageDirectory(),
								".OCFL311");
					} else {
						path = getActivity().getCacheDir();
					}
					if (!path.exists()) {
						path.mkdirs();
					}

					FileOutputStream out = new FileOutputStream(outputFile);

					AssetFileDescriptor assetFileDescriptor = getActivity().getContentResolver().openAssetFileDescriptor(uri, "r");

					// Determine how much to scale down the image
					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
					bitmapOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeFileDescriptor(assetFileDescriptor
							.getFileDescriptor(), null, bitmapOptions);

					// Example: with _desiredSize 600 and a 3000x2000 source, halves 1500x1000 both
					// exceed 600 at factor 1, while 500 does not at factor 2, so 2 is used.
					bitmapOptions.inSampleSize = calculateInSampleSize(
							bitmapOptions, _desiredSize, _desiredSize);

					// Decode the image file into a downsampled Bitmap
					bitmapOptions.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeFileDescriptor(
							assetFileDescriptor.getFileDescriptor(), null,
							bitmapOptions);

					bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
					out.close();
					assetFileDescriptor.close();

					Log.i(TAG, "fetched Picassa bitmap and saved to disk: '" + outputFile.getAbsolutePath() + "', " + bitmapOptions.inSampleSize);

					if (bitmap != null)
						bitmap.recycle();

					System.gc();


					// Posting moves the resize and the UnitySendMessage call off this worker
					// thread and onto the UI thread.
					runSafelyOnUiThread(new Runnable() {
						@Override
						public void run() {
							photoAlbumItemChosen(outputFile.getAbsolutePath());
						}
					});



				} catch (Exception e) {
					Log.i(TAG, "error fetching picassa bitmap: " + e);
					photoAlbumItemChosen(null);
				}
			}
		});

		thread.start();
	}

	/**
	 * Copies the bytes at imageUrl into outputFile on a new thread without decoding them; the
	 * finally block closes both streams whether the copy succeeds or throws, and any exception
	 * reports null.
	 */
	public void photoAlbumChoseRemoteImage(final String imageUrl, final File outputFile)
	{

		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					File path;
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						path = new File(Environment.getExternalStorageDirectory(),
								".OCFL311");
					} else {
						path = getActivity().getCacheDir();
					}
					if (!path.exists()) {
						path.mkdirs();
					}

					InputStream in = new URL(imageUrl).openStream();

					OutputStream out = new FileOutputStream(outputFile);

					try {
						byte[] buffer = new byte[1024];
						int len;

						// read returns -1 only at end of stream, so a zero-length read just writes
						// nothing and the loop continues.
						while((len = in.read(buffer, 0, buffer.length)) >= 0)
						{
							out.write(buffer, 0, len);
						}

						runSafelyOnUiThread(new Runnable() {
							@Override
							public void run() {
								photoAlbumItemChosen(outputFile.getAbsolutePath());
							}
						});


					} finally {
						out.close();
						in.close();
					}
				} catch (Exception e) {
					Log.i(TAG, "error remote picassa bitmap: " + e);
					photoAlbumItemChosen(null);
				}
			}
		});

		thread.start();

	}

	/**
	 * Takes every album outcome: a local path, a fetched temporary file, or null for cancel or
	 * failure. The path sent back is the 600-pixel file; a missing file or any other exception
	 * while resizing becomes albumChooserCancelled.
	 */
	public void photoAlbumItemChosen(String imagePath) {

		if (imagePath == null) {
            UnitySendMessage("albumChooserCancelled", "");
        } else {

			Log.i(TAG, "photoAlbumItemChosen with path: " + imagePath);

			// gets an instance of the Android device's external file storage directory
			String basePath = getActivity().getExternalFilesDir("")
					.getAbsolutePath();
			String resultPath = basePath + "/puzzles/custom/"
					+ _desiredFileName + ".bin";

			try {

				resizeImageAtPath(imagePath, resultPath);

				// do callback to Unity
				UnitySendMessage("albumChooserSucceeded", resultPath);

			} catch (FileNotFoundException e) {
				Log.i(TAG, "file could not be found: " + imagePath);
				UnitySendMessage("albumChooserCancelled", "");
			} catch (Exception e) {
				Log.i(TAG, "photoAlbumItemChosen.Exception: " + e.toString());
				UnitySendMessage("albumChooserCancelled", "");
			}
		}

	}

	/**
	 * Stores the size and name for the later callbacks, then starts the proxy in album mode from
	 * the UI thread.
	 */
	public void promptForPictureFromAlbum(int desiredSize, String fileName) {

		System.gc();

		// Save input
		_desiredSize = desiredSize;
		_desiredFileName = fileName;


        runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(getActivity(), PhotoHelperProxyActivity.class);
				intent.putExtra("type", PhotoHelperProxyActivity.PROXY_ALBUM);
				getActivity().startActivity(intent);
			}
		});



	}
	/**
	 * Same as the album prompt, but also passes fileName to the proxy, which writes the camera
	 * photo to photos/<fileName>.jpg in internal storage.
	 */
	public void promptToTakePhoto(int desiredSize, String fileName) {

		System.gc();

		// Save input
		_desiredSize = desiredSize;
		_desiredFileName = fileName;

		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(getActivity(), PhotoHelperProxyActivity.class);
				intent.putExtra("type", PhotoHelperProxyActivity.PROXY_CAMERA);
				intent.putExtra("filename", fileName);
				getActivity().startActivity(intent);
			}
		});


	}

	/**
	 * Only adds FLAG_KEEP_SCREEN_ON to the host window; nothing in this class clears it.
	 */
	public void setKeepScreenOn() {
		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				getActivity().getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	/**
	 * Builds an ACTION_SEND intent with subject and text, moves the image at pathToImage to
	 * photos/jigsaw.jpg in internal storage, and shares it through the packageName.provider
	 * FileProvider authority with read permission granted. If the copy is not there, the chooser
	 * shares only the text.
	 */
	public void shareWithNativeShareIntent(final String shareText, final String subject, final String title, String pathToImage) {

		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {

				final Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);

				shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);


				// Prepare our new output file
				File result = new File(new File(getActivity().getFilesDir(), "photos"), "jigsaw.jpg");
				// Removing the previous copy first means a failed copy leaves no file, so the
				// text-only case below applies.
				if (result.exists()) {
					Log.i(TAG, "output photo already exists. deleting it now");
					result.delete();
				} else {
					// if it doesn't exist make sure the directory exists
					result.getParentFile().mkdirs();
				}

				String outputPath = result.getAbsolutePath();


				// Copy the image into the shared photos directory
				boolean copied = CopyFile(pathToImage, outputPath);

				// Delete the original image once it is copied; failures are ignored
				try {
					File originalImage = new File(pathToImage);
					// The source is deleted only after a successful copy, so a failed copy leaves
					// it in place.
					if (copied)
						originalImage.delete();
				} catch (Exception e) {
				}

				// Make sure the photo actually exists
				File photo = new File(outputPath);
				Uri outputImageUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", photo);

				if (photo.exists()) {
					shareIntent.putExtra(Intent.EXTRA_STREAM, outputImageUri);
					shareIntent.setType("image/*");
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}

				Log.i(TAG, "Starting Activity with Intent chooser");
				getActivity().startActivity(Intent.createChooser(shareIntent, title));

			}
		});
	}
}
