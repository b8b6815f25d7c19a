/*
 * Runs once per process start. It loads the native "engine" library, records the screen class and
 * default display, and compares the installed versionCode with the stored one to set freshInstall
 * and updateFirstStart. It then gives the sensor manager and asset manager to the drivers before
 * enabling them. Every static helper reaches the preferences and resources through the instance
 * stored here, so none may be called before onCreate. Numeric preference keys share one private
 * preferences file with the stored versionCode and id.
 */
package com.dalmelia.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.UUID;

/**
 * Application class named in the manifest: loads the native engine, sets up the drivers and keeps
 * the install's preferences.
 */
public class AndroidApplication extends Application
{
	public static final String TAG = AndroidApplication.class.getName();

	private static final String PREFERENCES = "AndroidApplication";
	private static final String PREF_VERSION_CODE = "versionCode";
	private static final String PREF_ID = "id";

	/**
	 * True on a large or xlarge screen.
	 */
	public static boolean isTablet;
	public static Display defaultDisplay;
	/**
	 * Set from the versionCode stored at the last start: none stored is a fresh install, a lower
	 * one is the first start after an update.
	 */
	public static boolean freshInstall;
	public static boolean updateFirstStart;

	/**
	 * Null until onCreate runs; getPreferences and the ppi getters dereference it.
	 */
	private static AndroidApplication instance;

	private static native void jniStartApplication(long windowId, int applicationIndex);
	private static native void jniStopApplication(long windowId);

	@Override
	public void onCreate()
	{
		Log.i(TAG, "onCreate");
		super.onCreate();
		instance = this;

		// Loaded before the drivers are enabled, since enabling reports to the engine (the tests
		// see an engine call from enableDriver).
		System.loadLibrary("engine");

		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// The masked size class is compared numerically: large and xlarge count as tablets, normal
		// and small do not.
		isTablet = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Stays 0 if the package info can't be read, and that 0 is still stored below.
		int versionCode = 0;
		try
		{
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (NameNotFoundException e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
		SharedPreferences preferences = getPreferences();
		// -1 means no versionCode has ever been stored.
		int lastVersionCode = preferences.getInt(PREF_VERSION_CODE, -1);
		freshInstall = lastVersionCode == -1;
		// Example: stored 5 and installed 6 gives updateFirstStart true; stored 6 gives false; a
		// fresh install is never also an update.
		updateFirstStart = !freshInstall && lastVersionCode < versionCode;
		// Written on every start, so the next start compares against this one; commit writes
		// synchronously.
		preferences.edit().putInt(PREF_VERSION_CODE, versionCode).commit();

		// the drivers dereference these, so they are set before the drivers are enabled
		AndroidSensorDriver.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		AndroidAssetAccessor.assetManager = getAssets();
		AndroidSensorDriver.enableDriver();
		AndroidSoundDriver.enableDriver();
	}

	private static SharedPreferences getPreferences()
	{
		return instance.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * An id of this install, made at its first call and kept in the preferences.
	 */
	public static String getId()
	{
		String id = getPreferences().getString(PREF_ID, null);
		// Only the first call generates a random UUID; later calls read the stored one.
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			getPreferences().edit().putString(PREF_ID, id).commit();
		}
		return id;
	}

	public static String getCpu()
	{
		return Build.CPU_ABI;
	}

	public static float getXppi()
	{
		return instance.getResources().getDisplayMetrics().xdpi;
	}

	public static float getYppi()
	{
		return instance.getResources().getDisplayMetrics().ydpi;
	}

	public static boolean getPreference(long key, boolean defaultValue)
	{
		// The key is stored as its decimal text, so key 42 is the preference "42".
		return getPreferences().getBoolean(String.valueOf(key), defaultValue);
	}

	public static float getPreference(long key, float defaultValue)
	{
		return getPreferences().getFloat(String.valueOf(key), defaultValue);
	}

	public static void setPreference(long key, boolean value)
	{
		getPreferences().edit().putBoolean(String.valueOf(key), value).commit();
	}

	/**
	 * Thin wrappers so callers reach the native start and stop without the private jni methods.
	 */
	public static void startApplication(long windowId, int applicationIndex)
	{
		jniStartApplication(windowId, applicationIndex);
	}

	public static void stopApplication(long windowId)
	{
		jniStopApplication(windowId);
	}
}
