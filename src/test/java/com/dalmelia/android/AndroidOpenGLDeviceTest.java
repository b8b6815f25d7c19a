package com.dalmelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;

import com.dalmelia.ApplicationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidOpenGLDeviceTest {

	public static class EarlyStopActivity extends ApplicationGLActivity {
		public EarlyStopActivity() {
			// Application index 3 and early stop are both set in the constructor, so they hold
			// before onCreate; the test shows start on resume, stop on pause and window removal on
			// stop.
			super(3);
			earlyStopApplication = true;
		}
	}

	public static class LandscapeActivity extends ApplicationGLActivity {
		public LandscapeActivity() {
			super(0);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// Requested before super.onCreate so the window is set up in landscape; the renderer
			// test then expects a trailing 1 in updateWindow.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			super.onCreate(savedInstanceState);
		}
	}

	@Test
	public void windowsAreMadeWithTheScreenAndRemovedOnlyOnce() {
		AndroidOpenGLDriver first = AndroidOpenGLDevice.newWindow(RuntimeEnvironment.getApplication(), 0x336699, false, true, 0);
		AndroidOpenGLDriver second = AndroidOpenGLDevice.newWindow(RuntimeEnvironment.getApplication(), 0, true, false, 0);
		int xppi = (int) AndroidApplication.getXppi(), yppi = (int) AndroidApplication.getYppi();
		List<String> calls = EngineLog.calls();
		// The first window is second-to-last because the second newWindow follows it; 0x336699 is
		// concatenated as the decimal int 3355443, and the flags false,true log as "0 1".
		assertEquals("newWindow " + first.getGLWindowId() + " 0 0 " + xppi + " " + yppi + " " + 0x336699 + " 0 1", calls.get(calls.size() - 2));
		assertEquals("newWindow " + second.getGLWindowId() + " 0 0 " + xppi + " " + yppi + " 0 1 0", EngineLog.last());

		AndroidOpenGLDevice.onRemoveWindow(first.getGLWindowId());
		assertEquals("removeWindow " + first.getGLWindowId(), EngineLog.last());
		// The count is kept so a repeated removal and an unknown id (-5) are shown to add no
		// engine call.
		int reported = EngineLog.calls().size();
		AndroidOpenGLDevice.onRemoveWindow(first.getGLWindowId());
		AndroidOpenGLDevice.onRemoveWindow(-5);
		assertEquals(reported, EngineLog.calls().size());
		AndroidOpenGLDevice.onRemoveWindow(second.getGLWindowId());
		assertEquals("removeWindow " + second.getGLWindowId(), EngineLog.last());
	}

	@Test
	public void earlyStopWindowLivesFromStartToStop() {
		ActivityController<EarlyStopActivity> controller = Robolectric.buildActivity(EarlyStopActivity.class).create();
		// After create alone no window id is mapped yet.
		assertFalse(ApplicationController.activityToWindowId.containsKey(controller.get()));

		controller.start().resume();
		// Unboxing the Long throws if start/resume did not register the activity.
		long windowId = ApplicationController.activityToWindowId.get(controller.get());
		assertEquals("startApplication " + windowId + " 3", EngineLog.last());
		controller.pause();
		assertEquals("stopApplication " + windowId, EngineLog.last());
		controller.stop();
		assertEquals("removeWindow " + windowId, EngineLog.last());
	}

	@Test
	public void touchSendsEachPointWithThePreviousOne() {
		AndroidOpenGLDriver driver = AndroidOpenGLDevice.newWindow(RuntimeEnvironment.getApplication(), 0, true, false, 0);
		long id = driver.getGLWindowId();

		// Trace: DOWN at 10,20 sends action 0 with -1 -1 for no previous point; MOVE to 30,45
		// sends action 2 with 10 20; a new DOWN resets the previous point to -1 -1.
		assertTrue(driver.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
		assertEquals("touchEvent " + id + " 0 10 20 -1 -1", EngineLog.last());
		assertTrue(driver.onTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 30, 45, 0)));
		assertEquals("touchEvent " + id + " 2 30 45 10 20", EngineLog.last());
		driver.onTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_DOWN, 5, 6, 0));
		assertEquals("touchEvent " + id + " 0 5 6 -1 -1", EngineLog.last());
	}

	@Test
	public void rendererReportsSurfaceSizeOrientationAndFrames() throws Exception {
		LandscapeActivity activity = Robolectric.setupActivity(LandscapeActivity.class);
		// Reads GLSurfaceView's private renderer so its callbacks can be driven directly without a
		// GL thread.
		Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
		field.setAccessible(true);
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(activity.glSurfaceView);
		long id = activity.glSurfaceView.getGLWindowId();

		assertFalse(activity.glSurfaceView.hasSurfaceCreated());
		// The GL and config arguments are null here; the renderer logs without needing them.
		renderer.onSurfaceCreated(null, null);
		assertEquals("surfaceCreated " + id, EngineLog.last());
		assertTrue(activity.glSurfaceView.hasSurfaceCreated());
		renderer.onSurfaceChanged(null, 800, 480);
		assertEquals("updateWindow " + id + " 800 480 1", EngineLog.last());
		renderer.onDrawFrame(null);
		assertEquals("drawFrame " + id, EngineLog.last());

	}
}
