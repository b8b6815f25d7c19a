/*
 * Bridges GLSurfaceView's render-thread callbacks to native code for one window. Each callback
 * looks up the window id from the owning AndroidOpenGLDriver and forwards it. GLSurfaceView calls
 * onSurfaceCreated first, then onSurfaceChanged on each resize, then onDrawFrame once per frame.
 */
package com.dalmelia.android;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class AndroidOpenGLDriverRenderer implements GLSurfaceView.Renderer
{
	public static final String TAG = AndroidOpenGLDriverRenderer.class.getName();

	AndroidOpenGLDriver surfaceView;
	/**
	 * Fixed at construction and resent with every size change.
	 */
	int orientation;

	public static native void jniUpdateWindow(long glWindowId, int width, int height, int orientation);

	private static native void jniDrawFrame(long glWindowId);

	private static native void jniSurfaceCreated(long glWindowId);

	public AndroidOpenGLDriverRenderer(AndroidOpenGLDriver surfaceView, int orientation)
	{
		this.surfaceView = surfaceView;
		this.orientation = orientation;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		Log.i(TAG, "onSurfaceCreated");
		jniSurfaceCreated(surfaceView.getGLWindowId());
		// Set only after native setup returns, so a caller polling hasSurfaceCreated sees true
		// only once the native surface is ready.
		surfaceView.surfaceCreated = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		Log.i(TAG, "onSurfaceChanged");
		jniUpdateWindow(surfaceView.getGLWindowId(), width, height, orientation);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		jniDrawFrame(surfaceView.getGLWindowId());
	}

	protected void finalize() throws Throwable
	{
		try
		{
			Log.i(TAG, "finalize");
		}
		finally
		{
			super.finalize();
		}
	}
}
