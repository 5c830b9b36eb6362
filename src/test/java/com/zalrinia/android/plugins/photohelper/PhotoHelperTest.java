/*
 * Checks PhotoHelper under Robolectric, following KxLibraryTest's pattern: a fresh Unity activity
 * per test, proxies rebuilt from the intents the plug-in starts, and results fed back through
 * their shadows. Each test compares the whole list of game messages, so any extra or missing
 * message fails it. The camera success path is taken up at cameraPhotoTaken, not through the
 * proxy's result.
 */
package com.zalrinia.android.plugins.photohelper;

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
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.zalrinia.android.plugins.UnityHost;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoHelperTest {

	private Activity unity;
	/**
	 * One shared instance for the JVM; setUp only swaps the activity it reaches.
	 */
	private final PhotoHelper helper = PhotoHelper.instance();

	@Before
	public void setUp() throws Exception {
		// start() sets Unity's activity and clears FileProvider caches left over from earlier
		// tests.
		unity = UnityHost.start().get();
	}

	/** runs the proxy that the plug-in started */
	private PhotoHelperProxyActivity startProxy() {
		Intent started = shadowOf(unity).getNextStartedActivity();
		assertEquals(PhotoHelperProxyActivity.class.getName(), started.getComponent().getClassName());
		// The started intent carries the extras the proxy's onCreate reads.
		return Robolectric.buildActivity(PhotoHelperProxyActivity.class, started).setup().get();
	}

	/** answers the proxy's picker or camera request */
	private void answer(PhotoHelperProxyActivity proxy, int resultCode, Intent data) {
		Intent request = shadowOf(proxy).getNextStartedActivityForResult().intent;
		// receiveResult calls onActivityResult with the request's code, which then finishes the
		// proxy.
		shadowOf(proxy).receiveResult(request, resultCode, data);
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void albumPictureBecomesFourCrops() throws Exception {
		Uri picked = albumImage(unity.getContentResolver(), 640, 800);
		helper.promptForPictureFromAlbum(600, "pick");
		answer(startProxy(), Activity.RESULT_OK, new Intent().setData(picked));

		String path = new File(unity.getExternalFilesDir(""), "puzzles/custom/pick.bin").getAbsolutePath();
		// The list must hold exactly this one message.
		assertEquals("[PhotoHelperManager.albumChooserSucceeded(" + path + ")]", messages().toString());
		assertCrops(unity, "pick");
	}

	@Test
	public void cameraPhotoBecomesFourCrops() throws Exception {
		helper.promptToTakePhoto(600, "snap");
		PhotoHelperProxyActivity proxy = startProxy();
		Intent camera = shadowOf(proxy).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The output URI comes from the "snap" name through the package's ".provider" authority.
		assertEquals("content://com.zalrinia.android.plugins.provider/photos/snap.jpg",
				camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());

		// the proxy's MediaStore copy needs native graphics, so the chain resumes after it
		File photo = jpeg(new File(unity.getFilesDir(), "photos/snap.jpg"), 960, 640);
		// The path must be the photos file written just above, or cropping has nothing to read.
		helper.cameraPhotoTaken(photo.getAbsolutePath());

		String path = new File(unity.getExternalFilesDir(""), "puzzles/custom/snap.bin").getAbsolutePath();
		assertEquals("[PhotoHelperManager.photoChooserSucceeded(" + path + ")]", messages().toString());
		assertCrops(unity, "snap");
	}

	@Test
	public void cancelsReportCancelled() {
		helper.promptForPictureFromAlbum(600, "none");
		answer(startProxy(), Activity.RESULT_CANCELED, null);
		helper.promptToTakePhoto(600, "none");
		answer(startProxy(), Activity.RESULT_CANCELED, null);

		// a device with no camera app
		shadowOf(unity.getApplication()).checkActivities(true);
		helper.promptToTakePhoto(600, "none");
		// The proxy finishes at once and reports a third cancel, without waiting for any result.
		assertTrue(startProxy().isFinishing());

		assertEquals("[PhotoHelperManager.albumChooserCancelled(), PhotoHelperManager.photoChooserCancelled(), "
				+ "PhotoHelperManager.photoChooserCancelled()]", messages().toString());
	}

	@Test
	public void imageSizeIsWidthCommaHeight() throws Exception {
		File image = jpeg(new File(unity.getCacheDir(), "size.jpg"), 320, 200);
		// The size comes back as "width,height" text, with no spaces.
		assertEquals("320,200", helper.getImageSizeAtPath(image.getPath()));
	}

	@Test
	public void screenIsKeptOn() {
		helper.setKeepScreenOn();
		assertTrue((unity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void shareSendsTheMovedImageAndText() throws Exception {
		File image = jpeg(new File(unity.getCacheDir(), "solved.jpg"), 100, 100);
		// The first argument is sent as the text and the second as the subject.
		helper.shareWithNativeShareIntent("I solved it", "Puzzle", "Share", image.getPath());

		assertEquals(Uri.parse("content://com.zalrinia.android.plugins.provider/photos/jigsaw.jpg"), sharedImage(unity, "Puzzle", "I solved it"));
		// The source leaves the cache, moved to files/photos/jigsaw.jpg.
		assertFalse(image.exists());
		assertTrue(new File(unity.getFilesDir(), "photos/jigsaw.jpg").exists());

		// with no image only the text goes
		helper.shareWithNativeShareIntent("I solved it", "Puzzle", "Share", image.getPath());
		// The source is gone after the first share, so only text is sent.
		assertNull(sharedImage(unity, "Puzzle", "I solved it"));
	}
}
