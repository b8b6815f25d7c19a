/*
 * Presents one native window as a GLSurfaceView. The constructor picks an EGL config and surface
 * format from the opaque flag and installs an AndroidOpenGLDriverRenderer that forwards GL
 * callbacks to the native window. Touch events go to native code with the previous touch position
 * attached. The renderer sets surfaceCreated, which other threads can poll through
 * hasSurfaceCreated.
 */
package com.dalmelia.android;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class AndroidOpenGLDriver extends GLSurfaceView implements SurfaceHolder.Callback
{
	public static final String TAG = AndroidOpenGLDriver.class.getName();
	
	/**
	 * Native window id passed with every JNI call; the one-argument constructor leaves it 0.
	 */
	private long glWindowId;
	
	/**
	 * Volatile because the renderer writes it on the GL thread while hasSurfaceCreated may be read
	 * from the UI thread.
	 */
	protected volatile boolean surfaceCreated;
	
	public static final int ORIENTATION_TOP_UP = 0;
	public static final int ORIENTATION_LEFT_UP = 1;
	public static final int ORIENTATION_BOTTOM_UP = 2;
	public static final int ORIENTATION_RIGHT_UP = 3;

    /**
     * Position of the previous touch event, reset to -1,-1 at the start of each gesture.
     */
    private float prevX, prevY;
    
    public AndroidOpenGLDriver(Context context)
    {
        super(context);
    }
    
    public long getGLWindowId()
    {
    	return glWindowId;
    }
    
    public AndroidOpenGLDriver(Context context, long glWindowId, boolean opaque, int orientation)
    {
        super(context);
        
        this.glWindowId = glWindowId;
        
        AndroidOpenGLDriverRenderer renderer = new AndroidOpenGLDriverRenderer(this, orientation);

        setEGLConfigChooser(
        		new GLSurfaceView.EGLConfigChooser()
        		{
        			public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
        			{
        				// Asks for an 8-bit alpha channel only when the window is not opaque, plus
        				// a 16-bit depth buffer.
        				int[] configAttributes =
        	            {
        	                    EGL10.EGL_ALPHA_SIZE, opaque ? 0 : 8,
        	                    EGL10.EGL_DEPTH_SIZE, 16,
        	                    EGL10.EGL_NONE
        	            };

        	            EGLConfig[] configs = new EGLConfig[1];
        	            int[] configCounts = new int[1];

        	            // Requests at most one matching config and returns the first slot as is.
        	            egl.eglChooseConfig(display, configAttributes, configs, 1, configCounts);

        	            return configs[0];
        			}
        		}
        );
        
        // set format
        if(!opaque)
        {
        	getHolder().setFormat(PixelFormat.TRANSPARENT);
        }
        else
        {
        	getHolder().setFormat(PixelFormat.OPAQUE);        	
        }

        // Must follow setEGLConfigChooser, since GLSurfaceView rejects a chooser set after the
        // renderer.
        setRenderer(renderer);
    }
    
    protected static native void jniTouchEvent(long glWindowId, int action, float x, float y, float prevX, float prevY);
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	// A new gesture starts with -1,-1 as previous position, so a down at (10,20) sends prev
    	// (-1,-1) and a following move to (15,25) sends prev (10,20).
    	if(event.getAction() == MotionEvent.ACTION_DOWN)
    	{
    		prevY = -1.0f;
    		prevX = -1.0f;
    	}
    	
        jniTouchEvent(glWindowId, event.getAction(), event.getX(), event.getY(), prevX, prevY);
    	
        prevX = event.getX();
        prevY = event.getY();
        // Returning true for ACTION_DOWN makes Android deliver the rest of the gesture to this
        // view.
        return true;
    }

	@Override
	public void onPause()
	{
		Log.i(TAG, "onPause");
		super.onPause();	
	}
	
	@Override
	public void onResume()
	{
		Log.i(TAG, "onResume");
		super.onResume();
	}
	
	@Override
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

	public boolean hasSurfaceCreated()
	{
		return surfaceCreated;
	}
}
