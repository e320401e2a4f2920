/*
 * Watches sensor readings for a sudden drop in the z value between consecutive events and reports
 * each drop to the registered OnMotionListener as a pick-up through onMotion(0, 0, -1). The last
 * x, y and z values are kept across events so that each reading is compared with the one before
 * it.
 */
package com.quatedor.devicealive.lib;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.quatedor.util.Log;

public class MotionEventListener implements SensorEventListener {
	private static final String LOG_ID = "MotionEventListener";

	private static final int MIN_DIRECTION_CHANGE = 3;
	private static final int MAX_TOTAL_DURATION_OF_SHAKE = 400;
	private static final int MAX_PAUSE_BETWEEN_DIRECTION_CHANGE = 200;
	private static final int MIN_FORCE = 50;

	private long mFirstDirectionChangeTime = 0;
	private int mDirectionChangeCount = 0;

	private float lastX = 0;
	private float lastY = 0;
	private float lastZ = 0;

	private long mLastDirectionChangeTime;

	private OnMotionListener mMotionListener;

	public interface OnMotionListener {
		public void onMotion(int x, int y, int z);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	public void setOnMotionListener(OnMotionListener listener) {
		mMotionListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent se) {
		// Example: a previous z of 9.8 followed by 8.5 gives -1.3, which is below -1, so a pick-up
		// fires; the first event compares against the initial 0.
		float x = se.values[0];
		float y = se.values[1];
		float z = se.values[2];

		// A drop in z of more than 1 between readings counts as a pick-up.
		if (z - lastZ < -1) {
			Log.i(LOG_ID, "PICK UP");

			// A listener must already be set through setOnMotionListener before a triggering
			// reading arrives.
			mMotionListener.onMotion(0, 0, -1);
		}

		lastX = x;
		lastY = y;
		lastZ = z;
	}

	private void resetMotionParameters() {
		mFirstDirectionChangeTime = 0;
		mDirectionChangeCount = 0;
		mLastDirectionChangeTime = 0;

		lastX = 0;
		lastY = 0;
		lastZ = 0;
	}

}
