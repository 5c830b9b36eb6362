/*
 * Short-lived activity that PhotoHelper starts with a "type" extra. In onCreate it launches either
 * an image picker or the camera for a result, and in onActivityResult it passes the outcome to
 * PhotoHelper.instance() and finishes itself. An album choice is resolved to a file path when
 * possible; otherwise it is fetched by URL or through a content descriptor into a temporary file
 * from createImageFile. A camera photo is written by the camera app to a FileProvider URI for
 * photos/<filename>.jpg, and the absolute path of that file is kept in _currentPhotoPath between
 * the two callbacks. Cancellations and failures reach PhotoHelper as null.
 */
package com.zalrinia.android.plugins.photohelper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

public class PhotoHelperProxyActivity extends Activity {


    public static final String PROXY_ALBUM = "album";
    public static final String PROXY_CAMERA = "camera";

    private static String TAG = "PhotoHelper-Proxy";
    private static String _type;
    /**
     * Request codes that onActivityResult uses to tell album and camera results apart; they only
     * need to differ from each other.
     */
    private final int RESULT_CAMERA = 111;
    private final int RESULT_ALBUM = 222;
    /**
     * Set in onCreate for the camera and also by createImageFile; handleCamera reads it and then
     * clears it.
     */
    private String _currentPhotoPath;

    /**
     * File.createTempFile creates a new empty .jpg whose name did not exist before, adding
     * generated characters after the timestamp prefix so repeated calls do not collide. If
     * getAlbumDir returns null, the default temporary directory is used.
     */
    @SuppressLint("SimpleDateFormat")
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(0));
        String imageFileName = timeStamp + "_";
        File storageDir = getAlbumDir();
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path of the created file
        _currentPhotoPath = image.getAbsolutePath();
        Log.i(TAG, "using temp image path: " + _currentPhotoPath);

        return image;
    }

    /**
     * Returns Pictures/photos in shared external storage and creates it if needed. mkdirs returns
     * false both on failure and when the directory already exists, so the exists check tells the
     * two apart. Returns null if the directory cannot be made or external storage is not mounted.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private File getAlbumDir() {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            storageDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "photos"
            );

            if (storageDir != null) {
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()){
                        Log.d(TAG, "failed to create directory to save image");
                        return null;
                    }
                }
            }

        } else {
            Log.v(TAG, "External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    /**
     * Fallback for getPath after its query throws. Only the DATA column is requested, so index 0
     * is that column, read from the first row.
     */
    private String getPathAttemptTwo(Uri uri) {
        String result = null;
        if (uri != null) { // just in case somehow there is no uri
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getContentResolver().query(uri,
                    filePathColumn, null, null, null);
            try {
                cursor.moveToFirst();

                int columnIndex = 0;

                result = cursor.getString(columnIndex);
            } finally {
                cursor.close();
            }
            Log.i(TAG, "image path found using alternate query: " + result);
        }
        return result;
    }

    /**
     * For RESULT_OK there are three routes: a resolved local path goes straight to
     * photoAlbumItemChosen, a path starting with http is downloaded to a temp file, and a null
     * path is fetched through the content descriptor. Any other result code reports null.
     */
    private void handleAlbum(int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            Uri selectedImageUri = data.getData();

            Log.d(TAG, "selectedImageUri = "+selectedImageUri.toString());

            String selectedImagePath = getPath(selectedImageUri);

            Log.i(TAG, "selectedImagePath: " + selectedImagePath);

            boolean triedToFetchPicassaImage = false;

            if (selectedImagePath == null || selectedImagePath.startsWith("http")) {

                // A missing path means a Picasa image, which PhotoHelper loads on a background
                // thread and reports back when done.
                // A path starting with http is downloaded as a remote image instead.

                if (selectedImagePath == null)
                    Log.i(TAG, "picasa image");

                if (selectedImagePath != null && selectedImagePath.startsWith("http")) {
                    Log.i(TAG, "selectedImagePath appears to be a url ("+selectedImagePath+"). This is probably a Samsung bug so we will work around it by just fetching the url.");
                    try {
                        // createImageFile can throw before any thread starts; the catch then
                        // reports cancellation itself, since no fetch will.
                        PhotoHelper.instance().photoAlbumChoseRemoteImage(selectedImagePath, createImageFile());
                    } catch (IOException exception) {
                        Log.i(TAG, "failed to create a temp image file. bailing out.");
                        PhotoHelper.instance().photoAlbumItemChosen(null);
                    }
                } else {

                    // False means no background fetch was started, either because there was no
                    // DISPLAY_NAME column or the temp file could not be created, so cancellation
                    // has to be reported here.
                    triedToFetchPicassaImage = loadPicasaImageFromGallery(selectedImageUri);

                    if (!triedToFetchPicassaImage) {
                        PhotoHelper.instance().photoAlbumItemChosen(null);
                    }

                }

            } else {

                Log.i(TAG, "selectedImagePath != null. that means this is a local image");

                // Local image: PhotoHelper writes resized copies into our own directory
                PhotoHelper.instance().photoAlbumItemChosen(selectedImagePath);

            }

        } else {
            PhotoHelper.instance().photoAlbumItemChosen(null);
        }
    }

    /**
     * On RESULT_OK the photo at _currentPhotoPath is also added to the MediaStore; a failure there
     * is only logged, and PhotoHelper still receives the path. The field is cleared afterwards so
     * a later result cannot pick up an old path.
     */
    private void handleCamera(int resultCode, Intent data) {

        Log.i(TAG, "camera completed. going to try to find the image after checking result");

        if (resultCode == RESULT_OK) {
            if (_currentPhotoPath != null) {

                Log.i(TAG, "found image. going to insert into the MediaStore");
                try {

                    String result = MediaStore.Images.Media.insertImage(getContentResolver(), _currentPhotoPath, null, null);
                    Log.i(TAG, "MediaStore insertImage result: " + result);

                } catch (FileNotFoundException e) {
                    Log.i(TAG, "camera failed to write image to disk location: " + _currentPhotoPath);
                }

            }
            PhotoHelper.instance().cameraPhotoTaken(_currentPhotoPath);
        } else {
            PhotoHelper.instance().cameraPhotoTaken(null);
        }

        _currentPhotoPath = null;

    }

    /**
     * Only the presence of the DISPLAY_NAME column is checked before starting the background fetch
     * into a new temp file. True means the fetch was started, not that it finished; a null cursor
     * or a missing column returns false.
     */
    private boolean loadPicasaImageFromGallery(Uri selectedImage) {

        boolean success = false;

        String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };

        Cursor cursor = getContentResolver()
                .query(selectedImage, filePathColumn,
                        null, null, null);

        if (cursor != null) {


            Log.i(TAG, "live Cursor found for Picassa image");

            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            if (columnIndex != -1)
            {
                Log.i(TAG, "found our columnIndex: " + columnIndex);
                try {
                    PhotoHelper.instance().photoAlbumChosePicassaImage(selectedImage, createImageFile());
                    success = true;
                }
                catch (IOException exception) {
                    Log.i(TAG, "exception fetching image file to save Picassa image to: " + exception);
                }

            }

            cursor.close();
        }

        return success;
    }

    /**
     * Reads the DATA column for the URI. A null cursor falls back to the URI's own path component,
     * and any exception, including a missing column, falls back to getPathAttemptTwo; a null URI
     * returns null. managedQuery ties the cursor to this activity's lifecycle, so it is not closed
     * here.
     */
    public String getPath(Uri uri) {

        String result = null;

        try {
            if (uri != null) {
                String[] projection = { MediaStore.MediaColumns.DATA };
                Cursor cursor = managedQuery(uri, projection, null, null, null);
                if (cursor != null) {
                    int column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                    cursor.moveToFirst();
                    result = cursor.getString(column_index);
                }
                else
                    result = uri.getPath();
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to retrieve image path from Media database: " + e.getMessage());
            Log.i(TAG, "trying to get image path using MediaStore database instead...");
            result = getPathAttemptTwo(uri);
        }

        return result;

    }

    /**
     * Routes by request code. If a handler throws, a null result is reported for the same request
     * type so PhotoHelper still hears back. finish runs on every path, including unknown request
     * codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);

        try {

            System.gc();

            if(requestCode == RESULT_ALBUM) {

                Log.i(TAG, "processing ALBUM result");

                handleAlbum(resultCode, data);


            } else if(requestCode == RESULT_CAMERA) {

                Log.i(TAG, "processing CAMERA result");

                handleCamera(resultCode, data);

            }

        } catch (Exception exception) {

            // we failed to process the image, so report that no image was chosen.
            Log.e(TAG, "fatal error retrieving image: " + exception.getMessage());

            if (requestCode == RESULT_ALBUM) {

                PhotoHelper.instance().photoAlbumItemChosen(null);

            } else if (requestCode == RESULT_CAMERA) {

                PhotoHelper.instance().cameraPhotoTaken(null);

            }

        }

        // When we dismiss ourselves we need to call finish on the Activity
        finish();

    }

    /**
     * Callers must supply extras with a "type" string; any value other than album or camera starts
     * nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        _type = getIntent().getExtras().getString("type");

        Log.i(TAG, "proxy received action: " + _type);

        if (_type.equals(PROXY_ALBUM)) {

            Intent photoPickerIntent = new Intent();
            photoPickerIntent.setType("image/*");
            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
            // The picker's answer comes back to onActivityResult under RESULT_ALBUM.
            startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"),RESULT_ALBUM);

        } else if (_type.equals(PROXY_CAMERA)) {

            try {
                // take photo. let's prepare the intent. we will create a file we can use to store the image on disk using an absolute path
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                File photosDir = new File(getFilesDir(), "photos");
                File result = new File(photosDir, getIntent().getExtras().getString("filename") + ".jpg");
                // Canonical paths resolve ".." and links, so a filename such as ../x becomes
                // files/x.jpg and is rejected. The trailing separator stops a sibling such as
                // photos2 from passing the prefix check.
                if (!result.getCanonicalPath().startsWith(photosDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("photo file name resolves outside of the photos directory");
                }
                // Deleting first means a camera that writes nothing does not leave an older photo
                // at this path.
                if (result.exists()) {
                    Log.i(TAG, "output photo already exists. deleting it now");
                    result.delete();
                } else {
                    // if it doesn't exist make sure the directory exists
                    result.getParentFile().mkdirs();
                }
                _currentPhotoPath = result.getAbsolutePath();

                // Expose the output file to the camera app through our FileProvider
                Uri outputImageUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", result);

                // Lollipop and later: the write permission flag is enough
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.i(TAG, "post Lollipop. adding FLAG_GRANT_WRITE_URI_PERMISSION to the Intent");
                    cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } // pre-Lollipop
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Log.i(TAG, "post jelly bean. adding FLAG_GRANT_WRITE_URI_PERMISSION to the Intent and setting ClipData");
                    cameraIntent.setClipData(ClipData.newUri(getContentResolver(), "A photo", outputImageUri));
                    cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    // Older versions: grant write access to every activity that can handle the intent
                    Log.i(TAG, "falling back to super hack because Android is a cesspool. Querying Intent Activities and granting URI permissions to them so they can write the image to disk");
                    List<ResolveInfo> resolvedIntentActivities = getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                        String packageName = resolvedIntentInfo.activityInfo.packageName;
                        grantUriPermission(packageName, outputImageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }

                // Tell the camera where to write the photo
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputImageUri);




                startActivityForResult(cameraIntent, RESULT_CAMERA);

            } catch (Exception e) {

                // No result will arrive for this launch, so the path is cleared, null is reported,
                // and the activity finishes itself.
                _currentPhotoPath = null;
                Log.i(TAG, "error creating or taking photo: " + e.getMessage());
                PhotoHelper.instance().cameraPhotoTaken(null);
                finish();

            }

        }

    }

}
