/*
 * Stores the last ETag per key in private shared preferences. Before init, lookups return null and
 * stores are only logged.
 */
package com.quatedor.util;

import android.content.Context;
import android.content.SharedPreferences;

// the last ETag seen per URL or key, kept across restarts
public class Persistence {
  public static final String LOG_ID = "Persistence";

  private static SharedPreferences _etags;

  public static void init(Context ctx) {
    _etags = ctx.getSharedPreferences("etags", Context.MODE_PRIVATE);
  }

  public static synchronized String getETag(String key) {
    if (_etags == null) {
      return null;
    }
    return _etags.getString(key, null);
  }

  public static synchronized void putETag(String key, String name, long mtime, String etag) {
    // The name and mtime appear only in the log; only the ETag itself is stored.
    Log.i(LOG_ID, "putETag(): " + key + " (" + name + ", mtime = " + mtime + ") = " + etag);
    if (_etags != null) {
      // commit writes synchronously, so the ETag is on disk before this method returns.
      _etags.edit().putString(key, etag).commit();
    }
  }
}
