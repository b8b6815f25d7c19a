/*
 * Creates native rendering windows and tracks the GL views that wrap them. newWindow asks the
 * native side for a window id, wraps it in an AndroidOpenGLDriver and keeps the driver in a shared
 * static list. onRemoveWindow takes a driver off that list by window id and only then releases the
 * native window.
 */
package com.dalmelia.android;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

public class AndroidOpenGLDevice
{
	public static final String TAG = AndroidOpenGLDevice.class.getName();
	
	private static Vector<AndroidOpenGLDriver> drivers = new Vector<AndroidOpenGLDriver>();

	public static AndroidOpenGLDriver newWindow(Context c, int backgroundColor, boolean opaque, boolean depthBufferEnabled, int orientation)
	{
		Log.i(TAG, "newWindow " + drivers.size());		
		// Window origin is always passed as 0,0, and the pixel densities are truncated to int, so
		// 320.6 would become 320.
		long rawWindowId = jniNewWindow(0, 0, (int) AndroidApplication.getXppi(), (int) AndroidApplication.getYppi(), backgroundColor, opaque, depthBufferEnabled);
        AndroidOpenGLDriver openGLDriver = new AndroidOpenGLDriver(c, rawWindowId, opaque, orientation);
        drivers.addElement(openGLDriver);
        return openGLDriver;
	}

	public static void onRemoveWindow(long rawWindowId)
	{
		Log.i(TAG, "onRemoveWindow");
		// Linear search by native id; an id that matches no tracked driver does nothing, so
		// jniRemoveWindow is never called for it.
		for(int i = 0; i < drivers.size(); ++i)
		{
			AndroidOpenGLDriver driver = drivers.elementAt(i);
			if(driver.getGLWindowId() == rawWindowId)
			{
				drivers.remove(i);
				jniRemoveWindow(rawWindowId);
				break;
			}
		}	
	}
	
	public static native long jniNewWindow(int x, int y, int xppi, int yppi, int backgroundColor, boolean opaque, boolean depthBufferEnabled);
	public static native void jniRemoveWindow(long rawWindowId);	
}
