/*
 * Reacts to the screen turning off. A receiver registered in onCreate() sees ACTION_SCREEN_OFF
 * and, unless a stored preference blocks it or a phone call is active, wakes the screen with a
 * full wake lock and asks MiscHelper for a restart 3000 ms later. The owning Service must call
 * bindService() before onCreate(), because every lifecycle method reaches the platform through _s.
 * Each wake lock taken is counted and released in the next onStartCommand() or in onDestroy().
 */
package com.quatedor.devicealive.lib;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.quatedor.devicealive.ServiceInterface;
import com.quatedor.util.Log;

public class IdleServiceImpl implements ServiceInterface {

	private static final String LOG_ID = "IDLE_SERVICE";
	private Handler _handler;
	
	/**
	 * Boolean key in the private "idle" preferences file; when it is true, the screen-off receiver
	 * only logs.
	 */
	private static final String BLOCK_RESTART_KEY = "screen_off_restart_blocked";

	private Service _s;
	
	//------------------------------------
	
	public static void setBlockScreenOffRestarts(Context c, boolean b){
		// commit() writes before returning; any failure is only printed, and the earlier value
		// stays in effect.
		try{
			SharedPreferences prefs = c.getSharedPreferences("idle", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean(BLOCK_RESTART_KEY, b);
			ed.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static boolean getBlockScreenOffRestarts(Context c){
		// Defaults to false, so restarts stay enabled when the preference is missing or cannot be
		// read.
		boolean value = false;
		try{
			SharedPreferences prefs = c.getSharedPreferences("idle", Context.MODE_PRIVATE);
			value = prefs.getBoolean(BLOCK_RESTART_KEY, false);
		}catch(Exception e){
			e.printStackTrace();
		}
		return value;
	}
	
	//------------------------------------
	
    public int version() {
    	return 1;
    }

	@Override
	public void bindService(Service s) {
		_s = s;
	}

	private PowerManager.WakeLock _wakelock;
	/**
	 * Counts acquire() calls on _wakelock not yet matched by release(), so the release loops undo
	 * each acquisition exactly once.
	 */
	private int _wakelockCount = 0;
	
	//-----------------------
	
	@Override
	public void onCreate() {
		Log.i(LOG_ID, "onCreate()");
		
		PowerManager pm = (PowerManager)_s.getSystemService(Context.POWER_SERVICE);

		// create if needed

		if(_wakelock == null){
			// ACQUIRE_CAUSES_WAKEUP makes acquire() turn the screen on rather than only keep it on
			// once it is already lit.
			final int mask = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
			_wakelock = pm.newWakeLock(mask, "DA idle wakelock");
		}

		// init timer

		_handler = new Handler();
		
		// register for screen off intents
		
		_s.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		Log.i(LOG_ID, "registered ACTION_SCREEN_OFF receiver");
	}
		
    @Override
    public void onConfigurationChanged(Configuration c) {
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		Log.i(LOG_ID, "onStartCommand(): startId = " + startId + ": " + ((i == null) ? "no_intent" : i.toString()));

		// Drains every wake lock taken by the receiver, so once the restart arrives here the
		// screen may turn off again.
		while(_wakelockCount > 0){
			Log.i(LOG_ID, "releasing wakelock");
			_wakelock.release();
			_wakelockCount--;
		}

		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_ID, "onDestroy()");
		_s.unregisterReceiver(mReceiver);
		while(_wakelockCount > 0){
			_wakelock.release();
			_wakelockCount--;
		}
	}
	
	@Override
	public void onLowMemory(){
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(LOG_ID, "onBind(): intent = " + intent.toString());
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public void onUnbind(Intent intent) {
	}
	
	//-----------------------------
		
	private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
    	IdleServiceImpl getService() {
            return IdleServiceImpl.this;
        }
    }
    
    //-------------------------------
    
    BroadcastReceiver mReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent i) {
			if(i == null)
				return;
			
			Log.i(LOG_ID, "onReceive(): " + i.toString());
			
			if (i.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				if(getBlockScreenOffRestarts(context)){
					Log.i(LOG_ID, "ignoring ACTION_SCREEN_OFF");
				}else if(!MiscHelper.isCallIdle(context)){
					Log.i(LOG_ID, "ignoring ACTION_SCREEN_OFF because telephone call state is not idle");
				}else{

					// hold a wakelock to wake the screen, then schedule a restart;
					// the wakelock is released in onStartCommand()

					try {
						Log.i(LOG_ID, "acquiring wakelock");
						// If acquire() throws, the count is not incremented, so the release loops
						// never release a lock that was not taken.
						_wakelock.acquire();
						_wakelockCount++;
						Log.i(LOG_ID, "acquired wakelock");
					} catch (Exception e) {
					}

					// Runs on _handler, created in onCreate(), 3000 ms after screen-off while the
					// wake lock is still held; restartSoon gets its own 3000 ms argument.
					_handler.postDelayed(new Runnable() {
						public void run() {
							Log.i(LOG_ID, "restarting");
							MiscHelper.restartSoon(context, 3000L, "idle resume");
						}
					}, 3000);		

				}
			}
		}
    };
    
}
