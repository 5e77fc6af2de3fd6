/*
 * Keeps one process-wide listener on the default light sensor and reports its latest lux reading.
 * register attaches the listener once, getLux polls the last value, and unregister detaches it so
 * register can run again.
 */
package com.tencent.authsdk.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * 光线检测,依赖于平台，需要手机支持光线传感器（lightSensor）
 */

public class LightSensorManager {

    private static LightSensorManager instance;
    private boolean registered = false;
    private SensorManager sensorManager;
    private LightSensorListener lightSensorListener;


    private LightSensorManager() {
    }

    public static LightSensorManager getInstance() {
        if (instance == null) {
            instance = new LightSensorManager();
        }
        return instance;
    }

    public void register(Context context) {
        // Repeated calls are ignored until unregister resets the flag.
        if (registered) {
            return;
        }
        registered = true;
        // The application context is used, so no caller's activity is held.
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // A device without a light sensor gets no listener, and getLux then returns -1.
        if (lightSensor != null) {
            lightSensorListener = new LightSensorListener();
            sensorManager.registerListener(lightSensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unregister() {
        // After this, register may run again and attach a fresh listener.
        if (registered && sensorManager != null) {
            registered = false;
            sensorManager.unregisterListener(lightSensorListener);
        }
    }

    public float getLux() {
        if (lightSensorListener != null) {
            Log.d("lightlux", "lux : " + lightSensorListener.lux);
            // Returns 0 until the first sensor event and the most recent reading after that.
            return lightSensorListener.lux;
        }
        return -1;
    }

    private class LightSensorListener implements SensorEventListener {

        private float lux;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                // The first value of a light event is the ambient level in lux.
                lux = event.values[0];
                Log.d("lightlux", "lux : " + lux);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
}
