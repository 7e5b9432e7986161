package ru.draralix.common;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * ShakeEventListener class is used to handle Shake related events.
 *
 */
public class ShakeEventListener implements SensorEventListener {

	/* Minimum movement force using accelerometer to consider as a Shake */
	private int MIN_FORCE = 30;

	/*
	 * Minimum times in a shake gesture that the direction of movement need to
	 * change.
	 */
	private static final int MIN_DIRECTION_CHANGE = 3;

	/*
	 * Maximum time of pause in milliseconds between direction changes in a
	 * shake gesture.
	 */
	private static final int MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 200;

	/* Maximum total duration in milliseconds of a Shake */
	private static final int MAX_TOTAL_DURATION_OF_SHAKE = 400;

	private long mFirstDirectionChangeTime = 0;

	private long mLastDirectionChangeTime;

	private int mDirectionChangeCount = 0;

	// Accelerometer values
	private float lastX = 0, lastY = 0, lastZ = 0;

	private long lastShakeEventTime;
	private static final int MIN_SHAKE_EVENT_TIME_INTERVAL = 500;

	private OnShakeListener mShakeListener;

	/**
	 * This interface handles Shake events.
	 */
	public interface OnShakeListener {
		public void onShake();
	}

	public void setOnShakeListener(final OnShakeListener listener) {
		this.mShakeListener = listener;
	}

	public void onSensorChanged(final SensorEvent event) {

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// The three axes are summed before differencing, so movement that cancels across axes is
		// not counted as force.
		float totalMovement = Math.abs(x + y + z - lastX - lastY - lastZ);
		if (totalMovement > MIN_FORCE) {
			final long now = System.currentTimeMillis();

			// A zero time marks that no shake gesture is in progress.
			if (mFirstDirectionChangeTime == 0) {
				mFirstDirectionChangeTime = now;
				mLastDirectionChangeTime = now;
			}

			long lastChangeWasAgo = now - mLastDirectionChangeTime;
			// A gap of 200 ms or more since the last change abandons the gesture and resets all
			// counters.
			if (lastChangeWasAgo < MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE) {

				mLastDirectionChangeTime = now;
				mDirectionChangeCount++;

				lastX = x;
				lastY = y;
				lastZ = z;

				if (mDirectionChangeCount >= MIN_DIRECTION_CHANGE) {
					long totalDuration = now - mFirstDirectionChangeTime;
					// Three changes within 400 ms count as a shake. The listener then fires only
					// if more than 500 ms have passed since the last shake, and it must be set
					// beforehand.
					if (totalDuration < MAX_TOTAL_DURATION_OF_SHAKE) {
						long currentShakeTime = System.currentTimeMillis();

						if ((currentShakeTime - lastShakeEventTime) > MIN_SHAKE_EVENT_TIME_INTERVAL) {

							mShakeListener.onShake();

							lastShakeEventTime = currentShakeTime;
						}

						resetShakeParameters();
					}
				}

			} else {
				resetShakeParameters();
			}
		}
	}

	private void resetShakeParameters() {
		mFirstDirectionChangeTime = 0;
		mDirectionChangeCount = 0;
		mLastDirectionChangeTime = 0;
		lastX = 0;
		lastY = 0;
		lastZ = 0;
	}

	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

	public void setSensitivity(int sensitivity) {
		MIN_FORCE = sensitivity;
	}
}
