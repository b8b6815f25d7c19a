package com.dalmelia;

/**
 * Per-application settings.
 */
public class ApplicationConfiguration {
	/**
	 * Analytics account of this application; null turns tracking off.
	 */
	public static String googleTrackingID = "UA-APP_ID_PLACEHOLDER";
}
