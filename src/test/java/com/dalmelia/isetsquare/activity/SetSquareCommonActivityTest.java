/*
 * Checks the activity's whole life against the engine's recorded calls, its fullscreen toggle
 * buttons, its orientation rules, the keep-screen-on preference and its options menu, all under
 * Robolectric. Several tests move the main looper's clock on with idleFor, because the activity
 * defers some work: the fullscreen flag arrives 200 ms after a click, the overlay has faded by
 * 1000 ms, and the menu is rebuilt on a posted task.
 */
package com.dalmelia.isetsquare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalmelia.ApplicationController;
import com.dalmelia.android.AndroidApplication;
import com.dalmelia.android.EngineLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SetSquareCommonActivityTest {

	private static void idleFor(long millis) {
		// Moves the paused main looper's clock forward and runs every task that falls due, so
		// delayed posts of the activity run in a known order.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void launcherStartsApplicationInItsWindowUnderTheButtons() {
		// setup() takes the activity through create, start and resume, so the engine has been
		// started before anything is checked.
		ActivityController<SetSquareCommonActivity> controller = Robolectric.buildActivity(SetSquareCommonActivity.class).setup();
		SetSquareCommonActivity activity = controller.get();

		// The static map from activity to window id is filled at launch, and the engine log must
		// show that same id starting.
		long windowId = ApplicationController.activityToWindowId.get(activity);
		assertTrue(EngineLog.calls().contains("startApplication " + windowId + " 0"));
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// The button layout must be the last child of the content view, so it sits above the
		// application's own views.
		assertSame(activity.toggleFullButtonLayout, content.getChildAt(content.getChildCount() - 1));
		assertEquals(View.VISIBLE, activity.fullButton.getVisibility());
		assertSame(activity.toggleFullButtonLayout, activity.normalButton.getParent());

		// Destroying the activity must both drop it from the map and stop the engine for its
		// window, then remove that window.
		controller.pause().stop().destroy();
		assertFalse(ApplicationController.activityToWindowId.containsKey(activity));
		assertTrue(EngineLog.calls().contains("stopApplication " + windowId));
		assertTrue(EngineLog.calls().contains("removeWindow " + windowId));
	}

	@Test
	public void buttonsToggleFullscreenAndHideOnSecondClick() {
		SetSquareCommonActivity activity = Robolectric.setupActivity(SetSquareCommonActivity.class);
		View decor = activity.getWindow().getDecorView();

		activity.fullButton.performClick();
		// The overlay shows at full alpha at once, but the fullscreen flag is still clear until
		// 200 ms have passed.
		assertEquals(1f, activity.toggleOverlayView.getAlpha(), 0);
		assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
		idleFor(200);
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		idleFor(1000);
		assertEquals(0f, activity.toggleOverlayView.getAlpha(), 0);
		// The decor's current flags are dispatched by hand so that the activity's visibility
		// listener runs and swaps the two buttons.
		decor.dispatchSystemUiVisibilityChanged(decor.getSystemUiVisibility());
		assertEquals(View.INVISIBLE, activity.fullButton.getVisibility());
		assertEquals(View.VISIBLE, activity.normalButton.getVisibility());

		// The full button is clicked again while it is invisible, and this second click stores the
		// hide-buttons preference as true.
		activity.fullButton.performClick();
		assertTrue(AndroidApplication.getPreference(SetSquareCommonActivity.PREF_HIDE_BUTTONS, false));

		// The normal button leaves fullscreen after the same 200 ms delay, swaps the buttons back
		// and clears the preference.
		activity.normalButton.performClick();
		idleFor(200);
		assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
		decor.dispatchSystemUiVisibilityChanged(decor.getSystemUiVisibility());
		assertEquals(View.VISIBLE, activity.fullButton.getVisibility());
		assertEquals(View.INVISIBLE, activity.normalButton.getVisibility());
		assertFalse(AndroidApplication.getPreference(SetSquareCommonActivity.PREF_HIDE_BUTTONS, false));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletPinsOrientationAndRebuildsButtonsAtTheSides() {
		SetSquareCommonActivity activity = Robolectric.setupActivity(SetSquareCommonActivity.class);
		// The second of idle lets the button layout be rebuilt for the side placement.
		idleFor(1000);

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		int layouts = 0;
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof RelativeLayout)
				layouts++;
		// Exactly one RelativeLayout may remain, so the rebuild replaces the old button layout and
		// does not add a second one beside it.
		assertEquals(1, layouts);
		// On a tablet the full button is turned by -90 degrees and pinned to the parent's left
		// edge.
		assertEquals(-90f, activity.fullButton.getRotation(), 0);
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) activity.fullButton.getLayoutParams())
				.getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
	}

	@Test
	public void phoneKeepsOrientationFree() {
		SetSquareCommonActivity activity = Robolectric.setupActivity(SetSquareCommonActivity.class);
		idleFor(1000);

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		assertEquals(0f, activity.fullButton.getRotation(), 0);
	}

	@Test
	public void keepScreenOnPreferenceAppliesAtNextResume() {
		ActivityController<SetSquareCommonActivity> controller = Robolectric.buildActivity(SetSquareCommonActivity.class).setup();
		View content = controller.get().findViewById(android.R.id.content);
		assertFalse(content.getKeepScreenOn());

		// The preference is set while the activity is running, and the view keeps its old value
		// until a pause and resume follow.
		AndroidApplication.setPreference(-6459442978604005763L, true);
		assertFalse(content.getKeepScreenOn());
		controller.pause().resume();
		assertTrue(content.getKeepScreenOn());
	}

	private static Menu optionsMenu(android.app.Activity activity) {
		// Running the due tasks lets the rebuild posted by supportInvalidateOptionsMenu finish
		// before the toolbar's menu is read.
		idleFor(0);
		return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	@Test
	public void menuOpensDocumentationAndCountsToolbarEntries() {
		SetSquareCommonActivity activity = Robolectric.setupActivity(SetSquareCommonActivity.class);
		// The five toolbar arrays are parallel, one slot per entry, and the activity builds its
		// menu from them.
		activity.toolbarUID = new long[] { 7, 8 };
		activity.toolbarTitle = new String[] { "Measure", "Clear" };
		activity.toolbarImageName = new String[] { "up", null };
		activity.toolbarEnabled = new boolean[] { true, false };
		activity.toolbarTriggered = new int[2];
		activity.supportInvalidateOptionsMenu();
		MenuBuilder menu = (MenuBuilder) optionsMenu(activity);

		// The two toolbar entries come first and Documentation comes third. The second entry has
		// its enabled flag false, so it is disabled.
		assertEquals(3, menu.size());
		assertEquals("Measure", menu.getItem(0).getTitle());
		assertNotNull(menu.getItem(0).getIcon());
		assertFalse(menu.getItem(1).isEnabled());
		// Choosing entry 0 adds one to toolbarTriggered[0] only, and the other slot stays at 0.
		menu.performItemAction(menu.getItem(0), 0);
		assertEquals(1, activity.toolbarTriggered[0]);
		assertEquals(0, activity.toolbarTriggered[1]);

		assertEquals("Documentation", menu.getItem(2).getTitle());
		menu.performItemAction(menu.getItem(2), 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(DocumentationActivity.class.getName(), started.getComponent().getClassName());

		// With view set to null, DocumentationActivity builds an empty menu.
		DocumentationActivity.view = null;
		assertEquals(0, optionsMenu(Robolectric.setupActivity(DocumentationActivity.class)).size());
	}
}
