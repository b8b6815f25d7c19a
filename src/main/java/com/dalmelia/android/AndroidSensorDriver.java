/*
 * Feeds device sensors to native code through static state shared by all callers. enableDriver
 * builds the single listener instance and reports available sensors; the start and stop methods
 * register and unregister that instance per sensor type. The two activity callbacks pause running
 * sensors when the app goes to the background and restart them on return. onSensorChanged converts
 * each reading and passes it to the matching native update. sensorManager must be set before
 * enableDriver, and enableDriver must precede any start call, since registration uses
 * driverSingleton.
 */
package com.dalmelia.android;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Surface;

import java.util.Iterator;

public class AndroidSensorDriver implements SensorEventListener
{
	public final static String TAG = AndroidSensorDriver.class.getName();
	
    public static SensorManager sensorManager;
    public static boolean stopSensorsOnBackground = true;

    /**
     * Blocked flags mark sensors stopped by onLastActivityStop, so onFirstActivityStart restarts
     * only those.
     */
    public static boolean magneticFieldBlocked = false;
    /**
     * Running flags make each start and stop idempotent: a second start registers nothing.
     */
    public static boolean magneticFieldSensorRunning = false;
    
    public static boolean accelerometerSensorBlocked = false;
    public static boolean accelerometerSensorRunning = false;

    public static boolean gyroscopeSensorBlocked = false;
    public static boolean gyroscopeSensorRunning = false;
    
    public static AndroidSensorDriver driverSingleton;
    
    private static native void jniEnableDriver(int mask);
    private static native void jniDisableDriver();
    private static native void jniUpdateMagneticFieldSensorValue(float x, float y, float z, float biasX, float biasY, float biasZ);
    private static native void jniUpdateAccelerometerSensorValue(float x, float y, float z);
    private static native void jniUpdateGyroscopeSensorValue(float x, float y, float z);
        
    public static void enableDriver()
    {
    	Log.i(TAG, "enable");
    	
    	// Runs only once until disableDriver clears the singleton, so repeated calls do not
    	// re-report sensors to native code.
    	if(driverSingleton == null)
    	{
    		driverSingleton = new AndroidSensorDriver();
    		
    		Log.i(TAG, "call jni");
    		
    		Iterator<Sensor> ss = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE).iterator();
    		
    		int mask = sensorManager.getSensors(); 
    		if(ss.hasNext())
    		{
    			// Bit 10 is added to the mask only when at least one gyroscope is listed.
    			mask |= 1 << 10;
    		}

    		jniEnableDriver(mask);
    	}
    }
    
    public static void disableDriver()
    {
    	Log.i(TAG, "disable");
    	// Sensors are stopped while driverSingleton is still set, because unregisterListener needs
    	// that same instance.
    	stopUpdatingMagneticField(-1);
    	stopUpdatingAccelerometer(-1);
    	stopUpdatingGyroscope(-1);
    	driverSingleton = null;
    	jniDisableDriver();
    }
    
    public static void onLastActivityStop()
    {
        if(magneticFieldSensorRunning)
        {
            stopUpdatingMagneticField( -1);
            magneticFieldBlocked = true;
        }

        if(accelerometerSensorRunning)
        {
            stopUpdatingAccelerometer( -1);
            accelerometerSensorBlocked = true;
        }

        if(gyroscopeSensorRunning)
        {
        	stopUpdatingGyroscope(-1);
            gyroscopeSensorBlocked = true;
        }            
    }
    
    public static void onFirstActivityStart()
    {
    	if(magneticFieldBlocked)
    	{
			startUpdatingMagneticField( -1);
			magneticFieldBlocked = false;
    	}

    	if(accelerometerSensorBlocked)
    	{
			startUpdatingAccelerometer( -1);
			accelerometerSensorBlocked = false;
    	}

    	if(gyroscopeSensorBlocked)
    	{
    		startUpdatingGyroscope(-1);
    		gyroscopeSensorBlocked = false;
    	}
    }
    
    public static void startUpdatingMagneticField(long sensorId)
    {
    	if(!magneticFieldSensorRunning)
    	{
	        sensorManager.registerListener(driverSingleton, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
	        magneticFieldSensorRunning = true;
    	}
    }
    
    public static void stopUpdatingMagneticField(long sensorId)
    {
    	if(magneticFieldSensorRunning)
    	{
	        sensorManager.unregisterListener(driverSingleton, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
	        magneticFieldSensorRunning = false;
    	}
    }
    
    public static void startUpdatingAccelerometer(long sensorId)
    {
    	if(!accelerometerSensorRunning)
    	{
	        sensorManager.registerListener(driverSingleton, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
	        accelerometerSensorRunning = true;
    	}
    }
    
    public static void stopUpdatingAccelerometer(long sensorId)
    {
    	if(accelerometerSensorRunning)
    	{
	        sensorManager.unregisterListener(driverSingleton, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	        accelerometerSensorRunning = false;
    	}
    }

    public static void startUpdatingGyroscope(long sensorId)
    {
    	if(!gyroscopeSensorRunning)
    	{
    		sensorManager.registerListener(driverSingleton, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
    		gyroscopeSensorRunning = true;
    	}
    }
    
    public static void stopUpdatingGyroscope(long sensorId)
    {
    	if(gyroscopeSensorRunning)
    	{
    		sensorManager.unregisterListener(driverSingleton, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
    		gyroscopeSensorRunning = false;
    	}
    }

    static long time;
    static int count = 0;
    @Override
    public void onSensorChanged(SensorEvent event)
    {
    	switch (event.sensor.getType())
        {
        case Sensor.TYPE_ACCELEROMETER:
        	float x;
        	float y;
        	
        	// Remaps device axes to the current display rotation; at ROTATION_90 a reading (1,2,z)
        	// becomes x=-2, y=1.
        	switch(AndroidApplication.defaultDisplay.getRotation())
        	{
	        	case Surface.ROTATION_90:
	        	{
	        		x = -event.values[1];
	        		y = event.values[0];
	                break;
	        	}
	        	case Surface.ROTATION_180:
	        	{
	        		x = -event.values[0];
	        		y = -event.values[1];
	                break;
	        	}
	        	case Surface.ROTATION_270:
	        	{
	        		x = event.values[1];
	        		y = -event.values[0];
	                break;
	        	}	
	        	case Surface.ROTATION_0:
	        	default:
	        	{
	        		x = event.values[0];
	        		y = event.values[1];
	                break;
	        	}
        	}
        	
            // Each axis is negated and divided by 9.82, so a reading of (0,0,9.82) at ROTATION_0
            // is sent as (0,0,-1).
            jniUpdateAccelerometerSensorValue(-x / 9.82f, -y / 9.82f, -event.values[2] / 9.82f);
            break;
            
        case Sensor.TYPE_MAGNETIC_FIELD:
        	// The bias values are always sent as zero.
        	jniUpdateMagneticFieldSensorValue(
            		event.values[0],
            		event.values[1],
            		event.values[2],
            		0.0f,
            		0.0f,
            		0.0f);
            break;
            
        case Sensor.TYPE_GYROSCOPE:

        	jniUpdateGyroscopeSensorValue(
        		event.values[0],
        		event.values[1],
        		event.values[2]
            );
        	break;        	
        }
    	
    }
	
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
