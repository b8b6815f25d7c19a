/*
 * Static holder through which the drivers reach the application's AssetManager.
 */
package com.dalmelia.android;

import android.content.res.AssetManager;

public class AndroidAssetAccessor
{
	/**
	 * The application's assets; AndroidApplication.onCreate sets it before any sound track is
	 * created.
	 */
	public static AssetManager assetManager;
}
