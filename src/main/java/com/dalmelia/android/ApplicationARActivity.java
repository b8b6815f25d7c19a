/*
 * Extends the GL activity with an ApplicationARViewGroup placed behind the GL surface and a flag
 * for augmented mode. The group is built in addSurfaceViewAndStartApplication, which onCreate
 * calls unless manual start is set, and it follows the activity's resume and pause.
 */
package com.dalmelia.android;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

public class ApplicationARActivity extends ApplicationGLActivity
{
	private static final String TAG = ApplicationARActivity.class.getName();

	protected ApplicationARViewGroup previewViewGroup;
	protected boolean augmentedMode;

	public ApplicationARActivity(int applicationIndex)
	{
		super(applicationIndex);

		augmentedMode = false;
		// Clears the inherited opaque flag so the GL window is created with alpha.
		opaque = false;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	Log.d(TAG, "onCreate");
		
    	// Set before super.onCreate runs, so the base creation already sees it.
    	mediaOverlay = true;
    	super.onCreate(savedInstanceState);
    	
    	if(!manualAddSurfaceViewAndStartApplication)
    	{
    		addSurfaceViewAndStartApplication();
    	}
    }
    
	@Override
	protected void addSurfaceViewAndStartApplication()
	{
		previewViewGroup = new ApplicationARViewGroup(this);
		previewViewGroup.augmentedMode = augmentedMode;
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		if (parentView == null)
		{
			this.addContentView(previewViewGroup, layoutParams);
		}
		else
		{
			// The group is added before the base method runs, so views added afterwards stack
			// above it.
			parentView.addView(previewViewGroup, layoutParams);
		}

		super.addSurfaceViewAndStartApplication();
	}    
    
    @Override
    protected void onDestroy()
    {
    	Log.d(TAG, "onDestroy");
    	
		// drop the camera view before the activity is destroyed
		previewViewGroup.cameraSurfaceView = null;
		
    	super.onDestroy();		
    }
    
    @Override
	protected void onStart()
	{
		Log.d(TAG, "onStart");
		
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		Log.d(TAG, "onStop");
		
		super.onStop();
	}
    
	@Override
	protected void onResume()
	{
		Log.d(TAG, "onResume");

		super.onResume();
		// previewViewGroup must exist by now, so addSurfaceViewAndStartApplication has to run
		// before the first resume.
		previewViewGroup.onResume();
	}

	@Override
	protected void onPause()
	{
		Log.d(TAG, "onPause");

		super.onPause();
		previewViewGroup.onPause();
	}
	
	protected void setAugmentedMode(boolean isAugmentedMode)
	{
		// Stored so a group created later copies it, and forwarded to a group that already exists.
		augmentedMode = isAugmentedMode;
		
		if(previewViewGroup != null)
		{
			previewViewGroup.setAugmentedMode(isAugmentedMode);
		}
	}

	protected boolean getAugmentedMode()
	{
		return augmentedMode; 
	}
}
