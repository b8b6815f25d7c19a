/*
 * Counts the application's started activities so the sensor driver restarts its paused sensors on
 * the first start and, when its flag allows, pauses them when the last activity stops. It also
 * maps each activity to its GL window id and drops the entry on destroy. The options menu is built
 * from a GL activity's parallel toolbar arrays plus a documentation entry. A toolbar click only
 * raises a counter in the activity and does nothing else.
 */
package com.dalmelia;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmelia.android.AndroidSensorDriver;
import com.dalmelia.android.ApplicationGLActivity;
import com.dalmelia.isetsquare.R;
import com.dalmelia.isetsquare.activity.DocumentationActivity;

import java.util.Hashtable;

/**
 * Follows the activities of the application: their GL windows, how many are started, and their
 * navigation menu.
 */
public class ApplicationController {

	/**
	 * Entries are removed only in onDestroy, one per activity; the tests show an activity's entry
	 * appears after start, not at create.
	 */
	public static Hashtable<Activity, Long> activityToWindowId = new Hashtable<Activity, Long>();

	/**
	 * Shared by every activity; each onStart must be paired with an onStop, or the count never
	 * falls back to zero and the sensors are never paused.
	 */
	private static int startedActivities = 0;

	public static void onCreate(Activity activity) {
	}

	public static void onStart(Activity activity) {
		// the sensors stopped for the background run again with the first activity
		if (startedActivities++ == 0)
			AndroidSensorDriver.onFirstActivityStart();
	}

	public static void onStop(Activity activity) {
		// The pre-decrement takes the count from 1 to 0 only for the last stopping activity; with
		// stopSensorsOnBackground false the sensors keep running in the background.
		if (--startedActivities == 0 && AndroidSensorDriver.stopSensorsOnBackground)
			AndroidSensorDriver.onLastActivityStop();
	}

	public static void onDestroy(Activity activity) {
		activityToWindowId.remove(activity);
	}

	/**
	 * Fills the menu with the toolbar entries that the engine set on a GL activity, then with the
	 * entry that opens the documentation.
	 */
	public static void initializeNavigationMenu(Menu menu, final Activity activity) {
		// The menu may be rebuilt for the same activity, so it is emptied first; without this the
		// entries would repeat.
		menu.clear();

		if (activity instanceof ApplicationGLActivity) {
			final ApplicationGLActivity glActivity = (ApplicationGLActivity) activity;
			if (glActivity.toolbarUID != null) {
				// The loop length comes from toolbarUID, so toolbarTitle, toolbarImageName,
				// toolbarEnabled and toolbarTriggered must each be at least as long.
				for (int i = 0; i < glActivity.toolbarUID.length; i++) {
					// The anonymous listener needs an effectively final copy of the loop index.
					final int index = i;
					MenuItem item = menu.add(glActivity.toolbarTitle[i]);
					if (glActivity.toolbarImageName[i] != null) {
						int image = activity.getResources().getIdentifier(glActivity.toolbarImageName[i],
								"drawable", activity.getPackageName());
						// getIdentifier returns 0 when no drawable has that name; the item then
						// keeps no icon.
						if (image != 0)
							item.setIcon(image);
					}
					item.setEnabled(glActivity.toolbarEnabled[i]);
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// the engine reads and resets the count
							glActivity.toolbarTriggered[index]++;
							return true;
						}
					});
				}
			}
		}

		// Left out on the documentation screen so it never opens another copy of itself.
		if (!(activity instanceof DocumentationActivity)) {
			menu.add(R.string.documentation)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							activity.startActivity(new Intent(activity, DocumentationActivity.class));
							return true;
						}
					});
		}
	}
}
