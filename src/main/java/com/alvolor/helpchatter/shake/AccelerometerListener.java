/*
 * Detects shakes from accelerometer readings: register attaches this object to the device's
 * default accelerometer, and onSensorChanged turns each reading into a total acceleration and
 * keeps a decaying sum of the changes between readings. When that sum passes a threshold, it is
 * reset and the ShakeListener is called. unregister detaches and clears the sensor fields so
 * register can attach again.
 */
package com.alvolor.helpchatter.shake;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AccelerometerListener implements SensorEventListener {
    public Sensor accelerometer;
    public AccelerometerListener.ShakeListener listener;
    public SensorManager sensorManager;
    public float shakeScore;
    public float magnitude;
    public float prevMagnitude;

    public void unregister() {
        if (accelerometer == null || sensorManager == null)
            return;

        sensorManager.unregisterListener(this, accelerometer);
        // Clearing both fields lets a later register call look up and attach the sensor again.
        sensorManager = null;
        accelerometer = null;
    }

    public void setListener(AccelerometerListener.ShakeListener listener) {
        this.listener = listener;
    }

    public boolean register(SensorManager sensorManager) {
        // A second call while attached does nothing and reports success.
        if (accelerometer != null)
            return true;

        this.sensorManager = sensorManager;

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            shakeScore = 0.0f;

            float G = SensorManager.GRAVITY_EARTH;
            // Seeding with gravity makes the first delta near zero for a device at rest, not a
            // jump from zero.
            magnitude = G;
            prevMagnitude = G;
        }
        return accelerometer != null;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];

        prevMagnitude = magnitude;
        magnitude = (float) Math.sqrt(x * x + y * y + z * z);

        // Rises add to the score and drops subtract from it.
        float delta = magnitude - prevMagnitude;

        float damping = 0.9f;

        // From a zero score, a jump of 11 gives 11 and fires. Jumps of 6 then 5 give 6, then 5.4 +
        // 5 = 10.4 and also fire.
        shakeScore = shakeScore * damping + delta;

        // The score is reset after firing, so one shake calls onShake once.
        // setListener must be called before register.
        if (shakeScore > 10.0f) {

            // Shake event discovered

            shakeScore = 0.0f;
            listener.onShake();

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Interface for the shake callback
     */
    public interface ShakeListener {
        void onShake();
    }
}
