package com.quatedor.util;

// the device clock, corrected by the content server's clock
public class TimeSync {
  public static final String LOG_ID = "TimeSync";

  private static long _error = 0;

  public static long currentTimeMillis() {
    return System.currentTimeMillis() + _error;
  }

  // a request sent at c0 (device time) was answered at c2 with the server's date
  public static void adjustError(long c0, long serverDate, long c2) {
    _error = serverDate - (c0 + c2) / 2;
    Log.i(LOG_ID, "adjustError(): error = " + _error);
  }
}
