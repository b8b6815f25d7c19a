/*
 * Tests ApplicationARActivity and its ApplicationARViewGroup. The camera preview group lies under
 * the transparent GL surface, and the camera opens about 2 s after setup. Augmented mode toggles
 * preview and landscape orientation; pause releases the camera and resume reopens it at once. Also
 * covered are preview size and centring, and saving a picture whose EXIF focal length is logged.
 * idleFor advances main-looper time past the delayed open; surfaceCreated is called by hand
 * because no real surface exists.
 */
package com.dalmelia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ApplicationARActivityTest {

	/** The app's part: an AR screen running application 2, in augmented mode from the start. */
	public static class ARActivity extends ApplicationARActivity {
		public ARActivity() {
			super(2);
			setAugmentedMode(true);
		}
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Starts the screen, opens its camera and creates the preview surface. */
	private static ActivityController<ARActivity> startWithCamera() {
		ActivityController<ARActivity> controller = Robolectric.buildActivity(ARActivity.class).setup();
		// Enough for the delayed open: the camera is still null at 1800 ms and set by 2000 ms.
		idleFor(2000);
		ApplicationARViewGroup group = controller.get().previewViewGroup;
		// Calling surfaceCreated directly hands the holder to the camera and starts the preview.
		group.surfaceCreated(group.cameraSurfaceView.getHolder());
		return controller;
	}

	@Test
	public void cameraPreviewRunsBehindTheTransparentGLSurface() {
		ActivityController<ARActivity> controller = Robolectric.buildActivity(ARActivity.class).setup();
		ARActivity activity = controller.get();
		ApplicationARViewGroup group = activity.previewViewGroup;
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Preview at index 0 lies behind; the GL surface at index 1 is drawn over it.
		assertSame(group, content.getChildAt(0));
		assertSame(activity.glSurfaceView, content.getChildAt(1));
		long windowId = activity.glSurfaceView.getGLWindowId();
		// The trailing "0 0 0" is colour 0 with both window flags off.
		assertTrue(EngineLog.calls().get(EngineLog.calls().size() - 2).matches("newWindow " + windowId + " 0 0 \\d+ \\d+ 0 0 0"));
		assertEquals("startApplication " + windowId + " 2", EngineLog.last());

		idleFor(1800);
		assertNull(group.camera);
		idleFor(200);
		assertEquals(90, shadowOf(group.camera).getDisplayOrientation());
		// The preview waits for a surface even though the camera is open.
		assertFalse(shadowOf(group.camera).isPreviewing());

		group.surfaceCreated(group.cameraSurfaceView.getHolder());
		assertSame(group.cameraSurfaceView.getHolder(), shadowOf(group.camera).getPreviewDisplay());
		assertTrue(shadowOf(group.camera).isPreviewing());
	}

	@Test
	public void augmentedModeSwitchesPreviewAndLandscapePreference() {
		ARActivity activity = startWithCamera().get();
		Camera camera = activity.previewViewGroup.camera;

		activity.setAugmentedMode(false);
		assertFalse(shadowOf(camera).isPreviewing());
		// A numeric key stored through the shared preference helper.
		AndroidApplication.setPreference(activity.previewViewGroup.PREF_CAMERA_PREVIEW_IN_LANDSCAPE, true);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		activity.setAugmentedMode(true);
		assertTrue(shadowOf(camera).isPreviewing());
		// Entering augmented mode with the preference set forces landscape; leaving it restores
		// the portrait requested before.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		activity.setAugmentedMode(false);
		assertFalse(shadowOf(camera).isPreviewing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void pauseReleasesTheCameraAndTheNextResumeOpensItAtOnce() {
		ActivityController<ARActivity> controller = startWithCamera();
		ApplicationARViewGroup group = controller.get().previewViewGroup;
		Camera camera = group.camera;

		controller.pause();
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(camera).isReleased());
		assertNull(group.camera);
		// A surface change after pause must not reopen the released camera.
		group.surfaceChanged(group.cameraSurfaceView.getHolder(), 0, 100, 100);
		assertNull(group.camera);

		controller.resume();
		// idleFor(0) runs posted work now, showing resume opens without the 2 s delay.
		idleFor(0);
		assertNotNull(group.camera);
		assertTrue(shadowOf(group.camera).isPreviewing());
	}

	@Test
	public void pauseBeforeTheDelayedOpenLeavesTheCameraClosedUntilTheNextResume() {
		// Pausing before the delay elapses cancels the pending open.
		ActivityController<ARActivity> controller = Robolectric.buildActivity(ARActivity.class).setup().pause();
		idleFor(2000);
		assertNull(controller.get().previewViewGroup.camera);

		controller.resume();
		idleFor(0);
		assertNotNull(controller.get().previewViewGroup.camera);
	}

	@Test
	@Config(qualifiers = "land")
	public void previewTakesTheNearestAspectAndIsCentred() {
		ApplicationARViewGroup group = startWithCamera().get().previewViewGroup;
		// The expected 180 here and 90 at rotation 0 both fit (90 − degrees + 360) mod 360.
		shadowOf(AndroidApplication.defaultDisplay).setRotation(Surface.ROTATION_270);
		Camera.Parameters parameters = group.camera.getParameters();
		shadowOf(parameters).addSupportedPreviewSize(1024, 576);
		shadowOf(parameters).addSupportedPreviewSize(1920, 1080);

		group.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		group.surfaceChanged(group.cameraSurfaceView.getHolder(), 0, 1000, 600);
		assertEquals(180, shadowOf(group.camera).getDisplayOrientation());
		assertEquals(1024, group.camera.getParameters().getPreviewSize().width);
		assertTrue(shadowOf(group.camera).isPreviewing());

		group.layout(0, 0, 1000, 600);
		View preview = group.getChildAt(0);
		// 1000·576/1024 = 562.5, laid out as 562 high; centring gives (600 − 562)/2 = 19, so the
		// preview spans 19 to 581.
		assertArrayEquals(new int[] { 0, 19, 1000, 581 },
				new int[] { preview.getLeft(), preview.getTop(), preview.getRight(), preview.getBottom() });
	}

	@Test
	public void pictureIsSavedAndItsFocalLengthRead() throws Exception {
		ApplicationARViewGroup group = startWithCamera().get().previewViewGroup;
		Camera camera = group.camera;
		// Stopped first so the test can show onPictureTaken restarts the preview.
		camera.stopPreview();
		// a JPEG whose EXIF holds only a focal length of 35/1
		byte[] picture = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 60, 'E', 'x', 'i', 'f', 0, 0,
				'M', 'M', 0, 42, 0, 0, 0, 8,
				0, 1, (byte) 0x87, 0x69, 0, 4, 0, 0, 0, 1, 0, 0, 0, 26, 0, 0, 0, 0,
				0, 1, (byte) 0x92, 0x0A, 0, 5, 0, 0, 0, 1, 0, 0, 0, 44, 0, 0, 0, 0,
				0, 0, 0, 35, 0, 0, 0, 1, (byte) 0xFF, (byte) 0xD9 };

		group.onPictureTaken(picture, camera);
		assertTrue(shadowOf(camera).isPreviewing());
		// The picture is written to the cache directory under a name starting with
		// determine_exif.jpg.
		File[] saved = group.getContext().getCacheDir().listFiles((dir, name) -> name.startsWith("determine_exif.jpg"));
		assertEquals(1, saved.length);
		assertArrayEquals(picture, Files.readAllBytes(saved[0].toPath()));
		String tag = ApplicationARViewGroup.class.getName();
		assertEquals("focal length 35/1", EngineLog.last(tag));

		// Cleared so the next last(tag) sees only this call's messages.
		ShadowLog.clear();
		group.onPictureTaken(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 }, camera);
		assertEquals("writing5", EngineLog.last(tag));
	}
}
