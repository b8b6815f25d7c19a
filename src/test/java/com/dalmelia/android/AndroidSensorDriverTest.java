/*
 * Tests AndroidSensorDriver's static state. It checks the enable mask reported once, listeners
 * registered and unregistered once each, disable and enable cycles, and readings turned to the
 * display and forwarded. It also checks the background pause driven by ApplicationController's
 * activity count. All of this state is static, so @Before clears the flags and adds three shadow
 * sensors to the manager stored by AndroidApplication.onCreate. Readings are checked by parsing
 * the last engine log line.
 */
package com.dalmelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import com.dalmelia.ApplicationController;
import com.dalmelia.isetsquare.activity.SetSquareCommonActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidSensorDriverTest {

	private ShadowSensorManager sensors;
	private Sensor accelerometer, magneticField, gyroscope;

	@Before
	public void addSensors() {
		// the flags are static: a sensor manager of an earlier test may have left them set
		AndroidSensorDriver.accelerometerSensorRunning = AndroidSensorDriver.accelerometerSensorBlocked = false;
		AndroidSensorDriver.magneticFieldSensorRunning = AndroidSensorDriver.magneticFieldBlocked = false;
		AndroidSensorDriver.gyroscopeSensorRunning = AndroidSensorDriver.gyroscopeSensorBlocked = false;
		// The manager set in AndroidApplication.onCreate, which the runner calls before each test.
		sensors = shadowOf(AndroidSensorDriver.sensorManager);
		sensors.addSensor(accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(magneticField = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		sensors.addSensor(gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
	}

	/**
	 * Splits the last engine line on spaces, checks the first word and parses the rest: "gyroscope
	 * 0.5 -1 3" gives {0.5, -1, 3}.
	 */
	private static float[] reported(String name) {
		String[] words = EngineLog.last().split(" ");
		assertEquals(name, words[0]);
		float[] values = new float[words.length - 1];
		for (int i = 1; i < words.length; i++)
			values[i - 1] = Float.parseFloat(words[i]);
		return values;
	}

	@Test
	public void enableReportsMaskWithGyroscopeOnce() {
		// Clearing the singleton makes the first enableDriver create it and report; the second
		// call must report nothing.
		AndroidSensorDriver.driverSingleton = null;
		AndroidSensorDriver.enableDriver();
		AndroidSensorDriver.enableDriver();

		List<String> calls = EngineLog.calls();
		// Expected mask is the manager's legacy getSensors bitmask with bit 10 (1024) added for
		// the gyroscope.
		int mask = AndroidSensorDriver.sensorManager.getSensors() | 1 << 10;
		assertEquals("enableSensorDriver " + mask, calls.get(calls.size() - 1));
		// A distance of 1 from the first index to the list size means the line occurs once, at the
		// very end.
		assertEquals(1, calls.size() - calls.indexOf("enableSensorDriver " + mask));
	}

	@Test
	public void sensorsStartOnceAndStopOnce() {
		AndroidSensorDriver.startUpdatingAccelerometer(-1);
		// A second start must not register a second listener.
		AndroidSensorDriver.startUpdatingAccelerometer(-1);
		assertEquals(1, sensors.getListeners().size());
		assertTrue(sensors.hasListener(AndroidSensorDriver.driverSingleton, accelerometer));

		AndroidSensorDriver.stopUpdatingAccelerometer(-1);
		// Repeated stops, and stopping a gyroscope that never started, must leave no listener and
		// clear the running flag.
		AndroidSensorDriver.stopUpdatingAccelerometer(-1);
		AndroidSensorDriver.stopUpdatingGyroscope(-1);
		assertFalse(sensors.hasListener(AndroidSensorDriver.driverSingleton));
		assertFalse(AndroidSensorDriver.accelerometerSensorRunning);
	}

	@Test
	public void disableStopsRunningSensorsAndTheNextEnableCanStartThem() {
		AndroidSensorDriver.startUpdatingMagneticField(-1);
		AndroidSensorDriver driver = AndroidSensorDriver.driverSingleton;
		// Disable unregisters the old singleton; enable may replace driverSingleton, so the saved
		// reference is checked.
		AndroidSensorDriver.disableDriver();
		assertFalse(sensors.hasListener(driver));

		AndroidSensorDriver.enableDriver();
		AndroidSensorDriver.startUpdatingMagneticField(-1);
		assertTrue(sensors.hasListener(AndroidSensorDriver.driverSingleton, magneticField));
	}

	@Test
	public void readingsReachTheEngineTurnedToTheDisplay() {
		// Trace at rotation 90 for {1, 2, 9.82}: x sent is 2/9.82, y is -1/9.82, z is -9.82/9.82 =
		// -1.
		shadowOf(AndroidApplication.defaultDisplay).setRotation(Surface.ROTATION_90);
		AndroidSensorDriver.driverSingleton.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 1, 2, 9.82f }).build());
		float[] values = reported("accelerometer");
		assertEquals(2 / 9.82f, values[0], 1e-5);
		assertEquals(-1 / 9.82f, values[1], 1e-5);
		assertEquals(-1f, values[2], 1e-5);

		AndroidSensorDriver.driverSingleton.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(magneticField).setValues(new float[] { 20, -5, 42 }).build());
		// Magnetic field values pass unrotated, followed by three zeros.
		assertEquals("magneticField 20 -5 42 0 0 0", EngineLog.last());

		AndroidSensorDriver.driverSingleton.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(gyroscope).setValues(new float[] { 0.5f, -1, 3 }).build());
		assertEquals("gyroscope 0.5 -1 3", EngineLog.last());
	}

	@Test
	public void lastActivityStopPausesRunningSensorsUntilTheFirstStart() throws Exception {
		// The private static count would otherwise carry over from earlier tests.
		Field started = ApplicationController.class.getDeclaredField("startedActivities");
		started.setAccessible(true);
		started.setInt(null, 0);
		// Accelerometer and gyroscope run before the activity starts; magnetic field does not.
		AndroidSensorDriver.startUpdatingAccelerometer(-1);
		AndroidSensorDriver.startUpdatingGyroscope(-1);
		ActivityController<SetSquareCommonActivity> controller = Robolectric.buildActivity(SetSquareCommonActivity.class).setup();

		// Stopping the only activity takes the count to 0; the checks assume
		// stopSensorsOnBackground is true.
		controller.pause().stop();
		assertFalse(sensors.hasListener(AndroidSensorDriver.driverSingleton));
		// Only sensors running at the pause are marked blocked, so magnetic field is not.
		assertTrue(AndroidSensorDriver.accelerometerSensorBlocked && AndroidSensorDriver.gyroscopeSensorBlocked);
		assertFalse(AndroidSensorDriver.magneticFieldBlocked);

		// The count rises to 1, re-registering only the blocked sensors and clearing their flags.
		controller.start();
		assertTrue(sensors.hasListener(AndroidSensorDriver.driverSingleton, accelerometer));
		assertTrue(sensors.hasListener(AndroidSensorDriver.driverSingleton, gyroscope));
		assertFalse(sensors.hasListener(AndroidSensorDriver.driverSingleton, magneticField));
		assertFalse(AndroidSensorDriver.accelerometerSensorBlocked || AndroidSensorDriver.gyroscopeSensorBlocked);
	}
}
