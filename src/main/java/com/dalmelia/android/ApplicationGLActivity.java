/*
 * Base activity that shows an OpenGL surface created by AndroidOpenGLDevice, records its GL window
 * id in ApplicationController, and starts the application with the given index for that window
 * through AndroidApplication. By default, onCreate adds the surface and starts the application,
 * and onDestroy stops it and removes the window. With earlyStopApplication, the surface and window
 * are instead built in onStart, removed in onStop, and the application is stopped in onPause. With
 * mediaOverlay or manualAddSurfaceViewAndStartApplication, a subclass must call
 * addSurfaceViewAndStartApplication itself before onResume, which uses glSurfaceView.
 * applicationStarted makes repeated start and stop calls no-ops.
 */
package com.dalmelia.android;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalmelia.ApplicationController;

/**
 * Base class for OpenGL Activity
 * 
 * 
 */
public class ApplicationGLActivity extends ApplicationActivity {

	private final static String TAG = ApplicationGLActivity.class.getName();

	public long[] toolbarUID = null;
	public String[] toolbarTitle = null;
	public String[] toolbarImageName = null;
	public int[] toolbarTriggered = null;
	public boolean[] toolbarEnabled = null;

	ApplicationGLOrientationEventListener listener = null;

	protected AndroidOpenGLDriver glSurfaceView = null;
	protected int backgroundColor = 0;
	protected boolean opaque = true;
	protected boolean depthBufferEnabled = false;
	protected boolean mediaOverlay = false;
	/**
	 * When true, onCreate leaves adding the surface and starting the application to the subclass.
	 */
	protected boolean manualAddSurfaceViewAndStartApplication = false;
	/**
	 * When null, the GL view is added to the activity's content; otherwise it becomes a child of
	 * this layout.
	 */
	protected FrameLayout parentView = null;
	protected boolean applicationStarted = false;
        /**
         * Zero-based position of the application to start, passed unchanged to
         * AndroidApplication.startApplication.
         */
        private int applicationIndex;

	protected boolean earlyStopApplication = false;

        /** 
	 * constructor for the application with the given index, e.g. for
	 * { ApplicationA, ApplicationB, ApplicationC }: ApplicationC has applicationIndex = 2
         *
	 * @param applicationIndex index of the application to start
         */
        public ApplicationGLActivity(int applicationIndex) {
                super();
                this.applicationIndex = applicationIndex;
        }
        
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		// The flags are read after super.onCreate, so a subclass has to set them before calling it
		// or earlier.
		if (earlyStopApplication && mediaOverlay)
			throw new RuntimeException(
					"earlyStopApplication and mediaOverlay are currently not compatible");

		if (!mediaOverlay && !manualAddSurfaceViewAndStartApplication
				&& !earlyStopApplication) {
			addSurfaceViewAndStartApplication();
		}

	}

	protected void addSurfaceViewAndStartApplication() {

		// window mode 1 for landscape, 0 otherwise
		glSurfaceView = AndroidOpenGLDevice.newWindow(this,
				backgroundColor,
				opaque,
				depthBufferEnabled,
				this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? AndroidOpenGLDriver.ORIENTATION_LEFT_UP
						: AndroidOpenGLDriver.ORIENTATION_TOP_UP);
		// The media overlay order of a SurfaceView has to be set before the view is attached to
		// its window, hence before adding it below.
		glSurfaceView.setZOrderMediaOverlay(mediaOverlay);
		if (parentView == null)
			addContentView(glSurfaceView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		else
			parentView.addView(glSurfaceView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		long windowId = glSurfaceView.getGLWindowId();
		// Records which GL window belongs to this activity in the map shared through
		// ApplicationController.
		ApplicationController.activityToWindowId.put(this, windowId);

		startApplication();

	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");

		super.onDestroy();

		// The application is stopped first, using the id of the window that is removed right
		// after.
		stopApplication();

		// with early stop the window has already been removed in onStop
		if (!earlyStopApplication)
			AndroidOpenGLDevice.onRemoveWindow(glSurfaceView.getGLWindowId());
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");

		super.onStart();

		// Each onStart in early stop mode creates a new surface view and window and replaces
		// glSurfaceView.
		if (earlyStopApplication)
			addSurfaceViewAndStartApplication();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();

		if (earlyStopApplication) {
			// destroy instance for later start
			if (parentView == null) {
				// remove existing content
				ViewGroup rootView = (ViewGroup) this
						.findViewById(android.R.id.content);
				// Only the current glSurfaceView is removed from the content; other children stay.
				for (int c = 0; c < rootView.getChildCount(); c++)
					if (rootView.getChildAt(c) == glSurfaceView)
						rootView.removeView(glSurfaceView);
			} else {
				parentView.removeView(glSurfaceView);
			}

			AndroidOpenGLDevice.onRemoveWindow(glSurfaceView.getGLWindowId());
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");

		// Usually a no-op because onCreate or onStart already started the application; it restarts
		// it if an earlier pause stopped it.
		startApplication();

		super.onResume();

		glSurfaceView.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();

		glSurfaceView.onPause();

		// In early stop mode, the application is stopped on every pause, and a later onStart or
		// onResume starts it again.
		if (earlyStopApplication)
			stopApplication();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * start main application within current window
	 */
	protected void startApplication() {
		// Guards against starting the same window twice, for example when both onCreate and
		// onResume call this.
		if (!applicationStarted) {
			long windowId = glSurfaceView.getGLWindowId();
			Log.d(TAG, "starting application for window id " + windowId);
			AndroidApplication.startApplication(windowId, applicationIndex);
			applicationStarted = true;
		}
	}

	/**
	 * stop main application
	 */
	protected void stopApplication() {
		if (applicationStarted) {
			long windowId = glSurfaceView.getGLWindowId();
			Log.d(TAG, "stop application for window id " + windowId);
			AndroidApplication.stopApplication(windowId);
			applicationStarted = false;
		}
	}

	/**
	 * orientation event listener
	 * 
	 * 
	 */
	private class ApplicationGLOrientationEventListener extends
			OrientationEventListener {

		public ApplicationGLOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
		}
	}

}
