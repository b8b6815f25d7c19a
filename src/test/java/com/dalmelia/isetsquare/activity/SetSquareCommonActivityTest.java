package com.dalmelia.isetsquare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.dalmelia.ApplicationController;
import com.dalmelia.android.EngineLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetSquareCommonActivityTest {

	@Test
	public void launcherStartsApplicationInItsWindowUnderTheButtons() {
		ActivityController<SetSquareCommonActivity> controller = Robolectric.buildActivity(SetSquareCommonActivity.class).setup();
		SetSquareCommonActivity activity = controller.get();

		long windowId = ApplicationController.activityToWindowId.get(activity);
		assertTrue(EngineLog.calls().contains("startApplication " + windowId + " 0"));
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		assertSame(activity.toggleFullButtonLayout, content.getChildAt(content.getChildCount() - 1));
		assertEquals(View.VISIBLE, activity.fullButton.getVisibility());
		assertSame(activity.toggleFullButtonLayout, activity.normalButton.getParent());

		controller.pause().stop().destroy();
		assertFalse(ApplicationController.activityToWindowId.containsKey(activity));
		assertTrue(EngineLog.calls().contains("stopApplication " + windowId));
		assertTrue(EngineLog.calls().contains("removeWindow " + windowId));
	}
}
