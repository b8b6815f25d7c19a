/*
 * Stand-in for the old analytics SDK's tracker, which no registry serves. It queues the hits of a
 * session, and dispatch writes them to the log and empties the queue; it sends nothing anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";

	private static GoogleAnalyticsTracker instance;

	private String accountId;
	private final Vector<String> hits = new Vector<String>();

	public static GoogleAnalyticsTracker getInstance() {
		if (instance == null)
			instance = new GoogleAnalyticsTracker();
		return instance;
	}

	/**
	 * dispatchPeriod and context are ignored, so hits leave only through dispatch, unlike the SDK,
	 * which dispatches on that period when it is positive.
	 */
	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
		hits.clear();
		Log.i(TAG, "start session " + accountId);
	}

	public void trackEvent(String category, String action, String label, int value) {
		hits.add("event " + category + " / " + action + " / " + label + " / " + value);
	}

	public void trackPageView(String page) {
		hits.add("page " + page);
	}

	/**
	 * Writes the queued hits to the log; true when there were any.
	 */
	public boolean dispatch() {
		if (hits.isEmpty())
			return false;
		for (String hit : hits)
			Log.i(TAG, accountId + " " + hit);
		hits.clear();
		return true;
	}

	public void stopSession() {
		Log.i(TAG, "stop session " + accountId);
		accountId = null;
		hits.clear();
	}
}
