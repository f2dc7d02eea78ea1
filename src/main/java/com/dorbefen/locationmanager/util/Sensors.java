/*
 * Answers whether the device has an accelerometer, gyroscope and magnetometer, through one
 * process-wide instance holding the SensorManager taken from the application context. getInstance
 * builds that instance on its first call. The combined check and the printed box both ask the
 * manager for each type's default sensor.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.dorbefen.locationmanager.logger.TSLog;

/**
 * The motion sensors that activity recognition relies on.
 */
public class Sensors {
    private static Sensors instance = null;

    private final SensorManager sensorManager;

    /**
     * Synchronized so that two threads making the first call cannot build two instances.
     */
    public static synchronized Sensors getInstance(Context context) {
        if (instance == null) {
            instance = new Sensors(context.getApplicationContext());
        }
        return instance;
    }

    private Sensors(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Whether the accelerometer, gyroscope and magnetometer are all present.
     */
    public boolean hasAllActivityRecognitionSensors() {
        return has(Sensor.TYPE_ACCELEROMETER) && has(Sensor.TYPE_GYROSCOPE) && has(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public String print() {
        return TSLog.header("Sensors")
                + TSLog.boxRow("accelerometer: " + has(Sensor.TYPE_ACCELEROMETER))
                + TSLog.boxRow("gyroscope: " + has(Sensor.TYPE_GYROSCOPE))
                + TSLog.boxRow("magnetometer: " + has(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /**
     * A type counts as present only when the manager returns a default sensor for it; a null
     * answer means absent.
     */
    private boolean has(int sensorType) {
        return sensorManager.getDefaultSensor(sensorType) != null;
    }
}
