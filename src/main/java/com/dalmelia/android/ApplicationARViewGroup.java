/*
 * Hosts a camera preview behind augmented reality content, inside a ViewGroup whose only child is
 * a SurfaceView. The activity calls onResume and onPause, which open the camera after a delay and
 * release it again. The SurfaceHolder callbacks track whether the surface exists. The preview is
 * attached only once both the camera and the surface are available, and it runs only while
 * augmentedMode is set. adjustCameraOrientation sets the display rotation and picks a preview
 * size, then asks for a new layout, and onLayout centers the SurfaceView at the aspect ratio of
 * that preview size.
 */
package com.dalmelia.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * base class for augmented reality view
 * 
 */
public class ApplicationARViewGroup extends ViewGroup implements
		SurfaceHolder.Callback, Camera.PictureCallback {

	private static final String TAG = ApplicationARViewGroup.class.getName();

	/**
	 * Non-null only from the delayed open in onResume until the release in onPause; callers that
	 * may run outside that window check for null first.
	 */
	public Camera camera;

	protected boolean augmentedMode = false;
	protected boolean surfaceCreated = false;
	/**
	 * True until the first onResume, so only the first camera open of the activity lifecycle is
	 * delayed.
	 */
	private boolean cameraFirstStartInActivityLifecycle = true;
	/**
	 * Set by adjustCameraOrientation when the preview is rotated for a portrait configuration;
	 * getBestPreviewSize and onLayout then treat the camera's width as the view's height.
	 */
	private boolean swapWidthHeightOfCamera = false;

	Handler handler = null;

	/**
	 * Both stay -1 until the first onMeasure, and adjustCameraOrientation skips choosing a preview
	 * size while either is not positive.
	 */
	int viewWidth = -1;
	int viewHeight = -1;
	Camera.Size mPreviewSize;
      /**
       * Key for AndroidApplication.getPreference; when that preference is true, startPreview
       * forces the activity into landscape and stopPreview restores the earlier orientation.
       */
      public final long PREF_CAMERA_PREVIEW_IN_LANDSCAPE = -1845842939329198393L;

	protected SurfaceView cameraSurfaceView;

	/**
	 * base class for augmented reality view constructor
	 * 
	 * @param context
	 */
	protected ApplicationARViewGroup(Context context) {
		super(context);

		cameraSurfaceView = new SurfaceView(context);
		addView(cameraSurfaceView);

		final SurfaceHolder holder = cameraSurfaceView.getHolder();
		holder.addCallback(this);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		cameraFirstStartInActivityLifecycle = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");
		surfaceCreated = true;
		// The surface may appear after the camera opened, in which case the onResume runnable
		// skipped attaching the preview, so it is attached here instead.
		if (camera != null) {
			assignPreviewOnCameraSurface();
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");
		surfaceCreated = false;

	}

	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int format,
			int w, int h) {
		Log.d(TAG, "surfaceChanged");

		if (camera == null)
			return;

		// A running preview is stopped before the display orientation and preview size are
		// changed; assignPreviewOnCameraSurface restarts it afterwards when augmented mode is
		// still on.
		if (augmentedMode)
			try {
				stopPreview();
			} catch (Exception ex) {
				Log.e(TAG, ex.getLocalizedMessage());
			}

		adjustCameraOrientation();

		assignPreviewOnCameraSurface();

	}

	/**
	 * suits to be called in onResume of activity, camera will be updated
	 * accordingly
	 */
	protected void onResume() {
		Log.d(TAG, "onResume");
		// For example, the first onResume opens the camera after 2000 ms and every later one opens
		// it on the next message loop pass with 0 ms.
		int delay = cameraFirstStartInActivityLifecycle ? 2000 : 0;
		cameraFirstStartInActivityLifecycle = false;

		// Kept in a field so that onPause can drop the pending open; the Handler posts to the
		// looper of the thread calling onResume.
		handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				try {
					// Camera.open throws a RuntimeException when the camera is in use or cannot be
					// opened; it returns null when the device has no back-facing camera.
					camera = Camera.open();
				} catch (RuntimeException ex) {
					Log.e(TAG, ex.getLocalizedMessage(), ex);
					return;
				}

				if (camera == null) {
					Log.e(TAG, "no camera available");
				} else {
					adjustCameraOrientation();
					if (surfaceCreated)
						assignPreviewOnCameraSurface();
				}
			}
		}, delay);
	}

	/**
	 * suits to be called in onPause of activity, may stop the camera
	 */
	protected void onPause() {
		Log.d(TAG, "onPause");
		// A camera open that onResume delayed and that has not run yet is dropped.
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * call after camera and surface are available, assigns the camera
	 * preview to the surface and starts the real-time camera preview in
	 * augmented mode.
	 */
	public void assignPreviewOnCameraSurface() {
		try {
			// Requires a non-null camera; outside augmented mode the surface is attached but the
			// preview is not started, so a later setAugmentedMode(true) only needs to start it.
			camera.setPreviewDisplay(cameraSurfaceView.getHolder());
			if (augmentedMode)
				startPreview();
		} catch (IOException e) {
			Log.e(TAG, "Error setting camera preview: " + e.getMessage(), e);
		}
	}

	/**
	 * enable or disable augmented mode call before surface get created, camera
	 * preview may not get started
	 * 
	 * @param augmentedMode
	 */
	protected void setAugmentedMode(boolean augmentedMode) {
		// Only a real change acts; when the camera or surface is not ready yet, the new mode takes
		// effect later in assignPreviewOnCameraSurface.
		if (this.augmentedMode != augmentedMode) {
			this.augmentedMode = augmentedMode;

			// handle also dynamic adjustment
			if (cameraSurfaceView != null && camera != null && surfaceCreated)
				if (augmentedMode)
					startPreview();
				else
					stopPreview();
		}
	}

	/**
	 * query augmented mode
	 * 
	 * @return
	 */
	protected boolean getAugmentedMode() {
		return augmentedMode;
	}

	/**
	 * Rotate the camera in regards to device orientation
	 */
	private void adjustCameraOrientation() {
                int rotation = AndroidApplication.defaultDisplay.getRotation();

		// Maps display rotation and configuration to a preview rotation, e.g. ROTATION_90 in a
		// portrait configuration gives 270 degrees and swapped dimensions; any other configuration
		// value leaves both unchanged.
		switch (rotation) {
		case Surface.ROTATION_0:
			switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				camera.setDisplayOrientation(90);
				swapWidthHeightOfCamera = true;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				camera.setDisplayOrientation(0);
				swapWidthHeightOfCamera = false;
				break;
			}
			break;
		case Surface.ROTATION_90:
			switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				camera.setDisplayOrientation(270);
				swapWidthHeightOfCamera = true;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				camera.setDisplayOrientation(0);
				swapWidthHeightOfCamera = false;
				break;
			}
			break;
		case Surface.ROTATION_180:
			switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				camera.setDisplayOrientation(270);
				swapWidthHeightOfCamera = true;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				camera.setDisplayOrientation(180);
				swapWidthHeightOfCamera = false;
				break;
			}
			break;
		case Surface.ROTATION_270:
			switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				camera.setDisplayOrientation(90);
				swapWidthHeightOfCamera = true;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				camera.setDisplayOrientation(180);
				swapWidthHeightOfCamera = false;
				break;
			}
			break;
		}

		try {
			// A failure here, such as an unsupported preview size, is caught below and only
			// logged, so the preview keeps its previous parameters.
			Camera.Parameters para = camera.getParameters();

			// limit width & height
			if (viewWidth > 0 && viewHeight > 0)
				mPreviewSize = getBestPreviewSize(camera.getParameters()
						.getSupportedPreviewSizes(), viewWidth, viewHeight);
			// set camera resolution
			if (mPreviewSize !=null) {
                            para.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                            
                            Log.d(TAG, "setting preview size to "+mPreviewSize.width+"x"+mPreviewSize.height);
                        }

			camera.setParameters(para);

		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}

		// request a new size
		post(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});

	}

	/**
	 * called after the camera preview has been started, currently does nothing
	 */
	private void ensureFirstPictureTaken() {
	}

	/**
	 * callback called after a picture is taken
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {

		Log.d(TAG, "sample picture taken");

		// The camera stops its preview when it takes a picture, so the preview is restarted before
		// the file is written.
		camera.startPreview();

		// save it now
		try {
			Log.d(TAG, "writing1");

			Log.d(TAG, "writing2");

			// With a null suffix, createTempFile appends ".tmp", giving a name such as
			// determine_exif.jpg123.tmp in the cache directory.
			File file = File.createTempFile("determine_exif.jpg", null, getContext()
					.getCacheDir());

			Log.d(TAG, "writing3");
			// write it
			FileOutputStream fos = new FileOutputStream(file);

			Log.d(TAG, "writing4");
			fos.write(data);
			fos.close();

			Log.d(TAG, "writing5");

			// debug content
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			// Each focal length tag is logged only when the JPEG carries it.
			String value = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM);
			if (value!=null)
				Log.d(TAG,"focal length in 35mm " +value );
			value = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
			if (value!=null)
				Log.d(TAG,"focal length " +value );

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// We purposely disregard child measurements because act as a
		// wrapper to a SurfaceView that centers the camera preview instead
		// of stretching it.
		final int width = resolveSize(getSuggestedMinimumWidth(),
				widthMeasureSpec);
		// The child is never measured; under an EXACTLY spec resolveSize returns the spec size, so
		// a MATCH_PARENT view fills its parent.
		final int height = resolveSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);
		setMeasuredDimension(width, height);

		// Stored so that adjustCameraOrientation can choose a preview size later, when the camera
		// opens after measuring.
		viewWidth = width;
		viewHeight = height;

		if (camera != null) {
			mPreviewSize = getBestPreviewSize(camera.getParameters()
					.getSupportedPreviewSizes(), viewWidth, viewHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() > 0) {
			final View child = getChildAt(0);

			final int width = r - l;
			final int height = b - t;

			int previewWidth = width;
			int previewHeight = height;
			// Without a preview size, the view's own size is used and the child simply fills the
			// view.
			if (mPreviewSize != null) {
				if (swapWidthHeightOfCamera) {
					previewWidth = mPreviewSize.height;
					previewHeight = mPreviewSize.width;
				} else {
					previewWidth = mPreviewSize.width;
					previewHeight = mPreviewSize.height;
				}
			}

			// Center the child SurfaceView within the parent.
			if (width * previewHeight > height * previewWidth) {
				final int scaledChildWidth = previewWidth * height
						/ previewHeight;
				child.layout((width - scaledChildWidth) / 2, 0,
						(width + scaledChildWidth) / 2, height);
			} else {
				final int scaledChildHeight = previewHeight * width
						/ previewWidth;
				child.layout(0, (height - scaledChildHeight) / 2, width,
						(height + scaledChildHeight) / 2);
			}
		}
	}

	private Camera.Size getBestPreviewSize(List<Camera.Size> sizes, int width,
			int height) {
		// The size bounds below are divided by this preference value, which defaults to 1.0; a
		// value of 2 halves them.
		float downSizeARView = AndroidApplication.getPreference(	-6147246721219076613L, 1.0f);

		int h1 = height;
		int w1 = width;
		// The view size is turned into the camera's frame, so that it can be compared with the
		// camera's sizes.
		if (swapWidthHeightOfCamera) {
			// reverse
			h1 = width;
			w1 = height;
			
		}
		
		Camera.Size result = null;
		float dr = Float.MAX_VALUE;
		float r1 = (float) w1 / h1;
		// For a 1920x1080 view and a factor of 1.0, accepted widths run from 960 to 2304 and
		// heights from 540 to 1296.
		float minWidth = 0.5f * w1 / downSizeARView;
		float minHeight = 0.5f * h1 / downSizeARView;
		float maxWidth = 1.2f * w1 / downSizeARView;
		float maxHeight = 1.2f * h1 / downSizeARView;

		for (Camera.Size size : sizes) { // iterate over available resolution
											// for
											// camera device

			// determine ratio
			float r2 = (float) size.width / size.height;

			// initialize with first value
			if (result == null)
				result = size;

			// identify resolution closest to view resolution
			if (Math.abs(r2 - r1) < dr && size.width >= minWidth
					&& size.height >= minHeight && size.width <= maxWidth
					&& size.height <= maxHeight) {
				dr = Math.abs(r2 - r1);
				result = size;
			}
		}

		return result;
	}

	/**
	 * Saved by startPreview and restored by stopPreview, only while the landscape preview
	 * preference is on.
	 */
	private int previousOrientation;

	/**
	 * starts camera preview
	 */
	private void startPreview() {
		if (AndroidApplication.getPreference(PREF_CAMERA_PREVIEW_IN_LANDSCAPE, false)) {
			// The cast requires the view's context to be an Activity.
			previousOrientation = ((Activity) getContext())
					.getRequestedOrientation();
			((Activity) getContext())
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		camera.startPreview();

		ensureFirstPictureTaken();
	}

	/**
	 * stops camera preview
	 */
	private void stopPreview() {
		if (AndroidApplication.getPreference(PREF_CAMERA_PREVIEW_IN_LANDSCAPE, false))
			((Activity) getContext())
					.setRequestedOrientation(previousOrientation);
		camera.stopPreview();
	}
}
