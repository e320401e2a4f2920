/*
 * Collects static device helpers: guessing a time zone from the last known location, building the
 * intent that relaunches the main screen, scheduling restarts through AlarmManager, capping
 * brightness on low battery, config lookups, file listing and copying, and a command evaluator.
 * Persistent-background mode is detected by whether IdleService resolves. That mode decides
 * whether the relaunch intent is a broadcast or an activity start, and restartSoon, exit and
 * rearmWatchdog all go through that choice. The static fields gContext and batteryStats hold
 * shared state set by setContext and receiveBatteryStats. Instances serve as an Eval.EvalScope by
 * forwarding to the static eval with their stored context.
 */
package com.quatedor.devicealive.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.welvatro.lib.eval.Eval;
import com.quatedor.devicealive.MainTab;
import com.quatedor.util.Log;
import com.quatedor.util.SystemConfig;
import com.quatedor.util.TimeSync;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;

public class MiscHelper implements Eval.EvalScope {
	public static Context gContext;
	public static final String LOG_ID = "MiscHelper";
	private Context mContext;

	/**
	 * Holds the last bundle passed to receiveBatteryStats, read for the keys level, scale and
	 * status; while it is null, getMaximumBrightness returns 1.0.
	 */
	public static Bundle batteryStats = null;

	public static void setContext(Context ctx) {
		gContext = ctx;
	}

	public MiscHelper(Context ctx) {
		mContext = ctx;
	}

	public static TimeZone guessLocalTimeZone() {
		try {
			Location loc = SystemConfig.location;
			if (loc == null)
				return null;

			// Casting truncates toward zero, so a longitude of -74.9 becomes -74 before the zone
			// and range tests.
			int lat = (int) loc.getLatitude();
			int lng = (int) loc.getLongitude();

			// Special cases: Alaska and Hawaii
			if (lat > 50 && lng < -130)
				return TimeZone.getTimeZone("America/Anchorage");
			if ((lat > 20 && lat < 25) && lng < -150 && lng > -165)
				return TimeZone.getTimeZone("Pacific/Honolulu");

			// Outside the open band from -130 to -60 degrees longitude, and apart from the two
			// special cases, no zone is guessed and null is returned.
			if (lng > -130 && lng < -60) {
				// Example: a longitude of -74 gives -74 / -15 = 4.93, which rounds to 5 and yields
				// GMT-05; -122 gives 8.13, which rounds to 8 and yields GMT-08.
				int z = Math.round(lng / -15f); // the nearest zone
				// Single-digit zones are padded with a zero so every ID carries two hour digits.
				if (z < 10)
					return TimeZone.getTimeZone("GMT-0" + z);
				return TimeZone.getTimeZone("GMT-" + z);
			}
		} catch (Exception e) { e.printStackTrace(); }

		return null;
	}

	public static Calendar getUtcCalendar() {
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"),
				Locale.US);
		// Uses the TimeSync clock rather than the system clock, so both calendars follow the
		// synced time.
		c.setTimeInMillis(TimeSync.currentTimeMillis());
		return c;
	}

	public static Calendar getLocalCalendar() {
		Calendar c;
		// Falls back to the device default zone when no location is known or the location lies
		// outside the guessed regions.
		TimeZone tz = guessLocalTimeZone();
		if (tz != null) {
			Log.i(LOG_ID, "guessed timezone: " + tz.toString());
			c = new GregorianCalendar(tz, Locale.US);
		} else
			c = new GregorianCalendar(Locale.US);
		c.setTimeInMillis(TimeSync.currentTimeMillis());
		return c;
	}

	public static Intent getIdleServiceIntent(Context context) {
		try {
			String pkg = context.getPackageName();
			// The action is the package name and the explicit class targets IdleService;
			// isPersistentBackgroundApp resolves this intent to detect that service.
			Intent i = new Intent(pkg);
			i.setClassName(pkg, "com.quatedor.devicealive.IdleService");
			return i;
		} catch (Exception e) {
		}
		return null;
	}
	
	public static Intent getMainIntent(Context context) {
		// In persistent mode the main screen is reached by broadcasting the configured start
		// action; otherwise MainTab is started directly.
		if (isPersistentBackgroundApp(context))
			return new Intent(Config.R.start_main_intent);

		return new Intent(context, MainTab.class);
	}

	public static PendingIntent getMainPendingIntent(Context context, int flags) {
		Intent i = getMainIntent(context);
		// NEW_TASK lets the intent start from a non-activity context such as an alarm, and
		// SINGLE_TOP reuses an instance already on top.
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// The PendingIntent type must match the form chosen in getMainIntent: a broadcast for the
		// action intent, an activity start for MainTab. Request code 0 makes repeated calls
		// address the same PendingIntent, and restartSoon relies on that to cancel an earlier
		// alarm.
		if (isPersistentBackgroundApp(context))
			return PendingIntent.getBroadcast(context.getApplicationContext(), 0, i, flags);

		return PendingIntent.getActivity(context.getApplicationContext(), 0, i, flags);
	}

	public static boolean isPersistentBackgroundApp(Context context) {
		// Starts true, so an exception during resolution still reports persistent mode; only a
		// null resolve result makes it false.
		boolean result = true;
		try {
			PackageManager pm = context.getPackageManager(); 
			Intent idleMonitor = getIdleServiceIntent(context);
			ResolveInfo service = pm.resolveService(idleMonitor, 0);

			if (service == null)
				result = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void restartSoon(Context context, long restartDelay) {
		restartSoon(context, restartDelay, null);
	}

	public static void restartSoon(Context context, long restartDelay, String reason) {
		// A negative delay schedules nothing, while zero schedules an alarm for the current
		// moment.
		if (restartDelay >= 0) {
			AlarmManager myAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			try {
				// Clears any alarm held by DemoActivity first, so only the restart alarm set below
				// remains.
				if (DemoActivity.myExplorePendingIntent != null) {
					myAlarmManager.cancel(DemoActivity.myExplorePendingIntent);
					DemoActivity.myExplorePendingIntent.cancel();
					DemoActivity.myExplorePendingIntent = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			String logAction = "scheduling";

			try {
				// Fetching with FLAG_CANCEL_CURRENT and cancelling the result clears any earlier
				// restart alarm, so repeated calls move the restart instead of stacking alarms.
				PendingIntent myPendingIntent = getMainPendingIntent(context,
						PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

				if (myPendingIntent != null) {
					logAction = "rescheduling";
					myAlarmManager.cancel(myPendingIntent);
				} else {
					Log.i(LOG_ID, "restartSoon: cancelling: null");
				}

				myPendingIntent.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A fresh one-shot PendingIntent is built for the new alarm after the old one was
			// cancelled.
			PendingIntent myExplorePendingIntent = getMainPendingIntent(context,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

			// Uses wall-clock time to match RTC_WAKEUP, which wakes the device at that time; for
			// example, a delay of 600000 fires ten minutes from now.
			long wakeTime = System.currentTimeMillis() + restartDelay;
			Log.i(LOG_ID, "restartSoon: " + logAction + " in " + restartDelay + " ms: " + myExplorePendingIntent.toString());
			myAlarmManager.set(AlarmManager.RTC_WAKEUP, wakeTime, myExplorePendingIntent);
		}
	}

	public static void exit(Context context, long restartDelay) {
		Log.i(LOG_ID, "exit(): " + restartDelay);

		// Only a positive delay schedules a relaunch; zero or a negative delay just ends the
		// process.
		if (restartDelay > 0)
			restartSoon(context, restartDelay);

		// The alarm set above outlives the process, and it is what brings the app back after this
		// exit.
		System.exit(0);
	}

	public static void rearmWatchdog (Context context) {
		// The watchdog only applies in persistent-background mode.
		if (!isPersistentBackgroundApp(context))
			return;

		try {
			// The delay is looked up in this order: watchdog_restart, then explore_timeout, then
			// 600000 ms; each lookup tries the package container before Config.
			long restartDelay = getLongPackageConfigOrDefault("watchdog_restart",
					getLongPackageConfigOrDefault("explore_timeout", 600000));

			restartSoon(context, restartDelay);

			// The screen-off timeout defaults to 60000 ms and is written into the system settings;
			// any exception here is swallowed, and the restart alarm already set stays in place.
			long screenTimeoutMS = getLongPackageConfigOrDefault("watchdog_screenoff",
					60000);
			Settings.System.putLong(
					context.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT, screenTimeoutMS);
		} catch (Exception e) {		
		}
	}

	public static boolean checkLocationEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		List<String> myProviders = locationManager.getAllProviders();
		int myProviderSize = myProviders.size();

		// Starts true, so a device that reports no providers counts as enabled, and one disabled
		// provider makes the result false.
		boolean allEnabled = true;

		for (int i = 0; i < myProviderSize; i++) {
			boolean enabled = locationManager.isProviderEnabled(myProviders.get(i));

			Log.i(LOG_ID, "------------------------------ provider: " + myProviders.get(i) + "  " + enabled);
			allEnabled &= enabled;
		}

		return allEnabled;
	}

	public static boolean checkLocationAcquired (Context context) {
		return (SystemConfig.location != null);
	}

	public static ComponentName getPreviousApp(Context context) {
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Scans up to five recent tasks and returns the first whose package differs from this
			// app's; returns null when all belong to this app or the lookup throws.
			List<ActivityManager.RecentTaskInfo> p = activityManager.getRecentTasks(5, 0);

			if (p != null) {
				for (ActivityManager.RecentTaskInfo rti : p) {
					ComponentName component = rti.baseIntent.getComponent();
					Log.i(LOG_ID, "checking: " + component.getPackageName() + "  ?  " + SystemConfig.packageId);

					if (!component.getPackageName().equals(SystemConfig.packageId))
						return component;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static void receiveBatteryStats (Bundle b) {
		batteryStats = b;
	}

	/* Returns the maximum possible brightness level. 1.0 is maximum
	 * (full brightness) and 0.0 is minimum (backlight off). */
	public static float getMaximumBrightness () {
		float result = 1.f;
		try {
			// A null bundle, or a scale of 0 (which is also what a missing key yields), throws
			// here and is swallowed, leaving full brightness of 1.0.
			int level = batteryStats.getInt("level");
			int scale = batteryStats.getInt("scale");

			// Converts the level to a percentage: a level of 30 on a scale of 200 gives 15.
			level = level * 100 / scale;
			// The default threshold of -1 has no percentage below it, so no cap applies unless
			// low_battery_level is configured.
			int thresh = Config.getInt("low_battery_level", -1);

			int chargeType = batteryStats.getInt("status");
			boolean charging = (chargeType == BatteryManager.BATTERY_STATUS_CHARGING ||
								chargeType == BatteryManager.BATTERY_STATUS_FULL);

			Log.i(LOG_ID, "getMaximumBrightness(): level = " + level + ", status = " + charging);
			// Caps brightness only when the battery is neither charging nor full and is below the
			// threshold; low_battery_brightness is a percent, so 40 gives 0.4 and the default of
			// 100 gives 1.0.
			if (!charging && level < thresh) {
				int b = Config.getInt("low_battery_brightness", 100);
				result = b / 100.f;
			}
		} catch (Exception e) {
		} catch (Throwable e) {
		}
		return result;
	}

	public static int getVolume(Context ctx) {
		AudioManager mgr = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		return mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public static long getLongPackageConfigOrDefault(String key, long def) {
		long l;

		try {
			// Any exception from the package container lookup falls back to Config.getLong with
			// the given default.
			l = PackageContainer.getContainer().getConfig().getLong(key);
		} catch (Exception e) {
			l = Config.getLong(key, def);
		}

		return l;
	}

	public static String getStringPackageConfigOrDefault(String key, String def) {
		String string;

		try {
			// Uses the same fallback as the long lookup, through Config.getString with the given
			// default.
			string = PackageContainer.getContainer().getConfig().getString(key);
		} catch (Exception e) {
			string = Config.getString(key, def);
		}

		return string;
	}

	public static List<File> listFilesInDir(File dir) {
		return listFilesInDir(dir, null);
	}

	/** Return list of files in a directory, not including hidden files,
	 * optionally filtered by a file suffix. */
	public static List<File> listFilesInDir(File dir, final String suffix) {
		List<File> files = null;

		try {
			// Hidden entries are always skipped, and with a suffix only names ending in it pass.
			// If the directory cannot be listed, the resulting exception is caught and null is
			// returned; otherwise the list is fixed-size and backed by the array.
			File[] farr = dir.listFiles(
				new FileFilter () {
					@Override
					public boolean accept (File f) {
						String fname = f.getName();
						return (!f.isHidden() &&
								(suffix == null || fname.endsWith(suffix)));
					}
				});
			files = Arrays.asList(farr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return files;
	}

	/** Returns a new list with the elements of the given list in random order.
	 * Repeatedly removes a random element from a copy of the input and appends
	 * it to the result; the input list is left unchanged.
	 * @param list the input list.
	 */
	public static List shuffle(List list)
	{
		LinkedList src = new LinkedList();
		src.addAll(list);
		ArrayList out = new ArrayList ();
		Random rand = new Random ();
		for (;;) {
			int i = src.size ();
			if (i <= 0)
				break;
			out.add (src.remove (rand.nextInt (i)));
		}
		return out;
	}

	/** Copies file to a directory or to another file.
	 * If destination is another file (not a directory), it gets overwritten,
	 * so make sure to check first and add an autonumber to avoid overwriting,
	 * if necessary.
	 * @param src Source File. Could be a directory (then the contents of the
	 *   directory get copied into target directory; the directory itself is
	 *   not copied). In this case, the target must be another directory.
	 * @param dest Destination. If a directory, the file will be copied into
	 *   the new directory under the same name. Otherwise, the file gets copied
	 *   in (and overwriting another file, if it exists).
	 */
	public static void copyFile(File src, File dest) {
		try {
			if (src.isDirectory()) {
				// Copying the whole directory
				List<File> srcFiles = listFilesInDir(src);
				// Each visible entry is copied into the same dest, so subdirectories are flattened
				// into it and hidden files are skipped.
				for (File f : srcFiles) {
					copyFile(f, dest);
				}
				return;
			}
			// Here src must be a regular file. If dest is a directory,
			// create a new file in dest with a name taken from src.
			if (dest.isDirectory()) {
				// When dest is a directory, the copy keeps the source file's name inside it.
				dest = new File(dest, src.getName());
			}

			boolean error = false;
			BufferedInputStream in = null;
			BufferedOutputStream out = null;
			try {
				in = new BufferedInputStream(new FileInputStream(src));
				out = new BufferedOutputStream(new FileOutputStream(dest));
				// Uses an 8 KB buffer, and the loop stops when read returns -1 at end of file.
				byte[] buf = new byte[8 * 1024];
				int cnt;
				while ((cnt = in.read(buf)) > 0) {
					out.write(buf, 0, cnt);
				}
			} catch (Exception e) {
				// A failed read or write, or a failed close of the output (which flushes the
				// buffer), marks the copy as bad, so the partial destination is deleted below.
				error = true;
			} finally {
				in.close();
				try {
					out.close();
				} catch (Exception e) {
					error = true;
				}
			}
			if (error) {
				Log.w(LOG_ID, "error writing file, deleting: " + dest.getAbsolutePath());
				dest.delete();
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	public static boolean isCallIdle(Context ctx) {
		// True when no call is ringing or in progress.
		TelephonyManager mgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return (mgr.getCallState() == TelephonyManager.CALL_STATE_IDLE);
	}

	public static Object eval (org.json.JSONArray arr, Context ctx) {
		Object result = null;
		try {
			// The first array element is a slash-separated command. A matched prefix with an
			// unknown suffix yields null, while an unmatched prefix is passed to Config.eval.
			String cmd = arr.optString(0);
			if (cmd.startsWith("time/")) {
				if (cmd.startsWith("time/local/")) {
					Calendar cal = getLocalCalendar();
					if (cmd.equals("time/local/hours"))
						return new Integer(cal.get(Calendar.HOUR_OF_DAY));
					if (cmd.equals("time/local/minutes"))
						return new Integer(cal.get(Calendar.MINUTE));
					if (cmd.equals("time/local/seconds"))
						return new Integer(cal.get(Calendar.SECOND));
				} else if (cmd.startsWith("time/epoch/")) {
					// Matching uses startsWith, so any name beginning with time/epoch/sec, such as
					// time/epoch/seconds, returns whole seconds.
					if (cmd.startsWith("time/epoch/sec"))
						return new Long(TimeSync.currentTimeMillis() / 1000);
					if (cmd.startsWith("time/epoch/milli") || cmd.equals("time/epoch/ms"))
						return new Long(TimeSync.currentTimeMillis());
				} else if (cmd.startsWith("time/utc")) {
					Calendar cal = getUtcCalendar();
					if (cmd.equals("time/utc/hours"))
						return new Integer(cal.get(Calendar.HOUR_OF_DAY));
					if (cmd.equals("time/utc/minutes"))
						return new Integer(cal.get(Calendar.MINUTE));
					if (cmd.equals("time/utc/seconds"))
						return new Integer(cal.get(Calendar.SECOND));
				}
			} else if (cmd.startsWith("location/")) {
				// Each location field returns null without a fix; location/time returns the fix
				// time in milliseconds as a Double.
				Location loc = SystemConfig.location;
				if (cmd.equals("location/enabled"))
					return new Integer(checkLocationEnabled(ctx) ? 1 : 0);
				else if (cmd.equals("location/acquired"))
					return new Integer(checkLocationAcquired(ctx) ? 1 : 0);
				else if (cmd.equals("location/lat"))
					return loc != null ? new Double(loc.getLatitude()) : null;
				else if (cmd.equals("location/long"))
					return loc != null ? new Double(loc.getLongitude()) : null;
				else if (cmd.equals("location/accuracy"))
					return loc != null ? new Double(loc.getAccuracy()) : null;
				else if (cmd.equals("location/time"))
					return loc != null ? new Double(loc.getTime()) : null;
			} else if (cmd.startsWith("device/")) {
				if (cmd.equals("device/id"))
					return SystemConfig.deviceId;
				if (cmd.equals("device/serial"))
					return Build.SERIAL;
			} else if (cmd.startsWith("prefs")) {
				// The prefs command takes the file name at index 1 and the key at index 2; without
				// a key the result is null.
				String name = arr.optString(1, "");
				String key = arr.optString(2, null);
				Object cur = null;
				if (key != null) {
					SharedPreferences prefs;
					// An empty name with an Activity context reads that activity's own
					// preferences; otherwise the named shared file is used.
					if (name.equals("") && ctx instanceof Activity) {
						Activity activity = (Activity) ctx;
						prefs = activity.getPreferences(Context.MODE_PRIVATE);
					} else {
						prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
					}

					if (prefs != null) {
						cur = prefs.getAll().get(key);
						// An absent key yields an empty string, which distinguishes it from the
						// null returned when no key was given.
						if (cur == null) cur = "";
					}
				}
				return cur;
			} else if (cmd.startsWith("apk/")) {
				if (cmd.equals("apk/pkgid"))
					return SystemConfig.packageId;
				if (cmd.equals("apk/versionName"))
					return SystemConfig.packageVersionName;
				if (cmd.equals("apk/versionCode"))
					return SystemConfig.packageVersionCode;
			} else if (cmd.startsWith("mount_media")) {
				// Broadcast MEDIA_MOUNTED for the external storage so that it is
				// treated as mounted.
				ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				return new Boolean(true);
			} else
				result = Config.eval(arr);
		} catch (Exception e) {
			// After any exception the method returns null, because result is only assigned by the
			// Config.eval branch.
			e.printStackTrace ();
		}
		return result;
	}

	@Override
	public Object eval (org.json.JSONArray arr) {
		// Supplies the instance's context so the evaluator can use this object as its scope.
		return eval(arr, mContext);
	}
}
