package com.quatedor.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.provider.Settings;

import com.quatedor.devicealive.lib.IdleServiceImpl;

// what the library knows of the device and the app, and the system settings it changes
public class SystemConfig {
  public static final String LOG_ID = "SystemConfig";

  public static String deviceId;
  public static String packageId;
  public static int packageVersionCode;
  public static String packageVersionName;
  public static Location location;
  public static String dockMode; // null when undocked, else "desk" or "webtop"

  private static int _userVolume = -1;

  public static void init(Context ctx) {
    packageId = ctx.getPackageName();
    try {
      PackageInfo pi = ctx.getPackageManager().getPackageInfo(packageId, 0);
      packageVersionCode = pi.versionCode;
      packageVersionName = pi.versionName;
    } catch (Exception e) {
      e.printStackTrace();
    }
    deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

    try {
      LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
      for (String provider : lm.getProviders(true)) {
        Location l = lm.getLastKnownLocation(provider);
        if (l != null && (location == null || l.getTime() > location.getTime())) {
          location = l;
        }
      }
    } catch (Exception e) {
      Log.w(LOG_ID, "no location: " + e.toString());
    }

    _userVolume = audio(ctx).getStreamVolume(AudioManager.STREAM_MUSIC);
    Log.i(LOG_ID, "init(): " + packageId + " " + packageVersionCode + ", device = " + deviceId + ", volume = " + _userVolume);
  }

  // restore the user's settings
  public static void exit(Context ctx) {
    if (_userVolume >= 0) {
      setVolume(ctx, _userVolume);
    }
  }

  public static void setVolume(Context ctx, int v) {
    audio(ctx).setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
  }

  // the demo runs: the idle service may restart it when the screen goes off
  public static void setForeground(Context ctx) {
    IdleServiceImpl.setBlockScreenOffRestarts(ctx, false);
  }

  // the customer explores the phone: below 0 no screen-off restarts,
  // otherwise the screen goes off after that delay and the idle service restarts the demo
  public static void setBackground(Context ctx, long idleRestartDelay) {
    IdleServiceImpl.setBlockScreenOffRestarts(ctx, idleRestartDelay < 0);
    if (idleRestartDelay >= 0) {
      try {
        Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, (int) idleRestartDelay);
      } catch (Exception e) {
        Log.w(LOG_ID, "setBackground(): " + e.toString());
      }
    }
  }

  private static AudioManager audio(Context ctx) {
    return (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
  }
}
