package com.dalmelia.android;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.WindowManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalmelia.ApplicationConfiguration;
import com.dalmelia.ApplicationController;

/**
 * Base class for all activity
 * 
 * tracking can be performed as well
 * 
 * 
 */
@SuppressLint("NewApi")
public class ApplicationActivity extends ActionBarActivity {

	private final static String TAG = ApplicationActivity.class.getName();
	/**
	 * Shared by all activities. The first onCreate with a tracking ID creates it, and any
	 * activity's onDestroy ends the session and clears it, so the next onCreate starts a new one.
	 */
	public static GoogleAnalyticsTracker tracker = null;

	/**
	 * must be used for all activity implementations to run the proper onCreate
	 * method
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		// The controller is notified before the framework's onCreate runs.
		ApplicationController.onCreate(this);

		super.onCreate(savedInstanceState);

		// initialize tracking
		// set your google analytics id in ApplicationConfiguration in not null tracking activated

		if (ApplicationConfiguration.googleTrackingID != null
				&& tracker == null) {
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.startNewSession(ApplicationConfiguration.googleTrackingID,	// account ID
					10, // Dispatch period in seconds.
					this); // Context

			// Send Android application specific tracking
			try {
				// If any event throws, for example on the package lookup, the remaining ones are
				// skipped and the error is only logged.
				tracker.trackEvent("Application Android", // Category
						"Android Version", // Action
						"Android OS " + Build.VERSION.RELEASE, // Label
						0); // Value
				tracker.trackEvent("Application build number", // Category
						"Build Number", // Action
						"" + this.getPackageManager().getPackageInfo(
								this.getPackageName(), 0).versionCode, // Label
						0); // Value
				tracker.trackEvent("Application Android", // Category
						"Android Device", // Action
						Build.MODEL + " (" + Build.DEVICE + ")" , // Label
						0); // Value
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}

		}

		if (tracker != null) {
			tracker.trackPageView("/" + this.getLocalClassName() + "/create");
			// track instalation
			if (AndroidApplication.freshInstall)
				tracker.trackEvent("Application fresh install", // Category
						"Fresh Install", // Action
						"YES", // Label
						0); // Value

			if (AndroidApplication.updateFirstStart)
				tracker.trackEvent("Application update install", // Category
						"Update Install", // Action
						"YES", // Label
						0); // Value
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		ApplicationController.onDestroy(this);
		super.onDestroy();

		if (tracker != null) {
			// Stop the tracker when it is no longer needed.
			tracker.stopSession();
			tracker = null;
		}
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		ApplicationController.onStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		ApplicationController.onStop(this);
		super.onStop();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

		if (tracker != null) {
			tracker.trackPageView("/" + this.getLocalClassName() + "/resume");
		}
                
                // Re-read on each resume, so a changed preference applies without recreating the
                // activity. Fullscreen is forced only before API 11.
                this.findViewById(android.R.id.content).setKeepScreenOn(AndroidApplication.getPreference(-6459442978604005763L,false));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();

		if (tracker != null) {
			// Queued events are sent when the activity pauses.
			if (tracker.dispatch())
				Log.d(TAG, "tracking sent /" + this.getPackageName() + "/"
						+ getLocalClassName() + "/resume");
		}
	}

	/**
	 * initializes the navigation menu of the activity
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ApplicationController.initializeNavigationMenu(menu, this);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
		// The menu is rebuilt each time it is about to be shown.
		ApplicationController.initializeNavigationMenu(menu, this);
	return true;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			Log.d(TAG, "finalize");
		} finally {
			super.finalize();
		}
	}

}
