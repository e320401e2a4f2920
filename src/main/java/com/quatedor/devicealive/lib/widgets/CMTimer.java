/*
 * Turns scene properties into a one-shot timer on the owning scene. updateProps schedules,
 * reschedules or cancels this object as a timer callback. run fires the configured action when the
 * timer comes back, but only while the scene is active.
 */
package com.quatedor.devicealive.lib.widgets;

import com.quatedor.devicealive.lib.DAContent;
import com.quatedor.util.Log;

import java.util.Calendar;

import org.json.JSONObject;

public class CMTimer extends DAContent {
	public static final String LOG_ID = "DAContent.Timer";
	
	//----///----///----///----///----///----///----
	//----///----///----///----///----///----///----
	// Timer class
	
	public CMTimer() {
		Log.i(LOG_ID, "CMTimer()");
	}
	
	@Override public void updateProps(JSONObject props) {
		Log.i(LOG_ID, "updateProps()");
		super.updateProps(props);
		
		try {
			
			// A missing delay defaults to -1, so a negative or absent value leaves any pending
			// timer untouched. A positive value is in milliseconds, and the old callback is
			// removed first so only one stays pending.
			long time = props.optLong("delay", -1);
			if (time > 0) {
				Log.i(LOG_ID, "TIMER SET: " + time + " / " + props.toString());
				mScene.removeTimerCallback(this);
				mScene.addTimerCallback(this, time);
			} else if (time == 0) {
				Log.i(LOG_ID, "TIMER CLEAR: " + props.toString());
				mScene.removeTimerCallback(this);
			}
			
		} catch (Exception e) {e.printStackTrace();}
		
		try {
			
			// This block runs after the delay block, so when both keys are present the top-of-hour
			// timer replaces the delay timer.
			if (props.has("setTimerToTheHour")) {
				Calendar rightNow = Calendar.getInstance();
				// get minute for timer
				Integer int_min = new Integer(rightNow.get(Calendar.MINUTE));
				Log.i(LOG_ID, "On the Hour TIMER MINUTE: " + int_min);
				int_min = (59 - int_min) * 60000;
				Log.i(LOG_ID, "On the Hour TIMER MINUTE: " + int_min);
				// get second for timer
				Integer int_sec = new Integer(rightNow.get(Calendar.SECOND));
				Log.i(LOG_ID, "On the Hour TIMER SECOND: " + int_sec);
				int_sec = (59 - int_sec) * 1000;
				Log.i(LOG_ID, "On the Hour TIMER SECOND: " + int_sec);
				// get millisecond for timer
				Integer int_mill = new Integer(rightNow.get(Calendar.MILLISECOND));
				Log.i(LOG_ID, "On the Hour TIMER MILLISECOND: " + int_mill);
				int_mill = 1000 - int_mill;
				Log.i(LOG_ID, "On the Hour TIMER MILLISECOND: " + int_mill);
				
				// combine timers
				int time = (int_min + int_sec + int_mill);
				
				Log.i(LOG_ID, "On the Hour TIMER SET: " + time);
				mScene.removeTimerCallback(this);
				mScene.addTimerCallback(this, time);
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	@Override public void run() {
		super.run();
		
		if (mScene.isActive()) {
			doAction();
		}
	}
}
