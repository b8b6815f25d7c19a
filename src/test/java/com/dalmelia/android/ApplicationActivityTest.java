/*
 * Checks the analytics hits ApplicationActivity logs under the tracker's log tag: session start
 * with the tracking id, OS, build and device events, a page per lifecycle step, install events and
 * session stop. The install event follows AndroidApplication's versionCode comparison, shown by
 * re-running its onCreate with a lower stored code.
 */
package com.dalmelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.dalmelia.isetsquare.activity.SetSquareCommonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationActivityTest {

	/**
	 * Reads, then clears the log, so each call returns only hits since the last one.
	 */
	private static List<String> tracked() {
		List<String> hits = EngineLog.calls("GoogleAnalyticsTracker");
		ShadowLog.clear();
		return hits;
	}

	@Test
	public void sessionTracksPagesAndInstallEvents() {
		// The tracker is static; nulling it forces a new session in this test.
		ApplicationActivity.tracker = null;
		ActivityController<SetSquareCommonActivity> controller = Robolectric.buildActivity(SetSquareCommonActivity.class).setup();
		controller.pause();
		String id = "UA-APP_ID_PLACEHOLDER ";
		List<String> expected = new ArrayList<String>();
		expected.add("start session UA-APP_ID_PLACEHOLDER");
		expected.add(id + "event Application Android / Android Version / Android OS " + Build.VERSION.RELEASE + " / 0");
		expected.add(id + "event Application build number / Build Number / 1 / 0");
		expected.add(id + "event Application Android / Android Device / " + Build.MODEL + " (" + Build.DEVICE + ") / 0");
		expected.add(id + "page /activity.SetSquareCommonActivity/create");
		// Fresh install because this test application has no stored versionCode.
		expected.add(id + "event Application fresh install / Fresh Install / YES / 0");
		expected.add(id + "page /activity.SetSquareCommonActivity/resume");
		assertEquals(expected, tracked());

		controller.stop().destroy();
		assertEquals("stop session UA-APP_ID_PLACEHOLDER", tracked().get(0));

		// a lower versionCode stored at the last start makes this start an update's first
		RuntimeEnvironment.getApplication().getSharedPreferences("AndroidApplication", Context.MODE_PRIVATE)
				.edit().putInt("versionCode", 0).commit();
		// Stored 0 against build number 1 makes this start an update's first, never a fresh
		// install.
		RuntimeEnvironment.getApplication().onCreate();
		Robolectric.buildActivity(SetSquareCommonActivity.class).setup().pause();
		List<String> hits = tracked();
		assertEquals("start session UA-APP_ID_PLACEHOLDER", hits.get(0));
		assertTrue(hits.contains(id + "event Application update install / Update Install / YES / 0"));
		assertTrue(!hits.contains(id + "event Application fresh install / Fresh Install / YES / 0"));
	}
}
